/*
 * Shared constants: audit type codes, a fifteen-minute interval and result codes for tunnel
 * requests.
 */
package com.weltetra.domain.remoteaccess;

public interface IConstant {

	public static final short c_AUDIT_TYPE_REGULAR = 1;
	public static final short c_AUDIT_TYPE_WEB = 2;
	public static final short c_AUDIT_TYPE_3 = 3;
	
	/**
	 * 15 × 60 × 1000 = 900,000 milliseconds.
	 */
	public final long c_FIFTEEN_MINUTES = 15l * 60 * 1000;  //Time in milliseconds
	
	public final short c_ERR_CODE_SUCCESS = 0;
	public final short c_ERR_CODE_REQUEST_ALREADY_EXIST = 1;
	public final short c_ERR_CODE_FAIL_REQUEST_REMOTE_FORWARDING = 2;
	
}
