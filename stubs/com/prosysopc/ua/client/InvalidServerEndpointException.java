/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.opcfoundation.ua.builtintypes.StatusCode;

/** The server offers no endpoint with the security mode asked for. */
public class InvalidServerEndpointException extends ServiceException {

	public InvalidServerEndpointException(String message) {
		super(message, new StatusCode(StatusCodes.Bad_SecurityModeRejected), null);
	}
}
