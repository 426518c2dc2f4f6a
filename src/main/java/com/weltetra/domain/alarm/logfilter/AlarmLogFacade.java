package com.weltetra.domain.alarm.logfilter;

import com.weltetra.common.SiteException;

/**
 * Alarm Log facade.
 * This facade give the capability to delete the system logs,
 * such as Alarms, Operational and Audit log.
 */
public interface AlarmLogFacade
{
	/**
	 * Delete the system Alarm Log.
	 * This function try to delete all elements in system Alarms log directory.
	 * 
	 * @throws SiteException
	 * 
	 */
	public abstract void deleteAlarmsLog() throws SiteException;

	/**
	 * Delete the system Audit Log.
	 * This function try to delete all elements in system Audit  log directory.
	 * 
	 * @throws SiteException
	 * 
	 */
	public abstract void deleteAuditLog() throws SiteException;

	/**
	 * Delete the system Operational Log.
	 * This function try to delete all elements in system Operational  log directory.
	 * 
	 * @throws SiteException
	 * 
	 */
	public abstract void deleteOperationalLog() throws SiteException;
}
