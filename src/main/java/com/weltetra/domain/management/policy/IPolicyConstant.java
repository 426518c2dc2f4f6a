/*
 * Shared names and codes for the policy XML files and the policy user interface: element and
 * attribute names, the directory holding the policy files, UI parameter keys, and integer codes
 * for actions, field matches, user groups and permissions.
 */
package com.weltetra.domain.management.policy;

import com.weltetra.common.ISiteConstants;

public interface IPolicyConstant {
	static final String c_TAG_VALUE = "V";
	static final String c_TAG_ZONE = "Z";
	static final String c_TAG_DATE = "D";


	static final String c_ATTR_ID = "ID";
	static final String c_ATTR_NAME = "name";


	static final String c_WRAPPER = "<Wrapper>";
	static final String c_CLOSE_WRAPPER = "</Wrapper>";

	static final String c_TAG_ACTION_ROOT = "ActionList";
	static final String c_TAG_ACTION = "Action";
	static final String c_TAG_ACTION_GROUP = "Group";
	static final String c_TAG_ACTION_NAME = "Name";
	static final String c_ATTR_ACTION_PERMISSION = "permission";

	static final String c_TAG_FIELD_MATCHING = "FieldMatching";
	/**
	 * Evaluates to FieldMatchingList, the root element that FieldMatchingDB writes around its
	 * entries.
	 */
	static final String c_TAG_FIELD_MATCHING_ROOT = c_TAG_FIELD_MATCHING+"List";
	static final String c_TAG_FM_VALUE = "value";

	static final String c_ATTR_FM_VALUE = "value";

	static final String c_TAG_RULE = "Rule";
	static final String c_TAG_RULE_FROM_DATE = "FD";
	static final String c_TAG_RULE_TO_DATE = "TD";
	static final String c_TAG_RULE_LAST_UPDATE = "LastUpdate";
	static final String c_TAG_RULE_USER_NAME = "UserName";
	static final String c_ATTR_RULE_ORDER = "order";
	static final String c_TAG_RULE_IS_RECURRENCE = "IsRecurrence";
	static final String c_TAG_RULE_RECURRENCE = "Recurrence";
	static final String c_TAG_RULE_RECURRENCE_DSC = "Desc";
	static final String c_TAG_RULE_DAYS = "Days";
	static final String c_TAG_RULE_START_TIME = "StartTime";
	static final String c_TAG_RULE_END_TIME = "EndTime";

	static final String c_TAG_POLICY_MANAGEMENT_ROOT = "PolicyManagementList";

	// Directory name for policy management lists, within site data dir
	static final String c_POLICY_MANAGEMENT_DIR_NAME = "PolicyManagement" + ISiteConstants.c_FILE_SEPERATOR;

	static final String c_LIST_DELIMITER_FOR_FIELD_MATCHING = "_N9_";
	static final String c_LIST_DELIMITER_FOR_ORDER = "_";


	static final String c_SSP_POLICY_MANAGEMENT = "PolicyManagement";

	static final String c_UI_KEY_NEED_TO_SAVE = "NeedToSave";
	static final String c_UI_KEY_PARAM_LIST = "Params";
	static final String c_UI_KEY_ORDER = "Order";
	static final String c_UI_KEY_SELECTED_RULE = "SelectedRule";
	static final String c_UI_KEY_NEW_ORDER_RULE = "NewOrderRule";

	static final String c_UI_KEY_ACTION_ID = "ActionID";
	static final String c_UI_KEY_PERMISSION = "PermissionValue";
	
	/**
	 * Action IDs as read from the ID attribute of Action elements; on a lite site ActionDB lists
	 * only Any, remote access, send file, get file, software distribution and site upgrade. The
	 * values 8 and 9 are not assigned here.
	 */
	static final int c_ACTION_ANY = 0;
	static final int c_ACTION_AD_HOC_COMMAND=1;
	static final int c_ACTION_FIX=2;
	static final int c_ACTION_MONITORING_DIAGNOSE=3;
	static final int c_ACTION_REMOTE_ACCESS=4;
	static final int c_ACTION_SEND_FILE=5;
	static final int c_ACTION_GET_FILE=6;
	static final int c_ACTION_SW_DISTRIBUTION=7;
	static final int c_ACTION_PL_DISTRIBUTION=10;
	static final int c_ACTION_SITE_UPGRADE=11;
	static final int c_ACTION_FILE_TRANSFER=12;
	
	/**
	 * Keys of the FieldsOfAction map: user group 6 is filled by its constructors and the others by
	 * its setters, while system type 2 and system name 3 have no setter there.
	 */
	static final int c_FIELD_MATCH_PL_NAME=1;
	static final int c_FIELD_MATCH_SYSTEM_TYPE=2;
	static final int c_FIELD_MATCH_SYSTEM_NAME=3;
	static final int c_FIELD_MATCH_DEVICE_NAME=4;
	static final int c_FIELD_MATCH_DEVICE_IP=5;
	static final int c_FIELD_MATCH_USER_GROUP=6;
	static final int c_FIELD_MATCH_USER=7;
	static final int c_FIELD_MATCH_PASSWORD=8;
	static final int c_FIELD_MATCH_PROFILE_NAME=9;
	static final int c_FIELD_MATCH_ORIGINATOR_ID=10;
	
	/**
	 * FieldsOfAction's two-argument constructor skips Any rather than storing it; Local and Remote
	 * also fill the originator type of the policy-changed alarm.
	 */
	static final String c_USER_GROUP_ANY = "Any";
	static final String c_USER_GROUP_LOCAL = "Local";
	static final String c_USER_GROUP_REMOTE = "Remote";

	/**
	 * Requires approval, 2, is what checkPermission returns when no rule suits the fields.
	 */
	static final short c_PERMISSION_FORBIDDEN=0;
	static final short c_PERMISSION_ALLOWED=1;
	static final short c_PERMISSION_REQUIRES_APPROVAL=2;

	static final String c_DEVICE_IP_FOR_LOCAL_ACTION = "127.0.0.1";
}
