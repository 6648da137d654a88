package com.fenvetra.paclet.client.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.ConnectionPoolTimeoutException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;

/**
	A general-purpose class for an HTTP either GET or HEAD.
*/

public class HttpTransaction {
	private int type;
	private HttpClient httpClient;
	private HttpMethod method;
	private String url;
	private ProxySettings proxySettings;
	private String userAgent;
	private String systemID, licenseID, mathID;
	private String language;
	private int maxRetryCount, socketTimeoutMillis;
	/**
	 * Volatile because setNoRetry may be called from a different thread while the retry handler
	 * runs on the executing thread.
	 */
	private volatile boolean noRetry = false;
	
	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.HttpTransaction");
	
	//types of HTTP request that can be constructed
	static int TYPE_GET = 0;
	/**
	 * Any type value other than TYPE_GET is treated as a HEAD request.
	 */
	static int TYPE_HEAD = 1;
	
	/**
		Creates a new HttpTransaction object.
		@param type TYPE_GET = GET request; TYPE_HEAD = HEAD request (no file body downloaded)
		@param httpClient HTTPClient to use for the transaction
		@param url URL to open
		@param proxySettings ProxySettings object that should be used for the open to this URL
		@param userAgent User-agent to use for the outbound request
		@param systemID A systemID to associate with the request
		@param licenseID A licenseID to associate with the request
		@param mathID A Math ID that is associated with the machine
		@param language A language to associate with the request
		@param maxRetryCount Maximum number of times the connection re-open should be retried
		@param socketTimeoutMillis SO timeout (-1 = don't use SO timeout; just use default)
	*/
	HttpTransaction(int type, HttpClient httpClient, String url, ProxySettings proxySettings,
						String userAgent, String systemID, String licenseID, String mathID, String language, 
														   int maxRetryCount, int socketTimeoutMillis) {
		this.type = type;
		this.httpClient = httpClient;
		this.url = url;
		this.proxySettings = proxySettings;
		this.userAgent = userAgent;
		this.systemID = systemID;
		this.licenseID = licenseID;
		this.mathID = mathID;
		this.language = language;
		this.maxRetryCount = maxRetryCount;
		this.socketTimeoutMillis = socketTimeoutMillis;
	}
	
	/**
		Executes this HttpTransaction by sending the appropriate request and connecting to the response.
		After calling this method, the "getReponseXXX" methods can be used.
		@throws HttpHandlerException if there is an error running the HTTP method or if the HTTP response code is something other than 200.
	*/
	void execute() throws HttpHandlerException {
		if (type == TYPE_GET)
			method = new GetMethod(url);
		else
			method = new HeadMethod(url);
		// Installs a per-method retry policy in place of the client default, so maxRetryCount and
		// setNoRetry govern retries.
		method.getParams().setParameter("http.method.retry-handler", new RetryHandler());
		method.setDoAuthentication(true);
		
		if(socketTimeoutMillis != -1)
			method.getParams().setSoTimeout(socketTimeoutMillis);
		
		method.addRequestHeader("User-agent", userAgent);
		if (systemID != null)
			method.addRequestHeader("Mathematica-systemID", systemID);
		if (licenseID != null)
			method.addRequestHeader("Mathematica-license", licenseID);
		if (mathID != null)
			method.addRequestHeader("Mathematica-mathID", mathID);
		if (language != null)
			method.addRequestHeader("Mathematica-language", language);

		// The proxy is looked up per URL, so host exceptions in the proxy settings can route some
		// URLs directly; a null result means a direct connection.
		HostConfiguration proxy = proxySettings.getProxyForHttpClient(url);
		try {
			int statusCode;
			if(proxy != null) {
				logger.info("Executing HTTP method with proxy: " + proxy);
				statusCode = httpClient.executeMethod(proxy, method);
			} else {
				logger.info("Executing HTTP method without proxy.");
				statusCode = httpClient.executeMethod(method);
			}
			logger.info("HTTP status code returned: " + statusCode);
			//if anything other than an OK condition... then throw an exception.
			if(statusCode != HttpURLConnection.HTTP_OK) {
				//just read the whole response body in case it's small
				method.getResponseBodyAsString();
				// The status code is kept in the exception so callers such as getRejectionCode can
				// map server rejections like 402 or 403.
				throw new HttpHandlerException(statusCode);
			}
		} catch (HttpException httpE) {
			throw new HttpHandlerException(httpE);
		} catch (IOException ioE) {
			throw new HttpHandlerException(ioE);
		}
	}
	
	/**
		Closes the connection used for this HttpTransaction and renders it ineligible for future use.
	*/
	public void release() {
		// Safe to call before execute or more than once; if execute never ran, no method exists
		// and nothing is released.
		if(method != null) {
			method.releaseConnection();
		}
	}
	
	//simple class to catch retries and log them
	class RetryHandler implements HttpMethodRetryHandler {
		public boolean retryMethod(HttpMethod method, IOException ioE, int count) {
			logger.info("In retryMethod(), retry count: " + count + ", exception: " + ioE);
			// The count starts at 1 for the first retry, so with maxRetryCount 1 exactly one retry
			// is allowed.
			if(count > maxRetryCount || noRetry)
				return false;
			//if the server sent no response, retry.
			if(ioE instanceof NoHttpResponseException) return true;
			//if a socket has not been opened yet, try to retry it
			else if(ioE instanceof ConnectionPoolTimeoutException) return true;
			else if(ioE instanceof ConnectTimeoutException) return true;
			//otherwise if a resource didn't answer, don't retry.
			else if(ioE instanceof UnknownHostException) return false;
			else if(ioE instanceof NoRouteToHostException) return false;
			else if(ioE instanceof SocketException) return false;
			else if(!method.isRequestSent()) return true;
			else return false;
		}
	}
	
	/**
		After a response code of 200 is obtained, this method returns a set of headers associated with the response.
		@return A set of headers associated with the response.
	*/
	public String[][] getResponseHeaders() throws IOException {
		// Valid only after execute has run; before that the method is null and this throws.
		Header[] headers = method.getResponseHeaders();
		String[][] realHeaders = new String[headers.length][];
		for(int a = 0;a < headers.length;a++) {
			realHeaders[a] = new String[] { headers[a].getName(), headers[a].getValue() };
		}
		return realHeaders;
	}
	
	public String getResponseHeader(String s) throws IOException {
		Header h = method.getResponseHeader(s);
		return (h == null) ? null : h.getValue();
	}
	
	/**
		After a response code of 200 is obtained, this method can be used to get the response stream.
		@return An InputStream that can be read to get the response body
		@throws IOException if an IO error occurs while processing the response body
	*/
	public InputStream getResponseStream() throws IOException {
		return method.getResponseBodyAsStream();
	}
	
	public String getResponseString() throws IOException {
		return method.getResponseBodyAsString();
	}
	
	/**
		This method can be used to tell the HttpTransaction that it should never retry after a failed
		open action.  Otherwise, when execute() is called, the HttpTransaction will try a retry if
		its retry policy allows.
	*/
	public void setNoRetry() {
		noRetry = true;
	}

	/**
		Aborts the entire HTTP connection.  This method can be called on remote threads and can be
		used to interrupt HTTP page openings involving sockets, etc.
	*/
	public void abort() {
		// Throws if called before execute has created the method.
		method.abort();
	}
}
