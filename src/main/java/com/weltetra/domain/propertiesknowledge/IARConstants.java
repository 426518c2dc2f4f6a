/*
 * Defines the short tag and attribute names used in the analysis rules XML, plus two integer codes
 * for whether a rule is violated.
 */
package com.weltetra.domain.propertiesknowledge;

public interface IARConstants {

	public static final String AR = "AR";
	public static final String AR_ID = "ID";
	public static final String AR_SEVERTY = "SE";
	public static final String ALARM_ID = "AmID";
	public static final String OP = "O";
	public static final String AR_NAME = "N";
	public static final String COND = "C";
	public static final String DESC = "Dsc";
	public static final String ACTION_LIST = "AL";
	public static final String c_AV = "AV";
	public static final String c_AV_SS = "SS";
	public static final String c_AV_VS = "VS";

	/**
	 * DBHelper compares tag names against this value to switch between its header and body states.
	 */
	public static final String AR_BODY = "AnalysisRulesBody"; 
	// <AnalysisRulesBody>

	public static final String AR_LIST = "ARL"; 

	/**
	 * Shares the value "ID" with AR_ID, so the element an attribute sits on decides which meaning
	 * applies.
	 */
	public static final String PL_ID_ATTR = "ID"; 
	public static final String PL_TAG = "PL"; 

	/***************************************************************************
	 * Tags for the analysis rules database
	 * 
	 **************************************************************************/
	public static final String PROP_TAG = "P";
	public static final String PROP_DATA_TYPE_ATTR = "PDT";
	public static final String PROP_ID_ATTR = "PID";
	public static final String PROP_ORDERNUM_ATTR = "ON";
	public static final String PROP_CATEGORY_ATTR = "Ct";
	public static final String PROP_NAME_TAG = "PrN";
	public static final String PROP_DESC_TAG = "PrD";
	public static final String PROP_OBJECT_ID_ATTR = "ObID";
	public static final String OBJ_TAG = "Ob";
	/**
	 * Has the same value "N" as AR_NAME.
	 */
	public static final String NAME_TAG = "N";

	public static final String PROTOCOL_ATTR = "Pro";
	public static final String SEQ_NO_ATTR = "SeqNo";

	public static final String c_USER_DATA_TAG = "UD";

	/**
	 * Zero marks no violation and minus one marks a violation.
	 */
	public static final int c_NO_VIOLATION = 0;
	public static final int c_VIOLATION = -1;

}
