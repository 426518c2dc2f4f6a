/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua;

import org.opcfoundation.ua.builtintypes.StatusCode;

/** A service call failed, or could not be made. */
public class ServiceException extends Exception {

	private final StatusCode serviceResult;

	public ServiceException(String message, StatusCode serviceResult, Throwable cause) {
		super(message, cause);
		this.serviceResult = serviceResult;
	}

	public StatusCode getServiceResult() {
		return serviceResult;
	}
}
