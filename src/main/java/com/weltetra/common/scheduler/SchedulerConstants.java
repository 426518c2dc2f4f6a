package com.weltetra.common.scheduler;

import org.quartz.SimpleTrigger;

/**
 * Scheduler related constants.
 */
public abstract class SchedulerConstants
{

	/**
	 * Use this constant to define that the Periodic Trigger should run forever.
	 */
        public static final int PERIODIC_REPEAT_INDEFINITELY = SimpleTrigger.REPEAT_INDEFINITELY;

    /**
     * Defines system id for creating records from the scheduler.
     */
    public static final String SYSTEM_USER_ID = "1";
}
