/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.X509IdentityProvider;

/** The user a session is activated for: anonymous, a user name with password, or a certificate. */
public class UserIdentity {

	private final IdentityProvider identityProvider;

	public UserIdentity() {
		identityProvider = new AnonymousProvider();
	}

	public UserIdentity(String userName, String password) {
		identityProvider = new UsernameProvider(userName, password);
	}

	/** A certificate identity from a DER certificate file and a PEM private key file locked with the password. */
	public UserIdentity(File certificateFile, File privateKeyFile, String password) throws IOException, SecureIdentityException {
		X509Certificate certificate = ApplicationIdentity.readCertificate(certificateFile);
		try {
			identityProvider = new X509IdentityProvider(certificate, ApplicationIdentity.readPrivateKey(privateKeyFile, password));
		} catch (InvalidKeySpecException e) {
			throw new SecureIdentityException("No private key in " + privateKeyFile, e);
		}
	}

	public IdentityProvider getIdentityProvider() {
		return identityProvider;
	}
}
