/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua.client;

import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.core.ServerState;
import org.opcfoundation.ua.core.ServerStatusDataType;

/** Told of each server status read by a connected client, of state changes, and of a shutdown the server announces. */
public interface ServerStatusListener {

	void onShutdown(UaClient uaClient, long secondsTillShutdown, LocalizedText shutdownReason);

	void onStateChange(UaClient uaClient, ServerState oldState, ServerState newState);

	void onStatusChange(UaClient uaClient, ServerStatusDataType status);
}
