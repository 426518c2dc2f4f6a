/*
 * Maps id 0 to CREDENTIALS and 1 to DIGITAL_CERTIFICATE by ordinal, and other ids to null.
 */
package com.weltetra.protocol.opc;

public enum UserIdentityType {
	CREDENTIALS,
	DIGITAL_CERTIFICATE;
	
	public static UserIdentityType getInstance(Integer id) {
		for (UserIdentityType st : UserIdentityType.values()) {
			if (st.ordinal() == id) {
				return st;
			}
		}
		return null;
	}
}
