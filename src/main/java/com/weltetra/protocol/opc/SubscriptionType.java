/*
 * Maps integer ids to subscription kinds by ordinal: 0 gives DATA_CHANGE, 1 gives EVENT, and any
 * other id gives null.
 */
package com.weltetra.protocol.opc;

public enum SubscriptionType {
	DATA_CHANGE,
	EVENT;
	
	public String getName() {
		return name();
	}

	public static SubscriptionType getInstance(Integer id) {
		for (SubscriptionType st : SubscriptionType.values()) {
			if (st.ordinal() == id) {
				return st;
			}
		}
		
		return null;
	}
}
