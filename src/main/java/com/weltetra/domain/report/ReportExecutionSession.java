/*
 * Lets one thread wait, up to a timeout, until another thread calls freeSession: sessionWait
 * blocks on this object's monitor, and _bFreed covers a free that comes before the wait.
 */
package com.weltetra.domain.report;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

public class ReportExecutionSession
{
	private final long c_MAX_REPORT_TIMEOUT = 40000;
	private long _lMaxTimeout = c_MAX_REPORT_TIMEOUT;
	private boolean _bAlive = true;
	/** Set by freeSession, so a report that ends before sessionWait starts waiting is not waited for. */
	private boolean _bFreed = false;

	public ReportExecutionSession()
	{
		// A configured total report timeout, in milliseconds, replaces the 40000 default; a
		// non-numeric value throws NumberFormatException.
		String temp = ConfigurationParameters.getInstance().getTotalReportTimeout();

		if(temp!= null && temp.length()>0 ) {
			_lMaxTimeout = Long.parseLong(temp);
		}
	}

	public ReportExecutionSession(long timeOutInMilli)
	{
            _lMaxTimeout = timeOutInMilli;
	}

	protected synchronized void freeSession()
	{
	    _bFreed = true;
	    if(_bAlive) {
		this.notify();
	    }
	}


	public void sessionWait()
	{
 	    synchronized(this)
	    {
	        try
	        {
		    if (!_bFreed)
		        wait(_lMaxTimeout);
                    // Cleared even on timeout, so a late freeSession no longer notifies.
                    _bAlive = false;
	        }
	        catch(InterruptedException ire)
	        {
                    Logger.WARNING("Interrupted during wait for lock", ire);
	        }
	    }
	}
}
