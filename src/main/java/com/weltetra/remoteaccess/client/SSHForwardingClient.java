/*
 * Starts an SSH tunnelling client from a properties file and opens the port forwardings it lists.
 * main loads the file and an optional proxy properties file, builds the single instance kept in a
 * static field, then calls init and dispatch; init must run first because it obtains the
 * TunnelingClient that setConnectionListener, dispatch and terminate use. init connects either
 * directly with the trust store or through a proxy SSL factory, and installs a listener that
 * either exits or retries.
 */
package com.weltetra.remoteaccess.client;

import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh.SshException;
import com.weltetra.common.tool.Encrypter;
import com.weltetra.remoteaccess.common.SSLTunnelSocketFactory;
import com.weltetra.remoteaccess.gateway.ConnectionListener;
import com.weltetra.remoteaccess.gateway.TunnelingClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class SSHForwardingClient {
	private static final String c_LOG_DIRECTORY = "logs";
	private static Log log = LogFactory.getLog(SSHForwardingClient.class);
	private Properties forwardings;
	
	private TunnelingClient tunnelingClient;
	private Properties proxyProperties = null;
	
	private ConnectionListener connectionListener;
	/**
	 * Set only in main; getInstance returns null before that, and the retry listener relies on it
	 * to reach the running client.
	 */
	private static SSHForwardingClient sshClient;
	
	static synchronized SSHForwardingClient getInstance(){
		return sshClient;
	}
	
	public SSHForwardingClient(Properties properties){
		this.forwardings = properties;
	}
	
	public void setProxyProperties(Properties proxyProperties){
		this.proxyProperties = proxyProperties;
	}
	
	/**
	 * Needs init to have set tunnelingClient; the listener is also kept here so main can report a
	 * dispatch failure to it.
	 */
	public void setConnectionListener(ConnectionListener connectionListener){
		this.connectionListener = connectionListener;
		tunnelingClient.setConnectionListener(connectionListener);
	}

	public void init() throws FileNotFoundException, IOException{
		tunnelingClient = TunnelingClient.getInstance();
		String serverAddress = 
				forwardings.getProperty("server.address");
		String trustStore = forwardings.getProperty("client.truststore", "truststore");
		String trustStorePassword = Encrypter.decryptString(forwardings.getProperty("ts.authenticator"));
		SSLSocketFactory ssf = createSSLSocketFactory(trustStore, trustStorePassword);
		// Random decimal user name from 0 to 2147483646; the password below is derived from it, so
		// each run logs in with a fresh pair.
		String username = Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE));
		
		String password = Encrypter.encryptStringForLicense("S" + username + "D" +
				username);
		// ssf is null when no proxy properties were set or the factory could not be built, so the
		// trust store path and password go to the client directly.
		if (ssf == null){
			tunnelingClient.init(serverAddress, username, password, trustStore, trustStorePassword);
		}
		else {// proxy mode
			tunnelingClient.init(serverAddress, username, password, ssf);
		}
		// The exit listener is the default; it is replaced only when the retry interval parses to
		// a positive number, e.g. "5000" retries every five seconds, while the empty default, "0"
		// or non-numbers keep exiting.
		setConnectionListener(new ConnectionListenerImpl());
		String property = forwardings.getProperty("server.connection-retry-interval-ms", "");
		try {
			long interval = Long.parseLong(property);
			/* Negative numbers are not considered even count to 0 this is 
			 * deactivation scenario*/
			if (interval > 0){
				setConnectionListener(new ConnectionListenerKeepConnection(interval));
			}
		}
		catch (NumberFormatException e){
			/*ignore*/
		}
		
	}
	
	private static Properties load() throws FileNotFoundException, IOException{
		// Path comes from the sshclient.properties system property, falling back to that name in
		// the working directory; a missing file ends startup in main with exit status 1.
		File f  = new File(System.getProperty("sshclient.properties", "sshclient.properties"));
		if (!f.exists()){
			throw new RuntimeException("Cannot find sshclient.properties file!");
		}
		Properties properties = new Properties();
		FileInputStream is = new FileInputStream(f);
		properties.load(is);
		is.close();
		return properties;
	}
	
	public boolean dispatch() throws SshException, IOException, ChannelOpenException{
		boolean success = true;
		if (!tunnelingClient.openConnection()) {
			throw new IOException("Failed to log in to the 'Remote Access Bridge'");
		}
		for (int counter = 0; true; counter++){
			String forwarding = forwardings.getProperty("client.forwarding." + counter);
			if (forwarding == null) {
				if (counter == 0){
					throw new RuntimeException("No forwarding defined in client.properties file");
				}	
				break;
			}
			try {
				log.info("Processing forwarding request: " + forwarding);
				String[] tokens = forwarding.split(" ");
				String[] stringsToBind = splitAddress(tokens[1]);
				String[] stringsToConnect = splitAddress(tokens[2]);
				String type = tokens[0];
				if ("local".equalsIgnoreCase(type)){
					tunnelingClient.requestLocalForwarding(stringsToBind[0], new Integer(stringsToBind[1]),
							stringsToConnect[0], new Integer(stringsToConnect[1]));
				}
				else if ("remote".equalsIgnoreCase(type)){
					boolean b = tunnelingClient.requestRemoteForwarding(stringsToBind[0], new Integer(stringsToBind[1]),
						stringsToConnect[0], new Integer(stringsToConnect[1]));
					if (!b){
						log.error("failed to request forwarding " + forwarding);
					}
					// Only remote requests report a result; any exception, such as a malformed
					// entry or unknown type, also clears success, but later entries are still
					// tried.
					success &= b;
				}
				else{
					throw new Exception("Unknown type " + type);
				}
			}
			catch (Exception e){
				log.warn("Failed to create request for: " + forwarding, e);
				success = false;
			}
		}
		return success;
	}

	private String[] splitAddress(String address) {
		return address.split(":");
	}

	public static void main(String[] args) {
		try {
			System.setProperty("ssh.request.domain", "vendor.example");
			setLogger();	
			log.info("=========================================");
			log.info("Start the Tunneling Client (ssh client)");
			log.info("java.vm.version " + System.getProperty("java.vm.version"));
			log.info("os.name " + System.getProperty("os.name"));
			
			Thread.currentThread().setName("SSh Client");
			Properties properties = load();
			sshClient = new SSHForwardingClient(properties);
			String proxyProps = properties.getProperty("proxy.properties");
			if (proxyProps != null){
				try (FileInputStream proxyStream = new FileInputStream(proxyProps)) {
					Properties proxyProperties = new Properties();
					proxyProperties.load(proxyStream);
					sshClient.setProxyProperties(proxyProperties);
				}
				catch (IOException e){
					throw new RuntimeException("Cannot load proxy properties file " + proxyProps);
				}
			}
			sshClient.init();
		}
		catch (Exception e){
			e.printStackTrace();
			System.err.flush();
			
			log.error("Failed to execute Remote Ssh Client. ", e);
			System.exit(1);
		}
		try {
			sshClient.dispatch();
		}
		catch (Exception e){
			log.error("Failed to dispatch forwardings. ", e);
			// The listener either exits or starts the retry thread, which calls terminate and
			// dispatch again on the static instance.
			sshClient.connectionListener.connectionFailed();
		}
	}

	private static void setLogger() {
		File dir = new File(c_LOG_DIRECTORY);
		// The logs directory is relative to the working directory; failing to create it is only
		// reported, and log4j is configured from sshclient.log4j.properties there regardless.
		if (!dir.exists()){
			boolean success = dir.mkdir();
			if (!success){
				System.err.println("Failed to create logs directory");
				System.err.flush();
			}
		}
		PropertyConfigurator
		.configure("sshclient.log4j.properties");
	}

	public void terminate() {
		tunnelingClient.terminate();
	}
	
	/**
	 * Builds a factory only in proxy mode: loads the trust store with its decrypted password, puts
	 * the SunX509 trust managers from SunJSSE into an SSL context with no client keys, and wraps
	 * the result with the proxy settings.
	 */
	private SSLSocketFactory createSSLSocketFactory(String trustStore, String trustStorePassword) {
		if (proxyProperties == null){
			return null;
		}
		try {
			char[] password = trustStorePassword.toCharArray();

			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			try (FileInputStream trustStoreStream = new FileInputStream(trustStore)) {
				store.load(trustStoreStream, password);
			}

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
			tmf.init(store);
			TrustManager[] trm = tmf.getTrustManagers();

			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trm, null); 

			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			return new SSLTunnelSocketFactory(sslSocketFactory, proxyProperties);
		} catch (Exception e) {
			log.error("Failed to create proxy ssl socket", e);
			return null;
		}
	}

}
