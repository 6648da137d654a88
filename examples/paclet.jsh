// Does the kernel host's part for the paclet manager: launches the stand-in kernel (stubs/kernel) and hands
// StdLink the link, starts the manager with PacletManager.main on a folder layout made under a temp folder,
// then runs the manager's jobs and prints what they return. After `mvn -B -q install -DskipTests`:
//   mvn -q -pl 002_paclet dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt
//   jshell --class-path 002_paclet/target/classes:stubs/kernel/target/classes:$(cat 002_paclet/target/cp.txt) examples/paclet.jsh
// The kernel runs with the same class path. Options (before the script name):
//   -R-Dsite.dir=<folder>  where the example site is written (default: under the temp folder)
//   -R-Dsite.http=<url>    a static file server serving site.dir, e.g. `python3 -m http.server --bind 127.0.0.1 8765`
//                          started in that folder gives http://127.0.0.1:8765 (optional)
// Every call the manager makes on the link is printed as "to kernel: ...".
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import com.fenvetra.jlink.*;
import com.fenvetra.paclet.*;
import com.fenvetra.paclet.impl.Paclet;
import com.fenvetra.paclet.client.*;
import com.fenvetra.paclet.client.net.*;
import com.sun.net.httpserver.HttpServer;

java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
String cp = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator)).map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
KernelLink kernel = MathLinkFactory.createKernelLink("-linkmode launch -linkname '\"" + System.getProperty("java.home") + "/bin/java\" -cp \"" + cp + "\" stubs.kernel.Kernel u p'");
List<String> sent = new ArrayList<>();
StdLink.setLink((KernelLink)java.lang.reflect.Proxy.newProxyInstance(KernelLink.class.getClassLoader(), new Class<?>[] {KernelLink.class}, (proxy, m, a) -> {
	if (m.getName().startsWith("put")) sent.add(m.getName().equals("putFunction") ? a[0] + "[" + a[1] + " args]" : a[0] instanceof String ? "\"" + a[0] + "\"" : String.valueOf(a[0]));
	if (!sent.isEmpty() && (m.getName().equals("waitForAnswer") || m.getName().equals("discardAnswer") || m.getName().equals("endPacket"))) {
		System.out.println("    to kernel: " + String.join(" ", sent));
		sent.clear();
	}
	try { Object r = m.invoke(kernel, a); if (m.getName().equals("getExpr")) System.out.println("    kernel answered: " + r); return r; }
	catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
}));

void show(String what, Object value) {
	if (value instanceof IPaclet[]) value = Stream.of((IPaclet[])value).map(IPaclet::toExpressionForm).toArray();
	System.out.println(what + " -> " + (value instanceof Object[] ? Arrays.deepToString((Object[])value) : value));
}
void write(File f, String text) throws IOException {
	f.getParentFile().mkdirs();
	Files.write(f.toPath(), text.getBytes());
}
// a paclet folder parent/Name-Version with PacletInfo.m and the given files
File paclet(File parent, String name, String version, String extensions, String... files) throws IOException {
	File dir = new File(parent, name + "-" + version);
	write(new File(dir, "PacletInfo.m"), "Paclet[Name -> \"" + name + "\", Version -> \"" + version + "\"" + (extensions == null ? "" : ", Extensions -> " + extensions) + "]");
	for (String f : files) write(new File(dir, f), f);
	return dir;
}
File zip(File dir, File archive) throws IOException {
	archive.getParentFile().mkdirs();
	try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive)); Stream<Path> all = Files.walk(dir.toPath())) {
		for (Path p : all.filter(Files::isRegularFile).collect(Collectors.toList())) {
			out.putNextEntry(new ZipEntry(dir.getName() + "/" + dir.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
			out.write(Files.readAllBytes(p));
		}
	}
	return archive;
}

// ---- the folder layout, a local paclet, and the example site (PacletSite.bin + Paclets/<QName>.paclet)
File root = Files.createTempDirectory("paclet-example").toFile();
String[] dirs = {"install", "install/SystemFiles/Paclets", "user/Paclets", "data", "tmp", "install/AddOns/Applications"};
for (String d : dirs) new File(root, d).mkdirs();
File userDir = new File(root, "user/Paclets");
paclet(userDir, "Demo", "1.0", "{{\"Documentation\", LinkBase -> \"Demo\", Language -> \"English\", Resources -> {\"Guides/Demo\", \"ReferencePages/Symbols/Hello\", \"ReferencePages/Messages/Hello/bad\"}}, {\"Resource\", Resources -> {\"data.txt\"}}}",
	"data.txt", "Documentation/English/Guides/Demo.nb", "Documentation/English/ReferencePages/Symbols/Hello.nb", "Documentation/English/ReferencePages/Messages/Hello/bad.nb");
paclet(userDir, "SystemMessages", "1.0", "{{\"Documentation\", LinkBase -> \"WolframMathematica\", Language -> \"English\", Resources -> {\"ReferencePages/Messages/General/argx\"}}}",
	"Documentation/English/ReferencePages/Messages/General/argx.nb");
File siteDir = new File(System.getProperty("site.dir", new File(root, "site").getPath())).getAbsoluteFile();
File src = new File(root, "src");
List<Paclet> sitePaclets = new ArrayList<>();
for (String v : new String[] {"1.0", "1.5"}) {
	File dir = paclet(src, "Remote", v, null, "Kernel/init.m");
	zip(dir, new File(siteDir, "Paclets/Remote-" + v + ".paclet"));
	sitePaclets.add((Paclet)PacletFactory.createPaclets(dir)[0]);
}
Utils.writePacletSiteBinFile(sitePaclets.toArray(new Paclet[0]), new File(siteDir, "PacletSite.bin").getPath());
String fileSite = "file:" + siteDir.getPath();
String httpSite = System.getProperty("site.http");
System.out.println("layout under " + root + ", site in " + siteDir);

// ---- start: main(kernelVersion, time, product, licenseID, mathID, releaseID, systemID, language, installDir,
//      systemPacletsDir, userPacletsDir, dataDir, tempDir, n + system dirs, n + application dirs, n + extra dirs,
//      restoreFromScratch, readDocPacletInfoBinFile, n + sites as name, URL)
String[] mainArgs(String... sites) {
	List<String> a = new ArrayList<>(List.of("6.0.2", "0", "Example", "L-0000", "M-0000", "R1", "Linux", "English"));
	for (int i = 0; i < 5; i++) a.add(new File(root, dirs[i]).getPath());
	a.addAll(List.of("1", new File(root, dirs[1]).getPath(), "1", new File(root, dirs[5]).getPath(), "0", "False", "False", String.valueOf(sites.length / 2)));
	a.addAll(List.of(sites));
	return a.toArray(new String[0]);
}
PacletManager.main(httpSite == null ? mainArgs("Files", fileSite) : mainArgs("Files", fileSite, "Http", httpSite));
PacletManager pm = PacletManager.getPreparedInstance();
pm.setProxy("False", null, null, 0);

show("getPacletExpressions", pm.getPacletExpressions());
show("getUserPacletLinks", pm.getUserPacletLinks("English", false));
int expected = httpSite == null ? 1 : 2;
for (int i = 0; i < 200 && (pm.getPacletSites().length < expected || Stream.of(pm.getPacletSites()).anyMatch(s -> s.getLastAttemptedUpdateTime() == null)); i++) Thread.sleep(50);
for (PacletSite s : pm.getPacletSites()) {
	s.waitForUpdate();
	show("site from main " + s.toExpressionForm() + ", paclets", s.getPacletExpressions());
}

// ---- find / lookup, local and remote
show("findPaclets Demo LOCAL", pm.findPaclets("Demo", null, PacletManager.LOCAL, false));
show("findPacletExpressions Remote REMOTE", pm.findPacletExpressions("Remote", null, PacletManager.REMOTE, false));
show("lookupPacletExpression Remote-1.5 at " + fileSite, pm.lookupPacletExpression("Remote-1.5", fileSite));
IPaclet demo = pm.findPaclets("Demo", null, PacletManager.LOCAL, false)[0];
show("getPacletInformation Demo-1.0", pm.getPacletInformation("Demo-1.0", demo.getLocation()));

// ---- download from the site and install, then uninstall
void install(String what, PacletInstaller installer) throws Exception {
	installer.start();
	installer.waitFor();
	show(what + ": installed", installer.getPaclet() == null ? installer.getException() : installer.getPaclet().toExpressionForm());
	show("uninstallPaclet", pm.uninstallPaclet(installer.getPaclet()));
}
install("createPacletInstaller Remote", pm.createPacletInstaller("Remote", null));
if (httpSite != null) install("createPacletInstaller Remote-1.0 from " + httpSite, pm.createPacletInstaller(pm.lookupPaclet("Remote-1.0", httpSite)));
File fetched = new File(root, "tmp/fetched.bin");
URLFetcher fetcher = pm.createURLFetcher((httpSite == null ? fileSite : httpSite) + "/PacletSite.bin", fetched.getPath(), true);
fetcher.start();
fetcher.waitFor();
show("createURLFetcher PacletSite.bin", fetcher.getException() == null ? fetched.length() + " bytes" : fetcher.getException());

// ---- install a local .paclet file, uninstall; extra paclet folders
File archive = zip(paclet(src, "Local", "2.0", null), new File(root, "Local-2.0.paclet"));
IPaclet local = pm.installPaclet(archive.getPath());
show("installPaclet Local-2.0.paclet", local.toExpressionForm());
try { pm.installPaclet(zip(new File(src, "Local-2.0"), archive).getPath()); } catch (PacletException e) { show("installPaclet again", e); }
show("uninstallPaclet Local", pm.uninstallPaclet(local));
File extra = new File(root, "extra");
paclet(extra, "Extra", "1.0", null);
show("addPacletDirectory", pm.addPacletDirectory(extra.getPath(), null));
pm.restorePaclets(false);
show("after restorePaclets, findPaclets Extra", pm.findPaclets("Extra", null, PacletManager.LOCAL, false));
show("removePacletDirectory", pm.removePacletDirectory(extra.getPath(), null));
pm.restorePaclets(false);
show("after restorePaclets, findPaclets Extra", pm.findPaclets("Extra", null, PacletManager.LOCAL, false));

// ---- paclet sites: add, update, rename, remove; connectivity
for (String url : httpSite == null ? new String[] {fileSite + "/"} : new String[] {fileSite + "/", httpSite + "/"}) {
	show("addPacletSite " + url, pm.addPacletSite("Added", url).toExpressionForm());
	show("updatePacletSite, paclets", pm.updatePacletSite(url, false).getPaclets().length);
	show("renamePacletSite", pm.renamePacletSite(url, "Renamed").toExpressionForm());
	show("removePacletSite", pm.removePacletSite(url).toExpressionForm());
}
if (httpSite != null) show("testConnectivity " + httpSite, pm.testConnectivity(httpSite + "/PacletSite.bin"));
ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
String down = "http://127.0.0.1:" + free.getLocalPort();
free.close();
PacletSite downSite = pm.addPacletSite("Down", down);
show("testConnectivity " + down, pm.testConnectivity(down + "/PacletSite.bin"));
pm.updatePacletSite(down, false);
show("updatePacletSite " + down + ", last exception", downSite.getLastException());
pm.removePacletSite(down);

// ---- documentation
show("resolveDocResource guide/Demo", pm.resolveDocResource("Demo", "guide/Demo", null, "English", false, false, false));
show("resolveDocResource symbol Hello in Demo`", pm.resolveDocResource(null, "Hello", "Demo`", "English", false, false, false));
show("resolveDocResource ref/message/Hello/bad", pm.resolveDocResource("Demo", "ref/message/Hello/bad", null, "English", false, false, false));
show("resolveDocResource ref/Missing", pm.resolveDocResource("Demo", "ref/Missing", null, "English", false, false, false));
show("createMessageURI Demo`Hello::bad", pm.createMessageURI("Demo`", "Hello", "bad", "English"));
String[] query = new String[1];
show("lookupMessage Plot::argx", pm.lookupMessage("Plot", null, "argx", "English", query) + ", query " + query[0]);
show("getResource data.txt", pm.getResource(demo, "data.txt"));
System.out.println("resolveDocResourceAsync guide/Demo:");
pm.resolveDocResourceAsync("Demo", "guide/Demo", null, "English", "paclet:Demo/guide/Demo", "", false, false, false, true, new Expr("feData"), new Expr(Expr.SYMBOL, "done"), new Expr(0));
Thread.sleep(1000);
System.out.println("lookupMessageAsync Plot::argx:");
pm.lookupMessageAsync("Plot", null, "argx", "English", new Expr("feData"));
Thread.sleep(1000);

// ---- proxy; then a site that answers 401 asks the kernel's passwordDialog (the kernel was given u p)
show("getProxyInfo", pm.getProxyInfo());
pm.setProxy(null, "HTTP", "proxy.example", 3128);
show("setProxy HTTP proxy.example:3128, getProxyInfo", pm.getProxyInfo());
show("getProxyHostAndPort http://a.example/", pm.getProxyHostAndPort("http://a.example/"));
pm.setProxyCredentials("proxyuser", "proxypw");
pm.setProxy(null, "HTTP", null, 0);
pm.setProxy("False", null, null, 0);
show("setProxy False, getProxyHostAndPort http://a.example/", pm.getProxyHostAndPort("http://a.example/"));
HttpServer guarded = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
guarded.createContext("/", ex -> {
	File f = new File(siteDir, ex.getRequestURI().getPath());
	if (!"Basic dTpw".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
		ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"example\"");
		ex.sendResponseHeaders(401, -1);
	} else if (!f.isFile()) {
		ex.sendResponseHeaders(404, -1);
	} else {
		byte[] b = Files.readAllBytes(f.toPath());
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
	}
	ex.close();
});
guarded.start();
String guardedURL = "http://127.0.0.1:" + guarded.getAddress().getPort();
System.out.println("updatePacletSite " + guardedURL + " (answers 401 without u:p):");
PacletSite g = pm.addPacletSite("Guarded", guardedURL);
pm.updatePacletSite(guardedURL, false);
show("  last exception " + g.getLastException() + ", paclets", g.getPacletExpressions());
pm.removePacletSite(guardedURL);
guarded.stop(0);

// ---- preferences, serializePaclets, and a restart that restores them
pm.setDocAutoUpdate(false);
pm.setDataAutoUpdate(false);
IPaclet kept = pm.installPaclet(zip(new File(src, "Local-2.0"), archive).getPath());
pm.serializePaclets();
Thread.sleep(500);
PacletManager.main(mainArgs());
PacletManager again = PacletManager.getPreparedInstance();
show("restart: same instance", again == pm);
show("restart: isAllowInternet, isDocAutoUpdate, isDataAutoUpdate", new Object[] {again.isAllowInternet(), again.isDocAutoUpdate(), again.isDataAutoUpdate()});
show("restart: findPaclets Local", again.findPaclets("Local", null, PacletManager.LOCAL, false));
show("restart: sites", Stream.of(again.getPacletSites()).map(PacletSite::toExpressionForm).toArray());
kernel.close();
/exit
