/*
 * setUp builds user paclets (Foo, WMDocs and four versions of Multi) and one installation paclet,
 * and zips Remote-2.0 into a site folder next to its PacletSite.bin. It then starts the server and
 * the kernel thread, starts the manager with two sites, and waits for both sites to try an update.
 * Tests call pm and check files, site state and the calls the kernel thread recorded in kernelGot.
 * Tests that add sites, change the proxy or swap the link undo this in finally blocks, and tests
 * that need a fresh start call start on a root of their own.
 */
package com.fenvetra.paclet.client;

import static org.junit.Assert.*;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.StdLink;
import com.fenvetra.jlink.StreamKernelLink;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.PacletException;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.net.HttpHandlerException;
import com.fenvetra.paclet.client.net.PacletInstaller;
import com.fenvetra.paclet.client.net.ProxySettings;
import com.fenvetra.paclet.client.net.URLFetcher;
import com.fenvetra.paclet.impl.Paclet;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The manager's jobs through PacletManager as main builds it: a folder layout, a paclet site
 * served over http on 127.0.0.1 and as a file: folder, and a kernel at the other end of the link
 * handed to StdLink. The manager and the proxy settings are JVM-wide, so one fixture serves all.
 */
public class PacletManagerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static HttpServer server;
	/**
	 * Holds the Authorization header of the last request that was served a file. It is volatile
	 * because the server's handler thread writes it and the test thread reads it.
	 */
	static volatile String lastAuth;
	static File siteDir, userDir;
	/**
	 * http is the server root and needs a first path segment such as /site before a file name,
	 * while file is a file: URL for siteDir itself.
	 */
	static String http, file;
	static PacletManager pm;
	/** What the kernel end of the link received, one expression per packet. */
	static final BlockingQueue<Expr> kernelGot = new LinkedBlockingQueue<Expr>();

	/**
	 * Foo declares three documentation resources, one of them a message page, plus a plain
	 * resource, and setUp writes a file for each of them.
	 */
	static final String FOO = "Paclet[Name -> \"Foo\", Version -> \"1.0\", Extensions -> {"
		+ "{\"Documentation\", LinkBase -> \"Foo\", Language -> \"English\", Resources -> "
		+ "{\"Guides/Foo\", \"ReferencePages/Symbols/Bar\", \"ReferencePages/Messages/Bar/tag\"}},"
		+ "{\"Resource\", Resources -> {\"data.txt\"}}}]";
	/**
	 * WMDocs holds the General/argx message page, which the lookups for Plot's argx message
	 * resolve to.
	 */
	static final String WM = "Paclet[Name -> \"WMDocs\", Version -> \"1.0\", Extensions -> {{\"Documentation\","
		+ " LinkBase -> \"WolframMathematica\", Language -> \"English\", Resources -> {\"ReferencePages/Messages/General/argx\"}}}]";

	/** Writes parent/name-version/PacletInfo.m plus the given files; returns the folder. */
	static File paclet(File parent, String name, String version, String info, String... files) throws Exception {
		// Each folder is named name-version, and each file is written with its own relative path
		// as its content.
		File dir = new File(parent, name + "-" + version);
		for (String f : files) {
			write(new File(dir, f), f);
		}
		write(new File(dir, "PacletInfo.m"), info != null ? info
			: "Paclet[Name -> \"" + name + "\", Version -> \"" + version + "\"]");
		return dir;
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Zips a paclet folder under its own name into archive. */
	static File zip(File dir, File archive) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
		for (File f : dir.listFiles()) {
			// Every entry goes under the folder's own name, which is the top folder that
			// PacletPacker expects to hold PacletInfo.m.
			out.putNextEntry(new ZipEntry(dir.getName() + "/" + f.getName()));
			out.write(Files.readAllBytes(f.toPath()));
			out.closeEntry();
		}
		out.close();
		return archive;
	}

	/** Calls main with the layout under root (made if missing) and the sites given as name, URL. */
	static PacletManager start(File root, boolean fromScratch, String... sites) throws Exception {
		// These are created up front so that start also works on a root that is new and empty.
		String[] dirs = {"install/SystemFiles/Paclets", "user/Paclets", "data", "tmp", "install/AddOns/Applications"};
		for (String d : dirs) {
			new File(root, d).mkdirs();
		}
		List<String> a = new ArrayList<String>();
		String r = root.getPath() + "/";
		// The arguments are positional. fromScratch goes in as the text True or False, and the
		// last value tells main how many name, URL pairs follow, so sites must hold an even count.
		for (String s : new String[] {"6.0.2", "0", "Product", "L-1", "M-1", "R1", "Linux", "English", r + "install",
				r + dirs[0], r + dirs[1], r + dirs[2], r + dirs[3], "1", r + dirs[0], "1", r + dirs[4], "0",
				fromScratch ? "True" : "False", "False", String.valueOf(sites.length / 2)}) {
			a.add(s);
		}
		a.addAll(java.util.Arrays.asList(sites));
		PacletManager.main(a.toArray(new String[0]));
		// main returns nothing, so the instance it prepared is fetched here; a later call to start
		// yields a different instance.
		return PacletManager.getPreparedInstance();
	}

	@BeforeClass
	public static void setUp() throws Exception {
		File root = tmp.newFolder("pm");
		userDir = new File(root, "user/Paclets");
		paclet(userDir, "Foo", "1.0", FOO, "data.txt", "Documentation/English/Guides/Foo.nb",
			"Documentation/English/ReferencePages/Symbols/Bar.nb", "Documentation/English/ReferencePages/Messages/Bar/tag.nb");
		paclet(userDir, "WMDocs", "1.0", WM, "Documentation/English/ReferencePages/Messages/General/argx.nb");
		// Versions 1.9 and 1.10 together show that ordering compares numbers, not text.
		for (String v : new String[] {"1.0", "1.9", "1.10"}) {
			paclet(userDir, "Multi", v, null);
		}
		// The spec 99+ keeps Multi-2.0 out of results unless findPaclets is called with true as
		// its last argument.
		paclet(userDir, "Multi", "2.0", "Paclet[Name -> \"Multi\", Version -> \"2.0\", MathematicaVersion -> \"99+\"]");
		// This paclet sits inside the installation folder, so uninstalling it must be refused.
		paclet(new File(root, "install/AddOns/Applications"), "SysApp", "1.0", null);

		siteDir = tmp.newFolder("site");
		// Remote lives only on the site, as a zip under Paclets/ that PacletSite.bin lists; it is
		// never in the user folder.
		File remote = paclet(tmp.newFolder("src"), "Remote", "2.0", null);
		new File(siteDir, "Paclets").mkdirs();
		zip(remote, new File(siteDir, "Paclets/Remote-2.0.paclet"));
		Utils.writePacletSiteBinFile(new Paclet[] {(Paclet)PacletFactory.createPaclets(remote)[0]},
			new File(siteDir, "PacletSite.bin").getPath());

		// /<any>/path serves siteDir/path; /auth/... asks for Basic u:p first
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// A limit of 3 gives an empty string, the first segment and the rest, so
			// /anything/PacletSite.bin serves siteDir/PacletSite.bin. A path with one segment maps
			// to siteDir itself, which is not a file and so gets a 404.
			String[] p = ex.getRequestURI().getPath().split("/", 3);
			File f = new File(siteDir, p.length > 2 ? p[2] : "");
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// A request under /auth without exactly this header gets a 401 with a Basic challenge.
			if (p[1].equals("auth") && !"Basic dTpw".equals(auth)) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"site\"");
				ex.sendResponseHeaders(401, -1);
			} else if (!f.isFile()) {
				ex.sendResponseHeaders(404, -1);
			} else {
				// This is set only when a file is served, so after a fetch under /auth it holds
				// the header that was accepted.
				lastAuth = auth;
				byte[] b = Files.readAllBytes(f.toPath());
				boolean head = ex.getRequestMethod().equals("HEAD");
				// A HEAD request gets the status with length -1 and no body.
				ex.sendResponseHeaders(200, head ? -1 : b.length);
				if (!head) {
					ex.getResponseBody().write(b);
				}
			}
			ex.close();
		});
		server.start();
		http = "http://127.0.0.1:" + server.getAddress().getPort();
		file = "file:" + siteDir.getAbsolutePath();

		// the kernel end of the link: records each packet, answers passwordDialog with {"u", "p"}
		Pipe toKernel = Pipe.open(), toJava = Pipe.open();
		// The two links are crossed over the pipes, so what the manager writes reaches the kernel
		// thread and the replies come back.
		StdLink.setLink(new StreamKernelLink(Channels.newInputStream(toJava.source()), Channels.newOutputStream(toKernel.sink())));
		final KernelLink kernel = new StreamKernelLink(Channels.newInputStream(toKernel.source()), Channels.newOutputStream(toJava.sink()));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					kernel.nextPacket();
					Expr e = kernel.getExpr();
					kernel.newPacket();
					// The call is recorded before the reply is sent, so a test polling kernelGot
					// sees it as soon as the manager has made the call.
					kernelGot.add(e);
					kernel.putFunction("ReturnPacket", 1);
					// Only passwordDialog gets a real answer, the user and password the /auth
					// handler accepts; every other call is answered with null.
					kernel.put(e.toString().startsWith("PacletManager`Package`passwordDialog[")
						? new Expr(Expr.SYM_LIST, new Expr[] {new Expr("u"), new Expr("p")}) : null);
					kernel.endPacket();
				}
			} catch (MathLinkException x) {
				// link closed
			}
		});
		// The thread is a daemon so its endless loop does not keep the JVM running after the
		// tests.
		t.setDaemon(true);
		t.start();

		// There are two sites, Local over http under /site and Files as a file: URL, and both list
		// the same Remote-2.0.
		pm = start(root, false, "Local", http + "/site", "Files", file);
		// The proxy is off for the whole fixture, and tests that change it set it back to False.
		pm.setProxy("False", null, null, 0);
		// This polls every 50 ms for at most 20 seconds until both sites show an attempted update.
		// A timeout does not fail here; the later assertions are left to catch it.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			PacletSite[] s = pm.getPacletSites();
			if (s.length == 2 && s[0].getLastAttemptedUpdateTime() != null && s[1].getLastAttemptedUpdateTime() != null) {
				break;
			}
		}
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
		StdLink.setLink(null);
	}

	static IPaclet one(String name) {
		// Asserts that exactly one local paclet of this name is found, with the name used as the
		// failure message.
		IPaclet[] p = pm.findPaclets(name, null, PacletManager.LOCAL, false);
		assertEquals(name, 1, p.length);
		return p[0];
	}

	@Test
	public void startListsPacletsAndRegistersSites() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Iterator it = pm.getPaclets().iterator(); it.hasNext();) {
			names.add(((IPaclet)it.next()).getPacletInfo().getQualifiedName());
		}
		// containsAll is used rather than equals, because WMDocs, Multi-1.0 and paclets added by
		// other tests are present too.
		assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("Foo-1.0", "Multi-1.10", "Multi-2.0", "SysApp-1.0")));
		Expr foo = one("Foo").toExpressionForm();
		assertTrue(java.util.Arrays.asList(pm.getPacletExpressions()).contains(foo));
		// The expression form carries the name, version, qualified name and canonical folder, in
		// that order.
		assertEquals("PacletManager`Package`makePaclet[\"Foo\", \"1.0\", \"Foo-1.0\", \""
			+ new File(userDir, "Foo-1.0").getCanonicalPath() + "\"]", foo.toString());
		String[][] links = pm.getUserPacletLinks("English", false);
		// Only Foo is listed, even though WMDocs also has English documentation.
		assertEquals(1, links.length);
		assertArrayEquals(new String[] {"Foo", "paclet:Foo"}, links[0]);

		PacletSite[] sites = pm.getPacletSites();
		assertEquals(2, sites.length);
		for (PacletSite s : sites) {
			// The test waits for the update started in setUp to finish before checking its result
			// and error.
			s.waitForUpdate();
			assertNull(s.getLastException());
			assertEquals("Remote-2.0", s.getPaclets()[0].getPacletInfo().getQualifiedName());
		}
		assertEquals("PacletManager`Package`makePacletSite[\"" + http + "/site\", \"Local\", True]",
			pm.getPacletSiteManager().getPacletSite(http + "/site").toExpressionForm().toString());
	}

	@Test
	public void findsNewestMatchingVersionLocallyAndRemotely() {
		IPaclet[] multi = pm.findPaclets("Multi", null, PacletManager.LOCAL, false);
		// The result is three, not four, since Multi-2.0 is left out, and the versions run newest
		// first: 1.10, then 1.9, then 1.0.
		assertEquals(3, multi.length);
		assertEquals("1.10", multi[0].getVersion());
		assertEquals("1.0", multi[2].getVersion());
		assertEquals("2.0", pm.findPaclets("Multi", "", PacletManager.LOCAL, true)[0].getVersion());
		// Part 2 of the expression form is the version, as in the makePaclet layout checked above.
		assertEquals("1.9", pm.findPacletExpressions("Multi", "1.9", PacletManager.LOCAL, false)[0].part(2).asString());

		IPaclet foo = one("Foo");
		assertSame(foo, pm.lookupPaclet("Foo-1.0", foo.getLocation()));
		// Both sites list Remote-2.0, which gives two remote hits, and none are local because it
		// is not installed.
		assertEquals(2, pm.findPaclets("Remote", null, PacletManager.REMOTE, false).length);
		assertEquals(0, pm.findPaclets("Remote", null, PacletManager.LOCAL, false).length);
		// Looking up by qualified name plus site URL picks the copy from that one site.
		IPaclet remote = pm.lookupPaclet("Remote-2.0", file);
		assertTrue(remote.isRemote());
		assertEquals(file, remote.getLocation());
		assertEquals(http + "/site", pm.lookupPacletExpression("Remote-2.0", http + "/site").part(4).asString());
		assertEquals("PacletManager`Package`makePacletInformation", pm.getPacletInformation("Foo-1.0", foo.getLocation()).head().asString());
		assertNull(pm.lookupPaclet("Nope-1.0", http + "/site"));
	}

	@Test
	public void installsUninstallsAndRefusesDuplicatesAndInstallationPaclets() throws Exception {
		File src = paclet(tmp.newFolder(), "Dup", "3.0", null);
		File archive = zip(src, new File(tmp.getRoot(), "Dup-3.0.paclet"));
		IPaclet dup = pm.installPaclet(archive.getPath());
		// Installing from an archive removes the archive and unpacks it into the user paclet
		// folder.
		assertFalse(archive.exists());
		assertEquals(new File(userDir, "Dup-3.0").getCanonicalPath(), dup.getLocation());
		assertSame(dup, one("Dup"));
		try {
			// The archive is rebuilt because the first install deleted it, and a second install of
			// the same paclet must throw.
			pm.installPaclet(zip(src, archive).getPath());
			fail("duplicate installed");
		} catch (PacletException e) {
			// refused
		}
		assertTrue(pm.uninstallPaclet(dup));
		assertFalse(new File(userDir, "Dup-3.0").exists());
		assertEquals(0, pm.findPaclets("Dup", null, PacletManager.LOCAL, false).length);
		try {
			// Uninstalling a paclet inside the installation throws, and its folder stays, as the
			// catch block checks.
			pm.uninstallPaclet(one("SysApp"));
			fail("paclet inside the installation uninstalled");
		} catch (PacletException e) {
			assertTrue(new File(one("SysApp").getLocation()).exists());
		}
	}

	@Test
	public void extraPacletDirectoryTakesEffectOnRestore() throws Exception {
		File extra = tmp.newFolder("extra");
		paclet(extra, "Extra", "1.0", null);
		// A relative name resolves against the given base and comes back canonical. Adding the
		// same folder again by its absolute path gives null.
		assertEquals(extra.getCanonicalPath(), pm.addPacletDirectory("extra", tmp.getRoot().getPath()));
		assertNull(pm.addPacletDirectory(extra.getPath(), null));
		// Adding a directory does not scan it. Its paclets appear only after restorePaclets, and
		// after removal they stay until the next restore.
		assertEquals(0, pm.findPaclets("Extra", null, PacletManager.LOCAL, false).length);
		pm.restorePaclets(false);
		one("Extra");
		assertEquals(extra.getCanonicalPath(), pm.removePacletDirectory(extra.getPath(), null));
		pm.restorePaclets(false);
		assertEquals(0, pm.findPaclets("Extra", null, PacletManager.LOCAL, false).length);
		one("Foo");
	}

	@Test
	public void restartRestoresSerializedPacletsPreferencesAndSites() throws Exception {
		File root = tmp.newFolder("again");
		// A second manager on its own root with only the file: site, so its saved state stays
		// apart from pm's folders.
		PacletManager a = start(root, false, "Files", file);
		a.installPaclet(zip(paclet(tmp.newFolder(), "Kept", "1.0", null), new File(tmp.getRoot(), "Kept-1.0.paclet")).getPath());
		a.setAllowInternet(false);
		a.setDocAutoUpdate(false);
		a.setDataAutoUpdate(false);
		a.setProxy(null, "FTP", "ftp.test", 2121);
		a.serializePaclets();
		// The loop makes up to 100 tries of 100 ms, since the restart below only proves something
		// once pacletSiteData exists.
		for (int i = 0; i < 100 && !new File(root, "data/pacletSiteData").exists(); i++) {
			Thread.sleep(100); // the site list is written on a background thread
		}

		// No sites are passed this time, so the Files site can only come from the saved data.
		PacletManager b = start(root, false);
		try {
			assertNotSame(a, b);
			assertEquals(1, b.findPaclets("Kept", null, PacletManager.LOCAL, false).length);
			assertFalse(b.isAllowInternet() || b.isDocAutoUpdate() || b.isDataAutoUpdate());
			String[] proxy = b.getProxyInfo();
			// Setting a type and host turns proxy use to True, and entries 5 and 6 hold the FTP
			// host and port.
			assertEquals("True", proxy[0]);
			assertEquals("ftp.test", proxy[5]);
			assertEquals("2121", proxy[6]);
			assertEquals("Files", b.getPacletSites()[0].getName());
		} finally {
			// Puts the proxy back to off for the other tests, which share it.
			b.setProxy("False", null, null, 0);
		}
	}

	@Test
	public void sitesAddRenameUpdateRemoveOverHttpAndFile() {
		// The same steps run over http and file:. /other works because the server ignores the
		// first path segment.
		for (String url : new String[] {http + "/other", file + "/"}) {
			PacletSite s = pm.addPacletSite("Added", url);
			assertEquals("Added", s.getName());
			assertSame(s, pm.updatePacletSite(url, false));
			// The paclets are checked right after updatePacletSite returns, so a call with false
			// has finished the update by then.
			assertEquals(url, 1, s.getPaclets().length);
			assertSame(s, pm.renamePacletSite(url, "Renamed"));
			assertEquals("Renamed", pm.getPacletSiteManager().getPacletSite(url).getName());
			assertSame(s, pm.removePacletSite(url));
			assertNull(pm.getPacletSiteManager().getPacletSite(url));
		}
		// An ftp URL is not accepted, so no site is created and null comes back.
		assertNull(pm.addPacletSite("Bad", "ftp://127.0.0.1/"));
	}

	@Test
	public void connectivityAndUnreachableSiteReported() throws Exception {
		assertNull(pm.testConnectivity(http + "/site/PacletSite.bin"));
		// Binding a free loopback port and closing it again gives a URL where nothing listens.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String down = "http://127.0.0.1:" + closed.getLocalPort();
		closed.close();
		PacletSite s = pm.addPacletSite("Down", down);
		try {
			Exception e = pm.testConnectivity(down + "/PacletSite.bin");
			assertTrue(String.valueOf(e), e instanceof HttpHandlerException);
			// The refused connection comes back as an HttpHandlerException, and the site at that
			// URL keeps that same exception object.
			assertSame(e, s.getLastException());
			pm.updatePacletSite(down, false);
			assertTrue(s.getLastException().getMessage(), s.getLastException().getMessage().startsWith("Error contacting site"));
			assertEquals(0, s.getPaclets().length);
		} finally {
			pm.removePacletSite(down);
		}
	}

	@Test
	public void downloadsAndInstallsFromSitesAndFetchesURLs() throws Exception {
		for (String site : new String[] {http + "/site", file}) {
			// Each site installs the same Remote-2.0 into the user folder, and it is uninstalled
			// each time so the next install is not a duplicate.
			PacletInstaller inst = pm.createPacletInstaller(pm.lookupPaclet("Remote-2.0", site));
			inst.start();
			inst.waitFor();
			assertNull(inst.getException());
			IPaclet p = inst.getPaclet();
			assertEquals(new File(userDir, "Remote-2.0").getCanonicalPath(), p.getLocation());
			assertSame(p, one("Remote"));
			assertTrue(pm.uninstallPaclet(p));
		}
		// Given a name and a version, the manager picks a site itself; an unknown name gives no
		// installer at all.
		PacletInstaller byName = pm.createPacletInstaller("Remote", "2.0");
		byName.start();
		byName.waitFor();
		assertTrue(pm.uninstallPaclet(byName.getPaclet()));
		assertNull(pm.createPacletInstaller("Nope", null));

		byte[] bin = Files.readAllBytes(new File(siteDir, "PacletSite.bin").toPath());
		for (String url : new String[] {http + "/x/PacletSite.bin", file + "/PacletSite.bin"}) {
			File out = new File(tmp.getRoot(), "fetched");
			URLFetcher f = pm.createURLFetcher(url, out.getPath(), true);
			f.start();
			f.waitFor();
			assertNull(f.getException());
			assertArrayEquals(bin, Files.readAllBytes(f.getFile().toPath()));
			// Headers exist only for http fetches, so a file: fetch gives null.
			assertEquals(url.startsWith("http"), f.getHeaders() != null);
		}
	}

	@Test
	public void resolvesDocResourcesMessagesAndResources() throws Exception {
		String docs = new File(userDir, "Foo-1.0/Documentation/English").getCanonicalPath() + "/";
		String argx = new File(userDir, "WMDocs-1.0/Documentation/English/ReferencePages/Messages/General/argx.nb").getCanonicalPath();
		// The short name guide/Foo expands to Guides/Foo inside Foo's English docs.
		assertEquals(docs + "Guides/Foo.nb", pm.resolveDocResource("Foo", "guide/Foo", null, "English", false, false, false));
		// With no paclet name, Bar is found through the context Foo`, and asking for German still
		// yields Foo's English page.
		assertEquals(docs + "ReferencePages/Symbols/Bar.nb", pm.resolveDocResource(null, "Bar", "Foo`", "German", false, true, false));
		assertEquals(docs + "ReferencePages/Messages/Bar/tag.nb", pm.resolveDocResource("Foo", "ref/message/Bar/tag", null, "English", false, true, false));
		assertNull(pm.resolveDocResource("Foo", "ref/Nope", null, "English", false, false, false));

		assertEquals("paclet:Foo/ref/message/Bar/tag", pm.createMessageURI("Foo`", "Bar", "tag", "English"));
		// With no context, Plot's argx message maps to the General message page.
		assertEquals("paclet:ref/message/General/argx", pm.createMessageURI(null, "Plot", "argx", "English"));
		String[] query = new String[1];
		// The one-element array receives the paclet URI that was resolved.
		assertEquals(argx, pm.lookupMessage("Plot", null, "argx", "English", query));
		assertEquals("paclet:ref/message/General/argx", query[0]);

		assertEquals(new File(userDir, "Foo-1.0/data.txt").getCanonicalPath(), pm.getResource(one("Foo"), "data.txt"));
		assertNull(pm.getResource(one("Foo"), "nope.txt"));
	}

	@Test
	public void asyncLookupsCallTheKernelBack() throws Exception {
		// The queue is cleared so the polls below see only this test's callbacks.
		kernelGot.clear();
		Expr fe = new Expr("fe"), done = new Expr(Expr.SYMBOL, "done");
		pm.resolveDocResourceAsync("Foo", "guide/Foo", null, "English", "paclet:Foo/guide/Foo", "frag",
			false, true, false, true, fe, done, new Expr(7));
		Expr cb = kernelGot.poll(20, TimeUnit.SECONDS);
		assertEquals("PacletManager`Package`docLinkCallback", cb.head().asString());
		// Part 1 of the callback is the resolved file; after it come the fragment, the URI, the
		// resource name, True, and the three expressions passed in, unchanged.
		assertEquals(8, cb.length());
		assertTrue(cb.part(1).asString().endsWith("Guides/Foo.nb"));
		assertEquals(java.util.Arrays.asList(new Expr("frag"), new Expr("paclet:Foo/guide/Foo"), new Expr("guide/Foo"),
			Expr.SYM_TRUE, fe, done, new Expr(7)), java.util.Arrays.asList(cb.args()).subList(1, 8));

		pm.lookupMessageAsync("Plot", null, "argx", "English", fe);
		cb = kernelGot.poll(20, TimeUnit.SECONDS);
		// The message callback has the file first, the URI third and the passed expression fourth.
		assertEquals(4, cb.length());
		assertTrue(cb.part(1).asString().endsWith("General/argx.nb"));
		assertEquals("paclet:ref/message/General/argx", cb.part(3).asString());
		assertEquals(fe, cb.part(4));
	}

	@Test
	public void proxySettingsAndSiteCredentialsFromKernel() throws Exception {
		try {
			// With a null first argument, setting an HTTP proxy turns use to True. Then only http
			// URLs get the proxy host and port, and https gives null and 0.
			pm.setProxy(null, "HTTP", "proxy.test", 3128);
			String[] info = pm.getProxyInfo();
			assertEquals("True", info[0]);
			assertEquals("proxy.test", info[1]);
			assertEquals("3128", info[2]);
			assertArrayEquals(new String[] {"proxy.test", "3128"}, pm.getProxyHostAndPort("http://a.test/x"));
			assertArrayEquals(new String[] {null, "0"}, pm.getProxyHostAndPort("https://a.test/x"));
			pm.setProxyCredentials("pu", "pw");
			assertEquals(new UsernamePasswordCredentials("pu", "pw"),
				ProxySettings.getInstance().getCredentials(new BasicScheme(), "proxy.test", 3128, true));
		} finally {
			// The host is cleared before use is switched to False, so the shared settings end up
			// as they began.
			pm.setProxy(null, "HTTP", null, 0);
			pm.setProxy("False", null, null, 0);
		}
		assertEquals("False", pm.getProxyInfo()[0]);
		assertArrayEquals(new String[] {null, "0"}, pm.getProxyHostAndPort("http://a.test/x"));

		kernelGot.clear();
		String url = http + "/auth";
		PacletSite s = pm.addPacletSite("Auth", url);
		try {
			pm.updatePacletSite(url, false);
			assertNull(s.getLastException());
			assertEquals(1, s.getPaclets().length);
			// The 401 made the manager call passwordDialog with the host and False, and lastAuth
			// shows that the answered credentials were then sent.
			assertEquals("PacletManager`Package`passwordDialog[\"127.0.0.1\", False]", kernelGot.poll(1, TimeUnit.SECONDS).toString());
			assertEquals("Basic dTpw", lastAuth);
		} finally {
			pm.removePacletSite(url);
		}
	}

	@Test
	public void startSkipsARejectedSiteAndWaitsForTheRestore() throws Exception {
		File root = tmp.newFolder("rejected");
		for (int i = 0; i < 100; i++) { // enough that the first restore still runs when main returns
			paclet(new File(root, "user/Paclets"), "P" + i, "1.0", null);
		}
		// The ftp site is rejected, yet start must still register Files and report no restore
		// error.
		PacletManager b = start(root, false, "Bad", "ftp://127.0.0.1/", "Files", file);
		try {
			assertArrayEquals(new String[0], b.getRestoreErrors());
			// Sites appear only after the restore, so this polls for up to 5 seconds.
			for (int i = 0; i < 100 && b.getPacletSites().length == 0; i++) {
				Thread.sleep(50);
			}
			assertEquals(1, b.getPacletSites().length);
			assertEquals("Files", b.getPacletSites()[0].getName());
		} finally {
			b.setProxy("False", null, null, 0);
		}
	}

	@Test
	public void sitesAddedThroughTheSiteManagerReportToTheManager() {
		String url = http + "/direct";
		PacletSite s = pm.getPacletSiteManager().addPacletSite(url, "Direct");
		try {
			// A site added through the site manager must still list pm among its listeners.
			assertTrue(s.siteListeners.contains(pm));
		} finally {
			pm.removePacletSite(url);
		}
	}

	@Test
	public void messageURIOfARemotePacletInstalledOnDocRequest() throws Exception {
		File src = paclet(tmp.newFolder(), "RemoteDocs", "1.0", "Paclet[Name -> \"RemoteDocs\", Version -> \"1.0\", "
			+ "InstallFromDocRequest -> True, Extensions -> {{\"Documentation\", LinkBase -> \"RemoteBase\", Language -> \"English\", "
			+ "Resources -> {\"ReferencePages/Messages/Sym/tag\"}}}]", "Documentation/English/ReferencePages/Messages/Sym/tag.nb");
		File dir = tmp.newFolder();
		Utils.writePacletSiteBinFile(new Paclet[] {(Paclet)PacletFactory.createPaclets(src)[0]}, new File(dir, "PacletSite.bin").getPath());
		String url = "file:" + dir.getAbsolutePath();
		pm.addPacletSite("Docs", url);
		try {
			assertEquals(1, pm.updatePacletSite(url, false).getPaclets().length);
			// RemoteDocs is known only through this site, and its message URI is built from its
			// own link base, RemoteBase.
			assertEquals("paclet:RemoteBase/ref/message/Sym/tag", pm.createMessageURI("RemoteDocs`", "Sym", "tag", "English"));
		} finally {
			pm.removePacletSite(url);
		}
	}

	@Test
	public void asyncLookupsWaitForALinkToTheKernel() throws Exception {
		KernelLink link = StdLink.getLink();
		kernelGot.clear();
		StdLink.setLink(null);
		try {
			pm.lookupMessageAsync("Plot", null, "argx", "English", new Expr("fe"));
			pm.resolveDocResourceAsync("Foo", "guide/Foo", null, "English", "paclet:Foo/guide/Foo", "",
				false, true, false, true, new Expr("fe"), new Expr(Expr.SYMBOL, "done"), new Expr(7));
			// With no link set, neither callback may reach the kernel within a second.
			assertNull(kernelGot.poll(1, TimeUnit.SECONDS));
		} finally {
			StdLink.setLink(link);
		}
		List<Integer> lengths = new ArrayList<Integer>();
		for (int i = 0; i < 2; i++) {
			Expr cb = kernelGot.poll(20, TimeUnit.SECONDS);
			assertEquals("PacletManager`Package`docLinkCallback", cb.head().asString());
			lengths.add(cb.length());
		}
		// Restoring the link lets both callbacks through in either order, which is why the lengths
		// 4 and 8 are checked with containsAll.
		assertTrue(lengths.toString(), lengths.containsAll(java.util.Arrays.asList(4, 8)));
	}
}
