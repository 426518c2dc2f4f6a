/*
 * Base for timed tasks. run calls the subclass's dispatch, then hands each returned follow-up
 * Event to ThreadPoolScheduler, which schedules it for its own event time. A null list means there
 * are no follow-ups.
 */
package com.weltetra.common.scheduler;

import java.util.Date;
import java.util.List;

public abstract class Event implements Runnable{

	protected Date eventTime;
	
	protected Event(Date eventTime)
	{
		this.eventTime = eventTime;
	}

	@Override
	public String toString()
	{
		return ", event-time " + (eventTime);
	}

	public Date getEventTime() {
		return eventTime;
	}

	protected abstract List<Event> dispatch();
	@Override
	public final void run()
	{ // run template for dispatch
		List<Event> events = dispatch();
		if(events!=null){
			for (Event event : events) {
					ThreadPoolScheduler.scheduleEvent(event);
			}
		}
	}

}
