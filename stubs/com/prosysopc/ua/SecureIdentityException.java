/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua;

/** A certificate or private key of an identity cannot be created or read. */
public class SecureIdentityException extends Exception {

	public SecureIdentityException(String message, Throwable cause) {
		super(message, cause);
	}
}
