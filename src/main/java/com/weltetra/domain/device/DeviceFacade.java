package com.weltetra.domain.device;

import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.productline.AdvancedDeviceSettings;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.productline.collectionprofile.CPHeader;
import com.weltetra.domain.task.TaskIdentifier;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Device operations for callers. The single instance comes from DeviceFacadeFactory, which calls
 * init on it before returning it the first time.
 */
public interface DeviceFacade {

	public Message discover();

	public void deleteAllDevices();

	/**
	 * Adds a new device.
	 *
	 * @param h
	 *            Hashtable contains Device properties
	 * @return Message object with proper information about the result.
	 * @throws SiteException
	 */
	public Message addDevice(Hashtable h) throws SiteException;

	public void deleteByPL(String plName) throws SiteException;

	public Message deleteDevices(Hashtable deviceMap);

	public List<Device> getAllDevices();

	public List<DeviceSN> getAllSNsByAddresses(Hashtable deviceMap) throws SiteException;

	public List<Device> getDevicesByAddress(String ip);

	@Deprecated
	public List<Device> getAllDevicesShallowCloned();

	public void updateProtocolSettingOfAllDevices(AdvancedDeviceSettings advDevSettings, String plName);

	public void sendDeviceList();

	public void sendDeviceList(String plName);

	public Message updateDevice(Hashtable infoToUpdate) throws SiteException;

	/**
	 * The short argument is passed as given; its meaning is defined by the implementation.
	 */
	public boolean updateMdlVerChanges(PLSettings plSettings, List<String> addedModels, List<String> removedModels, short i);

	public void executeCollectionProfileForImport(CPHeader cpHeader, int taskID, int toAddress, Vector fromAddress,
			Hashtable resultTable, CPHeader newCPHeader);

	@Deprecated
	public Device getClonedDevice(String id);

	public List<DeviceSN> getAllSNs();

	public Device getDevice(DeviceSN sn);

	public List<Device> getDevicesBySNs(List<DeviceSN> sns);

	public Device getDeviceById(String id);

	public List<DeviceSN> getAllSNsByPL(String plName);

	public boolean isDeviceExists(String dAddress);

	public String getVariable(Device device, String key);

	public boolean resetVariables(Device device);

	public boolean setVariable(Device device, String key, String value);

	public void importDevices(File file) throws SiteException;

	public Message executeCollectionProfileForDefaultActivationForAllDevices(String plName, String quality);

	public Message executeCollectionProfileForDefaultActivationForSpecificDevices(Hashtable targetDeviceMap);

	public Message executeCollectionProfile(Hashtable hashtable, ActivationReason activationReason, String plName, String taskName);

	public void executeCollectionProfileForViolation(Device device, ActivationReason activationReason, HashMap deviceDataByProfiles);

	public void executeCollectionProfileForADHocTask(String plName, CPHeader cpHeader, TempFile overDriveVariablesFile,
			TaskIdentifier taskId, Short priority, ActivationReason activationReason, String taskName, Message message);

	public void executeCollectionProfilesForTask(String plName, int devicesCount, TaskIdentifier taskId, Short priority,
			String taskName, String taskTypeString, Message message);

	/**
	 * Returns a raw Hashtable, so callers cast the values they read.
	 */
	public Hashtable executeCollectionProfileSync(Vector devicesHashable, ActivationReason activationReason, Message message,
			HashMap overDriveVarHashMap);

	public int getDeviceCount();
}
