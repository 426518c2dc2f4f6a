/*
 * Declares compile-time constants only: one int, 512, named as the maximum UI message length, and
 * a long run of message codes, each a String holding a decimal number. The codes are grouped under
 * heading comments by feature area, such as devices and platforms, site administration,
 * information discovery, remote servers, reports, tasks and imports. Some groups are marked in
 * their own comments as internal and not for the UI. The interface holds no state and no
 * behaviour: a class either implements it to inherit the names or refers to them through the
 * interface name.
 */
package com.weltetra.common;

/**  It is an interface holding all CONSTANTS for application messages
  *  presentation on GUI browser pages.
  *  
 */
public interface IMessageConstants{

	/*************************************************************
	* General constants.
	**************************************************************/
	public static final int MAX_UI_MSG_LENGTH = 512;

	/*************************************************************
	* Application string messages codes.
	**************************************************************/
		public static final String c_MSG_ERROR_RETRIEVING_PAGE                 = "1";
		/**
		 * Codes in this opening run are not consecutive. No constant in the interface uses "4" or
		 * "8", and "6" is defined further down under the platform heading. Where a constant sits
		 * in the file says nothing about its value, so check every section before reusing a
		 * number.
		 */
		public static final String c_MSG_UNKNOWN_PL                            = "2";
		public static final String c_MSG_UNKNOWN_MDL_VER                       = "3";
		public static final String c_MSG_DEVICE_LIST                           = "5";
		/**
		 * Every value is a String, not an int. Callers must compare codes with equals, because ==
		 * only holds for the same interned literal and not for a code read back from a request or
		 * file. To get a number, parse it; for example, Integer.parseInt("7") gives 7.
		 */
		public static final String c_MSG_BUILD_FAILURE                         = "7";
		public static final String c_MSG_INVALID_DEV                           = "9";
		/**
		 * Sorting codes as strings does not give numeric order. "10" sorts before "9" because '1'
		 * comes before '9', so any ordered listing of these codes must parse them to numbers
		 * first.
		 */
		public static final String c_MSG_REMOVE_SUCCESS_1                      = "10";
		public static final String c_MSG_REMOVE_UNKNOWN                        = "11";
		public static final String c_MSG_ADD_SUCCESS                           = "12";
		public static final String c_MSG_ADD_SUCCESS_SN_CHANGED                = "13";
		/**
		 * This success variant takes "14", and the next add code jumps to "17". Neither "15" nor
		 * "16" is used anywhere in the interface, so both are free for new codes.
		 */
		public static final String c_MSG_ADD_SUCCESS_SN_BY_SITE_FAIL_AUTO      = "14";
		public static final String c_MSG_ADD_SUCCESS_BUT_AUTO_SN_FAIL          = "17";
		public static final String c_MSG_ADD_SUCCESS_GENERAL                   = "18";
		public static final String c_MSG_ADD_AMBIGUOUS                         = "19";
		/**
		 * "61" is listed with the add codes although its value lies past "59" and the platform
		 * codes. Grouping follows the action the code belongs to, not its number.
		 */
		public static final String c_MSG_ADD_INVALID_SN                        = "61";
		/**
		 * The _1, _2 and _3 suffixes mark three separate codes, "26" to "28", under one edit
		 * action. The interface attaches no condition to choosing among them.
		 */
		public static final String c_MSG_EDIT_SUCCESS_1                        = "26";
		public static final String c_MSG_EDIT_SUCCESS_2                        = "27";
		public static final String c_MSG_EDIT_SUCCESS_3                        = "28";
		/**
		 * The edit failure for an unknown device is "56", far from the "26"–"28" edit successes.
		 * Codes for one action are spread across the numeric range.
		 */
		public static final String c_MSG_EDIT_UNKNOWN_DEV                      = "56";
		/**
		 * Three separate uniqueness codes, "20", "21" and "22", cover an IP clash, a name clash
		 * and both at once. A combined clash therefore has a single code of its own rather than
		 * two codes reported together.
		 */
		public static final String c_MSG_UNIQUE_IP_DUPLICITY                   = "20";
		public static final String c_MSG_UNIQUE_NAME_DUPLICITY                 = "21";
		public static final String c_MSG_UNIQUE_IP_NAME_DUPLICITY              = "22";
		/**
		 * The constant is spelled INVALID_ADDRESS and the one below ADV_SETS_INVAILD. Identifiers
		 * are referenced by exact spelling, so renaming one means changing every place that uses
		 * it.
		 */
		public static final String c_MSG_INVALID_ADDRESS		        = "23";
		public static final String c_MSG_ADV_SETS_INVAILD                      = "24";
		/**
		 * This value lies in the 3100 range, far from its neighbours here. The action request
		 * block at the end uses "3100" to "3107" and then "3109", so "3108" is already taken by
		 * this constant and a new 3100-range code must avoid it.
		 */
		public static final String c_MSG_DEVICE_LIST_BY_PL                     = "3108";
		public static final String c_MSG_PROP_INVALID_DEVICE                   = "52";
		/**
		 * "52" and "53" pair an invalid-device case with an invalid-settings case for the same
		 * property action. "54" follows under a different prefix.
		 */
		public static final String c_MSG_PROP_INVALID_SETTINGS       = "53";
		public static final String c_MSG_REMOTE_UNKNOWN                        = "54";
		/**
		 * "49" and "50" give the sub list an invalid case and an unknown case. Both values are
		 * lower than the property codes listed just above them.
		 */
		public static final String c_MSG_SUB_LIST_INVALID                       = "49";
		public static final String c_MSG_SUB_LIST_UNKNOWN              = "50";
		/**
		 * Two license-limit codes keep adding a device ("58") apart from initialisation ("59").
		 */
		public static final String c_MSG_ADD_LICENSE_LIMIT              = "58";
		public static final String c_MSG_INIT_LICENSE_LIMIT                     = "59";
		/**
		 * "70" is the highest value in this device section and sits between the "69" and "71"
		 * codes listed under the platform heading.
		 */
		public static final String c_MSG_DEV_EXISTS              = "70";
		

	//Platform specific messages
		public static final String c_MSG_PL_LIST                               = "6";
		/**
		 * Although this sits under the platform heading, "25" lies numerically inside the device
		 * run above, between "24" and "26". The two sections interleave.
		 */
		public static final String c_MSG_PL_SETTINGS_FAILURE                   = "25";
		/**
		 * Platform removal has a plain success code ("32") and a separate success code for when
		 * device deletion was only partial ("31"). A caller reporting removal must pick one of the
		 * two.
		 */
		public static final String c_MSG_PL_REMOVE_SUCCESS_WITH_PARTIAL_DEVICE_DELETION = "31";
		public static final String c_MSG_PL_REMOVE_SUCCESS_1           = "32";
		public static final String c_MSG_PL_SITE_UPDATE_SUCCESS                 = "33";
		public static final String c_MSG_PL_SITE_UPDATE_FAILURE         = "34";
		/**
		 * Because these are compile-time constants, javac copies the literal into each class that
		 * uses the name. Changing a value here takes effect in a dependent class only after that
		 * class is recompiled too.
		 */
		public static final String c_MSG_IMPORT_SUCCEDDED              = "35";
		public static final String c_MSG_PL_REMOVE_UNKNOWN              = "36";
		public static final String c_MSG_PL_IMPORT_SUCCESS_UI       = "37";
		public static final String c_MSG_IMPORT_FAIL_GENERAL              = "38";
		public static final String c_MSG_NO_COM_PROTOCOLS_FOR_PL                = "39";
		public static final String c_MSG_PL_FAILED_TO_GET_LIST                  = "40";
		public static final String c_MSG_PL_IMPORT_FAIL_GENERAL          = "41";
		/**
		 * The _SC and _SIS variants of the same distribution outcome use "42" and "83". Paired
		 * codes are not adjacent, so adding a variant means picking a free number, not the next
		 * one.
		 */
		public static final String c_MSG_FILE_DISTERBUTION_SUCCESS_UI_SOURCE_SC = "42";
		public static final String c_MSG_FILE_DISTERBUTION_SUCCESS_UI_SOURCE_SIS = "83";
		public static final String c_MSG_FILE_DISTERBUTION_PARTIAL_UI = "43";
		public static final String c_MSG_FILE_DISTERBUTION_SUCCESS_WARNING = "44";
		public static final String c_MSG_FILE_DISTERBUTION_UPDATE_FAILURE_NOTIFY = "45";
		/**
		 * The zip-failure code has the same _SC and _SIS split as the success codes: "46" here and
		 * "84" further down.
		 */
		public static final String c_MSG_FILE_DISTERBUTION_ZIP_FAILURE_SOURCE_SC = "46";
		public static final String c_MSG_FILE_DISTERBUTION_IMPORT_FAILURE = "47";
		public static final String c_MSG_APP_ACK_INTERNAL_IMPORT_FAILURE = "48";
		/**
		 * The DEVICE_ name here does not match the platform heading it sits under. The value "51"
		 * lies between "50" and "52" of the device run.
		 */
		public static final String c_MSG_DEVICE_NOT_ALL_DEVICES_DELETED = "51";
		public static final String c_MSG_IMPORT_PL_FAILED = "60";
		public static final String c_MSG_DATA_FILE_IO_SOURCE_UNKOWN = "62";
		/**
		 * Import rejections for a source that is not master ("66") and for the wrong communication
		 * method ("67") are separate codes, so each cause is reported distinctly.
		 */
		public static final String c_MSG_IMPORT_FROM_NOT_MASTER = "66";
		public static final String c_MSG_IMPORT_FROM_WRONG_COMM_METHOD = "67";
		public static final String c_MSG_APP_ACK_SUCCEED_SEND_TO_VENDOR_X = "69";
		/**
		 * The application acknowledgment codes "71" to "76" form an unbroken run. "69" above also
		 * carries the APP_ACK prefix.
		 */
		public static final String c_MSG_APP_ACK_HOST_NOT_FOUND = "71";
		public static final String c_MSG_APP_ACK_TIME_OUT = "72";
		public static final String c_MSG_APP_ACK_FAILED_SEND = "73";
		public static final String c_MSG_APP_ACK_MANUAL_HOST = "74";
		public static final String c_MSG_APP_ACK_REG_SUCCESS = "75";
		public static final String c_MSG_APP_ACK_REG_FAILURE = "76";
		/**
		 * Certification has one success code and two failure codes, "80" to "82": an invalid file
		 * and no file.
		 */
		public static final String c_MSG_CERTIFICATION_SUCCEEDED         = "80";
		public static final String c_MSG_CERTIFICATION_FAILED_INVALID_FILE      = "81";
		public static final String c_MSG_CERTIFICATION_FAILED_NO_FILE           = "82";
	    /**
	     * "84" is the _SIS counterpart of "46" above. It is placed after "82" and before "85", in
	     * line with its value.
	     */
	    public static final String c_MSG_FILE_DISTERBUTION_ZIP_FAILURE_SOURCE_SIS = "84";
	    public static final String c_MSG_SC_PING_OFF_IN_OFFLINE_MODE = "85";
		
		/**
		 * "86" is the highest value under the platform heading. "87" to "99" are not used anywhere
		 * in the interface.
		 */
		public static final String c_MSG_NOTE_MESSAGE = "86";

	// ADMINISTRATION (SITE MANAGER) messages
		public static final String c_MSG_ADM_RELOGIN_USER_LANGUAGE_UPDATED = "100";
		public static final String c_MSG_ADM_DELETE_USER_SUCCESS = "101";
		/**
		 * Deleting a user has four distinct outcomes: success ("101"), no permission ("102"),
		 * deleting oneself ("103") and deleting the last admin ("104"). Each case that refuses the
		 * deletion has a code of its own.
		 */
		public static final String c_MSG_ADM_DELETE_USER_WITHOUT_PERMISSION = "102";
		public static final String c_MSG_ADM_DELETE_USER_YOURSELF = "103";
		public static final String c_MSG_ADM_DELETE_LAST_ADMIN = "104";
		public static final String c_MSG_ADM_ADD_USER_SUCCESS = "105";
		public static final String c_MSG_ADM_ADD_EXISTING_USER = "106";
		public static final String c_MSG_ADM_UPDATE_USER_SUCCESS = "107";
		/**
		 * A partial success, where the user is updated except for the type, has its own code,
		 * "108", separate from the full success code "107".
		 */
		public static final String c_MSG_ADM_UPDATE_USER_SUCCESS_EXCEPT_TYPE = "108";
		public static final String c_MSG_ADM_UPDATE_SITE_FAILED = "109";
		public static final String c_MSG_ADM_UPDATE_SITE_SUCCESS = "110";
		/**
		 * "111" is a success code qualified by a wrong mail setting. Code names in this block pair
		 * an outcome with its cause.
		 */
		public static final String c_MSG_ADM_UPDATE_SITE_SUCCESS_WRONG_MAIL = "111";
		public static final String c_MSG_ADM_EXPORT_REGISTRATION_SETTINGS_SUCCESS = "112";
		public static final String c_MSG_ADM_SEND_REGISTRATION_SETTINGS_SUCCESS = "113";
		public static final String c_MSG_ADM_SEND_REGISTRATION_SETTINGS_FAILED = "114";
		public static final String c_MSG_ADM_UPDATE_SITE_DB_PROPERTIES_SUCCESS = "115";
		public static final String c_MSG_ADM_UPDATE_SITE_DB_PROPERTIES_FAILED = "116";
		public static final String c_MSG_ADM_EXPORT_REGISTRATION_SETTINGS_FAILED = "117";
		public static final String c_MSG_ADM_DELETE_DATA_COLLECTION = "118";
		public static final String c_MSG_ADM_USER_DOES_NOT_EXIST = "119";
		public static final String c_MSG_ADM_ACTION_FAILED = "120";
		public static final String c_MSG_ADM_SEND_FAILED = "121";
		public static final String c_MSG_ADM_EXPORT_FAILED_NO_VENDOR = "122";
		/**
		 * From "123" to "131" the codes cover capacity, licence files, SNMP and syslog ports,
		 * proxy pinging, the site id and licence changes. Note the LICENCE spelling, which differs
		 * from LICENSE used in the device section.
		 */
		public static final String c_MSG_ADM_WRONG_CAPACITY = "123";
		public static final String c_MSG_ADM_MISSING_LICENCE_FILE = "124";
		public static final String c_MSG_ADM_INVALID_LICENCE = "125";
		public static final String c_MSG_ADM_UPDATE_SNMP_PORT_FAIL = "126";
		public static final String c_MSG_ADM_UPDATE_SYSLOG_PORT_FAIL = "127";
		public static final String c_MSG_ADM_PINGING_VIA_PROXY = "128";
		public static final String c_MSG_ADM_WRONG_SITE_ID = "129";
		public static final String c_MSG_ADM_LICENCE_UPDATED = "130";
		/**
		 * These two licence constants drop the ADM_ prefix yet use the administration range
		 * ("131", "132"). Searching by prefix alone misses them.
		 */
		public static final String c_MSG_LICENCE_DOWNGRADE = "131";
		public static final String c_MSG_LICENCE_REBRANDING_CHANGE = "132";
		/**
		 * The security policy and ID_ codes "133" to "138" sit in the administration range
		 * although the ID_ prefix is otherwise used for the 200 block.
		 */
		public static final String c_MSG_SECURITY_POLICY_FAILED_ADD_RULE = "133";
		public static final String c_MSG_SECURITY_POLICY_FAILED_UPDATE_RULE = "134";
		public static final String c_MSG_ID_CHANGE_TO_OFFLINE_CONFIRM_MESSAGE = "135";
		public static final String c_MSG_ID_CHANGE_TO_ONLINE_CONFIRM_MESSAGE = "136";
		public static final String c_MSG_ID_RULE_RECURRENCE_DESCRIPTION = "138";
		/**
		 * "149" and "150" are two capacity-exceeded codes, one for site reports and one for the
		 * site. They follow the unused "139" to "148" span.
		 */
		public static final String c_MSG_ADM_SITE_REPORTS_CAPACITY_EXCEEDS = "149";
		public static final String c_MSG_ADM_SITE_CAPACITY_EXCEEDS = "150";
		/**
		 * "151" to "169" are finer-grained failure codes naming the step that failed, such as
		 * building a document, loading properties or reading users.
		 */
		public static final String c_MSG_ADM_UNABLE_TO_BUILD_SITEMANAGER_DOCUMENT = "151";
		public static final String c_MSG_ADM_UNABLE_TO_BUILD_DOCUMENT_FROM_FILE = "152";
		public static final String c_MSG_ADM_UNABLE_TO_LOAD_SITE_PROPERTIES = "153";
		public static final String c_MSG_ADM_UNABLE_TO_CREATE_SSPOBJECTWRAPPER = "154";
		public static final String c_MSG_ADM_UNABLE_TO_CREATE_SSPSUBSCRIBERINFORMATION = "155";
		public static final String c_MSG_ADM_UNABLE_TO_SAVE_SITE_PROPERTIES_TO_FILE = "156";
		public static final String c_MSG_ADM_ATTEMPT_TO_SET_WRONG_MAIL_SERVER = "157";
		public static final String c_MSG_ADM_SAX_EXCEPTION_USERSMANAGERELEMENTLIST = "158";
		public static final String c_MSG_ADM_UNABLE_TO_ADD_USER_TO_HASHTABLE = "159";
		public static final String c_MSG_ADM_SAX_EXCEPTION_USERSHASHTABLE = "160";
		public static final String c_MSG_ADM_SAX_EXCEPTION_CUSTOMER_INFORMATION = "161";
		public static final String c_MSG_ADM_SAX_EXCEPTION_GET_USER = "162";
		public static final String c_MSG_ADM_UNABLE_TO_GET_USER_TYPE = "163";
		public static final String c_MSG_ADM_FAILED_TO_SAVE_FILE = "164";
		public static final String c_MSG_ADM_FAILED_TO_CHECK_USER_PERMISSION = "165";
		public static final String c_MSG_ADM_SAX_EXCEPTION_UPDATE_USER = "166";
		public static final String c_MSG_ADM_FAILED_TO_UPDATE_USER = "167";
		public static final String c_MSG_ADM_UNABLE_TO_GET_SITEMANAGER = "168";
		public static final String c_MSG_ADM_UNABLE_TO_GET_USERSMANAGER = "169";
                
                /*
                 * Operational log messages 
                 */
                public static final String c_MSG_NO_OPERATIONAL_LOG_ENTRIES = "170";
	// INFORMATION DISCOVERY (AR) messages
		public static final String c_MSG_ID_GET_COLLECTION_STATUS_BY_DEVICE_ID = "200";
		public static final String c_MSG_ID_NO_PERMISSION = "201";
		public static final String c_MSG_ID_CANCEL_EXECUTION_SUCCESS = "202";
		public static final String c_MSG_ID_CANCEL_EXECUTION_FAIL = "203";
		public static final String c_MSG_ID_CANCEL_EXECUTION_EXCEPTION = "204";
		/**
		 * Activation failures "205" to "211" each name a distinct reason: no suitable templates,
		 * an exception, no such device, no suitable devices, no template found, an invalid device
		 * type, or no list made.
		 */
		public static final String c_MSG_ID_GET_COLLECTION_ACTIVATION_NO_SUITBALE_TEMPLATES = "205";
		public static final String c_MSG_ID_GET_COLLECTION_ACTIVATION_EXCEPTION = "206";
		public static final String c_MSG_ID_GET_COLLECTION_ACTIVATION_NO_SUCH_DEVICE = "207";
		public static final String c_MSG_ID_GET_COLLECTION_ACTIVATION_NO_SUITBALE_DEVICES = "208";
		public static final String c_MSG_ID_GET_COLLECTION_ACTIVATION_NO_TEMPLATE_FOUND = "209";
		public static final String c_MSG_ID_GET_COLLECTION_ACTIVATION_INVALID_DEVICE_TYPE = "210";
		public static final String c_MSG_ID_GET_COLLECTION_ACTIVATION_NOT_MAKE_LIST   = "211";
		public static final String c_MSG_ID_COLLECTION_EXECUTION_ERROR  = "212";
		public static final String c_MSG_ID_GET_RECEIVE_DATA_COLLECTION_ERROR_RETREIVE_DATA = "213";
		public static final String c_MSG_ID_CPS_FOR_DEVICE_FROM_PL = "214";
		/**
		 * "221" is listed before "215". Both are in this block, so check for a free number across
		 * the whole block rather than the few lines around a new entry.
		 */
		public static final String c_MSG_ID_DATA_COLLECTION_EXCEEDED_MAXIMUM_FILES  = "221";
		public static final String c_MSG_ID_ADD_DATA_COLLECTION_EXCEED_CAPACITY = "222";
		public static final String c_MSG_ID_ADD_DATA_COLLECTION_FAILD_TO_SAVE = "223";
		public static final String c_MSG_ID_ADD_DATA_COLLECTION_ERROR_UPDATING_INDEX = "224";
		public static final String c_MSG_ID_SUCCESS_RETRIEVING_DATA_COLLECTION = "225";
		public static final String c_MSG_ID_EXPORT_COLLECTION_NO_SUITABLE_CD = "231";
		/**
		 * "215" follows "231" in the listing. "217" is unused, so "216" is followed by "218" two
		 * lines below.
		 */
		public static final String c_MSG_ID_EXECUTE_COLLECTION_SUCCEDED = "215";
		public static final String c_MSG_ID_START_TEMPLATE_EXECUTION_CANT_EXECUTE_TEMPLATE = "216";
		public static final String c_MSG_ID_START_TEMPLATE_EXECUTION_NO_SUCH_DEVICE = "218";

		/**
		 * Starting execution by template and device keeps a failure code ("219") apart from an
		 * error code ("220").
		 */
		public static final String c_MSG_ID_START_EXECUTION_BY_TEMPLATE_AND_DEVICE_FAILD = "219";
		public static final String c_MSG_ID_START_EXECUTION_BY_TEMPLATE_AND_DEVICE_ERROR = "220";
		public static final String c_MSG_ID_REMOVE_COLLECTION_SUCCEDED = "227";
		public static final String c_MSG_ID_REMOVE_COLLECTION_TRANSMITING_FORM = "228";
		public static final String c_MSG_ID_SEARCH_DATA_COLLECTION_NOT_FOUND = "229";
		public static final String c_MSG_ID_SEARCH_DATA_COLLECTION_INVALID_PARAMETER = "230";
		/**
		 * Removing collections on a device has three outcomes: success ("232"), failure ("233")
		 * and not all succeeded ("235"). A partial result is distinguished from a total failure.
		 */
		public static final String c_MSG_ID_REMOVE_COLLECTION_ID_ON_DEVICE_ID_SUCCEDED = "232";
		public static final String c_MSG_ID_REMOVE_COLLECTION_ID_ON_DEVICE_ID_FAILD = "233";
		public static final String c_MSG_ID_FAILED_TO_EXECUTE_CP_ON_DEVICE = "234";
		public static final String c_MSG_ID_REMOVE_COLLECTION_ID_ON_DEVICE_ID_NOT_ALL_SUCCEDED = "235";

		/**
		 * "236" to "247" continue in order. They cover collection profile checks, such as an empty
		 * or faulty header, no suitable model version, a timeout or cancel during synchronous
		 * execution, and a profile already running.
		 */
		public static final String c_MSG_ID_COLLECTION_ID_IN_THE_STACK = "236";
		public static final String c_MSG_ID_CP_HEADER_IS_EMPTY = "237";
		public static final String c_MSG_ID_CP_HEADER_HAS_PROBLEM = "238";
		public static final String c_MSG_ID_NO_SUITABLE_MV_BETWEEN_DEVICE_CP = "239";
		public static final String c_MSG_ID_NO_DEVICES_IN_THE_SYSTEM = "240";
		public static final String c_MSG_ID_NO_CP_FOR_DEVICE = "241";
		public static final String c_MSG_ID_TIME_OUT_OCCURS_ON_SYNC_EXECUTION = "242";
		public static final String c_MSG_ID_CANCELED_CP_ON_SYNC_EXECUTION = "243";
		public static final String c_MSG_ID_PROBLEM_IN_COLLECT_NOW = "244";
		public static final String c_MSG_ID_COLLECTION_PROFILE_ALREADY_RUNNING = "245";
		/**
		 * The cancel outcomes are split: success, fail and exception are "202" to "204", while
		 * not-all-success is here at "246". The pause codes below keep all four outcomes
		 * consecutive.
		 */
		public static final String c_MSG_ID_CANCEL_EXECUTION_NOT_ALL_SUCCESS = "246";
		public static final String c_MSG_ID_EXECUTE_SYNC_CP_CANT_EXECUTE_ON_DEVICES = "247";

		public static final String c_MSG_ID_EXECUTE_CP_FAIL_REASON = "248";
		public static final String c_MSG_ID_EXECUTE_CP_GENERAL_ERR = "249";
		/**
		 * Removing all profiles ("250", "251") and activating all automatic profiles ("252" to
		 * "254") each give full, partial and failed outcomes their own codes where the names show
		 * them.
		 */
		public static final String c_MSG_ID_REMOVE_ALL_CP = "250";
		public static final String c_MSG_ID_REMOVE_ALL_CP_FAILED = "251";
		public static final String c_MSG_ID_ALL_AUTO_CP_ACTIVATED = "252";
		public static final String c_MSG_ID_SOME_OF_ALL_AUTO_CP_ACTIVATED = "253";
		public static final String c_MSG_ID_ALL_AUTO_CP_ACTIVATED_FAILED = "254";
	
		/**
		 * Pause uses "255" to "258" in the order success, fail, not-all-success and exception.
		 * That differs from the cancel order "202" to "204" plus "246".
		 */
		public static final String c_MSG_ID_PAUSE_EXECUTION_SUCCESS = "255";
		public static final String c_MSG_ID_PAUSE_EXECUTION_FAIL = "256";
		public static final String c_MSG_ID_PAUSE_EXECUTION_NOT_ALL_SUCCESS = "257";
		public static final String c_MSG_ID_PAUSE_EXECUTION_EXCEPTION = "258";
		/**
		 * "259" is a forbidden-execution code in this block. A separate name,
		 * c_EXECUTION_HAS_FORBIDDEN, is defined further down as "650", so the two forbidden cases
		 * are distinct values.
		 */
		public static final String c_MSG_ID_EXECUTION_FORBIDDEN = "259";
		
		/**
		 * These PL_ codes ("260", "261") sit under the information discovery heading, while other
		 * platform codes live in the 1 to 86 range.
		 */
		public static final String c_MSG_PL_INVALID_SETTINGS       = "260";
		public static final String c_MSG_PL_FAILED_RETRIEVE_SETTINGS       = "261";
		
	// USERS messages
		public static final String c_MSG_LSS_PERMISSION_FAILED        = "314";
		public static final String c_MSG_PERMISSION_GRANTED           = "315";

            // RMT messasges
		public static final String c_MSG_RMT_FAILED_TO_GET_REMOTE_SERVER = "397";
		public static final String c_MSG_RMT_PREV_SC_CANCELED = "398";
		public static final String c_MSG_RMT_ADD_SUCCESS_WITH_MASTER_SET = "399";
		/**
		 * Adding a remote has several separate outcomes: an existing id ("400"), a bad URL
		 * ("401"), success ("402"), failure ("403") and, much later, the same id ("458"). These
		 * are distinct values.
		 */
		public static final String c_MSG_RMT_ADD_EXISTING_ID = "400";
		public static final String c_MSG_RMT_ADD_BAD_URL_FORMAT = "401";
		public static final String c_MSG_RMT_ADD_SUCCESS = "402";
		public static final String c_MSG_RMT_ADD_FAILED = "403";
		public static final String c_MSG_RMT_ATTEMPT_TO_DELETE_FAILED = "404";
		public static final String c_MSG_RMT_DELETE_FAILED = "405";
		public static final String c_MSG_RMT_DELETE_SUCCESS = "406";
		public static final String c_MSG_RMT_UPDATE_FAILED_BAD_URL = "407";
		/**
		 * The name ends in _2 and the value is "409"; no code uses "408". Don't assume a _1
		 * counterpart exists because of the suffix.
		 */
		public static final String c_MSG_RMT_UPDATE_FAILED_2 = "409";
		public static final String c_MSG_RMT_RETRIEVED_SUCCESSFULLY = "410";
		public static final String c_MSG_RMT_UPDATE_SUCCESS = "411";
		public static final String c_MSG_RMT_UPDATE_SET_MASTER_SUCCESS = "412";
		public static final String c_MSG_RMT_MASTER_NOT_AVAILABLE = "413";
		public static final String c_MSG_RMT_NONE = "416";
		public static final String c_MSG_RMT_NOT_DEFINE_FOR_IMPORT = "417";
		public static final String c_MSG_RMT_REMOTE_NOT_FOUND = "418";
		public static final String c_MSG_RMT_URL_NOT_VALID = "419";
		public static final String c_MSG_RMT_PING_TIME_OUT_EXCCEDED = "420";
		public static final String c_MSG_RMT_PING_TIME_FAILED = "421";
		public static final String c_MSG_DELETE_PENDING_SUCCESS = "422";
		public static final String c_MSG_NO_PENDING_MESSAGES = "423";
		/**
		 * The template codes "425" to "427", "429" and "451" share the remote-server range,
		 * interleaved with RMT_ codes such as "428".
		 */
		public static final String c_MSG_TMPL_GET_TEMPLATE_FAILED_PL_NOT_EXIST = "425";
		public static final String c_MSG_TMPL_GET_TEMPLATE_NO_TEMPLATE = "426";
		public static final String c_MSG_TMPL_GET_TEMPLATE_FAILED = "427";
		public static final String c_MSG_RMT_GET_MESSAGE_FAILED_COMM_SRV = "428";
		public static final String c_MSG_TMPL_NOT_EXIST = "429";
		/**
		 * "432" to "446" give one code per transport cause, such as a wrong URL, an unknown host
		 * or service, SSL, mail parameters and send failure, followed by ping outcomes for remote
		 * access.
		 */
		public static final String c_MSG_RMT_WRONG_URL_EXCEPTION = "432";
		public static final String c_MSG_RMT_UNKOWN_HOST = "433";
		public static final String c_MSG_RMT_UNKOWN_SERVICE = "434";
		public static final String c_MSG_RMT_SSL_EXCEPTION = "435";
		public static final String c_MSG_RMT_WRONG_MAIL_PARAMS = "436";
		public static final String c_MSG_RMT_SEND_FAILED = "437";
		public static final String c_MSG_RMT_PROBLEM_GET_MESSAGES = "438";
		public static final String c_MSG_RMT_PROBLEM_SEND_MESSAGES = "439";
		public static final String c_MSG_RMT_PARTIAL_READ_FROM_REMOTE_FILE = "440";
		public static final String c_MSG_RMT_FAILURE_READ_FROM_REMOTE_FILE = "441";
		public static final String c_MSG_RMT_NO_ACTIVE = "442";
		public static final String c_MSG_RMT_PING_RA_SUCCESS = "443";
		public static final String c_MSG_RMT_PING_RA_FAILED = "444";
		public static final String c_MSG_RMT_PING_RA_NOT_COMM_SRV = "445";
		public static final String c_MSG_RMT_PING_RA_NOT_DEFINED = "446";
		public static final String c_MSG_TMPL_DELETE_SUCCEDD = "451";
		/**
		 * The ping codes are not together: "420" and "421" above, "443" to "446", and "455" and
		 * "457" here.
		 */
		public static final String c_MSG_RMT_PING_FAILED = "455";
		public static final String c_MSG_RMT_PING_MAIL_CONNECT_REFUSED = "457";
		public static final String c_MSG_RMT_ADD_FAILED_SAME_ID = "458";
		
	// RRA & ERA messages
		public static final String c_MSG_RRA_FINISHED_WITH_ERROR = "470";
		public static final String c_MSG_RRA_TIMEOUT_DURING_ACTIVITY = "471";
		public static final String c_MSG_RRA_FAILED_TO_CREATE_RRA = "472";
		public static final String c_MSG_RRA_FAILED_TO_CLOSE_RRA = "473";
		public static final String c_MSG_RRA_WAS_SUCCESSFULLY_CREATED = "474";
		public static final String c_MSG_RRA_INVALID_TUNNEL_ID = "475";
		public static final String c_MSG_RRA_TUNNEL_ALREADY_EXISTS = "476";
		public static final String c_MSG_RRA_WAS_SUCCESSFULLY_TERMINATED = "477";

		public static final String c_MSG_ERA_FAILED_TO_ESTABLISH = "480";
		public static final String c_MSG_ERA_FAILED_TO_OPEN_WINDOW = "481";

	// RVSE messages
		public static final String c_MSG_RVSE_SOURCE_FOLDER_EXISTS = "459";
		public static final String c_MSG_RVSE_DELETE_SUCCESS = "460";
		public static final String c_MSG_RVSE_DELETE_FAILED = "461";
		public static final String c_MSG_RVSE_ADD_FAILED = "462";
		public static final String c_MSG_RVSE_UPDATE_FAILED_BAD_URL = "463";
		public static final String c_MSG_RVSE_UPDATE_FAILED_2 = "464";
		public static final String c_MSG_RVSE_REMOTE_NOT_FOUND = "465";
		public static final String c_MSG_RVSE_ADD_SUCCESS = "466";
		public static final String c_MSG_RVSE_UPDATE_SUCCESS = "467";
		/**
		 * SECURITY_EXCEPTION has no RVSE_ prefix but takes "468" inside the RVSE run.
		 */
		public static final String c_MSG_SECURITY_EXCEPTION = "468";
		public static final String c_MSG_RVSE_INVALID_DESTINATION_ID = "469";
                
                
		public static final String c_MSG_RVSE_UPLOAD_FILE_SUCCESS = "490";
		public static final String c_MSG_RVSE_UPLOAD_FILE_FAILED = "491";
		/**
		 * The upload failure for an undefined source folder ("492") is separate from the general
		 * upload failure ("491").
		 */
		public static final String c_MSG_RVSE_UPLOAD_FILE_FAILED_SOURCE_FOLDER_IS_NOT_DEFINED = "492";

	// File Sharing messages
          	public static final String c_MSG_FILE_SHARING_NO_PRIVATE_FILES_FOUND = "750";
          	public static final String c_MSG_FILE_SHARING_PASSCODE_IS_EMPTY = "751";
          	public static final String c_MSG_FILE_SHARING_FAILED_TO_DOWNLOAD = "752";
          	public static final String c_MSG_FILE_SHARING_FAILED_TO_UPLOAD_ILLEGAL_CHARACTER = "753";
          	public static final String c_MSG_FILE_SHARING_FAILED_TO_UPLOAD_FILES = "754";
          	public static final String c_MSG_FILE_SHARING_FAILED_TO_DELETE_PUBLIC_FILES = "755";
          	public static final String c_MSG_FILE_SHARING_DELETE_PUBLIC_FILES_SUCCESS = "756";
          	public static final String c_MSG_FILE_SHARING_DELETE_PRIVATE_FILES_FAILED = "757";
        /**
         * "758" for a size limit is distinct from the general upload and transfer size codes "709"
         * and "710".
         */
        public static final String c_MSG_FILE_SHARING_SIZE_EXCEEDED = "758";
                
        // REPORT related messages
	public static final String c_MSG_REP_CANNOT_SEND_REPORT = "500";
	public static final String c_MSG_REP_NEW_REPORT_SUCCESS = "501";
	public static final String c_MSG_REP_NO_VENDOR_SERVERS = "502";
	public static final String c_MSG_REP_SEND_REPORT_FAIL = "503";
	public static final String c_MSG_REP_SEND_REPORT_SUCCESS = "504";
	public static final String c_MSG_REP_DELETE_REPORT_SUCCESS = "505";
	public static final String c_MSG_REP_DELETE_REPORT_FAIL = "506";
	public static final String c_MSG_REP_VIEW_REPORT_FAIL = "507";
	public static final String c_MSG_REP_GET_REPORT_FAIL = "508";
	/**
	 * Permission failures have one code per action: send, delete, search, view, resend, and export
	 * ("509" to "513" and "518").
	 */
	public static final String c_MSG_REP_SEND_NO_PERMISSION = "509";
	public static final String c_MSG_REP_DELETE_NO_PERMISSION = "510";
	public static final String c_MSG_REP_SEARCH_NO_PERMISSION = "511";
	public static final String c_MSG_REP_VIEW_NO_PERMISSION = "512";
	public static final String c_MSG_REP_RESEND_NO_PERMISSION = "513";
	public static final String c_MSG_REP_NOT_CREATED = "514";
	public static final String c_MSG_REP_EXPORT_REPORT_FAIL = "515";
	public static final String c_MSG_REP_NOT_CREATED_SEND = "516";
	public static final String c_MSG_REP_REPORT_NOT_FOUND = "517";
	public static final String c_MSG_REP_EXPORT_NO_PERMISSION = "518";
	public static final String c_MSG_REP_FAIL_CREATE_DB = "520";
	public static final String c_MSG_REP_GET_REPORTS_SUCCESS = "521";
	/**
	 * "523" follows "521" because "522" is unused.
	 */
	public static final String c_MSG_REP_HOST_NOT_FOUND = "523";
	public static final String c_MSG_REP_FAILED_SEND_TO = "524";
	public static final String c_MSG_REP_SEND_BUT_NOT_SAVE = "525";
	public static final String c_MSG_REP_NOT_CREATED_EXPORT = "526";
	public static final String c_MSG_REP_EXPORT_NEW_REPORT_FAIL = "527";
	/**
	 * Success codes for saving come in two forms, "529" and "530", next to the failure code "531".
	 */
	public static final String c_MSG_REP_SUCCESS_SEND_REPORT_X_TO = "528";
	public static final String c_MSG_REP_SUCCESS_SAVE = "529";
	public static final String c_MSG_REP_SUCCESS_SAVE_REPORT = "530";
	public static final String c_MSG_REP_FAIL_SAVE_REPORT = "531";
	public static final String c_MSG_REP_DELETE_DUE_TO_CAPACITY = "532";
	public static final String c_MSG_REP_NOT_ALL_COLL_EXIST = "533";
	public static final String c_MSG_REP_FAILED_TO_SEND_TO_MANUAL_VS = "534";
	/**
	 * The BG_ variants ("535", "536") keep sending and exporting apart from the plain send and
	 * export codes higher up.
	 */
	public static final String c_MSG_REP_BG_SEND_REPORT = "535";
	public static final String c_MSG_REP_BG_EXPORT_REPORT = "536";
	
	/**
	 * "542" to "545" are listed here but are numerically above the toolkit codes "537" to "541"
	 * that follow them.
	 */
	public static final String c_MSG_REP_FOLLOWING_DATA_WILL_BE_ATTACHED = "542";
	public static final String c_MSG_REP_EXECUTION_RESULT_FROM_THE_LAST = "543";
	public static final String c_MSG_REP_DATA_COLLECTION_WITH_TOTAL_SIZE = "544";
	public static final String c_MSG_REP_SELECTED_TOTAL_SIZE = "545";
	
	// TOOLKIT RETRIEVAL messages
	public static final String c_MSG_TOOLKIT_RETRIEVAL_SUCEES = "537";
	public static final String c_MSG_TOOLKIT_RETRIEVAL_GENERAL_FAILURE = "538";
	public static final String c_MSG_TOOLKIT_RETRIEVAL_NOT_SUPPORTED_COMM_SERVER_FAILURE = "539";
	public static final String c_MSG_TOOLKIT_RETRIEVAL_NOT_SUPPORTED_ONLINE_FAILURE = "540";
	public static final String c_MSG_TOOLKIT_RETRIEVAL_MASTER_SC_NOT_CONFIGURED = "541";

	// RESET VSE messages
	public static final String c_MSG_RESET_VSE_SUCCESS_DELETE = "546";
	public static final String c_MSG_RESET_VSE_FAILED_TO_DELETE_DEVICES = "547";
	public static final String c_MSG_RESET_VSE_FAILED_TO_DELETE_REPORTS = "548";
	public static final String c_MSG_RESET_VSE_FAILED_TO_DELETE_ALARMS_LOG = "549";
	public static final String c_MSG_RESET_VSE_FAILED_TO_DELETE_OPERATIONAL_LOG = "550";
	public static final String c_MSG_RESET_VSE_FINISHED_WITH_ERRORS = "551";

        // PROBLEM REPORTING messages
        public static final String c_MSG_REFLECTION = "604";
        public static final String c_MSG_PROBLEM_REPORT =  "605";
        public static final String c_MSG_USER_TIME_OUT =  "606";
        public static final String c_MSG_SESSION_OVER =  "607";
        public static final String c_MSG_USER_REMOVED =  "608";
        
        
        //OPERATION PROGRESS
        public static final String c_EXECUTION_HAS_FORBIDDEN = "650";
        
        // GENERAL MESSAGES

	public static final String c_MSG_GENERAL = "700";
	public static final String c_MSG_FACTORY_FAILURE = "701";
	/**
	 * AUTORIZATION is the spelling used by both "702" and "705". References must match it exactly.
	 */
	public static final String c_MSG_AUTORIZATION = "702";
	public static final String c_MSG_GNRL_NOT_WRITABLE_FILE = "703";
	public static final String c_MSG_SAVING_FAILURE = "704";
	public static final String c_MSG_AUTORIZATION_WITH_USER = "705";
	public static final String c_MSG_UNKNOWN_USER = "706";
	public static final String c_MSG_BIG_RESULT_LIST = "707";
	public static final String c_MSG_UNREGISTERED_USER = "708";
        public static final String c_MSG_FILE_UPLOAD_SIZE_EXCEEDED = "709";
        public static final String c_MSG_FILE_TRANSFER_SIZE_EXCEEDED = "710";
    public static final String c_MSG_INSUFFICIENT_LICENSE = "711";
        public static final String c_MSG_FILE_IS_INVALID = "712";
        public static final String c_MSG_FILE_NOT_FOUND = "713";



    // VENDOR SERVER -internal use only messages
        public static final String c_MSG_ACTION_SEND_REPORT_ERROR = "901";
        public static final String c_MSG_ACTION_ACTIVATE_CP_ERROR = "902";
	public static final String c_MSG_ACTION_SEND_MAIL_ERROR = "903";
	
	// SC -internal use only messages - related to SNMP traps
        public static final String c_MSG_ID_SNMP_TRAP_OID_MISSING = "950";
        public static final String c_MSG_ID_SNMP_TRAP_PORT_BUSY = "951";

	// SC -internal use only messages - related to OPC adapter
	public static final String c_MSG_ID_OPC_SUBSCRIPTION_LIST_MISSING = "953";
	/**
	 * The OPC failure codes "954" to "961" each name one cause, such as a profile run, file
	 * import, authentication, configuration, connection, scheduling, protocol settings or missing
	 * parameters.
	 */
	public static final String c_MSG_ID_OPC_SUBSCRIPTION_PROFILE_RUN_FAILUER = "954";
	public static final String c_MSG_ID_OPC_PROPERTY_CONFIGURATION_FILE_IMPORT_FAILURE = "955";
	public static final String c_MSG_ID_OPC_AUTHENTICATION_FAILUER = "956";
	public static final String c_MSG_ID_OPC_CONFIGURATION_FAILUER = "957";
	public static final String c_MSG_ID_OPC_CONNECTION_FAILUER = "958";

	public static final String c_MSG_ID_OPC_SCHEDULING_FAILUER = "959";
	public static final String c_MSG_ID_OPC_INVALID_PROTOCOL_SETTINGS = "960";
	public static final String c_MSG_ID_OPC_MISSING_PARAMETERS = "961";

        // Analysis management messages
        public static final String c_ANALYSIS_VIOLATION_EMAIL_HEADER  = "1000";
        public static final String c_ANALYSIS_VIOLATION_EMAIL_SUBJECT = "1001";
        public static final String c_ANALYSIS_VIOLATION_EMAIL_BODY    = "1002";
	
	// Action description messages
	public static final String DESCRIPTION_FORMAT_MSG_ID = "1100";
	public static final String DESCRIPTION_AUTO_BY_DEVICE_MSG_ID = "1101";
	public static final String DESCRIPTION_AUTO_BY_PROFILE = "1102";
	public static final String DESCRIPTION_PERIODIC = "1103";
	public static final String DESCRIPTION_TEMP_VIOLATION = "1104";
	
	/**
	 * The task report descriptions continue at "1105" and "1106" after "1104".
	 */
	public static final String DESCRIPTION_TASK_REPORT = "1105";
	public static final String DESCRIPTION_TASK_REPORT_BASIC = "1106";

       // Site Cerator & Updates messages
	public static final String c_INSTALL_MSG_STARTING_SITE = "1200";
	public static final String c_INSTALL_MSG_CHECKING_CONF = "1201";
	public static final String c_INSTALL_MSG_EXECUTING_SCRIPT = "1202";
	public static final String c_INSTALL_MSG_CHECKING_COMM = "1203";
	public static final String c_INSTALL_MSG_REGISTERING_SITE = "1204";
	public static final String c_INSTALL_MSG_INIT_DB = "1205";
	public static final String c_INSTALL_MSG_INIT_COMM = "1206";
	public static final String c_INSTALL_MSG_EXCEUTING_CPS = "1207";
	public static final String c_INSTALL_MSG_IMPORTING_PLS = "1208";
	public static final String c_INSTALL_MSG_EXCEUTING_INSTALL_SCRIPT = "1209";
	public static final String c_INSTALL_MSG_IMPORT_FILES_STATUS = "1210";
	public static final String c_INSTALL_MSG_ACQUIRING_SYS_INFO = "1219";
	// TASK related messages
	public static final String c_TASKS_ARE_XXX_SUCCESS =  "1300";
        public static final String c_TASKS_ARE_XXX_PARTIALLY  = "1301";
        public static final String c_MSG_VER_NOT_SUITABLE ="1304";
	public static final String c_TASK_DIST_TO_DEVICE_FAIL_LOGIN_FTP = "1305";
	public static final String c_TASK_DIST_TO_DEVICE_FAIL_EXEC_CMD_FTP =  "1306";
	public static final String c_TASK_NOT_FROM_MASTER_VENDOR = "1308";

// Customized welcome message
	public static final String c_CUSTOM_WELCOME_MESSAGE = "1400";
	public static final String c_CUSTOM_SLOGAN_MESSAGE = "1401";
	public static final String c_CUSTOM_COPYRIGHT_MESSAGE = "1402";
	public static final String c_CUSTOM_COPYRIGHT_LINK = "1403";
	public static final String c_CUSTOM_ABOUT_MESSAGE = "1404";

//Auto Discovery messages
	public static final String c_MSG_AUTO_DISCOVERY_SUCCEEDED = "1500";
	public static final String c_MSG_AUTO_DISCOVERY_TIMEOUT = "1501";
	public static final String c_MSG_AUTO_DISCOVERY_FAILED = "1502";
	public static final String c_MSG_AUTO_DISCOVERY_MISSING_SCRIPT_FILE = "1503";
	public static final String c_MSG_AUTO_DISCOVERY_ALREADY_RUNNING = "1504";
	public static final String c_MSG_AUTO_DISCOVERY_UNKNOWN_STATUS_CODE= "1505";


	//Remote telnet messages
	public static final String c_MSG_REMOTE_TELNET_SESSION_GENERAL_ERROR = "1600";
	public static final String c_MSG_REMOTE_TELNET_SESSION_CANNOT_CONNECT_TO_SERVER = "1601";
	public static final String c_MSG_REMOTE_TELNET_SESSION_PORT_IS_BUSY = "1602";
	public static final String c_MSG_REMOTE_TELNET_SESSION_TIMEOUT_OCCURRED = "1603";
	public static final String c_MSG_REMOTE_TELNET_SESSION_FAILED_TO_INITIALIZE = "1604";

        // TASK Reject SC - internal messages - not to UI
	public static final String c_REJECT_TASK = "2030";
	public static final String c_ABORT_TASK = "2031";
	public static final String c_TASK_ABORTED_ON_INIT_STOP_AT_EXEC = "2032";
	public static final String c_VENDOR_SERVER_NOT_MASTER = "2033";
	public static final String c_DEFINE_CP_NOT_EXIST = "2035";
	public static final String c_SPECIFIC_DEVICE_NOT_EXIST = "2037";
	public static final String c_TASK_FINISHED_DUE_TO_CANCELED_EXEC_CP = "2038";
	public static final String c_TASK_INTERNAL_ERROR = "2039";
	/**
	 * The remote-activity task failures are spread through the block: "2040", "2045", "2046",
	 * "2049", "2051" and "2052", with later ones at "2063" to "2066".
	 */
	public static final String c_TASK_RA_FAIL_REQUEST_TUNNEL = "2040";
	public static final String c_TASK_NO_SUITABLE_MV_FOR_DEVICE = "2041";
	public static final String c_TASK_NO_BASIC_CP_EXISTS = "2042";
        public static final String c_TASK_HAS_NOT_APPROVED = "2044";
        public static final String c_TASK_RA_MECHANISM_IS_OFF = "2045";
        public static final String c_TASK_RA_FAIL_CONNECT_TO_BRIDGE = "2046";
        public static final String c_TASK_HAS_FORBIDDEN="2047";
	public static final String c_TASK_AD_HOC_FAIL_CREATE_REPORT="2048";
	public static final String c_TASK_RA_FAIL_REQUEST_ALREADY_EXIST="2049";

	public static final String c_TASK_MASTER_IS_NOT_COMM_SRV = "2050";

	public static final String c_TASK_RA_CONNECTION_BREAKS_DOWN="2051";

        public static final String c_TASK_RA_FAIL_LOAD_CERTIFICATE = "2052";

        public static final String c_TASK_FAIL_EXEC_PROFILE="2053";

	/**
	 * The software and SU distribution outcomes come in parallel triples: "2055" to "2057" and
	 * "2059" to "2061", each being finished OK, failed, and finished with no action.
	 */
	public static final String c_TASK_DIST_SW_FINISHED_OK="2055";
	public static final String c_TASK_DIST_SW_FAILED ="2056";
	public static final String c_TASK_DIST_SW_FINISHED_WITH_NO_ACTION ="2057";
	
	public static final String c_TASK_DIST_SU_FINISHED_OK="2059";
	public static final String c_TASK_DIST_SU_FAILED ="2060";
	public static final String c_TASK_DIST_SU_FINISHED_WITH_NO_ACTION ="2061";
	public static final String c_REMOTE_ACTIVITY_ABORTED_IN_OFFLINE_MODE = "2062";
	
	public static final String c_RA_BRIDGE_CONNECTION_FAILURE="2063";
	public static final String c_REVERSE_RA_SERVICE_DISABLED="2064";
	public static final String c_TASK_RA_VPN_SERVER_FAILED_TO_START="2065";
	
	public static final String c_TASK_RA_VPN_SERVER_NOT_INSTALLED="2066";


	/**
	 * "2058" is listed after "2066". Its value falls between the two distribution triples, so it
	 * fills the only free number there.
	 */
	public static final String c_TASK_FORBIDDEN_BY_LICENSE="2058";

	// File Distribution errors
        public static final String c_IMPORT_FILE_DIST_FORBIDDEN="2984";
        public static final String c_IMPORT_FILE_DIST_FAIL_EXEC_CMD_FTP="2985";
	public static final String c_IMPORT_FILE_DIST_FAIL_LOGIN_FTP= "2986";
	public static final String c_IMPORT_FILE_DISTERBUTION_GEN_FAILURE= "2987";
	public static final String c_IMPORT_FILE_DISTERBUTION_ZIP_FAILURE = "2989";
	public static final String c_IMPORT_FILE_DISTERBUTION_FAILURE= "2990";

        // Import Actions failure reasons
        public static final String c_IMPORT_FAIL_NOT_UPDATED = "2991";
        public static final String c_IMPORT_WRONG_FILE_VERSION = "2992";
        public static final String c_IMPORT_FAIL_IMPORT_CP="2993";
        public static final String c_IMPORT_MISSING_MSG_ID = "2994";
	public static final String c_IMPORT_FAIL_IMPORT_ANALYSIS_FILE = "2995";
	public static final String c_IMPORT_MISSING_ANALYSIS_FILE = "2996";
	public static final String c_IMPORT_FAIL_IMPORT_PL = "2997";
	public static final String c_IMPORT_MISSING_PL = "2998";
	public static final String c_IMPORT_MSG_CORRUPTED = "2999";
        public static final String c_FAILED_TO_FOUND_RECORDED_SESSION ="3000";
	public static final String c_IMPORT_FAILED_DUE_ILLEGAL_FORMAT = "3001";

//action request export\import raDataIOServiceMessages
        //3100-3199 General
	public static final String c_AR_UPDATE_SUCCESSFUL_MSG="3100";
	public static final String c_AR_UPDATE_FAILURE_MSG = "3101";
	public static final String c_AR_RESTORE_SINGLE_SUCCESSFUL_MSG = "3102";
	public static final String c_AR_RESTORE_SINGLE_FAILURE_MSG = "3103";
	public static final String c_AR_RESTORE_MULTI_SUCCESSFUL_MSG = "3104";
	public static final String c_AR_RESTORE_MULTI_FAILED_MSG = "3105";
	public static final String c_AR_GET_DETAILS_FAILURE_MSG = "3106";
	public static final String c_AR_GET_LIST_FAILURE_MSG = "3107";

        /**
         * "3109" skips over "3108", which is defined elsewhere in this interface. New codes in
         * this range must avoid it.
         */
        public static final String c_IMPORT_PL_WRONG_FILE_VERSION = "3109";
        
		//Target Monitoring Profiles related messages
	public static final String c_MSG_INACTIVE_PROFILES_CANNOT_DEACTIVATE = "4009";
}  // end of interface IMessageConstants
