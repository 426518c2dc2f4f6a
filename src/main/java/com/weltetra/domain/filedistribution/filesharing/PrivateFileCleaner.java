/*
 * Scheduled job that removes private shared files uploaded more than a configured number of hours
 * ago. Each dispatch reads the hours to keep, falling back to 168 if reading fails. It subtracts
 * those hours from the current time and passes the cutoff to PrivateFileRepository.cleanup, then
 * logs the count. It returns null.
 */
package com.weltetra.domain.filedistribution.filesharing;

import com.weltetra.common.scheduler.Event;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Thread/Job for cleaning Private files older then specific date 
 */
public class PrivateFileCleaner extends Event
{
	public PrivateFileCleaner(Date dateToExecute)
	{
		super(dateToExecute);
	}
	
	/**
	 *	Executes the job
	 */
	@Override
	public List<Event> dispatch()
	{
		int hoursToKeep = 168; // By default keep private files for a week
		try
		{
			hoursToKeep = ConfigurationParameters.getInstance().getPrivateFilesCleanerHoursToKeep();
		}
		catch(Exception e)
		{
		   Logger.ERROR("Wrong value of 'KeepPrivateFilesInHour' . Setting for default value:" + hoursToKeep);
		}
		
		try
		{		
			Calendar calendar = Calendar.getInstance();
			// With 168 hours, the cutoff falls exactly one week before now; files uploaded earlier
			// than that are removed.
			calendar.add(Calendar.HOUR, -hoursToKeep);
			int cleanedFilesNumber = PrivateFileRepository.getInstance().cleanup(calendar.getTime());		
			Logger.SYSTEM(this.getClass().getSimpleName() + " has cleaned " + cleanedFilesNumber + " files");
		}
		catch(Throwable e)
		{
			Logger.ERROR("Error has occurred during " + this.getClass().getSimpleName() + " job execution", e);
		}
		
		return null;
	}
	
}
