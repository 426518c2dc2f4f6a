/*
 * Subtype of AuthorizationException for offline mode; its constructors pass message and cause
 * straight to the superclass. The public constant supplies a standard message text.
 */
package com.weltetra.domain.remoteserver;

public class OfflineModeException extends AuthorizationException {
	public static final String OFFLINE_MODE_SEND_EXCEPTION_MESSAGE = "Message cannot be sent in offline mode.";
	
	private static final long serialVersionUID = 1888870692504738794L;

	public OfflineModeException() {
	}

	public OfflineModeException(String message) {
		super(message);
	}

	public OfflineModeException(Throwable cause) {
		super(cause);
	}

	public OfflineModeException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
