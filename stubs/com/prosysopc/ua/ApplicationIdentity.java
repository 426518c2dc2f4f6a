/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.opcfoundation.ua.core.ApplicationDescription;

/**
 * Application instance certificate and key pair. Kept in the keystore directory as
 * &lt;ApplicationName&gt;.der (certificate) and &lt;ApplicationName&gt;.pem (PKCS#8 private key,
 * encrypted with the keystore password).
 */
public class ApplicationIdentity {

	private static final long VALIDITY_MILLIS = 10L * 365 * 24 * 3600 * 1000;
	private static final String KEY_CIPHER = "PBEWithHmacSHA256AndAES_256";

	private final ApplicationDescription applicationDescription;
	private final X509Certificate certificate;
	private final KeyPair keyPair;

	private ApplicationIdentity(ApplicationDescription applicationDescription, X509Certificate certificate, KeyPair keyPair) {
		this.applicationDescription = applicationDescription;
		this.certificate = certificate;
		this.keyPair = keyPair;
	}

	/**
	 * Loads the identity from the directory, or creates a self-signed one there when none exists or
	 * the stored one names another application URI. An expired certificate is replaced only when
	 * renewal is enabled; otherwise it is thrown.
	 */
	public static ApplicationIdentity loadOrCreateCertificate(ApplicationDescription description, String organisation,
			String privateKeyPassword, File keystoreDirectory, boolean enableRenewal) throws CertificateNotYetValidException,
			CertificateExpiredException, InvalidKeySpecException, SecureIdentityException, IOException {
		String name = description.getApplicationName().getText();
		File certificateFile = new File(keystoreDirectory, name + ".der");
		File keyFile = new File(keystoreDirectory, name + ".pem");
		if (certificateFile.exists() && keyFile.exists()) {
			X509Certificate certificate = readCertificate(certificateFile);
			try {
				certificate.checkValidity();
				if (Objects.equals(description.getApplicationUri(), CertificateUtil.getSanUri(certificate).orElse(null))) {
					PrivateKey key = readPrivateKey(keyFile, privateKeyPassword);
					return new ApplicationIdentity(description, certificate, new KeyPair(certificate.getPublicKey(), key));
				}
			} catch (CertificateExpiredException e) {
				if (!enableRenewal)
					throw e;
			}
		}
		try {
			KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
			X509Certificate certificate = createCertificate(keyPair, name, organisation, description.getApplicationUri(),
					new Date(), new Date(System.currentTimeMillis() + VALIDITY_MILLIS));
			if (!keystoreDirectory.isDirectory() && !keystoreDirectory.mkdirs())
				throw new IOException("Cannot create " + keystoreDirectory);
			Files.write(certificateFile.toPath(), certificate.getEncoded());
			writePrivateKey(keyFile, keyPair.getPrivate(), privateKeyPassword);
			return new ApplicationIdentity(description, certificate, keyPair);
		} catch (GeneralSecurityException e) {
			throw new SecureIdentityException("Cannot create the application certificate in " + keystoreDirectory, e);
		}
	}

	/** A self-signed application instance certificate for the key pair, with the application URI as subject alternative name. */
	public static X509Certificate createCertificate(KeyPair keyPair, String commonName, String organisation, String applicationUri,
			Date notBefore, Date notAfter) throws GeneralSecurityException {
		try {
			return new SelfSignedCertificateGenerator().generateSelfSigned(keyPair, notBefore, notAfter, commonName,
					organisation == null || organisation.isEmpty() ? null : organisation, null, null, null, null, applicationUri,
					List.of(), List.of(), SelfSignedCertificateBuilder.SA_SHA256_RSA);
		} catch (Exception e) {
			throw new GeneralSecurityException("Cannot create the certificate of " + commonName, e);
		}
	}

	static X509Certificate readCertificate(File file) throws IOException {
		try {
			return CertificateUtil.decodeCertificate(Files.readAllBytes(file.toPath()));
		} catch (UaException e) {
			throw new IOException("No certificate in " + file, e);
		}
	}

	/** Reads a PEM PKCS#8 private key encrypted with the password. */
	static PrivateKey readPrivateKey(File file, String password) throws IOException, InvalidKeySpecException, SecureIdentityException {
		String pem = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		try {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
			String algorithm = info.getAlgParameters().toString();
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm)
					.generateSecret(new PBEKeySpec(password.toCharArray())), info.getAlgParameters());
			return KeyFactory.getInstance("RSA").generatePrivate(info.getKeySpec(cipher));
		} catch (InvalidKeySpecException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new SecureIdentityException("Cannot read the private key " + file + " (wrong password?)", e);
		}
	}

	private static void writePrivateKey(File file, PrivateKey key, String password) throws GeneralSecurityException, IOException {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[16];
		byte[] iv = new byte[16];
		random.nextBytes(salt);
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(KEY_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(KEY_CIPHER).generateSecret(new PBEKeySpec(password.toCharArray())),
				new PBEParameterSpec(salt, 10000, new IvParameterSpec(iv)));
		byte[] encrypted = cipher.doFinal(key.getEncoded());
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBES2");
		parameters.init(cipher.getParameters().getEncoded());
		String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
				.encodeToString(new EncryptedPrivateKeyInfo(parameters, encrypted).getEncoded());
		Files.write(file.toPath(), ("-----BEGIN ENCRYPTED PRIVATE KEY-----\n" + body + "\n-----END ENCRYPTED PRIVATE KEY-----\n")
				.getBytes(StandardCharsets.US_ASCII));
	}

	public ApplicationDescription getApplicationDescription() {
		return applicationDescription;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}
}
