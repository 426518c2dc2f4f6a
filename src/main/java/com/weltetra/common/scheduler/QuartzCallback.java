package com.weltetra.common.scheduler;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * Interface for convieing Quartz method with {@link QuartzTemplate}.
 */
interface QuartzCallback {

	/**
	 * Implement, what you want to do in Quartz to convey to Quartz scheduler.
	 * @param scheduler
	 * @return object
	 * @throws SchedulerException
	 */
	Object doInQuartz(Scheduler scheduler) throws SchedulerException, SchedulingException;

	/**
	 * Message for logging the operation.
	 * @return method logging message
	 */
	String getLoggingMessage();
}
