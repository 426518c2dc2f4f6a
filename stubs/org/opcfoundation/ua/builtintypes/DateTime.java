/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.builtintypes;

import java.util.Date;

/** A point in time, kept in epoch milliseconds. */
public class DateTime {

	private final long millis;

	public DateTime(long millis) {
		this.millis = millis;
	}

	public long getTimeInMillis() {
		return millis;
	}

	@Override
	public String toString() {
		return new Date(millis).toString();
	}
}
