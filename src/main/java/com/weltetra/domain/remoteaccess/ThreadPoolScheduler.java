/*
 * Runs events on one shared scheduler thread at each event's own time; the delay is event time
 * minus now, so an event whose time has passed runs immediately.
 */
package com.weltetra.domain.remoteaccess;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadPoolScheduler {
	 private static ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(1);
	 
	 public static void ScheduleEvent(AbsEvent event){
		 threadPool.schedule(
				 event, event.getEventTime().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	 }
}
