/*
 * Pairs a permission code with a rule end date; checkPermission builds it, using requires-approval
 * and a null date when no rule matched.
 */
package com.weltetra.domain.management.policy;

import java.util.Date;

public class PermissionState {
	private short permission;
	private Date ruleEndDate;

	PermissionState(short permission, Date ruleEndDate) {
		this.permission = permission;
		this.ruleEndDate = ruleEndDate;
	}
	public Date getRuleEndDate() {
		return ruleEndDate;
	}

	public short getPermission() {
		return permission;
	}
}
