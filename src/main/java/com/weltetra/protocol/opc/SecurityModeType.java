package com.weltetra.protocol.opc;

import org.opcfoundation.ua.transport.security.SecurityMode;

/**
 * Codes run from 6 down to 2 in declaration order, and lookup uses code, not ordinal.
 */
public enum SecurityModeType {
	NONE(6, SecurityMode.NONE),
	BASIC128RSA15_SIGN_ENCRYPT(5, SecurityMode.BASIC128RSA15_SIGN_ENCRYPT),
	BASIC128RSA15_SIGN(4, SecurityMode.BASIC128RSA15_SIGN),
	BASIC256_SIGN_ENCRYPT(3, SecurityMode.BASIC256_SIGN_ENCRYPT),
	BASIC256_SIGN (2, SecurityMode.BASIC256_SIGN);

	int code;
	private SecurityMode securityMode;

	private SecurityModeType(int code, SecurityMode securityMode) {
		this.code = code;
		this.securityMode = securityMode;
	}	

	/**
	 * For example, 6 gives NONE and 2 gives BASIC256_SIGN, while 0 also gives NONE through the
	 * fallback below.
	 */
	public static SecurityModeType getInstance(int id) {
		// Order/rank of security mode types corresponds to the order of "code" field.
		for (SecurityModeType st : SecurityModeType.values()) {
			if (st.code == id) {
				return st;
			}
		}
		// Codes 0, 1, 7 and 8 fall back to NONE; any other unknown code is rejected.
		if (id == 0 || id == 1 || id == 7 || id == 8) {
			return NONE;
		}
		throw new IllegalArgumentException("The Security Mode Type '" + Integer.toString(id) + "' is not supported.");
	}

	public SecurityMode getNativeUASecurityMode() {
		return securityMode;
	}
}
