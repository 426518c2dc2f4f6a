package com.weltetra.domain.device;

import com.weltetra.common.SiteException;
import com.weltetra.domain.productline.AdvancedDeviceSettings;
import com.weltetra.domain.productline.PLSettings;

import java.util.List;

/**
 * Storage of Device objects. The instance comes from DeviceRepositoryFactory, which creates one
 * DeviceRepositoryImpl.
 */
public interface DeviceRepository {

	public void addDevice(Device device) throws SiteException;

	public int updateDevice(Device newDevice, boolean isRestoreDefaultSettings) throws SiteException;

	public List<Device> deleteDevices(List<DeviceSN> deviceSNs) throws SiteException;

	public List<Device> updateProtocolSettingOfAllDevices(AdvancedDeviceSettings devProtSett, String plId);

	public boolean updateMdlVerChanges(PLSettings plSettings, List<String> listValidSN, List<String> listInvalidSN, List<Device> devices);

	public int getAllDevicesCount();

	/**
	 * Returns a list of shallow clones of all devices.
	 *
	 */
	public List<Device> getAllDevicesShallowCloned();

	/**
	 * Unlike getAllDevicesShallowCloned and getClonedDevice, nothing here promises copies. Changes
	 * to the returned devices may reach stored state.
	 */
	public List<Device> getAllDevices();

	public List<DeviceSN> getAllSNsByAddresses(List<String> ips) throws SiteException;

	/**
	 * Returns the serial numbers of all devices.
	 *
	 */
	public List<DeviceSN> getAllSNs();

	/**
	 * returns a clone of the current device with given ID.
	 *
	 * @param id
	 *            The id of the device to clone.
	 * @return the device with the given id.
	 */
	public Device getClonedDevice(String id);

	public List<Device> getDevicesByPL(String plId);

	public List<Device> getDevicesByAddress(String address);

	public List<Device> getDevicesByName(String name);

	public List<DeviceSN> getSNsByPL(String plId);

	public Device getDeviceBySN(DeviceSN deviceSN);

	public Device getDeviceById(String deviceId);

	/**
	 * Takes a DeviceSN, while DeviceFacade.isDeviceExists takes the serial number as a string.
	 */
	public boolean isDeviceExists(DeviceSN deviceSN);

	public boolean isIpExists(String ip);

	public boolean isNameExists(String name);

	public String getVariable(Device currentDevice, String key);

	public boolean setVariable(Device currentDevice, String variable, String value);

	public boolean resetVariables(Device currentDevice);
}
