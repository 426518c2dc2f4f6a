/*
 * Checked exception for read failures, created from a message or wrapping a cause.
 */
package com.weltetra.protocol.opc;

public class GeneralReadException extends Exception {

	private static final long serialVersionUID = 5553169945540681678L;

	GeneralReadException(String msg) {
		super(msg);
	}

	GeneralReadException(Exception e) {
		super(e);
	}
}
