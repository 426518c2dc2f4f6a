package com.weltetra.protocol.opc;

/**
 * This exception is to be thrown when a general parsing error occurs.
 *
 */
public class PropertyConfigurationException extends Exception {

	/**
	 * The message names the kind of failure, and the cause holds the original exception whose
	 * message the caller passes on.
	 */
	PropertyConfigurationException(String message, Exception e) {
		super(message, e);
	}
}
