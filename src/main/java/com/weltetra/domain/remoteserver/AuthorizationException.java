package com.weltetra.domain.remoteserver;

/**
 * A request to a remote server that the site is not allowed to make.
 */
public class AuthorizationException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthorizationException() {
	}

	public AuthorizationException(String message) {
		super(message);
	}

	public AuthorizationException(Throwable cause) {
		super(cause);
	}

	public AuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
