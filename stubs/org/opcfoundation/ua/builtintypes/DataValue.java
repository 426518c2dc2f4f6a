/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.builtintypes;

/** A value read or notified, with its status and timestamps. */
public class DataValue {

	private final org.eclipse.milo.opcua.stack.core.types.builtin.DataValue milo;

	public DataValue(org.eclipse.milo.opcua.stack.core.types.builtin.DataValue milo) {
		this.milo = milo;
	}

	public Variant getValue() {
		return new Variant(milo.getValue().getValue());
	}

	/** Null when the server gave no source timestamp. */
	public DateTime getSourceTimestamp() {
		return milo.getSourceTime() == null ? null : new DateTime(milo.getSourceTime().getJavaTime());
	}

	/** Null when the server gave no server timestamp. */
	public DateTime getServerTimestamp() {
		return milo.getServerTime() == null ? null : new DateTime(milo.getServerTime().getJavaTime());
	}
}
