/*
 * Builds TLS socket factories for each vendor id and caches them. The public getSSLSocketFactory
 * returns the cached factory directly, or wraps it in an SSLTunnelSocketFactory together with the
 * request headers when the system property https.proxySet equals "true" in any letter case. Any
 * failure is rethrown as SiteException. The private overload loads a vendor's certificate store
 * only on that vendor's first request and keeps the factory in a static map until
 * clearSSLSocketFactoryCache empties it.
 */
package com.weltetra.common.tool.http;

import com.weltetra.common.SiteException;
import com.weltetra.common.tool.KeystoreManager;
import com.weltetra.common.tool.NNSecurityManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLSocketFactoryManager {

	/**
	 * Static and shared. It is read and written only inside synchronized methods of the single
	 * holder-created instance.
	 */
	private static Map<String, SSLSocketFactory> sslSocketFactoryMap = new HashMap<String, SSLSocketFactory>(1);
	
	/**
	 * Holder idiom: the JVM creates the instance when getInstance is first called.
	 */
	private static class Singleton {
		public static SSLSocketFactoryManager instance = new SSLSocketFactoryManager();
	}
	
	public static SSLSocketFactoryManager getInstance() {
		return Singleton.instance;
	}
	
	public SSLSocketFactory getSSLSocketFactory(String vendorID, Hashtable<String, String>i_headers) throws SiteException{
		
		String tunnelHost = System.getProperties().getProperty("https.proxySet");
		try {
			if ((tunnelHost != null) && (tunnelHost.equalsIgnoreCase("true"))) {
				
				// A new tunnel wrapper is built on every call, but it wraps the cached per-vendor
				// factory.
				return new SSLTunnelSocketFactory(getSSLSocketFactory(vendorID), i_headers);
			} else {
				
				return getSSLSocketFactory(vendorID);
			}
		} catch (Exception e) {
			throw new SiteException(e);
		}
	}
	
	private synchronized SSLSocketFactory getSSLSocketFactory(String vendorID)
			throws NoSuchAlgorithmException, CertificateException,
			KeyStoreException, IOException, KeyManagementException, NoSuchProviderException, UnrecoverableKeyException {
		
		// The vendor id is the cache key. This unchecked exception is caught by the public
		// overload and wrapped in SiteException.
		if(vendorID == null) {
			throw new IllegalArgumentException("Null vendor server id is not allowed");
		}
		
		SSLSocketFactory socketFactory = sslSocketFactoryMap.get(vendorID);
		
		if (socketFactory == null) {

			KeyStore store = NNSecurityManager.loadSpecificCertificateStore(vendorID);
				
			socketFactory = loadSSLSocketFactory(store);
			// Stored only after a successful load; if loading throws, nothing is cached and the
			// next call tries again.
			sslSocketFactoryMap.put(vendorID, socketFactory);
		}

		return socketFactory;
	}
	
	/**
	 * After this clears the cache, the next request for each vendor reloads its certificate store
	 * and builds a new factory.
	 */
	synchronized public void clearSSLSocketFactoryCache() {
		sslSocketFactoryMap.clear();
	}
	
	private SSLSocketFactory loadSSLSocketFactory(KeyStore store)
			throws NoSuchAlgorithmException, KeyManagementException,
			NoSuchProviderException, KeyStoreException, UnrecoverableKeyException {

		TrustManager[] trustManagers = NNSecurityManager.getTrustManagers(store);
		KeyManager[] keyManagers = KeystoreManager.getKeystoreManagers();
		
		// SSL context whose trust managers come from the vendor's certificate store
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Passing null as the random source makes the context use the default SecureRandom.
		sslContext.init(keyManagers, trustManagers, null);

		return sslContext.getSocketFactory();
	}
}
