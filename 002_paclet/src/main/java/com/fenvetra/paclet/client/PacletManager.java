/*
 * Keeps the catalogue of locally installed paclets and the list of remote paclet sites for one
 * kernel process, and serves search, install, uninstall and documentation-lookup requests against
 * both. main parses a flat argument list into a single shared instance. The constructor loads
 * settings from a small binary file, then builds the paclet collection and refreshes stale sites
 * on background threads. Every reader of the collection goes through getPaclets, which blocks on
 * pacletsLock until the first restore publishes it. Installs and removals change the collection
 * under that lock and schedule delayed writes of paclet data and of the user SystemDocs group
 * file, while setting changes rewrite the settings file at once.
 */
package com.fenvetra.paclet.client;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.StdLink;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletException;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.PacletPacker;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.net.HttpHandler;
import com.fenvetra.paclet.client.net.HttpHandlerException;
import com.fenvetra.paclet.client.net.PacletInstaller;
import com.fenvetra.paclet.client.net.ProxySettings;
import com.fenvetra.paclet.client.net.URLFetcher;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;

/**
 * Acts as a PacletSiteListener: addPacletSite registers this object on the sites it adds, and
 * siteUpdated and pacletDownloaded turn their events into persisted usage statistics.
 */
public class PacletManager implements PacletSiteListener {

    /**
     * Appended to the HTTP user agent after "PM/", so changing it changes the agent string sent
     * with every request.
     */
    public static String pacletManagerVersion = "1.0.3";

    // the shared instance, created by main
    private static volatile PacletManager mainInstance = null;

    /**
     * Filters paclets by supported kernel version and forms part of both persistent file names, so
     * each kernel version keeps its own data files.
     */
    private String kernelVersion;
    private long kernelAbsoluteTime;
    private String licenseID;
    private String mathID;
    /**
     * Compared with the release ID stored in the manager data file; a mismatch forces the paclet
     * collection to be rebuilt from scratch.
     */
    private String releaseID;
    private String systemID;
    /**
     * Holds the canonical path, or the absolute path if canonicalization failed. Prefix tests
     * against it decide which paclets are system paclets: those cannot be uninstalled, and they
     * hide user paclets of the same name in getUserPacletLinks.
     */
    private String mathematicaInstallationDirectory;

    private File sharedPacletsDir;
    private File userPacletsDir;
    /**
     * The SystemDocumentation folder under the user paclets dir. SystemDocs group installs copy
     * their files here, and writeSystemDocsGroupToFile writes the combined PacletInfo.m here.
     */
    private File userSystemDocsDir;
    private File sharedSystemDocsDir;
    private File persistentDataDir;
    /**
     * Named from a base name, the kernel version and stringHash of the installation directory, as
     * in pacletData_<kernelVersion>_<hash>, so kernels or installations sharing persistentDataDir
     * use separate files.
     */
    private File pacletsPersistentFile;
    private File managerPersistentFile;
    private File[] systemPacletsDirs;
    private File[] applicationDirs;
    /**
     * Raw List of File, changed by addPacletDirectory and removePacletDirectory. A change is seen
     * only by the next restorePaclets call, which copies the list into an array.
     */
    private List /* <File> */ extraPacletsDirs;
    private File tempDir;

    /**
     * Persisted settings; each setter rewrites the manager data file on change. allowInternet
     * gates site refresh, remote doc searches and URL checks, together with allowDocAutoUpdate
     * where doc lookups are concerned. allowDataAutoUpdate is only stored and reported here.
     */
    private boolean allowInternet = true;
    private boolean allowDocAutoUpdate = true;
    private boolean allowDataAutoUpdate = true;
    /**
     * Passed unchanged to each PacletCollection that restorePaclets builds.
     */
    private boolean readDocPacletInfoBinFile;

    /**
     * Proxy mode plus one host/port pair per protocol. It starts in automatic mode with null hosts
     * and zero ports, may be overwritten by restoreManagerData, and is pushed to httpHandler by
     * the constructor and by setProxy.
     */
    private int useProxy = ProxySettings.PROXY_AUTOMATIC;
    private String httpProxyHost;
    private int httpProxyPort;
    private String httpsProxyHost;
    private int httpsProxyPort;
    private String ftpProxyHost;
    private int ftpProxyPort;
    private String socksProxyHost;
    private int socksProxyPort;

    /**
     * Usage statistics set by the site listener callbacks, which may run on other threads, hence
     * volatile; each change is written to the manager data file.
     */
    private volatile String lastUpdatedSite;
    private volatile Date lastUpdatedSiteDate;
    private volatile String lastUsedSite;
    private volatile Date lastUsedSiteDate;
    private volatile int numPacletsDownloaded;

    private HttpHandler httpHandler;

    private PacletSiteManager pacletSiteManager;
    /**
     * Stays null until the first restorePaclets publishes a collection, so readers must use
     * getPaclets, which waits for that.
     */
    private PacletCollection paclets = null;
    private Date lastCleanupDate = new Date();

    /**
     * Guards the paclets reference and the collection's contents, and is the monitor that
     * getPaclets waits on and restorePaclets notifies. Code that iterates the collection holds it
     * for the whole loop.
     */
    private Object pacletsLock = new Object();
    /**
     * Static, so every instance in this JVM reads and writes manager data one at a time; the
     * FileLock taken inside covers other processes.
     */
    private static Object managerSerializationLock = int.class;
    /**
     * Held for a whole installPaclet call, so two installs cannot both pass the duplicate check
     * and unpack into the same place. In the code here it is taken before pacletsLock and never
     * inside it.
     */
    private Object installLock = new Object();

    /**
     * Installs, uninstalls and restores go through these schedulers rather than writing directly;
     * their timing comes from the interval passed when they are built in the constructor.
     */
    private Scheduler pacletSerializeScheduler;
    private Scheduler systemDocsGroupScheduler;

    private static final String MANAGER_PERSISTENT_BASE_FILE_NAME = "managerData";
    private static final String PACLETS_PERSISTENT_BASE_FILE_NAME = "pacletData";

    public static final String PACLETMANAGER_CONTEXT = "PacletManager`";
    public static final String PACLETMANAGER_PACKAGE_CONTEXT = "PacletManager`Package`";

    /**
     * Sites whose last attempted update is at least this old are refreshed at startup:
     * 1000*60*60*24*7 = 604,800,000 ms.
     */
    private static final long AUTO_SITE_UPDATE_INTERVAL_MILLIS = 1000L * 60 * 60 * 24 * 7;  // 7 days (in millis)
    /**
     * Used as the interval for both schedulers.
     */
    private static final long SERIALIZE_INTERVAL = 10000;      // 10 seconds
    private static final long SYSTEMDOCS_GROUP_INTERVAL = SERIALIZE_INTERVAL; // 10 seconds

    /**
     * Zero-length typed array handed to toArray so the result is an IPaclet[] rather than an
     * Object[].
     */
    private static IPaclet[] IPACLET_ARRAY_TYPE = new IPaclet[0];

    private static java.util.logging.Logger logger =
        Logger.getLogger("com.fenvetra.paclet.client.PacletManager");

    /**
     * Source flag for <code>findPaclets</code> indicating that locally installed
     * paclets should be included in the search.
     */
    public static final int LOCAL = 0x01;

    /**
     * Source flag for <code>findPaclets</code> indicating that remote paclets
     * should be included in the search.
     */
    public static final int REMOTE = 0x02;

    /**
     * Version number for the binary format used when saving the paclet manager data
     * in a serialized form.
     */
    private static final int SERIALIZATION_VERSION_CODE = 6;

    // Codes used to indicate that a string is null in the serialized form.
    private static final int STRING_TYPE_NULL = 0;
    /**
     * Same value as OBJECT_TYPE_NOTNULL (both 1). serializeManagerData marks proxy hosts with
     * OBJECT_TYPE_NOTNULL while restoreManagerData tests for STRING_TYPE_UTF, so the two constants
     * must keep equal values.
     */
    private static final int STRING_TYPE_UTF = 1;
    // Codes used to indicate that an object is null in the serialized form.
    private static final int OBJECT_TYPE_NULL = 0;
    /**
     * A marker byte comes before each nullable field in the manager data file: 0 means the field
     * was null and nothing follows, 1 means its value follows.
     */
    private static final int OBJECT_TYPE_NOTNULL = 1;

    /**
     * Returns the instance of <code>PacletManager</code> created by <code>main</code>.
     *
     * @return the prepared paclet manager, or <code>null</code> if none was created yet.
     */
    public static PacletManager getPreparedInstance() {
        // A volatile read, so a thread other than the one that ran main sees the finished
        // instance; the result is still null before main assigns it.
        return mainInstance;
    }

    public static void main(String[] args) throws Exception {
        // Arguments are positional: 13 fixed strings, then three lists each preceded by its count,
        // then two flags, then a site count followed by name/URL pairs. With one system dir, no
        // application or extra dirs and one site, that is 13+2+1+1+2+1+2 = 22 arguments. Too few
        // arguments throw ArrayIndexOutOfBoundsException, and a non-numeric count throws
        // NumberFormatException.
        int argCount = 0;

        String kernelVersion = args[argCount++];
        long absoluteTime = Long.parseLong(args[argCount++]);
        String productName = args[argCount++];
        String licenseID = args[argCount++];
        String mathID = args[argCount++];
        String releaseID = args[argCount++];
        String systemID = args[argCount++];
        String language = args[argCount++];
        String mathematicaInstallationDirectory = args[argCount++];
        String systemPacletsDirName = args[argCount++];
        String userPacletsDirName = args[argCount++];
        String persistentDataDirName = args[argCount++];
        String tempDirName = args[argCount++];

        int numSystemPacletsDirs = Integer.parseInt(args[argCount++]);
        String[] systemPacletsDirs = new String[numSystemPacletsDirs];

        for (int i = 0; i < numSystemPacletsDirs; i++) {
            systemPacletsDirs[i] = args[argCount++];
        }

        int numApplicationDirs = Integer.parseInt(args[argCount++]);
        String[] applicationDirs = new String[numApplicationDirs];

        for (int i = 0; i < numApplicationDirs; i++) {
            applicationDirs[i] = args[argCount++];
        }

        int numExtraDirs = Integer.parseInt(args[argCount++]);
        String[] extraDirs = new String[numExtraDirs];

        for (int i = 0; i < numExtraDirs; i++) {
            extraDirs[i] = args[argCount++];
        }

        // Only the exact string "True" turns a flag on; "true" or "1" leave it false.
        boolean restoreFromScratch = "True".equals(args[argCount++]);
        boolean readDocPacletInfoBinFile = "True".equals(args[argCount++]);
        int numPacletSites = Integer.parseInt(args[argCount++]);
        String[][] pacletSites = new String[numPacletSites][2];

        for (int i = 0; i < numPacletSites; i++) {
            pacletSites[i][0] = args[argCount++];   // name of paclet site
            pacletSites[i][1] = args[argCount++];   // site URL
        }

        // The instance is published only after the constructor returns, although the constructor
        // has already started background threads that call its methods.
        mainInstance = new PacletManager(kernelVersion, absoluteTime,  
                productName, licenseID, mathID, releaseID, systemID, language,
                mathematicaInstallationDirectory, systemPacletsDirName, userPacletsDirName,
                persistentDataDirName, tempDirName,systemPacletsDirs, applicationDirs,
                extraDirs, restoreFromScratch, readDocPacletInfoBinFile, pacletSites);
    }
    
    /**
     * Creates a new PacletManager object.
     * @param kernelVersion information supplied by Mathematica
     * @param userPacletsDirName location of the user paclets directory
     * @param persistentDataDirName where to store paclet manager data
     */
    public PacletManager(String kernelVersion, long kernelAbsoluteTime, String productName,
            String licenseID,String mathID, String releaseID, String systemID, String language,
            String mathematicaInstallationDirectory,
            String systemPacletsDirName, String userPacletsDirName,
            String persistentDataDirName, String tempDirName,
            String[] systemPacletsDirs, String[] applicationDirs, String[] extraDirs,
            boolean restoreFromScratch, boolean readDocPacletInfoBinFile,
            final String[][]pacletSites) {
        this.kernelVersion = kernelVersion;
        this.kernelAbsoluteTime = kernelAbsoluteTime;
        this.licenseID = licenseID;
        this.mathID = mathID;
        this.releaseID = releaseID;
        this.systemID = systemID;

        // The canonical form resolves links and ".." so that later startsWith checks compare like
        // with like; if it fails, the absolute path is kept instead.
        try {
            this.mathematicaInstallationDirectory = 
                new File(mathematicaInstallationDirectory).getCanonicalPath();
        } catch (IOException io) {
            this.mathematicaInstallationDirectory = new File(mathematicaInstallationDirectory).getAbsolutePath();
        }
        this.sharedPacletsDir = new File(systemPacletsDirName);
        userPacletsDir = new File(userPacletsDirName);
        tempDir = new File(tempDirName);
        sharedSystemDocsDir = new File(systemPacletsDirName,"SystemDocumentation");
        userSystemDocsDir = new File(userPacletsDirName,"SystemDocumentation");
        persistentDataDir = new File(persistentDataDirName);
        this.readDocPacletInfoBinFile = readDocPacletInfoBinFile;

        // Points Commons Logging, which the Apache HTTP client uses, at the JDK logger, so one
        // logging.properties file governs both.
        System.setProperty("org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.Jdk14Logger");

        // The code source location is URL-encoded (a space appears as %20), so it is decoded as
        // UTF-8 before being used as a file path.
        String jarPath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        
        try { 
        	jarPath = URLDecoder.decode(jarPath, "UTF-8"); 
        } catch (UnsupportedEncodingException e) {
        	/* shouldn't happen */
        }
        
        // logging.properties is read from the directory that holds this class's jar; if it cannot
        // be read, the error is printed and the default logging setup stays in force.
        File jarDir = new File(jarPath).getParentFile();
        System.setProperty("java.util.logging.config.file",
                (new File(jarDir, "logging.properties").getAbsolutePath()));
        try {
            LogManager.getLogManager().readConfiguration();
        } catch (IOException x) {
            System.out.println("exception reading config: " + x);
        }

        logger.info("Creating PacletManager object");

        // For product "P" and kernel version "k1" this gives "P/k1 PM/" followed by
        // pacletManagerVersion.
        String userAgent =
            productName + '/' + this.kernelVersion + " PM/" + pacletManagerVersion;

        this.httpHandler = new HttpHandler(tempDir, systemID, licenseID, mathID, userAgent, language);

        // The hash is computed from the directory string as passed in, not from the canonical
        // field set above.
        this.managerPersistentFile = new File(persistentDataDirName,
                 MANAGER_PERSISTENT_BASE_FILE_NAME + '_' + this.kernelVersion 
                 + '_' + stringHash(mathematicaInstallationDirectory));
        this.pacletsPersistentFile = new File(persistentDataDirName,
                PACLETS_PERSISTENT_BASE_FILE_NAME + '_' + this.kernelVersion 
                + '_' + stringHash(mathematicaInstallationDirectory));

        this.systemPacletsDirs = new File[systemPacletsDirs.length];

        for (int i = 0; i < systemPacletsDirs.length; i++) {
            this.systemPacletsDirs[i] = new File(systemPacletsDirs[i]);
        }

        this.applicationDirs = new File[applicationDirs.length];

        for (int i = 0; i < applicationDirs.length; i++) {
            this.applicationDirs[i] = new File(applicationDirs[i]);
        }

        extraPacletsDirs = new ArrayList(extraDirs.length);

        for (int i = 0; i < extraDirs.length; i++) {
            extraPacletsDirs.add(new File(extraDirs[i]));
        }

        // Must run before the proxy settings are handed to httpHandler and before the site thread
        // reads allowInternet, since it loads both from disk. A true result (missing, unreadable
        // or old file, or a new release ID) forces a full paclet rebuild even when the caller did
        // not ask for one.
        restoreFromScratch = restoreManagerData() || restoreFromScratch;

        final boolean forceRebuild = restoreFromScratch;

        // Created before the restore thread starts, because restorePaclets calls invoke on this
        // scheduler when the collection was rebuilt.
        pacletSerializeScheduler = new Scheduler(
            new Runnable() {
                public void run() {
                    serializePaclets();
                }
            },
            SERIALIZE_INTERVAL,
            -1
        );

        // The collection is built on a background thread, so the constructor returns before any
        // paclets exist, and getPaclets blocks callers until one is published.
        LowPriorityThread.invoke(new Runnable () {
            public void run() {
                restorePaclets(forceRebuild);
            }
        }, 0);

        // The proxy info may have been restored from the serialized manager data,
        // so pass it on to the httpHandler.
        httpHandler.setProxyInfo(useProxy, httpProxyHost, httpProxyPort,
                httpsProxyHost, httpsProxyPort, ftpProxyHost, ftpProxyPort,
                socksProxyHost, socksProxyPort);

        // Created before the site thread below, which uses it through addPacletSite and
        // updatePacletSite.
        this.pacletSiteManager = new PacletSiteManager(this, persistentDataDir, language);

        // Adds every configured site and refreshes those that are due. When the internet is
        // disallowed, sites whose base URL begins with "http" (https included) are added but not
        // refreshed, while file sites still refresh. A site never tried is updated; one last tried
        // 8 days ago is updated (8 ≥ 7); one tried 6 days ago is not.
        LowPriorityThread.invoke(new Runnable () {
            public void run() {
                for (int i = 0; i < pacletSites.length; i++) {
                    String[] entry = pacletSites[i];
                    PacletSite ps = addPacletSite(entry[0], entry[1]);
                    if(ps != null && (allowInternet || ps.getBaseURL().startsWith("http") == false)) {
                        Date lastUpdated = ps.getLastAttemptedUpdateTime();
                        boolean update = (lastUpdated == null);

                        if (lastUpdated != null) {
                            Calendar calendar = Calendar.getInstance();
                            long now = calendar.getTimeInMillis();
                            calendar.setTime(lastUpdated);
                            update = (now - calendar.getTimeInMillis() >= AUTO_SITE_UPDATE_INTERVAL_MILLIS);
                        }

                        if (update) {                           
                            // Refreshes by the configured URL, passing true for requestedByUser.
                            pacletSiteManager.updatePacletSite(httpHandler, pacletSites[i][1], true);
                        }
                    }
                }
            }
        });

        // Runs writeSystemDocsGroupToFile when an install schedules it; failures are logged here
        // and not passed to any caller.
        systemDocsGroupScheduler = new Scheduler(
            new Runnable() {
                public void run() {
                    try {
                        writeSystemDocsGroupToFile();
                    } catch (Exception ex) {
                        logger.warning(
                            "Exception writing PacletInfo.m for SystemDocs group: " + ex);
                    }
                }
            },
            SYSTEMDOCS_GROUP_INTERVAL,
            -1
        );
    }

    // ================================ Paclets ================================

    /**
     * Returns the paclets installed for this installation.  This includes all user and system paclets
     * installed on the local disk.
     * @return the paclets installed
     */
    public PacletCollection getPaclets() {
        // Loops because wait can return spuriously. Interrupts are swallowed, so an interrupted
        // caller keeps waiting until a collection is published. The monitor is reentrant, so
        // methods that already hold pacletsLock can call this.
        synchronized (pacletsLock) {
            while (paclets == null) {
                try {
                    pacletsLock.wait();
                } catch (InterruptedException x) { }
            }

            return paclets;
        }
    }

    /**
     * Returns the paclets installed for this installation, represented as Mathematica expressions.
     * @return the paclets installed (as expressions)
     */
    public Expr[] getPacletExpressions() {
        // Holding the lock across sizing and iterating keeps the array length in step with the
        // collection while the array is filled.
        synchronized (pacletsLock) {
            Expr[] expressions = new Expr[getPaclets().size()];

            int i = 0;
            for (Iterator iter = paclets.iterator(); iter.hasNext(); ) {
                IPaclet paclet = (IPaclet)iter.next();
                expressions[i++] = paclet.toExpressionForm();
            }

            return expressions;
        }
    }

    /**
     * Returns {name, "paclet:" link} pairs for user paclets that have documentation and match this
     * kernel version and system. Paclets under the installation directory contribute only their
     * names; the rest are candidates. Candidates sharing a name with a system paclet are dropped.
     * Each survivor is then checked for an existing page in myLanguage, then English, then under
     * each documentation LinkBase. Example: paclet "Foo", with no page of its own but a LinkBase
     * "FooDocs" that has one, yields {"Foo","paclet:FooDocs"}.
     */
    public String[][] getUserPacletLinks(String myLanguage, boolean refresh) {
        ArrayList /*<IPaclet>*/ pclts = new ArrayList();
        ArrayList /*<String>*/ sysPcltNames = new ArrayList();

        // A refresh rebuilds the collection synchronously, without forcing a full rebuild, before
        // it is read.
        if (refresh) {
            restorePaclets(false);
        }

        synchronized (pacletsLock) {
            for (Iterator iter = getPaclets().iterator(); iter.hasNext(); ) {
                IPaclet pclt = (IPaclet)iter.next();

                // SystemDocs groups are left out and never get a link here.
                if (Utils.isSystemDocsGroup(pclt.getPacletInfo())) {
                    continue;
                }
                IPacletInfo pi = pclt.getPacletInfo();
                if (!pi.matchesMathematicaVersion(kernelVersion) ||
                    !pi.matchesSystemID(systemID)) {
                    continue;
                }

                String location;

                // A paclet whose location cannot be canonicalized is skipped rather than
                // classified.
                try {
                    location = new File(pclt.getLocation()).getCanonicalPath();
                } catch (IOException x) {
                    continue;
                }

                if (location.startsWith(mathematicaInstallationDirectory)) {
                    sysPcltNames.add(pclt.getName());
                } else {
                    pclts.add(pclt);
                }
            }
        }

        // Done after the collection pass, so a user copy is removed whether it came before or
        // after the system paclet with the same name.
        for (Iterator iter = pclts.iterator(); iter.hasNext(); ) {
            IPaclet pclt = (IPaclet)iter.next();
            if (sysPcltNames.contains(pclt.getName())) {
                iter.remove();
            }
        }

        ArrayList /*<String[]>*/ results = new ArrayList();

        for (Iterator iter = pclts.iterator(); iter.hasNext(); ) {
            IPaclet pclt = (IPaclet)iter.next();

            String pName = pclt.getName();

            // The paclet name serves as the link base with an empty resource name; a match links
            // to "paclet:" plus the name.
            ArrayList /*<File>*/ resources = pclt.getDocResource(pName,
                null, "", myLanguage, false);
            if (pickExistingDocResource(resources) != null) {
                results.add(new String[]{pName, "paclet:" + pName});
                continue;
            }
            // English is tried second, and only when a different language was requested.
            if (!"English".equals(myLanguage)) {
                resources = pclt.getDocResource(pName, null, "", "English", false);
                if (pickExistingDocResource(resources) != null) {
                    results.add(new String[]{pName, "paclet:" + pName});
                    continue;
                }
            }
            Extension[] exts = pclt.getPacletInfo().getExtensions();
            // The first documentation extension whose LinkBase has a page (requested language,
            // then English) supplies the link, and break stops there; a paclet with none adds no
            // entry.
            for (int j = 0; j < exts.length; j++) {
                if (exts[j] instanceof DocumentationExtension) {
                    DocumentationExtension docExt = (DocumentationExtension)exts[j];
                    if (docExt.getLinkBase() != null) {
                        resources = pclt.getDocResource(docExt.getLinkBase(), null,
                            "", myLanguage, false);
                        if (pickExistingDocResource(resources) != null) {
                            results.add(new String[]{pName, "paclet:" + docExt.getLinkBase()});
                            break;
                        } else if (!"English".equals(myLanguage)) {
                            resources = pclt.getDocResource(docExt.getLinkBase(), null,
                                "", "English", false);
                            if (pickExistingDocResource(resources) != null) {
                                results.add(new String[]{pName, "paclet:" + docExt.getLinkBase()});
                                break;
                            }
                        }
                    }
                }
            }
        }

        String[][] r = new String[results.size()][];
        for(int i = 0; i < r.length; i++) {
            r[i] = (String[])results.get(i);
        }
        return r;
    }

    /**
     * Returns the canonical path when it was added, or null when the list already held an equal
     * File. The directory is scanned only at the next restorePaclets and is not written to the
     * manager data file.
     */
    public String addPacletDirectory(String dir, String mathematicaRoot) {
        String path = MUtils.toCanonicalPath(dir,mathematicaRoot);
        File f = new File(path);
        if (!extraPacletsDirs.contains(f)) {
            extraPacletsDirs.add(f);
            return path;
        }
        return null;
    }

    /**
     * Mirrors addPacletDirectory: returns the canonical path if it was present and removed, else
     * null. An already built collection keeps the directory's paclets until the next restore.
     */
    public String removePacletDirectory(String dir, String mathematicaRoot) {
        String path = MUtils.toCanonicalPath(dir,mathematicaRoot);
        File f = new File(path);
        if(extraPacletsDirs.contains(f)) {
            extraPacletsDirs.remove(f);
            return path;
        } else return null;
    }

    public boolean isAllowInternet() {
        return allowInternet;
    }

    /**
     * Writing only on a real change avoids rewriting the manager file on repeated identical calls;
     * the two setters below follow the same rule.
     */
    public void setAllowInternet(boolean allowInternet) {
        if(this.allowInternet != allowInternet) {
            this.allowInternet = allowInternet;
            serializeManagerData();
        }
    }

    public boolean isDocAutoUpdate() {
        return allowDocAutoUpdate;
    }

    public void setDocAutoUpdate(boolean allowDocAutoUpdate) {
        if(this.allowDocAutoUpdate != allowDocAutoUpdate) {
            this.allowDocAutoUpdate = allowDocAutoUpdate;
            serializeManagerData();
        }
    }

    public boolean isDataAutoUpdate() {
        return allowDataAutoUpdate;
    }

    public void setDataAutoUpdate(boolean allowDataAutoUpdate) {
        if (this.allowDataAutoUpdate != allowDataAutoUpdate) {
            this.allowDataAutoUpdate = allowDataAutoUpdate;
            serializeManagerData();
        }
    }

    public PacletSiteManager getPacletSiteManager() {
        return pacletSiteManager;
    }

    public HttpClient getHttpClient() {
        return httpHandler.getHttpClient();
    }

    public HttpHandler getHttpHandler() {
        return httpHandler;
    }

    /**
     * Returns the Java version.
     * @return the java version
     */
    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    // Find

    /**
     *
     * @param source one of the constants <code>LOCAL</code> or <code>REMOTE</code>, or the
     * logical or of these (<code>LOCAL | REMOTE</code> or <code>LOCAL + REMOTE</code> indicates
     * that all paclets, both local and remote, should be included in the search).
     */
    public IPaclet[] findPaclets(String name, String versionDescription, int source, boolean ignoreVersion) {
        // source is a bit mask: LOCAL (1) searches installed paclets, REMOTE (2) searches every
        // known site, 3 searches both, and 0 searches nothing and gives an empty array.
        // ignoreVersion passes null for kernel version and system ID so that neither is matched.
        // Result lists with more than one entry are ordered by Utils.sortPacletsByVersion.
        String kernelVersionToMatch = (ignoreVersion ? null : kernelVersion);
        String systemIDToMatch = (ignoreVersion ? null : systemID);

        ArrayList matches = new ArrayList();

        if ((source & LOCAL) != 0) {
            synchronized (pacletsLock) {
                Utils.findMatchingPaclets(getPaclets().iterator(), name, versionDescription, kernelVersionToMatch, systemIDToMatch, matches);
            }
        }

        if ((source & REMOTE) != 0) {
            for (Iterator iter = this.pacletSiteManager.getPacletSites().iterator(); iter.hasNext(); ) {
                PacletSite site = (PacletSite)iter.next();

                synchronized (site) {
                    // The site's monitor is held while its paclets are read and matched;
                    // lookupPaclet locks sites the same way.
                    IPaclet[] sitePaclets = site.getPaclets();
                    List siteIterable = Arrays.asList(sitePaclets);

                    Utils.findMatchingPaclets(siteIterable.iterator(), name, versionDescription, kernelVersionToMatch, systemIDToMatch, matches);
                }
            }
        }

        // if we have only one match there's no need to sort
        if (matches.size() > 1) {
            Utils.sortPacletsByVersion(matches);
        }

        return (IPaclet[])matches.toArray(IPACLET_ARRAY_TYPE);
    }

    /**
     * Find the paclets corresponding to the given name and source, converting
     * the results into their Mathematica expression serialization.
     *
     * @param name name of the paclet to find
     * @param versionDescription paclet version.  May be <code>null</code>
     * @param src indication of which paclet sources to include in the search
     * @param ignoreVersion <code>true</code> if the kernel version and system ID
     * of the paclets are not to be matched
     * @return the paclets found
     */
    public Expr[] findPacletExpressions(
            String name,
            String versionDescription,
            int src,
            boolean ignoreVersion)
    {
        IPaclet[] matchingPaclets = findPaclets(name, versionDescription, src, ignoreVersion);

        Expr[] exprs = new Expr[matchingPaclets.length];

        for (int i = 0; i < matchingPaclets.length; i++) {
            exprs[i] = matchingPaclets[i].toExpressionForm();
        }

        return exprs;
    }

    /**
     * Looks for a paclet with the given name in the specific source.  If <code>source</code> is
     * specified as something which looks like a URL, the paclet site with that base URL
     * is searched as well.
     */
    public IPaclet lookupPaclet(String name, String source) {
        // Searches the local collection by a key built from name and source. Sites are searched
        // only when that misses and source starts with "http:" or "file:": a site whose base URL
        // equals source (ignoring case) is scanned for a paclet whose qualified name equals name
        // exactly, and the loop ends on the first hit. Any other source, an "https:" one included,
        // gets only the local lookup.
        IPaclet p = null;

        synchronized (pacletsLock) {
            p = getPaclets().get(Utils.constructPacletKey(name, source));
        }

        if (p == null && (source.startsWith("http:") || source.startsWith("file:"))) {
            List sites = pacletSiteManager.getPacletSites();

            for (Iterator iter = sites.iterator(); iter.hasNext() && p == null; ) {
                PacletSite site = (PacletSite)iter.next();

                if (site.getBaseURL().equalsIgnoreCase(source)) {
                    synchronized (site) {
                        IPaclet[] paclets = site.getPaclets();

                        for (int i = 0; i < paclets.length; i++) {
                            IPaclet pclt = paclets[i];
                            if (pclt.getPacletInfo().getQualifiedName().equals(name)) {
                                p = pclt;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return p;
    }

    public Expr lookupPacletExpression(String name, String source) {
        IPaclet p = lookupPaclet(name, source);
        return (p == null ? null : p.toExpressionForm());
    }

    /**
     * null when no paclet is found; otherwise the information expression built by Utils.
     */
    public Expr getPacletInformation(String name, String source) {
        IPaclet p = lookupPaclet(name, source);
        return (p == null ? null : Utils.makePacletInformation(p));
    }

    // Paclet sites

    public PacletSite[] getPacletSites() {
        // Returns a new array, so later site additions or removals do not change it.
        return (PacletSite[])pacletSiteManager.getPacletSites().toArray(new PacletSite[]{});
    }

    public PacletSite addPacletSite(String name, String url) {
        PacletSite ps;

        // A non-null site gets this manager as a listener, which is how its updates and downloads
        // reach siteUpdated and pacletDownloaded.
        if ((ps = pacletSiteManager.addPacletSite(url, name)) != null) {
            ps.addPacletSiteListener(this);
        }

        return ps;
    }

    public PacletSite renamePacletSite(String siteURL, String newName) {
        return pacletSiteManager.renamePacletSite(siteURL, newName);
    }

    public PacletSite removePacletSite(String siteURL) {
        return pacletSiteManager.removePacletSite(siteURL);
    }

    /**
     * Updates (or loads) the local site cache for the given site URL.
     *
     * @param url URL of the paclet site
     * @param requestedByUser passed on to the paclet site manager
     * @return the <code>PacletSite</code> whose local cache was updated.
     */
    public PacletSite updatePacletSite(String url, boolean requestedByUser) {
        return pacletSiteManager.updatePacletSite(httpHandler, url, requestedByUser);
    }

    /**
     * Test if the connection specified by the specified url is up.
     *
     * @return <code>null</code> on success, otherwise the exception encountered
     */
    public Exception testConnectivity(String siteURLString) {
        // The first site whose download URL is a prefix of the tested URL has its last exception
        // set from the outcome: cleared on success, set to the handler exception on failure. A
        // malformed URL is returned without touching any site. The method returns null on success.
        PacletSite site = null;

        try {
            for (Iterator iter = this.pacletSiteManager.getPacletSites().iterator(); iter.hasNext();) {
                PacletSite ps = (PacletSite) iter.next();

                if (siteURLString.startsWith(ps.getDownloadURL())) {
                    site = ps;
                    break;
                }
            }

            httpHandler.checkURLExists(new URL(siteURLString));

            if (site != null) {
                site.setLastException(null);
            }

            return null;
        } catch (MalformedURLException mex) {
            return mex;
        } catch (HttpHandlerException phe) {
            if (site != null) {
                site.setLastException(phe);
            }

            return phe;
        }
    }

    public void siteUpdated(PacletSiteEvent event) {
        PacletSite ps = event.ps;
        // Only successful updates from hosts ending in ".fenvetra.com" are counted and persisted.
        if(ps.getLastException() == null && ps.getBaseURL().endsWith(".fenvetra.com")) {
            // Each counted event rewrites the manager data file straight away, with no batching.
            lastUpdatedSiteDate = new Date();
            lastUpdatedSite = ps.getDownloadURL();
            serializeManagerData();
        }
    }

    public void pacletDownloaded(PacletSiteEvent event) {
        PacletSite ps = event.ps;
        // Uses the same filter as siteUpdated; each counted download also increments
        // numPacletsDownloaded before the manager data is rewritten.
        if(ps.getLastException() == null && ps.getBaseURL().endsWith(".fenvetra.com")) {
            lastUsedSiteDate = new Date();
            lastUsedSite = ps.getDownloadURL();
            numPacletsDownloaded++;
            serializeManagerData();
        }
    }

    public String getLastUpdatedSite() {
        return lastUpdatedSite;
    }

    public Date getLastUpdatedSiteDate() {
        return lastUpdatedSiteDate;
    }

    public String getLastUsedSite() {
        return lastUsedSite;
    }

    public Date getLastUsedSiteDate() {
        return lastUsedSiteDate;
    }

    public int getNumPacletsDownloaded() {
        return numPacletsDownloaded;
    }

    // ================================ Paclet installs ================================

    /**
     * Creates a <code>URLFetcher</code> for the given target location.
     *
     * @param url the URL to fetch
     * @param targetFilename the file the content is saved to
     * @param forceServer passed on to the http handler
     * @return a fetcher that can be used to download the URL's contents
     */

    public URLFetcher createURLFetcher(String url, String targetFilename, boolean forceServer) {
        return httpHandler.createURLFetcher(url, targetFilename, forceServer);
    }

    /**
     * Searches remote sites only, matching this kernel version and system ID, and takes the first
     * candidate in sorted order whose location maps to a known, enabled site. Returns null when
     * none qualifies.
     */
    public PacletInstaller createPacletInstaller(String pacletName, String versionDescription) {
        IPaclet[] candidates =
            findPaclets(pacletName, versionDescription, REMOTE, false);

        for (int i = 0; i < candidates.length; i++) {
            IPaclet paclet = candidates[i];
            PacletSite ps = getPacletSiteManager().getPacletSite(paclet.getLocation());
            if (ps != null && ps.isEnabled())  {
                return PacletInstaller.create(paclet, userPacletsDir, this, ps, httpHandler, true);
            }
        }

        return null;
    }

    /**
     * Defaults forceServer to true.
     */
    public PacletInstaller createPacletInstaller(IPaclet paclet) {
        return createPacletInstaller(paclet, true);
    }

    public PacletInstaller createPacletInstaller(IPaclet paclet, boolean forceServer) {
        PacletSite site = getPacletSiteManager().getPacletSite(paclet.getLocation());
        return PacletInstaller.create(paclet, userPacletsDir, this, site, httpHandler, forceServer);
    }

    /**
     * Installs a paclet archive from a local file into the user paclets dir or, for a SystemDocs
     * group, merges its files into the user SystemDocs dir. Under installLock it runs the
     * duplicate check, the unpack and the collection update. On success the source file is deleted
     * and delayed writes of paclet data are scheduled, plus the group PacletInfo.m for SystemDocs.
     * When an exception ends the install earlier, the source file is left in place.
     */
    public IPaclet installPaclet(String pacletLocation) throws PacletException, IOException {
        logger.info("Installing paclet from file: " + pacletLocation);
        File pacletFile = new File(pacletLocation);
        File installDirectory = userPacletsDir;
        IPaclet installedPaclet = null;

        // we create the paclet here to validate the paclet contents and to
        // determine whether or not it is a SystemDocs paclet which requires
        // special handling
        IPaclet tempPaclet = PacletFactory.createPaclets(pacletFile)[0];

        // These values come from the archive's own PacletInfo before anything is unpacked.
        IPacletInfo pacletInfo = tempPaclet.getPacletInfo();
        boolean doScheduleUpdate = true;
        boolean isSystemDocsGroup = Utils.isSystemDocsGroup(pacletInfo);

        synchronized(installLock) {
            synchronized (pacletsLock) {
                // check for an equivalent installed paclet, in which case installing
                // this one would have no effect
                for (Iterator iter = getPaclets().iterator(); iter.hasNext(); ) {
                    IPaclet pt = (IPaclet)iter.next();

                    // SystemDocs groups skip this check, so reinstalling one copies its files
                    // again instead of failing with INSTALLING_DUPLICATE.
                    if (tempPaclet.isEquivalent(pt) && !isSystemDocsGroup) {
                        throw new PacletException(PacletException.INSTALLING_DUPLICATE, pt.getName());
                    }
                }
            }

            PacletPacker packer = new PacletPacker();
            packer.addSourceLocation(pacletFile);

            // SystemDocs group: unpack into tempDir, copy the payload into userSystemDocsDir,
            // delete the unpacked directory, then describe the paclet as living at the SystemDocs
            // dir itself.
            if (isSystemDocsGroup) {
                String qualifiedPacletName = pacletInfo.getQualifiedName();

                File tempLocation = new File(tempDir, qualifiedPacletName);

                if (tempLocation.exists()) {
                    tempLocation.delete();
                }

                packer.setDestination(tempDir);

                File unzipLocation = packer.unpack();

                // before copying files, be sure there is something to copy, i.e., the
                // PacletInfo.m plus at least one other file
                if (unzipLocation.list().length < 2) {
                    throw new PacletException(PacletException.MALFORMED_SYSTEMDOCS_PACLET, pacletInfo.getName());
                }

                Extension[] extensions = pacletInfo.getExtensions();
                boolean foundDocs = false;

                // The files are copied once for each DocumentationExtension found, so a group with
                // no such extension copies nothing.
                for (int i = 0; i < extensions.length; i++) {
                    if (extensions[i] instanceof DocumentationExtension) {
                        foundDocs = true;

                        DocumentationExtension ext = (DocumentationExtension)extensions[i];

                        // copy the individual files, except PacletInfo.m, into the user SystemDocs dir
                        String[] files = unzipLocation.list();
                        for (int j = 0; j < files.length; j++) {
                            if (files[j].equals("PacletInfo.m")) continue;

                            File from = new File(unzipLocation, files[j]);
                            File to = new File(userSystemDocsDir, files[j]);
                            FileUtils.copy(from,to);
                        }

                    }
                }

                // Removed before the missing-extension check, so the temporary unpack is gone
                // whether or not the install fails there.
                FileUtils.deleteFile(unzipLocation);

                if (!foundDocs) {
                    throw new PacletException(PacletException.DOC_EXTENSION_MISSING, pacletInfo.getName());
                }

                // Its location is the canonical SystemDocs path, the exact string
                // writeSystemDocsGroupToFile compares against when choosing which paclets to
                // write.
                installedPaclet = PacletFactory.createPaclet(pacletInfo, userSystemDocsDir.getCanonicalPath());

            } else {
                boolean copyPaclet = true;

                // The unpacked paclet lands in a directory named by its qualified name.
                File destFile = new File(userPacletsDir, pacletInfo.getQualifiedName());

                // An existing target directory triggers a full rescan with restorePaclets(true),
                // then a local search for the same name and version. If that finds the paclet, it
                // is returned, nothing is copied, the collection is left as the rescan built it
                // and no write is scheduled; otherwise unpacking goes ahead as normal. Only
                // installLock is held here, and restorePaclets takes pacletsLock itself.
                if (destFile.exists()) {
                    // the paclet directory is already present; rescan the paclets
                    // and see whether the paclet can be found
                    restorePaclets(true);

                    IPaclet[] pclts = findPaclets(
                        tempPaclet.getName(),
                        tempPaclet.getVersion(),
                        LOCAL,
                        false);

                    if (pclts.length > 0) {
                        copyPaclet = false;
                        doScheduleUpdate = false;
                        installedPaclet = pclts[0];
                        logger.info(
                            "Paclet " + installedPaclet.getName() +
                            " was already present; skipping install.");
                    }
                }

                if (copyPaclet) {
                    // installDirectory is userPacletsDir. unpack returns the new paclet directory,
                    // which is parsed into exactly one paclet; the assert is checked only when
                    // assertions are enabled.
                    packer.setDestination(installDirectory);
                    // unpack the paclet into the install location and create the paclet object
                    IPaclet[] newPaclet = PacletFactory.createPaclets(packer.unpack());
                    assert newPaclet.length == 1;
                    installedPaclet = newPaclet[0];
                }
            }

            // Delete the source paclet file.
            pacletFile.delete();

            // Add the paclet to the paclet collection.
            synchronized (pacletsLock) {
                // Skipped when an already present paclet was reused, since the rescan found it in
                // the collection.
                if (doScheduleUpdate) {
                    getPaclets().add(installedPaclet);
                }
            }
        }

        logger.info("Finished installing paclet " + installedPaclet.getName());

        // Scheduling happens after both locks are released.
        if (doScheduleUpdate) {
            pacletSerializeScheduler.schedule();

            if (isSystemDocsGroup) {
                systemDocsGroupScheduler.schedule();
            }
        }

        return installedPaclet;
    }

    /**
     * Returns false without doing anything for packed or remote paclets. Throws
     * CANNOT_UNINSTALL_SYSTEM_PACLET for paclets under the installation directory. Otherwise it
     * removes the paclet from the collection and deletes its files, and the result tells whether
     * the paclet was found in the collection.
     */
    public boolean uninstallPaclet(IPaclet paclet) throws PacletException, IOException {
        if (paclet.isPacked() || paclet.isRemote()) {
            return false;
        }

        boolean removed = false;

        // paclets inside the Mathematica installation cannot be uninstalled
        String location = paclet.getLocation();

        // If the location cannot be canonicalized, the IOException is ignored and the uninstall
        // goes ahead.
        try {
            if (new File(location).getCanonicalPath().startsWith(this.mathematicaInstallationDirectory)) {
                throw new PacletException(PacletException.CANNOT_UNINSTALL_SYSTEM_PACLET, paclet.getName());
            }
        } catch (IOException iex) {}

        synchronized (pacletsLock) {
            // remove the paclet from the paclet collection and schedule serialization
            // of the paclet data
            for (Iterator iter = getPaclets().iterator(); iter.hasNext(); ) {
                IPaclet pt = (IPaclet)iter.next();

                // Matched by identity, so the argument must be the very object held in the
                // collection; an equal copy is not removed.
                if (pt == paclet) {
                    // An iterator without remove support is tolerated: the paclet still counts as
                    // removed and the write is still scheduled.
                    try {
                        iter.remove();
                    } catch (UnsupportedOperationException x) {
                    }

                    pacletSerializeScheduler.schedule();
                    removed = true;
                }
            }
        }

        if (removed) {
            // For SystemDocs groups, the group PacletInfo.m is rewritten at once rather than
            // through the scheduler, from the collection that no longer holds the paclet; the
            // files are deleted after that.
            if (Utils.isSystemDocsGroup(paclet.getPacletInfo())) {
                writeSystemDocsGroupToFile();
            }

            paclet.deleteContents();
        }

        return removed;
    }

    // ================================ Doc resolution ================================

    /**
     * Initiate asynchronous resolution of a doc resource.  When the resolution is finished,
     * "PacletManager`Package`docLinkCallback" is called on the kernel link (or
     * "PacletManager`Package`errorDialog" if an exception occurred).
     */
    public void resolveDocResourceAsync(
            final String linkBase,
            final String resourceName,
            final String context,
            final String language,
            final String url,
            final String fragPart,
            final boolean ignoreCase,
            final boolean localFilesOnly,
            final boolean layoutFilesOnly,
            final boolean fallThroughToSearch,
            final Expr feData,
            final Expr completionFunc,
            final Expr pmData)
    {
        // Each request gets its own thread, so the lookup runs off the caller's thread. The result
        // is sent to the kernel through StdLink: requestTransaction is called before the link is
        // taken, and synchronized(link) keeps this thread's call from interleaving with others on
        // the same link. On success docLinkCallback receives the result; on any exception
        // errorDialog receives the exception. Errors on the link itself are swallowed.
        new Thread(
            new Runnable() {
                public void run() {
                    logger.info("Resolving doc resource: " + url);
                    String uri = null;
                    Exception ex = null;

                    try {
                        uri = resolveDocResource(
                            pacletSiteManager,
                            linkBase,
                            resourceName,
                            context,
                            language,
                            ignoreCase,
                            localFilesOnly,
                            layoutFilesOnly);
                    } catch (Exception x) {
                        ex = x;
                    }

                    // uri is null both when nothing was found and when an exception was caught.
                    logger.info("Was resolved to: " + uri);

                    StdLink.requestTransaction();
                    KernelLink link = StdLink.getLink();

                    synchronized(link) {
                        try {
                            if (ex == null) {
                                // The argument count 8 must match the puts that follow, in this
                                // order: uri, fragPart, url, resourceName, fallThroughToSearch,
                                // feData, completionFunc, pmData.
                                link.putFunction("PacletManager`Package`docLinkCallback", 8);
                                link.put(uri);
                                link.put(fragPart);
                                link.put(url);
                                link.put(resourceName);
                                link.put(fallThroughToSearch);
                                link.put(feData);
                                link.put(completionFunc);
                                link.put(pmData);
                            } else {
                                link.putFunction("PacletManager`Package`errorDialog", 1);
                                link.put(ex);
                            }

                            // Reads and drops the kernel's reply so that it is not left on the
                            // link.
                            link.discardAnswer();
                        } catch (MathLinkException mx) {
                        }
                    }
                }
            }).start();
    }

    /**
     * Resolve specified doc resource by finding a paclet which owns the resource.  If the resource
     * cannot be resolved, <code>null</code> will be returned.
     *
     * @param linkBase something specified by the LinkBase paclet extension.  Could be <code>null</code>
     * @param resource the requested resource
     * @param language the language requested (e.g., English, German, etc.)
     * @param ignoreCase passed on to the paclets' doc resource lookup
     * @param localFilesOnly if <code>true</code>, paclet sites are not searched for downloadable paclets
     * @param layoutFilesOnly if <code>true</code>, only installed paclets inside the Mathematica
     * installation are considered
     * @return the resolved resource name or <code>null</code> if it cannot be resolved.
     */
    public String resolveDocResource(
            String linkBase,
            String resource,
            String productContext,
            String language,
            boolean ignoreCase,
            boolean localFilesOnly,
            boolean layoutFilesOnly)
            throws PacletSiteException, PacletException, IOException
    {
        // Uses this manager's own site manager. The other overload exists so that a recursive call
        // can pass null when it wants local files only.
        return resolveDocResource(
            pacletSiteManager,
            linkBase,
            resource,
            productContext,
            language,
            ignoreCase,
            localFilesOnly,
            layoutFilesOnly);
    }

    /**
     * Resolve a documentation resource using the given paclet site manager and return the
     * path or URL of the resource, or <code>null</code> if it cannot be resolved.
     */
    public String resolveDocResource(
            PacletSiteManager pacletSiteManager,
            String linkBase,
            String resource,
            String productContext,
            String language,
            boolean ignoreCase,
            boolean localFilesOnly,
            boolean layoutFilesOnly)
            throws PacletSiteException, PacletException, IOException {
        // At most one of linkBase and productContext may be given (checked only with assertions
        // enabled). The search runs in stages: the first local paclet, then each match in order
        // (installing a remote paclet marked for install on doc request if needed), then a retry
        // with the context as link base, then English.
        assert linkBase == null || productContext == null;

        String uri = null;

        // For resource "Foo" the first try is link base "Foo" with resource "", then no link base
        // with "ref/Foo"; context, language and flags pass through unchanged.
        if ("".equals(linkBase)) {
            // an empty link base: treat the resource as the link base first, then as a ref/ page
            uri = resolveDocResource(
                pacletSiteManager,
                resource,
                "",
                productContext,
                language,
                ignoreCase,
                localFilesOnly,
                layoutFilesOnly);

            if (uri != null) {
                return uri;
            } else {
                return resolveDocResource(
                    pacletSiteManager,
                    null,
                    "ref/" + resource,
                    productContext,
                    language,
                    ignoreCase,
                    localFilesOnly,
                    layoutFilesOnly);
            }
        } else {
            // With a context, the resource is a symbol, which lives in ref/
            if (productContext != null) {
                // For context "P`" and resource "Foo", the search is for "ref/Foo".
                resource = "ref/" + resource;
            }

            List matches = findPacletsForDocResource(
                pacletSiteManager,
                linkBase,
                productContext,
                resource,
                language,
                ignoreCase,
                localFilesOnly,
                layoutFilesOnly);

            // look first for a local paclet
            IPaclet localPaclet = null;

            // matches is sorted by version across local and remote paclets, so the first local one
            // is picked out explicitly and tried before any remote one.
            for (Iterator iter = matches.listIterator(); iter.hasNext();) {
                IPaclet paclet = (IPaclet) iter.next();

                if (!paclet.isRemote()) {
                    localPaclet = paclet;
                    break;
                }
            }

            // A local paclet marked install-from-doc-request is not tried here; the loop below
            // still checks its files.
            if (localPaclet != null && !localPaclet.getPacletInfo().isInstallFromDocRequest()) {
                uri =
                    pickExistingDocResource(
                        localPaclet.getDocResource(linkBase, productContext, resource, language, ignoreCase));

                if (uri != null) {
                    return uri;
                }
            }

            for (int i = 0; i < matches.size(); i++) {
                IPaclet paclet = (IPaclet) matches.get(i);

                if (!paclet.isRemote()) {
                    ArrayList resources = paclet.getDocResource(linkBase, productContext, resource, language, ignoreCase);
                    uri = pickExistingDocResource(resources);

                    if (uri != null) {
                        return uri;
                    }
                    // Fallback for SystemDocs paclets whose name has more than four "_" parts:
                    // "SystemDocs_P_C_x_y" gives product "P" and category "C". Except for
                    // ReferencePages, Guides and Tutorials, each path has its first match of the
                    // category (a regular expression) rewritten. On a "/" system
                    // ".../C/ref/Foo.nb" becomes ".../C//Documentation//P/ref/Foo.nb", which new
                    // File collapses to ".../C/Documentation/P/ref/Foo.nb". The rewritten list is
                    // then searched again.
                    String[] comp = paclet.getName().split("_");
                    if (comp.length > 4 && comp[0].equals("SystemDocs")) {
                    	/* 
                    	   name = "SystemDocs_" + <product> + "_" + <category> + ...
                         */ 
                    	String product = comp[1], category = comp[2];
                    	if(category.equals("ReferencePages") 
                    			|| category.equals("Guides") 
                    			|| category.equals("Tutorials")){
                    		continue;
                    	}
                    	// try fall back
                    	ListIterator itr = resources.listIterator(); 
                    	while(itr.hasNext()) {
                    		File file = (File)itr.next();
                    		File rewriteFile = new File(file.getAbsolutePath().replaceFirst(category,
                    				category + File.separator + File.separator + "Documentation" + File.separator + File.separator + product)
                    		);
                    		itr.set(rewriteFile);
                    	}
                    	uri = pickExistingDocResource(resources);
                    	if(uri != null) return uri;
                    }
                } else if (paclet.getPacletInfo().isInstallFromDocRequest()) {
                    // forceServer is true only when no local paclet matched.
                    PacletInstaller installer =
                        createPacletInstaller(paclet, (localPaclet == null));

                    installer.start();

                    try {
                        // An interrupt ends the wait early and is otherwise ignored; the
                        // installer's state is read regardless.
                        installer.waitFor();
                    } catch (InterruptedException x) {
                    }

                    Exception ex = installer.getException();

                    if (installer.downloadOK()) {
                        if (installer.getPaclet() != null) {
                            // After a successful install the whole lookup is repeated with
                            // localFilesOnly true. That path never reads the site manager, so null
                            // can be passed for it, and no further download can be triggered.
                            return resolveDocResource(
                                null,
                                linkBase,
                                resource,
                                productContext,
                                language,
                                ignoreCase,
                                true, // localFilesOnly
                                layoutFilesOnly
                            );
                        } else {
                            logger.warning(
                                "Exception installing paclet named " +
                                    paclet.getName() +
                                    ": " + ex);

                            // A failed install rethrows a PacletException or IOException as it is
                            // and wraps anything else, a null exception included, in a
                            // PacletException.
                            if (ex instanceof PacletException) {
                                throw (PacletException) ex;
                            } else if (ex instanceof IOException) {
                                throw (IOException)ex;
                            } else {
                                throw new PacletException(
                                        "Exception installing paclet named " +
                                            paclet.getName() + ".",
                                        ex);
                            }

                        }
                    } else {
                        logger.warning(
                            "Exception downloading paclet named " +
                                paclet.getName() +
                                ": " + ex);

                        // only report the failure if there are no further matching paclets to try
                        if (i >= matches.size() - 1) {
                            throw new PacletSiteException(
                                "A problem occurred while attempting to download paclet named " +
                                    paclet.getName() +
                                    " from site " +
                                paclet.getLocation() + ".",
                                ex);
                        }
                    }
                } else {
                    // A remote paclet not marked for install: its resources go through
                    // pickExistingDocResource, where a non-file URL counts only when internet and
                    // doc auto-update are allowed and the server confirms it exists.
                    ArrayList resources = paclet.getDocResource(linkBase, productContext, resource, language, ignoreCase);

                    if (resources.size() > 0) {
                        uri = pickExistingDocResource(resources);

                        if (uri != null) {
                            return uri;
                        }
                    }
                }
            }

            // retry with the context (minus its trailing backquote) as the link base
            if (productContext != null) {
                // Context "P`" becomes link base "P" with no context. The resource already carries
                // its "ref/" prefix, and with productContext now null it is not added twice. This
                // retry returns directly, so the English fallback comes from inside the retry.
                return resolveDocResource(
                    pacletSiteManager,
                    productContext.substring(0, productContext.length() - 1),
                    resource,
                    null,
                    language,
                    ignoreCase,
                    localFilesOnly,
                    layoutFilesOnly);
            }

            // finally, try the English language, if that's not what was asked for
            if (!language.equals("English")) {
                // Runs at most once, because the recursive call asks for English and so does not
                // reach this branch again.
                return resolveDocResource(
                    pacletSiteManager,
                    linkBase,
                    resource,
                    productContext,
                    "English",
                    ignoreCase,
                    localFilesOnly,
                    layoutFilesOnly);
            }
        }

        return null;
    }

    /**
     * Public form that uses this manager's own site manager.
     */
    public List findPacletsForDocResource(
        String linkBase,
        String productContext,
        String resource,
        String language,
        boolean ignoreCase,
        boolean localFilesOnly,
        boolean layoutFilesOnly)
    {
        return findPacletsForDocResource(
            pacletSiteManager,
            linkBase,
            productContext,
            resource,
            language,
            ignoreCase,
            localFilesOnly,
            layoutFilesOnly);
    }

    /**
     * Return a list of installed and potentially downloadable paclets which
     * may contain the requested doc resource, sorted by version.
     */
    private List findPacletsForDocResource(
            PacletSiteManager pacletSiteManager,
            String linkBase,
            String productContext,
            String resource,
            String language,
            boolean ignoreCase,
            boolean localFilesOnly,
            boolean layoutFilesOnly)
    {
        // Collects the paclets whose getDocResource result for the request is non-empty. Installed
        // paclets matching this kernel version and system ID come first; with layoutFilesOnly,
        // only those under the installation directory count. Paclets listed on sites are added
        // when allowed. The combined list is sorted by version.
        List matchingPaclets = new ArrayList(5);

        synchronized(pacletsLock) {
            for (Iterator iter = getPaclets().iterator(); iter.hasNext(); ) {
                IPaclet pt = (IPaclet)iter.next();

                IPacletInfo pi = pt.getPacletInfo();

                if(!pi.matchesMathematicaVersion(kernelVersion) ||
                    !pi.matchesSystemID(systemID)) {
                    continue;
                }

                ArrayList resources =
                    pt.getDocResource(
                        linkBase,
                        productContext,
                        resource,
                        language,
                        ignoreCase);

                // A non-empty list means the paclet claims the resource; the callers check later,
                // through pickExistingDocResource, whether the file exists.
                if (resources.size() > 0) {
                    if (!layoutFilesOnly) {
                        matchingPaclets.add(pt);
                    } else {
                        boolean isSystemPaclet = false;
                        try {
                            // A paclet whose location cannot be canonicalized is treated as not
                            // being a system paclet.
                            isSystemPaclet = new File(pt.getLocation()).getCanonicalPath().startsWith(mathematicaInstallationDirectory);
                        } catch (IOException ex) {
                        }

                        if (isSystemPaclet) {
                            matchingPaclets.add(pt);
                        }
                    }
                }
            }
        }

        // Sites are searched only when local files were not requested, the internet is allowed,
        // and either doc auto-update is on or no local paclet matched and the resource is a symbol
        // fragment page. matches tests the whole string: "ReferencePages/Symbols/Sin_Fragment_1"
        // qualifies, "ref/Sin" does not.
        if (!localFilesOnly &&
            isAllowInternet() &&
            (isDocAutoUpdate() ||
             (matchingPaclets.size() == 0 && resource.matches("ReferencePages/Symbols/.+_Fragment_.+")))) {
            // look for paclets available on paclet sites which have not yet been downloaded
            List sites;

            // The integer passed to getPacletSites is its wait mode: 0 none, 1 for the site list, 2 also
            // for pending updates, used when the first site has no paclets yet.
            if (installedPacletsFound(matchingPaclets)) {
                sites = pacletSiteManager.getPacletSites(PacletSiteManager.WAIT_NONE);
            } else {
                sites = pacletSiteManager.getPacletSites(PacletSiteManager.WAIT_DESERIALIZE);
                if (sites.size() > 0) {
                    PacletSite firstSite = (PacletSite) sites.get(0);

                    // A first site with zero paclets is taken to mean site data is not downloaded
                    // yet; an empty site list skips this and leaves nothing to search.
                    if (firstSite.getPaclets().length == 0) {
                        sites = pacletSiteManager.getPacletSites(PacletSiteManager.WAIT_DOWNLOAD);
                    }
                }
            }

            for (Iterator iter = sites.iterator(); iter.hasNext(); ) {
                PacletSite site = (PacletSite)iter.next();

                IPaclet[] paclets = site.getPaclets();

                for (int i = 0; i < paclets.length; i++) {
                    IPaclet pt = paclets[i];

                    IPacletInfo pi = pt.getPacletInfo();

                    if (!pi.matchesMathematicaVersion(kernelVersion) ||
                        !pi.matchesSystemID(systemID))
                    {
                        continue;
                    }

                    ArrayList resources =
                        pt.getDocResource(
                            linkBase,
                            productContext,
                            resource,
                            language,
                            ignoreCase);

                    if (resources.size() > 0) {
                        matchingPaclets.add(pt);
                    }
                }
            }
        }

        // Local and remote paclets are sorted together, which is why resolveDocResource picks the
        // first local one out separately.
        Utils.sortPacletsByVersion(matchingPaclets);

        return matchingPaclets;
    }

    /**
     * Non-empty test that decides whether the site list below is fetched without waiting.
     */
    private static boolean installedPacletsFound(List paclets) {
        return paclets.size() > 0;
    }

    /**
     * Get the URI for the message.  The symbol's own message page is tried first,
     * then the General message pages, then the symbol's usage page; if all of these
     * fail, the lookup is repeated in English.
     *
     * @param context the symbol's context, or <code>null</code>
     * @param symbolName the symbol name
     * @param messageTag the message tag
     * @param language the requested language
     * @return the URI, or <code>null</code> if none is found
     */
    public String createMessageURI(String context, String symbolName, String messageTag, String language) {
        String linkBase;
        // A null or "System`" context is treated as a built-in symbol: the fixed system link base
        // is used and the context is dropped, so the context-specific paths below are not tried.
        if (context == null || context.equals("System`")) {
            linkBase = "WolframMathematica";
            context = null;
        } else {
            linkBase = null;
        }

        String uri = null;

        // Usage pages: "ref/Foo" first, then, for a context such as "A`B`", "ref/A/B/Foo", built
        // by replacing each backquote with a slash.
        if (messageTag.equals("usage")) {
            uri = pickExistingURI(linkBase, context, "ref/" + symbolName, language);

            if (uri == null && context != null) {
                uri = pickExistingURI(
                    linkBase,
                    context,
                    "ref/" + context.replace('`', '/') + symbolName,
                    language);
            }
        } else if ((context != null && context.equals("Compatibility`") || (linkBase != null && linkBase.equals("Compatibility"))) &&
                   (messageTag.equals("obspkg") || messageTag.equals("newpkg"))) {
            // For obspkg and newpkg messages in the Compatibility context, symbol "Foo" tries
            // "Guides/Foo/FooUpgradingInformation" first and "Tutorials/Foo" second, both under
            // link base Compatibility.
            uri = pickExistingURI("Compatibility", null, "Guides/" + symbolName + "/" + symbolName + "UpgradingInformation", language);
            if (uri == null) {
                uri = pickExistingURI("Compatibility", null, "Tutorials/" + symbolName, language);
            }
        } else {
            // Every other tag is tried in this order: "ref/message/Foo/tag"; the same with the
            // context path (for "A`", "ref/message/A/Foo/tag"); the General page under the current
            // link base; the General page under the system link base; and last the symbol's usage
            // page, unless the symbol is General itself.
            String fp = "ref/message/";

            uri = pickExistingURI(
                linkBase,
                context,
                fp + symbolName + "/" + messageTag,
                language);

            if (uri != null) {
                return uri;
            } else {
                // Not found; try the path that includes the context.
                if (context != null) {
                    uri =
                        pickExistingURI(
                            linkBase,
                            context,
                            fp + context.replace('`', '/') + symbolName + "/" + messageTag,
                            language);

                    if (uri != null) {
                        return uri;
                    }
                }

                // Try the General message page.
                uri = pickExistingURI(
                    linkBase,
                    context,
                    fp + "General/" + messageTag,
                    language);

                if (uri != null) {
                    return uri;
                }

                // Try the General message page of WolframMathematica.
                uri = pickExistingURI("WolframMathematica", null, fp + "General/" + messageTag, language);

                if (uri != null) {
                    return uri;
                }

                if (!symbolName.equals("General")) {
                    // The recursive usage lookup does its own English retry, so a miss there has
                    // already covered English.
                    uri = createMessageURI(context, symbolName, "usage", language);
                    if (uri != null) {
                        return uri;
                    }
                }
            }
        }

        if (uri != null) {
            return uri;
        }

        // The English retry happens once, because the recursive call has language English and
        // stops here.
        if (!"English".equals(language)) {
            return createMessageURI(context, symbolName, messageTag, "English");
        }

        return null;
    }

    /**
     * Returns a "paclet:" URI for name when some local paclet has the file or, when internet and
     * doc auto-update are allowed, when a remote paclet marked for install on doc request lists
     * it. Candidates come from findPacletsForDocResource in version order, with no case folding
     * and no restriction to local files, and the first hit wins.
     */
    private String pickExistingURI(String linkBase, String context, String name, String language) {
        List paclets = findPacletsForDocResource(pacletSiteManager, linkBase, context, name, language, false, false, false);

        for (Iterator iter = paclets.iterator(); iter.hasNext(); ) {
            IPaclet paclet = (IPaclet)iter.next();

            if (!paclet.isRemote()) {
                ArrayList resources = paclet.getDocResource(linkBase, context, name, language, false);

                if (pickExistingDocResource(resources) != null) {
                    // Without a link base, the URI uses the first documentation LinkBase under
                    // which the file exists, else the paclet's own name: "ref/Bar" in paclet "Foo"
                    // with LinkBase "FooDocs" gives "paclet:FooDocs/ref/Bar".
                    if (linkBase == null) {
                        Extension[] exts = paclet.getPacletInfo().getExtensions();
                        for (int j = 0; j < exts.length; j++) {
                            if (exts[j] instanceof DocumentationExtension) {
                                DocumentationExtension docExt = (DocumentationExtension)exts[j];
                                if (docExt.getLinkBase() != null) {
                                    if (pickExistingDocResource(paclet.getDocResource(docExt.getLinkBase(), null, name, language, false)) != null) {
                                        return "paclet:" + docExt.getLinkBase() + "/" + name;
                                    }
                                }
                            }
                        }
                        if (pickExistingDocResource(paclet.getDocResource(paclet.getName(), null, name, language, false)) != null) {
                            return "paclet:" + paclet.getName() + "/" + name;
                        }
                    } else {
                        // The system link base is left out of the URI: "ref/Bar" gives
                        // "paclet:ref/Bar", while link base "Foo" gives "paclet:Foo/ref/Bar".
                        if (linkBase.equals("WolframMathematica")) {
                            return "paclet:" + name;
                        } else {
                            return "paclet:" + linkBase + "/" + name;
                        }
                    }
                } else {  // Check historical doc paths.
                    // Fallback for SystemDocs paclets whose name has more than four "_" parts,
                    // using the third part, such as "B" in "SystemDocs_A_B_C_D". Except for
                    // ReferencePages, Guides, Tutorials and Notes, the first match of that part in
                    // each path gains "Documentation" and the language. So ".../B/ref/x.nb"
                    // becomes ".../B/Documentation/English/ref/x.nb" once new File collapses the
                    // doubled separators. A hit returns "paclet:B/" plus name.
                    String[] nameTemp = paclet.getName().split("_");
                    if (nameTemp.length > 4 && nameTemp[0].equals("SystemDocs")) {
                    	String product = nameTemp[2];
                    	if(product.equals("ReferencePages") 
                    			|| product.equals("Guides") 
                    			|| product.equals("Tutorials")
                    			|| product.equals("Notes")){
                    		continue;
                    	}
                    	
                    	// try fall back
                    	ListIterator itr = resources.listIterator(); 
                    	while(itr.hasNext()) {
                    		File file = (File)itr.next();
                    		File rewriteFile = new File(file.getAbsolutePath().replaceFirst(product,
                    				product + File.separator + File.separator + "Documentation" + File.separator + File.separator + language)
                    		);
                    		itr.set(rewriteFile);
                    	}
                    	
                    	if (pickExistingDocResource(resources) != null) {
                    		return "paclet:" + product + "/" + name;                    		
                    	}
                    }
                }
            }
        }

        // Remote candidates are accepted without checking that the file exists; resolveDocResource
        // installs such a paclet when the returned URI is resolved.
        if (isAllowInternet() && isDocAutoUpdate()) {
            // a remote paclet that would be installed on a doc request also counts
            for (Iterator iter = paclets.iterator(); iter.hasNext(); ) {
                IPaclet p = (IPaclet)iter.next();
                if (p.isRemote() && p.getPacletInfo().isInstallFromDocRequest()) {
                    ArrayList resources = p.getDocResource(linkBase, context, name, language, false);

                    if (resources.size() > 0) {
                        // A null link base is taken, as for a local paclet above, from the
                        // paclet's LinkBase, else its name.
                        String lb = (linkBase == null ? p.getName() : linkBase);
                        Extension[] exts = p.getPacletInfo().getExtensions();
                        // The loop runs only with a null link base and does not stop early, so the
                        // last documentation extension with a LinkBase wins.
                        for (int j = 0; linkBase == null && j < exts.length; j++) {
                            if (exts[j] instanceof DocumentationExtension && ((DocumentationExtension)exts[j]).getLinkBase() != null) {
                                lb = ((DocumentationExtension)exts[j]).getLinkBase();
                            }
                        }
                        // The system link base is again left out: for that lb and name "ref/Bar"
                        // the result is "paclet:ref/Bar".
                        return "paclet:" + (lb.equals("WolframMathematica") ? "" : (lb + "/")) + name;
                    }
                }
            }
        }

        return null;
    }

    public void lookupMessageAsync(
            final String name,
            final String context,
            final String msgTag,
            final String language,
            final Expr feData)
    {
        // Works like resolveDocResourceAsync, but the callback gets four values: the resolved
        // result, an empty fragment, the paclet: URI that was queried, and feData. queryUrl is a
        // one-element out parameter filled by lookupMessage; it stays null if both of that
        // method's lookups throw.
        new Thread(
                new Runnable() {
                    public void run() {
                        logger.info(
                            "looking up message: " + context + name + "::" + msgTag);
                        String retval = null;
                        Exception ex = null;

                        String[] queryUrl = new String[1];
                        try {
                            retval = lookupMessage(name, context, msgTag, language, queryUrl);
                        } catch (Exception x) {
                            ex = x;
                        }

                        logger.info("Message was resolved to: " + retval);

                        StdLink.requestTransaction();
                        KernelLink link = StdLink.getLink();

                        synchronized(link) {
                            try {
                                if (ex == null) {
                                    // The count 4 must match the four puts below.
                                    link.putFunction("PacletManager`Package`docLinkCallback", 4);
                                    link.put(retval);
                                    link.put("");
                                    link.put(queryUrl[0]);
                                    link.put(feData);
                                } else {
                                    link.putFunction("PacletManager`Package`errorDialog", 1);
                                    link.put(ex);
                                }

                                link.discardAnswer();
                            } catch (MathLinkException mx) {
                            }
                        }
                    }
                }).start();
    }

    /**
     * Resolves a message page under the system link base: "ref/message/Foo/bar" for Foo::bar, then
     * "ref/message/General/bar" if the first found nothing. query[0] receives the paclet: URI of
     * the last lookup that returned without throwing, even when that lookup found nothing.
     * Exceptions from either lookup are swallowed, and null is returned when both fail.
     */
    public String lookupMessage(String symName, String product, String msgTag, String language, String[] query) {
        String fallbackURL;

        String symbolURL =
            "ref/message/" + symName + "/" + msgTag;

        String rtext = null;

        try {
            rtext = resolveDocResource("WolframMathematica", symbolURL, null, language, false, false, false);

            query[0] = "paclet:" + symbolURL;
        } catch (Exception x) {
            // not found; move onto General message check
        }

        if (rtext == null) {
            fallbackURL = "ref/message/General/" + msgTag;
            try {
                rtext =
                    resolveDocResource("WolframMathematica", fallbackURL, null, language, false, false, false);

                query[0] = "paclet:" + fallbackURL;
            } catch (Exception x) {
            }
        }

        if (rtext != null) {
            return rtext;
        }
        return rtext;
    }

    // not used
    private void lookupSymbolAsync(
            final String linkBase,
            final String context,
            final String msgTag,
            final Expr callback)
    {
    }

    /**
     * Looks up a resource path in the given paclet.
     */
    public String getResource(IPaclet paclet, String resourceName) {
        // A null paclet gives null; otherwise the lookup is narrowed to this kernel version and
        // system ID.
        if (paclet == null) return null;

        return paclet.getResource(resourceName, kernelVersion, systemID);
    }

    /**
     * Returns the current proxy information.
     * <p>
     * This returns a <code>String[9]</code> with the following elements:
     * <dl>
     *   <dt>[0]</dt>
     *   <dd><code>"False"</code>, <code>"True"</code>, or <code>"Automatic"</code></dd>
     *
     *   <dt>[1]</dt>
     *   <dd>HTTP proxy host</dd>
     *
     *   <dt>[2]</dt>
     *   <dd>HTTP proxy port</dd>
     *
     *   <dt>[3]</dt>
     *   <dd>HTTPS proxy host</dd>
     *
     *   <dt>[4]</dt>
     *   <dd>HTTPS proxy port</dd>
     *
     *   <dt>[5]</dt>
     *   <dd>FTP proxy host</dd>
     *
     *   <dt>[6]</dt>
     *   <dd>FTP proxy port</dd>
     *
     *   <dt>[7]</dt>
     *   <dd>Socks proxy host</dd>
     *
     *   <dt>[8]</dt>
     *   <dd>Socks proxy port</dd>
     * </dl>
     *
     * @return an array with proxy relevant information.
     */
    public String[] getProxyInfo() {
        // Ports are returned as decimal strings and read "0" when never set; hosts may be null.
        String[] info = new String[9];

        // PROXY_NONE maps to "False", PROXY_AUTOMATIC to "Automatic", and any other mode to
        // "True".
        info[0] = (useProxy == ProxySettings.PROXY_NONE ? "False" : useProxy == ProxySettings.PROXY_AUTOMATIC ? "Automatic" : "True");
        info[1] = httpProxyHost;
        info[2] = String.valueOf(httpProxyPort);
        info[3] = httpsProxyHost;
        info[4] = String.valueOf(httpsProxyPort);
        info[5] = ftpProxyHost;
        info[6] = String.valueOf(ftpProxyPort);
        info[7] = socksProxyHost;
        info[8] = String.valueOf(socksProxyPort);

        return info;
    }

    /**
     * Sets the proxy info.
     * <p>
     * If <code>hostAutoOrFalse</code> is <code>null</code>, the <code>host</code> and
     * <code>port</code> parameters specify the proxy for the given <code>protocol</code>.
     * Otherwise it selects whether the proxy is configured automatically,
     * provided manually, or not used at all.
     *
     * @param hostAutoOrFalse one of <code>"True"</code>, <code>"False"</code>, <code>"Automatic"</code>
     * or <code>null</code>
     * @param protocol <code>"HTTP"</code>, <code>"HTTPS"</code>, <code>"FTP"</code> or <code>"Socks"</code>
     * @param host the proxy host
     * @param port the proxy port
     */

    public void setProxy(String hostAutoOrFalse, String protocol, String host, int port) {
        // With a null mode the call sets one protocol's host and port, and a non-null host with a
        // non-zero port also switches to manual mode: setProxy(null, "HTTP", "h", 8080) sets HTTP
        // and selects manual. Clearing a host leaves the mode unchanged. An unrecognized protocol
        // stores no host and an unrecognized mode string keeps the mode, yet the handler is still
        // updated and the file rewritten.
        if (hostAutoOrFalse == null) {
            if (host != null && port != 0) {
                useProxy = ProxySettings.PROXY_MANUAL;
            }
            if (protocol.equalsIgnoreCase("HTTP")) {
                httpProxyHost = host;
                httpProxyPort = port;
            } else if (protocol.equalsIgnoreCase("HTTPS")) {
                httpsProxyHost = host;
                httpsProxyPort = port;
            } else if (protocol.equalsIgnoreCase("FTP")) {
                ftpProxyHost = host;
                ftpProxyPort = port;
            } else if (protocol.equalsIgnoreCase("Socks")) {
                socksProxyHost = host;
    	        socksProxyPort = port;
    	    }
        } else if (hostAutoOrFalse.equals("False")) {
            useProxy = ProxySettings.PROXY_NONE;
            } else if (hostAutoOrFalse.equals("Automatic")) {
            useProxy = ProxySettings.PROXY_AUTOMATIC;
            } else if (hostAutoOrFalse.equals("True")) {
            useProxy = ProxySettings.PROXY_MANUAL;
        }

        // Every call pushes the full proxy state to httpHandler and persists it, so the setting
        // survives a restart.
        httpHandler.setProxyInfo(useProxy, httpProxyHost, httpProxyPort, httpsProxyHost, httpsProxyPort,
                ftpProxyHost, ftpProxyPort, socksProxyHost, socksProxyPort);

        serializeManagerData();
            }

    public void setProxyCredentials(String user, String password) {
        httpHandler.setProxyCredentials(user, password);
    }

    public String[] getProxyHostAndPort(String url) {
        return httpHandler.getProxyHostAndPort(url);
    }

    /**
     * Rebuilds the paclet collection.
     * @param fromScratch passed on to the new <code>PacletCollection</code> to force a full rebuild
     */
    public void restorePaclets(boolean fromScratch) {
        // The new collection is built outside pacletsLock, so readers keep using the old one while
        // the disk is scanned. extraPacletsDirs is copied to an array at this point, so later
        // changes need another call.
        PacletCollection pacletCollection =
            new PacletCollection(
                pacletsPersistentFile,
                userPacletsDir,
                userSystemDocsDir,
                systemPacletsDirs,
                applicationDirs,
                (File[])extraPacletsDirs.toArray(new File[extraPacletsDirs.size()]),
                fromScratch,
                readDocPacletInfoBinFile
            );

        // Swapping the reference and calling notifyAll wakes every thread blocked in getPaclets;
        // when two restores overlap, the one that swaps last wins.
        synchronized (pacletsLock) {
            paclets = pacletCollection;
            pacletsLock.notifyAll();
        }
        // A rebuilt collection is handed to the serialize scheduler so that pacletsPersistentFile
        // is written back.
        if (pacletCollection.wasRebuilt()) {
            pacletSerializeScheduler.invoke();
        }
    }

    /**
     * Writes a copy of the paclet collection to the persistent paclet data file.
     */
    public void serializePaclets() {
        // Only the copy is made under the lock, so the slower file write runs without holding
        // pacletsLock.
        PacletCollection pacletsCopy;

        synchronized (pacletsLock) {
            pacletsCopy = getPaclets().shallowCopy();
        }

        pacletsCopy.serialize(pacletsPersistentFile, persistentDataDir);
    }

    /**
     * Returns an array of strings indicating errors during
     * the loading of paclets.
     *
     * @return an array of strings indicating errors during paclet loading.
     */
    public String[] getRestoreErrors() {
        synchronized (pacletsLock) {
            // getPaclets waits for the first restore.
            return getPaclets().getRestoreErrors();
        }
    }

    // ================================ Serialization/Cleanup ================================

    // Restore the manager data from its file.  Returns true if it could not be simply restored
    // (the file is then rewritten), or if the release ID has changed.
    private boolean restoreManagerData() {
        // Fills the settings and statistics fields from managerPersistentFile, under the static
        // monitor and a shared file lock; the constructor calls it before anything reads those
        // fields.
        boolean rebuild = false;

        synchronized (managerSerializationLock) {
            if (managerPersistentFile.exists()) {
                ObjectInput input = null;
                FileChannel channel = null;
                FileLock lock = null;

                try {
                    FileInputStream fis = new FileInputStream(managerPersistentFile);
                    // the channel closes fis in finally, even if the stream header can't be read
                    channel = fis.getChannel();
                    input = new ObjectInputStream(new BufferedInputStream(fis));

                    // shared lock while reading
                    lock = channel.lock(0, Long.MAX_VALUE, true);

                    // Fields are read in the order serializeManagerData writes them, gated by the
                    // stored version: version 1 has only allowInternet; 2 adds the release ID; 3
                    // adds the four optional site fields and the download count; 5 adds proxy
                    // settings and doc auto-update; 6 adds data auto-update. A version 3 file
                    // therefore fills the statistics, resets allowInternet to true and leaves the
                    // proxy settings at their defaults.
                    int version = input.readInt();

                    this.allowInternet = input.readBoolean();

                    if (version > 1) {
                        String serReleaseID = input.readUTF();
                        // A different release ID only triggers a rebuild; the rest of the file is
                        // still read.
                        if (!releaseID.equals(serReleaseID)) {
                            rebuild = true;
                        }
                    }

                    if (version > 2) {
                        // Each optional field's value follows only when its marker byte equals
                        // OBJECT_TYPE_NOTNULL.
                        if (input.readByte() == OBJECT_TYPE_NOTNULL) {
                            lastUpdatedSite = input.readUTF();
                        }

                        if (input.readByte() == OBJECT_TYPE_NOTNULL) {
                            lastUpdatedSiteDate = (Date) input.readObject();
                        }

                        if (input.readByte() == OBJECT_TYPE_NOTNULL) {
                            lastUsedSite = input.readUTF();
                        }

                        if (input.readByte() == OBJECT_TYPE_NOTNULL) {
                            lastUsedSiteDate = (Date) input.readObject();
                        }

                        numPacletsDownloaded = input.readInt();
                    }

                    if (version < 4) {
                        this.allowInternet = true;
                    }

                    if (version > 4) {
                        // Read back with readByte to match the writeByte in serializeManagerData.
                        useProxy = input.readByte();
                        allowDocAutoUpdate = input.readBoolean();
                        if (input.readByte() == STRING_TYPE_UTF) {
                            httpProxyHost = input.readUTF();
                        }
                        httpProxyPort = input.readInt();
                        if (input.readByte() == STRING_TYPE_UTF) {
                            httpsProxyHost = input.readUTF();
                        }
                        httpsProxyPort = input.readInt();
                        if (input.readByte() == STRING_TYPE_UTF) {
                            ftpProxyHost = input.readUTF();
                        }
                        ftpProxyPort = input.readInt();
                        if (input.readByte() == STRING_TYPE_UTF) {
                            socksProxyHost = input.readUTF();
                        }
                        socksProxyPort = input.readInt();
                    }
                    if (version > 5) {
                        this.allowDataAutoUpdate = input.readBoolean();
                    }
                } catch (Exception x) {
                    logger.warning("Exception deserializing manager data: " + x);
                    // Any failure, a truncated file included, sets rebuild; fields read before the
                    // failure keep their new values and the rest keep their defaults.
                    rebuild = true;
                } finally {
                    try {
                        if (lock != null) {
                            lock.release();
                        }

                        if (input != null) {
                            input.close();
                        }

                        if (channel != null) {
                            channel.close();
                        }
                    } catch (IOException ex) {
                        logger.warning("Exception deserializing manager data: " + ex);
                    }
                }
            } else {
                // A missing file, as on a first run, also counts as a rebuild, which writes a
                // fresh file with the defaults.
                rebuild = true;
            }
        }

        // rewrite the file in the current format
        if (rebuild) {
            // Runs after leaving the monitor, which serializeManagerData takes again; it writes
            // the current version 6 layout, so older files are upgraded here.
            serializeManagerData();
        }

        return rebuild;
    }

    /**
     * Writes every setting and statistic in the version 6 layout that restoreManagerData reads,
     * under the static monitor and an exclusive file lock. Errors are only logged, so callers are
     * not told when a write fails.
     */
    private void serializeManagerData() {
        synchronized (managerSerializationLock) {
            ObjectOutputStream output = null;
            FileChannel channel = null;
            FileLock lock = null;

            try {
                FileOutputStream fos = new FileOutputStream(managerPersistentFile);

                output = new ObjectOutputStream(new BufferedOutputStream(fos));
                channel = fos.getChannel();

                // exclusive lock while writing
                lock = channel.lock();

                // The order and types written below must stay in step with the version checks in
                // restoreManagerData.
                output.writeInt(SERIALIZATION_VERSION_CODE);
                output.writeBoolean(isAllowInternet());
                output.writeUTF(releaseID);

                if (lastUpdatedSite == null) {
                    output.writeByte(OBJECT_TYPE_NULL);
                } else {
                    output.writeByte(OBJECT_TYPE_NOTNULL);
                    output.writeUTF(lastUpdatedSite);
                }

                if (lastUpdatedSiteDate == null) {
                    output.writeByte(OBJECT_TYPE_NULL);
                } else {
                    output.writeByte(OBJECT_TYPE_NOTNULL);
                    output.writeObject(lastUpdatedSiteDate);
                }

                if (lastUsedSite == null) {
                    output.writeByte(OBJECT_TYPE_NULL);
                } else {
                    output.writeByte(OBJECT_TYPE_NOTNULL);
                    output.writeUTF(lastUsedSite);
                }

                if (lastUsedSiteDate == null) {
                    output.writeByte(OBJECT_TYPE_NULL);
                } else {
                    output.writeByte(OBJECT_TYPE_NOTNULL);
                    output.writeObject(lastUsedSiteDate);
                }

                output.writeInt(numPacletsDownloaded);

                // The proxy mode is written as a single byte.
                output.writeByte(useProxy);
                output.writeBoolean(isDocAutoUpdate());
                if (httpProxyHost == null) {
                    output.writeByte(OBJECT_TYPE_NULL);
                } else {
                    output.writeByte(OBJECT_TYPE_NOTNULL);
                    output.writeUTF(httpProxyHost);
                }
                output.writeInt(httpProxyPort);
                if (httpsProxyHost == null) {
                    output.writeByte(OBJECT_TYPE_NULL);
                } else {
                    output.writeByte(OBJECT_TYPE_NOTNULL);
                    output.writeUTF(httpsProxyHost);
                }
                output.writeInt(httpsProxyPort);
                if (ftpProxyHost == null) {
                    output.writeByte(OBJECT_TYPE_NULL);
                } else {
                    output.writeByte(OBJECT_TYPE_NOTNULL);
                    output.writeUTF(ftpProxyHost);
                }
                output.writeInt(ftpProxyPort);
                if (socksProxyHost == null) {
                    output.writeByte(OBJECT_TYPE_NULL);
                } else {
                    output.writeByte(OBJECT_TYPE_NOTNULL);
                    output.writeUTF(socksProxyHost);
                }
                output.writeInt(socksProxyPort);
                output.writeBoolean(isDataAutoUpdate());

            } catch (Exception x) {
                logger.warning("Exception serializing manager data: " + x);
            } finally {
                try {
                    // Flushed before the lock is released, so buffered bytes reach the file while
                    // it is still locked; closing the stream afterwards also closes fos.
                    if (output != null) {
                        output.flush();
                    }

                    if (lock != null) {
                        lock.release();
                    }

                    if (output != null) {
                        output.close();
                    }

                    if (channel != null) {
                        channel.close();
                    }
                } catch (IOException ex) {
                    logger.warning("Exception serializing manager data: " + ex);
                }
            }
        }
    }

    // ================================ Utility methods ================================

    // Given a list of files or URLs, return the first one which exists.
    // If none are found, null is returned.
    private String pickExistingDocResource(ArrayList resources) {
        // Entries are tried in list order. A File or a file: URL counts when the file exists and
        // yields its canonical path, and one that cannot be canonicalized is passed over. The
        // first other URL ends the search: its string is returned only if internet and doc
        // auto-update are allowed and checkURLExists succeeds, otherwise null, so later entries
        // are not examined. An empty list gives null.
        for (Iterator iter = resources.iterator(); iter.hasNext(); ) {
            Object obj = iter.next();

            if (obj instanceof File) {
                File f = (File) obj;

                if (f.exists()) {
                    try {
                        return f.getCanonicalPath();
                    } catch (IOException iex) {
                    }
                }
            } else if (obj instanceof URL && ((URL) obj).getProtocol().toLowerCase().equals("file")) {
                    // The URL's path is used as a file path, so file:/a/b.nb is checked as
                    // /a/b.nb.
                    File f = new File(((URL) obj).getPath());
                    if (f.exists()) {
                        try {
                            return f.getCanonicalPath();
                        } catch (IOException x) {
                        }
                    }
            } else if (obj instanceof URL) {
                boolean downloadOK = false;

                if (isAllowInternet() && isDocAutoUpdate()) {
                    try {
                        httpHandler.checkURLExists((URL) obj);

                        downloadOK = true;
                    } catch (HttpHandlerException x) {
                    }
                }

                return downloadOK ? obj.toString() : null;
            } else {
                assert false;
            }
        }

        return null;
    }

    @SuppressWarnings("unused")
    private void cleanupObsoletePaclets() {
        long startTime = System.currentTimeMillis();

        logger.info("cleanupObsoletePaclets() starting");

        Exception error = null;

        synchronized (pacletsLock) {
            for (Iterator iter = getPaclets().iterator(); iter.hasNext(); ) {
                IPaclet fi = (IPaclet)iter.next();
            }
        }

        if (error == null) {
            logger.info(
                "Finished cleanupObsoletePaclets(). Elapsed millis: " +
                    (System.currentTimeMillis() - startTime));
        } else {
            logger.warning("Error in cleanupObsoletePaclets(): " + error);
        }
    }

    /**
     * Rewrites the group PacletInfo.m in userSystemDocsDir to list every collection paclet whose
     * location equals the canonical SystemDocs path. Output goes first to PacletInfo.temp under an
     * exclusive lock and is copied over PacletInfo.m only when that write succeeded, so a failed
     * write leaves the old file in place. An error from writing, cleanup or the copy is thrown as
     * an IOException, wrapped if needed.
     */
    private void writeSystemDocsGroupToFile() throws IOException {
        Exception error = null;

        PacletCollection paclets;

        synchronized (pacletsLock) {
            // The copy lets the file be written without holding pacletsLock.
            paclets = getPaclets().shallowCopy();
        }

        FileOutputStream fileOutput = null;
        DataOutputStream output = null;
        FileChannel channel = null;
        FileLock lock = null;

        File tempFile = new File(userSystemDocsDir, "PacletInfo.temp");
        File pacletInfoFile = new File(userSystemDocsDir,"PacletInfo.m");

        String userSystemDocsPath = userSystemDocsDir.getCanonicalPath();

        try {
            fileOutput = new FileOutputStream(tempFile);
            channel = fileOutput.getChannel();

            lock = channel.lock();

            output = new DataOutputStream(fileOutput);

            // Two paclets give "PacletGroup[\n<a>,\n<b>\n]" and none give "PacletGroup[\n\n]"; the
            // separator is written before every entry except the first.
            output.writeBytes("PacletGroup[\n");

            Iterator paclIter = paclets.iterator();
            StringBuffer buffer = new StringBuffer();

            boolean firstProduct = true;

            while (paclIter.hasNext()) {
                // reset the string buffer
                buffer.setLength(0);

                IPaclet paclet = (IPaclet)paclIter.next();

                // A plain string comparison, which matches the canonical path that installPaclet
                // gives SystemDocs group paclets.
                if (!paclet.getLocation().equals(userSystemDocsPath)) {
                    continue;   // only care about paclets in user SystemDocsDir
                }

                IPacletInfo pacletInfo = paclet.getPacletInfo();

                pacletInfo.toFormattedString(buffer, 1, false);

                if (!firstProduct) {
                    output.writeBytes(",\n");
                }

                output.writeBytes(buffer.toString());

                firstProduct = false;
            }

            output.writeBytes("\n");
            output.writeBytes("]");
        } catch (Exception x) {
            error = x;
        } finally {
            try {
                if (output != null) {
                    output.flush();
                }

                if (lock != null) {
                    lock.release();
                }

                if (fileOutput != null) {
                    fileOutput.close();
                }

                if (channel != null) {
                    channel.close();
                }
            } catch (IOException ex) {
                error = ex;
            }
        }

        if (error == null) {
            // only write to the PacletInfo.m if the temp file was written successfully
            try {
                FileUtils.copy(tempFile, pacletInfoFile, true, true);
            } catch (IOException x) {
                error = x;
            }

        }

        if (error != null) {
            throw error instanceof IOException ? (IOException)error : new IOException(error);
        }

    }

    //================================ Static Util methods ================================

    // some quick hash function so that different installations don't clobber each other's data files
    private static int stringHash(String str) {
        // Uses the same recurrence as String.hashCode, h = 31*h + c, but over the lower-cased
        // string, then takes the absolute value. For "ab": 31*97 + 98 = 3105. Because of the
        // lower-casing, directories that differ only in letter case share the same data files.
        int h = 0;
        int position = 0;

        char val[] = str.toLowerCase().toCharArray();
        int len = val.length;

        for (int i = 0; i < len; i++) {
            h = 31*h + val[position++];
        }

        return Math.abs(h);
    }

}
