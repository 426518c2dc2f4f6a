package com.weltetra.common.tool.http;

import java.util.Hashtable;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

/**
 * The site's TLS-through-proxy socket factory: the remote access tunnel factory set from the
 * site's proxy system properties (https.proxyHost/Port and the siteServer.ProxyAuth* and
 * siteServer.NTLM.* values). Credentials are used when the caller's Proxy-Authorization header is
 * not empty.
 */
public class SSLTunnelSocketFactory extends com.weltetra.remoteaccess.common.SSLTunnelSocketFactory {

	public SSLTunnelSocketFactory(SSLSocketFactory factory, Hashtable<String, String> headers) {
		super(factory, proxyProperties(headers));
	}

	private static Properties proxyProperties(Hashtable<String, String> headers) {
		Properties sys = System.getProperties();
		Properties p = new Properties();
		p.setProperty("proxy.host", sys.getProperty("https.proxyHost", ""));
		p.setProperty("proxy.port", sys.getProperty("https.proxyPort", ""));
		String auth = (headers == null) ? null : headers.get("Proxy-Authorization");
		if (auth != null && auth.length() > 0) {
			p.setProperty("proxy.authorization.schema", sys.getProperty("siteServer.ProxyAuthScheme", ""));
			p.setProperty("proxy.username", sys.getProperty("siteServer.ProxyAuthUser", ""));
			p.setProperty("proxy.password", sys.getProperty("siteServer.ProxyAuthPass", ""));
			p.setProperty("proxy.domain", sys.getProperty("siteServer.ProxyAuthDomain", ""));
			p.setProperty("proxy.NTLM.lmRes", sys.getProperty("siteServer.NTLM.lmRes", ""));
			p.setProperty("proxy.NTLM.ntRes", sys.getProperty("siteServer.NTLM.ntRes", ""));
			p.setProperty("proxy.NTLM.msgFlags", sys.getProperty("siteServer.NTLM.msgFlags", ""));
		}
		return p;
	}
}
