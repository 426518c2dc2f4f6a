/*
 * Carries a failure from either file transfer client together with a connection status, keeping
 * the underlying exception for message and type lookup.
 */
package com.weltetra.domain.collection.collector.client;

import com.weltetra.domain.collection.collector.tool.ConnectionException;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;

public class FTPClientException extends ConnectionException {

	private static final long serialVersionUID = -815757738692885087L;

	Exception _ftpException;
	
	/**
	 * Wraps the text in a plain Exception with status 1, so getMemberOf then reports
	 * java.lang.Exception.
	 */
	public FTPClientException(String message) {
		this(new Exception(message));
	}
	
	public FTPClientException(Exception e) {
		super(new ConnectionStatus((short) 1));
		this._ftpException = e;
	}

	public FTPClientException(Exception e, ConnectionStatus connectionStatus) {
		super(connectionStatus);
		this._ftpException = e;
	}

	public Exception getException() {
		return this._ftpException;
	}
	
	@Override
	public String getMessage() {
		// Prefers the wrapped exception's message and falls back to this exception's own only when
		// nothing was wrapped.
		if (_ftpException!=null) {
			return _ftpException.getMessage();
		}
		return super.getMessage();
	}
	
	public String getMemberOf() {
		return this._ftpException.getClass().getName();
	}
}
