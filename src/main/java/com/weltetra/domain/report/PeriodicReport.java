/*
 * Base background thread that builds problem reports from data collections at a fixed interval.
 * run waits getTimeInterval milliseconds on the object's own monitor, so a notify can end the wait
 * early. It then sets the from/to window from the stored last-sent time to now and calls dispatch
 * when isPeriodicReportShouldBeCreated allows it. Finally it stores to as the new last-sent time.
 * Subclasses supply the interval, the gate and the dispatch, and deactivate ends the loop.
 */
package com.weltetra.domain.report;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.Message;
import com.weltetra.domain.collection.data.DataCollectionEntity;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.util.Date;

/**
 * 
 * This file contains abstract class with basic functions of Periodic Report 
 */
public abstract class PeriodicReport extends Thread {
	/**
	 * Loop condition for run; deactivate clears it so the thread exits after its current pass.
	 */
	private boolean activeFlag = true;
	/**
	 * Reason attached to every report the subclasses export or send.
	 */
	ReportReason reportReason = new ReportReason((short) 5, "Daily");
	SiteManager _siteManager;
	/**
	 * run sets from and to before each dispatch; createDescription reads both, so it needs them to
	 * be set first.
	 */
	Date from = null;
	Date to = null;
	
	public PeriodicReport(){
		super("PeriodicReportThread");
		_siteManager = SiteManagerFactory.getSiteManager();
	}
	
	//-----------------------------------------------BASE BEHAVIOR-------------------------
	public void run(){
		try {
			while(activeFlag) {
				try {
					long intervalInMilli = getTimeInterval();
					synchronized(this) {
						// Waiting on this object's monitor lets a synchronized notify, such as
						// sendNow in the online subclass, wake the thread before the interval
						// ends.
						wait(intervalInMilli);
					}
					Logger.LOG("Periodic Report Thread is running." );
					from = getLastSentTime();
					to = new Date();
					if (isPeriodicReportShouldBeCreated()) {
						dispatch();
					} 
					// Runs even when the gate is closed or dispatch fails inside its own catch, so
					// the next window always starts at this pass's end time.
					setLastSentTime(to);
				}
				catch (InterruptedException e) {
					// deactivate interrupts the wait; the loop then rechecks activeFlag and ends.
					Logger.LOG("Thread: " + this.getId() + " was interrupted. Probably Online/Offline mode was switched.");
				}
				catch (Exception e) {
					Logger.ERROR("Error when trying to run in loop, Time Interval = ", e);
				}
			}
		}
		catch (Exception e) {
			Logger.ERROR("Error when trying to run in loop, Time Interval = ", e);
		}
	}
	
	void setLastSentTime(Date lastSent){		
		_siteManager.setLastSendDateOfPeriodicReport(lastSent.getTime());
	}
	
	Date getLastSentTime(){	
		return new Date(_siteManager.getLastSendDateOfPeriodicReport());	
	}
	
	/**
	 * Fills message parameters 0 to 2 with the window start and end in epoch milliseconds and the
	 * configured friendly name, then returns the formatted periodic description text.
	 */
	String createDescription(){
		Object[] msgParams = new Object[4];
		msgParams[0] = new Long(from.getTime());
		msgParams[1] = new Long(to.getTime());
		msgParams[2] = ConfigurationParameters.getInstance().getFriendlyName();
		Message msg = new Message(true, IMessageConstants.DESCRIPTION_PERIODIC, msgParams);
		return msg.getText();
	}
	
	/**
	 * Clearing the flag before interrupting means the interrupted thread sees the loop condition
	 * as false and stops.
	 */
	synchronized void deactivate(){
		this.activeFlag = false;
		this.interrupt();
	}
	// ------------------------------- abstract methods-----------------------------------------------
	abstract void dispatch();
	abstract long getTimeInterval();
	
	public abstract void sendNow();
	abstract boolean isPeriodicReportShouldBeCreated();
	
	public abstract void addCollectionToPeriodic(DataCollectionEntity dataCollectionEntity);
}
