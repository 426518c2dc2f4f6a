package com.weltetra.common.tool;

import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class is the CA TRUST MANAGER for the servers. At the first time of operation, it will
 * configure with the default CA TRUST STORE that is in the cacerts file, and store it in the new
 * key store file called: vendorscert. If the user wants to configure it with a new CA trust store,
 * the old one (vendorscert) should be erased to force using the default cacerts file again.
 * 
 */
public class NNSecurityManager {

	private static final String c_CA_FILE_NAME = "cacerts";

	private static final String c_NN_CA_FILE_NAME = "vendorscert";

	/**
	 * These paths are null until init runs, so the file-based store methods need init first.
	 */
	static String _securityPath = null;

	private static String _nnPath = null;

	private static String _defaultPath = null;

	private static final String c_CA_KEY_STORE_PASSWORD = "changeit";

	private static final String c_NN_KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

	private static final String c_NN_KEY_STORE_VENDOR_ID_PREFIX = "SC";

	private final static String DEFAULT_JSSE_PROVIDER = "SunJSSE";

	public static Provider nssProvider;

	private static boolean isFipsMode = false;

	/*
	 * Loads the NN trust store, where imported certificates are saved. In FIPS mode the PKCS11
	 * store is used instead of the file.
	 */
	public static KeyStore getNNTrustStore() throws IOException,
			NoSuchAlgorithmException, CertificateException, KeyStoreException {
		char[] password = c_NN_KEY_STORE_PASSWORD.toCharArray();
		FileInputStream cacerts = null;
		// In FIPS mode the store is the PKCS11 token. It is opened with a null stream and the
		// machine password; the file and the NN password are not used.
		KeyStore store = KeyStore.getInstance(getKeystoreType());

		if (isFipsMode()) {
			store.load(null, KeystoreManager.getMachinePassword("SHA-256").toCharArray());
		} else {
			cacerts = new FileInputStream(_nnPath);
			try {
				store.load(cacerts, password);
			} finally {
				cacerts.close();
			}
		}
		return store;
	}

	/*
	 * Loads the default CA trust store (cacerts).
	 */
	private static KeyStore getDefaultTrustStore() throws IOException,
			NoSuchAlgorithmException, CertificateException, KeyStoreException {
		char[] password = c_CA_KEY_STORE_PASSWORD.toCharArray();
		FileInputStream cacerts = new FileInputStream(_defaultPath);

		try {
			KeyStore store = KeyStore.getInstance(getKeystoreType());
			store.load(cacerts, password);
			return store;
		} finally {
			cacerts.close();
		}

	}

	public static TrustManager[] getTrustManagers(KeyStore store)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			KeyStoreException {

		String alg = TrustManagerFactory.getDefaultAlgorithm();

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(alg);

		tmf.init(store);

		return tmf.getTrustManagers();
	}

	public static void importCertificate(String serverId, byte[] buff,
			String originalTrustStore, String destTrustStore) throws Exception {

		X509Certificate cert = null;

		char[] password = c_NN_KEY_STORE_PASSWORD.toCharArray();
		FileInputStream cacerts = new FileInputStream(originalTrustStore);

		// loading the old NNTrustStore

		KeyStore store = KeyStore.getInstance(getKeystoreType());
		// The same password opens the source file and protects the written one. Source and
		// destination may be the same path.
		try {
			store.load(cacerts, password);
		} finally {
			cacerts.close();// closing the original NNTrustStore file
		}

		/*
		 * convert the byte array to a real certificate object
		 */
		ByteArrayInputStream stream = new ByteArrayInputStream(buff);

		CertificateFactory certFactory = CertificateFactory
				.getInstance("X.509");

		// buff must hold an X.509 certificate; only the first one in the bytes is read.
		cert = (X509Certificate) certFactory.generateCertificate(stream);

		// saving the new
		store.deleteEntry(serverId);
		store.setCertificateEntry(serverId, cert);

		FileOutputStream s = new FileOutputStream(destTrustStore);

		try {
			store.store(s, c_NN_KEY_STORE_PASSWORD.toCharArray());
		} finally {
			s.close(); // closing the new NNTrustStore
		}
	}

	/**
	 * Synchronized so concurrent read-modify-write cycles on the NN store do not overwrite each
	 * other. The four-argument overload is not synchronized.
	 */
	public synchronized static X509Certificate importCertificate(
			String serverId, byte[] buff) throws Exception {

		X509Certificate cert = null;
		KeyStore store = null;

		store = getNNTrustStore();

		ByteArrayInputStream stream = new ByteArrayInputStream(buff);

		CertificateFactory certFactory = CertificateFactory
				.getInstance("X.509");

		cert = (X509Certificate) certFactory.generateCertificate(stream);

		if (isFipsMode()) {
			// check if the certificate exist before we set it
			// this happens because in fips we have different alias
			// on each certificate
			if (store.getCertificateAlias(cert) == null) {
				store.setCertificateEntry(
						new Timestamp(System.currentTimeMillis()) + " "
								+ c_NN_KEY_STORE_VENDOR_ID_PREFIX + serverId, cert);
			}
			store.store(null, getKeyStorePassword().toCharArray());
		} else {
			store.deleteEntry(serverId);
			store.setCertificateEntry(serverId, cert);
			saveKeyStore(store, c_NN_KEY_STORE_PASSWORD);
		}
		return cert;
	}

	public synchronized static void deleteCertificate(String serverId) {

		KeyStore store = null;
		try {
			// Do not use in fips mode
			// * because in fips we have different alias on each certificate *
			if (!isFipsMode()) {
				store = getNNTrustStore();
				store.deleteEntry(serverId);
				saveKeyStore(store, c_NN_KEY_STORE_PASSWORD);
			}
			Logger.LOG("Certification: alias " + serverId + " was deleted successfully.");
		} catch (Exception e) {
			// Failures are logged and rethrown unchecked.
			Logger.ERROR("Problem in import certificate", e);
			throw new IllegalStateException("Could not delete certificate " + serverId, e);
		}
	}

	/**
	 * Loads the default cacerts trust store and adds the vendor's certificate from the NN store
	 * to it. In FIPS mode the NN store itself is returned.
	 */
	public static KeyStore loadSpecificCertificateStore(String vendorId)
			throws IOException, NoSuchAlgorithmException,
			CertificateException, KeyStoreException {

		KeyStore nnStore = getNNTrustStore();
		if (isFipsMode())
			return nnStore;

		KeyStore defaultStore = getDefaultTrustStore();

		// fetching the right certificate from our store
		X509Certificate cert = (X509Certificate) nnStore
				.getCertificate(vendorId);
		// The vendor certificate goes only into the in-memory copy of cacerts; nothing is written
		// back. An unknown vendor leaves plain cacerts trust.
		if (cert != null) {
			// saving the right certificate to default
			defaultStore.setCertificateEntry(vendorId, cert);
		}

		return defaultStore;
	}

	public static X509Certificate getVendorCertificate(String vendorId)
			throws Exception {
		KeyStore nnStore = getNNTrustStore();
		X509Certificate cert = null;

		// * because in fips we have different alias on each certificate *
		if (isFipsMode()) {
			Enumeration<String> aliases = nnStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// FIPS aliases start with a timestamp, so they are matched by suffix. The first
				// match in enumeration order wins.
				if (alias.endsWith(c_NN_KEY_STORE_VENDOR_ID_PREFIX + vendorId)) {
					cert = (X509Certificate) nnStore.getCertificate(alias);
					break;
				}
			}
		} else {
			cert = (X509Certificate) nnStore.getCertificate(vendorId);
		}

		return cert;
	}

	/**
	 * Check if the fips db file was created.
	 * 
	 * @return false - need to create a new one. true - db file exist.
	 */
	static boolean isFipsDbExist(String nssPath) {
		// Check if this is the 1st time, and the db was not created:
		String dbFile = nssPath + KeystoreManager.NSS_DB_PATH
				+ "secmod.db";
		return new File(dbFile).exists();
	}

	public static String getKeystoreType(){
		if(isFipsMode()){
			// Served by the SunPKCS11 provider that initFipsCompliance registers.
			return "PKCS11";
		}else{
			return KeyStore.getDefaultType();
		}
	}
	
	/**
	 * Return the password to the keystore manager.
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String getKeyStorePassword()
			throws NoSuchAlgorithmException {
		if (isFipsMode()) {
			return KeystoreManager.getMachinePassword("SHA-256");
		} else {
			return NNSecurityManager.c_NN_KEY_STORE_PASSWORD;
		}
	}

	static void initFipsCompliance(String nssPath, boolean isAllowSSLOnFipsFailure) {
		Provider sunJsseProvider;

		// Set before any loading so getKeystoreType returns "PKCS11" during the trial loads below.
		isFipsMode = true;
		boolean success = false;
		boolean newKeystoreCreated = false;

		try {
			// Load the NSS related native libraries:
			String libPath = nssPath + KeystoreManager.NSS_LIB_PATH;
			String[] libs = { libPath + "libnspr4", libPath + "libplc4",
					libPath + "libplds4", libPath + "nssutil3",
					libPath + "sqlite3" };
			for (String lib : libs) {
				if (SiteManagerFactory.getSiteManager().isUnix()) {
					System.load(lib + ".so");
				} else {
					System.load(lib + ".dll");
				}
			}

			// First pass: Try to create a fips db keystore.
			if (!isFipsDbExist(nssPath)) {
				// The db file does not exist yet, so create it.
				if (KeystoreManager.createVSEFipsDB(nssPath)) {
					newKeystoreCreated = true;
				} else {
					// Returning here still runs the finally block with success false, so the
					// failure alarm is raised.
					return;
				}
											
			}

			// Check if the nss configuration file is exist, and create it if needed.
			String nssConfigDir = nssPath + KeystoreManager.NSS_CONF_PATH;
			String nssConfigFile = nssConfigDir + "pkcs11.cfg";
			if (!HandleFiles.isExists(nssConfigFile)) {
				// Create the directory if need be.
				HandleFiles.createDir(nssConfigDir);

				// Create a new configuration.
				KeystoreManager.createNSSConfigFile(nssPath, nssConfigFile);
			}

			// Install the SunPKCS11 provider:
			nssProvider = Security.getProvider("SunPKCS11").configure(nssConfigFile);
			// Registered last; the KeyStore type PKCS11 loaded below comes from it.
			Security.addProvider(nssProvider);

			// Find the position of the JSSE provider, so that its replacement can be inserted
			// at the same position after the original was removed.
			int sunJssePosition = -1;
			int currentIndex = 0;
			Provider[] providers = Security.getProviders();
			for (Provider provider : providers) {
			    if (DEFAULT_JSSE_PROVIDER.equals(provider.getName())) {
			    	// insertProviderAt positions are 1-based, so array index 3 becomes position 4.
			    	sunJssePosition = currentIndex + 1;
			    	break;
			    }
			    currentIndex++;			    
			}
			
			// Sweep the old provider and install it again at its position. Java 17 has no
			// JSSE provider bound to one PKCS11 provider: the stock SunJSSE takes its key material
			// from the providers in preference order.
			sunJsseProvider = Security.getProvider(DEFAULT_JSSE_PROVIDER);
			Security.removeProvider(DEFAULT_JSSE_PROVIDER);
 			// If SunJSSE was not registered, the replacement is appended with the lowest
 			// preference.
 			if (sunJssePosition == -1) {
 				Security.addProvider(sunJsseProvider);
 			} else {
 				Security.insertProviderAt(sunJsseProvider, sunJssePosition);
 			}

			try {
				// Try to load the existing keystore, which should exist at this point.
				KeyStore mockKeystore = KeyStore.getInstance(getKeystoreType());
				// Loading with a null stream opens the token. An IOException here is taken as a
				// password mismatch.
				mockKeystore.load(null, KeystoreManager.getMachinePassword("SHA-256").toCharArray());

				// Keystore is now loaded with a password that matches what the keystore expects.
				success = true;
			} catch (IOException ee) {
				// The existing keystore could not be loaded (for example, the password did not
				// match). Attempt to create a new one and load it again.
				Logger.ERROR("Failure while trying to load FIPS keystore/truststore "
						+ "database.  It is possible that the password was "
						+ "incorrect.  Will attempt to load from a newly created "
						+ "keystore.", ee);
				if (KeystoreManager.createVSEFipsDB(nssPath)) {
					newKeystoreCreated = true;
					Logger.LOG("Successfully created FIPS keystore/truststore after a "
							+ "previous attempt to load the keystore failed.");
					Security.insertProviderAt(sunJsseProvider, sunJssePosition);
					try {
						KeyStore retryKeystore = KeyStore.getInstance(getKeystoreType());
						retryKeystore.load(null, KeystoreManager.getMachinePassword("SHA-256").toCharArray());
						success = true;
					} catch (Exception retryException) {
						// We tried to load a keystore, then failed, then created it, then failed
						// again to load it.
						Logger.ERROR("Failure while trying to load FIPS keystore/truststore "
								+ "database after having created a new keystore.", retryException);
					}
				} else {
					Logger.ERROR("Failed to create a new FIPS keystore/truststore "
							+ "after an attempt to load the existing keystore failed. "
							+ " Probably need to restart the application in order to "
							+ "delete locked files", ee);
				}
			} catch (Exception ex) {
				Logger.ERROR("Failure while trying to load FIPS keystore/truststore "
						+ "database. ");
			}
			
		} catch (Throwable t) {
			Logger.ERROR("Native code library failed to load.", t);
		} finally {
			if (success) {
				if (newKeystoreCreated)	{
					// Raise a system alarm about the newly created keystore.
					CorrelationHandler.getInstance().handleSystemAlarm(2228290, true, new HashMap<String, Object>(0));
					Logger.SYSTEM("New VSE Keystore was created.");
				}
				Logger.SYSTEM("FIPS compliance is turned on");			
			} else {
				CorrelationHandler.getInstance().handleSystemAlarm(2228321, true, new HashMap<String, Object>(0));
				// When fallback is not allowed, FIPS mode stays on after the failure, so later
				// store calls still use PKCS11.
				if (isAllowSSLOnFipsFailure) isFipsMode = false;
			}
		}

	}

	/**
	 * Initializes the trust store paths, enables FIPS compliance if requested, creates the NN
	 * key store from the default trust store if it does not exist, and installs the default
	 * hostname verifier, which hands the check on to the previous default.
	 * 
	 * @throws Exception
	 */
	public static void init(String nssPath, String securityPath, boolean isFipsComplianceEnabled, boolean isAllowSSLOnFipsFailure)
			throws Exception {
		_securityPath = securityPath;
		// Plain concatenation, so securityPath must end with a separator: "sec/" gives
		// "sec/vendorscert".
		_nnPath = _securityPath + c_NN_CA_FILE_NAME;
		_defaultPath = _securityPath + c_CA_FILE_NAME;

		// Enable FIPS compliance if requested.
		if (isFipsComplianceEnabled) initFipsCompliance(nssPath, isAllowSSLOnFipsFailure);

		// In case we are not in fips mode, check if NN keystore does exist, and create it if
		// necessary.
		if (!isFipsMode() && !HandleFiles.isExists(_nnPath)) {
			// On first run the NN store is a copy of cacerts saved under the NN password.
			KeyStore defaultKeyStore = getDefaultTrustStore();
			saveKeyStore(defaultKeyStore, c_NN_KEY_STORE_PASSWORD);
			if (!HandleFiles.isExists(_nnPath)) {
				Exception e = new Exception();
				Logger.ERROR("Could not Create the default KeyStore file", e);
				throw e;
			}
		}

		// Captured before replacement so the new verifier delegates to the previous default, not
		// to itself.
		final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HostnameVerifier hv = new HostnameVerifier() {

			@Override
			public boolean verify(String urlHostName, SSLSession session) {
				// A host passes only if the previous verifier accepts it: a certificate imported
				// into the NN store must still name the host.
				return platformVerifier != null && platformVerifier.verify(urlHostName, session);
			}
		};
		HttpsURLConnection.setDefaultHostnameVerifier(hv);

	}

	/*
	 * saving the KeyStore that passed to the function
	 */
	static void saveKeyStore(String path, KeyStore store, String password)
			throws Exception {
		// Overwrites any existing file at path.
		FileOutputStream s = new FileOutputStream(path);
		try {
			store.store(s, password.toCharArray());
		} finally {
			s.close();
		}

	}

	private static void saveKeyStore(KeyStore store, String password)
			throws Exception {
		saveKeyStore(_nnPath, store, password);

	}

	public static String getNNKeyStorePath() {
		return _nnPath;
	}

	public static boolean isFipsMode() {
		return isFipsMode;
	}

}
