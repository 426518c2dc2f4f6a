/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua;

import org.opcfoundation.ua.builtintypes.StatusCode;

/** The server refused to activate a session for the user identity. */
public class SessionActivationException extends ServiceException {

	public SessionActivationException(String message, StatusCode serviceResult, Throwable cause) {
		super(message, serviceResult, cause);
	}
}
