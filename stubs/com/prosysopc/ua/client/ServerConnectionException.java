/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua.client;

/** The client has no connection for the call. */
public class ServerConnectionException extends RuntimeException {

	public ServerConnectionException(String message) {
		super(message);
	}
}
