/*
 * Event, dated at construction, that frees the amount by which the collection DB is over its quota
 * by removing each device's oldest collections. dispatch splits the remaining excess evenly over
 * the devices still to be processed and tallies how many collections were removed. When any were
 * removed, it logs a message and raises a system alarm with the removed count and the capacity
 * before and after. Once the DB has been obtained, the DB's cleaner-running flag is cleared on
 * every path.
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

public class QuotaBasedCollectionDBCleaner extends Event
{

	private long _exceedCapacity = 0;

	/**
	 * @param exceededCapacity
	 */
	public QuotaBasedCollectionDBCleaner(long exceededCapacity)
	{
		super(new Date());
		_exceedCapacity = exceededCapacity;
	}

	@Override
	public List<Event> dispatch()
	{
		QuotaHandler quotaHandler = QuotaHandler.getInstance();
		DataCollectionDB dataCollectionDB;
		DeviceFacade deviceFacade;
		try
		{
			dataCollectionDB = DataCollectionDBFactory.createDataCollectionDB();
			deviceFacade = DeviceFacadeFactory.getDeviceFacade();
		}
		catch (SiteException e)
		{
			Logger.ERROR("Message: " + e.getMessage(), e);
			return null;
		}
		int numberOfDCHasRemoved = 0;
		// Captured before any removal so the message and alarm can report capacity both before and
		// after.
		String initialCapacity = quotaHandler.getCapacityInMB();
		List<DeviceSN> devicesSNs = deviceFacade.getAllSNs();
		long size = devicesSNs != null ? devicesSNs.size() : 0;
		// Even share to start with: an excess of 900 over 3 devices gives 300 per device.
		long removePerDevice = size > 0 ? _exceedCapacity / size : 0;
		try
		{
			StringBuffer numOfColl = new StringBuffer();
			for (DeviceSN deviceSN : devicesSNs)
			{
				try
				{
					String deviceID = deviceSN.toString();
					// After each device the share is recomputed from what is still over: if the
					// first device frees 400 of 900, the other two get 500 / 2 = 250 each. The
					// buffer receives the removed count as text and is emptied for the next
					// device.
					_exceedCapacity -= dataCollectionDB.removeOldestDataCollectionPerDevice(deviceID, removePerDevice, numOfColl);
					numberOfDCHasRemoved += Long.parseLong(numOfColl.toString());
					numOfColl.setLength(0);
					// A device whose removal throws skips this decrement, so the next share is
					// divided as if that device were still pending.
					--size;
					if (size > 0)
						removePerDevice = _exceedCapacity / size;
				}
				catch (Exception ex)
				{
					Logger.WARNING("Message: " + ex.getMessage(), ex);
				}
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Failed to remove oldest data collection ", e);
			dataCollectionDB.setCleanerIsRunning(false);
			return null;
		}
		try
		{
			// Log the delete execution
			if (numberOfDCHasRemoved > 0)
			{
				Object[] params =
				    { String.valueOf(numberOfDCHasRemoved), quotaHandler.getCapacityInMB(), initialCapacity };
				Message msg = new Message(false, IMessageConstants.c_MSG_ID_ADD_DATA_COLLECTION_EXCEED_CAPACITY, params);
				Logger.LOG(msg.getText());

				HashMap alarmParams = new HashMap(3);
				alarmParams.put("$value", String.valueOf(numberOfDCHasRemoved));
				alarmParams.put("$last_value", initialCapacity);
				alarmParams.put("$max_value", quotaHandler.getCapacityInMB());

				CorrelationHandler.getInstance().handleSystemAlarm(2359341, true, alarmParams);
			}
		}
		finally
		{
			dataCollectionDB.setCleanerIsRunning(false);
		}
		return null;
	}

}
