/*
 * Constants that name the threshold value columns and hold parameterized SQL to insert, read,
 * update and delete analysis-rule threshold rows in a product-line table and a device table, each
 * row keyed by the owner id plus the analysis rule id.
 */
package com.weltetra.domain.propertiesknowledge;

/**
 * This interface defines SQL queries and column names fopr Analysis Rule
 * Threshold DB Tables
 * 
 */
public interface IAnalysisRuleLocalValuesConstants {

	// Table Column names
	public static final String THRESHOLD_ENTITY_VALUE1_COLUMN_NAME = "VALUE_1";
	public static final String THRESHOLD_ENTITY_VALUE2_COLUMN_NAME = "VALUE_2";
	/**
	 * The analysis rule id column appears with the owner id in the WHERE clause of every
	 * single-row query, update and delete below.
	 */
	public static final String THRESHOLD_ENTITY_AR_ID_COLUMN_NAME = "ANALYSIS_RULE_ID";
	public static final String THRESHOLD_ENTITY_AR_CONDITION_COLUMN_NAME = "ANALYSIS_RULE_CONDITION";

	// ///////////////////////////////////////////////////////////////////////////
	// /////////////// Analysis Rules Threshold Related SQL
	// //////////////
	// ///////////////////////////////////////////////////////////////////////////

	public final static String INSERT_THRESHOLD_INTO_PL_TBL = "INSERT INTO PRODUCT_LINE_THRESHOLD_T  VALUES (?,?,?,?,?)";
	/**
	 * The insert lists no columns, so its five bound values must follow the table's own column
	 * order, as with the product-line insert above.
	 */
	public final static String INSERT_THRESHOLD_INTO_DEVICE_TBL = "INSERT INTO DEVICE_THRESHOLD_T  VALUES (?,?,?,?,?)";
	/**
	 * Binds only the product line id and returns all of its threshold rows, whereas the
	 * single-rule query adds the analysis rule id as a second parameter.
	 */
	public final static String GET_ALL_THRESHOLD_VALUES_FROM_PL_QRY = "SELECT * FROM PRODUCT_LINE_THRESHOLD_T WHERE PRODUCT_LINE_ID = ?";
	public final static String GET_ALL_THRESHOLD_VALUES_FROM_DEVICE_QRY = "SELECT * FROM DEVICE_THRESHOLD_T WHERE DEVICE_ID = ?";
	public final static String GET_THRESHOLD_VALUE_FROM_PL_QRY = "SELECT * FROM PRODUCT_LINE_THRESHOLD_T WHERE PRODUCT_LINE_ID = ? AND ANALYSIS_RULE_ID = ?";
	public final static String GET_THRESHOLD_VALUE_FROM_DEVICE_QRY = "SELECT * FROM DEVICE_THRESHOLD_T WHERE DEVICE_ID = ? AND ANALYSIS_RULE_ID = ?";
	/**
	 * Parameters bind in order: value 1, value 2, product line id, analysis rule id.
	 */
	public final static String UPDATE_THRESHOLD_IN_PL_TBL = "UPDATE PRODUCT_LINE_THRESHOLD_T SET VALUE_1 = ?, VALUE_2 = ? WHERE PRODUCT_LINE_ID = ? AND ANALYSIS_RULE_ID = ?";
	public final static String UPDATE_THRESHOLD_IN_DEVICE_TBL = "UPDATE DEVICE_THRESHOLD_T SET VALUE_1 = ?, VALUE_2 = ? WHERE DEVICE_ID = ? AND ANALYSIS_RULE_ID = ?";
	public final static String DELETE_THRESHOLD_OF_PL = "DELETE FROM PRODUCT_LINE_THRESHOLD_T WHERE PRODUCT_LINE_ID = ? AND ANALYSIS_RULE_ID = ?";
	/**
	 * Drops the rows of every analysis rule for the product line, not just one.
	 */
	public final static String DELETE_ALL_THRESHOLD_OF_PL = "DELETE FROM PRODUCT_LINE_THRESHOLD_T WHERE PRODUCT_LINE_ID = ?";
	public final static String DELETE_THRESHOLD_OF_DEVICE = "DELETE FROM DEVICE_THRESHOLD_T WHERE DEVICE_ID = ? AND ANALYSIS_RULE_ID = ?";
	public final static String DELETE_ALL_THRESHOLD_OF_DEVICE = "DELETE FROM DEVICE_THRESHOLD_T WHERE DEVICE_ID = ?";

}
