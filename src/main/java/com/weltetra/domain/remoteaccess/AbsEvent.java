/*
 * Base for scheduled events: each subclass does its work in dispatch, and run, the Runnable entry
 * point, hands any non-null event that dispatch returns back to ThreadPoolScheduler, so an event
 * can chain a follow-up such as a repeating check.
 */
package com.weltetra.domain.remoteaccess;

import java.util.Date;

public abstract class AbsEvent implements Runnable {
    protected int _port;
    protected Date _eventTime;
    private String _eventName;

    protected AbsEvent(String eventName, int port, Date eventTime) {
        _port = port;
        _eventTime = eventTime;
        this._eventName = eventName;
    }

    public String toString() {
        return " Name: " + _eventName + ", Port: " + _port + ", Time: " + _eventTime;
    }

    protected Date getEventTime() {
        return _eventTime;
    }

    /**
     * Returns the next event to schedule, or null to end the chain.
     */
    protected abstract AbsEvent dispatch();

    public final void run() {
        AbsEvent event = this.dispatch();
        if (event != null) {
            ThreadPoolScheduler.ScheduleEvent(event);
        }
    }

}
