package com.weltetra.remoteaccess.common;

import java.io.IOException;

/**
 * The HTTP proxy did not open the tunnel to the bridge.
 */
public class ProxyConnectionException extends IOException {

	private static final long serialVersionUID = 1L;

	public ProxyConnectionException() {
	}

	public ProxyConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
