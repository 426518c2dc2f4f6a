package com.weltetra.domain.collection.data;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.Tools;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * The quota handler to manage the Data Collection DB size
 */
public class QuotaHandler {
	/**
	 * Declared float so that any division by it is floating-point division, whatever numeric type
	 * the dividend has.
	 */
	protected static final float c_ONE_BYTE = 1024; // bytes per kilobyte
	
	/**
	 * After construction this total changes only through the synchronized addCapacity and
	 * removeCapacity.
	 */
	private double _capacity = 0.0; // in kilobytes
	
	// initially notifying at 100% quota exceeded
	private int _notifiedAt = 100;
	
	// holds the only instance of QuotaHandler
	private static QuotaHandler _quotaHandler = new QuotaHandler();
	
	// private constructor to prevent instantiation
	private QuotaHandler()
	{
		// initialize the capacity by reading the exisiting DB
	    _capacity = getQuotaFromDB();
	}
    /**
     * Returns the instance of QuotaHandler
     * 
     * @return _quotaHandler
     */
    public static QuotaHandler getInstance()
    {
        // The instance is built when the class is first loaded, so the constructor's scan of every
        // device DB runs then and only once.
        return _quotaHandler;
    }
	/**
	 * Gets the exceeded capacity while adding the new data collection
	 * response. This method also provides system notification if the current
	 * DB size exceeds Notify level.
	 * 
	 * @param capacity
	 *            Current DB capacity after adding the new data collection in
	 *            DB. Unit of this value must be KB
	 * @param notifyAdmin
	 *            To notify admin when the Notify level is reached.
	 * @return Exceeded capacity while adding the response
	 */
	private long getExceededCapacity(double capacity, boolean notifyAdmin)
	{
	    // Example: maximum 1000 KB, notify 90, capacity 1100 KB. The notify level is capped at 80,
	    // so the excess is (1100 - 800) * 1024 = 307200. The excess is measured down to that
	    // level, not down to the maximum.
	    ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		long result = 0;
		double notify = configurationParameters.getNotify();
		// convert the bytes to KB
		double maxCapacity = configurationParameters.getMaximumCapacity() / c_ONE_BYTE;
		
		// Above the maximum only the excess is returned. The notification block below needs
		// capacity <= maxCapacity, so it never runs in the same call.
		if (capacity > maxCapacity)
		{
			// the notify percentage is capped at 80%
			result = (long) ((capacity - (Math.min(notify, 80.0) / 100) * maxCapacity) * c_ONE_BYTE);
		} 
		// if it is already in the notify level, system notification is needed
		if (capacity >= (maxCapacity * notify / 100) && capacity <= maxCapacity )
		{
			// calculate the current capactity in percent
			int currentCapcityPercent = (int) ((capacity / maxCapacity) * 100);
			// notify when the percentage dropped or when there is a difference
			// of 5% from prev capacity; so, that information is notified after
			// every 5% change in capacity.
			if(notifyAdmin && (_notifiedAt > currentCapcityPercent || (currentCapcityPercent - _notifiedAt) >= 5)) 
			{
			    // Example: maximum 1000 KB, notify 90, capacity 937 KB gives 93%. With _notifiedAt
			    // at 100 this fires and stores 93. The next alarm fires at 98% or higher, or when
			    // the level falls below 93%.
			    String maxCapacityMB = getMaximumCapacityInMB();
			    // Stored before the alarm is raised, so it keeps its new value even if the alarm
			    // or log call throws.
			    _notifiedAt = currentCapcityPercent;
				HashMap<String, String> alarmParams = new HashMap<String, String>();
				alarmParams.put("$site_name",ConfigurationParameters.getInstance().getFriendlyName() ) ;
				// Threshold and size are truncated to whole numbers. The size here is in KB, while
				// the log entry below gets MB.
				alarmParams.put("$percent_threshold", String.valueOf(new Double(notify).intValue())) ;
				alarmParams.put("$max_db_size", String.valueOf(new Double(maxCapacity).intValue()));
				// system alarm: data collection DB exceeds the notify level
				CorrelationHandler.getInstance().handleSystemAlarm(2228296, true, alarmParams);
				Logger.WARNING(IMessageConstants.c_MSG_ADM_SITE_CAPACITY_EXCEEDS, new Object[]{maxCapacityMB,
				        String.valueOf(currentCapcityPercent)});
			}
		}
		// In bytes, not KB, and 0 whenever capacity is within the maximum.
		return result;
	}

	/**
	 * Gets the current Data Collection DB size in kilobytes
	 * @return the total capacity of Data Collection DB
	 */	
	private double getQuotaFromDB() 
	{
		double capacity = 0;
		// A failure on one device is logged and the scan goes on with the remaining devices.
		try {
			DeviceFacade devicesDB = DeviceFacadeFactory.getDeviceFacade();
			List<DeviceSN> devSNList = devicesDB.getAllSNs();
			for (DeviceSN deviceSN : devSNList) {
				String devSN = deviceSN.toString();
				try {
					NodeIndex nodeIdx = new NodeIndex(devSN, DataCollectionDB
							.getdataCollectionDBPath(devSN), "check_me");
					capacity += nodeIdx.getNodeCapacity();
				} catch (Exception e) {
					Logger.ERROR("Problem to check quota of device " + devSN, e);
				}
			}
		} catch (Exception e) {
			Logger.ERROR("Problem to check quota from the DB ", e);
		}
		return capacity;
	}
	/**
	 * Gets the formatted value of Maximum capacity specified in 
	 * configuration parameters
	 * @return the formatted string value of Maximum capacity specified in configuration parameters
	 */
    private String getMaximumCapacityInMB() {
        try
        {
        // 1024*1024 bytes per MB. The float literal keeps the result fractional.
        return Tools.formatNumber(ConfigurationParameters.getInstance().getMaximumCapacity() / (1024f*1024));
        }catch(Exception e){
            Logger.ERROR("can't format the capacity ", null, e);
        }
        return null;
    }
    /**
     * Gets the capacity in bytes
     * @return the formatted string value of capacity in bytes
     */
	protected String getCapacityInByte() {
		try {
			// _capacity is kept in KB, so it is multiplied back to bytes.
			return Tools.formatNumber(_capacity * c_ONE_BYTE);
		} catch (Exception e) {
			Logger.ERROR("can't format the capacity ", null, e);
		}
		return null;
	}
	/**
	 * Gets the formatted value of capacity in terms of MB
	 * @return the formatted string value of capacity in terms of MB
	 */
	protected String getCapacityInMB() {
        try {
            // KB to MB, e.g. 2048 KB gives 2.
            return Tools.formatNumber((float)_capacity / c_ONE_BYTE);
        } catch (Exception e) {
            Logger.ERROR("can't format the capacity ", null, e);
        }
        return null;
    }
	/**
	 * To add capacity of newly added data collections
	 * @param capacity the capacity of newly added data collections
	 */
	protected synchronized long addCapacity(double capacity) 
	{
		// The caller passes KB. The threshold check and any alarm run under the same lock as the
		// update.
		_capacity += capacity;
		return getExceededCapacity(_capacity, true);
	}
	
	/**
	 * To remove the capacity of newly deleted data collections
	 * @param capacity
	 */
	protected synchronized void removeCapacity(double capacity)
	{
		// Raises no alarm and leaves _notifiedAt as is, so the next addCapacity in the notify
		// range below that percentage notifies again.
		_capacity -= capacity;		
	}
	
	/**
     * Upgrades the Data collection DB of every device to GAJA's version
     * and logs the upgraded capacity.
     */
	
	protected static void upgradeDB_TO_GAJA() {
		// Static, and never touches the singleton's _capacity. The sum is only logged. An
		// exception stops the loop for the remaining devices.
		double capacity = 0;
		// Calculate the device level and write in nodeIndex.
		try {
			DeviceFacade devicesDB = DeviceFacadeFactory.getDeviceFacade();
			List<DeviceSN> devSNList = devicesDB.getAllSNs();
			for (DeviceSN deviceSN : devSNList)
			{
				String devSN = deviceSN.toString();
				NodeIndex nodeIdx = new NodeIndex(devSN, DataCollectionDB.getdataCollectionDBPath(devSN), "check_me");
				capacity += nodeIdx.upgradeDB_TO_GAJA();
			}
			Logger.LOG("Finish to upgarde the Data Collection DB. the upgraded capacity is " + String.valueOf(capacity));
		} catch (Exception e){
			Logger.ERROR("Problem to upgrade quota in the DB ", e);		
		}
	}
}
