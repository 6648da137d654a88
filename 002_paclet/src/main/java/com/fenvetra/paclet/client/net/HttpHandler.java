package com.fenvetra.paclet.client.net;

import com.fenvetra.paclet.client.PacletSite;

import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
	A class for managing HTTP-based handshaking and transfers over the Internet.  The
	main goal here is to manage effectively use the single HTTPClient object for the entire
	library so that the potential low-level savings of connection caching and reuse from that
	shared object can be captured.
*/

public class HttpHandler {
	private HttpClient httpClient;
	private String proxyHost;
	private int proxyPort;
	private File downloadDir;
	private String systemID, licenseID, mathID, userAgent, language;
	private ProxySettings proxySettings;
	
	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.HttpHandler");
	
	//basic HTTP parameters
	private static final int CONNECTION_TIMEOUT_MILLIS = 5000;
	/**
	 * Zero disables the read timeout on pooled connections, so a stalled server can block a read
	 * indefinitely unless a transaction sets its own socket timeout.
	 */
	private static final int SOCKET_TIMEOUT_MILLIS = 0;
	/**
	 * Caps concurrent connections to one host across every downloader and transaction that shares
	 * this client; extra requests wait for a free pooled connection.
	 */
	private static final int MAX_CONNECTIONS_PER_HOST = 4;
	/**
	 * Passed to every transaction's retry handler, which gives up once the retry count exceeds
	 * this value, so a request is sent at most twice.
	 */
	private static final int MAX_RETRY_COUNT = 1;
	
	/**
		Creates a new HttpHandler.
		@param downloadDir A directory in which files will be downloaded by this handler.
		@param systemID The systemID identify to use for requests.
		@param licenseID The license ID to use for requests
		@param mathID The Math ID
		@param userAgent The userAgent name.
		@param language The language referred to by the "Mathematica-language" header to be transmitted in requests.
	*/
	public HttpHandler(File downloadDir, String systemID, String licenseID, String mathID, String userAgent, String language) {
		super();
		this.downloadDir = downloadDir;
		this.systemID = systemID;
		this.licenseID = licenseID;
		this.mathID = mathID;
		this.userAgent = userAgent;
		this.language = language;

		proxySettings = ProxySettings.getInstance();
		// A multi-threaded manager is needed because the one HttpClient is shared by installer
		// threads that run downloads at the same time.
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		connectionManager.getParams().setConnectionTimeout(CONNECTION_TIMEOUT_MILLIS);
		connectionManager.getParams().setSoTimeout(SOCKET_TIMEOUT_MILLIS);
		connectionManager.getParams().setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS_PER_HOST);
		this.httpClient = new HttpClient(connectionManager);
		// Registering the ProxySettings object as credential provider lets the client ask it for
		// proxy credentials whenever a proxy challenges a request.
		httpClient.getParams().setParameter("http.authentication.credential-provider", proxySettings);
	}
	
	/**
		Returns the HTTPClient object reused by the handler.
		@return the HttpClient object used for transactions.
	*/
	public HttpClient getHttpClient() { return httpClient; }
	
	/**
		Changes proxy settings for this handler.
		This must be called explicitly in order for this class to use proxy information obtained
		from the Preference panel, etc.
		@param proxyType Either PROXY_HTTP (no proxy), PROXY_AUTO, or PROXY_MANUAL
		@param userHttpHost Host to use for manual HTTP-based proxy
		@param userHttpPort Port to use for manual HTTP-based proxy
		@param userHttpsHost Host to use for manual HTTPS-based proxy
		@param userHttpsPort Port to use for manual HTTPS-based proxy
		@param userFtpHost Host to use for manual FTP-based proxy
		@param userFtpPort Port to use for manual FTP-based proxy
		@param userSocksHost Host to use for manual SOCKS proxy
		@param userSocksPort Port to use for manual SOCKS proxy
	*/
	public void setProxyInfo(int proxyType, String userHttpHost, int userHttpPort,
								String userHttpsHost, int userHttpsPort, String userFtpHost, int userFtpPort,
								String userSocksHost, int userSocksPort) {
	
		proxySettings.setProxyInfo(proxyType, userHttpHost, userHttpPort,
										userHttpsHost, userHttpsPort, userFtpHost, userFtpPort,
										userSocksHost, userSocksPort);
	}
	
	/**
		Sets the username and password that should be used as proxy credentials.
		This method is a convenience.  The proxy credentials are stored in this handler's
		ProxySettings object, and then used by the handler's HttpClient.
		@param proxyUsername Username to use for proxy authorization.
		@param proxyPassword Password to use for proxy authorization.
	*/
	public void setProxyCredentials(String proxyUsername, String proxyPassword) {
		proxySettings.setProxyUsername(proxyUsername);
		proxySettings.setProxyPassword(proxyPassword);
	}
	
	/**
		Examines the proxy settings using ProxySettings.getProxyHostAndPort().
		@param url URL from which the host name will be used to access the proxy settings.
		@return A two-element String array holding the proxy host and port, if the specified url
		could be resolved using the proxy settings, or null:
		[0] hostname
		[1] port
	*/
	public String[] getProxyHostAndPort(String url) {
		return proxySettings.getProxyHostAndPort(url);
	}
	
	/** 
		Creates a new PacletDownloader object for download one paclet from a paclet server.
		
		@param pacletFilename the "traditional" name by which the paclet was
		identified.  It is also the name of the local file within the download directory.
		@param ps the PacletSite object to be used as the download source.
		@param forceServer If true, the site is not checked for availability before download.
		@return a ready-to-run PacletDownloader object that will get the specified paclet.
		@see PacletDownloader
	*/
	public PacletDownloader createPacletDownloader(String pacletFilename, PacletSite ps, boolean forceServer) {
		// The local target is the paclet file name resolved inside the download directory, so two
		// paclets with the same name overwrite the same path.
		return new PacletDownloader(pacletFilename, new File(downloadDir, pacletFilename).getAbsolutePath(),
										ps, httpClient, proxySettings, userAgent, systemID, licenseID, mathID, MAX_RETRY_COUNT, 
										forceServer);
	}
	
	/** 
		Creates a new URLFetcher object for downloading the content of a URL directly to disk.  Note
		that the file is not managed using the downloadDirectory.
		
		@param url the URL to be downloaded.
		@param targetFilename the filename name to which the content should be saved.
		@return a URLFetcher object that can be run to download the specified file.
		@see URLFetcher
	*/
	public URLFetcher createURLFetcher(String url, String targetFilename, boolean forceServer) {
		return new URLFetcher(url, targetFilename, httpClient, proxySettings, userAgent, MAX_RETRY_COUNT, forceServer);
	}
	
	/**
		Simply sends a GET request on the specified URL and returns an open HttpTransaction object.
		@param url URL to connect to.
		@return An HttpTransaction object whose getXXXStream and getXXX methods can be used to access the returned data.
	*/
	public HttpTransaction beginTransaction(String url) throws HttpHandlerException {
		// The caller owns the returned open transaction and must call release() on it, or its
		// pooled connection stays checked out.
		HttpTransaction trx = new HttpTransaction(HttpTransaction.TYPE_GET, httpClient, url, proxySettings,
													userAgent, systemID, licenseID, mathID, language,
													MAX_RETRY_COUNT, -1);
		trx.execute();
		return trx;
	}
	
	/**
		 checks to see that the server is still there and responding
	*/
	public void checkURLExists(URL url) throws HttpHandlerException {
		HttpTransaction trx = null;
		try {
			// A HEAD probe sends no identifying headers; only the user agent is set. It throws on
			// any status other than 200.
			trx = new HttpTransaction(HttpTransaction.TYPE_HEAD, httpClient, url.toString(), proxySettings,
										userAgent, null, null, null, null,
										MAX_RETRY_COUNT, -1);
			trx.execute();
		} finally {
			// Releases the connection even when execute throws, so a failed probe never leaks a
			// pooled connection.
			if(trx != null) trx.release();
		}
	}
}
