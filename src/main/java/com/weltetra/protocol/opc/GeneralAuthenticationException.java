/*
 * Checked exception for authentication failures, built from a message or wrapping another
 * exception.
 */
package com.weltetra.protocol.opc;

public class GeneralAuthenticationException extends Exception {
	
	GeneralAuthenticationException(String message) {
		super(message);
	}
	
	GeneralAuthenticationException(Exception e) {
		super(e);
	}

}
