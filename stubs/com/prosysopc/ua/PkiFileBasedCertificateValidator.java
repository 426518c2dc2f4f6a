/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;

import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.transport.security.Cert;

/**
 * Checks server certificates against a certificate directory: DER files in &lt;dir&gt;/trusted are
 * trusted (a certificate, or the CA that signed it); a rejected certificate that is not trusted
 * is saved to &lt;dir&gt;/rejected, from where an administrator can move it to trusted. The
 * listener decides from the checks passed.
 */
public class PkiFileBasedCertificateValidator implements ClientCertificateValidator {

	/**
	 * Checks of a certificate. Signature: the signature verifies with the issuer's key (its own when
	 * self-signed, else a trusted or sent CA). SelfSigned passes for a certificate that is not
	 * self-signed. Uri: the certificate names the server's application URI.
	 */
	public enum CertificateCheck {
		Signature, Trusted, Validity, SelfSigned, Uri
	}

	public enum ValidationResult {
		Reject, AcceptOnce
	}

	private final File trustedDirectory;
	private final File rejectedDirectory;
	private CertificateValidationListener validationListener;

	public PkiFileBasedCertificateValidator(String directory) {
		trustedDirectory = new File(directory, "trusted");
		rejectedDirectory = new File(directory, "rejected");
		trustedDirectory.mkdirs();
		rejectedDirectory.mkdirs();
	}

	public void setValidationListener(CertificateValidationListener validationListener) {
		this.validationListener = validationListener;
	}

	@Override
	public void validateCertificateChain(List<X509Certificate> certificateChain) throws UaException {
		validate(certificateChain, null);
	}

	@Override
	public void validateCertificateChain(List<X509Certificate> certificateChain, String applicationUri, String... validHostNames)
			throws UaException {
		validate(certificateChain, applicationUri);
	}

	private void validate(List<X509Certificate> chain, String applicationUri) throws UaException {
		X509Certificate certificate = chain.get(0);
		List<X509Certificate> trusted = readTrusted();
		boolean selfSigned = certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal());
		X509Certificate issuer = selfSigned ? certificate : null;
		List<X509Certificate> candidates = new ArrayList<>(trusted);
		candidates.addAll(chain.subList(1, chain.size()));
		for (X509Certificate candidate : candidates) {
			if (issuer == null && candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
				issuer = candidate;
		}

		EnumSet<CertificateCheck> passed = EnumSet.noneOf(CertificateCheck.class);
		try {
			if (issuer != null) {
				certificate.verify(issuer.getPublicKey());
				passed.add(CertificateCheck.Signature);
			}
		} catch (GeneralSecurityException e) {
			// signature does not verify
		}
		if (trusted.contains(certificate) || (!selfSigned && trusted.contains(issuer)))
			passed.add(CertificateCheck.Trusted);
		try {
			certificate.checkValidity();
			passed.add(CertificateCheck.Validity);
		} catch (CertificateException e) {
			// expired or not yet valid
		}
		if (!selfSigned)
			passed.add(CertificateCheck.SelfSigned);
		if (applicationUri == null || applicationUri.equals(CertificateUtil.getSanUri(certificate).orElse(null)))
			passed.add(CertificateCheck.Uri);

		ApplicationDescription server = new ApplicationDescription();
		server.setApplicationUri(applicationUri);
		if (validationListener.onValidate(new Cert(certificate), server, passed) == ValidationResult.Reject) {
			if (!passed.contains(CertificateCheck.Trusted))
				saveRejected(certificate);
			throw new UaException(StatusCodes.Bad_SecurityChecksFailed, "Server certificate rejected, checks passed: " + passed);
		}
	}

	private List<X509Certificate> readTrusted() {
		List<X509Certificate> certificates = new ArrayList<>();
		File[] files = trustedDirectory.listFiles((dir, name) -> name.endsWith(".der"));
		for (File file : files == null ? new File[0] : files) {
			try {
				certificates.add(ApplicationIdentity.readCertificate(file));
			} catch (IOException e) {
				// not a certificate: not trusted
			}
		}
		return certificates;
	}

	private void saveRejected(X509Certificate certificate) {
		try {
			String thumbprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
			Files.write(new File(rejectedDirectory, thumbprint + ".der").toPath(), certificate.getEncoded());
		} catch (GeneralSecurityException | IOException e) {
			// the rejection stands even if the copy cannot be kept
		}
	}
}
