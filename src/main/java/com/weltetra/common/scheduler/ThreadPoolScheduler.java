/*
 * Schedules Events on one shared, static single-thread scheduled executor, so scheduled events run
 * one at a time.
 */
package com.weltetra.common.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadPoolScheduler {
	private static ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(1);

	public static void scheduleEvent(Event event)
	{
		// The delay is the event time minus now: an event due in 5000 ms waits 5000 ms, and a past
		// time gives a negative delay, which runs at once.
		threadPool.schedule(event, event.getEventTime().getTime()-System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}
	
	public static void scheduleEventFixedRate(Event event,long periodInMilli)
	{
		threadPool.scheduleAtFixedRate(event, event.getEventTime().getTime()-System.currentTimeMillis(), periodInMilli,TimeUnit.MILLISECONDS);
	}
	
	
}
