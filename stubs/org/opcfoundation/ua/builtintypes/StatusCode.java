/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.builtintypes;

import org.eclipse.milo.opcua.stack.core.StatusCodes;

/** Result code of a service or an operation. */
public class StatusCode {

	private final org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode milo;

	public StatusCode(long value) {
		this.milo = new org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode(value);
	}

	public boolean isGood() {
		return milo.isGood();
	}

	/** Name and description of the code, e.g. "Bad_NodeIdUnknown: The node id refers to a node that does not exist ...". */
	public String getDescription() {
		return StatusCodes.lookup(milo.getValue()).map(s -> s[0] + ": " + s[1])
				.orElse(String.format("0x%08X", milo.getValue()));
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
