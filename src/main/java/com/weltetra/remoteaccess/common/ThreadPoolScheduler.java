/*
 * Runs each event at its event time on one shared scheduler thread, so events never run
 * concurrently.
 */
package com.weltetra.remoteaccess.common;

import com.weltetra.remoteaccess.event.AbsEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadPoolScheduler {

  private static ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(1);

  public static void ScheduleEvent(AbsEvent event) {

    // An event time already past gives a negative delay, which runs the event at once.
    threadPool.schedule(event, event.getEventTime().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);

  }
}
