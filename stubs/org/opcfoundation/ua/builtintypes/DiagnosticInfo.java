/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.builtintypes;

/** Diagnostics a server returns with a status; this stand-in carries only its text. */
public class DiagnosticInfo {

	private final String text;

	public DiagnosticInfo(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
