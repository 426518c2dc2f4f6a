/*
 * Keeps one periodic report thread that matches the current online/offline mode. When the mode no
 * longer matches the running instance's type, it stops the old thread and resets the stored
 * last-sent time to now. It then starts a thread of the right subclass, so the new thread's first
 * window begins at the switch.
 */
package com.weltetra.domain.report;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManagerFactory;

public class PeriodicReportFactory {
	/**
	 * Single instance shared by all callers, guarded by the class lock through the synchronized
	 * factory method.
	 */
	private static PeriodicReport periodicReport;
	
	public synchronized static PeriodicReport createPeriodicReport() {
		// When the mode already matches the instance's type, the existing instance is returned
		// unchanged.
		if (ConfigurationParameters.getInstance().is_online()){
			if (periodicReport == null || periodicReport instanceof PeriodicReportDisconnected ){
				if (periodicReport != null){
					periodicReport.deactivate();
					// Resetting before construction means the new subclass constructor sees a
					// non-zero last-sent time.
					SiteManagerFactory.getSiteManager().setLastSendDateOfPeriodicReport(new java.util.Date().getTime());
				}
				periodicReport = new PeriodicReportRegular();
				periodicReport.start();
			}
		} else if (periodicReport == null || periodicReport instanceof PeriodicReportRegular ){
			if (periodicReport != null){
				periodicReport.deactivate();
				SiteManagerFactory.getSiteManager().setLastSendDateOfPeriodicReport(new java.util.Date().getTime());
			}
			periodicReport = new PeriodicReportDisconnected();
			periodicReport.start();
		}
		return periodicReport;
	}
}
