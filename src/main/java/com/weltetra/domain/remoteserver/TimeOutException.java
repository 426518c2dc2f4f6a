package com.weltetra.domain.remoteserver;

/**
 * A class representing time out exception
 */
public class TimeOutException extends Exception {

	private static final long serialVersionUID = -8886553551126018688L;

	public TimeOutException () {
		
	}
	
	/**
	 * The reason becomes the message returned by getMessage().
	 */
	public TimeOutException (String reason) {
		super(reason);
	}

}
