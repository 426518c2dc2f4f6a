/*
 * Correlates property-check results for one device request against rows kept in ALARMS_T and
 * EVENTS_T, and collects the set and clear alarm entities it decides to raise in the inherited
 * _createdAlarm list. In-a-row rules go through execInARowCorrelation, which reads and updates a
 * single counter row per rule, object, property, device and index set. Time-frame rules are queued
 * by addEvent as batched EVENTS_T inserts; execAndCommitSession must execute that batch before
 * executeInATimeFrameCorrelation reads the session's events back and counts them inside a sliding
 * window. Collected alarms are then finished by updateCreatedAlarms and executeActions. endSession
 * commits, closes the connection and drops the per-request timestamp counter, and each prepared
 * statement is created lazily and reused on the session's connection until then.
 */
package com.weltetra.domain.alarm.correlation;

import com.weltetra.common.IndexEntity;
import com.weltetra.common.InstanceEntity;
import com.weltetra.common.PropertyEntity;
import com.weltetra.common.SubRequest;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.util.IDGenerator;
import com.weltetra.domain.action.ActionRuleEntity;
import com.weltetra.domain.action.ActionsHandler;
import com.weltetra.domain.action.ActionsManager;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.alarm.ClearAlarmEntity;
import com.weltetra.domain.alarm.NotViolatedInstance;
import com.weltetra.domain.alarm.SetAlarmEntity;
import com.weltetra.domain.propertiesknowledge.AREntity;
import com.weltetra.domain.report.PeriodicReportFactory;
import com.weltetra.logger.Logger;
import com.weltetra.logger.MessageMngr;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CorrSessionForKnowledge extends AbsCorrelationSession
{
	/**
	 * Maps a request id (Long) to an Integer counter. The four-argument constructor seeds it with
	 * 0, prepareViolationStmt increments it, and endSession removes it. prepareViolationStmt needs
	 * the entry for _reqId to be present.
	 */
	HashMap collectionInstanceCounter = new HashMap();

	/**
	 * Only addEvent sets this to true. While it is false, executeInATimeFrameCorrelation returns
	 * without querying EVENTS_T.
	 */
	private boolean inTFCorrelationExists = false;

	/**
	 * Each _pstmt field is prepared on its first use against _conn and then re-bound and
	 * re-executed for later calls. A statement's earlier ResultSet is no longer usable once the
	 * statement runs again.
	 */
	private PreparedStatement _pstmtInsertAlarm = null;
	
	/**
	 * Rows are only added to this statement's batch. They reach EVENTS_T when execAndCommitSession
	 * calls executeBatch.
	 */
	private PreparedStatement _pstmtInsertEvent = null;
	
	private PreparedStatement _pstmtDeleteViolations;
	
	private PreparedStatement _pstmtGetAlrmByInst = null;
	
	private PreparedStatement _pstmtGetAlrmForEvent = null;
	
	private PreparedStatement _pstmtGetEventInTFClr = null;
	
	private PreparedStatement _pstmtGetAlarmByStatus = null;
	
	private PreparedStatement _pstmtInsertNewAlarm = null;
	
	private PreparedStatement _pstmtDelEvents = null;
	
	private PreparedStatement _pstmtGetEventInTFSet = null;
	
	/**
	 * Leaves collectionInstanceCounter empty, so no request counter exists for a session built
	 * this way.
	 */
	CorrSessionForKnowledge()
	{
		super();
	}
	
	/**
	 * Seeds the counter with 0 for this request, so the first whole-second timestamp bound by
	 * prepareViolationStmt gets nanos 1.
	 */
	CorrSessionForKnowledge(long reqId, String devSN, String siteId, String siteName)
	{
		super(reqId, devSN, siteId, siteName);
		collectionInstanceCounter.put(new Long(reqId), new Integer(0));
	}


/**
 * Flushes the queued event inserts and commits the connection. An SQLException from either step is
 * logged and followed by a rollback attempt. Any other exception is only logged. Nothing is
 * rethrown, so callers cannot tell whether the commit happened.
 */
public void execAndCommitSession()
{
	try 
	{
		if(_pstmtInsertEvent != null)
		{
			try
			{
				// This must run before executeInATimeFrameCorrelation, because that method selects
				// EVENTS_T rows by session id and cannot see rows still held in the batch.
				_pstmtInsertEvent.executeBatch();
			}
			catch(SQLException e)
			{
				// Only the one SQL state tested in handleNotInBatchModeException is logged and
				// ignored here. Any other failure goes to the outer catch and rolls back.
				handleNotInBatchModeException(e, "InsertEvent");
			}
		}
		
    	// Commits the in-a-row inserts, updates and deletes made earlier on the same connection
    	// together with the flushed events.
    	_conn.commit();    	
    	if(MessageMngr.isInfoEnabled())
    		Logger.LOG("All the statements has executed & commited!");
	}
	catch(SQLException sqlex)
	{
	   	printSQLException("Error in commit connection:  ",sqlex);
	   	try 
	   	{
	   		_conn.rollback();
	   	} catch (SQLException e) 
	   	{
	   		Logger.ERROR("Rollback failed",e);
	   	}
	}
	catch(Exception te)
	{
		Logger.ERROR("Error in commit connection:  ",te);
	}
}

/**
 * Compares the exception's SQL state with one fixed code. On a match it logs the statement label
 * and returns normally. On any other state it rethrows the same exception to the caller.
 */
private void handleNotInBatchModeException(SQLException sqlException, String statementMsg) throws SQLException {
	if(sqlException.getSQLState().equals("07506"))
		Logger.ERROR("BatchUpdateException on "+statementMsg);
	else
		throw sqlException;
	
}

@Override
public void endSession() 
{
	// Removes the counter before the null-connection check, so the entry is dropped even when
	// there is no connection. prepareViolationStmt must not be called for this request afterwards.
	collectionInstanceCounter.remove(new Long(_reqId));
	if(_conn==null)
		return;
	try
	{
	    _conn.commit();
	    closeConn();
	    _conn = null;
	    
		if(MessageMngr.isInfoEnabled())
		    Logger.LOG("All the statements & the connection has closed!");
	}
	catch(SQLException sqlex)
	{
	   	printSQLException("Error in Closing the connection:  ",sqlex);
	   	try 
	   	{
	   		_conn.rollback();
	   	} catch (SQLException e) 
	   	{
	   		Logger.ERROR("rollback failed",e);
	   	}
	}
	catch(Exception te)
	{
		Logger.ERROR("Error in Closing the connection: ",te);
	}
	finally
	{
		closeConn();
	}
}


/**
 * Applies one check result to the stored counter row and returns the id of the row inserted or
 * matched. It returns "" when no row is involved. The switch handles set-alarm type 1 (logged as
 * Single) and type 2 (logged as Pair); any other type changes nothing and returns "".
 */
public String execInARowCorrelation(AREntity ar, InstanceEntity instEnt,
                                    PropertyEntity propEnt, String lastVal,
                                    boolean violated,
                                    NotViolatedInstance notViolatedInstance )
    throws SQLException {

  String returnedAlarmId = "";
    SetAlarmEntity setAlarmEntity = ar.getSetAlarmEntity();
    long currentTimeMillis = System.currentTimeMillis();
    // Converted once, so every entity and update in this call carries the same text of the current
    // value.
    String value = propEnt.getValue().toString();

    switch (setAlarmEntity.getType()) {

      // Single: a non-violation deletes pending rows. Each violation raises SET_COUNTER, and once
      // isCorrelated accepts the counter the set alarm is emitted and the row is deleted. The next
      // violation therefore starts over with a fresh insert. Example: the first violation inserts
      // a row with counter 1. The second reads 1 and passes 2 to isCorrelated. The third reads 2
      // and passes 3.
      case 1:
      {
          if (!violated) {
              // Removes only rows for this instance that have ALARM_STATUS 0 and ALARM_TYPE_ID -1.
              // A set row is not touched here.
              deleteViolations(notViolatedInstance);
              if (MessageMngr.isInfoEnabled())
                Logger.
                    LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                        instEnt.getIndexListStr()) +
                        " Single, not violated. Deleting the violations");
              return returnedAlarmId;
          }
          // This ResultSet comes from the cached statement, so it must be read completely before
          // getAlarms runs again.
          ResultSet existingAlarm = getAlarms(ar.get_id(), propEnt.getId(),
                                              instEnt);
          if (!existingAlarm.next()) {
              if (MessageMngr.isInfoEnabled())
                Logger.LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                        instEnt.getIndexListStr()) +
                        ". Single, violated, not exists. Inserting as not set");
              // Status 0 stores the violation as pending. prepareViolationStmt, called with
              // isViolated true, writes SET_COUNTER 1 and the set start and end times.
              returnedAlarmId = insertAlarm(ar, instEnt, propEnt, lastVal, (short) 0);
          }
          else {
              String existingAlarmId = existingAlarm.getString("ALARM_ID");
              returnedAlarmId = existingAlarmId;
              // The stored counter plus one counts the current violation. For example, a stored
              // value of 2 becomes 3 before the correlation check.
              int setCounter = existingAlarm.getInt("SET_COUNTER");
              setCounter++;
              // The condition and count are read from the stored row rather than from the current
              // rule, so they keep the values written when the row was inserted.
              boolean isCorrelated =
                  isCorrelated(existingAlarm.getShort("CORLT_CONDITION_FOR_SET"),
                               existingAlarm.getInt("CORLT_X_COUNT_FOR_SET"),
                               setCounter);
              if (MessageMngr.isInfoEnabled())
                Logger.
                    LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                        instEnt.getIndexListStr()) +
                        " Single, violated, exists, updated counter:" + setCounter);
              if (isCorrelated) {
                  if (MessageMngr.isInfoEnabled())
                    Logger.
                        LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                            instEnt.getIndexListStr()) +
                            " Single, violated, exists, correlated. Send alarm and delete the violation");

                  // The entity is built from the row while it still exists, using the new counter
                  // and the current value. The row is deleted on the next step.
                  _createdAlarm.add(new SetAlarmEntity(existingAlarm, setCounter, new Date(currentTimeMillis),
                                                       propEnt.getExplicitTime(), value));

                  delAlarmById(existingAlarmId);

              }
              else {
                  if (MessageMngr.isInfoEnabled())
                    Logger.
                        LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                            instEnt.getIndexListStr()) +
                            " Single, violated, exists, not correlated. Update the violation");

                  // Keeps the row pending. It writes the new counter, a zero clear counter, the
                  // current value and the explicit time, and the trailing status argument is 0.
                  executeUpdate(existingAlarmId, setCounter, 0, value, propEnt.getExplicitTime(),
                                propEnt.getExplicitTime(), (short) 0);

              }

          }

      }
      break;
      // Pair: the row survives the set alarm with status 1. It is removed only when consecutive
      // non-violations correlate into a clear, or when a non-violation arrives while the row is
      // still pending.
      case 2:
      {
          ResultSet existingAlarm = getAlarms(ar.get_id(), propEnt.getId(),
                                              instEnt);
          if (violated) {
              if (existingAlarm.next()) {
                  String existingAlarmId = existingAlarm.getString("ALARM_ID");
                  returnedAlarmId = existingAlarmId;
                  int setCounter = existingAlarm.getInt("SET_COUNTER");
                  setCounter++;
                  if (MessageMngr.isInfoEnabled())
                    Logger.
                        LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                            instEnt.getIndexListStr()) +
                            " Pair, violated, exists, updated counter:" + setCounter);
                  boolean isCorrelated =
                      isCorrelated(existingAlarm.getShort("CORLT_CONDITION_FOR_SET"),
                                   existingAlarm.getInt("CORLT_X_COUNT_FOR_SET"),
                                   setCounter);
                  // The update writes status 1 even when the row is already set, so later
                  // violations keep refreshing the counter and value.
                  if (isCorrelated) {
                      executeUpdate(existingAlarmId, setCounter, 0, value, propEnt.getExplicitTime(),
                                    currentTimeMillis, (short) 1);
                      // ALARM_STATUS is read from the row fetched before the update. Only the
                      // first correlation, seen while the status is still 0, emits a set alarm,
                      // and later correlated violations do not emit again.
                      if (existingAlarm.getShort("ALARM_STATUS") == 0)
                          _createdAlarm.add(new SetAlarmEntity(existingAlarm, setCounter, new Date(currentTimeMillis),
                                                               propEnt.getExplicitTime(), value));

                      if (MessageMngr.isInfoEnabled())
                        Logger.
                            LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                                instEnt.getIndexListStr()) +
                                " Pair, violated, exists, correlated. Update the violation, send alarm if this is the first time the correlation occurred(" +
                                (existingAlarm.getShort("ALARM_STATUS") == 0) + ')');

                  }
                  else {
                      executeUpdate(existingAlarmId, setCounter, 0, value, propEnt.getExplicitTime(),
                                    propEnt.getExplicitTime(),
                                    (short) 0);
                      if (MessageMngr.isInfoEnabled())
                        Logger.
                            LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                                instEnt.getIndexListStr()) +
                                " Pair, violated, exists, not correlated. Update the violation");

                  }

              }
              else {
                  // With no row stored, the rule's current condition and count are checked against
                  // a counter of 1. This decides whether a single violation is already enough to
                  // set the alarm.
                  boolean oneTimeCorrelated =
                      isCorrelated(setAlarmEntity.getCondition(), setAlarmEntity.getCorrelationCount(),
                                   1);
                  if (oneTimeCorrelated) {
                      if (MessageMngr.isInfoEnabled())
                        Logger.
                            LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                                instEnt.getIndexListStr()) +
                                " Pair, violated, not exists, correlated (one time in a row). Insert the alarm, send the alarm");
                      returnedAlarmId = insertAlarm(ar, instEnt, propEnt, lastVal,
                                                    (short) 1);
                      // Reads the new row back so the alarm entity is built from the same column
                      // layout as any stored alarm.
                      ResultSet createdAlarm = getAlarmById(returnedAlarmId);
                      _createdAlarm.add(new SetAlarmEntity(createdAlarm, 1, new Date(currentTimeMillis), value));
                  }
                  else {
                      if (MessageMngr.isInfoEnabled())
                        Logger.
                            LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                                instEnt.getIndexListStr()) +
                                " Pair, violated, not exists, not correlated. Insert the violation");
                      returnedAlarmId = insertAlarm(ar, instEnt, propEnt, lastVal,
                                  (short) 0);
                  }

              }

          }
          else {
              // Not violated and nothing stored: there is no counter to reset or clear.
              if (!existingAlarm.next()) {
                  if (MessageMngr.isInfoEnabled())
                    Logger.LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                        instEnt.getIndexListStr()) +
                        " Pair, not violated, not exists. Return");
                    return returnedAlarmId;
              }
              short alarmStatus = existingAlarm.getShort("ALARM_STATUS");
              switch (alarmStatus) {

                  // A pending row is dropped when a non-violation arrives, so the set counting
                  // must start again from one.
                  case 0: {
                      delAlarmById(existingAlarm.getString("ALARM_ID"));
                      if (MessageMngr.isInfoEnabled())
                        Logger.
                            LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                                instEnt.getIndexListStr()) +
                                " Pair, not violated, exists, not set. Delete");
                  }
                  break;
                  // The alarm is already set, so non-violations are counted in CLEAR_COUNTER and
                  // checked with the stored clear condition and Y count. Example: a stored clear
                  // counter of 1 becomes 2 for this check.
                  case 1: {
                      int clearCounter = existingAlarm.getInt("CLEAR_COUNTER");
                      clearCounter++;
                      if (MessageMngr.isInfoEnabled())
                        Logger.
                            LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                                instEnt.getIndexListStr()) +
                                " Pair, not violated, exists, set, updated clear counter:" + clearCounter);
                      if (isCorrelated(existingAlarm.getShort("CORLT_CONDITION_FOR_CLEAR"),
                                       existingAlarm.getInt("CORLT_Y_COUNT_FOR_CLEAR"),
                                       clearCounter)) {
                          // The clear is stamped with the instance's timestamp, not with the
                          // current time.
                          ClearAlarmEntity clearAlarmEntity = new ClearAlarmEntity(existingAlarm, clearCounter, value);
                          clearAlarmEntity.setTimeStamp(instEnt.getTimeStamp());
                          _createdAlarm.add(clearAlarmEntity);

                          // Deleting the row after the clear means the next violation creates a
                          // new pending row through insertAlarm.
                          delAlarmById(existingAlarm.getString("ALARM_ID"));

                          if (MessageMngr.isInfoEnabled())
                            Logger.
                                LOG(setAlarmEntity.toStringForLogKnowledge(
                                    _devSN, instEnt.getIndexListStr()) +
                                    " Pair, not violated, exists, set, correlated. Send alarm, delete the entry in the database");

                      }
                      else {
                          // The stored clear counter is advanced and the status stays 1, so the
                          // alarm remains set.
                          updateClrAlarm(existingAlarm, (short) 1);
                          if (MessageMngr.isInfoEnabled())
                            Logger.
                                LOG(setAlarmEntity.toStringForLogKnowledge(_devSN,
                                    instEnt.getIndexListStr()) +
                                    " Pair, not violated, exists, set, not correlated. Update the violation");
                      }
                  }
                  break;
                  // Any other stored status, such as the 2 written by updateClrAlarmForTF, is only
                  // logged and the row is left unchanged.
                  default:
                      Logger.ERROR("Illegal alarm status:" + alarmStatus);

              }

          }

      }
      break;
  }
    return returnedAlarmId;
  }



    /**
     * Inserts one ALARMS_T row with a new GUID and the given status. The insert runs immediately
     * rather than being batched, so getAlarmById can read it back at once. prepareViolationStmt is
     * called with isViolated true, which always returns true, so every call binds and executes.
     */
    private String insertAlarm(AREntity ar, InstanceEntity instEnt, PropertyEntity propEnt, String lastVal,
                               short alarmStatus) throws SQLException {
      if(_pstmtInsertAlarm == null)
      {
        // The 67 placeholders have no column list, so they follow the table's column order.
        // prepareViolationStmt binds them by position in that order.
        _pstmtInsertAlarm = _conn.prepareStatement("INSERT INTO ALARMS_T VALUES " +
                                                              "(?,?,?,?,?,?,?,?,?,?, " +
                                                              "?,?,?,?,?,?,?,?,?,?, " +
                                                              "?,?,?,?,?,?,?,?,?,?, " +
                                                              "?,?,?,?,?,?,?,?,?,?, " +
                                                              "?,?,?,?,?,?,?,?,?,?, " +
                                                              "?,?,?,?,?,?,?,?,?,?, " +
                                                              "?,?,?,?,?,?,?)");
      }
      String alarmId = IDGenerator.getInstance().generateGUID();
      prepareViolationStmt(_pstmtInsertAlarm, ar, instEnt, propEnt, true, lastVal, alarmId, alarmStatus);
      _pstmtInsertAlarm.execute();
      return alarmId;
    }

    /**
     * Queues one result for time-frame correlation. prepareViolationStmt returns false for
     * non-violations of rules whose set type is not 2, and no batch row is added for them. The
     * flag is still raised. Failures are logged and not rethrown.
     */
    public void addEvent(AREntity ar, InstanceEntity instEnt, PropertyEntity propEnt, boolean isViolated,  String lastVal)
    {
        inTFCorrelationExists = true;

        try
        {
			if(_pstmtInsertEvent == null)
			{
				_pstmtInsertEvent = _conn.prepareStatement("INSERT INTO EVENTS_T VALUES " +
																	  "(?,?,?,?,?,?,?,?,?,?, " +
																	  "?,?,?,?,?,?,?,?,?,?, " +
																	  "?,?,?,?,?,?,?,?,?,?, " +
																	  "?,?,?,?,?,?,?,?,?,?, " +
																	  "?,?,?,?,?,?,?,?,?,?, " +
																	  "?,?,?,?,?,?,?,?,?,?, " +
																	  "?,?,?,?,?,?,?)");
			}

            // The GUID goes into column 1 of the event row. insertRStoAlarms copies column 1, so
            // an alarm created from this event keeps the same id.
            String alarmId = IDGenerator.getInstance().generateGUID();
            boolean res = prepareViolationStmt(_pstmtInsertEvent, ar, instEnt, propEnt, isViolated, lastVal,
                                               alarmId, (short) 0);

            if(res)
            {
				_pstmtInsertEvent.addBatch();
				if (MessageMngr.isInfoEnabled())
					Logger.LOG("New analyze result has added to the event table [in a time frame]");
            }
        }
        catch(SQLException sqlex)
        {
            printSQLException("Error in executing statement, can't insert record to the event table... ",sqlex);
        }
        catch(Exception te)
        {
            Logger.ERROR("Error message: "+te.getMessage(),te);
        }
    }


    /**
     * Fills in the data center id, site, device IP, name and serial number for each collected
     * alarm. It then renders the message and email text with $severity bound to the severity
     * description and adds the alarm to the sub-request. When at least one alarm exists, it queues
     * a single action rule carrying the highest severity seen and asks for a periodic report to be
     * sent at once.
     */
    public void updateCreatedAlarms(SubRequest sr, ActionsHandler arh, long dcId)
    {
        short maxSeverity = 0;
        String desc = null;
        for (Iterator iter = _createdAlarm.iterator(); iter.hasNext(); ) {
            // A new map for each alarm, so the substitution values of one alarm do not leak into
            // the next.
            HashMap<String, String> params = new HashMap<>();
            AbsAlarmEntity alarm = (AbsAlarmEntity)iter.next();
            alarm.setDcid(dcId);
            updateSiteParams(alarm);

            alarm.setDeviceIp(sr.getDeviceIP());
            alarm.setDeviceName(sr.getDeviceName());
            alarm.setDeviceSN(sr.getDeviceSN());

            SeverityWrapper severityWrapper = new SeverityWrapper(alarm.getSeverity());
            params.put("$severity", severityWrapper.getDesc());

            // Message
            alarm.generateMessage(params);
            // Description - email
            alarm.generateEmailMessage(params);

            sr.addAlarm(alarm);

            // The strict comparison keeps the description of the first alarm that reaches the
            // maximum. Example: severities 2, 4, 4 give 4 and the second alarm's description. If
            // no severity is above 0, desc stays null.
            if (maxSeverity < alarm.getSeverity()) {
                maxSeverity = alarm.getSeverity();
                desc = alarm.getDescription();
            }

        }
        if (_createdAlarm.size() >0 ) {
            ActionRuleEntity actRuleEnt = new ActionRuleEntity(1, "1", false, "");
        actRuleEnt.set_severity(new SeverityWrapper(maxSeverity));
        actRuleEnt.set_siteDescription(desc);
        Vector v = new Vector(1);
        v.add(actRuleEnt);
        arh.addActions(v, true);
            PeriodicReportFactory.createPeriodicReport().sendNow();

        }
    }



    /**
     * Looks up the stored row for this rule, object, property, device and index set, whatever its
     * status or type. The result is tied to the cached statement.
     */
    public ResultSet getAlarms(int arid, int propId, InstanceEntity instEnt) throws SQLException
    {
      if(_pstmtGetAlrmByInst == null)
      {
          _pstmtGetAlrmByInst =
                  _conn.prepareStatement("SELECT * FROM ALARMS_T WHERE "+
                                         "ARID = ? AND OBJECT_ID = ? AND PROPERTY_ID = ? AND DEVICE_SN = ? AND " +
                                         "INDEX1 = ? AND INDEX2 = ? AND INDEX3 = ? AND INDEX4 = ? AND INDEX5 = ? AND " +
                                         "INDEX6 = ? AND INDEX7 = ? AND INDEX8 = ? AND INDEX9 = ? AND INDEX10 = ?");
      }
      _pstmtGetAlrmByInst.setInt(1,arid);
      _pstmtGetAlrmByInst.setInt(2,instEnt.get_objId());
      _pstmtGetAlrmByInst.setInt(3, propId);
      _pstmtGetAlrmByInst.setString(4, _devSN);
      // The sorted index values fill parameters 5 through 14, with "" in unused slots, matching
      // how the rows were written.
      addIndexes(_pstmtGetAlrmByInst, instEnt.get_indexList().values(), 5);

      return _pstmtGetAlrmByInst.executeQuery();
    }


	/**
	 * Returns only the id, status and set counter of rows that are still open. For type 2 that
	 * means any status other than 2; for type 1 it means status 0. The key parameters are bound as
	 * in getAlarms.
	 */
	public ResultSet getAlarmsForEvent(int arid, int propId, InstanceEntity instEnt) throws SQLException
	{
		if(_pstmtGetAlrmForEvent == null)
		{
			_pstmtGetAlrmForEvent =
					  _conn.prepareStatement("SELECT ALARM_ID, ALARM_STATUS, SET_COUNTER FROM ALARMS_T WHERE "+
									 		"((ALARM_STATUS <> 2 AND ALARM_TYPE = 2) OR "+
										 		"(ALARM_STATUS = 0 AND ALARM_TYPE = 1)) AND "+
									 		"ARID = ? AND OBJECT_ID = ? AND PROPERTY_ID = ? AND DEVICE_SN = ? AND " +
									 		"INDEX1 = ? AND INDEX2 = ? AND INDEX3 = ? AND INDEX4 = ? AND INDEX5 = ? AND " +
									 		"INDEX6 = ? AND INDEX7 = ? AND INDEX8 = ? AND INDEX9 = ? AND INDEX10 = ?");
		}
		_pstmtGetAlrmForEvent.setInt(1,arid);
		_pstmtGetAlrmForEvent.setInt(2,instEnt.get_objId());
		_pstmtGetAlrmForEvent.setInt(3, propId);
		_pstmtGetAlrmForEvent.setString(4, _devSN);
		addIndexes(_pstmtGetAlrmForEvent, instEnt.get_indexList().values(), 5);

		return _pstmtGetAlrmForEvent.executeQuery();
	}


	/**
	 * Sorts the IndexEntity values by their natural order and binds them to the ten consecutive
	 * parameters starting at parameterIndex. Unused slots get "". Example: two indexes starting at
	 * 5 fill 5 and 6, and 7 through 14 get "". Sorting gives every caller the same slot order for
	 * the same index set. The method expects at most ten indexes.
	 */
	private static void addIndexes(PreparedStatement pstmt, Collection indexes, int parameterIndex) throws SQLException
	{
		List indexList = new ArrayList(indexes);
		Collections.sort(indexList);
		int i=parameterIndex;
		for(Iterator iter=indexList.iterator(); iter.hasNext();)
		{
		   IndexEntity idxEnt = (IndexEntity)iter.next();
		   pstmt.setString(i++, idxEnt.getValue());
		}
		for(; i<parameterIndex+10; i++)
			pstmt.setString(i, "");
	}


	/**
	 * Same ordering and padding as the statement variant, but it writes map keys named "INDEX"
	 * plus the position. Called with 1, it produces INDEX1 through INDEX10.
	 */
	private static void addIndexes(Map params, Collection indexes, int parameterIndex) 
	{
		List indexList = new ArrayList(indexes);
		Collections.sort(indexList);
		int i=parameterIndex;
		IndexEntity idxEnt;
		for(Iterator iter=indexList.iterator(); iter.hasNext();)
		{
		   idxEnt = (IndexEntity)iter.next();
		   params.put("INDEX"+String.valueOf(i++), idxEnt.getValue());
		}
		for(; i<parameterIndex+10; i++)
			params.put("INDEX"+String.valueOf(i), "");
	}

    /**
     * Binds the full 67-column row shared by ALARMS_T and EVENTS_T. For a violation, SET_COUNTER
     * is 1, both set times are the explicit time, and both clear times are epoch 0. For a
     * non-violation the pattern is reversed. Non-violations of rules whose set type is not 2 bind
     * nothing and return false.
     */
    private boolean prepareViolationStmt(PreparedStatement pstmt, AREntity ar, InstanceEntity instEnt,
                                         PropertyEntity propEnt, boolean isViolated, String lastVal,
                                         String alarmId, short alarmStatus) throws SQLException
    {
        int intCntSet = 0;
        int intCntClr = 0;
        ClearAlarmEntity calrmEnt = ar.getClearAlarmEntity();
        SetAlarmEntity salrmEnt = ar.getSetAlarmEntity();

        java.sql.Timestamp dForSet;
        java.sql.Timestamp dForClr;
        if(isViolated)
        {
            dForSet = new java.sql.Timestamp(propEnt.getExplicitTime());
            // Epoch 0 is the value used for the side of the row that the current result does not
            // fill.
            dForClr = new java.sql.Timestamp(0);
            intCntSet = 1;
        }
        else
        {
			if( salrmEnt.getType()!= 2)
				return false;
            intCntClr = 1;
            dForSet = new java.sql.Timestamp(0);
            dForClr = new java.sql.Timestamp(propEnt.getExplicitTime());
        }

        String probRes;
        if(ar.get_vDesc()==null)
            probRes = "";
        else
            probRes = ar.get_vDesc().toString();

        pstmt.setString(1,alarmId);
        //AlarmType & AlarmTypeId
        pstmt.setShort(2,salrmEnt.getType() );
        pstmt.setInt(3,salrmEnt.getMsgId());
        pstmt.setShort(4,alarmStatus);
        pstmt.setInt(5, ar.get_id());

        pstmt.setString(6,"");
        pstmt.setString(7,"");
        pstmt.setString(8,"");
        pstmt.setString(9, _devSN);
        pstmt.setInt(10, instEnt.get_objId());
        pstmt.setShort(11,instEnt.get_objType());
        pstmt.setString(12,instEnt.get_objName());
        pstmt.setInt(13,propEnt.getId());
        pstmt.setString(14,propEnt.get_name());
        // Index values occupy parameters 15 through 24. The value and last value follow at 25 and
        // 26.
        addIndexes(pstmt, instEnt.get_indexList().values(), 15);
        // For event instances, the first index slot is blanked after the sorted values are bound.
        if(instEnt.is_isEvent())
            pstmt.setString(15,"");
        pstmt.setString(25, propEnt.getValue().toString());

        pstmt.setString(26,lastVal);

        java.sql.Timestamp ts = new java.sql.Timestamp(propEnt.getExplicitTime());
        // Timestamps without nanos get a per-request counter in the nanos field
        if(ts.getNanos() == 0) {
            // Example: two results in one request, both with whole-second explicit times, get
            // nanos 1 and then 2. Their EXPLICIT_TIME values therefore differ, and ORDER BY
            // EXPLICIT_TIME keeps them in insertion order.
            Long key = new Long(_reqId);
            int counter = ( (Integer) collectionInstanceCounter.get(key)).intValue();
            counter++;
            ts.setNanos(counter);
            collectionInstanceCounter.put(key, new Integer(counter));
        }

        pstmt.setTimestamp(27,ts);

        // The set start and end (28, 29) both take dForSet, and the clear start and end (30, 31)
        // both take dForClr.
        pstmt.setTimestamp(28,dForSet);

        pstmt.setTimestamp(29,dForSet);

        pstmt.setTimestamp(30,dForClr);

        pstmt.setTimestamp(31,dForClr);

        pstmt.setShort(32,ar.getSeverity());

        String desc = salrmEnt.getDescTemplate();
        pstmt.setString(33,desc);

        pstmt.setString(34,"");

        pstmt.setString(36,"");

        pstmt.setLong(37,_sessionId);

        pstmt.setLong(38,_reqId);
        //Set & clear counter are set accordingly
        pstmt.setInt(39,intCntSet);

        pstmt.setInt(40,intCntClr);


        // Set and clear parameters alternate: 41 and 42 are the X and Y counts, 43 and 44 the time
        // frames, and 45 and 46 the conditions. The time frames are later multiplied by 1000 when
        // windows are computed, so they are in seconds.
        pstmt.setInt(41,salrmEnt.getCorrelationCount());
        pstmt.setLong(43,salrmEnt.getTimeFrame());
        pstmt.setShort(45,salrmEnt.getCondition());
        pstmt.setString(47,"");
        pstmt.setString(48,"");
        pstmt.setString(49,"");

        //USER_DATA
        pstmt.setString(50,ar.getUserData());
        //PROBLEM_RESOLUTION
        pstmt.setString(51,probRes);

        pstmt.setInt(52,salrmEnt.getActionMask());
        pstmt.setInt(53,salrmEnt.getCPIdForActExecCP());
        pstmt.setBoolean(54,salrmEnt.isInstForActExecCP());
        pstmt.setString(55,salrmEnt.getOIDForActSendSNMPTrap());
        pstmt.setString(56,salrmEnt.getDescForEmailSubj());
        pstmt.setString(57,salrmEnt.getDescForEmailBody());

		// With no clear entity, the clear columns get "", zeros, false, and condition -1 instead
		// of the clear rule's values.
		if(calrmEnt==null) {
			pstmt.setString(35,"");
			pstmt.setInt(42,0);
			pstmt.setLong(44, 0L);
			pstmt.setShort(46,(short)-1);
			pstmt.setInt(58,0);
			pstmt.setInt(59,0);
			pstmt.setBoolean(60,false);
			pstmt.setString(61,"");
			pstmt.setString(62,"");
			pstmt.setString(63,"");
		} 
		else {
			desc = calrmEnt.getDescTemplate();
			pstmt.setString(35,desc);

			pstmt.setInt(42,calrmEnt.getCorrelationCount());
			pstmt.setLong(44,calrmEnt.getTimeFrame());
			pstmt.setShort(46,calrmEnt.getCondition());

			pstmt.setInt(58,calrmEnt.getActionMask());
			pstmt.setInt(59,calrmEnt.getCPIdForActExecCP());
			pstmt.setBoolean(60,calrmEnt.isInstForActExecCP());
			pstmt.setString(61,calrmEnt.getOIDForActSendSNMPTrap());
			pstmt.setString(62,calrmEnt.getDescForEmailSubj());
			pstmt.setString(63,calrmEnt.getDescForEmailBody());
		}

        // Parameter 64 repeats the set entity's CP id that is already bound at 53.
        pstmt.setInt(64, salrmEnt.getCPIdForActExecCP());
        pstmt.setString(65,instEnt.getIndexListStr());
        pstmt.setString(66,instEnt.getInstanceString());

        pstmt.setString(67,salrmEnt.getMsgParams().toString());
        return true;
    }
    
    
    /**
     * Gathers the actions of every collected alarm into one Vector and hands them to the
     * ActionsManager singleton in a single call.
     */
    void executeActions(SubRequest sr)
    {
        ActionsManager actionMangr = ActionsManager.getInstance();
        Vector actions = new Vector(10);
        for(Iterator iter= _createdAlarm.iterator(); iter.hasNext();)
        	((AbsAlarmEntity)iter.next()).executeActions(actions, sr);        
		actionMangr.addActions(actions);
    }


    /**
     * This method sends Event instance without inserting it to database. It does NOT check if there is such an entry
     * in the database. In other word The calling method doesn't have to check if this is the first time the event comes.
     * @param ar - the knowledge entity
     */
    public String sendAlarmOneTimeInARow(AREntity ar, InstanceEntity instEnt, PropertyEntity propEnt, String lastVal)
    {
        if(MessageMngr.isInfoEnabled())
            Logger.LOG(ar.getSetAlarmEntity().toStringForLogKnowledge(_devSN, instEnt.getIndexListStr()) +
                       ". One time in a row. Sending the alarm, bypassing the correlation.");
        // The id is created here and never stored, because this path builds the alarm only from
        // the parameter map.
        String alrmId = IDGenerator.getInstance().generateGUID();
        // Keys are ALARMS_T column names, so the emitted alarm carries the same fields as one read
        // from a stored row.
        Map additionalParams = new HashMap(15);

        int intCntSet = 1;

        java.sql.Timestamp explicitTime = new java.sql.Timestamp(propEnt.getExplicitTime());


        String probRes;
        if(ar.get_vDesc()==null)
            probRes = "";
        else
            probRes = ar.get_vDesc().toString();

        additionalParams.put("ALARM_ID", alrmId);
        additionalParams.put("ARID", new Integer(ar.get_id()));
        additionalParams.put("DEVICE_SN", _devSN);
        additionalParams.put("OBJECT_ID", new Integer(instEnt.get_objId()));
        additionalParams.put("OBJECT_TYPE", new Short(instEnt.get_objType()));
        additionalParams.put("OBJECT_NAME", instEnt.get_objName());
        // Produces INDEX1 through INDEX10 in the same sorted, padded order that the SQL paths use.
        addIndexes(additionalParams, instEnt.get_indexList().values(), 1);

        additionalParams.put("VALUE", propEnt.getValue().toString());

        additionalParams.put("LAST_VALUE", lastVal);

        additionalParams.put("EXPLICIT_TIME", explicitTime);

        // The set start is the current time and the set end is the reading's explicit time.
        additionalParams.put("START_TIME_FOR_SET", new java.sql.Timestamp(System.currentTimeMillis()));

        additionalParams.put("END_TIME_FOR_SET", explicitTime);

        additionalParams.put("SET_COUNTER", new Integer(intCntSet));

        //USER_DATA
        additionalParams.put("USER_DATA", ar.getUserData());
        //PROBLEM_RESOLUTION
        additionalParams.put("PROBLEM_RESOLUTION", probRes);

        additionalParams.put("INDEX_LIST_STR",instEnt.getIndexListStr());
        additionalParams.put("INSTANCE_STR",instEnt.getInstanceString());
		additionalParams.put("OPC_NODE_ID",propEnt.getOPCNodeId());

        SetAlarmEntity setAlaramEnt;
        try {
            // Cloning keeps the additional parameters off the rule's own entity. If cloning fails,
            // the rule's entity itself is used and receives the parameters.
            setAlaramEnt = (SetAlarmEntity)ar.getSetAlarmEntity().clone();
        }
        catch (CloneNotSupportedException e) {
            Logger.ERROR("Failed to clone 'Set Alarm'!!! Use the orogonal entity!!!",e);
            setAlaramEnt = ar.getSetAlarmEntity();
        }
        setAlaramEnt.addAditionalParams(additionalParams);
        _createdAlarm.add(setAlaramEnt);
        return alrmId;

    }

    /**
     * Deletes the pending rows (status 0, ALARM_TYPE_ID -1) for the rule, object, property and
     * device of the given instance, and returns the number of rows removed.
     */
    public int deleteViolations(NotViolatedInstance notViolatedInstance) throws SQLException {

        InstanceEntity instance = notViolatedInstance.getInstance();
        if(_pstmtDeleteViolations == null) {
            _pstmtDeleteViolations =
        		_conn.prepareStatement("DELETE \n" +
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
                                            "AND INDEX9 = ? AND INDEX10 = ?");
        }

        _pstmtDeleteViolations.setInt(1, notViolatedInstance.getArID());
        _pstmtDeleteViolations.setInt(2, instance.get_objId());
        _pstmtDeleteViolations.setInt(3, notViolatedInstance.getPropertyID());
        _pstmtDeleteViolations.setString(4, _devSN);

        addIndexes(_pstmtDeleteViolations, instance.get_indexList().values(), 5);

        return _pstmtDeleteViolations.executeUpdate();
    }

	/**
	 * Counts this instance's clear events between the event's explicit time minus the stored Y
	 * window in seconds and the event time. It returns null, counting nothing, when the alarm's
	 * set start falls after the window start. Example: an event at 100,000 ms with Y 30 gives a
	 * start of 70,000 ms. An alarm set at 80,000 ms then yields null.
	 */
	private ResultSet getEventsNumInATimeFrameForClr(ResultSet rs, long setAlarmTime) throws SQLException
	{
		java.sql.Timestamp toTime = rs.getTimestamp("EXPLICIT_TIME");
		java.sql.Timestamp fromTime = rs.getTimestamp("EXPLICIT_TIME");
		long time = toTime.getTime();
		time -= 1000L * rs.getLong("CORLT_Y_TIME_FRAME_FOR_CLEAR");
		fromTime.setTime(time);
		if(setAlarmTime > time)
			return null;

		if(_pstmtGetEventInTFClr == null)
		{
			_pstmtGetEventInTFClr = _conn.prepareStatement("SELECT COUNT(*) as ROWS_NUM "+
																"FROM EVENTS_T WHERE (EXPLICIT_TIME BETWEEN ? AND ?) "+
																"AND CLEAR_COUNTER > 0 AND ARID = ? "+
																"AND OBJECT_ID = ? AND PROPERTY_ID = ? AND DEVICE_SN = ? "+
																"AND INDEX1 = ? AND INDEX2 = ? AND INDEX3 = ? AND INDEX4 = ? "+
																"AND INDEX5 = ? AND INDEX6 = ? AND INDEX7 = ? AND INDEX8 = ? "+
																"AND INDEX9 = ? AND INDEX10 = ?");
		}


		getEventsNumInATimeFrame(_pstmtGetEventInTFClr, rs, fromTime, toTime);
	    return _pstmtGetEventInTFClr.executeQuery();
	}

	/**
	 * Walks this session's events in time order and checks each one against a set type-2 alarm for
	 * the same instance. With such an alarm, clear events are counted in their window; on
	 * correlation the alarm is moved to status 2, a clear is emitted and the window's events are
	 * deleted. With no set alarm, set events are counted; on correlation an alarm is inserted from
	 * the event row, a set is emitted and the events are deleted. SQL errors are logged and end
	 * the walk.
	 */
	public void executeInATimeFrameCorrelation()
	{
       	if( isDBShutdown() )
       		return;

		if(!inTFCorrelationExists)
			return;

		try
		{
			// This statement is prepared anew on each call instead of being cached in a field.
			PreparedStatement pstmt = prepareEventsStmt();
			ResultSet eventRs = pstmt.executeQuery();
			while(eventRs.next())
			{
				// The overload with status 1 matches only type-2 alarms that are currently set.
				ResultSet stAlarmRs = getAlarms(
														eventRs,
														(short) 1);
				if(stAlarmRs.next())
				{
					if(eventRs.getInt("CLEAR_COUNTER") > 0)
					{
						ResultSet rsCnt = getEventsNumInATimeFrameForClr
														(eventRs, stAlarmRs.getTimestamp("START_TIME_FOR_SET").getTime());

						if(rsCnt != null)
							if(rsCnt.next())
							{
								// COUNT(*) is read as a long and narrowed to int before the
								// correlation check.
								int clrCnt = (int)rsCnt.getLong("ROWS_NUM");
								boolean isCrlt = isCorrelated(eventRs.getShort("CORLT_CONDITION_FOR_CLEAR"),
																		  eventRs.getInt("CORLT_Y_COUNT_FOR_CLEAR"), clrCnt);
								if(isCrlt)
								{
									java.sql.Timestamp eventTimeStamp = eventRs.getTimestamp("EXPLICIT_TIME");
									// The clear window length is taken from the alarm row. The
									// count above used the event row's clear window.
									updateClrAlarmForTF(eventTimeStamp, stAlarmRs.getLong("CORLT_Y_TIME_FRAME_FOR_CLEAR"), stAlarmRs.getString("ALARM_ID"), clrCnt);
									ClearAlarmEntity clearAlarmEntity = new ClearAlarmEntity(stAlarmRs, clrCnt);
									clearAlarmEntity.setTimeStamp(eventTimeStamp.getTime());
									_createdAlarm.add(clearAlarmEntity);
									// delEvents removes events from CORLT_X_TIME_FRAME_FOR_SET
									// seconds before this event's time up to its time, on this
									// clear path as well.
									int delNum = delEvents(eventRs);
									if(delNum > 0)
										if(MessageMngr.isInfoEnabled())
											Logger.LOG(String.valueOf(delNum)+ " events are deleted from EVENTS_T table.");
								}
							}
					}
				}
				else
				{
					// A positive SET_COUNTER marks the event as a violation written by addEvent.
					if(eventRs.getInt("SET_COUNTER")>0)
					{
						ResultSet rsSet = getEventsNumInATimeFrameForSet(eventRs);
						if(rsSet.next())
						{
							int setCnt = (int)rsSet.getLong("ROWS_NUM");
							boolean isCrlt = isCorrelated(eventRs.getShort("CORLT_CONDITION_FOR_SET"),
																	  eventRs.getInt("CORLT_X_COUNT_FOR_SET"), setCnt);
							if(isCrlt)
								{
									// The insert's boolean result is not checked, and the set
									// entity is still built from the event row with the counted
									// number.
									insertRStoAlarms(eventRs, setCnt);
									_createdAlarm.add(new SetAlarmEntity(eventRs, setCnt));
									int delNum = delEvents(eventRs);
									if(delNum > 0)
										if(MessageMngr.isInfoEnabled())
											Logger.LOG(String.valueOf(delNum)+ " events are deleted from EVENTS_T table.");
								}
						}
					}
				}
			}
		}
		catch(SQLException sqlex)
		{
			printSQLException("Error in executing statement, can't perform in a time frame correlation... ",sqlex);
		}
	}

	/**
	 * Counts this instance's set events between the event's explicit time minus the X window in
	 * seconds and the event time. BETWEEN includes both ends. Example: an event at 90,000 ms with
	 * X 60 counts from 30,000 ms.
	 */
	private ResultSet getEventsNumInATimeFrameForSet(ResultSet rs) throws SQLException
	{
		if(_pstmtGetEventInTFSet == null)
		{
			_pstmtGetEventInTFSet = _conn.prepareStatement("SELECT COUNT(*) as ROWS_NUM FROM EVENTS_T "+
																"WHERE (EXPLICIT_TIME BETWEEN ? AND ?) AND SET_COUNTER > 0 "+
																"AND ARID = ? AND OBJECT_ID = ? AND PROPERTY_ID = ? AND "+
																"DEVICE_SN = ? AND INDEX1 = ? AND INDEX2 = ? AND INDEX3 = ? "+
																"AND INDEX4 = ? AND INDEX5 = ? AND INDEX6 = ? AND INDEX7 = ? "+
																"AND INDEX8 = ? AND INDEX9 = ? AND INDEX10 = ?");
		}

		java.sql.Timestamp toTime = rs.getTimestamp("EXPLICIT_TIME");
		java.sql.Timestamp fromTime = rs.getTimestamp("EXPLICIT_TIME");
		long time = toTime.getTime();
		time -= 1000L * rs.getLong("CORLT_X_TIME_FRAME_FOR_SET");
		fromTime.setTime(time);

		getEventsNumInATimeFrame(_pstmtGetEventInTFSet, rs, fromTime, toTime);
	    return _pstmtGetEventInTFSet.executeQuery();
	}

	/**
	 * Deletes this instance's events, of any kind, inside the X window ending at the event's time,
	 * and returns the number of rows removed.
	 */
	private int delEvents(ResultSet rs) throws SQLException
	{
		if(_pstmtDelEvents == null)
		{
			_pstmtDelEvents = _conn.prepareStatement("DELETE FROM EVENTS_T WHERE "+
																"(EXPLICIT_TIME BETWEEN ? AND ?) AND ARID = ? AND OBJECT_ID = ? AND "+
																"PROPERTY_ID = ? AND DEVICE_SN = ? AND "+
																"INDEX1 = ? AND INDEX2 = ? AND INDEX3 = ? AND INDEX4 = ? AND "+
																"INDEX5 = ? AND INDEX6 = ? AND INDEX7 = ? AND INDEX8 = ? AND "+
																"INDEX9 = ? AND INDEX10 = ?");
		}

		java.sql.Timestamp toTime = rs.getTimestamp("EXPLICIT_TIME");
		java.sql.Timestamp fromTime = rs.getTimestamp("EXPLICIT_TIME");
		long time = toTime.getTime();
		time -= 1000L * rs.getLong("CORLT_X_TIME_FRAME_FOR_SET");
		fromTime.setTime(time);

		getEventsNumInATimeFrame(_pstmtDelEvents, rs, fromTime, toTime);
		return _pstmtDelEvents.executeUpdate();
	}


	/**
	 * Binds the 16 parameters shared by the two EVENTS_T count statements and the delete: the
	 * window bounds, ARID, OBJECT_ID, PROPERTY_ID, the session's device serial number, and INDEX1
	 * through INDEX10 copied from the row.
	 */
	private void getEventsNumInATimeFrame(PreparedStatement pstmt, ResultSet rs, java.sql.Timestamp fromTime,
														   java.sql.Timestamp toTime) throws SQLException
	{
		pstmt.setTimestamp(1, fromTime);
		pstmt.setTimestamp(2, toTime);
		pstmt.setInt(3, rs.getInt("ARID"));
		pstmt.setInt(4, rs.getInt("OBJECT_ID"));
		pstmt.setInt(5, rs.getInt("PROPERTY_ID"));
		pstmt.setString(6, _devSN);
		addIndexesFormRS(pstmt, rs, 7);
	}

	/**
	 * Selects only the rows written under this session's id, oldest explicit time first, so events
	 * are evaluated in the order they occurred.
	 */
	private PreparedStatement prepareEventsStmt() throws SQLException
	{
		PreparedStatement pstmt =
			_conn.prepareStatement("SELECT * FROM EVENTS_T WHERE SESSION_ID = ? ORDER BY EXPLICIT_TIME");
		pstmt.setLong(1, _sessionId);
		return pstmt;
	}

	/**
	 * Finds type-2 alarms with the given status, using the instance keys and index columns of
	 * another row such as an event.
	 */
	private ResultSet getAlarms(ResultSet params, short status) throws SQLException
	{
		if(_pstmtGetAlarmByStatus == null)
		{
			_pstmtGetAlarmByStatus = _conn.prepareStatement("SELECT * FROM ALARMS_T WHERE "+
																	  "ALARM_STATUS = ? AND ALARM_TYPE = 2 AND "+
																	  "ARID = ? AND OBJECT_ID = ? AND PROPERTY_ID = ? AND DEVICE_SN = ? AND "+
																	  "INDEX1 = ? AND INDEX2 = ? AND INDEX3 = ? AND INDEX4 = ? AND INDEX5 = ? AND "+
																	  "INDEX6 = ? AND INDEX7 = ? AND INDEX8 = ? AND INDEX9 = ? AND INDEX10 = ?");
		}
		_pstmtGetAlarmByStatus.setShort(1, status);
		_pstmtGetAlarmByStatus.setInt(2,params.getInt("ARID"));
		_pstmtGetAlarmByStatus.setInt(3,params.getInt("OBJECT_ID"));
		_pstmtGetAlarmByStatus.setInt(4, params.getInt("PROPERTY_ID"));
		_pstmtGetAlarmByStatus.setString(5, _devSN);
		addIndexesFormRS(_pstmtGetAlarmByStatus, params, 6);
	     return _pstmtGetAlarmByStatus.executeQuery();
	}

	/**
	 * Copies the INDEX1 through INDEX10 columns by name without sorting, since the stored rows
	 * already hold the sorted, padded order.
	 */
	private void addIndexesFormRS(PreparedStatement pstmt, ResultSet rs, int parameterIndex) throws SQLException
	{
		int suffix = 1;
		for(int i=parameterIndex; i<parameterIndex+10; i++, suffix++)
			pstmt.setString(i, rs.getString("INDEX"+String.valueOf(suffix)));
	}


	/**
	 * Copies an EVENTS_T row column by column into a new ALARMS_T row; both tables take the same
	 * 67-column layout. It overrides the status with 1, the set start with the window start, the
	 * set end with the event time, the session and request ids with the current ones, and
	 * SET_COUNTER with the counted events. It returns false after logging an SQL failure.
	 */
	private boolean insertRStoAlarms(ResultSet rs, int setCount)
	{
		try
		{
			if(_pstmtInsertNewAlarm == null)
			{
				_pstmtInsertNewAlarm = _conn.prepareStatement("INSERT INTO ALARMS_T VALUES "+
																		"(?,?,?,?,?,?,?,?,?,?, "+
																		"?,?,?,?,?,?,?,?,?,?, "+
																		"?,?,?,?,?,?,?,?,?,?, "+
																		"?,?,?,?,?,?,?,?,?,?, "+
																		"?,?,?,?,?,?,?,?,?,?, "+
																		"?,?,?,?,?,?,?,?,?,?, "+
																		"?,?,?,?,?,?,?)");
			}

			java.sql.Timestamp explicitTime = rs.getTimestamp("EXPLICIT_TIME");
			java.sql.Timestamp startTime = rs.getTimestamp("EXPLICIT_TIME");
			// Example: an explicit time of 90,000 ms and an X time frame of 60 give a set start of
			// 30,000 ms.
			startTime.setTime(explicitTime.getTime() - 1000L * rs.getLong("CORLT_X_TIME_FRAME_FOR_SET"));

			_pstmtInsertNewAlarm.setString(1, rs.getString(1));
			_pstmtInsertNewAlarm.setShort(2, rs.getShort(2));
			_pstmtInsertNewAlarm.setInt(3, rs.getInt(3));
			_pstmtInsertNewAlarm.setShort(4, (short) 1);
			_pstmtInsertNewAlarm.setInt(5, rs.getInt(5));
			_pstmtInsertNewAlarm.setString(6, rs.getString(6));
			_pstmtInsertNewAlarm.setString(7, rs.getString(7));
			_pstmtInsertNewAlarm.setString(8, rs.getString(8));
			_pstmtInsertNewAlarm.setString(9, rs.getString(9));
			_pstmtInsertNewAlarm.setInt(10, rs.getInt(10));
			_pstmtInsertNewAlarm.setShort(11, rs.getShort(11));
			_pstmtInsertNewAlarm.setString(12, rs.getString(12));
			_pstmtInsertNewAlarm.setInt(13, rs.getInt(13));
			_pstmtInsertNewAlarm.setString(14, rs.getString(14));
			addIndexesFormRS(_pstmtInsertNewAlarm, rs, 15);
			_pstmtInsertNewAlarm.setString(25, rs.getString(25));
			_pstmtInsertNewAlarm.setString(26, rs.getString(26));
			_pstmtInsertNewAlarm.setTimestamp(27, explicitTime);
			_pstmtInsertNewAlarm.setTimestamp(28, startTime);
			_pstmtInsertNewAlarm.setTimestamp(29, explicitTime);
			_pstmtInsertNewAlarm.setTimestamp(30, rs.getTimestamp(30));
			_pstmtInsertNewAlarm.setTimestamp(31, rs.getTimestamp(31));
			_pstmtInsertNewAlarm.setShort(32, rs.getShort(32));
			_pstmtInsertNewAlarm.setString(33, rs.getString(33));
			_pstmtInsertNewAlarm.setString(34, rs.getString(34));
			_pstmtInsertNewAlarm.setString(35, rs.getString(35));
			_pstmtInsertNewAlarm.setString(36, rs.getString(36));
			_pstmtInsertNewAlarm.setLong(37, _sessionId);
			_pstmtInsertNewAlarm.setLong(38, _reqId);
			_pstmtInsertNewAlarm.setInt(39, setCount);
			_pstmtInsertNewAlarm.setInt(40, rs.getInt(40));
			_pstmtInsertNewAlarm.setInt(41, rs.getInt(41));
			_pstmtInsertNewAlarm.setInt(42, rs.getInt(42));
			_pstmtInsertNewAlarm.setLong(43, rs.getLong(43));
			_pstmtInsertNewAlarm.setLong(44, rs.getLong(44));
			_pstmtInsertNewAlarm.setShort(45, rs.getShort(45));
			_pstmtInsertNewAlarm.setShort(46, rs.getShort(46));
			_pstmtInsertNewAlarm.setString(47, rs.getString(47));
			_pstmtInsertNewAlarm.setString(48, rs.getString(48));
			_pstmtInsertNewAlarm.setString(49, rs.getString(49));
			_pstmtInsertNewAlarm.setString(50, rs.getString(50));
			_pstmtInsertNewAlarm.setString(51, rs.getString(51));
			_pstmtInsertNewAlarm.setInt(52, rs.getInt(52));
			_pstmtInsertNewAlarm.setInt(53, rs.getInt(53));
			_pstmtInsertNewAlarm.setBoolean(54, rs.getBoolean(54));
			_pstmtInsertNewAlarm.setString(55, rs.getString(55));
			_pstmtInsertNewAlarm.setString(56, rs.getString(56));
			_pstmtInsertNewAlarm.setString(57, rs.getString(57));
			_pstmtInsertNewAlarm.setInt(58, rs.getInt(58));
			_pstmtInsertNewAlarm.setInt(59, rs.getInt(59));
			_pstmtInsertNewAlarm.setBoolean(60, rs.getBoolean(60));
			_pstmtInsertNewAlarm.setString(61, rs.getString(61));
			_pstmtInsertNewAlarm.setString(62, rs.getString(62));
			_pstmtInsertNewAlarm.setString(63,rs.getString(63));
			_pstmtInsertNewAlarm.setInt(64, rs.getInt(64));
			_pstmtInsertNewAlarm.setString(65,rs.getString(65));
			_pstmtInsertNewAlarm.setString(66,rs.getString(66));
			_pstmtInsertNewAlarm.setString(67,rs.getString(67));
			_pstmtInsertNewAlarm.executeUpdate();
			return true;
		}
		catch (SQLException e)
		{
			printSQLException("failed to set parameters in the statement.", e);
			return false;
		}
	}

	/**
	 * Marks the alarm as cleared: status 2, the clear count, a clear window ending at the event
	 * time, and severity -10. It uses the inherited cached update statement.
	 */
	private void updateClrAlarmForTF(java.sql.Timestamp eventExplicitTime, long corYTimeFrameForClr, String alarmID, int clrCount)
		throws SQLException
	{
		if(_pstmtUpdateClearAlarm == null)
		{
			_pstmtUpdateClearAlarm = _conn.prepareStatement("UPDATE ALARMS_T SET "+
																 	"ALARM_STATUS = ?, CLEAR_COUNTER = ?, START_TIME_FOR_CLEAR = ?, "+
																 	"END_TIME_FOR_CLEAR = ?, SEVERITY = -10 WHERE ALARM_ID = ?");
		}

		// A copy is moved back for the start time, so the caller's eventExplicitTime stays
		// unchanged. That value is still bound as the end time and used for the clear entity's
		// timestamp.
		java.sql.Timestamp startTime = (java.sql.Timestamp)eventExplicitTime.clone();
		startTime.setTime(eventExplicitTime.getTime()-corYTimeFrameForClr*1000L);
		_pstmtUpdateClearAlarm.setShort(1,(short) 2);
		_pstmtUpdateClearAlarm.setInt(2, clrCount);
		_pstmtUpdateClearAlarm.setTimestamp(3, startTime);
		_pstmtUpdateClearAlarm.setTimestamp(4, eventExplicitTime);

		_pstmtUpdateClearAlarm.setString(5, alarmID);
		_pstmtUpdateClearAlarm.executeUpdate();
	}
    
}
