package com.weltetra.install;

/**
 * Exception raised by the update process, carrying an error code and its message parameters.
 * 
 */
public class UpdateException extends Exception {
	/**
	 *  This constant represent the serial version UID for the class.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 *  This member variable contains the errorMsgID which a number of error code
	 */
	private short errorMsgID;
	/**
	 * This member variable contains the error messages parameter
	 */
	private Object[] msgParams = new Object[0];
	/**
	 * This member variable contains the throwable instance
	 */
	private Throwable throwable;

	/**
	 * Constructor of the class
	 * @param errorMsgID
	 * @param msgParams
	 * @param throwable
	 */
	public UpdateException(short errorMsgID, Object[] msgParams,
			Throwable throwable) {
		// Passing null replaces the empty-array default.
		this.errorMsgID = errorMsgID;
		this.msgParams = msgParams;
		// Not handed to Exception as its cause, so getCause() stays null. Use getThrowable().
		this.throwable = throwable;
	}

	/**
	 * Constructor of the class
	 * @param errorMsgID
	 * @param msgParams
	 */
	public UpdateException(short errorMsgID, Object[] msgParams) {
		// throwable stays null with this constructor.
		this.errorMsgID = errorMsgID;
		this.msgParams = msgParams;
	}

	/**
	 * Returns the error number for the exception
	 * @return short
	 */
	short getErrorMsgID() {
		return errorMsgID;
	}

	/**
	 * Returns the parameters for the exception
	 * @return Object[]
	 */
	Object[] getMsgParams() {
		return msgParams;
	}

	/**
	 * Returns the instance of the Throwable exception
	 * @return Throwable
	 */
	Throwable getThrowable() {
		return throwable;
	}
}
