/*
 * Decides whether a server certificate is accepted during OPC UA validation, using the allowances
 * held in a ServerAuthenticationCriteria. onValidate looks at five checks (Signature, Trusted,
 * Validity, SelfSigned, Uri). For each check missing from the passed set, it appends a note to one
 * status message and marks the certificate rejected when the matching allowance is off. The whole
 * message is then written to the system log with the verdict.
 */
package com.weltetra.protocol.opc;

import com.weltetra.logger.Logger;
import com.prosysopc.ua.CertificateValidationListener;
import com.prosysopc.ua.PkiFileBasedCertificateValidator.CertificateCheck;
import com.prosysopc.ua.PkiFileBasedCertificateValidator.ValidationResult;

import java.util.EnumSet;

import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.transport.security.Cert;

class CertificateValidationListenerImpl implements CertificateValidationListener {
	private ServerAuthenticationCriteria serverAuthenticationCriteria;

	public CertificateValidationListenerImpl(ServerAuthenticationCriteria serverAuthenticationCriteria) {
		this.serverAuthenticationCriteria = serverAuthenticationCriteria;
	}

	@Override
	public ValidationResult onValidate(Cert certificate, ApplicationDescription applicationDescription,
			EnumSet<CertificateCheck> passedChecks) {
		// Every failed check is logged, but rejection depends on its allowance.
		boolean certificateRejected = false;
		// Notes are appended without separators, so a certificate missing Signature and Trusted
		// logs "No Signature.Not trusted." straight after the certificate text.
		StringBuilder certificateStatusMessage = new StringBuilder();
		certificateStatusMessage.append("Certificate " + certificate.toString() + "\n");

		if (!passedChecks.contains(CertificateCheck.Signature)) {
			certificateStatusMessage.append("No Signature.");
			if (!serverAuthenticationCriteria.isAllowNoSignatureCertificate())
				certificateRejected = true;
		}

		if (!passedChecks.contains(CertificateCheck.Trusted)) {
			certificateStatusMessage.append("Not trusted.");

			if (!serverAuthenticationCriteria.isAllowUntrustedCertificate())
				certificateRejected = true;
		}

		// The note carries the certificate's not-before and not-after dates so the logged window
		// can be compared with the clock.
		if (!passedChecks.contains(CertificateCheck.Validity)) {
			certificateStatusMessage.append("Not valid: " + certificate.getCertificate().getNotBefore() + " to "
					+ certificate.getCertificate().getNotAfter());

			if (!serverAuthenticationCriteria.isAllowInvalidCertificate())
				certificateRejected = true;
		}

		if (!passedChecks.contains(CertificateCheck.SelfSigned)) {
			certificateStatusMessage.append("SelfSigned: " + certificate.getCertificate().getNotBefore() + " to "
					+ certificate.getCertificate().getNotAfter());

			if (!serverAuthenticationCriteria.isAllowSelfSignedCertificate())
				certificateRejected = true;
		}

		if (!passedChecks.contains(CertificateCheck.Uri)) {
			certificateStatusMessage.append("URI does not match. Server URI: " + applicationDescription.getApplicationUri());
			
			if (!serverAuthenticationCriteria.isAllowUriMismatchCertificate())
				certificateRejected = true;
		}

		String acceptanceTestMsg = "Accepted";
		if (certificateRejected)
			acceptanceTestMsg = "Rejected";

		Logger.SYSTEM(certificateStatusMessage + " " + acceptanceTestMsg);
		// AcceptOnce accepts for this validation only. A certificate failing only allowed checks,
		// for example untrusted with allowUntrusted set, is accepted.
		return certificateRejected ? ValidationResult.Reject : ValidationResult.AcceptOnce;
	}
}
