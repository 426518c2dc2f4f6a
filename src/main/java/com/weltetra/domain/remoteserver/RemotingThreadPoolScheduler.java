/*
 * Runs one-off events at their set time on a single shared background thread, so events run one
 * after another.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.scheduler.Event;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * scheduling one timed events
 * 
 */

public class RemotingThreadPoolScheduler {

	private static ScheduledExecutorService threadPool; 

	static {
		threadPool = Executors.newScheduledThreadPool(1);
	}
	
	public static void scheduleEvent(final Event event) {
		// A time already past gives a negative delay, which the executor treats as zero, so the
		// event runs once the thread is free.
		threadPool.schedule(event, event.getEventTime().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

}
