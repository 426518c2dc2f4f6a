/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/** The ServerStatus structure a server publishes. */
public class ServerStatusDataType {

	private final org.eclipse.milo.opcua.stack.core.types.structured.ServerStatusDataType milo;

	public ServerStatusDataType(org.eclipse.milo.opcua.stack.core.types.structured.ServerStatusDataType milo) {
		this.milo = milo;
	}

	public DateTime getStartTime() {
		return milo.getStartTime() == null ? null : new DateTime(milo.getStartTime().getJavaTime());
	}

	public UnsignedInteger getSecondsTillShutdown() {
		return milo.getSecondsTillShutdown() == null ? null : UnsignedInteger.valueOf(milo.getSecondsTillShutdown().longValue());
	}

	public ServerState getState() {
		return milo.getState() == null ? ServerState.Unknown : ServerState.valueOf(milo.getState().name());
	}
}
