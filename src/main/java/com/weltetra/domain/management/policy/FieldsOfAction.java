/*
 * Holds an action ID and a map from field-match IDs to string values that describe a request,
 * which rules are checked against. The constructors set the user group entry: the two-argument one
 * stores the given group unless it equals Any, leaving it absent, and the one-argument one always
 * stores Remote. The setters add the other fields, and clone copies the map so that setters called
 * on the copy leave the original unchanged.
 */
package com.weltetra.domain.management.policy;

import java.util.HashMap;

/**
 * Represents the different fields that make up an action object
 * Containing the fields of an action, in order to check if an
 * action is suitable.
 */
public class FieldsOfAction implements IPolicyConstant, Cloneable {
	private int _actionID;
	private 	HashMap _fields;

	public FieldsOfAction(int actionID, String userGroup) {
		_actionID = actionID;
		_fields = new HashMap(10);
		if (!c_USER_GROUP_ANY.equals(userGroup) )
			_fields.put(new Integer(c_FIELD_MATCH_USER_GROUP), userGroup);

	}
	
	public FieldsOfAction(int actionID) {
		_actionID = actionID;
		_fields = new HashMap(10);
		_fields.put(new Integer(c_FIELD_MATCH_USER_GROUP), c_USER_GROUP_REMOTE);
	}

	protected String getFieldMatch(int fieldMatchID) {
		Object fieldValue = _fields.get(new Integer(fieldMatchID));
		// Returns null for a field that was never set; only Strings are stored, by the
		// constructors and setters.
		return fieldValue==null?null:(String)fieldValue ;
	}

	public Object clone() throws CloneNotSupportedException {
		FieldsOfAction foa = (FieldsOfAction)super.clone();
		foa._fields = (HashMap)_fields.clone();
		return foa;
	}
	
	protected int getActionID() { return _actionID; }

	/**
	 * The originator name is the user name field, so it stays null until setUserName is called.
	 */
	public String getOriginatorName() { return (String)_fields.get(new Integer(c_FIELD_MATCH_USER)); }

	public String getOriginatorType() { return (String)_fields.get(new Integer(c_FIELD_MATCH_USER_GROUP)); }

	public void setUserName(String user) {
		_fields.put(new Integer(c_FIELD_MATCH_USER), user);
	}

	public void setUserPassword(String password) {
		_fields.put(new Integer(c_FIELD_MATCH_PASSWORD), password);
	}

	public void setPLName(String plName) {
		_fields.put(new Integer(c_FIELD_MATCH_PL_NAME), plName);
	}

	public void setDeviceName(String deviceName) {
		_fields.put(new Integer(c_FIELD_MATCH_DEVICE_NAME), deviceName);
	}

	public void setDeviceIP(String deviceIP) {
		_fields.put(new Integer(c_FIELD_MATCH_DEVICE_IP), deviceIP);
	}

	public void setProfileName(String profileName) {
		_fields.put(new Integer(c_FIELD_MATCH_PROFILE_NAME), profileName);
	}

	public void setOriginatorId(String originatorId) {
		_fields.put(new Integer(c_FIELD_MATCH_ORIGINATOR_ID), originatorId);
	}

}
