/*
 * Checked configuration-failure exception; wrapping one copies that exception's message and keeps
 * it as cause.
 */
package com.weltetra.protocol.opc;

public class GeneralConfigurationException extends Exception {
	private static final long serialVersionUID = 3796749847000692815L;

	GeneralConfigurationException(String message) {
		super(message);
	}

	GeneralConfigurationException(Exception e) {
		super(e.getMessage(), e);
	}
}
