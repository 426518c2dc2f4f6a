/*
 * Keeps every loaded device in memory under five maps: by serial number, by ID, by product line ID
 * then serial number, and in lists by address and by name. addDevice and removeDevice update all
 * five together. When a device's address or name changes, the caller must pass the old value to
 * updateAddress or updateName so the index lists follow. The getAll methods return new lists,
 * while address and name lookups return the live index lists.
 */
package com.weltetra.domain.device;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.domain.productline.PLEntity;
import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DeviceCache contains and arranges all the devices in memory.
 */
class DeviceCache {
    /**
     * Initial size for plMap and for each per-product-line map.
     */
    static final int MAP_INIT_CAPACITY = 17;
    /**
     * Initial size of each address or name list; several devices can share an address or name.
     */
    private static final int DEVICES_PER_INDEX = 3;

    Map<DeviceSN, Device> snMap;
    Map<String, Device> idMap;
    Map<String, Map<DeviceSN, Device>> plMap = new HashMap<String, Map<DeviceSN, Device>>(MAP_INIT_CAPACITY);
    Map<String, List<Device>> addressIndex;
    Map<String, List<Device>> nameIndex;

    DeviceCache() {
        snMap = new HashMap<DeviceSN, Device>(51);
        idMap = new HashMap<String, Device>(51);
        addressIndex = new HashMap<String, List<Device>>(51);
        nameIndex = new HashMap<String, List<Device>>(51);
    }

    /**
     * A device with an SN or ID already present replaces the earlier entry in those maps, but the
     * address and name lists gain a second entry.
     */
    void addDevice(Device device) throws SiteException {
        snMap.put(device.get_sn(), device);
        idMap.put(device.get_id(), device);
        addDeviceToPLMap(device);
        addDeviceToIndexMap(addressIndex, device.getAddress(), device);
        addDeviceToIndexMap(nameIndex, device.getName(), device);
    }

    /**
     * An unknown SN makes snMap.remove return null; the next line then throws, which is logged,
     * and null is returned. The index lists are searched under the device's current address and
     * name, so those must still match the values it was indexed under.
     */
    Device removeDevice(DeviceSN deviceSN) throws SiteException {
        Device deletedDevice = null;

        try {
            deletedDevice = snMap.remove(deviceSN);
            idMap.remove(deletedDevice.get_id());
            removeDeviceFromPLMap(deletedDevice);
            removeDeviceFromIndex(addressIndex, deletedDevice.getAddress(), deletedDevice);
            removeDeviceFromIndex(nameIndex, deletedDevice.getName(), deletedDevice);
        } catch(Exception e) {
            Logger.ERROR("Failed to remove Device which may have been updated: " + deviceSN, e);
        }

        return deletedDevice;
    }



    /**
     * Returns null for a product line with no devices, whereas getAllSNsByPLID returns an empty
     * list.
     */
    List<Device> getAllDevicesByPLID(String plId) {
        Map<DeviceSN, Device> plDevices = plMap.get(plId);
        if (plDevices != null) {
            return new ArrayList<Device>(plDevices.values());
        }
        return null;
    }

    List<DeviceSN> getAllSNsByPLID(String plId) {
        Map<DeviceSN, Device> plDevices = plMap.get(plId);
        if (plDevices != null) {
            return new ArrayList<DeviceSN>(plDevices.keySet());
        }
        return new ArrayList<DeviceSN>();
    }

    int getDeviceCountOfPL(String plId) {

        Map<DeviceSN, Device> map =  plMap.get(plId);
        return ((map != null) ? map.size() : 0);
    }

    List<String> getAllPLIDs() {
        return new ArrayList<String>(plMap.keySet());
    }

    int getAllDevicesCount()
    {
        return snMap.size();
    }

    List<Device> getAllDevices() {
        return new ArrayList<Device>(snMap.values());
    }

    Device getDeviceBySN(DeviceSN deviceSN) {
        return snMap.get(deviceSN);
    }

    Device getDeviceById(String id) {
        return idMap.get(id);
    }

    /**
     * Returns the live list, or null when no device has this address; changing the list changes
     * the index.
     */
    List<Device> getDevicesByAddress(String address) {
        return addressIndex.get(address);
    }

    List<Device> getDevicesByName(String name) {
        return nameIndex.get(name);
    }

    /**
     * keySet never returns null, so this always returns a new list.
     */
    List<DeviceSN> getSNsOfAllDevices() {
        Set<DeviceSN> allIDs = snMap.keySet();
        List<DeviceSN> ListIDs = null;
        if (allIDs != null) {
            return new ArrayList<DeviceSN>(allIDs);
        } else {
            return ListIDs;
        }
    }

    boolean isDeviceExist(DeviceSN deviceSN) { return snMap.containsKey(deviceSN); }

    void updateAddress(String prevAddress, Device dev) throws SiteException {
        updateIndex(addressIndex, prevAddress, dev.getAddress(), dev);
    }

    void updateName(String prevName, Device dev) throws SiteException {
        updateIndex(nameIndex, prevName, dev.getName(), dev);
    }

    /**
     * Each product line's map is created on first use, and the product line is a required part of
     * any cached device.
     */
    private void addDeviceToPLMap(Device dev) throws SiteException {
        if(dev == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }
        PLEntity ple = dev.getPLEntity();
        if (ple != null) {
            String plID = ple.get_ID();
            Map<DeviceSN, Device> dMap = plMap.get(plID);
            if (dMap == null) {
                dMap = new Hashtable<DeviceSN, Device>(MAP_INIT_CAPACITY);
                plMap.put(plID, dMap);
            }
            dMap.put(dev.get_sn(), dev);
        } else {
            throw new SiteException("Cannot add device because it contains no Product Line definition.");
        }
    }

    // generic form of add dev to either IP or Name indexing maps
    private void addDeviceToIndexMap(Map<String, List<Device>> indexMap, String index, Device dev)
            throws SiteException {
        // A null index is allowed as a key, so devices without a name are grouped under null.
        if (dev != null)
        {
            List<Device> deviceList = indexMap.get(index);
            if (deviceList == null) {
                deviceList = new ArrayList<Device>(DEVICES_PER_INDEX);
                indexMap.put(index, deviceList);
            }
            deviceList.add(dev);
        }
        else {
            throw new SiteException("Failed add device", IMessageConstants.c_MSG_INVALID_DEV, new Object[]{"Unknown", "Unknown", Integer.valueOf(4)});
        }
    }

    /**
     * Removes the product line key once its last device is gone, so getAllPLIDs lists only lines
     * that still have devices.
     */
    private void removeDeviceFromPLMap(Device dev) {
        if(dev != null) {
            PLEntity ple = dev.getPLEntity();
            if (ple != null) {
                String plID = ple.get_ID();
                Map<DeviceSN, Device> dm = plMap.get(plID);
                if (dm != null) {
                    dm.remove(dev.get_sn());
                }
                if (dm == null || dm.size() == 0) {
                    plMap.remove(plID);
                }
            }
        }
    }

    /**
     * List.remove uses equals, which Device does not override, so only this exact instance is
     * removed.
     */
    private void removeDeviceFromIndex(Map<String, List<Device>> indexMap, String index, Device dev) {
        List<Device> devices = indexMap.get(index);
        if (devices != null) {
            devices.remove(dev);
        }
        if (devices == null || devices.isEmpty()) {
            indexMap.remove(index);
        }
    }

    private void updateIndex(Map<String, List<Device>> indexMap, String prevIndex, String newIndex, Device dev)
            throws SiteException {
        // With a null previous value nothing changes, so a device indexed under a null name is not
        // moved to its new name here.
        if (dev != null && prevIndex != null)
        {
            List<Device> vecDevs = indexMap.get(prevIndex);
            if (vecDevs != null) {
                vecDevs.remove(dev);
            }
            if ((vecDevs == null) || vecDevs.isEmpty()) {
                indexMap.remove(prevIndex);
            }
            addDeviceToIndexMap(indexMap, newIndex, dev);
        }
    }

}
