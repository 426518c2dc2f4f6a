/*
 * Gathers the alarm constants shared by the alarm classes: short XML tag and attribute names,
 * alarm type, state and correlation codes, template file names, $-prefixed parameter keys and
 * integer ids for internal site-server alarms. It holds only fields, so classes reach them by
 * implementing it or by qualified names; SetAlarmEntity, for example, uses the tag and attribute
 * names unqualified when it builds its XML. The alarm ids are written in hexadecimal, and the
 * trailing decimal comments give the same values.
 */
package com.weltetra.domain.alarm;

import com.weltetra.common.ISiteConstants;

/**
 * The String and primitive fields set from literals are compile-time constants, so the compiler
 * copies their values into the classes that use them; changing one means recompiling those classes
 * too.
 */
public interface IAlarmsConstant {
	//-------------------
	// communication tags (server-alarm-client)
	public static final String c_TAG_ALARM = "Am";	
	/**
	 * Am is the root element of the alarm section that SetAlarmEntity.toString builds, while SA is
	 * the root of the record SetAlarmEntity.toDbXML returns, so the two outputs can be told apart
	 * by their root tag.
	 */
	public static final String c_TAG_SET_ALARM = "SA";
	public static final String c_TAG_CLEAR_ALARM = "CA";	
	public static final String c_TAG_PROBLEM_INDICATOR = "PI";
	public static final String c_TAG_TIME_FRAME = "TF";
	public static final String c_TAG_CORRELATION_TYPE = "CT";		
	public static final String c_TAG_DESCRIPTION_TEMPLETE = "DT";
	public static final String c_TAG_DESC_TMPL_EMAIL_SUBJ = "ESDT";
	public static final String c_TAG_DESC_TMPL_EMAIL_BODY = "EBDT";
	public static final String c_TAG_INDEX_LIST = "IL";	
	public static final String c_TAG_INDEX = "I";
	public static final String c_TAG_EVENT_COUNT = "Cnt";
	public static final String c_TAG_DESCRIPTION = "Dsc";
	public static final String c_TAG_ATTACHED_DATA = "AD";
	public static final String c_TAG_SSP_ALARM_NAME = "Alarms";
	public static final String c_TAG_ALARM_WRAPPER_NAME = "AlarmList";
	public static final String c_TAG_ALARM_MSG_ID = "MsgID";
	/**
	 * SetAlarmEntity.toString adds a MsgParams element holding getMsgParams().toString() as the
	 * last child, after the content its base class writes.
	 */
	public static final String c_TAG_ALARM_MSG_PARAMS = "MsgParams";
	//attributes
	public static final String c_ATTR_TYPE = "T";
	/**
	 * TID holds the alarm type id; SetAlarmEntity writes it as lowercase hex when it is zero or
	 * more, so 0X24000B becomes 24000b, and as signed decimal when it is negative, so -5 stays -5.
	 */
	public static final String c_ATTR_ALARM_TYPE_ID = "TID";
	/**
	 * SetAlarmEntity writes ARID as an empty string when the AR id is zero or negative, so in its
	 * output the attribute is present even then.
	 */
	public static final String c_ATTR_AR_ID = "ARID";
	/**
	 * SetAlarmEntity writes CDID from getDcId() with no check, so a zero id appears as 0.
	 */
	public static final String c_ATTR_DATA_COLLECTION_ID = "CDID";
	
	//-------------------
	//alarm type mask
	public static final int c_PAIR_ALARM_MASK = 0X00010000;
	//alarm type
	public static final short c_ALARM_TYPE_SINGLE = 1;
	/**
	 * getType() is compared with these codes and is written as plain decimal in the T attribute of
	 * the alarm section.
	 */
	public static final short c_ALARM_TYPE_PAIR = 2;
	//alarm state
	public static final short c_NOT_SET_ALARM = 0;
	/**
	 * The SetAlarmEntity constructor that takes explicit ids passes c_SET_ALARM (1) as the state,
	 * so those instances carry state 1; 0 marks an alarm with neither state.
	 */
	public static final short c_SET_ALARM = 1;
	public static final short c_CLEAR_ALARM = 2;
	//path
	public static final String c_ALARMS_DIR_NAME = "Alarms" + ISiteConstants.c_FILE_SEPERATOR;
	//correlation type
	public static final short c_CORRELATION_TYPE_IN_A_ROW = 1;
	/**
	 * Compared with getCorlType() in SetAlarmEntity.isCorrelationNeeded; only code 1 together with
	 * a correlation count of 1 lets a single alarm skip correlation.
	 */
	public static final short c_CORRELATION_TYPE_IN_A_TIME_FRAME = 2;
	//template files names
	public static final String EMAIL_SUBJECT_TEMPLATE_FILE_NAME = "KnowledgeAlarmEmailSubject.txt";
	/**
	 * These and the two file sharing names below are bare file names with no directory part.
	 */
	public static final String EMAIL_BODY_TEMPLATE_FILE_NAME = "KnowledgeAlarmEmailBody.txt";
	public static final String PRIVATE_FILE_SHARING_EMAIL_SUBJECT_TEMPLATE_FILE_NAME = "PrivateFileSharingEmailSubject.txt";
	public static final String PRIVATE_FILE_SHARING_EMAIL_BODY_TEMPLATE_FILE_NAME = "PrivateFileSharingEmailBody.txt";
	
	//alarm category
	public static final String c_CATEGORY_SYSTEM = "System";
	/**
	 * Categories are plain strings, so a comparison made with equals is case sensitive.
	 */
	public static final String c_CATEGORY_KNOWLEDGE = "Knowledge";
	//-------------------
	//Maximum SN lenght.
	public static final int MAX_SN_LENGTH = 1000;
	
	//-------------------
	//Common SSP params
	public static final String c_PARAM_KEY_SITE_NAME = "$site_name";
	/**
	 * Every key starts with $, but constant names and key text do not always match, e.g.
	 * c_PARAM_KEY_SITE_ID holds $site_code and c_PARAM_KEY_OS holds $oper_sys, so search for the
	 * key text when tracing a placeholder.
	 */
	public static final String c_PARAM_KEY_SITE_ID = "$site_code";
	public static final String c_PARAM_KEY_DEVICE_NAME = "$device_name";
	public static final String c_PARAM_KEY_DEVICE_IP = "$device_ip";
	public static final String c_PARAM_KEY_DEVICE_SN = "$device_sn";
	public static final String c_PARAM_KEY_DEVICES_STRING = "$devices_string";
	public static final String c_PARAM_KEY_INDEX = "$index";	
	public static final String c_PARAM_KEY_VALUE = "$value";
	public static final String c_PARAM_KEY_LAST_VALUE = "$last_value";	
	public static final String c_PARAM_KEY_SEVERITY = "$severity";
	public static final String c_PARAM_KEY_PROBLEM_DESCRIPTION = "$problem_description";
	public static final String c_PARAM_KEY_PROBLEM_DESC_TYPOS = "$problem_descritpion"; //This string is there because of a typo
	public static final String c_PARAM_KEY_PL_NAME = "$pl_name";
	public static final String c_PARAM_KEY_ORIG_USER_NAME = "$originator_user";
	public static final String c_PARAM_KEY_ORIG_USER_TYPE = "$originator_type";
	public static final String c_PARAM_KEY_ATTACH_DATA = "$attach_data";
	//OPC Params:
	public static final String c_PARAM_KEY_OPC_NODE_ID = "$node_id";
	//-------------------
	//SSP message params
	public static final String c_PARAM_KEY_OS = "$oper_sys";
	public static final String c_PARAM_KEY_JAVA_VERSION = "$java_version";
	public static final String c_PARAM_KEY_PROTOCOL = "$protocol";
	public static final String c_PARAM_KEY_USER_NAME = "$user_name";
	public static final String c_PARAM_KEY_SERVICE_CENTER = "$service_center";
	//Remote access request
	public static final String c_PARAM_KEY_SITE_LINK = "$site_link";
	//SW Distribution
	public static final String c_PARAM_KEY_TASK_TIMEOUT = "$task_timeout";
	//Generic Script (Run command, send/Get file, diagnose, fix)
	public static final String c_PARAM_KEY_ADDITIONAL_MSG = "$additional_msg";
	public static final String c_PARAM_KEY_TASK_DESCRIPTION = "$task_description";
	public static final String c_PARAM_KEY_FILE_NAME = "$file_name";
	public static final String c_PARAM_KEY_FILE_TYPE = "$file_type";
	//Service center definition change
	public static final String c_PARAM_KEY_CP_NAME = "$cp_name";
	public static final String c_PARAM_KEY_REMOTE_VSE = "$remote_vse";
	//-------------------
	//Common alarms
	//Data Base capacity
	public static final String c_PARAM_KEY_PERCENT_THRESHOLD = "$percent_threshold";
	public static final String c_PARAM_KEY_MAX_DB_SIZE = "$max_db_size";
	public static final String c_PARAM_KEY_MAX_VALUE = "$max_value";
	
	//Remote VSE definition change
	public static final String c_PARAM_KEY_REMOTE_SITE_ID = "$remote_site_id";
	
	//FileSharing Alarms
	public static final String c_PARAM_KEY_SERVICE_NAME = "$service_name";

	//Run Script by dist Type
	public static final String c_PARAM_KEY_SOFTWARE_DIST_TYPE = "$software_dist_type";
	
	//-------------------
	//Internal SiteServer Alarms
	//-------------------
	//Global
	public static final int c_SYS_ALRM_GENERAL_FAILURE = 0X200000;
	/**
	 * The ids mix series that begin 0X20, 0X22 and 0X24, and the lines are not in numeric order,
	 * e.g. 0X20000D follows 0X24000D; check a new value against the whole interface, because a
	 * duplicate int constant compiles without any error.
	 */
	public static final int c_SYS_ALRM_SERVICE_CENTER_DEFINITION_CHANGE = 0X240001;
	public static final int c_SYS_ALRM_ADD_DEVICE = 0X240002;
	public static final int c_SYS_ALRM_EDIT_DEVICE = 0X240003;
	public static final int c_SYS_ALRM_DELETE_DEVICE = 0X240004;
	public static final int c_SYS_ALRM_REMOTE_ACCESS_REQUEST_NO_VNC = 0X240005;
	public static final int c_SYS_ALRM_REMOTE_ACCESS_REQUEST_VNC = 0X240006;
	public static final int c_SYS_ALRM_DIAGNOSE_EXEC = 0X240007;
	public static final int c_SYS_ALRM_FIX_EXEC = 0X240008;
	public static final int c_SYS_ALRM_SEND_FILE_EXEC = 0X240009;
	public static final int c_SYS_ALRM_GET_FILE_EXEC = 0X24000A;
	public static final int c_SYS_ALRM_SW_DISTRIBUTION = 0X24000B; //2359307
	public static final int c_SYS_ALRM_RUN_COMMAND_REQUEST = 0X24000C;
	public static final int c_SYS_ALRM_SERVICE_CENTER_HAS_BEEN_ADDED = 0X24000D;
	public static final int c_SYS_ALRM_SITE_SERVER_IS_GOING_DOWN = 0X20000D;
	public static final int c_SYS_ALRM_SITE_SERVER_IS_STRATING = 0X20000E;
	public static final int c_SYS_ALRM_LICENSE_LIMIT_FOR_DEVICES = 0X20000F;
	public static final int c_SYS_ALRM_PROTOCOL_SETTINGS_OF_PL_HAS_CHANGED = 0X240010;
	public static final int c_SYS_ALRM_IMPORT_PRODUCT_LINE = 0X240011;
	public static final int c_SYS_ALRM_DELETE_PRODUCT_LINE = 0X240012;
	public static final int c_SYS_ALRM_CHANGE_REGISTRATION_INFO = 0X240013;
	public static final int c_SYS_ALRM_SECURITY_POLICY_HAS_CHANGED = 0X240014;
	public static final int c_SYS_ALRM_SITE_SERVER_CONFIGURATION_CHANGED = 0X240015;
	public static final int c_SYS_ALRM_EXECUTE_PROFILE = 0X240016;
	public static final int c_SYS_ALRM_DEACTIVATE_SCRIPT = 0X240017;
	public static final int c_SYS_ALRM_ABORT_PROFILE = 0X240018;
	public static final int c_SYS_ALRM_SEND_NEW_PROBLEM_REPORT = 0X240019;
	public static final int c_SYS_ALRM_SEND_PROBLEM_REPORT = 0X24001A;
	public static final int c_SYS_ALRM_EXPORT_NEW_PROBLEM_REPORT = 0X24001B;
	public static final int c_SYS_ALRM_EXPORT_PROBLEM_REPORT = 0X24001C;
	public static final int c_SYS_ALRM_DELETE_PROBLEM_REPORT = 0X24001D;
	public static final int c_SYS_ALRM_DELETE_DATA_COLLECTION = 0X24001E;
	public static final int c_SYS_ALRM_ADD_USER = 0X24001F;
	public static final int c_SYS_ALRM_EDIT_USER = 0X240020;
	public static final int c_SYS_ALRM_DELETE_USER = 0X240021;
	public static final int c_SYS_ALRM_IMPORT_FILE = 0X240022;
	public static final int c_SYS_ALRM_NEW_CERTIFICATE_ADDED = 0X240023;
	public static final int c_SYS_ALRM_CERTIFICATE_HAS_REMOVED = 0X240024;
	public static final int c_SYS_ALRM_PROXY_CONFIGURATION_HAS_CHANGED = 0X240025;
	public static final int c_SYS_ALRM_ADD_DEVICE_HOSTNAME_WARN = 0X240026;
	public static final int c_SYS_ALRM_EDIT_DEVICE_HOSTNAME_WARN = 0X240027;
	public static final int c_SYS_ALRM_REMOTE_VSE_DEFINITION_CHANGE = 0X240028;
	public static final int c_SYS_ALRM_REMOTE_VSE_DEFINITION_HAS_BEEN_ADDED = 0X240029;
	public static final int c_SYS_ALRM_REMOTE_VSE_HAS_BEEN_DELETED = 0X24002A;
	public static final int c_SYS_ALRM_SERVICE_CENTER_HAS_BEEN_DELETED = 0X24002B;
	public static final int c_SYS_ALRM_DELETE_DATA_COLLECTION_FILES = 0X24002C;
	public static final int c_SYS_ALRM_DELETE_DATA_COLLECTION_CAPACITY = 0X24002D;
	/**
	 * This name starts with an upper-case C, unlike its neighbours, so a case-sensitive search for
	 * c_SYS_ALRM_ will not find it.
	 */
	public static final int C_SYS_ALRM_DEACTIVATE_ALL_RUNNING_EXECUTIONS = 0X24002E;
	/**
	 * 0X200026 and 0X200027 end in the same digits as 0X240026 and 0X240027 but are different
	 * values, so they do not collide.
	 */
	public static final int c_SYS_ALRM_LICENSE_INVALID_OR_NOT_EXIST = 0X200026; //2097190
	public static final int c_SYS_ALRM_WRONG_JAVA_VERSION = 0X200027;

	//------------------------- Internal Profile information messages(with device id) Ids
	public static final int c_SYS_ALRM_SC_CONNECTION_LOST_UP_NR = 0X22002A; //2228266
	/**
	 * The trailing comments give each id in decimal: 0X22002B is 2228224 plus 43, which is
	 * 2228267.
	 */
	public static final int c_SYS_ALRM_FAILED_TO_CONNECT_TO_COMM_SERVER_NR_IF = 0X22002B; //2228267
	public static final int c_SYS_ALRM_FAILED_TO_SEND_DATA = 0X22002C; //2228268
	public static final int c_SYS_ALRM_FAILED_CONNECT_TO_DEVICE_SNMP = 0X22002D; //2228269
	public static final int c_SYS_ALRM_FAILED_CONNECT_TO_DEVICE_TELNET = 0X22002E; //2228270
	public static final int c_SYS_ALRM_FAILED_CONNECT_TO_DEVICE_FTP = 0X22002F; //2228271
	public static final int c_SYS_ALRM_FAILED_CONNECT_TO_DEVICE_TL1 = 0X220030; //2228272 
	//-------------------------

	public static final int c_SYS_ALRM_REMOTE_CONNECTION_IS_ESTABLISHED = 0X200031; //2097201
	public static final int c_SYS_ALRM_REMOTE_CONNECTION_IS_CLOSED = 0X200032; //2097202
	public static final int c_SYS_ALRM_CONN_WITH_TUNNELING_SERVER_HAS_FAILED = 0X200033; //2097203
	public static final int c_SYS_ALRM_SITE_SERVER_IN_DEBUG_MODE = 0X200034; //2097204
	public static final int c_SYS_ALRM_RECOVER_FILE_FROM_BACKUP = 0X200035; //2097205
	public static final int c_SYS_ALRM_RECOVER_FILE_FROM_DEFAULT = 0X200036; //2097206
	public static final int c_SYS_ALRM_DELETED_CORRUPTED_FILE = 0X200037; //2097207
	public static final int c_SYS_ALRM_SNMP_STORM = 0X200038; //2097208

	//------------------------- Internal Profile information messages(with device id) Ids
	public static final int c_SYS_ALRM_FAILED_TO_LOGIN_TO_DEVICE_TELNET = 0X220039; //2228281
	public static final int c_SYS_ALRM_FAILED_OPEN_CONNECTION_TO_DEVICE_TELNET = 0X22003A; //2228282
	public static final int c_SYS_ALRM_FAILED_TO_LOGIN_TO_DEVICE_TL1 = 0X22003B; //2228283
	public static final int c_SYS_ALRM_FAILED_OPEN_CONNECTION_TO_DEVICE_TL1 = 0X22003C; //2228284
	public static final int c_SYS_ALRM_FAILED_TO_LOGIN_TO_DEVICE_FTP = 0X22003D; //2228285
	public static final int c_SYS_ALRM_FAILED_OPEN_CONNECTION_TO_DEVICE_FTP = 0X22003F; //2228287
	public static final int c_SYS_ALRM_SET_SITE_OFFLINE = 0X220040; //2228288
	public static final int c_SYS_ALRM_SET_SITE_ONLINE = 0X220041; //2228289
	public static final int c_SYS_ALRM_CREATE_KEYSTORE = 0X220042; //2228290
	//-------------------------

	public static final int c_SYS_ALRM_REMOTE_SESSION_RECORDING_FAILURE = 0X220043; //2228291
	public static final int c_SYS_ALRM_FILE_TRANSFER_MAX_SIZE_FAILURE = 0X220044; //2228292
	public static final int c_SYS_ALRM_RESUME_ALL_AUTO_ACTIVATED = 0X220045; //2228293


	public static final int c_SYS_ALRM_ACTIVATE_SCRIPT = 0X220046;  //2228294
	public static final int c_SYS_ALRM_PROBLEM_REPORT_DB_SIZE_THRESHOLD = 0X220047; //2228295
	public static final int c_SYS_ALRM_DATA_COLLECTION_DB_SIZE_THRESHOLD = 0X220048; //2228296

	public static final int c_SYS_ALRM_REVERSE_REMOTE_ACCESS_REQUEST = 0X220049;  //2228297
	/**
	 * 0X220050 follows 0X220049, as the decimal comments show with the jump from 2228297 to
	 * 2228304; the values 0X22004A to 0X22004F between them are not declared in this interface.
	 */
	public static final int c_SYS_ALRM_REVERSE_REMOTE_ACCESS_REQUEST_CLOSED = 0X220050;  //2228304
 	public static final int c_SYS_ALRM_TRANSFER_FILE_SUCCESSFUL = 0X220051; //2228305
    public static final int c_SYS_ALRM_TRANSFER_FILE_COMMUNICATION_ERROR = 0X220052; //2228306
    
	//------------------------- Internal OPC Profile information messages(with device id) Ids
	public static final int c_SYS_ALRM_FAILED_CONNECT_TO_DEVICE_OPC = 0X220053; //2228307
	public static final int c_SYS_ALRM_FAILED_TO_LOGIN_TO_DEVICE_OPC = 0X220054; //2228308
	public static final int c_SYS_ALRM_FAILED_OPEN_CONNECTION_TO_DEVICE_OPC = 0X220055; //2228309	
	//-------------------------
	
	public static final int c_SYS_ALRM_USER_FORBIDDEN_ACTION = 0X220056; //2228310
	/**
	 * This id and the software distribution ids below use the c_SYS_ prefix without ALRM, so a
	 * search for c_SYS_ALRM_ misses them.
	 */
	public static final int c_SYS_EASY_REMOTE_ACCESS_REQUEST = 0X220057; //2228311
	
	public static final int c_SYS_SOFTWARE_DISTRIBUTION_STARTED_RUNNING = 0X220058; //2228312
	public static final int c_SYS_SOFTWARE_DISTRIBUTION_FAILED = 0X220059; //2228313
	public static final int c_SYS_SOFTWARE_DISTRIBUTION_SUCCEEDED = 0X220060;  //2228320

	public static final int c_SYS_FIPS_COMPLIANCE_MODE_FAILED = 0X220061;  //2228321

	/**
	 * These names use the spelled-out c_SYS_ALARM_ prefix rather than c_SYS_ALRM_.
	 */
	public static final int c_SYS_ALARM_FILE_UPLOADED_SUCCESSFULLY = 0X220062;  //2228322
	public static final int c_SYS_ALARM_FAILED_TO_UPLOAD_FILE = 0X220063;  //2228323
	public static final int c_SYS_ALARM_FAILED_TO_UPLOAD_FILE_UPLOADING_SIZE_EXCEEDED = 0X220064;  //2228324
	public static final int c_SYS_ALARM_FAILED_TO_UPLOAD_FILE_SIZE_SENDING_EXCEEDED = 0X220065;  //2228325

	public static final int c_SYS_ALARM_VPN_SERVER_STARTED = 0X220066;  //2228326
	public static final int c_SYS_ALARM_VPN_SERVER_FAILED_TO_START = 0X220067;  //2228327
	public static final int c_SYS_ALARM_VPN_SERVER_TERMINATED_ROUTINELY = 0X220068;  //2228328

	public static final int c_SYS_ALARM_PUBLIC_SHARED_FILE_UPLOADED = 0X220069;  //2228329
	/**
	 * As with 0X220050, the step from 0X220069 to 0X220070 leaves 0X22006A to 0X22006F undeclared
	 * here.
	 */
	public static final int c_SYS_ALARM_PUBLIC_SHARED_FILES_DELETED = 0X220070;  //2228336

}
