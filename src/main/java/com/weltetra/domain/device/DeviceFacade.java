/*
 * Declares the device operations offered to callers: adding, updating, importing and deleting
 * devices, looking them up by serial number, id, address or product line, reading and setting
 * per-device variables, running collection profiles for activations, tasks and violations, sending
 * the device list and discovering devices. DeviceFacadeFactory hands out one initialized
 * DeviceFacadeImpl as the implementation.
 */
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

	public void deleteByPL(String plId) throws SiteException;

	/**
	 * Takes device keys in a Hashtable, while DeviceRepository.deleteDevices takes a List of
	 * DeviceSN and returns the deleted devices.
	 */
	public Message deleteDevices(Hashtable deviceMap);

	public List<Device> getAllDevices();

	/**
	 * Takes a Hashtable where DeviceRepository.getAllSNsByAddresses takes a List of address
	 * strings.
	 */
	public List<DeviceSN> getAllSNsByAddresses(Hashtable deviceMap) throws SiteException;

	public List<Device> getDevicesByAddress(String ip);

	/**
	 * DeviceRepository documents its method of the same name as returning shallow clones of all
	 * devices.
	 */
	@Deprecated
	public List<Device> getAllDevicesShallowCloned();

	/**
	 * Returns nothing, while the DeviceRepository method of the same name returns a List of
	 * Device.
	 */
	public void updateProtocolSettingOfAllDevices(AdvancedDeviceSettings advDevSettings, String plId);

	public void sendDeviceList();

	public void sendDeviceList(String serviceCenterId);

	public Message updateDevice(Hashtable infoToUpdate) throws SiteException;

	/**
	 * Takes oldGatewayMask, unlike DeviceRepository.updateMdlVerChanges, which takes a List of
	 * Device instead.
	 */
	public boolean updateMdlVerChanges(PLSettings plSettings, List<String> validSNs, List<String> invalidSNs, short oldGatewayMask);

	public void executeCollectionProfileForImport(CPHeader cpHeader, int modelID, int versionID, Vector deviceSNsForUpdate,
			Hashtable reasonAndSNs, CPHeader oldCPHeader);

	/**
	 * DeviceRepository documents getClonedDevice as returning a clone of the device with the given
	 * id.
	 */
	@Deprecated
	public Device getClonedDevice(String id);

	public List<DeviceSN> getAllSNs();

	public Device getDevice(DeviceSN sn);

	public List<Device> getDevicesBySNs(List<DeviceSN> sns);

	public Device getDeviceById(String id);

	public List<DeviceSN> getAllSNsByPL(String plId);

	public boolean isDeviceExists(String deviceId);

	public String getVariable(Device device, String key);

	public boolean resetVariables(Device device);

	public boolean setVariable(Device device, String key, String value);

	public void importDevices(File file) throws SiteException;

	public Message executeCollectionProfileForDefaultActivationForAllDevices(String originatorName, String originatorType);

	public Message executeCollectionProfileForDefaultActivationForSpecificDevices(Hashtable targetDeviceMap);

	public Message executeCollectionProfile(Hashtable hashtable, ActivationReason activationReason, String originatorName, String originatorType);

	public void executeCollectionProfileForViolation(Device device, ActivationReason activationReason, HashMap deviceDataByProfiles);

	public void executeCollectionProfileForADHocTask(String deviceSnStr, CPHeader cpHeader, TempFile cpFile,
			TaskIdentifier taskId, Short taskType, ActivationReason activationReason, String userOriginator, Message message);

	public void executeCollectionProfilesForTask(String deviceSnStr, int cpId, TaskIdentifier taskId, Short taskType,
			String cpName, String userOriginator, Message message);

	public Hashtable executeCollectionProfileSync(Vector devicesHashable, ActivationReason activationReason, Message message,
			HashMap additionalData);

	/**
	 * DeviceRepository offers the count as getAllDevicesCount.
	 */
	public int getDeviceCount();
}
