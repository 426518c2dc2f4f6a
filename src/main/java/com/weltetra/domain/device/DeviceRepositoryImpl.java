package com.weltetra.domain.device;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.common.util.IDGenerator;
import com.weltetra.domain.collection.data.lastvalue.LastValueDB;
import com.weltetra.domain.collection.data.lastvalue.LastValueDBFactory;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.productline.AdvancedDeviceSettings;
import com.weltetra.domain.productline.MdlVer;
import com.weltetra.domain.productline.PLEntity;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * DeviceRepository implementation
 */
public class DeviceRepositoryImpl
	implements DeviceRepository, IClassHandler, Cloneable {

	/* Constants */
	private static final String c_DEVICE_LIST_FILE =
		"devices.xml";
	private static final String c_PTH_DEVICE_DB =
		"DeviceDB" + ISiteConstants.c_FILE_SEPERATOR;
	private static final int c_MAP_INIT_CAPACITY = 17;
	DeviceCache deviceCache;
	
	 /* Members */
	private String path;
	private Device curDevice = null;
	private boolean isValid = true;

    /**
     * Construct the Devices DB from the site data directory
     */
    DeviceRepositoryImpl(){
        // The site data path ends with a separator, and so does each PL directory. File names are
        // therefore appended directly.
        this.path = SiteManager.getPathForSiteData() + c_PTH_DEVICE_DB;
        deviceCache = new DeviceCache();
        buildMap();
    }

	/**
	 * Construct the Devices DB from XML file
	 * @param file - Source XML file
	 */
	DeviceRepositoryImpl(File file) throws Exception {
		deviceCache = new DeviceCache();
		JDocument doc = new JDocument(buildList(file));
		try
		{
			doc.read(this);
		} catch(SAXException se)
		{
		    String errMsg = "Failed to initialize DeviceDB class";
		    Logger.ERROR(errMsg, se);
			throw new Exception(errMsg, se);		    
		}
	}


	@Override
	public int getAllDevicesCount() {
		return deviceCache.getAllDevicesCount();
	}
	
	/**
	 * Set path for devices DB
	 * @param newPath - DB path
	 */
	protected void setPath(String newPath)
	{
		path = newPath;
	}
	
	/**
	 * IClassHandler implementation must define
	 */
	public void end(String name, boolean bFound) throws SAXException
	{
		// An error from the device's own end handling only marks the device invalid, so parsing
		// goes on with the rest of the list.
		try
        {
            curDevice.end(name, bFound);
        } catch (Exception ex)
        {
            isValid = false;
        }
	
		// At the device's closing tag, the device is cached only if no error was flagged while it
		// was read. Otherwise the flag is reset, so a bad device is dropped and the next one
		// starts out valid.
		if (name.equalsIgnoreCase(curDevice.getTagName()))
		{
			try {
			    if (isValid) {
			        deviceCache.addDevice(curDevice);
			    }
			    else
			        isValid = true;
			}
			catch (Exception ex)
			{
			    Object[] msgParams = new Object[2];
			    msgParams[1]= curDevice.getSN();
				msgParams[0]= curDevice.getName();
				Logger.ERROR("device with Unique ID: " +msgParams[1]+ " already exists in DB. Failed to save device named:" +msgParams[0], ex);
			} //catch
		} //name=
	}

	/**
	 * IClassHandler implementation must define
	 */
	public void endDoc()
	{	//Nothing todo
	}

	/**
	 * IClassHandler implementation must define
	 */
	public Object getSearchResult()
	{
		return curDevice;
	}

	/**
	 * IClassHandler implementation must define
	 */
	public String getTagName()
	{	//Last tag
		return "DeviceList";
	}

	/**
	 * IClassHandler implementation must define
	 */
	public void set(String name, String value) throws SAXException
	{
		// Values that arrive while there is no current device are ignored. A failing value marks
		// the current device invalid, and it is then dropped at its end tag.
		try {
			if (curDevice != null)
				curDevice.set(name, value);
		}
		catch (Exception ex)
		{
			Logger.ERROR("name:" +name+ " value: " +value, ex);
			isValid = false;
		} //catch
	}

	/**
	 * IClassHandler implementation must define
	 */
	public void start(String name) throws SAXException
	{
		// curDevice must already be non-null here, because its tag name is read. startDoc
		// guarantees this. Each device tag replaces it with a fresh Device.
		if (name.equalsIgnoreCase(curDevice.getTagName()))
			curDevice = new Device();

		curDevice.start(name);
	}

	/**
	 * IClassHandler implementation must define
	 */
    public void startDoc() throws SAXException {
        // A placeholder is created only on the first document. In buildMap, curDevice carries over
        // from one file to the next.
        if( curDevice == null ) curDevice = new Device();
    } //startDoc


	/**
	 * Read device data to String buffer
	 * @param file - Source XML file
	 * @return String buffer contained device data
	 */
	private String buildList(File file)
	{	//Create a temporary object that holds the XML document
		XMLBuilder builder = new XMLBuilder();
		SmartString buf = null;
		try
		{
		    buf = HandleFiles.readToSmartString(file);
		} catch (Exception ex)
		{
			Logger.ERROR("Failed to read the file: " + file.getPath(), ex);
			// Returns null when the file can't be read.
			return null;
		} //catch

		// Device files hold bare device nodes without a root. Wrapping them in DeviceList makes
		// one document, and its closing tag matches getTagName.
		builder.createDoc("DeviceList", null);
		builder.addNode(buf);
		builder.closeDoc();
	
		return builder.toString();
	} //buildList

	/**
	 * For node that should be read all together - originaly vars.
	 * IClassHandler implementation must define
	 */
	public void set(String name, Hashtable attrs) throws SAXException
	{
		// Same rule as the value setter: attribute errors mark the current device invalid and
		// don't stop the parse.
		try {
			if (curDevice != null)
				curDevice.set(name, attrs);
		}
		catch (Exception ex)
		{
			Logger.ERROR("name:" +name+ " " +ex.getMessage(), ex);
			isValid = false;
		} //catch
	} //set

	/**
	 * Get the devices list
	 * @return the devices list
	 */
	public List<Device> getAllDevices()
	{
		return deviceCache.getAllDevices();
	}
	
	/**
     * Get shallow clones of all devices
     * @return the list of cloned devices
     */
	public List<Device> getAllDevicesShallowCloned()
	{
		List<Device> resultList = new ArrayList<Device>();
		for(Device device : deviceCache.getAllDevices())
		{
			Device clDev = device.shallowClone();
			if(clDev != null)
				resultList.add(clDev);
		}
		return resultList;
	}
		
	@Override
	public List<DeviceSN> getAllSNsByAddresses(List<String> addressList)
			throws SiteException
	{
		// A null or empty list is rejected. A null search result, which happens only when the
		// cache holds no devices, is also rejected. A search with no matches returns an empty
		// list.
		if(addressList == null || addressList.size() <= 0 )
			throw new SiteException(false, "Failed to get SN list by Address list", IMessageConstants.c_MSG_SUB_LIST_UNKNOWN, new Object[1]);
		List<DeviceSN> snList = getSNsByAddress(addressList);
		if(snList == null)
			throw new SiteException(false, "Failed to get SN list by Address list", IMessageConstants.c_MSG_SUB_LIST_UNKNOWN, new Object[1]);
		return snList;
			
	}
	
	@Override
	public List<DeviceSN> getAllSNs()
	{
		return deviceCache.getSNsOfAllDevices();
	}
	
	/**
	 * Remove the device list directory of a product line
	 * @param i_PLID - product line ID
	 * @return true if the directory was deleted
	 */
	private boolean removePLEntry(String i_PLID)
	{
	    String pathToDelete =  path + encryptPL_Dir(i_PLID);
		boolean bDeleted = HandleFiles.deleteDir(pathToDelete);
		if(bDeleted)
			Logger.LOG("Device list of PL ID:"+i_PLID+" was deleted successfully.");
		else
			Logger.ERROR("Failed to delete device list of PL ID:"+i_PLID+'.');
		return bDeleted;
	}

	/**
	 * Add device to site
	 * @param newDevice - the device to add
	 * @throws SiteException if failed to add device
	 */
	public void addDevice(Device newDevice) throws SiteException
	{
		/* Two steps: 1. Add to Memory 2. Add to File System */
		boolean bSave = false;
		DeviceSN deviceSN = newDevice.get_sn();

		try
		{
			// A fresh GUID always replaces any id already on the device.
			newDevice.setId(IDGenerator.getInstance().generateGUID());
			// The device goes into the cache before anything is written. If the write returns
			// false, the device stays in memory and the failure is only logged.
			deviceCache.addDevice(newDevice);
			String strDevice = newDevice.toXmlForDB();
			if (strDevice != null)
			{
			    String dir =  path + encryptPL_Dir(newDevice.getPLEntity().get_ID());
			    HandleFiles.createDir(dir);
			    bSave = HandleFiles.writeToFile(dir + c_DEVICE_LIST_FILE, strDevice, true, true);
				if(bSave)
				{
			        updateLastUpdateDateOfDeviceAsCurrentDate();
					Logger.LOG("Device was saved successfully. Unique ID:"+deviceSN);
				}
				else
					Logger.ERROR("Unique ID:"+deviceSN.toString()+" Device was added but failed to save it");
			} //if
		} //try
		catch (Exception ex)
		{
		    // Any exception in the steps above, including one after the cache insert, surfaces as
		    // this SiteException. The cause is not attached.
		    Object[] params = {"Adding a new device"};
			throw new SiteException("Adding a new device failed", String.valueOf(700), params);
		}
	} // addDevice
	
	/**
	 * Update a device in site.
	 * @param newDevice - device that holds the updated data
	 * @throws SiteException if failed to update device
	 */
	public int updateDevice(Device newDevice, boolean isRestoreDefaultSettings) throws SiteException
	{
		Device deviceToUpdate = getDeviceBySN(newDevice.get_sn());
		if (deviceToUpdate == null)
			throw new SiteException(false, "Unknown Device", IMessageConstants.c_MSG_EDIT_UNKNOWN_DEV, new Object[]{newDevice.getName()});
		
		String prevIP = deviceToUpdate.getIP();
		String prevName = deviceToUpdate.getName();
		
		// The two update results are added, then tested as bits, so they must never set the same
		// bit. prevIP and prevName are taken before the update so the cache can move the device
		// off its old keys.
		int retCode = deviceToUpdate.update(newDevice);
		retCode += deviceToUpdate.updateAdvancedSettings(isRestoreDefaultSettings, newDevice.get_advancedSets());
		
		//Update iPs
		if((retCode & 2) != 0)
			updateIP(prevIP, deviceToUpdate);
		
		//Update Names
		if((retCode & 0x400) != 0)
			updateName(prevName, deviceToUpdate);
		
		// The whole device file of the PL is rewritten on every update, even if nothing changed.
		savePLDevices(deviceToUpdate.getPLEntity().get_ID());
		return retCode;
	} //updateDevice
	
	/**
	 * Build devices DB
	 */
	private void buildMap()
	{
		File[] 	fileList;
        String 	fullPath;
        String  logMsg;
        String  plID = "";

		fileList = HandleFiles.getFileList(path);
		if( fileList == null ) return;

		int length = fileList.length;
		for( int i=0; i < length; i++ )
		{	//for
			if( fileList[i] != null && fileList[i].isDirectory() )
			{
			    try
			    {
			        // Directory names are the hex form that encryptPL_Dir produces, so converting
			        // back gives the PL ID. It is used only in log messages.
			        plID = new String(HexUtils.convert(fileList[i].getName()));
			        fullPath = fileList[i].getPath() + ISiteConstants.c_FILE_SEPERATOR;

	                File file = new File(fullPath + c_DEVICE_LIST_FILE);
	                if( file.exists() ){
	                    JDocument doc = new JDocument(buildList(file));
	                    doc.read(this);
	                    // curDevice is the last device parsed, which may be one left over from an
	                    // earlier file. Its PL is used only to name the list in the log.
	                    String plName = curDevice != null? curDevice.getPLEntity().toStringNonXML() : plID;
	                    logMsg = "Device list was created for PL: " + plName + '.';
	                }
	                else
	                    logMsg = "No devices exist for PL ID: " + plID + '.';
	                Logger.LOG(logMsg);

			    }
			    catch(SAXException sx ){
                    Logger.ERROR("Failed to build DevicesDB for PL ID: " + plID + " - Invalid source.", sx);
                }
		        catch(Exception npx )
				{
					// Any other failure, including a null document from an unreadable file, skips
					// this PL, and the loop goes on with the next directory.
					Logger.ERROR("Failed to build DevicesDB for PL ID: " + plID + " - null file.");
				} //catch
			} //if
		} //for
	} //buildMap
	
	@Override
	public Device getClonedDevice(String i_deviceSN)
	{
	    try
	    {
	        DeviceSN devSN = new DeviceSN(i_deviceSN);
	        Device dev = deviceCache.getDeviceBySN(devSN);
	        return dev == null? null : new Device(dev);
	    }
	    catch(Exception ex)
	    {
	        Logger.ERROR("Failed to get cloned device ", ex);
	        return null;
	    }
	}
		
	/**
	 * Get list of device objects by product line ID
	 * @param plId - the PL ID
	 * @return list of Device objects, null if there are none
	 */
	public List<Device> getDevicesByPL(String plId)
	{		
	    List<Device> devices = null;
        if (plId != null)
        {
        	devices = deviceCache.getAllDevicesByPLID(plId);
        	// An empty list is turned into null, so callers need only test for null.
        	if (devices != null && devices.size() == 0)
        		devices = null;
        }
		return devices;
	}//getDevicesByPL
	
	
	/**
	 * Get list of device objects with IP address
	 * @param address - the IP address
	 * @return list of cloned Device objects
	 */
	public List<Device> getDevicesByAddress(String address)
	{
		List<Device> listByAddress = deviceCache.getDevicesByAddress(address);
		if (listByAddress == null)
			return null;
		List<Device> listCloned = new ArrayList<Device>(listByAddress.size());
		for (Device device : listByAddress)
		{
			// Callers get new Device objects built from the cached ones, not the cached instances
			// themselves.
			listCloned.add(new Device(device));
		}
		return listCloned;
	} //getDevicesByAddress
	
	/**
	 * Get list of devices by device name
	 * @param name - device name
	 * @return list of devices
	 */
	public List<Device> getDevicesByName(String name)
	{    
		List<Device> vecDevs = deviceCache.getDevicesByName(name);
		// Unlike getDevicesByAddress, this returns an empty list rather than null when nothing
		// matches.
		if (vecDevs == null)
			return new ArrayList<Device>();
		List<Device> listCloned = new ArrayList<Device>();
		for (Device device : vecDevs)
		{
			listCloned.add(new Device(device));
		}
		return listCloned;
	} //getDevicesByName
	
	/**
	 * Get list of SNs by PL ID
	 * @param plId - product line ID
	 * @return list of SNs
	 */
	public List<DeviceSN> getSNsByPL(String plId)
	{
		return deviceCache.getAllSNsByPLID(plId);
	}
	
	/**
	 * Get device by device SN
	 * @param devSN - device SN
	 * @return device instance - null if no device with that SN
	 */
    @Override
	public Device getDeviceBySN(DeviceSN devSN) {
		return deviceCache.getDeviceBySN(devSN);
	}

	@Override
	public Device getDeviceById(String id)
	{
		return deviceCache.getDeviceById(id);
	}

	/**
	 * Save all devices of product line ID in devices.xml file plID directory.
	 * @param plId - product line ID
	 * @return true if success otherwise false
	 */
    private boolean savePLDevices(String plId)
    {
        Logger.LOG("Try to save devices of PL, ID: " + plId);
        final boolean NO_LIST_TAGS              = false;
        final boolean NOT_EXTERNAL              = false;

        List<Device> devices = deviceCache.getAllDevicesByPLID(plId);
        boolean bRez;
        // When a PL has no devices left, its whole directory is deleted instead of writing an
        // empty list.
        if(devices == null || devices.size() == 0)
            bRez = removePLEntry(plId);
        else
        {
	        // Devices are written one per line with no DeviceList wrapper, because buildList adds
	        // the wrapper again when reading.
	        String xmlDevicesList = toXMLAllDevices(devices, NO_LIST_TAGS, NOT_EXTERNAL);
	        String pathToWrite =  path + encryptPL_Dir(plId) + c_DEVICE_LIST_FILE;
	        bRez = HandleFiles.writeToFile(pathToWrite, xmlDevicesList, false, false);
        }
        if(bRez)
        {
            updateLastUpdateDateOfDeviceAsCurrentDate();
            Logger.LOG("Device list of PL ID:" + plId + " was saved.");
        }
        else
        {
            Logger.ERROR("Failed to save device list of PL ID:" + plId + '.');
        }

        return bRez;
    }
    
    
    private String encryptPL_Dir(String plid)
    {
    	// The PL ID's bytes, in the platform default charset, are hex-encoded and a separator is
    	// appended. The result is used as the PL directory name under path. A null ID throws.
    	return HexUtils.convert(plid.getBytes()) + File.separatorChar;
    }

    /**
     * Check if device exists
     * @param deviceSN device SN
     * @return true if the device exists, otherwise - false
     */
    public boolean isDeviceExists(DeviceSN deviceSN) {
        return deviceCache.isDeviceExist(deviceSN);
    }

    /**
     * Check if IP address exists
     * @param strIP - IP address
     * @return true if the IP exists, otherwise - false
     */
    public boolean isIpExists(String strIP) {
    	List<Device> devices =  deviceCache.getDevicesByAddress(strIP);
    	return devices != null  && devices.size() > 0;
    }

    /**
     * Check if device name exists
     * @param name - device name
     * @return true if the name exists, otherwise - false
     */
    public boolean isNameExists(String name) {
    	List<Device> devices =  deviceCache.getDevicesByName(name);
    	return devices != null  && devices.size() > 0;
    }

    /**
     * Delete devices from DB.
     * @param deviceSNs - list of devices' SNs
     * @return list of devices that were deleted
     * @throws SiteException if failed to delete devices
     */
    public List<Device> deleteDevices(List<DeviceSN> deviceSNs)
             throws SiteException
    {
    	List<Device> result = new ArrayList<Device>();
    	Set<String> plListToSave = new HashSet<String>();
    	for (DeviceSN deviceSN : deviceSNs)
    	{
    		// Devices are removed from the cache first. A later save failure throws, but these
    		// removals stay.
    		Device dev = deviceCache.removeDevice(deviceSN);
    		if (dev != null)
    		{
	    		result.add(dev);
	    		String strPLID = dev.getPLEntity().get_ID();
	            plListToSave.add(strPLID);
	            resetVariables(dev);
	            LastValueDB lvdb = LastValueDBFactory.getDB(strPLID);
	            // Last values are keyed by PL ID and by the SN form that trunkPLID returns.
	            lvdb.deleteDevice(strPLID, deviceSN.trunkPLID());
    		}
    		else
    			Logger.LOG("Can't remove device from cache because it doesn't exist. SN=" + deviceSN);
    	}
    	
        // Each affected PL is saved once, however many of its devices were deleted. The first
        // failing save stops the loop.
        for(String plIDStr : plListToSave)
            if(!savePLDevices(plIDStr))
            {
                Object[] msgParams = {"Remove devices for product line ID: " + plIDStr};
                String msgID = IMessageConstants.c_MSG_SAVING_FAILURE;
                Logger.ERROR(msgID, msgParams);
                throw new SiteException("Failed to delete devices.", msgID, msgParams);
            }
    	
    	return result;
    }

    /**
     * Update devices IP addresses in the Devices DB if IP was changed
     * @param prevIP - IP before change
     * @param dev - device object that contains the updated IP
     * @throws SiteException  if failed to update the IP of device
     */
    private void updateIP(String prevIP, Device dev)
            throws SiteException
    {
        deviceCache.updateAddress(prevIP, dev);
    }

    /**
     * Update device name in the Devices DB.
     * @param prevName - the old device name.
     * @param dev - device object which contains the new name.
     * @throws SiteException  if failed to update name.
     */
    private void updateName(String prevName, Device dev)
            throws SiteException
    {
        deviceCache.updateName(prevName, dev);
    }

    /**
     * Update devices after update publication.
     * @param plSettings - new parameters of publication
     * @param listValidSN - list of changed devices
     * @param listInvalidSN - list of invalid devices
     * @param listDevs - output parameter - list of original devices before update
     * @return true if the arguments are valid, otherwise false
     */
    public boolean updateMdlVerChanges(PLSettings plSettings, List<String> listValidSN,
    		List<String> listInvalidSN, List<Device> listDevs)
    {
        if(plSettings == null || listValidSN == null || listInvalidSN == null)
           return false;
        List<Device> devices =  deviceCache.getAllDevicesByPLID(plSettings.getPLID());
        // The method returns true whenever the arguments are non-null, even if the PL has no
        // devices. The file is saved only when some device actually changed.
        if (devices != null)
        if(this.updateMdlVerChanges(devices, plSettings, listValidSN, listInvalidSN, listDevs))
        	savePLDevices(plSettings.getPLID());
        return true;
    	
    }

    /**
     * Update protocol settings of all devices for given product line
     * @param plSettings - new parameters or one of parameters is changed
     * @param plId - product line id to get all and only relevant devices
     * @return list of cloned devices taken before the update
     */
    public List<Device> updateProtocolSettingOfAllDevices(AdvancedDeviceSettings plSettings, String plId)
    {
    	List<Device> devices =  deviceCache.getAllDevicesByPLID(plId);
    	if (devices != null)
        	return updateProtocolSettingsOfDeviceMap(devices, plSettings); 
    	return new ArrayList<Device>(0);
    }
	
	public String getVariable(Device device, String variable)
	{
        // Variables live in a per-device file named by the hex form of the SN, inside the PL
        // directory. A missing file is created empty, and the call returns "" without reading it.
        String variableFilePath =  path + encryptPL_Dir(device.getPLEntity().get_ID()) + device.get_sn().toHex();
		DeviceVariables dv;
		try {
			dv = new DeviceVariables(variableFilePath, "r");
		} catch (FileNotFoundException e) {
	   		HandleFiles.createFile(variableFilePath, "", true);
			return "";
		}
		return dv.getVariable(variable);
	}
	
	public boolean setVariable(Device device, String variable, String  value)
	{
		DeviceVariables dv = null;
        String variableFilePath =  path + encryptPL_Dir(device.getPLEntity().get_ID()) + device.get_sn().toHex();
		
		try {
			dv = new DeviceVariables(variableFilePath, "rw");
		} catch (FileNotFoundException fileNotFoundExc) {
			// After creating the missing file, the open is tried once more. The method returns
			// false only if that second open also fails.
			HandleFiles.createFile(variableFilePath, "", true);
			// Open the newly created file
			try {
				dv = new DeviceVariables(variableFilePath, "rw");
			} catch (FileNotFoundException retryExc) {
				return false;
			}
		}
		
		return dv.setVariable(variable, value);
	}
	
	public boolean resetVariables(Device device)
	{
        String variableFilePath =  path + encryptPL_Dir(device.getPLEntity().get_ID()) + device.get_sn().toHex();
	    // Deleting the device's variable file clears all of its variables at once.
	    return HandleFiles.deleteFile(variableFilePath); 
	}

    private void updateLastUpdateDateOfDeviceAsCurrentDate() {
        SiteManager manager = SiteManagerFactory.getSiteManager();
        long currentTime = System.currentTimeMillis();
        long lastTime = manager.getLastUpdateDateOfDeviceList();
        // If the clock reads earlier than the stored time, the stored value is bumped by one
        // instead, so the timestamp never goes backwards. Example: stored 1000, clock 990, new
        // value 1001.
        if (currentTime < lastTime)
        	manager.setLastUpdateDateOfDeviceList(lastTime + 1);
        else
            manager.setLastUpdateDateOfDeviceList(currentTime);
    }

    /**
     * Get list of SNs by IP addresses
     * @param ipList - list of IP addresses
     * @return list of SNs
     * @throws SiteException if failed to get SNs by addresses
     */
    private List<DeviceSN> getSNsByAddress(List<String> ipList) throws SiteException
    {
        List<DeviceSN> allSNList = deviceCache.getSNsOfAllDevices();
        return getDeviceSNsFromMapOFDevicesByAddressList(allSNList, ipList); 
    }

    /**
     * Convert the list of devices to XML
     * @param devices - list of Device objects
     * @param bMakeList - if true the devices are wrapped in DeviceList tags, otherwise separated by new lines
     * @param bSnForExt - not used
     * @return XML string
     */
    private String toXMLAllDevices(List<Device> devices, boolean bMakeList, boolean bSnForExt)
    {
        XMLBuilder builder = new XMLBuilder();

        if(bMakeList)
            builder.createDoc("DeviceList", null);
        for (Device device : devices) 
        {
            builder.addNode(device.toXmlForDB());
            if(!bMakeList)
                builder.addNewLine();
        }
        if(bMakeList)
            builder.closeDoc();

        return builder.toString();
    } // toXMLAllDevices

    /*
     * Update list of devices after update publication.
     */
    private boolean updateMdlVerChanges(List<Device> i_vector, PLSettings i_plSets,
            List<String> listValidSN, List<String> listInvalidSN, List<Device> listDevs)
    {
        String devSN = null;
        MdlVer mdl = null;
        MdlVer ver = null;

        if(i_plSets == null) return false;

		Vector vecMdls = i_plSets.get_models();
		Vector vecVers = i_plSets.get_versions();
        // The model and version lists must both be present. Without them no device is touched.
        if(vecMdls == null || vecVers == null) return false;

        PLEntity ple = i_plSets.get_pl();
        try
        {
            boolean bInvalid    = true;
            boolean bChanges    = false;
            boolean bAdvChanged;

            for(Device curDevice : i_vector)
            {
                if (!curDevice.getPLEntity().equals(ple))
                {
	            	curDevice.set_pl(ple);
	            	bChanges = true;
                }
                
                // This copy is added to listDevs after the PL entity is replaced but before the
                // advanced settings, the invalid flag and the model and version names change.
                listDevs.add(new Device(curDevice));	//Recover point. Cloned before the device is changed
                bAdvChanged = adjustParamsToNewPL(curDevice, i_plSets);
                bChanges = (bChanges || bAdvChanged);

                devSN = curDevice.getSN();
                mdl = curDevice.get_model();
                ver = curDevice.get_version();

                // Matching uses MdlVer equality. The names are then compared separately, so a
                // model with the same identity but a renamed entry still counts as a change.
                if(vecMdls.contains(mdl) && vecVers.contains(ver))
                    bInvalid = false;

                /* compare between previous attribute invalid to the current invalid.
                   If are different then get convert the new invalid. */
                if(curDevice.is_invalid() != bInvalid)
                {
                    curDevice.set_invalid(bInvalid);
                    bChanges = true;

                    if(bInvalid)
                        listInvalidSN.add(devSN);
                    else
                        listValidSN.add(devSN);
                } // if

                /* Update names of models and versions */
                String mdlName = mdl.get_name();
                String verName = ver.get_name();

                // Names are copied into the device's own MdlVer objects, taken from the matching
                // entries of the product line.
                int idx = vecMdls.indexOf(mdl);
                if (idx != -1)
                {
	                MdlVer temp = (MdlVer) vecMdls.get(idx);
	                if (!temp.get_name().equals(mdlName))
	                {
	                	bChanges = true;
	                	mdl.setName(temp.get_name());
	                }
                }

                idx = vecVers.indexOf(ver);
                if (idx != -1)
                {
	                MdlVer temp = (MdlVer) vecVers.get(idx);
	                if (!temp.get_name().equals(verName))
	                {
	                	bChanges = true;
	                	ver.setName(temp.get_name());
	                }
                }

                // bInvalid starts true for each device and becomes false only when both its model
                // and its version are in the product line lists.
                bInvalid = true;  //preparing local attribute to the next device iteration
            } //for

            return bChanges;

        } // try
        catch(Exception ex)
        {
            String mdlN = null;
            String verN = null;
            if (mdl != null)
            	mdlN = mdl.get_name();
            if (ver != null)
            	verN = ver.get_name();
            
            String err = "Device Unique ID=" + devSN +" ModelID=" + mdlN + " versionID=" + verN;
            Logger.ERROR(err);
            return false;
        } // catch
    } // updateMdlVerChanges


    /* Adjust the device's advanced settings to the new product line settings */

    private boolean adjustParamsToNewPL(Device i_dev, PLSettings i_pls)
    {
        boolean bRez = false;
        try
        {
            AdvancedDeviceSettings devSets = i_dev.get_advancedSets();

            if(devSets != null)
            {
                bRez = devSets.adjustToPLChange(i_pls);
                if(bRez) Logger.LOG("Login parameters were updated for device: '" + i_dev.getName() + "'.");
            } //if
            return bRez;
        } catch(Exception ex)
        {
            Logger.ERROR("Failed to delete profile params from device: " + i_dev.getName() + '.', ex);
            return false;
        }
    } // adjustParamsToNewPL


    /**
     * Update the protocol settings of all devices that are matched to the given product line
     * @param devices - list of devices to update their protocol settings
     * @param i_pls - Advanced Settings Object
     */
    private synchronized List<Device>  updateProtocolSettingsOfDeviceMap(List<Device> devices,
                                            AdvancedDeviceSettings i_pls)
    {
    	// Each device is copied before it is adjusted, and the copies are returned as the state
    	// before the update. If an exception occurs, the list holds copies only up to the failing
    	// device.
    	List<Device> resultList = new ArrayList<Device>(devices.size());
        List<String> listUp;  //list of devices that were updated
    	try
    	{
    		listUp = new ArrayList<String>(c_MAP_INIT_CAPACITY);

            for (Device curDevice : devices)
            {
            	resultList.add(new Device(curDevice));
                AdvancedDeviceSettings devSets = curDevice.get_advancedSets();

	            if (devSets != null)
	            	if (devSets.adjustToPLChange(i_pls))
	            		listUp.add(curDevice.getName());

            }//for
            
            if (!listUp.isEmpty())
                Logger.LOG("The following devices were updated: " +listUp.toString());
    	}
	    catch (Exception ex)
	    {
	        Logger.ERROR("Failed to update protocol settings", ex);
	    }
    	return resultList;
    }


    /*
     * Search IP addresses among the devices of the given SNs.
     */

    private synchronized List<DeviceSN> getDeviceSNsFromMapOFDevicesByAddressList(List<DeviceSN> snList, List<String> addressList)
            throws SiteException
    {
        // The result stays null only when snList is empty. This lets the caller tell "no devices"
        // from "no matches".
        List<DeviceSN> resultList  = null;  //if IP's are unknown
        if(snList.size() > 0)
        {
            resultList = new ArrayList<DeviceSN>(c_MAP_INIT_CAPACITY);
            for (DeviceSN deviceSN : snList)
            {
            	Device device = deviceCache.getDeviceBySN(deviceSN);
                if(device != null && addressList.contains(device.getIP()))
                	resultList.add(deviceSN);
            }
        }

        return resultList;
    }//getDeviceSNsFromMapOFDevicesByAddressList

}
