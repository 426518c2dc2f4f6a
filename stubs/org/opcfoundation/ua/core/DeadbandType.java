/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.core;

/** Kind of deadband of a data change filter, by its OPC UA number. */
public enum DeadbandType {
	None(0), Absolute(1), Percent(2);

	private final int value;

	DeadbandType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** Null for a number that is no deadband type. */
	public static DeadbandType valueOf(int value) {
		for (DeadbandType type : values()) {
			if (type.value == value)
				return type;
		}
		return null;
	}
}
