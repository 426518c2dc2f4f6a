/*
 * Shared vocabulary of short XML tag and attribute names, together with the code values used in
 * collection data, collection profiles and violations. AnalysisViolationEntity takes its ID and SE
 * attribute names from here. DataCollectionBodyResult builds its CDB and PRL tags as literals that
 * match the values here.
 */
package com.weltetra.common;

public interface INewXMLConstant {

	public static final String c_VENDOR_SERVER_ID = "VendorSrvID";
	/**
	 * c_AUTOMATIC and DEV_AUTO_SN hold the same text "Automatic".
	 */
	public static final String c_AUTOMATIC 				= "Automatic";
	public static final String c_COLLECTION_DATA_STATUS_TAG = "Status";
	public static final String c_COLLECTION_DATA_TAG = "CD";
	public static final String c_COLLECTION_DATA_HEADER_TAG = "CDH";
	/**
	 * This constant and c_FIRST_DATE_TAG both hold "FD", so the tag name alone cannot tell them
	 * apart.
	 */
	public static final String c_COLLECTION_DATA_EXECUTION_DAT_TAG = "FD";
	public static final String c_COLLECTION_DATA_BODY_TAG = "CDB";
	public static final String c_REQUEST_TAG = "R";
	public static final String c_FIRST_DATE_TAG = "FD";
	public static final String c_SECOND_DATE_TAG = "SD";
	public static final String c_COLLECTION_DATA_TYPE_VALUE_CP = "cp";
	/**
	 * Violation data is marked with the type value "l", and profile data with "cp".
	 */
	public static final String c_COLLECTION_DATA_TYPE_VALUE_VIOLATION = "l";
	public static final String c_DATA_COLLEACTION_REASON = "Re";
	public static final String c_ACTIVATION_REASON = "AcR";
	public static final String c_PROTOCOL_LIST_TAG = "PROL";
	public static final String c_PROTOCOL_TAG = "Pro";
	public static final String c_PROTOCOL_STATUS_LIST_TAG = "PSL";
	public static final String c_PROTOCOL_STATUS_TAG = "PS";
	public static final String c_ERROR_CODE_TAG = "EC";
	public static final String c_ERROR_STRING_TAG = "ES";
	public static final String c_EXECUTION_TAG = "Ex";
	public static final String c_COLLECTION_DATA_VIOLATION = "CDV";
	public static final String c_PROPERTY_LIST = "PRL";
	public static final String c_COLLECTION_PROFILE_TAG = "CP";
	public static final String c_COLLECTION_PROFILE_HEADER_TAG = "CPH";
	public static final String c_COLLECTION_PROFILE_BODY_TAG = "CPB";
	public static final String c_COLLECTION_PROFILE_NAME_TAG = "CPN";
	public static final String c_COLLECTION_PROFILE_TYPE_TAG = "CPT";

	public static final String c_COLLECTION_PROFILE_NAME_ATTR = "N";

	public static final String c_DATE_TAG = "D";
	public static final String c_DATE_ATTR_VALUE = "V";
	public static final String c_DATE_ATTR_ZONE = "Z";
	/**
	 * "T" is also the attribute that carries the property list type, with values 1, 2 or 3, in
	 * DataCollectionBodyResult.
	 */
	public static final String c_TYPE_ATTR = "T";
	public static final String c_ID_ATTR = "ID";

	/**
	 * Activation reasons are single-letter, case-sensitive strings.
	 */
	public static final String c_ACTIVATION_REASON_MANUAL = "m";
	public static final String c_ACTIVATION_REASON_DAILY = "d";
	public static final String c_ACTIVATION_REASON_AUTO = "a";
	public static final String c_ACTIVATION_REASON_VIOLATION = "v";
	public static final String c_ACTIVATION_REASON_COLLECT_NOW = "c";

	public static final String INVALID							= "Invalid";
	public static final String DEV_SETTINGS						= "DeviceSettings";
	public static final String DEV_AUTO_SN							= "Automatic";

	/**
     * The types that this table holds:
     * 1. Collection 
     * 2. Logs  
     */
	public static final char c_COLLECTION_DATA_TYPE_COLLECTION = '1';

	/**
	 * These two are char constants, unlike the String constants around them, so they are compared
	 * with == rather than equals.
	 */
	public static final char c_COLLECTION_DATA_TYPE_LOG 	   = '2';

	/** The violation - Collection number */
	public static final String c_COLLECTION_NUMBER = "CN";
	
	/**
     * The severity tag name 
     */
	public static final String c_SEVERITY_TAG = "SE";
	
	/**
	 * From here on the values are readable names rather than short tags.
	 */
	public static final String c_COLLECTION_LIST = "SSPCollectionList";
	
	public static final String c_EXECUTION_DATE_MILLI = "ExcecutionDateInMilli";
	
	public static final String c_INTERVAL = "Interval";
	
	public static final String c_NUMBER_OF_TIMES = "NumberOfTimesFrom";
	
	public static final String c_PROFILE_ID = "CPID";
	
	public static final String c_PROFILE_NAME = "CPNAme";
	
	public static final String c_SIZE = "Size";
	
	public static final String c_TRIGGERING_DATE_MILLI = "TriggeringDateInMilli";
}
