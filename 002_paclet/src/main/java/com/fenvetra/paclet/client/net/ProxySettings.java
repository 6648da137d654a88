package com.fenvetra.paclet.client.net;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.StdLink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.auth.RFC2617Scheme;

/**
 * Singleton holding proxy configuration; it also serves as the commons-httpclient
 * CredentialsProvider, so proxy and server authentication challenges both come back here.
 */
public class ProxySettings implements CredentialsProvider {
	
	/*
		If useProxy == 0, we are not using any proxy.
		If useProxy == 1, the set of proxy host and port values are ignored and instead obtained directly using the operating
						  system's proxy settings.
		If useProxy == 2, there is/may be a proxy host and port for each supported protocol. These values are only used
						  for that protocol if they are non-zero.
	*/
	
	private int useProxy;
	
	private String httpProxyHost;
	private int httpProxyPort;
	private String httpsProxyHost;
	private int httpsProxyPort;
	private String ftpProxyHost;
	private int ftpProxyPort;
	private String socksProxyHost;	//	not really used/supported
	private int socksProxyPort;		//	not really used/supported
	
	private String proxyUsername;
	private String proxyPassword;
	
	/**
	 * Remembers the last credentials handed out per host, so an identical pair is not returned
	 * twice for one host.
	 */
	private volatile HashMap proxyHostToCredentialsMap = new HashMap();
	
	private static ProxySettings instance = null;
	
	private static boolean hasProxySelectorClass = false;
	
	
	/* values for useProxy */
	public static final int PROXY_NONE = 0;			//	do not use a proxy
	public static final int PROXY_AUTOMATIC = 1;	//	use the proxy specified by the operating system
	public static final int PROXY_MANUAL = 2;		//	use a user specified proxy. Note that not all proxy host settings may be specified
													//	(e.g. you might only have an HTTP proxy, so you don't
													//	have to specify values for HTTPS and FTP).
	
	
	private ProxySettings() {	
		// Must be set before the default ProxySelector is read below, so the wrapped original
		// selector reports the operating system's proxies for PROXY_AUTOMATIC.
		System.setProperty("java.net.useSystemProxies", "true");		//	get proxy information from the operating system
		if (hasProxySelectorClass())
			java.net.ProxySelector.setDefault(MyProxySelector.getInstance());
		// These timeouts are JVM-wide and affect every URLConnection in the process, not only
		// paclet downloads.
		System.setProperty("sun.net.client.defaultConnectTimeout", "6000");	//	timeout in MILLISECONDS for establishing a connection with java.net.URLConnection
		System.setProperty("sun.net.client.defaultReadTimeout", "6000");		//	timeout in MILLISECONDS for reading data with java.net.URLConnection
	}
	
	/**
	 * Building the instance also installs MyProxySelector as the JVM default, so the first call
	 * changes global networking state.
	 */
	public synchronized static ProxySettings getInstance() {
		if (instance == null)
			instance = new ProxySettings();
		return instance;
	}
	
	/**
	 * Ports of 0 mean "not set" for that protocol; getProxyForHttpClient and getProxyForJavaNet
	 * then return null and the connection goes direct.
	 */
	public synchronized void setProxyInfo(int useProxy, String httpProxyHost, int httpProxyPort, String httpsProxyHost, int httpsProxyPort,
										  String ftpProxyHost, int ftpProxyPort, String socksProxyHost, int socksProxyPort) {
		this.useProxy = useProxy;
		this.httpProxyHost = httpProxyHost;
		this.httpProxyPort = httpProxyPort;
		this.httpsProxyHost = httpsProxyHost;
		this.httpsProxyPort = httpsProxyPort;
		this.ftpProxyHost = ftpProxyHost;
		this.ftpProxyPort = ftpProxyPort;
		this.socksProxyHost = socksProxyHost;
		this.socksProxyPort = socksProxyPort;
	}
	
	synchronized int getUseProxy() { return this.useProxy; }
	
	//	may return null
	synchronized String getProxyUsername() { return this.proxyUsername; }
	public synchronized void setProxyUsername(String username) { this.proxyUsername = username; }
	
	
	//	may return null
	synchronized String getProxyPassword() { return this.proxyPassword; }
	public synchronized void setProxyPassword(String password) { this.proxyPassword = password; }
	
	
	/*
		* This method is called when responding to an authentication challenge. It may be called
		* multiple times for a single request, e.g. if the user provides incorrect credentials.
		*/
	public Credentials getCredentials(AuthScheme authscheme, String host, int port, boolean proxy) throws CredentialsNotAvailableException {
		UsernamePasswordCredentials toReturn = null;
		if (authscheme == null)
			return null;
		else if (authscheme instanceof RFC2617Scheme) {
			// Preset credentials apply only to proxy challenges; server challenges, or a proxy
			// with a missing username or password, fall through to the dialog.
			if (proxy && (getProxyUsername() != null) && (getProxyPassword() != null)) {
				//	use the preset username and password
				toReturn = new UsernamePasswordCredentials(getProxyUsername(), getProxyPassword());
			}
			else {
				//	ask the user for username and password
				KernelLink ml = StdLink.getLink();
				// The transaction request has to come before locking the link so that the kernel
				// is ready to take this evaluation from a non-main thread.
				StdLink.requestTransaction();
				synchronized(ml) {
					try {
						//	Evaluate[PacletManager`Package`passwordDialog[host, proxy]]
						ml.putFunction("EvaluatePacket", 1);
						ml.putFunction("PacletManager`Package`passwordDialog", 2);
						ml.put(host);
						ml.put(proxy);
						ml.endPacket();
						ml.waitForAnswer();
						Expr pkt = ml.getExpr();
						// Discards anything left unread in the packet so the next evaluation on
						// the shared link starts clean.
						ml.newPacket();
						
						if (pkt.listQ()) {
							//	information entered
							String username = pkt.part(1).asString();
							String password = pkt.part(2).asString();
							// An empty username or password counts as no entry, and null is
							// returned.
							if ((username.length() != 0) && (password.length() != 0))
								toReturn = new UsernamePasswordCredentials(username, password);
						}
						else if (pkt.symbolQ()){
							//	a symbol other than Null is polled until it yields a {username, password}
							//	list or the symbol $Canceled
							String s = pkt.asString();
							// Null means the dialog finished with nothing, so polling is skipped;
							// any other symbol is evaluated every 200 ms until it becomes a list
							// or $Canceled.
							boolean isDone = s.equals("Null");	//	isDone = false means unknown or not done yet; true means definitely done
							while (!isDone) {
								try {
									Thread.sleep(200);
								} catch(InterruptedException ie) {}
								
								ml.evaluate(s);
								ml.waitForAnswer();
								pkt = ml.getExpr();
								
								if (pkt.listQ()) {
									//	information entered
									String username = pkt.part(1).asString();
									String password = pkt.part(2).asString();
									// Unlike the direct-list case, empty strings are accepted
									// here.
									toReturn = new UsernamePasswordCredentials(username, password);
									isDone = true;
								}
								else if (pkt.asString().equals("$Canceled"))
									isDone = true;
							}
						}
					}
					catch (Exception ex) {
						// Any failure while talking to the kernel leaves toReturn null, so the
						// challenge is answered with no credentials.
						ml.clearError();
						ml.newPacket();
					}
				}
			}
			
			if (toReturn != null) {
				//	we don't want to return credentials if the ones provided are identical to the ones that
				//	were last stored for this host.
				UsernamePasswordCredentials upc = (UsernamePasswordCredentials)proxyHostToCredentialsMap.get(host);
				// Returning null for a repeated pair stops httpclient from retrying the same
				// rejected credentials over and over when a challenge repeats.
				if ((upc != null) && upc.equals(toReturn)) {
					toReturn = null;
				}
				else {
					proxyHostToCredentialsMap.put(host, toReturn);
				}
			}
			return toReturn;
		}
		else {
			// Only RFC 2617 (Basic/Digest) schemes are supported; others make the request fail
			// authentication.
			throw new CredentialsNotAvailableException("Unsupported proxy authentication scheme: " + authscheme.getSchemeName());
		}
	}
	
	
	//	always returns a 2-element array. First argument is host, and second argument is port (as a string). If the
	//	host is not defined (e.g. no proxy), null is returned for that element. If the port is not defined, zero is
	//	returned for that element.
	public synchronized String[] getProxyHostAndPort(String url) {
		String host = null;
		int port = 0;
		// The first returned proxy with an address wins; DIRECT entries have a null address and
		// are skipped. Any failure, such as a malformed URI, leaves host null and port 0.
		if ((getUseProxy() == ProxySettings.PROXY_AUTOMATIC) && hasProxySelectorClass()) {
			java.net.ProxySelector ps = java.net.ProxySelector.getDefault();
			try {
				List proxyList = ps.select(new java.net.URI(url));
				int len = proxyList.size();
				for (int i = 0;i < len;i++) {
					java.net.Proxy currProxy = (java.net.Proxy)proxyList.get(i);
					java.net.InetSocketAddress currIsa = (java.net.InetSocketAddress)currProxy.address();
					if (currIsa != null) {
						host = currIsa.getHostName();
						port = currIsa.getPort();
						break;
					}
				}
			}
			catch (Exception e) {
			}
		}
		else if (getUseProxy() == ProxySettings.PROXY_MANUAL) {
			//	user-specified manual proxy 
			String protocol;	//	"http", "https", or "ftp"
			//	determine the protocol of url
			int pos = url.indexOf(':');
			// With no ':' present, the URL is treated as http; protocols other than http, https
			// and ftp get no manual proxy.
			if (pos != -1)
				protocol = url.substring(0, pos).toLowerCase();
			else
				protocol = "http";
			if (protocol.equals("http")) {
				host = httpProxyHost;
				port = httpProxyPort;
			}
			else if (protocol.equals("https")) {
				host = httpsProxyHost;
				port = httpsProxyPort;
			}
			else if (protocol.equals("ftp")) {
				host = ftpProxyHost;
				port = ftpProxyPort;
			}
		}
		// The port goes back as a string, so callers parse it again; for example, {null, "0"}
		// means no proxy.
		return (new String[] {host, String.valueOf(port)});
	}
	
	
	/* 
		returns null if the proxy port is 0 or the proxy host is null
	*/
	synchronized HostConfiguration getProxyForHttpClient(String url) {
		String[] hostAndPort = getProxyHostAndPort(url);
		String host = hostAndPort[0];
		int port = Integer.parseInt(hostAndPort[1]);
		if ((port != 0) && (host != null)) {
			HostConfiguration hc = new HostConfiguration(HostConfiguration.ANY_HOST_CONFIGURATION);
			hc.setProxy(host, port);
			return hc;
		}
		return null;
	}
	
	
	/*
		returns null if the proxy port is 0 or the proxy host is null

		we do not return a Type.DIRECT proxy even though we could. We just return null in that case. 
	*/
	synchronized Object /* Proxy */ getProxyForJavaNet(String url) {
		//	only access java.net.Proxy if the ProxySelector class is available
		if (!hasProxySelectorClass())
			return null;
		else {
			String[] hostAndPort = getProxyHostAndPort(url);
			String host = hostAndPort[0];
			int port = Integer.parseInt(hostAndPort[1]);
			if ((port != 0) && (host != null)) {
				// Always an HTTP-type proxy, even for ftp URLs under manual settings.
				return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
			}
			return null;
		}
	}
	
	
	/**
	 * The lookup is cached only when it succeeds; a missing class is looked up again on every
	 * call.
	 */
	private static boolean hasProxySelectorClass() {
		if (hasProxySelectorClass)
			return true;
		try {
			Class.forName("java.net.ProxySelector");
			hasProxySelectorClass = true;
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	

	
	/**
	 * Default JVM ProxySelector that applies this class's settings to http, https, ftp and socks
	 * URIs and passes every other scheme to the selector it replaced.
	 */
	static class MyProxySelector extends java.net.ProxySelector {
		static MyProxySelector instance = null;
		java.net.ProxySelector origSelector = null;
		private final List /* Proxy */ EMPTY_LIST = new ArrayList(0);
		
		private MyProxySelector() {
			// Captures the selector that was in place before setDefault, so ordering in the
			// ProxySettings constructor matters.
			origSelector = java.net.ProxySelector.getDefault();
		}
		synchronized static java.net.ProxySelector getInstance() {
			if (instance == null)
				instance = new MyProxySelector();
			return instance;
		}
		
		public List /* Proxy */ select(java.net.URI uri) {
			//	determine the protocol of the URI
			String protocol = null;
			int pos = uri.toString().indexOf(':');
			if (pos != -1)
				protocol = uri.toString().substring(0, pos).toLowerCase();
			if ((protocol != null) && (protocol.equals("http") || protocol.equals("https") || protocol.equals("ftp") || protocol.equals("socks"))) {
				//	this protocol can go through the proxy
				int useProxy = ProxySettings.getInstance().getUseProxy();
				
				// Mode is read on every call, so changes made through setProxyInfo take effect
				// without reinstalling the selector.
				if (useProxy == ProxySettings.PROXY_AUTOMATIC) {
					//	automatic proxy settings: defer to the original default selector
					return origSelector.select(uri);
				}
				else if (useProxy == ProxySettings.PROXY_MANUAL) {
					Proxy p = (Proxy)ProxySettings.getInstance().getProxyForJavaNet(uri.toString());
					if (p != null) {
						ArrayList toReturn = new ArrayList(1);
						toReturn.add(p);
						return toReturn;
					}
				}
				// An empty list rather than DIRECT or delegation; with PROXY_NONE or an unset
				// manual proxy, the OS proxy must not be used.
				return this.EMPTY_LIST;	//	we don't want to pass this case along to the default ProxySelector
			}
			else {
				//	this protocol can NOT go through the proxy
				return origSelector.select(uri);
			}
		}
		public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, IOException ioe) {
			origSelector.connectFailed(uri, sa, ioe);
		}
	}
	
}
