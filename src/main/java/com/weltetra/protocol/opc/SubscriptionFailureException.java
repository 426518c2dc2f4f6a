/*
 * Checked exception that wraps the failure behind a subscription problem, with or without its own
 * message.
 */
package com.weltetra.protocol.opc;

public class SubscriptionFailureException extends Exception {

	private static final long serialVersionUID = -1273596937375664426L;

	public SubscriptionFailureException(Exception e) {
		super(e);
	}

	public SubscriptionFailureException(String msg, Exception e) {
		super(msg, e);
	}
}
