/*
 * Manages a per-site key pair and self-signed certificate, protected by a password derived from
 * machine properties. init stores the algorithms, key size, validity period and site id in static
 * fields, so it must run before createVSEKeyStore, createVSEFipsDB or getNNKeyStore read them.
 * getNNKeyStore loads the store and, if loading throws, builds a new one and loads it again;
 * getKeystoreManagers and the fingerprint methods build on it. In FIPS mode, createVSEFipsDB runs
 * an external script that builds an NSS database, and createNSSConfigFile writes the PKCS11
 * settings that point at it. convertPasswordAlgorithm, also reachable through main, re-protects
 * the stored entry under a password hashed with a different digest.
 */
package com.weltetra.common.tool;

import com.weltetra.common.ISiteConstants;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;
import com.weltetra.system.SystemInfo;
import com.weltetra.system.SystemInfoFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class KeystoreManager {

	/**
	 * Read once at class load. Boolean.valueOf accepts "true" in any case, and any other value or
	 * an absent property leaves it false.
	 */
	private static boolean DEBUG = Boolean.valueOf(System.getProperty("security.debug", "false")).booleanValue();

	/**
	 * Used directly for key-pair generation. init registers a separate instance globally.
	 */
	private static final Provider PROVIDER = new BouncyCastleProvider();

	/**
	 * These four fields are set only by init. Before that they are null or zero, and the methods
	 * that read them fail or use zero.
	 */
	private static String KEY_ALGORITHM;
	private static int KEY_SIZE;
	private static String SIGNATURE_ALGORITHM;
	private static int CERTIFICATE_VALIDATION_PERIOD_IN_MONTHS;

	/**
	 * The site id is appended to each prefix, so site id 17 gives subject "CN=VSE17" and alias
	 * "VSE17".
	 */
	private static final String DN_PREFIX = "CN=VSE";
	private static final String CERTIFICATE_ALIAS_PREFIX = "VSE";
	private static final String KEYSTORE_FILE_NAME = "keystore";

	static final String SHA_1 = "SHA-1";
	static final String SHA_256 = "SHA-256";
	
	/**
	 * Shared by the subject, the alias and the machine password. convertPasswordAlgorithm also
	 * overwrites it.
	 */
	private static String siteId = null;

	/**
	 * Names the system property that overrides the 60000 ms default timeout of the NSS script.
	 */
	static final String NSS_FIPS_DB_CREATE_TIMEOUT_SYS_PARAM = "fips.db.create.timeout";
	/**
	 * These are relative parts appended to nssPath, so nssPath must end with a separator; "base/"
	 * gives "base/db/".
	 */
	final static String NSS_DB_PATH = "db" + File.separator;
	final static String NSS_CONF_PATH = "conf" + File.separator;
	final static String NSS_BIN_PATH = "bin" + File.separator;
	final static String NSS_LIB_PATH = "lib" + File.separator;
	final static String NSS_CONFIGURATION_FILE_NAME = "pkcs11.cfg";
	final static String NSS_MAIN_DB_FILE = "secmod.db";
	final static String NSS_BUILD_DB_FILE_NAME = "createKeystore.bat";
	final static String NSS_KEYSTORE_TYPE = "PKCS11";
	final static String NSS_DB_PWD_FILE_NAME = "pwd.dat";
	final static String NSS_KEY_GEN_NOISE_FILE_NAME = "noiseFile.dat";
	/**
	 * The script output must contain this text for NSS database creation to count as successful.
	 */
	final static String NSS_FIPS_MODE_COMMAND_OUTPUT = "FIPS mode enabled";
	private final static String NSS_CONFIG_PROPERTY_NAME = "name";
	private final static String NSS_CONFIG_PROPERTY_NAME_VALUE = "nss-client";
	private final static String NSS_CONFIG_PROPERTY_NSS_LIB = "nssLibraryDirectory";
	private final static String NSS_CONFIG_PROPERTY_SECMOD = "nssSecmodDirectory";
	private final static String NSS_CONFIG_PROPERTY_MODULE = "nssModule";
	private final static String NSS_CONFIG_PROPERTY_MODULE_VALUE = "fips";

	/*********************
	 * utility main for site conversion
	 * @param args
	 *********************/
	public static void main(String[] args) {
		// With fewer than four arguments nothing is converted. Any arguments beyond four are
		// ignored.
		if (args.length < 4) {
			System.out.println("Invalid number of input parameters");
			return;
		}

		// args[0] - site path
		// args[1] - site id
		// args[2] - old algorithme name
		// args[3] - new algorithme name
		convertPasswordAlgorithm(args[0], args[1], args[2], args[3]);
	}

	/**
	 * initiate security manager
	 * 
	 * @param signatureAlgorithm
	 * @param keyAlgorithm
	 * @param keySize
	 */
	public static void init(String id, String signatureAlgorithm, String keyAlgorithm, int keySize, int expiryPeriod) {
		// Registers the provider globally so that generate(privateKey, "BC") can find it by name.
		// addProvider does not add a second copy if init runs again.
		Security.addProvider(new BouncyCastleProvider());
		SIGNATURE_ALGORITHM = signatureAlgorithm;
		KEY_ALGORITHM = keyAlgorithm;
		KEY_SIZE = keySize;
		CERTIFICATE_VALIDATION_PERIOD_IN_MONTHS = expiryPeriod;
		// A different id gives a different alias and machine password than an existing store was
		// saved with.
		siteId = id;
	}

	// create needed VSE files
	static boolean createVSEFipsDB(String nssPath) {
		// The directory is emptied or created, so the script always starts from an empty database
		// directory.
		String dbDir = nssPath + NSS_DB_PATH;
		if (HandleFiles.isExists(dbDir)) {
			HandleFiles.deleteDirContent(dbDir);
		}
		else {
			HandleFiles.createDir(dbDir);
		}

		String pwdFile = nssPath + NSS_DB_PWD_FILE_NAME;
		String noiseFile = nssPath + NSS_KEY_GEN_NOISE_FILE_NAME;

		ExternalProcess externalProcess = null;
		Integer rc = null;

		// default timeout of NSS DB creation is 60 seconds
		long timeout = 60000L;
		String timeoutSystemParameter = System.getProperty(NSS_FIPS_DB_CREATE_TIMEOUT_SYS_PARAM);
		if (timeoutSystemParameter != null) {
			// The value is parsed as milliseconds, so "120000" allows two minutes. A non-numeric
			// value throws here, before the try block.
			timeout = Long.parseLong(timeoutSystemParameter);
		}

		try {
			// create a file to hold the password in cleartext
			HandleFiles.writeToFile(pwdFile, getMachinePassword(SHA_256), false, false);

			// Writes 32 random bytes for the script to use as key-generation noise.
			HandleFiles.writeToFile(new File(noiseFile), getRandomSeed(32), false);

			// create keystore by calling batch file
			List<String> command = new ArrayList<String>();
			// The script gets, in order: key size, lower-cased key algorithm, validity months,
			// quoted subject, alias, a 4-byte random serial, and the password and noise file
			// names, which resolve against nssPath as the working directory.
			command.add(nssPath + NSS_BIN_PATH + NSS_BUILD_DB_FILE_NAME);
			command.add(String.valueOf(KEY_SIZE));
			command.add(KEY_ALGORITHM.toLowerCase());
			command.add(String.valueOf(CERTIFICATE_VALIDATION_PERIOD_IN_MONTHS));
			command.add("\"" + getSubjectName() + "\"");
			command.add(getCertificateAlias());
			command.add(getSerialNumber(4).toString());
			command.add(NSS_DB_PWD_FILE_NAME);
			command.add(NSS_KEY_GEN_NOISE_FILE_NAME);
			externalProcess = new ExternalProcess(command, new File(nssPath));
			externalProcess.execute(timeout);
			// rc stays null if any earlier step throws.
			rc = externalProcess.getExitValue();
		}
		catch (NoSuchAlgorithmException e) {
			// Only this exception is caught. Any other exception also leaves rc null, and the
			// return in finally replaces that exception with false.
			Logger.ERROR("Failed to create NSS DB", e);
		}
		finally {
			// The password and noise files are removed on every path, whether creation succeeded
			// or failed.
			HandleFiles.deleteFile(pwdFile);
			HandleFiles.deleteDir(noiseFile);

			// Creation fails when there is no exit code, the exit code is nonzero, or the output
			// lacks the FIPS text. A null process passes the FIPS check, but rc is then null, so
			// the call still fails.
			if (rc == null || rc != 0 || !isEnableFipsModeSuccess(externalProcess)) {
				String str = externalProcess != null ? externalProcess.getOutput() : "";
				// Strips "-f" and the password file name from the output before logging it.
				str = str.replace("-f", "");
				str = str.replace(NSS_DB_PWD_FILE_NAME, "");
				Logger.ERROR("Error creating NSS database." + str);

				// Removes the partly built database so a later attempt starts clean.
				HandleFiles.deleteDir(nssPath + NSS_DB_PATH);
				return false;
			}
		}

		return true;
	}

	private static boolean isEnableFipsModeSuccess(ExternalProcess externalProcess) {
		// Returns true for a null process. That case only arises when rc is also null.
		if (externalProcess == null || externalProcess.getOutput().contains(NSS_FIPS_MODE_COMMAND_OUTPUT)) {
			return true;
		}
		return false;
	}

	private static byte[] getRandomSeed(int numOfBytes) throws NoSuchAlgorithmException {
		byte[] noiseFile = new byte[numOfBytes];
		// A new generator is created on each call.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.nextBytes(noiseFile);
		return noiseFile;
	}

	/**
	 * Creates a key pair and a self-signed certificate valid from now for the configured number of
	 * months. It stores them under the site alias with the machine password as both store and
	 * entry password, then saves the store. The lock is on the KeystoreManager class, while
	 * getNNKeyStore calls this method inside a lock on NNSecurityManager.class.
	 */
	@SuppressWarnings("deprecation")
	static synchronized void createVSEKeyStore() throws Exception {
		KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM, PROVIDER);
		keyGenerator.initialize(KEY_SIZE);
		KeyPair keyPair = keyGenerator.generateKeyPair();
		PublicKey publicKey = keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();

		KeyStore keyStore = KeyStore.getInstance(NNSecurityManager.getKeystoreType());
		String machinePassword = getMachinePassword(SHA_256);
		// Loading a null stream creates an empty store to fill.
		keyStore.load(null, machinePassword.toCharArray());

		X509Certificate[] chain = new X509Certificate[1];

		// create cert
		X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
		X500Principal subjectName = new X500Principal(getSubjectName());
		certGenerator.setSerialNumber(getSerialNumber(8));
		GregorianCalendar calendarDate = new GregorianCalendar();
		// Issuer and subject are the same name, and at 227 the certificate is signed with its own
		// private key, which makes it self-signed.
		certGenerator.setIssuerDN(subjectName);
		certGenerator.setNotBefore(calendarDate.getTime());
		// A period of 12 puts notAfter one calendar year after notBefore.
		calendarDate.add(Calendar.MONTH, CERTIFICATE_VALIDATION_PERIOD_IN_MONTHS);
		certGenerator.setNotAfter(calendarDate.getTime());
		certGenerator.setSubjectDN(subjectName);
		certGenerator.setPublicKey(publicKey);
		certGenerator.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
		// Adds a non-critical subject key identifier derived from the public key.
		certGenerator.addExtension(X509Extensions.SubjectKeyIdentifier, false,
				new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));

		chain[0] = certGenerator.generate(privateKey, "BC");

		KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(privateKey, chain);

		// The entry password matches the store password. getKeystoreManagers depends on this,
		// because KeyManagerFactory.init takes one password.
		keyStore.setEntry(getCertificateAlias(), entry, new KeyStore.PasswordProtection(machinePassword.toCharArray()));

		// Saved to the same path that loadNNKeyStore reads outside FIPS mode.
		NNSecurityManager.saveKeyStore(NNSecurityManager._securityPath + KEYSTORE_FILE_NAME, keyStore, machinePassword);
	}

	private static String getSubjectName() {
		return DN_PREFIX + siteId;
	}

	/**
	 * The random bytes are read as a signed value and made non-negative. Bytes FF FF FF FE read as
	 * -2 and become 2. Four bytes are used for NSS and eight for the certificate.
	 */
	private static BigInteger getSerialNumber(int numOfBytes) throws NoSuchAlgorithmException {
		byte[] serno = new byte[numOfBytes];
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(new Date().getTime());
		random.nextBytes(serno);
		return new BigInteger(serno).abs();
	}

	public static String getVSECertificateFingerprint() throws Exception {
		// Returns the SHA-1 of the DER-encoded certificate as colon-separated hex pairs: 20 bytes
		// give 59 characters.
		byte[] cert = getVSECertificate();

		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		md.update(cert);
		byte[] certDigest = md.digest();

		return getHexadecimalFormat(certDigest, ":");
	}

	public static String getHexadecimalFormat(byte[] data, String byteDelimiter) throws NoSuchAlgorithmException {
		StringBuilder sb = new StringBuilder();
		int value;
		String str;
		for (int i = 0; i < data.length; i++) {
			// Masking maps a signed byte to 0-255, so -1 becomes 255 and then "ff". A single digit
			// is padded, so 10 gives "a" and then "0a".
			value = Byte.valueOf(data[i]).intValue() & 0xff;
			str = Integer.toHexString(value);
			if (str.length() == 1) {
				str = '0' + str;
			}
			sb.append(str);

			// The delimiter goes only between bytes. A null delimiter gives unbroken hex, as the
			// machine password uses. An empty array returns "".
			if (byteDelimiter != null && i < data.length - 1) {
				sb.append(byteDelimiter);
			}
		}

		return sb.toString();
	}

	public static byte[] getVSECertificate() throws Exception {
		KeyStore nnKeyStore = getNNKeyStore();
		// A null store or a missing alias ends in a NullPointerException at getEncoded.
		X509Certificate cert = (X509Certificate) nnKeyStore.getCertificate(getCertificateAlias());
		return cert.getEncoded();
	}

	public static KeyStore getNNKeyStore() {
		KeyStore keystore = null;

		try {
			// Loading and any fallback creation happen under one lock. A thread that waits here
			// then loads the store another thread just created.
			synchronized (NNSecurityManager.class) {
				try {
					keystore = loadNNKeyStore();
					return keystore;
				}
				catch (Exception e) {
					Logger.SYSTEM("Failed to load keystore: " + e.toString() + " " + e.getMessage());
					// Any load failure, such as a missing file or a wrong password, leads to a new
					// store that replaces the saved one.
					createVSEKeyStore();
				}
			}
			// raise the "VSE keystore changed" system alarm
			CorrelationHandler.getInstance().handleSystemAlarm(2228290, true, new HashMap<>(0));
			Logger.SYSTEM("New VSE Keystore was created.");

			// This reload runs after the lock is released. The alarm above is raised only on this
			// creation path.
			keystore = loadNNKeyStore();
			return keystore;
		}
		catch (Exception e) {
			// keystore is only assigned on successful returns, so this path always returns null.
			Logger.SYSTEM("Failed to create/load keystore: " + e.toString() + " " + e.getMessage());
			return keystore;
		}
	}

	public static KeyManager[] getKeystoreManagers() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException {
		KeyStore keystore = getNNKeyStore();
		// A store that could not be loaded or created yields null instead of an exception.
		if (keystore == null) {
			return null;
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The password must match the entry password set when the store was created.
		kmf.init(keystore, getMachinePassword(SHA_256).toCharArray());
		return kmf.getKeyManagers();
	}

	private static KeyStore loadNNKeyStore() throws Exception {
		FileInputStream fileInStream = null;
		KeyStore store = null;
		try {
			store = KeyStore.getInstance(NNSecurityManager.getKeystoreType());

			// In FIPS mode the stream stays null. The store is then loaded with only the password,
			// so its contents come from the provider rather than a file.
			if (!NNSecurityManager.isFipsMode()) {
				fileInStream = new FileInputStream(NNSecurityManager._securityPath + KEYSTORE_FILE_NAME);
			}
			store.load(fileInStream, getMachinePassword(SHA_256).toCharArray());
		}
		finally {
			try {
				if (fileInStream != null)
					fileInStream.close();
			}
			catch (IOException e) {
				Logger.WARNING("failed to close input stream", e);
			}
		}

		return store;
	}

	/**
	 * Returns a message starting with "0:" on success, or "1:" followed by the exception text on
	 * failure.
	 */
	public static String convertPasswordAlgorithm(String sitePath, String siteId, String fromAlgorithm, String toAlgorithm) {
		FileInputStream fileInStream = null;
		String successMsg = null;
		String failureMsg = null;

		try {
			// Overwrites the shared siteId, which changes the alias and machine password for later
			// calls in the same JVM.
			KeystoreManager.siteId = siteId;
			// Ensures a trailing separator before the relative parts are appended.
			sitePath = HandleFiles.setLastCharFileSeparator(sitePath);

			SiteManagerFactory.getSiteManager();
			SiteManager.revertStd();

			String keystoreFullPath = sitePath + ISiteConstants.c_PTH_DATA + ISiteConstants.c_PTH_CONFIGURATION + KEYSTORE_FILE_NAME;
			String alias = getCertificateAlias();

			// Uses the platform default store type, not NNSecurityManager.getKeystoreType.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

			fileInStream = new FileInputStream(keystoreFullPath);
			char[] machineOldAlgPassword = getMachinePassword(fromAlgorithm).toCharArray();
			// The old-algorithm password opens both the store and the entry. A wrong algorithm or
			// changed machine data makes this step throw.
			keyStore.load(fileInStream, machineOldAlgPassword);

			KeyStore.Entry entry = keyStore.getEntry(alias, new KeyStore.PasswordProtection(machineOldAlgPassword));

			HandleFiles.close(fileInStream);

			String machineNewAlgPassword = getMachinePassword(toAlgorithm);
			// Puts the same entry back under the same alias, now protected by the new-algorithm
			// password, which is also passed to saveKeyStore.
			keyStore.setEntry(alias, entry, new KeyStore.PasswordProtection(machineNewAlgPassword.toCharArray()));

			NNSecurityManager.saveKeyStore(keystoreFullPath, keyStore, machineNewAlgPassword);

			successMsg = "0:Successfully converted keystore password hash algorithm.";
			System.out.println(successMsg);

			return successMsg;
		}
		catch (Exception e) {
			failureMsg = "1:Failed to convert keystore password hash algorithm: ";
			System.out.println(failureMsg);
			e.printStackTrace(System.out);

			return failureMsg + e.toString();
		}
		finally {
			HandleFiles.close(fileInStream);
		}
	}

	/**
	 * The password is the hex digest of the machine info string: SHA-256 gives 64 characters and
	 * SHA-1 gives 40. getBytes uses the platform default charset.
	 */
	static String getMachinePassword(String algorithm) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		md.update(getMachineInfoString().getBytes());
		String machinePassword = getHexadecimalFormat(md.digest(), null);

		return machinePassword;
	}

	private static String getCertificateAlias() {
		return CERTIFICATE_ALIAS_PREFIX + siteId;
	}

	/**
	 * The values are concatenated in a fixed order, and null ones are skipped with a numbered log
	 * line. A change to any value, to the order or to the site id changes the derived password,
	 * and a store saved under the old one no longer opens.
	 */
	private static String getMachineInfoString() {
		StringBuilder sisInfoStr = new StringBuilder();
		SystemInfo systemInfo = SystemInfoFactory.getSystemInfo();

		if (systemInfo.getDisplayPNPId() != null) {
			sisInfoStr.append(systemInfo.getDisplayPNPId());
		}
		else {
			Logger.SYSTEM("1. machine param found to be null");
		}

		if (systemInfo.getVolumeSerialNumber() != null) {
			sisInfoStr.append(systemInfo.getVolumeSerialNumber());
		}
		else {
			Logger.SYSTEM("2. machine param found to be null");
		}

		if (systemInfo.getOsArch() != null) {
			sisInfoStr.append(systemInfo.getOsArch());
		}
		else {
			Logger.SYSTEM("3. machine param found to be null");
		}

		if (systemInfo.getOsName() != null) {
			sisInfoStr.append(systemInfo.getOsName());
		}
		else {
			Logger.SYSTEM("4. machine param found to be null");
		}

		if (systemInfo.getSystemManufacturer() != null) {
			sisInfoStr.append(systemInfo.getSystemManufacturer());
		}
		else {
			Logger.SYSTEM("5. machine param found to be null");
		}

		if (systemInfo.getSystemModel() != null) {
			sisInfoStr.append(systemInfo.getSystemModel());
		}
		else {
			Logger.SYSTEM("6. machine param found to be null");
		}

		if (siteId != null) {
			sisInfoStr.append(siteId);
		}
		else {
			Logger.SYSTEM("7. machine param found to be null");
		}

		if (DEBUG) {
			System.out.println(new Date() + "GMIS: " + sisInfoStr.toString());
		}

		return sisInfoStr.toString();
	}

	/**
	 * create NSS configuration file
	 * @param nssPath
	 * @param fileName
	 */
	public static void createNSSConfigFile(String nssPath, String fileName) {
		// The FileWriter below replaces whatever this creates.
		HandleFiles.createFile(fileName, "", true);

		String lineSeparator = System.getProperty("line.separator");

		try {
			FileWriter cfgFile = new FileWriter(fileName);
			// Writes four key=value lines, the last without a separator. nssPath "base/" gives
			// nssLibraryDirectory=base/lib/ and nssSecmodDirectory=base/db/.
			cfgFile.write(NSS_CONFIG_PROPERTY_NAME + "=" + NSS_CONFIG_PROPERTY_NAME_VALUE + lineSeparator);
			cfgFile.write(NSS_CONFIG_PROPERTY_NSS_LIB + "=" + nssPath + NSS_LIB_PATH + lineSeparator);
			cfgFile.write(NSS_CONFIG_PROPERTY_SECMOD + "=" + nssPath + NSS_DB_PATH + lineSeparator);
			cfgFile.write(NSS_CONFIG_PROPERTY_MODULE + "=" + NSS_CONFIG_PROPERTY_MODULE_VALUE);

			cfgFile.close();
		}
		catch (IOException e) {
			// Write failures are logged and not rethrown, so callers do not learn that the file
			// may be incomplete.
			Logger.ERROR("Failed to create NSS config file", e);
		}
	}
}
