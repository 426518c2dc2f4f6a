/*
 * Runs one system-alarm correlation pass as a Runnable. It opens the session's connection unless
 * the database is shut down. Only when the connection is established does it correlate the
 * reading, end the session, pass site fields to the resulting alarms and dispatch their actions,
 * in that order. Any exception is logged with the alarm type id, and closeConn runs in every case.
 */
package com.weltetra.domain.alarm.correlation;

import com.weltetra.domain.alarm.ClearAlarmEntity;
import com.weltetra.domain.alarm.SetAlarmEntity;
import com.weltetra.logger.Logger;

public class CorrSessionForSystemWorker implements Runnable {

	public CorrSessionForSystemWorker(
			CorrSessionForSystem corrSessionForSystem,
			boolean isViolated,
			SetAlarmEntity setAlarmEntity,
			ClearAlarmEntity clearAlarmEntity,
			String siteId,
			String siteName,
			int alarmTypeId) {
			this.corrSessionForSystem = corrSessionForSystem;
			this.isViolated = isViolated;
			this.setAlarmEntity = setAlarmEntity;
			this.clearAlarmEntity = clearAlarmEntity;
			this.siteId = siteId;
			this.siteName = siteName;
			this.alarmTypeId = alarmTypeId;
	}
	
	@Override
	public void run() {
		try {
			if (!corrSessionForSystem.isDBShutdown()){
				corrSessionForSystem.openDbConn();
				
				if (corrSessionForSystem.isConnEstablished()){
					
					corrSessionForSystem.handleCorrelation(setAlarmEntity, clearAlarmEntity, isViolated);
					
					// endSession runs before the actions, so the commit or rollback is finished
					// before any action is dispatched.
					corrSessionForSystem.endSession();
					
					corrSessionForSystem.updateCreatedAlarms(siteId, siteName);
					
					corrSessionForSystem.executeActions();	
					}
			}
		} catch (Exception ex) {
			Logger.ERROR("failed in handle of system alarm of type id " + alarmTypeId, ex);
		} finally {
			if (corrSessionForSystem != null){
				corrSessionForSystem.closeConn();
			}
		}
	}
	
	private CorrSessionForSystem corrSessionForSystem;
	private boolean isViolated;
	private SetAlarmEntity setAlarmEntity;
	private ClearAlarmEntity clearAlarmEntity;
	private String siteId;
	private String siteName;
	private int alarmTypeId;
}
