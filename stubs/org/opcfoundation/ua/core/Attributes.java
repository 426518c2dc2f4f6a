/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/** Attribute ids of the OPC UA address space. */
public interface Attributes {
	UnsignedInteger Value = UnsignedInteger.valueOf(13);
}
