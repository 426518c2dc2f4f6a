/*
 * Scheduled event that trims every device's collection files. dispatch gets the collection DB and
 * device facade, asks the DB to remove the oldest files for each device serial number and sums the
 * counts. A failure for one device is logged as a warning and the loop continues. The total is
 * then logged and reported as a system alarm with $value set to it, even when it is zero, and
 * dispatch returns null on every path.
 */
package com.weltetra.domain.collection.data;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.scheduler.Event;
import com.weltetra.common.tool.Message;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FileBasedCollectionDBCleaner extends Event
{

	public FileBasedCollectionDBCleaner(Date dateToExecute)
	{
		super(dateToExecute);
	}


	@Override
	public List<Event> dispatch()
	{
		// The outer catch of Throwable keeps any error, including Errors, from propagating out of
		// dispatch; it is only logged.
		try{
		DataCollectionDB dataCollectionDB;
		DeviceFacade deviceFacade;
		try
		{
			dataCollectionDB = DataCollectionDBFactory.createDataCollectionDB();
			deviceFacade = DeviceFacadeFactory.getDeviceFacade();
		}catch (SiteException e)
		{
			Logger.ERROR("Message: "+e.getMessage(),e);
			return null;
		}
		List<DeviceSN> devicesSNs = deviceFacade.getAllSNs();
		long totalFilesDeleted = 0;
		Logger.SYSTEM("Data Collection DB File cleaner job started.");
		String deviceID = null;
		for (DeviceSN deviceSN : devicesSNs)
		{
			try
			{
				deviceID = deviceSN.toString();
				totalFilesDeleted += dataCollectionDB.removeOldestCollectionFilesPerDevice(deviceID);
			}catch (Exception ex)
			{
				Logger.WARNING("Failed to delete collections of device ID: "+deviceID+":"+ex);
			}
		}

		//Log the delete execution
		Object[] params ={String.valueOf(totalFilesDeleted)};
		Message msg=new Message(false,IMessageConstants.c_MSG_ID_DATA_COLLECTION_EXCEEDED_MAXIMUM_FILES,params);
		Logger.SYSTEM(msg.getText());
		HashMap alarmParams = new HashMap();
		alarmParams.put("$value",String.valueOf(totalFilesDeleted));
		CorrelationHandler.getInstance().handleSystemAlarm(2359340, true, alarmParams);
		} catch (Throwable e)
		{
			Logger.ERROR("Fatal error has occurred during job execution",e);
		}
		return null;
	}

}
