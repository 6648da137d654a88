package com.fenvetra.paclet.client.net;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.client.PacletManager;
import com.fenvetra.paclet.client.PacletSite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;

/**
	Effectively an atomic operation that will download a paclet from the
	specified server and then immediately install it using a PacletManager.
	Its associated "cancel" method can be used to interrupt a download.

	It operates by first creating a ready-to-run PacletDownloader.  When run,
	it will:
	
 	<ul>
 		<li>take a lock file next to the download target,
 		<li>skip the download if another process already installed the paclet,
 		<li>otherwise download the file to a temporary local file,
 		<li>have the PacletManager install the downloaded file,
 		<li>delete the temporary file and the lock file.
 	</ul>

 	<p>Instances are obtained with {@link #create}.</p>
*/

public class PacletInstaller extends Thread {
	private IPaclet sourcePaclet;
	private PacletManager pm;
	private PacletSite ps;
	private String pacletFileName;
	private File installLocation;
	private PacletDownloader downloader = null;
	private IPaclet installedPaclet = null;
	private Exception exception = null;
	private boolean downloadUnnecessary = false;
	private volatile boolean isFinished = false;
	
	//map from the name of the paclet being downloaded into its downloading PacletInstaller
	private static HashMap pacletsInProgress = new HashMap();
	
	/**
		Factory method for a PacletInstaller.  This installer downloads a paclet
		using a specified PacletManager in order to install the paclet.  If an installer
		for the same paclet file and install location is already in progress, it is returned.
		@param sourcePaclet Paclet whose file will be downloaded
		@param installLocation Installation location for the paclet
		@param pm PacletManager to use for installing the paclet
		@param ps PacletSite to be consulted first about the location of the file
		@param handler HttpHandler to be used for HTTP-based transactions
		@param forceServer If true, download will be always be done from server.  If false, the PacletSite will make sure it is OK before download.
		@return A corresponding PacletInstaller object
	*/
	public static PacletInstaller create(IPaclet sourcePaclet, File installLocation, PacletManager pm, PacletSite ps, HttpHandler handler, boolean forceServer) {
		PacletInstaller newInstaller, existingInstaller;
		// The file name is the qualified paclet name plus ".paclet"; together with the install
		// location it forms the key for de-duplicating installers.
		String fileName = sourcePaclet.getPacletInfo().getQualifiedName() + ".paclet";
		
		synchronized(pacletsInProgress) {
			// The check and the put happen under one lock, so two threads asking for the same
			// paclet and location get the same installer.
			existingInstaller = (PacletInstaller) pacletsInProgress.get(fileName + installLocation);
			if(existingInstaller == null) {
				newInstaller = new PacletInstaller(sourcePaclet, fileName, installLocation, pm, ps, handler, forceServer);
				pacletsInProgress.put(fileName + installLocation, newInstaller);
			} else {
				newInstaller = existingInstaller;
			}
		}
		return newInstaller;
		
	}
	
	private PacletInstaller(IPaclet sourcePaclet, String fileName, File installLocation, PacletManager pm, PacletSite ps, HttpHandler handler, boolean forceServer) {
		this.downloader = handler.createPacletDownloader(fileName, ps, forceServer);
		this.sourcePaclet = sourcePaclet;
		this.ps = ps;
		this.pm = pm;
		this.pacletFileName = fileName;
		this.installLocation = installLocation;
	}
	
	/**
		Returns true when the "installer" process is done-- i.e., if either something went
		fatally wrong or the install was performed correctly.
		@return true if installation is totally over.
	*/
	public boolean isFinished() { return isFinished; }

	/**
		Instructs the downloading PacletDownloader to cancel its download.
		
		@see #wasCancelled()
	*/
	public void cancel() {
		downloader.cancel();
	}
	
	/**
		Confirms that this PacletDownloader's cancel() method was called.
		@return true if the underlying download was cancelled.
		@see #cancel()
	*/
	public boolean wasCancelled() { return downloader.wasCancelled(); }
	
	/**
		Confirms that the paclet was downloaded successfully from the site, or that no download
		was necessary because the paclet was already installed.
		@return true if the paclet download succeeded or was unnecessary.
	*/
	public boolean downloadOK() {
		return (downloadUnnecessary ||
			(downloader.isFinished() && (downloader.getException() == null) && !downloader.wasCancelled())
		);
	}
	
	/**
		Returns the base URL of the server from which this PacletInstaller is downloading a paclet.
		@return the URL of the server that will be used to obtain this paclet.
	*/
	public String getSite() { return downloader.getSite(); }
	
	/**
		Returns the intended paclet filename that the PacletInstaller
		attempted to download from the site.
		@return the "traditional" filename that the PacletInstaller believes
		corresponds to the paclet that it is trying to download.
	 
		@see PacletDownloader#getSourceFilename()
	*/
	public String getPacletFilename() { return pacletFileName; }
	
	/** @see PacletDownloader#getTotalBytes() */
	public int getTotalBytes() { return downloader.getTotalBytes(); }
	/** @see PacletDownloader#getTotalBytesDownloaded() */
	public int getTotalBytesDownloaded() { return downloader.getTotalBytesDownloaded(); }
	/** @see PacletDownloader#getProgress() */
	public double getProgress() {
		if(isFinished)
			return 1.0;
		double downProgress = downloader.getProgress();
		// Download progress is scaled to 90% (0.5 becomes 0.45), leaving the last tenth for
		// installation; -1 means the progress is unknown.
		return (downProgress == -1.0) ? -1.0 : (0.9 * downProgress);
	}
	
	/**
		returns the IPaclet that was installed by this PacletInstaller.  Note
		that the Paclet might have been pre-installed in which case it returns
		the previous installation of the IPaclet.
	 
		@return IPaclet object actually installed by the PacletInstaller
	*/
	public IPaclet getPaclet() { return installedPaclet; }
	
	/**
		Returns the exception that caused the download or installation to fail.
	 
		@return a value returned by either the underlying PacletDownloader
		or by the class itself, or null if there was none.
		@see PacletDownloader#getException()
	*/
	public Exception getException() {
		Exception e = downloader.getException();
		// A downloader exception takes precedence over an install or lock failure recorded here.
		return (e != null) ? e : exception;
	}
	
	/**
		returns the error code returned by the PacletSite rejecting the
		download of the requested paclet.
		@return the rejection code of the underlying PacletDownloader
		@see PacletDownloader#getRejectionCode()
	*/
	public int getRejectionCode() { return downloader.getRejectionCode(); }
	
	/**
		Calls super's <code>start()</code> unless the installer has already finished.
		An attempt to start an already started thread is ignored.
		@see java.lang.Thread#start()
	*/
	public void start() {
		if(isFinished) return;
		try {
			// The exception is swallowed, so calling start on an installer already running does
			// nothing.
			super.start();
		} catch(IllegalThreadStateException e) { }
	}
	
	public void waitFor() throws InterruptedException { join(); }
	public void waitFor(int msDelay) throws InterruptedException { join(msDelay); }
	
	/**
		The main implementation class here.  Has four phases:
		
		<ol>
		<li>Creates a lock file to ensure that an exclusive download/install is ongoing.</li>
		<li>Runs the downloader corresponding to this object</li>
		<li>Tells the PacletSite whether the download was good or not.</li>
		<li>Has the PacletManager attempt to install the paclet.</li>
		</ol>
	*/
	public void run() {
	
		File downloadedFile = null;
		File lockFile = null;
		FileChannel fc = null;
		FileLock lock = null;
		try {
			//attempt to get a lock for access based on the path of the downloaded object.
			String sourcePath = downloader.getFilename();
			lockFile = new File(sourcePath + ".lock");
			// createNewFile returns false if the lock file already exists, which means another
			// installer has run or is running on this path.
			boolean fileExists = !lockFile.createNewFile();
			// The output stream is never closed directly; closing fc in the finally block closes
			// the file.
			fc = (new FileOutputStream(lockFile)).getChannel();
			// tryLock returns null when another process holds the lock. In the same JVM it throws
			// OverlappingFileLockException instead of returning null.
			lock = fc.tryLock();

			//if the lock file existed before or is held elsewhere, another installer may have done the work.
			boolean pacletAlreadyThere = fileExists || (lock == null);
			//wait until the lock goes away.
			if(lock == null) lock = fc.lock();

			//maybe the other thread already downloaded the file.
			if(pacletAlreadyThere) {
				//refresh the paclet manager and check to see if there is an exact match.
				pm.restorePaclets(true);
				// A match for the exact name and version means the other installer has already
				// installed it, so the download is skipped.
				IPaclet[] matchingPaclets = pm.findPaclets(sourcePaclet.getName(), sourcePaclet.getVersion(), PacletManager.LOCAL, false);
				if(matchingPaclets.length > 0) {
					installedPaclet = matchingPaclets[0];
					downloadUnnecessary = true;
				}
			}

			if(!downloadUnnecessary) {
				//download the file to a disk file
				downloader.run();
				downloadedFile = downloader.getFile();
				if(downloadOK()) {
					//since the file got there, then log it as a success.
					ps.pacletDownloaded();
					//have the paclet manager install the downloaded file; the temporary
					//file is deleted below.
					String downloadedFileLocation;
					try {
						downloadedFileLocation = downloadedFile.getCanonicalPath();
					} catch (IOException ioE) {
						downloadedFileLocation = downloadedFile.getAbsolutePath();
					}
					try {
						installedPaclet = pm.installPaclet(downloadedFileLocation);
					} catch (Exception e) {
						exception = e;
					}
				}
			}
		} catch(IOException e) {
			exception = e;
		} finally {
			// Set before cleanup so that getProgress reports 1.0 and isFinished is true even if
			// cleanup fails.
			isFinished = true;
			
			//delete the local copy of the file and destroy the local lock.
			try {
				// The downloaded file is deleted whether the install succeeded or not; the
				// PacletManager must have finished with it by this point.
				if(downloadedFile != null) downloadedFile.delete();
				// The lock is released before the channel is closed, and the lock file is deleted
				// last, so the next installer can take over the path.
				if(lock != null) lock.release();
				if(fc != null) fc.close();
				if(lockFile != null) lockFile.delete();
			} catch (IOException ioE) {
				//silently fail if the file cannot be deleted.
			}
			
			synchronized(pacletsInProgress) {
				// Removing the entry lets a later create call build a fresh installer for the same
				// paclet, for example to retry after a failure.
				pacletsInProgress.remove(pacletFileName + installLocation);
			}
		}
	}
}
