package com.weltetra.domain.management;

import java.util.Locale;

/**
 * Permission catalogue keyed by a numeric id. Ids are grouped by area and are not contiguous, with
 * gaps such as 20-50, 94, 145 and 223. Ids must stay unique: getInstance returns the first
 * constant in declaration order whose id matches. Changing an existing id changes which permission
 * any stored number refers to.
 */
public enum IUserActionType {
	/** User may view device management */
	VIEW_DEVICE_MANAGEMENT(1),  
	/** User may create device */
	CREATE_DEVICE(2),
	/** User may change device settings */
	UPDATE_DEVICE(3),
	/** User may delete device */
	DELETE_DEVICE(4),  
	/** User may view analysis rules */
	VIEW_ANALYSIS_RULES(5),
	/** User may change analysis rule properties */
	UPDATE_ANALYSIS_RULE(6),
	/** User may restore default settings of analysis rule */
	RESTORE_ANALYSIS_RULE(7),
	/** User may stop all data collectors */
	STOP_ALL_EXECUTION_PROFILES(8),
	/** User may resume all data collectors */
	RESUME_ALL_EXECUTION_PROFILES(9),
	/** User may view current execution status */
	VIEW_CURRENT_EXECUTION_STATUS(10),
	/** User may stop an execution */
	ABORT_CURRENT_EXECUTION(11),
	/** User may view data collectors */
	VIEW_EXECUTION_PROFILE_MANAGEMENT(12),
	/** User may activate a data collector process */
	ACTIVATE_EXECUTION_PROFILE(13),
	/** User may deactivate a data collector process */
	DEACTIVATE_EXECUTION_PROFILE(14),
	/** User may activate a data collector process immediately */
	EXECUTE_NOW_EXECUTION_PROFILE(15),
	/** User may view all executions results */
	VIEW_EXECUTIONS(16),
	/** User may view devices */
	VIEW_DEVICES(17),
	/** User may discover new devices */
	DEVICE_AUTO_DISCOVERY(18),
	/** User may view CP content */
	VIEW_CP_CONTENT(19),  
	/** User may view activities */
	VIEW_ACTIVITIES(51),  
	/** User may approve activities */
	APPROVE_ACTIVITY(52),
	/** User may abort activities */
	ABORT_ACTIVITY(53),  
	/** User may reject activities */
	REJECT_ACTIVITY(54), 
	/** User may view Remote Access site page */
	VIEW_REMOTE_ACCESS(71), 
	/** User may execute reverse remote access */
	EXECUTE_REVERSE_REMOTE_ACCESS(72),
	/** User may supervise remote access connection */
	SUPERVISE_REMOTE_ACCESS_CONNECTION(73),
	/** User may terminate remote access connection */
	TERMINATE_REMOTE_ACCESS_CONNECTION(74),
	/** User may view log of remote access sessions */
	VIEW_REMOTE_ACCESS_SESSION(75),			
	/** User may execute easy remote access to a device */
	EXECUTE_EASY_REMOTE_ACCESS_DEVICE(76),	
	/** User may view and search reports */
	VIEW_AND_SEARCH_REPORTS(91),
	/** User may export report */
	EXPORT_REPORT(92),
	/** User may send report */
	SEND_REPORT(93),
	/** User may delete report */
	DELETE_REPORT(95),  
	/** User may view control panel */
	VIEW_CONTROL_PANEL(101),
	/** User may retrieve toolkit */
	RETRIEVE_TOOLKIT(102),
	/** User may change online mode */
	CHANGE_ONLINE_MODE(103),
	/** User may create new problem report */
	CREATE_NEW_PROBLEM_REPORT(121),
	/** User may view and search execution results */
	VIEW_SEARCH_EXECUTION_RESULTS(131),
	/** User may delete an execution result */
	DELETE_EXECUTION_RESULT(132),
	/** User may view SC remote servers tab */
	VIEW_SC_REMOTE_SERVER_TAB(141),
	/** User may create a new SC remote server */
	CREATE_SC_REMOTE_SERVER(142),
	/** User may modify SC remote server settings */
	UPDATE_SC_REMOTE_SERVER(143),
	/** User may delete SC remote server */
	DELETE_SC_REMOTE_SERVER(144),
	/** User may show pending messages of SC remote server */
	SHOW_PENDING_MESSAGES_SC_REMOTE_SERVER(146),
	/** User may delete pending messages of SC remote server */
	DELETE_PENDING_MESSAGES_SC_REMOTE_SERVER(147),
	/** User may view VSE remote servers tab */
	VIEW_VSE_REMOTE_SERVER_TAB(148),
	/** User may create a new VSE remote server */
	CREATE_VSE_REMOTE_SERVER(149),
	/** User may modify VSE remote server settings */
	UPDATE_VSE_REMOTE_SERVER(150),
	/** User may delete VSE remote server */
	DELETE_VSE_REMOTE_SERVER(151),
	/** User may upload files to VSE remote servers */
	UPLOAD_FILE_VSE_REMOTE_SERVER(152),
	/** User may view security policies */
	VIEW_SECURITY_POLICIES(161),
	/** User may create new security policy */
	CREATE_SECURITY_POLICY(162),
	/** User may change security policy properties */
	UPDATE_SECURITY_POLICY(163),
	/** User may change security policies order and delete security policy */
	UPDATE_ORDER_AND_DELETE_SECURITY_POLICY(164),  
	/** User may view users */
	VIEW_USERS(171),
	/** User may create a user */
	CREATE_USER(172),
	/** User may edit a user */
	UPDATE_USER(173),
	/** User may delete a user */
	DELETE_USER(174),
	/** User may edit one's user details */
	UPDATE_MY_DETAILS(175),
	/** User may edit one's notification settings */
	UPDATE_MY_NOTIFICATION_SETTINGS(176),
	/** User may view one's user profile and notification settings */
	VIEW_MY_PROFILE_AND_NOTIFICATION_SETTINGS(177),
	/** User may view Audit Log */
	VIEW_AUDIT_LOG(181),
	/** User may view Operational Log */
	VIEW_OPERATIONAL_LOG(182),
	/** User may view Alarm Monitor */
	VIEW_ALARM_MONITOR(183),
	/** User may view registration details */
	VIEW_REGISTRATION_INFO(191),  
	/** User may save site registration settings */
	SAVE_REGISTRATION_INFO(192),  
	/** User may export registration info */
	EXPORT_REGISTRATION_INFO(193),
	/** User may send registration info */
	SEND_REGISTRATION_INFO(194),
	/** User may view site settings */
	VIEW_ALL_SETTINGS(201),
	/** User may update site settings */
	UPDATE_ALL_SETTINGS(202),
	/** User may view all product lines */
	VIEW_PRODUCT_LINES(221),
	/** User may view all product line data collectors */
	VIEW_EXECUTION_PROFILES_OF_PRODUCT_LINE(222),
	/** User may change product line execution activation status */
	ACTIVATE_EXECUTION_PROFILE_OF_PRODUCT_LINE(224),
	/** User may view product line protocol settings */
	VIEW_PROTOCOL_SETTINGS_OF_PRODUCT_LINE(225),
	/** User may update product line protocol settings */
	UPDATE_PROTOCOL_SETTINGS_OF_PRODUCT_LINE(226),
	/** User may view product line rules */
	VIEW_ANALYSIS_RULES_OF_PRODUCT_LINE(227),
	/** User may change product line analysis rule */
	UPDATE_ANALYSIS_RULE_OF_PRODUCT_LINE(228),
	/** User may restore default settings of product line analysis rule */
	RESTORE_ANALYSIS_RULE_OF_PRODUCT_LINE(229),
	/** User may delete product lines */
	DELETE_PRODUCT_LINE(230),
	/** User may import product lines */
	IMPORT_PRODUCT_LINE(231),
	/** User may view version info */
	VIEW_ABOUT(241),
	/** User may change license */
	CHANGE_LICENSE(242),
	/** User may stop the VSE */
	STOP_VSE(243),
	/** User may reset the VSE */
	RESET_VSE(244),
	/** User may view public files */
	VIEW_PUBLIC_FILE(300),
	/** User may upload public files */
	UPLOAD_PUBLIC_FILE(301),
	/** User may delete public files */
	DELETE_PUBLIC_FILE(302),
	/** User may download public files */
	DOWNLOAD_PUBLIC_FILE(303),  
	/** User may view private files */
	VIEW_PRIVATE_FILE(304),
	/** User may upload private files */
	UPLOAD_PRIVATE_FILE(305),
	/** User may delete private files */
	DELETE_PRIVATE_FILE(306),
	/** User may download private files */
	DOWNLOAD_PRIVATE_FILE(307),  
	/** User may search private files */
	FIND_PRIVATE_FILE(308);  

	
	/**
	 * Numeric id passed to the constructor. getInstance matches on this value, not on ordinal().
	 */
	private int actionType;
	private IUserActionType(int actionType) {
		this.actionType = actionType;
	}
	
	public int getActionType() {
		return actionType;
	}
	
  /**
   * Linear scan over values(), which allocates a fresh array on each call. Returns null for an id
   * no constant carries, so callers must handle null.
   */
  public static IUserActionType getInstance(int id) {
    for (IUserActionType code : IUserActionType.values()) {
      if (code.getActionType() == id) {
        return code;
      }
    }
    return null;
  }
  
  /**
   * Example: UPDATE_MY_DETAILS becomes "update my details". Locale.ENGLISH keeps the result
   * independent of the default locale, for instance the Turkish dotted and dotless i. The "_"
   * argument is a regex, but it matches only a literal underscore.
   */
  public String getReadableName() {
  	return name().replaceAll("_", " ").toLowerCase(Locale.ENGLISH);
  }
	
}
