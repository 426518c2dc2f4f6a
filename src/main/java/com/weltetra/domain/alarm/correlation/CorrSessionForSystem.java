/*
 * Applies count-based correlation to system alarms for one device serial and alarm type, keeping
 * the counting progress as rows in ALARMS_T. handleCorrelation sends each reading down a single or
 * pair path. That path reads the newest matching row, advances its set or clear counter and asks
 * the inherited isCorrelated whether the threshold is met. Results that fire are queued in
 * _createdAlarm as set or clear entities. The caller must run handleCorrelation on an open
 * connection, then endSession, then updateCreatedAlarms and executeActions, which work only on the
 * queued entities.
 */
package com.weltetra.domain.alarm.correlation;

import com.weltetra.common.util.IDGenerator;
import com.weltetra.domain.action.ActionsManager;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.alarm.ClearAlarmEntity;
import com.weltetra.domain.alarm.SetAlarmEntity;
import com.weltetra.logger.Logger;
import com.weltetra.logger.MessageMngr;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class CorrSessionForSystem extends AbsCorrelationSession
{

	/**
	 * The no-arg form leaves device, type and session fields at their defaults;
	 * CorrelationDBCleaner uses it for cleanup that does not select by device.
	 */
	protected CorrSessionForSystem()
	{
		super();
	}
	
	/**
	 * The session id is passed as -1L; _typeId set here is the ALARM_TYPE_ID that every select and
	 * delete in this class filters on, together with the device serial.
	 */
	protected CorrSessionForSystem(String devSN, String siteId, String siteName, int typeId)
	{
		super(-1L, devSN, siteId, siteName);
		_typeId = typeId;
	}
	
	
	public void handleCorrelation(SetAlarmEntity sAlarmEnt, ClearAlarmEntity cAlarmEnt, boolean isViolated) throws SQLException {
		
		// Only correlation type 1 is processed; any other value is logged and dropped without
		// touching the database.
		if (sAlarmEnt.getCorlType() != 1)
		{
			Logger.WARNING("In-a-timeframe correlation in system alarms is currently not supported");
			return;
		}
		
		// A violation whose entity needs no correlation is sent at once. The row is inserted with
		// status 1 only so getAlarmById can return a full result set to build the entity from. It
		// is then deleted, so no counter state stays behind for later readings.
		if (isViolated && !sAlarmEnt.isCorrelationNeeded())
		{
			String alarmId = insertAlarm(sAlarmEnt, cAlarmEnt, (short) 1);
			ResultSet createdAlarm = getAlarmById(alarmId);
			_createdAlarm.add(new SetAlarmEntity(createdAlarm, 1, new Date(System.currentTimeMillis()), sAlarmEnt.getValue()));
			delAlarmById(alarmId);
			
			if (MessageMngr.isInfoEnabled()){
				Logger.LOG(sAlarmEnt.toStringForLogSystem() + ". One time in a row. Sending the alarm, bypassing the correlation.");
			}
			return;
		}
		
		// Type 1 goes to the single path and type 2 to the pair path; any other type is ignored.
		switch (sAlarmEnt.getType())
		{
			case 1:{
				handleSingle(sAlarmEnt, cAlarmEnt, isViolated);
			}
			break;
			case 2:{
				handlePair(sAlarmEnt, cAlarmEnt, isViolated);
			}
		}
	}
	
	
	/**
	 * Pair alarms have a set side and a clear side. Status 0 marks a row still counting toward the
	 * set threshold. Status 1 marks a sent alarm whose row stays until enough non-violated
	 * readings meet the clear condition.
	 */
	private void handlePair(SetAlarmEntity sAlarmEnt, ClearAlarmEntity cAlarmEnt, boolean isViolated) 
			throws SQLException
	{
		ResultSet existingAlarm = selectExistingAlarm();
		
		long currentTimeMillis = System.currentTimeMillis();
		
		Date currentDate = new Date(currentTimeMillis);
		
		if (isViolated)
		{
			if (existingAlarm.next())
			{
				// The stored counter is advanced before the check, so a row holding SET_COUNTER 2
				// is tested with 3. The row's stored condition and X count govern, not the
				// incoming entity's.
				int setCounter = existingAlarm.getInt("SET_COUNTER") + 1;
				boolean isCorrelated = isCorrelated(
						existingAlarm.getShort("CORLT_CONDITION_FOR_SET"),
						existingAlarm.getInt("CORLT_X_COUNT_FOR_SET"),
						setCounter);
				
				if (MessageMngr.isInfoEnabled()){
					Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
							" Pair, violated, exists, updated counter:" + setCounter);
				}
				
				if (isCorrelated)
				{
					// Status becomes 1 and the current time is written. The set alarm is queued
					// only on the change from status 0, so later violations of an already-set pair
					// update the counter without sending again.
					executeUpdate(existingAlarm.getString("ALARM_ID"), setCounter,
							0, sAlarmEnt.getValue(), sAlarmEnt.getTimeStamp(),
							currentTimeMillis,
							(short) 1);
					
					if (existingAlarm.getShort("ALARM_STATUS") == 0){
						_createdAlarm.add(new SetAlarmEntity(existingAlarm, setCounter, currentDate,
								sAlarmEnt.getTimeStamp(), sAlarmEnt.getValue()));
					}
					
					if (MessageMngr.isInfoEnabled()){
						Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
								" Pair, violated, exists, correlated. Update the violation, send alarm if this is the first time the correlation occurred(" +
								(existingAlarm.getShort("ALARM_STATUS") == 0) + ')');
					}
				}
				else
				{
					executeUpdate(existingAlarm.getString("ALARM_ID"), setCounter,
							0, sAlarmEnt.getValue(), sAlarmEnt.getTimeStamp(),
							sAlarmEnt.getUpdatedTime(),
							(short) 0);
					
					if (MessageMngr.isInfoEnabled()){
						Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
								" Pair, violated, exists, not correlated. Update the violation");
					}
				}
			}
			else
			{
				// With no row yet this reading is the first in a row, so the entity's own
				// condition and count are tested with counter 1; a threshold met at one occurrence
				// sends immediately.
				boolean isCorrelated = isCorrelated(
						sAlarmEnt.getCondition(),
						sAlarmEnt.getCorrelationCount(),
						1);
				
				if (isCorrelated)
				{
					if (MessageMngr.isInfoEnabled()){
						Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
							" Pair, violated, not exists, correlated (one time in a row). Insert the alarm, send the alarm");
					}
					
					// Unlike the bypass path in handleCorrelation, this row is kept at status 1 so
					// later non-violated readings can count toward the clear.
					String alarmId = insertAlarm(sAlarmEnt, cAlarmEnt, (short) 1);
					ResultSet createdAlarm = getAlarmById(alarmId);
					_createdAlarm.add(new SetAlarmEntity(createdAlarm, 1, currentDate, sAlarmEnt.getValue()));
				}
				else
				{
					if (MessageMngr.isInfoEnabled()){
						Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
							" Pair, violated, not exists, not correlated. Insert the violation");
					}
					
					// The status 0 row starts with SET_COUNTER 1 from insertAlarm, for later
					// violations to advance.
					insertAlarm(sAlarmEnt, cAlarmEnt, (short) 0);
				}
			}
		}
		else
		{
			if (!existingAlarm.next())
			{
				if (MessageMngr.isInfoEnabled()){
					Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
						" Pair, not violated, not exists. Return");
				}
				return;
			}

			// Status 0 means the set alarm was never sent, so one clean reading discards the
			// partial count. Status 1 means it was sent, and the clear counter must reach its own
			// threshold first.
			short alarmStatus = existingAlarm.getShort("ALARM_STATUS");
			
			switch (alarmStatus){
				
				case 0 :
					delAlarmById(existingAlarm.getString("ALARM_ID"));
					
					if (MessageMngr.isInfoEnabled()){
						Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
							" Pair, not violated, exists, not set. Delete");
					}
				break;
				
				case 1 :
					int clearCounter = existingAlarm.getInt("CLEAR_COUNTER") + 1;
					
					if (MessageMngr.isInfoEnabled()){
						Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
							" Pair, not violated, exists, set, updated clear counter:" + clearCounter);
					}
							
					if (isCorrelated(
						existingAlarm.getShort("CORLT_CONDITION_FOR_CLEAR"),
						existingAlarm.getInt("CORLT_Y_COUNT_FOR_CLEAR"),
						clearCounter
					))
					{
						// The clear entity takes its timestamp from the row's EXPLICIT_TIME rather
						// than from the reading. The row is then deleted, so the next violation
						// starts a fresh pair.
						ClearAlarmEntity clearAlarmEntity = new ClearAlarmEntity(existingAlarm, clearCounter, sAlarmEnt.getValue());
						clearAlarmEntity.setTimeStamp(existingAlarm.getTimestamp("EXPLICIT_TIME").getTime());
						_createdAlarm.add(clearAlarmEntity);					
						delAlarmById(existingAlarm.getString("ALARM_ID"));
						
						if (MessageMngr.isInfoEnabled()){
							Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
								" Pair, not violated, exists, set, correlated. Send alarm, delete the entry in the database");
						}
					}
					else
					{
						updateClrAlarm(existingAlarm, (short) 1);
						
						if (MessageMngr.isInfoEnabled()){
							Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
								" Pair, not violated, exists, set, not correlated. Update the violation");
						}
					}
				break;
				
				default : Logger.ERROR("Illegal alarm status:" + alarmStatus);
			}
		}
	}
	
	
	/**
	 * Single alarms have no clear side. A non-violated reading removes every status 0 row for this
	 * type and device. Once the set threshold is met, the alarm is queued and its row deleted, so
	 * counting restarts from scratch after each send.
	 */
	private void handleSingle(SetAlarmEntity sAlarmEnt, ClearAlarmEntity cAlarmEnt, boolean isViolated) 
			throws SQLException
	{
		long currentTimeMillis = System.currentTimeMillis();
		
		Date currentDate = new Date(currentTimeMillis);
		
		if (!isViolated)
		{
			deleteViolations((short) 0);
			
			if (MessageMngr.isInfoEnabled()){
				Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
					" Single, not violated. Deleting the violations");
			}
			
			return;
		}
		
		ResultSet existingAlarm = selectExistingAlarm();
		
		if (!existingAlarm.next()) {
			if (MessageMngr.isInfoEnabled()){
				Logger.LOG(sAlarmEnt.toStringForLogSystem() + ". Single, violated, not exists. Inserting as not set");
			}
			// The first violation is stored with SET_COUNTER 1 without a threshold test; the test
			// runs from the next violation on, with counter 2.
			insertAlarm(sAlarmEnt, cAlarmEnt, (short) 0);
			return;
		}
		
		int setCounter = existingAlarm.getInt("SET_COUNTER") + 1;
		boolean isCorrelated = isCorrelated(
				existingAlarm.getShort("CORLT_CONDITION_FOR_SET"),
				existingAlarm.getInt("CORLT_X_COUNT_FOR_SET"),
				setCounter);
		
		if (MessageMngr.isInfoEnabled()){
			Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
					" Single, violated, exists, updated counter:" + setCounter);
		}
		
		if (isCorrelated)
		{
			if (MessageMngr.isInfoEnabled()){
				Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
					" Single, violated, exists, correlated. Send alarm and delete the violation");
			}
			_createdAlarm.add(new SetAlarmEntity(existingAlarm, setCounter, currentDate,
					sAlarmEnt.getTimeStamp(), sAlarmEnt.getValue()));
			delAlarmById(existingAlarm.getString("ALARM_ID"));
		}
		else
		{
			if (MessageMngr.isInfoEnabled()){
				Logger.LOG(sAlarmEnt.toStringForLogSystem() + 
						" Single, violated, exists, not correlated. Update the violation");
			}
			// Below the threshold the advanced counter is saved with status 0 and the reading's
			// updated time.
			executeUpdate(existingAlarm.getString("ALARM_ID"), setCounter,
					0, sAlarmEnt.getValue(), sAlarmEnt.getTimeStamp(),
					sAlarmEnt.getUpdatedTime(),
					(short) 0);
		}
	}
	
	/**
	 * Returns the rows for this session's type and device, newest EXPLICIT_TIME first, so callers
	 * that read one next() see the latest row. The statement is prepared once and its two
	 * parameters are reset on each call.
	 */
	private ResultSet selectExistingAlarm() throws SQLException
	{
		if (_pstmtGetAlrmByTypeId == null) {
			_pstmtGetAlrmByTypeId = _conn.prepareStatement(
					"SELECT * FROM ALARMS_T WHERE ALARM_TYPE_ID = ? AND DEVICE_SN = ? ORDER BY EXPLICIT_TIME DESC");
		}
		
		_pstmtGetAlrmByTypeId.setInt(1, _typeId);
		_pstmtGetAlrmByTypeId.setString(2, _devSN);
		
		return _pstmtGetAlrmByTypeId.executeQuery();
	}

	/**
	 * Fills ten consecutive placeholders with empty strings starting at parameterIndex; called
	 * with 15 it covers 15 through 24, which is why the explicit sets resume at 25.
	 */
	private static void addEmptyIndexes(PreparedStatement pstmt, int parameterIndex) throws SQLException{
		for (int i = parameterIndex; i < parameterIndex + 10; ++i){
			pstmt.setString(i, "");
		}
		
	}
	
	/**
	 * Inserts a new row under a freshly generated GUID and returns that id. All 67 placeholders
	 * are set on every call, on both clear-entity branches, because the cached statement otherwise
	 * keeps values bound by the previous insert. The set counter starts at 1 and the clear counter
	 * at 0.
	 */
	private String insertAlarm(SetAlarmEntity salrmEnt, ClearAlarmEntity calrmEnt, short alarmStatus)
			throws SQLException
	{
		if (_pstmtInsertAlarm == null) {
			_pstmtInsertAlarm = _conn.prepareStatement("INSERT INTO ALARMS_T VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)");
		}
		
		final int intCntSet = 1;
		final int intCntClr = 0;
		// The reading's timestamp fills placeholders 27 to 29; placeholders 30 and 31 get
		// Timestamp(0), the epoch.
		final Timestamp dForSet = new Timestamp(salrmEnt.getTimeStamp());
		final Timestamp dForClr = new Timestamp(0);
		
		String alarmId = IDGenerator.getInstance().generateGUID();
		_pstmtInsertAlarm.setString(1, alarmId);
		_pstmtInsertAlarm.setShort(2, salrmEnt.getType());
		_pstmtInsertAlarm.setInt(3, salrmEnt.getMsgId());
		_pstmtInsertAlarm.setShort(4, alarmStatus);
		_pstmtInsertAlarm.setInt(5, -1); // SITE_ID N/A
		_pstmtInsertAlarm.setString(6, salrmEnt.getPlName());
		_pstmtInsertAlarm.setString(7, salrmEnt.getDeviceIp());
		_pstmtInsertAlarm.setString(8, salrmEnt.getDeviceName());
		_pstmtInsertAlarm.setString(9, _devSN);
		_pstmtInsertAlarm.setInt(10, -1); // DEVICE_TYPE_ID N/A
		_pstmtInsertAlarm.setShort(11, (short)1); // IS_MANAGED N/A
		_pstmtInsertAlarm.setString(12, ""); // MODULE_LOCATION N/A
		_pstmtInsertAlarm.setInt(13, -1); // TECHNOLOGY N/A
		_pstmtInsertAlarm.setString(14, ""); // TRANSPORT_LAYER N/A
		
		addEmptyIndexes(_pstmtInsertAlarm, 15);
		
		_pstmtInsertAlarm.setString(25, salrmEnt.getValue());
		_pstmtInsertAlarm.setString(26, ""); // PREV_VALUE N/A
		_pstmtInsertAlarm.setTimestamp(27, dForSet);
		_pstmtInsertAlarm.setTimestamp(28, dForSet);
		_pstmtInsertAlarm.setTimestamp(29, dForSet);
		_pstmtInsertAlarm.setTimestamp(30, dForClr);
		_pstmtInsertAlarm.setTimestamp(31, dForClr);
		_pstmtInsertAlarm.setShort(32, salrmEnt.getSeverity());
		_pstmtInsertAlarm.setString(33, salrmEnt.getDescTemplate());
		_pstmtInsertAlarm.setString(34, salrmEnt.getDescription());
		_pstmtInsertAlarm.setLong(37, _sessionId);
		_pstmtInsertAlarm.setLong(38, _reqId);
		_pstmtInsertAlarm.setInt(39, intCntSet);
		_pstmtInsertAlarm.setInt(40, intCntClr);

		_pstmtInsertAlarm.setInt(41, salrmEnt.getCorrelationCount());
		_pstmtInsertAlarm.setLong(43, salrmEnt.getTimeFrame());
		_pstmtInsertAlarm.setShort(45, salrmEnt.getCondition());

		_pstmtInsertAlarm.setString(47, salrmEnt.getOrigUserName());
		_pstmtInsertAlarm.setString(48, salrmEnt.getOrigUserType());

		_pstmtInsertAlarm.setString(49, salrmEnt.getAttachedData());
		_pstmtInsertAlarm.setString(50, salrmEnt.getUserData());

		_pstmtInsertAlarm.setString(51, salrmEnt.getProblemResolution());

		//Actions
		_pstmtInsertAlarm.setInt(52, salrmEnt.getActionMask());
		_pstmtInsertAlarm.setInt(53, salrmEnt.getCPIdForActExecCP());
		_pstmtInsertAlarm.setBoolean(54, salrmEnt.isInstForActExecCP());
		
		_pstmtInsertAlarm.setString(55, salrmEnt.getOIDForActSendSNMPTrap());
		_pstmtInsertAlarm.setString(56, salrmEnt.getDescForEmailSubj());
		_pstmtInsertAlarm.setString(57, salrmEnt.getDescForEmailBody());
		
		_pstmtInsertAlarm.setInt(59, 0);
		_pstmtInsertAlarm.setBoolean(60, false);
		
		// Without a clear entity, the clear-side description, count, window, action mask and text
		// fields get empty or zero values, and the condition gets -1.
		if (calrmEnt == null)
		{
			_pstmtInsertAlarm.setString(35, ""); // SCL_DESC_TEMPLATE N/A
			_pstmtInsertAlarm.setString(36, ""); // SCL_DESCRIPTION N/A
			_pstmtInsertAlarm.setInt(42, 0); // SCL_CORLT_X_COUNT N/A
			_pstmtInsertAlarm.setLong(44, 0); // SCL_CORLT_WINDOW_SIZE
			_pstmtInsertAlarm.setShort(46, (short)-1); // SCL_CORLT_CONDITION N/A

			_pstmtInsertAlarm.setInt(58, 0);
			_pstmtInsertAlarm.setString(61, "");
			_pstmtInsertAlarm.setString(62, "");
			_pstmtInsertAlarm.setString(63, "");
		}
		else
		{
			_pstmtInsertAlarm.setString(35, calrmEnt.getDescTemplate());
			_pstmtInsertAlarm.setString(36, calrmEnt.getDescription());
			_pstmtInsertAlarm.setInt(42, calrmEnt.getCorrelationCount());
			_pstmtInsertAlarm.setLong(44, calrmEnt.getTimeFrame());
			_pstmtInsertAlarm.setShort(46, calrmEnt.getCondition());

			_pstmtInsertAlarm.setInt(58, calrmEnt.getActionMask());
			_pstmtInsertAlarm.setString(61, calrmEnt.getOIDForActSendSNMPTrap());
			_pstmtInsertAlarm.setString(62, calrmEnt.getDescForEmailSubj());
			_pstmtInsertAlarm.setString(63, calrmEnt.getDescForEmailBody());
		}
		
		_pstmtInsertAlarm.setInt(64, salrmEnt.getCPIdForActExecCP());
		_pstmtInsertAlarm.setString(65, "");
		_pstmtInsertAlarm.setString(66, "");

		_pstmtInsertAlarm.setString(67, salrmEnt.getMsgParams().toString());  
		
		_pstmtInsertAlarm.execute();
		
		return alarmId;
	}
	
	
	/**
	 * Touches only the queued entities, not the database, passing each one the given site id and
	 * name.
	 */
	protected void updateCreatedAlarms(String siteID, String siteName)
	{
		for (AbsAlarmEntity alarm : _createdAlarm)
		{
			alarm.updateFields(siteID, siteName);
		}
	}
	
	/**
	 * Deletes every row with the given status for this type and device and returns the row count
	 * the driver reports; handleSingle passes 0, so rows at status 1 are kept.
	 */
	private int deleteViolations(short status) throws SQLException {
		
		if (_pstmtDeleteViolations == null) {
			_pstmtDeleteViolations = _conn.prepareStatement(
					"DELETE \nFROM \nALARMS_T \nWHERE \nALARM_STATUS = ?\nAND ALARM_TYPE_ID = ?\nAND DEVICE_SN = ?"
					);
		}
		
		_pstmtDeleteViolations.setShort(1, status);
		_pstmtDeleteViolations.setInt(2, _typeId);
		_pstmtDeleteViolations.setString(3, _devSN);
		
		return _pstmtDeleteViolations.executeUpdate();
	}

	
	/**
	 * Each queued entity appends its actions to one shared Vector, passing null as the second
	 * argument. The combined list goes to ActionsManager in a single addActions call; with nothing
	 * queued, an empty list is passed.
	 */
	@SuppressWarnings("unchecked")
	void executeActions() {
		
		ActionsManager actionsManager = ActionsManager.getInstance();
		
		Vector actions = new Vector(10);
		
		for (Iterator iter = _createdAlarm.iterator(); iter.hasNext();) {
			AbsAlarmEntity alarm = (AbsAlarmEntity) iter.next();
			
			alarm.executeActions(actions, null);
		}
		
		actionsManager.addActions(actions);

	}

	/**
	 * Commits and closes the connection; a null _conn returns at once, so a second call does
	 * nothing. On an SQLException during commit or close, a rollback is attempted. The finally
	 * block calls closeConn on every path.
	 */
	@Override
	public void endSession() {

		if (_conn == null)
			return;

		try {
			_conn.commit();
			closeConn();
			_conn = null;

			Logger.LOG("All the statements & the connection has closed!");

		} catch (SQLException sqlex) {
			printSQLException("Error in Closing the connection:  ", sqlex);
			try {
				_conn.rollback();
			} catch (SQLException e) {
				Logger.ERROR("rollback failed", e);
			}
		}
		catch (Exception te) {
			Logger.ERROR("Error in Closing the connection:  ", te);
		} finally {
			closeConn();
		}
	}

	/**
	 * Selection key used alongside _devSN; it stays -1 when the session is built with the no-arg
	 * constructor.
	 */
	private int _typeId = -1;
	/**
	 * These statements are prepared lazily on the session's connection and reused for every later
	 * call in the session.
	 */
	private PreparedStatement _pstmtInsertAlarm = null;
	private PreparedStatement _pstmtGetAlrmByTypeId = null;
	private PreparedStatement _pstmtDeleteViolations;

}
