/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.builtintypes;

/** Unsigned 32-bit integer. */
public final class UnsignedInteger {

	private final long value;

	private UnsignedInteger(long value) {
		this.value = value;
	}

	public static UnsignedInteger valueOf(long value) {
		if (value < 0 || value > 0xFFFFFFFFL)
			throw new IllegalArgumentException("Out of unsigned 32-bit range: " + value);
		return new UnsignedInteger(value);
	}

	public org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger toMilo() {
		return org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
