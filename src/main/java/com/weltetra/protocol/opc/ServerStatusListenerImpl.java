/*
 * Logs OPC UA server status callbacks: shutdown notices as warnings, every state change, and full
 * status details only in debug mode.
 */
package com.weltetra.protocol.opc;

import com.weltetra.logger.Logger;
import com.prosysopc.ua.client.ServerStatusListener;
import com.prosysopc.ua.client.UaClient;

import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.core.ServerState;
import org.opcfoundation.ua.core.ServerStatusDataType;

class ServerStatusListenerImpl implements ServerStatusListener {
	
	/**
	 * Read once from a system property when the class loads. Any value other than a
	 * case-insensitive true leaves it false.
	 */
	private static final boolean DEBUG =
		     Boolean.parseBoolean(System.getProperty("OPCServerStatusListener.debug", "false"));

	@Override
	public void onShutdown(UaClient uaClient, long secondsTillShutdown,
			LocalizedText shutdownReason) {
		Logger.WARNING(String.format("Server shutdown in %d. Reason: %s\n",
				secondsTillShutdown, shutdownReason.getText()));
	}

	@Override
	public void onStateChange(UaClient uaClient, ServerState oldState,
			ServerState newState) {
		Logger.LOG(String.format("ServerState changed from %s to %s\n",
				oldState, newState));
		// Entering the Unknown state also logs the server status error held by the client.
		if (newState.equals(ServerState.Unknown)) {
			Logger.ERROR(String.format("ServerStatusError: %s", uaClient.getServerStatusError()));
		}
	}

	@Override
	public void onStatusChange(UaClient uaClient,
			ServerStatusDataType status) {
		if (DEBUG) {
			Logger.LOG(String
				.format("Server status change.  Start time: %s, seconds till shutdown: %s, new state: %s\n",
					status.getStartTime().toString(), status
							.getSecondsTillShutdown().toString(), status
							.getState().toString()));
		}
	}
}
