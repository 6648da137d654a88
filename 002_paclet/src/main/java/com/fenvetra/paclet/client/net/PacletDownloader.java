package com.fenvetra.paclet.client.net;

import com.fenvetra.paclet.client.PacletSite;
import com.fenvetra.paclet.client.PacletSiteException;

import java.net.HttpURLConnection;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;

/**
	A class for downloading a paclet from a paclet server.  Any failures are recorded
	in the PacletSite so that it can fail over.

	A PacletDownloader will never connect to the specified server if the PacletSite
	is known to be unavailable, unless the download is forced.
*/

public class PacletDownloader extends URLFetcher {
	private String fileName, systemID, licenseID, mathID;
	private PacletSite ps;
	private boolean forceServer;
	
	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.net.PacletDownloader");
	
	/**
		Creates new PacletDownloader.  The implementation looks for
		a paclet with a fixed name on the site.
		@param fileName "User-friendly" paclet name (often qualified with its version number)
		@param targetLocation full path for the local location where the paclet should be downloaded
		@param ps the PacletSite that represents the server as a potential source for download
		@param httpClient HttpClient to use for HTTP-based transactions during the download
		@param systemID systemID to be provided to servers to allow them to associate a specific platform.
		@param licenseID license ID that may be used to authenticate the user to the
					server
		@param mathID ID associated with the specific user machine
		@param forceServer If true, download will be always be done from server.  If false, the PacletSite will make sure it is OK before download.
	*/
	PacletDownloader(String fileName, String targetLocation, PacletSite ps, HttpClient httpClient,
			ProxySettings proxySettings, String userAgent, String systemID, String licenseID, String mathID,
			int maxRetryCount, boolean forceServer) {
		//basic URL file is in the download directory
		super(ps.getDownloadURL() + "/Paclets/" + fileName, targetLocation, httpClient, proxySettings, userAgent, maxRetryCount, false);
		this.fileName = fileName;
		this.ps = ps;
		this.systemID = systemID;
		this.licenseID = licenseID;
		this.mathID = mathID;
		this.forceServer = forceServer;
		// Gives paclet downloads an 8-second read timeout, overriding the handler's zero
		// (unlimited) default.
		socketTimeoutMillis = 8000;
	}
	
	/**
		Returns the base URL of the server on which this
		PacletDownloader is downloading a paclet.  Note that the ultimate fully
		qualified path name of the file being downloaded can change if
		secondary PacletSite servers are consulted.
		@return the base URL of the server hosting the Paclet being
		downloaded by this PacletDownloader.
	*/
	public String getSite() { return ps.getBaseURL(); }
	
	/**
		Returns the Paclet filename identifying the paclet to be downloaded.
		@return the "fixed" paclet name by which the to-be-downloaded paclet was identified.
	*/
	public String getSourceFilename() { return fileName; }
	
	/**
		Defines an error-specific value that a PacletDownloader's target server
		might have returned along with a rejection for downloading a paclet.
		@return a numeric value associated with an error returned by a PacletDownloader's target
		server along with a rejection for downloading a paclet.  A value of zero means
		no particular rejection error was recorded in the PacletDownloader
		itself.  HTTP status 402 maps to 601, 403 maps to 602, and status codes
		above 600 are returned unchanged.
	*/
	public int getRejectionCode() {
		// Only an HttpHandlerException carries a status code; any other failure, or success, gives
		// 0.
		int rejectionCode = 0;
		Exception exception = getException();
		if(exception instanceof HttpHandlerException) {
			int statusCode = ((HttpHandlerException) exception).httpStatusCode;
			if(statusCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
				rejectionCode = 601;
			else if(statusCode == HttpURLConnection.HTTP_FORBIDDEN)
				rejectionCode = 602;
			else if(statusCode > 600) //give them a chance to define their own rejection codes
				rejectionCode = statusCode;
		}
		return rejectionCode;
	}
	
	protected String getSystemID() { return systemID; }
	protected String getLicenseID() { return licenseID; }
	protected String getMathID() { return mathID; }
	
	/**
		The run() method attempts to download a paclet from the site described
		by this PacletDownloader.  After the run() method returns, the method
		{@link #getException()} reveals whether there was an error.
	
		Note that this method may connect to at most two servers, always starting
		with the PacletSite specified in the PacletDownloader's constructor.  If
		the download fails with an HTTP error and the site offers a failover site,
		the download is attempted once more from that site.  If a site is marked
		as unavailable and the download is not forced, an exception is recorded
		and no connection is made.
	 
		@see PacletSite
		@see PacletInstaller
	*/
	public void run() {
		try {
			//check-- does the paclet server exist?  If so, attempt download.
			if(checkPacletServer())
				super.run();
		} finally {
			// A cancelled run with no exception leaves the site's last exception unchanged, so a
			// user cancel does not count against the site.
			if(getException() != null || !wasCancelled())
				ps.setLastException(getException());
		
			if(!wasCancelled()) {
				// Failover happens only after an HTTP-layer failure, including the
				// unavailable-site exception from checkPacletServer, and only once.
				if(getException() instanceof HttpHandlerException) {
					if(ps.switchToFailoverSite()) {
						logger.info("Switching to failover site: " + ps.getDownloadURL());
						resetURL(ps.getDownloadURL() + "/Paclets/" + fileName);
						// The retry count is reset so the failover site gets the full retry
						// allowance.
						setRetryCount(0);
						try {
							if(checkPacletServer())
								super.run();
						} finally {
							if(getException() != null || !wasCancelled())
								ps.setLastException(getException());
						}
					}
				}
			}
		}
	}
	
	//returns true if the server is up-- also sets the exception for this object if it is down
	private boolean checkPacletServer() {
		// A forced download skips the availability check, so the site is contacted even when it is
		// marked down.
		if(forceServer) return true;
		if(ps.isOK()) {
			return true;
		} else {
			setException(new HttpHandlerException(new PacletSiteException("Site " + ps.getBaseURL() + " is known to be unavailable")));
			return false;
		}
	}
}
