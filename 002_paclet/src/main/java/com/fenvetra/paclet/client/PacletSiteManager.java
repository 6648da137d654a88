package com.fenvetra.paclet.client;

import com.fenvetra.paclet.client.net.HttpHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

public class PacletSiteManager implements PacletSiteListener {

  private PacletManager pm;
  private ArrayList pacletSites;
  private volatile File persistentDataDir;
  private final String pacletSitePersistentFileName;

  private Object pacletSitesLock = new Object();
  // Shared monitor, so serialization is exclusive across all instances
  private Object pacletSitesSerializationLock = double.class;
  private boolean deserializationFinished = false;

  private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.impl.PacletSiteManager");

  public static final int WAIT_NONE = 0;
  public static final int WAIT_DESERIALIZE = 1;
  public static final int WAIT_DOWNLOAD = 2;

  /**
   * Constructor that specifies the directory in which to store persistent state for this PacletSiteManager object.
   * @param persistentDataDir        the directory in which to store persistent state
   * @param locale                   the current locale, names of persistent files may be extended with locale name
   */
  public PacletSiteManager(PacletManager pm, File persistentDataDir, String locale) {
    this.pm = pm;
    pacletSites = new ArrayList();
    this.persistentDataDir = persistentDataDir;
    this.pacletSitePersistentFileName =
      "pacletSiteData" + (locale.equals("English") ? "" : "_" + locale);
    logger.info("Creating PacletSiteManager object");
    
    // Deserialization starts on a background thread, so callers that need the loaded list block in
    // waitForDeserialization until deserializationFinished is set.
    LowPriorityThread.invoke(new Runnable() {
    	public void run() {
    		deserialize(); // Background task
    	}
    }, 0);
  }

  /**
   * Gets all PacletSites known to the PacletManager. The returned list is a clone and can not be modified.<br/>
   * @return the list of PacletSite objects
   */
  public List getPacletSites() {
    return getPacletSites(WAIT_DESERIALIZE);
  }

  /**
   * Gets all PacletSites known to the PacletManager. The returned list is a clone and can not be modified.<br/>
   * A waiting mode may be specified such that the calling thread blocks until certain operations are finished.
   * @param waitMode                  flag specifying how to wait
   * @return the list of PacletSite objects
   */
  public List getPacletSites(int waitMode) {
    List retValue;
    // pacletSitesLock is held while waiting, which works only because wait() releases it; the
    // WAIT_DOWNLOAD loop, however, keeps the lock while each site's waitForUpdate runs.
    synchronized (pacletSitesLock) {
      // If there is a pending deserialization, we must wait for it to finish first
      if (waitMode != WAIT_NONE) {
        waitForDeserialization();
        // If download is also requested, we must wait on all paclet sites currently downloading
        if (waitMode == WAIT_DOWNLOAD) {
          for (ListIterator iterator = pacletSites.listIterator(); iterator.hasNext(); ) {
            ((PacletSite) iterator.next()).waitForUpdate();
          }
        }
      }
      // A shallow clone: the list is a copy, but the PacletSite objects are shared with this
      // manager.
      retValue = (List) pacletSites.clone();
    }
    return retValue;
  }

  /**
   * Gets the PacletSite object for a site with a given base URL<br/>
   * @param siteURL            the base URL of the site to look up
   * @return the PacletSite object with the specified base URL, or <code>null</code> if the site does not exist
   */
  public PacletSite getPacletSite(String siteURL) {
    synchronized (pacletSitesLock) {
      PacletSite retValue = null;
      waitForDeserialization();
      // The loop runs at most once; lookupSite leaves the iterator just past the match, so
      // previous() returns that site.
      for (ListIterator iterator = lookupSite(siteURL); iterator != null;) {
        retValue = (PacletSite) iterator.previous();
        break;
      }
      return retValue;
    }
  }

  /**
   * Adds a PacletSite to the PacletManager. The site is also added to persistent storage<br/>
   * @param siteURL          the base URL of the site
   * @param siteName        the PacletSite name, if any
   * @return the added PacletSite object
   */
  public PacletSite addPacletSite(String siteURL, String siteName) {
    // Only URLs starting with "http:" or "file:" (case-sensitive) are accepted; anything else
    // returns null without touching the list.
    if (!siteURL.startsWith("http:") && !siteURL.startsWith("file:")) {
      return null;
    }
    PacletSite retVal = null;
    boolean doSerialize = false;
    synchronized (pacletSitesLock) {  // We don't want to exit unless this operation is complete
      waitForDeserialization();     // Wait for possibly pending deserialization
      ListIterator iterator = lookupSite(siteURL);
      if (iterator == null) {    // We also add the PacletSite object and add it to persistent storage
        retVal = new PacletSite(siteURL, siteName);
        pacletSites.add(retVal);
        retVal.addPacletSiteListener(this);
        retVal.addPacletSiteListener(pm);
        doSerialize = true;
      } else {
        retVal = (PacletSite) iterator.previous();
        // A null or empty name never overwrites an existing name, and an equal name skips the
        // write to disk.
        if ((siteName != null) && !siteName.equals("") && !siteName.equals(retVal.getName())) {
          retVal.setName(siteName);   // Update the name
          doSerialize = true;
        }
      }
      // Serialization is queued on the LowPriority thread, so the file may be written after this
      // method returns.
      if (doSerialize) serializePacletSites(true);
    }
    return retVal;
  }

  /**
   * Updates a PacletSite object, if the site exists.<br/>
   * @param siteURL          the base URL of the site
   * @return the updated PacletSite object, will be <code>null</code> if the site does not exist
   */
  public PacletSite updatePacletSite(HttpHandler httpHandler, String siteURL, boolean forceUpdate) {
    PacletSite retVal = null;
    synchronized (pacletSitesLock) { 		// We don't want to exit updatePacletSite unless this operation is complete
      waitForDeserialization(); 							// Wait for possibly pending deserialization
      ListIterator iterator = lookupSite(siteURL);
      if (iterator != null) {
        retVal = (PacletSite) iterator.previous();
        retVal.update(httpHandler, forceUpdate);   // Update the site
      }
    }
    return retVal;
  }

  /**
   * Renames a PacletSite object<br/>
   * @param siteURL          the base URL of the site
   * @param name             the new name for the site
   * @return the renamed PacletSite object, will be <code>null</code> if the site does not exist
   */
  public PacletSite renamePacletSite(String siteURL, String name) {
    PacletSite retVal = null;
    synchronized (pacletSitesLock) { 		// We don't want to exit renamePacletSite unless this operation is complete
      waitForDeserialization(); 						// Wait for possibly pending deserialization
      ListIterator iterator = lookupSite(siteURL);
      if (iterator != null) {
        retVal = (PacletSite) iterator.previous();
        retVal.setName(name);               // Rename the site.
        serializePacletSites(true);											// The PacletSite objects must be serialized, on a separate thread
      }
    }
    return retVal;
  }

  /**
   * Removes a PacletSite object from the PacletManager<br/>
   * @param siteURL          the base URL of the site to remove
   * @return the removed PacletSite object, will be <code>null</code> if the site does not exist
   */
  public PacletSite removePacletSite(String siteURL) {
    PacletSite retVal = null;
    synchronized (pacletSitesLock) { 		// We don't want to exit removePacletSite unless this operation is complete
      waitForDeserialization(); 						// Wait for possibly pending deserialization
      ListIterator iterator = lookupSite(siteURL);
      if (iterator != null) {
        retVal = (PacletSite) iterator.previous();
        // remove() drops the element last returned by previous(), which is the matched site.
        iterator.remove();
        serializePacletSites(true);											// The PacletSite objects must be serialized, on a separate thread
      }
    }
    return retVal;
  }

  /**
   * Persistently saves the current set of PacletSites.<br/>
   * Note: this method is called internally when changes to pacletSites are detected.
   * @param async        flag indicating if the serialization operation should be done on the LowPriority thread (<code>true</code>) or synchronously (<code>false</code>)
   * @return flag indicating success or failure
   */
  public boolean serializePacletSites(boolean async) {
    if (async) {
      LowPriorityThread.invoke(new Runnable() {
      	public void run() {
      		serialize(); // Run async
      	}
      });
      return true;
    }

    // Run sync
    return serialize();
  }

  /**
   * PacletSiteListener
   * This method is called when a PacletSite object is updated; the set of PacletSites is then saved persistently.
   */
  public void siteUpdated(PacletSiteEvent e) {
    logger.info("Got siteUpdated event on site " + e.getPacletSite().getDownloadURL());
    serializePacletSites(true); 						// Done async
  }

  /**
   * PacletSiteListener
   * This method is called when a Paclet in one or more PacletSite objects is individually downloaded
   */
  public void pacletDownloaded(PacletSiteEvent e) {
    logger.info("Got pacletDownloaded event on site " + e.getPacletSite().getDownloadURL());
  }

  /**
   * This method will not return until the asynchronous deserialization of PacletSite objects is finished.
   */
  private void waitForDeserialization() {
    synchronized (pacletSitesLock) {
      // An interrupt does not end the wait; it is set again once deserialization has finished.
      boolean interrupted = false;
      while (!deserializationFinished) {
        try {
          pacletSitesLock.wait();       // Must externally sync
        } catch (InterruptedException ex) {
          interrupted = true;
        }
      }
      if (interrupted) Thread.currentThread().interrupt();
    }
  }

  /**
   * This method returns an iterator positioned just after the PacletSite with a particular base URL, or null if none.
   */
  private ListIterator lookupSite(String siteURL) {
    ListIterator iterator = pacletSites.listIterator();
    while (iterator.hasNext()) {
      PacletSite p = (PacletSite) iterator.next();
      // URLs are compared ignoring case, so sites differing only in case count as the same site.
      if (p.getBaseURL().equalsIgnoreCase(siteURL)) return iterator;
    }
    return null;
  }

  /**
   * Current version number of the underlying data structure that gets serialized and deserialized. This needs to be incremented when
   * the data structure itself gets changed (e.g. variables added/removed, types changed, meaning change, etc.).
   */
  private static final int SERIALIZATION_VERSION_CODE = 1;

  /**
   * Writes out a list of pacletSites persistently
   */
  private boolean serialize() {
    ObjectOutputStream ostream = null;
    Exception e = null;
    long startTime = System.currentTimeMillis();
    logger.info("Serializing list of PacletSites");

    // Snapshot of the paclet sites
    List sites = getPacletSites();

    // Serialize to the temp file
    File t = new File(persistentDataDir, pacletSitePersistentFileName + ".temp");
    File f = new File(persistentDataDir, pacletSitePersistentFileName);
    synchronized (pacletSitesSerializationLock) {

      FileChannel fc = null;
      FileLock fl = null;
      try {
        FileOutputStream fos = new FileOutputStream(t);
        ostream = new ObjectOutputStream(new BufferedOutputStream(fos));
        fc = fos.getChannel();
        fl = fc.lock();
        ostream.writeInt(SERIALIZATION_VERSION_CODE);
        ostream.writeObject(sites);
      } catch (Exception x) {
        e = x;
      } finally {
        try {
          // The buffered stream must be flushed while the file lock is still held, so the data
          // reaches the file before the lock is released.
          if (ostream != null) ostream.flush();  // Necessary
        } catch (IOException ex) {
          if (e == null) e = ex;
        }
        try {
          if (fl != null) fl.release();
          if (fc != null) fc.close();  // Also closes the file, even if the stream can't flush
          if (ostream != null) ostream.close();
        } catch (IOException ex) {
          if (e == null) e = ex;
        }
      }

      // Temp file successfully written, so copy and replace old file
      if (e == null) {
        try {
          FileUtils.copy(t, f, true, true);
        } catch (IOException x) {
          e = x;
        }
      }
    }

    // Logging
    if (e == null) logger.info("Finished serializing PacletSites. Elapsed millis: " + (System.currentTimeMillis() - startTime));
    else logger.warning("Error serializing PacletSites: " + e);

    return e == null;
  }

  /**
   * Reads in the list of PacletSites.
   * This method is launched asynchronously by the constructor as a startup task and notifies waiting threads (notifyAll) when done
   */
  public void deserialize() {

    // Read in the paclet sites info from persistent storage
    ArrayList pacletSiteList = null;
    long startTime = System.currentTimeMillis();
    logger.info("Starting deserialization of PacletSites.");

    synchronized (pacletSitesSerializationLock) {

      FileChannel fc = null;
      FileLock fl = null;
      ObjectInputStream istream = null;
      try {
        File f = new File(persistentDataDir, pacletSitePersistentFileName);
        FileInputStream fis = new FileInputStream(f);
        // the channel closes fis in finally, even if the stream header can't be read
        fc = fis.getChannel();
        istream = new ObjectInputStream(new BufferedInputStream(fis));
        // A shared lock, so concurrent readers are allowed while writers holding an exclusive lock
        // are excluded.
        fl = fc.lock(0L, Long.MAX_VALUE, true);
        // The read position is marked before the version int, so a version above 3 is re-read from
        // the start as object data.
        istream.mark(4);
        int codeVersion = istream.readInt();
        if (codeVersion > 3) istream.reset();
        pacletSiteList = (ArrayList) istream.readObject();
      } catch (Exception e) {
        logger.info("PacletSite deserialize exception: " + e.toString());
      } finally {
        try {
          if (fl != null) fl.release();
          if (istream != null) istream.close();
          if (fc != null) fc.close();
        } catch (IOException ex) {
          logger.warning("Exception deserializing pacletSites list: " + ex);
        }
      }
    }

    // Register listeners on the deserialized sites and merge them into the current list
    if (pacletSiteList != null) {
      for (int i = 0; i < pacletSiteList.size(); i++) {
        PacletSite pacletSite = (PacletSite) pacletSiteList.get(i);
        pacletSite.addPacletSiteListener(this);
        pacletSite.addPacletSiteListener(pm);
      }

      // Lock the pacletsites
      synchronized (pacletSitesLock) {
        for (Iterator it = pacletSiteList.iterator(); it.hasNext();) {
          PacletSite deserPS = (PacletSite) it.next();
          ListIterator li = lookupSite(deserPS.getBaseURL());
          if (li == null) {
            // Site not yet known
            pacletSites.add(deserPS);
          } else {
            // Replace the existing site only if it has no paclets
            PacletSite oldPS = (PacletSite) li.previous();
            // A site added before loading finished keeps priority if it already has paclets; an
            // empty one is replaced by the stored version.
            if (oldPS.getPaclets().length == 0) li.set(deserPS);
          }
        }
      }

    }

    // notify that we're done de-serializing
    synchronized (pacletSitesLock) {
      deserializationFinished = true;
      pacletSitesLock.notifyAll();
    }
    logger.info("Finished deserializing PacletSites. Elapsed millis: " + (System.currentTimeMillis() - startTime));
  }
}
