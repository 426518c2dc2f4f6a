/*
 * Tracks, per device serial number, whether the last reported collection outcome was a failure,
 * and logs a success or warning message only when that outcome changes. Each device has a
 * MailStatusLock kept in the LockTable. updateDeviceMailStatus holds that lock while it compares
 * and updates the stored status, and removeDeviceFomrHash drops the entry.
 */
package com.weltetra.domain.collection.execution;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.LockTable;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.logger.Logger;

/**
 * This class responsible for controlling the sending of Mails as a result of 
 * device failure found while executing a collection
 *
 */
@Deprecated
public class DevicesMailHandler
{
	private LockTable _devicesTable;  //String deviceSN, MailStatusLock
	
	protected DevicesMailHandler()
	{
		_devicesTable = new LockTable();	
	}
	
	protected void updateDeviceMailStatus(String deviceSN, boolean isFailedStatus, String DeviceIP, String CPName,String CPID)
	{
		MailStatusLock msLock = null;
		
		try
		{
			String devName = getDeviceName(deviceSN);
			msLock = (MailStatusLock)_devicesTable.getIfExits(deviceSN);
			// A new entry starts with the opposite of the incoming status, so the first report for
			// a device is logged.
			if (msLock==null)
			{
				msLock = (MailStatusLock)_devicesTable.getElement(deviceSN, new MailStatusLock(!isFailedStatus));
			}
			msLock.lock();
			// The status is the same as last time, so nothing is logged; the finally block still
			// releases the lock.
			if (msLock.getIsFail()==isFailedStatus)
				return;
				
			sendMessage(devName, isFailedStatus, CPName, CPID, DeviceIP);
			msLock.setIsFail(isFailedStatus);
			
		}
		catch (Exception ex)
		{
			Logger.ERROR("A problem occurred while sending mail ",ex);
			return;
		}
		finally
		{
			if (msLock!=null)
			{
				msLock.unlock();
			}
		}
	}

	
	public void removeDeviceFomrHash(String deviceID)
	{
		_devicesTable.deleteAndCancelLock(deviceID);
	}
	
	
	/**
	 * Returns an empty name if the device lookup fails, so the message is still sent.
	 */
	private String getDeviceName(String deviceSN)
	{
		String deviceName="";
		try
		{
			DeviceFacade devicesDB = DeviceFacadeFactory.getDeviceFacade();
			Device dev = devicesDB.getClonedDevice(deviceSN);
			deviceName = dev.getName();
		}
		catch (Exception ex)
		{
			Logger.ERROR("Failed to get device name ",ex);
		}
		return deviceName;
	}
	
	private void sendMessage(String deviceName, boolean isFailed, String CPName, String CPID, String DeviceIP)
	{
		// The message parameters are the name, IP and profile name; the profile ID is not passed.
		Object[] params = new Object[]{deviceName, DeviceIP, CPName}; 
		if (!isFailed){
			Logger.LOG(IMessageConstants.c_MSG_ID_SUCCESS_RETRIEVING_DATA_COLLECTION,params);
		}
		else{
			Logger.WARNING(IMessageConstants.c_MSG_ID_GET_RECEIVE_DATA_COLLECTION_ERROR_RETREIVE_DATA,params);
		}

	}
	
	
	private class MailStatusLock extends Lock
	{
		
		private boolean _isFail;
		
		private MailStatusLock (boolean isFail)
		{
			_isFail = isFail;
		}
		
		private boolean getIsFail(){
			return _isFail;
		}
		
		private void setIsFail(boolean isFail)
		{
			_isFail = isFail;
		}
	}

}
