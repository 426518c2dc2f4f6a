/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua;

import org.opcfoundation.ua.builtintypes.DiagnosticInfo;
import org.opcfoundation.ua.builtintypes.StatusCode;

/** An operation of a service returned a bad status. */
public class StatusException extends Exception {

	private final StatusCode statusCode;

	public StatusException(String message, StatusCode statusCode) {
		super(message + ": " + statusCode);
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public DiagnosticInfo getDiagnosticInfo() {
		return new DiagnosticInfo(getMessage());
	}
}
