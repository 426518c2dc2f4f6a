/*
 * Checked exception for connection failures, created from a message or by wrapping a cause.
 */
package com.weltetra.protocol.opc;

public class GeneralConnectionException extends Exception {

	private static final long serialVersionUID = 3796749847000692815L;

	GeneralConnectionException(String message) {
		super(message);
	}

	GeneralConnectionException(Exception e) {
		super(e);
	}
}
