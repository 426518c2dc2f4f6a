/*
 * Periodically purges old correlation rows through a session built with the no-arg constructor.
 * The instance is created in a holder class whose static block schedules it with TasksScheduler.
 * The first init() call therefore both creates and schedules it, exactly once.
 */
package com.weltetra.domain.alarm.correlation;

import com.weltetra.common.tool.TasksScheduler;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CorrelationDBCleaner extends TimerTask {
	
	private CorrelationDBCleaner() {};
	
	private static class Singleton{
		public static CorrelationDBCleaner instance = new CorrelationDBCleaner();
		
		static {
			// The configured minutes become both the first delay and the repeat period; 30 minutes
			// gives 1,800,000 ms.
			long jobFrequencyInMilli = TimeUnit.MINUTES.toMillis(ConfigurationParameters.getInstance().getCleanDBFrequencyPeriodInMin());
			final TasksScheduler tasks = TasksScheduler.getInstance();
			tasks.addTask(instance, jobFrequencyInMilli, jobFrequencyInMilli);
		}
	 };

	 protected static CorrelationDBCleaner init() {
		 return Singleton.instance;
	 }

	@Override
	public void run() {
		// Each run uses its own new session and connection, closed in the finally block even when
		// cleanup fails.
		AbsCorrelationSession corrSession = new CorrSessionForSystem();
		
		try {
			corrSession.openDbConn();			
			corrSession.cleanOldAlarms();
		} catch (Exception e) {
			Logger.ERROR("Problem when trying to clean the alarms tables.", e);
		} finally {
			if (corrSession != null){
				try {
					corrSession.closeConn();
				} catch (Exception e) {
					Logger.ERROR("Problem closing db connection", e);
				}
			}
		}
		
	}
	
	private static final long serialVersionUID = 1L;;

}
