/*
 * Deletes the contents of the site's alarms, audit or operational log directory, one directory per
 * method. A single lazily created instance builds the three directory paths from the site path and
 * configures log4j from the site's logs properties file. Each delete method calls deleteLog, which
 * shuts log4j down, empties the directory and reconfigures log4j; it then logs the outcome and
 * throws SiteException when deletion reports failure.
 */
package com.weltetra.domain.alarm.logfilter;

import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class AlarmLogFacadeImpl implements AlarmLogFacade {
	public static final String c_AUDIT_LOG_FILE_NAME = "audit_log";
	public static final String c_OPER_LOG_FILE_NAME = "operational_log";
	public static final String c_ALARMS_LOG_FILE_NAME = "alarms_log";
	public static final String c_PTH_AUDIT_LOG = "audit" + ISiteConstants.c_FILE_SEPERATOR;
	public static final String c_PTH_OPER_LOG = "operational" + ISiteConstants.c_FILE_SEPERATOR;
	public static final String c_PTH_ALARMS_LOG = "alarms" + ISiteConstants.c_FILE_SEPERATOR;

	private String auditLogPath = null;
	private String alarmsLogPath = null;
	private String operationalLogPath = null;

	/**
	 * Holder class: the instance is created, and log4j configured, only when getInstance first
	 * touches this class, and JVM class initialization makes that creation happen once.
	 */
	private static class Singleton {
		public static final AlarmLogFacadeImpl alarmLogFacade = new AlarmLogFacadeImpl();
	}

	private AlarmLogFacadeImpl() {
		SiteManagerFactory.getSiteManager();
		// Each path is the site path, then the shared log folder, then the sub-folder with its
		// trailing separator, so the alarms path ends in "alarms" plus the separator.
		auditLogPath = SiteManager.getSitePath() + ISiteConstants.c_PTH_LOG + c_PTH_AUDIT_LOG;
		alarmsLogPath = SiteManager.getSitePath() + ISiteConstants.c_PTH_LOG + c_PTH_ALARMS_LOG;
		operationalLogPath = SiteManager.getSitePath() + ISiteConstants.c_PTH_LOG + c_PTH_OPER_LOG;
		launchLogs();
	}

	private void launchLogs() {
		PropertyConfigurator.configure(SiteManager.getPathForSiteData() + ISiteConstants.c_PTH_CONFIGURATION
			+ "logs.propreties");
	}
	
	public static synchronized AlarmLogFacade getInstance() {
		return Singleton.alarmLogFacade;
	}

	public void deleteAlarmsLog() throws SiteException {
		// Remove all resources from log folders
		boolean success = deleteLog(alarmsLogPath);
		if (success) {
			Logger.LOG("All Alarms log have been deleted successfuly.");
		} else {
			Logger.ERROR("Failed to delete the Alarms log.");
			throw new SiteException();
		}
	}

	public void deleteAuditLog() throws SiteException {
		// Remove all resources from log folders
		boolean success = deleteLog(auditLogPath);
		if (success) {
			Logger.LOG("All Audit log have been deleted successfuly.");
		} else {
			Logger.ERROR("Failed to delete the Audit log.");
			throw new SiteException();
		}
	}

	public void deleteOperationalLog() throws SiteException {
		// Remove all resources from log folders
		boolean success = deleteLog(operationalLogPath);
		if (success) {
			Logger.LOG("All Operational log have been deleted successfuly.");
		} else {
			Logger.ERROR("Failed to delete the Operational log.");
			throw new SiteException();
		}
	}

	private boolean deleteLog(String path) {
		// Shut down the log manager and relaunch it after delete
		LogManager.shutdown();
		boolean success = HandleFiles.deleteDirContent(path);
		// Reconfiguration runs whether or not deletion succeeded, so log4j is set up again before
		// the caller logs the result.
		launchLogs();
		return success;
	}
}
