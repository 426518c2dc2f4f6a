package com.weltetra.domain.management;

/**
 * A user type (role) of UserTypeList.xml.
 */
public class UserType {
	private String id;

	public String getId() {
		return id;
	}
}
