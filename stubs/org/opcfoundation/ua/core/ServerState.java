/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.core;

/** State of a server, as in its ServerStatus; Unknown when the status cannot be read. */
public enum ServerState {
	Running, Failed, NoConfiguration, Suspended, Shutdown, Test, CommunicationFault, Unknown
}
