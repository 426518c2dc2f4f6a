/*
 * Milliseconds per day: 1000*60*60*24 = 86,400,000, which fits in an int.
 */
package com.weltetra.common.scheduler;

public interface ISchedulerConstants {

	public static final int c_MILLISECOND_IN_DAY = 1000 * 60 * 60 * 24;
}
