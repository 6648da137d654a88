package com.fenvetra.paclet.client.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;

/**
 * Downloads one URL to outFile on its own thread; all progress and result fields are volatile so
 * that other threads can poll them.
 */
public class URLFetcher extends Thread {
	
	private String url;
	private String outFile;
	private HttpClient httpClient;
	private ProxySettings proxySettings;
	private String userAgent;
	private int maxRetryCount;
	private boolean wantHeaders;
	
	/**
	 * -1 is passed through to HttpTransaction unchanged when no timeout was set.
	 */
	protected int socketTimeoutMillis = -1;
	
	
	private volatile HttpTransaction trans;
	private volatile boolean wasCancelled = false;
	private volatile boolean isFinished = false;
	private volatile File downloadedFile = null;
	private volatile int totalBytes = -1;
	private volatile int totalBytesDownloaded = -1;
	private volatile String[][] headers = null;
	private volatile Exception exception = null;
	
	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.net.URLFetcher");
	
	URLFetcher(String url, String outFile, HttpClient httpClient, ProxySettings proxySettings, String userAgent, int maxRetryCount, boolean wantHeaders) {
		this.url = url;
		this.outFile = outFile;
		this.httpClient = httpClient;
		this.proxySettings = proxySettings;
		this.userAgent = userAgent;
		this.maxRetryCount = maxRetryCount;
		this.wantHeaders = wantHeaders;
	}
	
	/*	Set the socket timeout value in milliseconds that is passed to the HTTP transaction.
	 */
	public void setSocketTimeout(int millis) {
		socketTimeoutMillis = millis;
	}
	
	//	causes URLFetcher to stop downloading; a partially downloaded file is deleted
	public void cancel() {
		// Setting the flag first lets the read loop stop at its next chunk; setNoRetry stops an
		// in-flight transaction from retrying.
		wasCancelled = true;
		if (trans != null) {
			trans.setNoRetry();
		}
	}
	
	public boolean wasCancelled() {
		return wasCancelled;
	}
	
	//	true once run() has completed, false otherwise
	public boolean isFinished() {
		return isFinished;	//	volatile boolean is ok as it's checked atomically
	}
	
	public String getFilename() {
		return outFile;	//	returns even if still running or if canceled
	}
	
	/**	returns the downloaded file, or null if the download was cancelled. 
	 *	This accessor is primarily used after run() has terminated.
	 */
	public File getFile() {
		if (wasCancelled)
			return null;
		else
			return downloadedFile;
	}
	
	/**	returns total number of bytes of the download file if known, otherwise -1. Note
	 *	that this may be different from the size of the local file (e.g. if there was
	 *	an exception during the download).
	 */
	public int getTotalBytes() {
		return totalBytes;
	}
	
	/**	This accessor can be used to get the total number of bytes downloaded for a
	 *	given url. Will be -1 if no data has been downloaded.
	 */
	public int getTotalBytesDownloaded() {
		return totalBytesDownloaded;
	}
	
	
	//	a ratio of getTotalBytesDownloaded()/getTotalBytes()
	//	returns -1 if unknown
	public double getProgress() {
		// Finished reports 1 even after an error or cancel, so callers need getException or
		// getFile to tell whether the download succeeded.
		if (isFinished())
			return 1;	//	don't return getTotalBytesDownloaded() / getTotalBytes(), as we might not have actually downloaded everything
		final int total = getTotalBytes();
		if (total == -1)
			return -1.0;
		// Example: 4096 of 16384 bytes gives 0.25. Before the first chunk, this is -1/total, a
		// small negative value.
		return (double)getTotalBytesDownloaded() / (double)total;
	}
	
	//	returns null if headers were not requested or URL was not fetched
	public String[][] getHeaders() { return this.headers; }
	
	//	will be null if no exception occurred
	public Exception getException() { return this.exception; }
	protected void setException(Exception e) { this.exception = e; }
	
	protected void setRetryCount(final int max) {
		this.maxRetryCount = max;
	}
	
	public void waitFor() throws InterruptedException {
		join();
	}
	
	public void waitFor(int millis) throws InterruptedException {
		join(millis);
	}
	
	//	reset the state and URL of this fetcher so it can be reused
	protected void resetURL(String url) {
		this.url = url;
		exception = null;
		wasCancelled = false;
		totalBytes = -1;
		isFinished = false;
		totalBytesDownloaded = -1;
		headers = null;		
	}
	
	protected String getSystemID() { return null; }
	protected String getLicenseID() { return null; }
	protected String getMathID() { return null; }
	
	public void run() {
		try {
			if (wasCancelled)
				return;
			
			downloadedFile = new File(outFile);
			InputStream is = null;
			FileOutputStream fos = null;
			int numRead = 0;
			byte[] buff = new byte[8192];
			long beforeTime = System.currentTimeMillis();
			
			logger.info("Downloading url " + url);
			
			//	determine if this download is via HTTP or not by looking at the protocol
			if (!url.toLowerCase().startsWith("http:") && !url.toLowerCase().startsWith("https:")) {
				try {
					Object /*java.net.Proxy*/ proxy = proxySettings.getProxyForJavaNet(url);	//	null means we'll just go direct
					URLConnection conn;
					if (proxy != null)
						conn = (new URL(url)).openConnection((Proxy)proxy);
					else
						conn = (new URL(url)).openConnection();
						
					// Gives -1 when the server sends no length, which matches this class's
					// "unknown" value.
					totalBytes = conn.getContentLength();
					is = conn.getInputStream();
					fos = new FileOutputStream(downloadedFile);
					
					//	download in chunks
					totalBytesDownloaded = 0;
					// The cancel flag is checked after each read, so up to one more buffer of 8192
					// bytes may be written before stopping.
					while (((numRead = is.read(buff)) != -1) && (!wasCancelled)) {
						fos.write(buff, 0, numRead);
						totalBytesDownloaded += numRead;
					}
				}
				catch (IOException e) {
					exception = e;
				}
				finally {
					if (is != null) try {
						is.close();
					} catch (IOException e) {}
					if (fos != null) try {
						fos.close();
					} catch (IOException e) {}
					if (wasCancelled) {
						//	canceled, so try to delete downloadedFile
						downloadedFile.delete();
						downloadedFile = null;	//	make it clear we didn't download anything
					}
				}
			}
			else {
				//	was an HTTP/HTTPS download
				try {
					trans = new HttpTransaction(HttpTransaction.TYPE_GET, httpClient, url, proxySettings, userAgent, getSystemID(), getLicenseID(), getMathID(), 
												null, maxRetryCount, socketTimeoutMillis);
					trans.execute();
					
					if (wantHeaders)
						headers = trans.getResponseHeaders();
					
					String contentLengthString = trans.getResponseHeader("Content-length");
					if (contentLengthString != null) {
						try {
							// A header that cannot be parsed leaves totalBytes at -1.
							totalBytes = Integer.parseInt(contentLengthString);
						}
						catch (NumberFormatException nfe) {
						}
					}
					
					is = trans.getResponseStream();
					fos = new FileOutputStream(downloadedFile);
					
					//	download in chunks. totalBytesDownloaded will be incremented as each chunk arrives
					totalBytesDownloaded = 0;
					while (((numRead = is.read(buff)) != -1) && (!wasCancelled)) {
						fos.write(buff, 0, numRead);
						totalBytesDownloaded += numRead;
					}
				}
				catch (HttpHandlerException hhe) {
					exception = hhe;
				}
				catch (IOException e) {
					exception = e;
				}		
				catch (Exception e) {
					exception = e;
				}
				finally {
					if (is != null) try {
						is.close();
					} catch (Exception e) {}
					if (trans != null)
						trans.release();
					if (fos != null) try {
						// The output stream has to be closed before the file is deleted, because
						// on some platforms an open file can't be deleted.
						fos.close();	//	must close before deleting
					} catch (Exception e) {}
					
					if (wasCancelled) {
						//	canceled, so try to delete downloadedFile
						downloadedFile.delete();
						downloadedFile = null;	//	make it clear we didn't download anything
					}
				}
			}
			
			if (exception != null) {
				logger.warning("Exception downloading URL " + url + " to local file " + (downloadedFile != null ? downloadedFile.getAbsolutePath() : outFile) + ". " + exception);
			}
			
			if (wasCancelled)
				logger.info("Download of URL " + url + " was cancelled by user. Elapsed millis: " + (System.currentTimeMillis() - beforeTime));
			else
				logger.info("Finished downloading URL " + url + " to local file " + downloadedFile.getAbsolutePath() + ". Elapsed millis: " + (System.currentTimeMillis() - beforeTime));
		}
		finally {
			// Set in the outer finally so waiters see completion even if run throws or returns
			// early on cancellation.
			isFinished = true;	//	volatile boolean is ok as it's checked atomically
		}
	}
	
}
