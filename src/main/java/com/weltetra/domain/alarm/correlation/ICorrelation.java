/*
 * Holds the SQL text used by the correlation code against the ALARMS_T and EVENTS_T tables as
 * public constants, so every implementer or user shares one copy of each statement. Each value is
 * parameterized with positional "?" markers that the caller must bind in order before running it.
 * Most lookups, counts and deletes pick rows by the same fourteen columns (ARID, OBJECT_ID,
 * PROPERTY_ID, DEVICE_SN and INDEX1 to INDEX10), so a caller binds these in that order after any
 * leading parameters. Both insert statements take 67 values (six rows of ten markers plus seven),
 * which must match the column order of the target table.
 */
package com.weltetra.domain.alarm.correlation;

/**
 * Defines all statements needed for correlation.
 */

public interface ICorrelation {
	
	/** Statement for insert into alarms table */
	public static final String c_INSERT_ALARMS_T = 
		"INSERT INTO ALARMS_T VALUES (?,?,?,?,?,?,?,?,?,?, " +				//1
		                             "?,?,?,?,?,?,?,?,?,?, " +             //2
		                             "?,?,?,?,?,?,?,?,?,?, " +             //3
		                             "?,?,?,?,?,?,?,?,?,?, " +             //4
		                             "?,?,?,?,?,?,?,?,?,?, " +             //5
		                             "?,?,?,?,?,?,?,?,?,?, " +             //6
		                             "?,?,?,?,?,?,?)";                      //7
	/** Statement for insert into events table */
	public static final String c_INSERT_EVENTS_T = 
		"INSERT INTO EVENTS_T VALUES (?,?,?,?,?,?,?,?,?,?, " +				//1
		                             "?,?,?,?,?,?,?,?,?,?, " +             //2
		                             "?,?,?,?,?,?,?,?,?,?, " +             //3
		                             "?,?,?,?,?,?,?,?,?,?, " +             //4
		                             "?,?,?,?,?,?,?,?,?,?, " +             //5
		                             "?,?,?,?,?,?,?,?,?,?, " +             //6
		                             "?,?,?,?,?,?,?)";                      //7
	/**
	 * This statement is for alarm counter increasements.
	 * The new VALUE and counters are supplied by the caller.
	 */
	public static final String c_UPDATE_ALARMS_T_BY_ID =
               "UPDATE ALARMS_T" +
               " SET VALUE = ?," +
            	   " EXPLICIT_TIME = ?," +
            	   " END_TIME_FOR_SET = ?," +
            	   " START_TIME_FOR_CLEAR = '2002-09-17 00:00:00'," +
            	   " END_TIME_FOR_CLEAR = '2004-09-13 00:00:00'," +
            	   " SET_COUNTER = ?," +
            	   " CLEAR_COUNTER = ?," +
            	   " ALARM_STATUS = ?" +
               "WHERE ALARM_ID = ?";
	/**
	 * Update knowledge CLEAR counters when paired alarm CLEAR counter is incremented
	 */
	public static final String c_UPDATE_ALARMS_T_FOR_CLR_CNT_BY_ALARM_ID = 
            "UPDATE ALARMS_T" +
            " SET ALARM_STATUS = ?," +
                 " CLEAR_COUNTER = ?," +
                 " START_TIME_FOR_CLEAR = ?," +
                 " END_TIME_FOR_CLEAR = ?," +
                 " SEVERITY = -10" +
            " WHERE ALARM_ID = ?";
	//Delete alarms by device serial number
	public static final String c_DELETE_ALARMS_T_BY_DEV_SN =
		"DELETE FROM ALARMS_T WHERE DEVICE_SN = ?";
	//Delete events by device serial number
	public static final String c_DELETE_EVENTS_T_BY_DEV_SN =
		"DELETE FROM EVENTS_T WHERE DEVICE_SN = ?";
	//Delete events in a time frame that were already counted
	public static final String c_DELETE_EVENTS_T_COUNTED_ALREADY =
		"DELETE FROM EVENTS_T " +
		"WHERE (EXPLICIT_TIME BETWEEN ? AND ?) " +
		"AND ARID = ? " +
		"AND OBJECT_ID = ? " +
		"AND PROPERTY_ID = ? " +
		"AND DEVICE_SN = ? " +
		"AND INDEX1 = ? " +
		"AND INDEX2 = ? " +
		"AND INDEX3 = ? " +
		"AND INDEX4 = ? " +
		"AND INDEX5 = ? " +
		"AND INDEX6 = ? " +
		"AND INDEX7 = ? " +
		"AND INDEX8 = ? " +
		"AND INDEX9 = ? " +
		"AND INDEX10 = ?";
	//Delete knowledge alarms that are not violated
    public static final String c_DELETE_KNOWLEDGE_ALARMS_T_THAT_NOT_VIOLATED =
    	"DELETE \n" +
    	"FROM \n" +
    	"ALARMS_T \n" +
    	"WHERE \n" +
    	"ALARM_STATUS = 0\n" +
    	"AND ALARM_TYPE_ID = -1\n" +
    	"AND ARID = ?\n" +
    	"AND OBJECT_ID = ?\n" +
    	"AND PROPERTY_ID = ?\n" +
    	"AND DEVICE_SN = ?\n" +
    	"AND INDEX1 = ? AND INDEX2 = ? \n" +
    	"AND INDEX3 = ? AND INDEX4 = ? \n" +
    	"AND INDEX5 = ? AND INDEX6 = ? \n" +
    	"AND INDEX7 = ? AND INDEX8 = ? \n" +
    	"AND INDEX9 = ? AND INDEX10 = ?"; 
	//Delete system alarms by status, type and device
    public static final String c_DELETE_SYSTEM_ALARMS_T_BY_STATUS =
    	"DELETE \n" +
    	"FROM \n" +
    	"ALARMS_T \n" +
    	"WHERE \n" +
    	"ALARM_STATUS = ?\n" +
    	"AND ALARM_TYPE_ID = ?\n" +
    	"AND DEVICE_SN = ?";
	/**
	 * Removes exactly one alarm row by its ALARM_ID, the only bound parameter. It is narrower than
	 * the device-wide and status-based deletes above, which can remove many rows at once.
	 */
	public static final String c_DELETE_ALARMS_T_BY_ID =
    	"DELETE \n" +
    	"FROM \n" +
    	"ALARMS_T \n" +
    	"WHERE \n" +
    	"ALARM_ID = ?";
	//Detect knowledge alarms by incoming data
	//Note: that includes CLEAR type counted counters for
	//paired SET which is not CLEARED
	public static final String c_SELECT_ALARMS_T_KNOWLEDGE_FOR_EVENT =
		"SELECT ALARM_ID, ALARM_STATUS, SET_COUNTER " +
		"FROM ALARMS_T WHERE ((ALARM_STATUS <> 2 AND ALARM_TYPE = 2) " +
		"OR (ALARM_STATUS = 0 AND ALARM_TYPE = 1)) " +
	    "AND ARID = ? " +
	    "AND OBJECT_ID = ? " +
	    "AND PROPERTY_ID = ? " +
	    "AND DEVICE_SN = ? " +
	    "AND INDEX1 = ? " +
	    "AND INDEX2 = ? " +
	    "AND INDEX3 = ? " +
	    "AND INDEX4 = ? " +
	    "AND INDEX5 = ? " +
	    "AND INDEX6 = ? " +
	    "AND INDEX7 = ? " +
	    "AND INDEX8 = ? " +
	    "AND INDEX9 = ? " +
	    "AND INDEX10 = ?";
	//Detect knowledge alarms by incoming data
	public static final String c_SELECT_ALARMS_T_KNOWLEDGE_FOR_SET =
		"SELECT * FROM ALARMS_T " +
		"WHERE ARID = ? " +
		"AND OBJECT_ID = ? " +
		"AND PROPERTY_ID = ? " +
		"AND DEVICE_SN = ? " +
		"AND INDEX1 = ? " +
		"AND INDEX2 = ? " +
		"AND INDEX3 = ? " +
		"AND INDEX4 = ? " +
		"AND INDEX5 = ? " +
		"AND INDEX6 = ? " +
		"AND INDEX7 = ? " +
		"AND INDEX8 = ? " +
		"AND INDEX9 = ? " +
		"AND INDEX10 = ?";
	//Count events in a time frame
	public static final String c_SELECT_EVENTS_T_NUM_IN_TF_FOR_SET =
		"SELECT COUNT(*) as ROWS_NUM FROM EVENTS_T " +
		"WHERE (EXPLICIT_TIME BETWEEN ? AND ?) " +
		"AND SET_COUNTER > 0 " +
		"AND ARID = ? " +
		"AND OBJECT_ID = ? " +
		"AND PROPERTY_ID = ? " +
		"AND DEVICE_SN = ? " +
		"AND INDEX1 = ? " +
		"AND INDEX2 = ? " +
		"AND INDEX3 = ? " +
		"AND INDEX4 = ? " +
		"AND INDEX5 = ? " +
		"AND INDEX6 = ? " +
		"AND INDEX7 = ? " +
		"AND INDEX8 = ? " +
		"AND INDEX9 = ? " +
		"AND INDEX10 = ?";
	//Count events in a time frame
	public static final String c_SELECT_EVENTS_T_NUM_IN_TF_FOR_CLR =
		"SELECT COUNT(*) as ROWS_NUM FROM EVENTS_T " +
		"WHERE (EXPLICIT_TIME BETWEEN ? AND ?) " +
		"AND CLEAR_COUNTER > 0 " +
		"AND ARID = ? " +
		"AND OBJECT_ID = ? " +
		"AND PROPERTY_ID = ? " +
		"AND DEVICE_SN = ? " +
		"AND INDEX1 = ? " +
		"AND INDEX2 = ? " +
		"AND INDEX3 = ? " +
		"AND INDEX4 = ? " +
		"AND INDEX5 = ? " +
		"AND INDEX6 = ? " +
		"AND INDEX7 = ? " +
		"AND INDEX8 = ? " +
		"AND INDEX9 = ? " +
		"AND INDEX10 = ?";
	/**
	 * Returns every event recorded under one session identifier, the single bound parameter. Rows
	 * come back sorted by EXPLICIT_TIME, so a caller walking the result set sees them oldest
	 * first; an unknown session yields an empty result rather than an error.
	 */
	public static final String c_SELECT_EVENTS_T_BY_SESSION_ID =
		"SELECT * FROM EVENTS_T WHERE SESSION_ID = ? ORDER BY EXPLICIT_TIME";
	/**
	 * Looks up ALARM_TYPE 2 rows in a chosen ALARM_STATUS for one identified property instance. It
	 * binds fifteen parameters: the status first, then ARID, OBJECT_ID, PROPERTY_ID, DEVICE_SN and
	 * INDEX1 to INDEX10. For example, a caller searching for status 1 on a device binds 1 at
	 * position 1 and the device serial number at position 5. Only the status is taken from the
	 * caller; the type is fixed at 2 in the text.
	 */
	public static final String c_SELECT_ALARMS_T_BY_STATUS_KNLDGE_FOR_PAIR =
		"SELECT * FROM ALARMS_T " +
		"WHERE ALARM_STATUS = ? " +
		"AND ALARM_TYPE = 2 " +
		"AND ARID = ? " +
		"AND OBJECT_ID = ? " +
		"AND PROPERTY_ID = ? " +
		"AND DEVICE_SN = ? " +
		"AND INDEX1 = ? " +
		"AND INDEX2 = ? " +
		"AND INDEX3 = ? " +
		"AND INDEX4 = ? " +
		"AND INDEX5 = ? " +
		"AND INDEX6 = ? " +
		"AND INDEX7 = ? " +
		"AND INDEX8 = ? " +
		"AND INDEX9 = ? " +
		"AND INDEX10 = ?";
	/**
	 * Fetches every column of one alarm by ALARM_ID, the single bound parameter. It is the read
	 * counterpart of the ID-based delete and update statements above, and yields no row when the
	 * identifier is absent.
	 */
	public static final String c_SELECT_ALARMS_T_BY_ID =
		"SELECT * FROM ALARMS_T WHERE ALARM_ID = ?";
}
