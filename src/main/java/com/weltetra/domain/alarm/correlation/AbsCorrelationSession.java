/*
 * Holds the shared database plumbing for one alarm-correlation session, identified by a request id
 * and a device serial number, on which concrete subclasses build their endSession logic. A session
 * first calls openDbConn to borrow a connection from the SisDB singleton. The protected helpers
 * then read, update and delete rows in ALARMS_T and EVENTS_T through that one connection,
 * preparing each cached statement the first time it is needed. closeConn releases the cached
 * statements and the connection together, so a later openDbConn starts fresh and each statement is
 * prepared again. The maintenance helpers commit or roll back on their own, while the per-alarm
 * helpers issue no commit.
 */
package com.weltetra.domain.alarm.correlation;

import com.weltetra.common.SisDB;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an abstract correlation session for a notification that a device
 * sends to the server.
 * A session is characterised by the device sn and request ID.
 * A new request/device ID is a new session.
 *
 */
public abstract class AbsCorrelationSession {

    
    /**
     * Single connection used by every DB helper here; null means no connection is held, which is
     * exactly what isConnEstablished and openDbConn test.
     */
    protected Connection _conn = null;
    protected ArrayList<AbsAlarmEntity> _createdAlarm = null;
    /**
     * -1 marks a session built with the no-argument constructor; the full constructor replaces it
     * with an id from CorrelationHandler.
     */
    protected long _sessionId = -1;
    protected long _reqId = -1;
    protected String _devSN = null;
    
    
    protected String _siteName = null;
    protected String _siteId = null;
    
    //DB Statements
    protected PreparedStatement _pstmtUpdateClearAlarm = null;    
    
    /**
     * The cached statements are created lazily against _conn on first use and reused on every
     * later call until closeConn closes and nulls them.
     */
    private PreparedStatement _pstmtGetAlarmById = null;    
    
    private PreparedStatement _pstmtDelAlarmById = null;
    
    private PreparedStatement _pstmtUpdateAlarmById = null;
    
    /* *************************************************
     * CORE FUNCTIONS
     * ************************************************** */

    /**
     * Constructor
     */
    protected AbsCorrelationSession() {		
    }


    /**
     * Takes a session id from CorrelationHandler and starts with an empty list for created alarms;
     * the no-argument constructor leaves that list null and the ids at -1.
     */
    protected AbsCorrelationSession(long reqId,String devSN,
                                 String siteId, String siteName ) {

        _sessionId = CorrelationHandler.generateSessiondID();
        _reqId = reqId;
        _devSN = devSN;


        _siteId = siteId;
        _siteName = siteName;

        _createdAlarm = new ArrayList<AbsAlarmEntity>();
    }
    
    
    /**
     * Ends the session
     */
    public abstract void endSession();

    public boolean isDBShutdown() {

        // Delegates to the SisDB singleton, so the answer reflects the shared database state, not
        // whether this session holds a connection.
        return SisDB.getInstance().isShutdown();
    }


    public void openDbConn() {

        // A connection is fetched only when none is held, so repeated calls reuse the same one; if
        // getConnection yields null, _conn stays null, nothing is logged, and the helpers fail on
        // their first use of _conn.
        if (!isConnEstablished()) {
            SisDB db = SisDB.getInstance();
            _conn = db.getConnection();

            if (_conn != null)
                Logger.LOG("Site Server get connection for session of request id: "
                           + _reqId);
        }
    }

    /**
     * Clears the alarm tables of SQL DB for the given devices
     * @param devSN list of device serial numbers
     * @throws SQLException
     */
    protected void clearTables(List<DeviceSN> devSN) throws
            SQLException {

        // Null or empty input returns before any statement is prepared, so no commit or rollback
        // happens.
        if (devSN == null || devSN.isEmpty()) {
            return;
        }

        PreparedStatement del_alarms_stmt = null;
        PreparedStatement del_events_stmt = null;
        try {

            del_alarms_stmt = _conn.prepareStatement(
                    "DELETE FROM ALARMS_T WHERE DEVICE_SN = ?");

            del_events_stmt = _conn.prepareStatement(
                    "DELETE FROM EVENTS_T WHERE DEVICE_SN = ?");
            
            // Each serial number adds one parameter set to both batches, so two devices produce
            // two deletes per table, sent in one executeBatch call per table.
            for (DeviceSN deviceSN : devSN) {
				// add parameter to the delete statements
				String sn = deviceSN.toString();			
				del_alarms_stmt.setString(1, sn);
				del_events_stmt.setString(1, sn);
				del_alarms_stmt.addBatch();
				del_events_stmt.addBatch();
			}

            del_alarms_stmt.executeBatch();
            del_events_stmt.executeBatch();
            // Commit is reached only after both batches succeed; on SQLException the error is
            // logged and the connection rolled back instead of rethrown, so the throws clause
            // covers only a failing rollback.
            _conn.commit();
        }
        catch (SQLException sqlex) {
            printSQLException(
                    "Error in executing statement, can't clears tables for specific device SN... ",
                    sqlex);
            _conn.rollback();
        }
        finally {
            // Each statement is closed in its own try so a failure closing the first does not skip
            // closing the second.
            if (del_alarms_stmt != null) {
                try {
                    del_alarms_stmt.close();
                }
                catch (SQLException sqlex) {
                    printSQLException("Error closing RecordSet object, ",
                                      sqlex);
                }
            }

            if (del_events_stmt != null) {
                try {
                    del_events_stmt.close();
                }
                catch (SQLException sqlex) {
                    printSQLException("Error closing RecordSet object, ",
                                      sqlex);
                }
            }
        }
    }

    /**
     * remove the alarms from database that older then a defined date
     * @throws SQLException if error into the db occurred
     */
    protected void cleanOldAlarms() throws SQLException {
        // Retention in days comes from a system property, default 7; a non-numeric value makes
        // Long.parseLong throw NumberFormatException, which this method does not catch.
        String numOfDaysToRemoveAlarms = System.getProperty("siteServer.db.removeOldAlarms",
                                                            "7");
        // For the default, 7 * 24 * 60 * 60 * 1000 gives 604800000 milliseconds; the long from
        // parseLong keeps the product in long arithmetic.
        long numOfMilliToRemoveAlarms = Long.parseLong(
                numOfDaysToRemoveAlarms) * 24 * 60 * 60 * 1000;
        Statement st = null;
        try {

            // calc the maximum time where we have to delete alarm from DB
            long timeForDel = System.currentTimeMillis() -
                              numOfMilliToRemoveAlarms;
            Timestamp tsForDel = new Timestamp(timeForDel);

            st = _conn.createStatement();
    		Integer maxRowsToDelete = ConfigurationParameters.getInstance().getMaxDBRowsPerDelete();

            // The inner SELECT with LIMIT caps each pass at maxRowsToDelete rows per table, so a
            // large backlog is removed over several calls rather than in one statement.
            int alarmRec = st.executeUpdate(
                "DELETE FROM ALARMS_T WHERE ALARM_ID IN (SELECT ALARM_ID FROM ALARMS_T WHERE START_TIME_FOR_SET < '" +
                    tsForDel.toString() +
                    "' LIMIT "+maxRowsToDelete+ ")");

            int eventRec = st.executeUpdate(
                "DELETE FROM EVENTS_T WHERE ALARM_ID IN (SELECT ALARM_ID FROM EVENTS_T WHERE START_TIME_FOR_SET < '" +
                    tsForDel.toString() +
                    "' LIMIT "+maxRowsToDelete+")");

            // The logged total is the sum of the two update counts.
            Logger.SYSTEM("The database cleaner has deleted " + (alarmRec+eventRec) + " old records alarms tables. " +
                                                                "\r\n\t" + alarmRec + 
                                                                " records from 'ALARMS' table. " +
                                                                "\r\n\t" + eventRec + 
                                                                " records from 'EVENTS' table.");
            
            

            _conn.commit();
        }
        catch (SQLException sqlex) {
            printSQLException("Error in executing statement, can't clean the tables... ",
                              sqlex);
            // Same error policy as clearTables: log, roll back, and do not rethrow.
            _conn.rollback();
        }
        finally {
            if (st != null) {
                try {
                    st.close();
                }
                catch (SQLException sqlex) {
                    printSQLException("Error closing Statement object, ",
                                      sqlex);
                }
            }
        }
    }

    public boolean isConnEstablished() {
        return _conn != null;
    }


    public void closeConn() {

        // closeStmt always returns null, so each assignment both closes the statement and clears
        // its cache slot, forcing a re-prepare on the next connection.
        _pstmtUpdateClearAlarm = closeStmt(_pstmtUpdateClearAlarm);
        _pstmtGetAlarmById = closeStmt(_pstmtGetAlarmById);
        _pstmtDelAlarmById = closeStmt(_pstmtDelAlarmById);
        _pstmtUpdateAlarmById = closeStmt(_pstmtUpdateAlarmById);
        try {
            if (_conn != null && !_conn.isClosed()) {
                _conn.close();
                _conn = null;
            }
        }
        catch (Exception te) {
            Logger.ERROR("FATAL ERROR, Can't close connection: ", te);
        }
        // Reached even when close throws, so the session never keeps a reference to a connection
        // whose close failed.
        _conn = null;
    }

    /**
     * Close failures are logged and swallowed so that closing one statement cannot stop the others
     * from being closed.
     */
    private static PreparedStatement closeStmt(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            }
            catch (SQLException sqlex) {
                Logger.ERROR("Can't close statement: ", sqlex);
            }
        }
        return null;
    }

    /* *************************************************
     * END OF CORE FUNCTIONS
     * ************************************************** */

    /* *************************************************
     * DB FUNCTIONS
     * ************************************************** */

    /**
     * Set a set clear alarm status to a cleared status. The alarm will be considered cleared
     * by the system.
     *
     * @param rs ResultSet
     * @param status status of ALARM
     * @return the explicit TIME of the clear alarm that cleared the alarm to the corresponding set alarm
     * @throws SQLException If a database error occurred.
     */
    protected long updateClrAlarm(ResultSet rs, short status) throws SQLException {

        if (_pstmtUpdateClearAlarm == null) {
            //UPDATE CLR ALARM TO CLEARED
            _pstmtUpdateClearAlarm = _conn.prepareStatement(
                "UPDATE ALARMS_T SET " +
                    "ALARM_STATUS = ?, " +
                    "CLEAR_COUNTER = ?, " +
                    "START_TIME_FOR_CLEAR = ?, " +
                    "END_TIME_FOR_CLEAR = ?, " +
                    "SEVERITY = -10 " +
                "WHERE ALARM_ID = ?"
                );

        }


        // rs must already be positioned on an alarm row; a null START_TIME_FOR_CLEAR would throw
        // NullPointerException on getTime.
        Timestamp explicitTime = rs.getTimestamp("EXPLICIT_TIME");
        Timestamp startTime = rs.getTimestamp("START_TIME_FOR_CLEAR");
        if (startTime.getTime() < 1100000000000L) //before late 2004: a placeholder value
            startTime = rs.getTimestamp("EXPLICIT_TIME");

        _pstmtUpdateClearAlarm.setInt(1, status); //alarm status
        // The stored clear counter is incremented by one, e.g. a row holding 2 is written back as
        // 3.
        _pstmtUpdateClearAlarm.setInt(2, rs.getInt("CLEAR_COUNTER") + 1);
        _pstmtUpdateClearAlarm.setTimestamp(3, startTime);
        _pstmtUpdateClearAlarm.setTimestamp(4, explicitTime);
        _pstmtUpdateClearAlarm.setString(5, rs.getString("ALARM_ID")); //ALARM ID
        _pstmtUpdateClearAlarm.executeUpdate();

        // The caller receives EXPLICIT_TIME in milliseconds, the same value just written as
        // END_TIME_FOR_CLEAR.
        return explicitTime.getTime();

    }

    /**
     * Returns a ResultSet already advanced to its first row, or null when no alarm has the id. The
     * result belongs to the cached statement, so calling this again re-executes that statement and
     * closes a result the caller may still hold.
     */
    protected ResultSet getAlarmById(String id) throws SQLException {

        if (_pstmtGetAlarmById == null) {
            _pstmtGetAlarmById = _conn.prepareStatement(
                "SELECT * FROM ALARMS_T WHERE ALARM_ID = ?");
        }

        _pstmtGetAlarmById.setString(1, id);
        ResultSet resultSet = _pstmtGetAlarmById.executeQuery();
        if (resultSet.next()) {
            return resultSet;
        }
        else {
            return null;
        }
    }

    /**
     * This method issues no commit of its own; the deletion is settled by whatever transaction
     * handling the caller applies to _conn.
     */
    protected void delAlarmById(String id) throws SQLException {
        if (_pstmtDelAlarmById == null) {

            StringBuffer query = new StringBuffer("DELETE ");
            query.append("\nFROM ");
            query.append("\nALARMS_T ");
            query.append("\nWHERE ");
            query.append("\nALARM_ID = ?");

            _pstmtDelAlarmById = _conn.prepareStatement(query.toString());
        }
        _pstmtDelAlarmById.setString(1, id);
        _pstmtDelAlarmById.executeUpdate();
    }

    protected void executeUpdate(String alarmId, int setCounter, int clearCounter,
                                 String value, long explicitTimeParam,
                                 long endTimeForSetParam, short status) throws SQLException {
		// construct a query
		if (_pstmtUpdateAlarmById == null) {
			
			StringBuffer query = new StringBuffer("UPDATE ");
			query.append("ALARMS_T ");
			query.append("SET ");
			query.append("VALUE = ?, ");
			query.append("EXPLICIT_TIME = ?, ");
			query.append("END_TIME_FOR_SET = ?, ");
			// The clear-time columns get fixed literal values rather than parameters, so every
			// call resets them to the same constants whatever the arguments.
			query.append("START_TIME_FOR_CLEAR = '2002-09-17 00:00:00', ");
			query.append("END_TIME_FOR_CLEAR = '2004-09-13 00:00:00', ");
			query.append("SET_COUNTER = ?, ");
			query.append("CLEAR_COUNTER = ?, ");
			query.append("ALARM_STATUS = ?");
			query.append("WHERE ALARM_ID = ?");
			

			_pstmtUpdateAlarmById = _conn.prepareStatement(query.toString());
		}

		// Both times arrive as epoch milliseconds and are wrapped in Timestamps for the
		// placeholders.
		Timestamp explicitTime = new Timestamp(explicitTimeParam);
		Timestamp endTimeForSet = new Timestamp(endTimeForSetParam);

		// Parameter indexes follow the placeholder order in the query: value, explicit time, end
		// of set, set counter, clear counter, status, then the id in the WHERE clause.
		_pstmtUpdateAlarmById.setString(1, value);
		_pstmtUpdateAlarmById.setTimestamp(2, explicitTime);
		_pstmtUpdateAlarmById.setTimestamp(3, endTimeForSet);
		_pstmtUpdateAlarmById.setInt(4, setCounter);
		_pstmtUpdateAlarmById.setInt(5, clearCounter);
		_pstmtUpdateAlarmById.setShort(6, status);
		_pstmtUpdateAlarmById.setString(7, alarmId);
		
		_pstmtUpdateAlarmById.executeUpdate();

	}

    protected void updateSiteParams(AbsAlarmEntity alarm) {
        // Copies this session's site id and site name onto the alarm through the alarm's own
        // updateFields.
        alarm.updateFields(_siteId, _siteName);
    }

    /* *************************************************
     * END OF DB FUNCTIONS
     * ************************************************** */

    /* *************************************************
     * CORRELATION FUNCTIONS
     * ************************************************** */

    protected static boolean isCorrelated(short crltType, int crltCount,
                               int counter) {

        // An unknown type is logged and yields false, so callers treat it as not correlated.
        boolean res = false;

        switch (crltType) {

            // Example: crltType 2 with crltCount 3 and counter 5 gives true; with type 6 the same
            // numbers give false.
            case 2: // greater or equal
                res = counter >= crltCount;
                break;

            case 6: // less than
                res = counter < crltCount;
                break;

            default:
                Logger.ERROR("Illegal Condition constant:" + crltType + '.');
        }

        return res;
    }

    /* *************************************************
     * END OF CORRELATION FUNCTIONS
     * ************************************************** */

    /* *************************************************
     * EXCEPTIONS
     * ************************************************** */
    /**
     * Print a SQL exceptions
     */
    protected void printSQLException(String prefix, SQLException sqlex) {

        String exceptionString = "";
        // The first exception is kept because the loop advances sqlex along the getNextException
        // chain until it is null.
        SQLException e = sqlex;
        // Each chained exception appends its state, message and vendor error code, so a failure
        // reporting several causes shows them all.
        while (sqlex != null) {
            // retrieve error constants from the SQLException
            exceptionString += "\r\nState  : " + sqlex.getSQLState();
            exceptionString += "\r\nMessage: " + sqlex.getMessage();
            exceptionString += "\r\nError  : " + sqlex.getErrorCode();

            sqlex = sqlex.getNextException();
        }

        // A null argument skips the loop and logs only the prefix with no detail.
        if (e != null)
            Logger.ERROR(prefix + "  SQL ERROR:" +
                         exceptionString, e);
        else
            Logger.ERROR(prefix + "  SQL ERROR:" +
                         exceptionString);
    }
}
