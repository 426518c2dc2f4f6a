/*
 * Holds five flags saying which kinds of server certificate problems a client connection may
 * accept. The flags are fixed at construction and read through getters.
 */
package com.weltetra.protocol.opc;

public class ServerAuthenticationCriteria  {

	boolean allowUntrustedCertificate;
	boolean allowInvalidCertificate;
	boolean allowUriMismatchCertificate;
	boolean allowSelfSignedCertificate;
	boolean allowNoSignatureCertificate;

	/**
	 * The parameter order differs from the field order: the self-signed flag comes second and the
	 * invalid flag third. Positional callers must follow this signature, not the field list.
	 */
	public ServerAuthenticationCriteria(boolean allowUntrustedCertificate, 
			boolean allowSelfSignedCertificate,
			boolean allowInvalidCertificate,
			boolean allowUriMismatchCertificate, 
			boolean allowNoSignatureCertificate) {

		this.allowUntrustedCertificate = allowUntrustedCertificate;		
		this.allowInvalidCertificate = allowInvalidCertificate;
		this.allowUriMismatchCertificate = allowUriMismatchCertificate;
		this.allowSelfSignedCertificate = allowSelfSignedCertificate;
		this.allowNoSignatureCertificate = allowNoSignatureCertificate;				
	}

	public boolean isAllowUntrustedCertificate() {
		return allowUntrustedCertificate;
	}


	public boolean isAllowInvalidCertificate() {
		return allowInvalidCertificate;
	}


	public boolean isAllowUriMismatchCertificate() {
		return allowUriMismatchCertificate;
	}

	boolean isAllowSelfSignedCertificate() {
		return allowSelfSignedCertificate;
	}

	boolean isAllowNoSignatureCertificate() {
		return allowNoSignatureCertificate;
	}	
}
