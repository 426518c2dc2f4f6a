package com.weltetra.domain.device;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.execution.ActiveCollectionDBFactory;
import com.weltetra.domain.collection.execution.CollectionExecution;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.productline.AdvancedDeviceSettings;
import com.weltetra.domain.productline.InvalidPLSettingsException;
import com.weltetra.domain.productline.OPCPLSettings;
import com.weltetra.domain.productline.PLEntity;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.domain.productline.collectionprofile.CPHeader;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDBFactory;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.listener.DeviceGateway;
import com.weltetra.protocol.opc.OPCService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import zenmeren.SiteRef;

/** Implementation of {@link DeviceFacade}*/
public class DeviceFacadeImpl implements DeviceFacade {		
	
	private DeviceRepository deviceRepository;
	private DeviceService deviceService;
	/**
	 * ReentrantReadWriteLock lets the write holder take the lock again, as deleteDevicesByIP does
	 * when called from addByIPState. It also lets the write holder take the read lock. A thread
	 * that holds only the read lock must not call a write-locking method, because the lock cannot
	 * be upgraded and the thread would block itself.
	 */
	private ReentrantReadWriteLock tableLock; // lock for use on the devicesDB

	// Constructors
	// ============
	
	DeviceFacadeImpl(){
		this.deviceRepository = DeviceRepositoryFactory.getDeviceRepository();
		this.deviceService = DeviceService.getInstance();
		// The service is shared, and it is given this facade's repository so both work on the same
		// device table.
		deviceService.setDevicesDB(deviceRepository);
		tableLock = new ReentrantReadWriteLock();		
	}

	// Public Methods
	// ==============

	private Message addDevice(Device device, Boolean notSendDeviceList) throws SiteException {
		Hashtable params = deviceService.prepareParamsToAddDevice(device, notSendDeviceList);
		return addDevice(params);
	}


	public Message addDevice(Hashtable params) throws SiteException {
	    SiteManagerFactory.getSiteManager().checkLicenseLimit(false);

		String loginName = (String)params.get("LoginName");
		String localeId = SiteRef.getLocaleId(loginName);
		
		// Extract the OPC property configuration file
		TempFile opcConfigurationFile = (TempFile)params.get("OPCPropertyConfigurationFile");
		
		// Remove the OPC property configuration file from the params before creating the device
		params.remove("OPCPropertyConfigurationFile");
		
		// Create the device to be added
		Device newDevice = deviceService.createNewDevice(params);

		PLSettings plSettings = ProductLinesDBFactory.createProductLinesDB().getPLSettings(newDevice.getPLEntity());
		// Must be read before the next call, which may fill in the serial number and would
		// otherwise make every device look manually numbered.
		boolean isAutomaticSNSelected = newDevice.get_sn() == null;
		String returnCode = deviceService.updateDeviceWithAutomaticSerialNumber(newDevice, plSettings, isAutomaticSNSelected);		

		// In case OPC is enabled validate the OPC settings of the new device
		String opcDeviceURI = "OPCDeviceURI";
		OPCPLSettings opc = plSettings.get_opc();
		// The OPC URI is required only when the PL enables OPC. Otherwise the parameter is not
		// checked.
		if (opc != null && opc.isEnabled()){
			if (params.get(opcDeviceURI) == null) {
				throw new SiteException("Missing OPC parameters", IMessageConstants.c_MSG_ID_OPC_MISSING_PARAMETERS, new Object[] { opcDeviceURI });
			}	
			deviceService.validateOPCSettings(newDevice, plSettings);
		}

		boolean isDeviceRestored = false;
		Device addedDevice = null; // device created as a response for this method
		// Lock the devices so that there will be no 2 concurrent writes
		tableWriteLock();
		try {
		    // Checked again under the write lock, because another add may have passed the unlocked
		    // check at the top before this thread got the lock.
		    SiteManagerFactory.getSiteManager().checkLicenseLimit(false);
		    
			deviceService.validateNameAndAddressUniquenessForAddAction(newDevice);

			// Validate device ID (throw exception in case device already exists)
			if (deviceRepository.getDeviceBySN(newDevice.get_sn()) != null)
				throw new SiteException(false, "Not unique ID", IMessageConstants.c_MSG_ADD_AMBIGUOUS, new Object[] { newDevice.getName(), newDevice.get_sn() });

			//check the device collections details (used for restore purposes) 
			if (deviceService.isDeviceCollectionsExist(newDevice)){
				isDeviceRestored = true;				
			}

			// add property configuration to db
			OPCService.getInstance().writePropertyConfigurationToDB(newDevice.get_sn().toString(), opcConfigurationFile);

			// Add the device to the DB
			String ipStat = deviceService.validateIPStat((String) params.get("IPStat"), newDevice.getSource());
			addedDevice = addByIPState(newDevice, params, ipStat);
		} catch (InvalidPLSettingsException e) {
			//add the name of newly added device to the error message 
			e.appendMessageToStart(new Message(false, IMessageConstants.c_MSG_ADD_SUCCESS_GENERAL, new Object[] {newDevice.getName()}));
			//rethrow the exception
			throw e;
		} finally {
			tableWriteUnlock();
		}		

		return deviceService.prepareMessageForAddDeviceInitiator(addedDevice, returnCode, isDeviceRestored, isAutomaticSNSelected, plSettings.isAutoSerial(), localeId);
	}

	public Message updateDevice(Hashtable params) throws SiteException { 
	    SiteManagerFactory.getSiteManager().checkLicenseLimit(true);

		// Create the requested device
		Device newDevice = deviceService.createNewDevice(params);
	    
		PLSettings plSettings = ProductLinesDBFactory.createProductLinesDB().getPLSettings(newDevice.getPLEntity());
		// Devices of source 1 are checked for an automatic SN
		if (newDevice.getSource() == 1) {
			boolean isAutomaticSNSelected = newDevice.get_sn() == null;
			deviceService.updateDeviceWithAutomaticSerialNumber(newDevice, plSettings, isAutomaticSNSelected);
		}

		// In case OPC is enabled validate the OPC settings of the new device
		OPCPLSettings opc = plSettings.get_opc();
		if (opc != null && opc.isEnabled()){
			deviceService.validateOPCSettings(newDevice, plSettings);
		}

		// Lock the devices so that there will be no 2 concurrent writes
		tableWriteLock();        	    
		try {
		    SiteManagerFactory.getSiteManager().checkLicenseLimit(true);
		    
			// Validate that the device exists
			Device deviceToUpgrade = deviceRepository.getDeviceBySN(newDevice.get_sn());

			// Update never creates a device. An unknown SN fails with "56".
			if(deviceToUpgrade == null)
				throw new SiteException(false, "Unknown Device", IMessageConstants.c_MSG_EDIT_UNKNOWN_DEV, new Object[]{newDevice.getName()});
			deviceService.validateNameAndAddressUniquenessForUpdate(newDevice, deviceToUpgrade);

			// Update existing device
			return getIPStateAndUpdateDevice(deviceToUpgrade, newDevice, params);
		}
		finally {
			tableWriteUnlock();
		}
	}

	public List<Device> getDevicesByAddress(String i_devAddress) {
		return deviceRepository.getDevicesByAddress(i_devAddress);
	}

	public void deleteAllDevices(){
		// The SN list is read before the write lock is taken. A failed deletion is only logged,
		// and the device list is still sent.
		List<DeviceSN> allSNs = deviceRepository.getAllSNs();
		try{
			tableWriteLock();
			deleteDevices(allSNs, false, null, null);
		}catch(SiteException sx){
			Logger.ERROR("Problem occured while trying to delete all devices", sx);
		}finally{
			tableWriteUnlock();
		}
		sendDeviceList();
	}

	public Message discover() {
		DeviceDiscoveryManager discMgr = DeviceDiscoveryManager.getInstance();

		return discMgr.discover();
	}

	public void deleteByPL(String i_plid) throws SiteException {
		Logger.LOG("Delete Devices by PL " + i_plid);
		int deletedDeviceCounter = 0;
		List<DeviceSN> devSNs = null;
		// Lock the devices so that there will be no 2 concurrent writes
		tableWriteLock();
		boolean hasDevices = false;
		try 
		{
			devSNs = deviceRepository.getSNsByPL(i_plid); // obtain the device candidates for deletion
			hasDevices = devSNs != null && !devSNs.isEmpty();
			if( hasDevices ){
				List<Device> deletedList = deleteDevices(devSNs, false, null, null);
				deletedDeviceCounter = deletedList.size();
			}else
				Logger.LOG("No device candidates for deletion were found while deleting Product Line with ID: " + i_plid);			
		}finally{
			// Unlock the device table 
			tableWriteUnlock();
		}

		// Sent even when only some devices were deleted. The shortfall is reported afterwards as
		// "51".
		sendDeviceList();

		if( hasDevices ){
			// devSNs is non-null here because hasDevices guarantees it.
			if( deletedDeviceCounter != devSNs.size() ){
				Object [] params = { i_plid };					
				throw new SiteException(false, "", IMessageConstants.c_MSG_DEVICE_NOT_ALL_DEVICES_DELETED, params);						
			}else
				Logger.LOG("All device for Product Line: " + i_plid + " were deleted successfully.");
		}	
	}
	
	void init() throws SiteException {
        if (deviceRepository != null) {
            activateGateway();

            int MAXDevices = SiteManagerFactory.getSiteManager().getMaxDevices();
            // Exceeding the limit only logs and raises an alarm. Initialization still completes.
            if (deviceRepository.getAllDevicesCount() > MAXDevices) {
                Object[] objs = { Integer.toString(MAXDevices) };
                String sErrCode = "59";

                Logger.ERROR(sErrCode, objs);

                HashMap alarmParams = null;
                alarmParams = new HashMap(1);
                CorrelationHandler.getInstance().handleSystemAlarm(2097167, true, alarmParams);
            }

            this.deviceService = DeviceService.getInstance();
        } else {
            String strMsg = "Failed to initialize Devices DB.";
            Object[] msgParams = { "Devices" };

            Logger.ERROR(IMessageConstants.c_MSG_FACTORY_FAILURE, msgParams);
            // With no repository, init fails with "701" and no gateways are activated.
            throw new SiteException(false, strMsg, IMessageConstants.c_MSG_FACTORY_FAILURE, msgParams);
        }
	}

	public Message deleteDevices(Hashtable params) {
		String tmp = (String) params.get("Src");

		// Src "1" routes to the address or external-SN deletion path instead of the SN list in
		// params.
		if (tmp != null && tmp.equals(String.valueOf(1)))
			return deleteDeviceExt(params);

		Message msg = new Message();
		Object [] msgParams = { "", "", "", IDeviceConstants.c_MSG_CHOICE_SN, "" };
		List<String> successMsgList = new ArrayList<String>();
		List<String> failureMsgList = new ArrayList<String>();
		try {
			List<DeviceSN> deviceSNList = deviceService.extractDeviceSNsFromHashTable(params);
			int deleteCandidateCounter = deviceSNList.size();
			int successfulDeletionCounter = 0;
			// A separate copy is passed for deletion, because deviceSNList is trimmed below to
			// leave only the SNs that were not deleted.
			List<DeviceSN> allSNs = new ArrayList<DeviceSN>(deviceSNList);
			List<Device> deletedDevices;
			try{
				tableWriteLock();
				deletedDevices = deleteDevices(allSNs, true, (String)params.get("LoginName"), "Local");
			}finally {
				tableWriteUnlock();
			}
			sendDeviceList();
			
			//gather success and failure messages
			for (Device device : deletedDevices) {
				DeviceSN deviceSN = device.get_sn();
				successMsgList.add("Device unique id: " + deviceSN.toString());
				// Removal relies on DeviceSN equality. Whatever remains in deviceSNList afterwards
				// is reported as a failure.
				deviceSNList.remove(deviceSN);
			}
			
			for (DeviceSN deviceSN : deviceSNList) {
				failureMsgList.add("Device unique id: " + deviceSN.toString());
			}
			
			successfulDeletionCounter = deletedDevices.size();
			
			//create the message
			if (successfulDeletionCounter == deleteCandidateCounter) {//all devices were successfully deleted
				msg = new Message(true, IMessageConstants.c_MSG_REMOVE_SUCCESS_1, new Object[] { StringUtils.collectionToDelimitedString(successMsgList, ",_RM_NEW_LINE_") });
			}else if (successfulDeletionCounter == 0) { //none of devices were deleted
				msg = new Message(true, IMessageConstants.c_MSG_REMOVE_UNKNOWN, new Object[] { StringUtils.collectionToDelimitedString(failureMsgList, ",_RM_NEW_LINE_") });
			}else { // some of the devices were deleted
				msg = new Message(true, IMessageConstants.c_MSG_REMOVE_UNKNOWN, new Object[] { StringUtils.collectionToDelimitedString(failureMsgList, ",_RM_NEW_LINE_") });
				Message secondMsg = new Message(true, IMessageConstants.c_MSG_REMOVE_SUCCESS_1, new Object[] { StringUtils.collectionToDelimitedString(successMsgList, ",_RM_NEW_LINE_") });
				msg.appendMessage(secondMsg);
			}
			
		} catch (Exception sx) {
			Logger.ERROR(IMessageConstants.c_MSG_REMOVE_UNKNOWN, msgParams);
			msg.setMessage(false, IMessageConstants.c_MSG_REMOVE_UNKNOWN, msgParams);
		}

		return msg;
	}

	public List<Device> getAllDevices() {
		return deviceRepository.getAllDevices();
	}

	public List<DeviceSN> getAllSNsByAddresses(Hashtable deviceIPs) throws SiteException {
		String IP_KEY = "IP";

		Set<String> keys = deviceIPs.keySet();

		List<String> keyList = new ArrayList<String>(keys);
		List<String> addressList = new ArrayList<String>();
		for(String key: keyList) {
			// Only keys beginning with "IP", such as "IP1" or "IP2", are read. Their values must
			// be Strings.
			if(key.startsWith(IP_KEY))
				addressList.add((String) deviceIPs.get(key));
		}

		return deviceRepository.getAllSNsByAddresses(addressList);
	}

	public List<Device> getAllDevicesShallowCloned() {
		tableReadLock();
		try {
			return deviceRepository.getAllDevicesShallowCloned();
		}
		finally {		
			tableReadUnlock();
		}
	}

	public void updateProtocolSettingOfAllDevices(AdvancedDeviceSettings i_pls, String i_plid) {
		List<Device> deviceList = deviceRepository.updateProtocolSettingOfAllDevices(i_pls, i_plid);

		CollectionExecution colExec = CollectionExecutionFactory.createCollectionExecution();

		if(deviceList != null) {
			for(Device device: deviceList) {
				// notify collection profiles that protocol settings have changed
				colExec.updateCollectionProfilesByDeviceSN(device);
			}
		}
	}

	public void sendDeviceList(){
		deviceService.sendDeviceList();
	}

	public void sendDeviceList(String serviceCenterId) {
		deviceService.sendDeviceList(serviceCenterId);
	}

	/** This method gets Product Line Settings, list of valid SN and list of invalid SN
	 * Updates valid SN with new Model Versions
	 * and updates the gateway listeners according to the old and new gateway masks
	 * 
	 * @param plSettings
	 * @param vecValidSN
	 * @param vecInvalidSN
	 * @param oldGatewayMask
	 * @return true for success operation
	 */
	public boolean updateMdlVerChanges(PLSettings plSettings, List<String>vecValidSN, List<String>vecInvalidSN, short oldGatewayMask){
		boolean bRez = false; 
		tableWriteLock();
		try {
			List<Device> listDevs = new ArrayList<Device>(); 
			bRez = deviceRepository.updateMdlVerChanges(plSettings, vecValidSN, vecInvalidSN, listDevs);
			
			short newGatewayMask = plSettings.getGatewayMask();
			int addMask = 0;
			int rmvMask = 0;
			// Bits present only in the new mask. Example: old 0101, new 0110 gives (0111)^0101 =
			// 0010 to add; the next line gives (0100)^0101 = 0001 to remove.
			addMask = (oldGatewayMask | newGatewayMask) ^ oldGatewayMask;
			rmvMask = (oldGatewayMask & newGatewayMask) ^ oldGatewayMask;
			
			if(newGatewayMask != oldGatewayMask){
				if(addMask != 0 ){
					//add new devices
					DeviceGateway.addDevices(deviceService.retrieveValidIPs(listDevs), addMask);
				}
				if(rmvMask != 0 ){
					//remove devices
					DeviceGateway.removeDevices(deviceService.retrieveValidIPs(listDevs), rmvMask);
				}					
			}	

			List<String> tmpList = null;
			// Devices whose status changed and whose SN is in the valid list join the new mask.
			// Those whose SN is in the invalid list leave the old mask. A zero mask skips its
			// side.
			if(newGatewayMask != 0 ){
				//add the devices with changed statuses in the valid list to the new mask
				tmpList = deviceService.retrieveChangedStatusIPs(listDevs, vecValidSN);
				if(tmpList!=null && tmpList.size()>0)
					DeviceGateway.addDevices(tmpList, newGatewayMask);
			}

			if(oldGatewayMask != 0 ){
				//remove the devices with changed statuses in the invalid list from the old mask
				tmpList = deviceService.retrieveChangedStatusIPs(listDevs, vecInvalidSN);
				if(tmpList!=null && tmpList.size()>0)
					DeviceGateway.removeDevices(tmpList, oldGatewayMask);
			}
		}
		finally {
			tableWriteUnlock();
		}
		return bRez;
	}

	public Device getClonedDevice(String i_deviceSN){
		try {			
			tableReadLock();
			return deviceRepository.getClonedDevice(i_deviceSN);
		}
		finally {
			tableReadUnlock();			
		}
	}

	public List<DeviceSN> getAllSNs(){
		try {
			tableReadLock();
			return deviceRepository.getAllSNs();
		}
		finally {
			tableReadUnlock();
		}
	}
	
	/** Allows retrieving a {@link Device} for a given unique id */
	public Device getDevice(DeviceSN devSN){
		tableReadLock();
		try{
			return deviceRepository.getDeviceBySN(devSN);
		}
		finally {
			tableReadUnlock();		
		}
	}
	
	/** Allows retrieving {@link Device} list based on the given {@link DeviceSN} list*/
	public List<Device> getDevicesBySNs(List<DeviceSN> devSNs){
		tableReadLock();
		List<Device> devices = new LinkedList<Device>();
		try{
			// iterate over the devSNs and accumulate in devices the devices matching
			for (DeviceSN deviceSN : devSNs) {
				Device device = deviceRepository.getDeviceBySN(deviceSN);
				if (device != null){
					devices.add(device);
				}
			}
			
			return devices;
		}finally{			
			tableReadUnlock();
		}
	}
	
	/** Allows retrieving {@link Device} for a given Identification String */
	public Device getDeviceById(String id){
		tableReadLock();
		try{
			return deviceRepository.getDeviceById(id);
		}
		finally {
			tableReadUnlock();
		}
	}
	
	/** Allows retrieving the {@link DeviceSN} list of a given PL_ID */
	public List<DeviceSN> getAllSNsByPL(String i_PLID){
		tableReadLock();
		try {
			return deviceRepository.getSNsByPL(i_PLID);
		}
		finally {
			tableReadUnlock();
		}
	}

	public String getVariable(Device device, String variable) {
		tableReadLock();
		try {
			return deviceRepository.getVariable(device, variable);
		}
		finally {
			tableReadUnlock();
		}
	}

	public boolean isDeviceExists(String deviceID) {
		try {
			tableReadLock();
			return deviceRepository.isDeviceExists(new DeviceSN(deviceID));
		}
		finally {
			tableReadUnlock();
		}
	}

	public boolean resetVariables(Device device) {
		try {
			tableWriteLock();
			return deviceRepository.resetVariables(device);
		}
		finally {
			tableWriteUnlock();
		}
	}

	public boolean setVariable(Device device, String variable, String value) {
		try {
			tableWriteLock();
			return deviceRepository.setVariable(device, variable, value);
		}
		finally {
			tableWriteUnlock();
		}
	}

	/** Imports the devices stored in the given file and adds each of them.
	 * The device list is sent only after the last device was added. */
	public void importDevices(File file) throws SiteException{
		DeviceRepository importDevicesDB = null;
		try {
			importDevicesDB = new DeviceRepositoryImpl(file);
	
		} catch (Exception e) {
			Logger.ERROR("Message: " + e.getMessage(), e);
			throw new SiteException(e.getMessage());
		}

		List<Device> deviceListToImport = importDevicesDB.getAllDevicesShallowCloned();		
		// An empty import file adds nothing and sends no device list.
		if (deviceListToImport.isEmpty()) {
			return;
		}
		Device lastElement= deviceListToImport.get(deviceListToImport.size()-1); 
		Device device;
		for (Iterator<Device> iter = deviceListToImport.iterator(); iter.hasNext();) {
			device = iter.next();
			Message message;
			// Identity comparison against the last element, so only the final add sends the device
			// list. A SiteException from any add stops the loop, leaving later devices unimported
			// and the list unsent.
			if(device==lastElement){
				message = addDevice(device, false);
			}else{
				message = addDevice(device, true);				
			}
			if (message.is_success()){
				Logger.LOG("Device added successfully. "+"Address: "+device.getAddress());
			}else{
				Logger.ERROR("Failure occured during addition of device. "+"Address: "+device.getAddress() + ". Message: "+message.getText());
				
			}
		}
	}
	
	//============================ BEGIN: Execute collection profile 

	/** Executes default activation collection profiles for all monitored devices
	 */
	public Message executeCollectionProfileForDefaultActivationForAllDevices(String originatorName, String originatorType) {
		List<Device> allMonitoredDevices = getAllDevicesShallowCloned(); 
		return executeCollectionProfileForDefaultActivation(originatorName, originatorType, allMonitoredDevices);
	}
	
	/** Executes default activation collection profiles for specific devices
	 */
	public Message executeCollectionProfileForDefaultActivationForSpecificDevices(Hashtable hashTableParam) {
		//obtain the devices using the sn list		
		List<DeviceSN>deviceSNList = deviceService.extractDeviceSNsFromHashTable(hashTableParam);
		Vector<Device> deviceList = new Vector<Device>();
		for (DeviceSN sn : deviceSNList) {
			Device device = getDevice(sn);
			if (device != null) {
				deviceList.add(device);
			}
		}
		return executeCollectionProfileForDefaultActivation((String)hashTableParam.get("LoginName"), (String)hashTableParam.get("OrigType"), deviceList);
	}

	/** Executes default activation collection profiles for the given devices
	 * This is used only for manual execute default activation profiles on the monitored devices.
	 */
	private Message executeCollectionProfileForDefaultActivation(String originatorName, String originatorType, List<Device> devices) {		
		int msgStatus = 0;
		Message returnMsg = null;

		// The read lock keeps the device table from being written while profiles execute. An
		// exception on one device is logged and the loop continues with the next.
		tableReadLock();

		Logger.LOG("Start execute Collection Profile For Default Activation.");

		try {
			// Refer to the each device and execute all default profiles
			for (Iterator<Device> iter = devices.iterator(); iter.hasNext();) {
				Device device = iter.next();					
				String snId = device.get_sn().toString();

				try {

					int status = CollectionExecutionFactory.createCollectionExecution().executeDefaultCollectionProfilesManualy(originatorName, device);
					
					//initialize the msgStatus with the status value
					if (msgStatus == 0) {
						msgStatus = status;
					}else if (status > 0 && msgStatus < 3) {
						//a status differing from the previous positive status makes the outcome 3
						if (msgStatus > 0 && msgStatus != status) {
							msgStatus = 3;
						}else {
							msgStatus = status; //the latest status of collection execution
						}
					}					
				}catch(Exception ex) {
					Logger.ERROR("Failed to execute profiles on Device: " + snId, ex);
				}
			}
		} finally {
			tableReadUnlock();
		}

		Logger.LOG("End execute Collection Profile For Default Activation.");

		// Negative maps to "254", zero to "252" and positive to "253" carrying the folded status.
		// The alarm below fires for "252" and "253" but not for "254".
		if (msgStatus < 0) {
			returnMsg = new Message(false, IMessageConstants.c_MSG_ID_ALL_AUTO_CP_ACTIVATED_FAILED, null);
		}
		else if (msgStatus == 0)
		{
			returnMsg = new Message(true, IMessageConstants.c_MSG_ID_ALL_AUTO_CP_ACTIVATED, null);
		}
		else {
			Object [] params = {new Integer(msgStatus)};
			returnMsg = new Message(false, IMessageConstants.c_MSG_ID_SOME_OF_ALL_AUTO_CP_ACTIVATED, params);
		}		

		if (returnMsg.get_messageID().equals(IMessageConstants.c_MSG_ID_SOME_OF_ALL_AUTO_CP_ACTIVATED))
			Logger.WARNING(returnMsg.getText());
		else
			Logger.LOG(returnMsg.getText());

		// fire alarm if the $messageID==253 or $messageID==252 
		if(returnMsg.get_messageID().equals(IMessageConstants.c_MSG_ID_SOME_OF_ALL_AUTO_CP_ACTIVATED)||returnMsg.get_messageID().equals(IMessageConstants.c_MSG_ID_ALL_AUTO_CP_ACTIVATED)){
			HashMap<String, Object> alarmParams = new HashMap<String, Object>(4);					
			alarmParams.put("$device_name", "devices");					
			alarmParams.put("$originator_user", originatorName);					
			alarmParams.put("$originator_type", originatorType);				
			CorrelationHandler.getInstance().handleSystemAlarm(2228293, true, alarmParams);
		}

		return returnMsg;
	}
	
	/** Executes a list of collection profiles for the given devices
	 * This is used for manual execute of list of profiles for each one of the given devices.
	 */
	public Message executeCollectionProfile(Hashtable listOfDevices, ActivationReason activationReason, String originatorName, String OriginatorType) {
		Message message = new Message();
		Logger.LOG("Start of execute collection profiles list.");
		try{
			//create array of activation reason data
			HashMap additionalData = new HashMap(6);
			
			additionalData.put("PMOriginatorName", originatorName);
			additionalData.put("OrigType", OriginatorType);
			
			if (listOfDevices!=null && !listOfDevices.isEmpty()){
				int successCounter = 0;
				Set keySet = listOfDevices.keySet();
				Iterator keyIterator = keySet.iterator();
				message.setMessage(true, IMessageConstants.c_MSG_ID_EXECUTE_COLLECTION_SUCCEDED, null); //success
				// Held across the whole loop. getDevice inside takes the read lock again, which a
				// read holder may do.
				tableReadLock();
				SimpleDateFormat formatter = new SimpleDateFormat ("MM-dd-yyyy HH:mm:ss.S");
				try{
					while (keyIterator.hasNext()){
						String deviceSN = (String)keyIterator.next();
						Device device = getDevice(new DeviceSN(deviceSN));						
						/*a single "-1" entry stands for all collection profiles of the device*/
						Vector CPIDList = (Vector) listOfDevices.get(deviceSN);
						// A single "-1" is replaced in place with the device's profile IDs for its
						// PL, model and version, so the caller's Vector is changed.
						if (CPIDList.size() == 1 && "-1".equals((String)CPIDList.get(0))){							
							/*Attach all collection profile candidates to the currently processed device*/							
							Vector<CPHeader> alCPs = CollectionProfilesDBFactory.createCollectionProfilesDB().getCPHeaders(
									device.getPLEntity().get_ID(), device.get_model().get_ID(), device.get_version().get_ID());
							CPIDList.removeAllElements();
							
							for (CPHeader header : alCPs) {
								CPIDList.add(String.valueOf(header.get_cpID()));								
							}							
						}
						successCounter += CollectionExecutionFactory.createCollectionExecution().executeCollectionProfilesOnDevice(device, CPIDList, 0L, activationReason, additionalData, message);						
					}
				}finally{
					tableReadUnlock();// unlock device table's reader lock
				} 
			}else{
				message.setMessage(false, IMessageConstants.c_MSG_ID_START_EXECUTION_BY_TEMPLATE_AND_DEVICE_FAILD, null); //no data
				Logger.ERROR(message.getText());
			}
			
			//flush data to active collection db				
			ActiveCollectionDBFactory.createActiveCollectionDB().flush();
		}catch(Exception ex){
			// Any exception replaces whatever reply the per-device executions had built with
			// "220".
			message.setMessage(false, IMessageConstants.c_MSG_ID_START_EXECUTION_BY_TEMPLATE_AND_DEVICE_ERROR, null); //general error
			Logger.ERROR("Failed during executing collection profiles ", ex);
		}
		Logger.LOG("End of execute collection profiles list.");							
		
		return message;
	}	

	public void executeCollectionProfileForViolation(Device device, ActivationReason activationReason, HashMap hashOfData) {			
		try {
			tableReadLock();
			CollectionExecutionFactory.createCollectionExecution().executeCollectionProfileForViolation(device, activationReason, hashOfData);
		}
		finally {
			tableReadUnlock();
		}
	}	

	public void executeCollectionProfileForADHocTask(String deviceSnStr, CPHeader cpHeader, TempFile cpFile, TaskIdentifier taskIden, Short taskType, ActivationReason ar, String userOriginator, Message result){
		// Looked up before the read lock is taken, so the device can change between the lookup and
		// the execution.
		Device device = getDevice(new DeviceSN(deviceSnStr)); 
		tableReadLock();
		try {
			CollectionExecutionFactory.createCollectionExecution().executeProfileForADHocTask(device, cpHeader, cpFile, taskIden, taskType, ar, userOriginator, result);
		}finally{
			tableReadUnlock();
		}
	}
	
	public void executeCollectionProfilesForTask(String deviceSnStr, int CPID, TaskIdentifier taskIden, Short taskType, String CPName, String userOriginator, Message result){
		Device device = getDevice(new DeviceSN(deviceSnStr)); 
		try{
			tableReadLock();
			CollectionExecutionFactory.createCollectionExecution().executeProfilesForTask(device, CPID, taskIden, taskType, CPName, userOriginator, result);			
		}finally{
			tableReadUnlock();
		}
	}
	
	public Hashtable executeCollectionProfileSync(Vector deviceSNs, ActivationReason activationReason, Message msg, HashMap additionalData) {
		List<Device> deviList = new ArrayList<Device>();
		// Devices are looked up before the read lock is taken. An unknown SN adds a null entry.
		for (Object object : deviceSNs) {
			String sn = (String) object;
			Device device = getDevice(new DeviceSN(sn));
			deviList.add(device);
		}

		Hashtable result;
		tableReadLock();
		try {
			result = CollectionExecutionFactory.createCollectionExecution().executeSyncCollectionProfile(deviList, activationReason, msg, additionalData);
		}
		finally {
			tableReadUnlock();
		}
		
		return result;
	}

	public void executeCollectionProfileForImport(CPHeader cph, int modelID, int versionID, Vector deviceSNsForUpdate, Hashtable reasonAndSNs, CPHeader oldCph) {
		// Get the SNs of the PL devices matching the model and version and update their collection profiles
		List<DeviceSN> suitableSNsForMV = updateDevicesForMV(cph.get_PLID(), modelID, versionID, deviceSNsForUpdate, reasonAndSNs);
		
		//Execute the profile on the devices of each activation reason
		if(reasonAndSNs != null && !reasonAndSNs.isEmpty()) {
			Enumeration eReasons = reasonAndSNs.keys();
	
			while (eReasons.hasMoreElements()) {
				ActivationReason ar = (ActivationReason) eReasons.nextElement();
				// Every reason except '2' always executes. Reason '2' executes only if the profile
				// is default activation and auto activation is enabled.
				if (ar.get_reason() != '2') {
					Hashtable deviceForExecute = (Hashtable) reasonAndSNs.get(ar);
					// A fresh Vector copy is passed, so SNs removed by the execution never shrink
					// suitableSNsForMV, which the activation step below reuses.
					executeCollectionProfileForImport(deviceService.convertSetToVector(deviceForExecute.keySet()), new Vector(suitableSNsForMV), ar, cph);
				}
				else {
					if (cph.isDefaultActivation()) {

						if (ConfigurationParameters.getInstance().is_autoActivation()) {
							Hashtable deviceForExecute = (Hashtable) reasonAndSNs.get(ar);

							executeCollectionProfileForImport(deviceService.convertSetToVector(deviceForExecute.keySet()), new Vector(suitableSNsForMV), ar, cph);
						}
						else {
							Logger.LOG("will not execute default activation collection profile: " + cph.get_name() + " ID: " + cph.get_cpID()
									+ " the flag of auto activation is false");
						}

					}
				}
			}
		}

		/*Activate only when the template became default activation with this update*/
		boolean needToActivate = true;
		
		// Activation runs when there is no old template and the new one is default activation, or
		// when the old one was not default and the new one is. An update that keeps a template
		// default does not re-activate it.
		if (oldCph != null){
			/*There is some old template, we aren't doing changes that need activation*/
			if (oldCph.isDefaultActivation() || !cph.isDefaultActivation()) {
				needToActivate = false;
			}
		}

		if (cph.isDefaultActivation() && needToActivate) {
			if (ConfigurationParameters.getInstance().is_autoActivation()) {
				ActivationReason arAuto = new ActivationReason('2'); 
				executeCollectionProfileForImport(new Vector(suitableSNsForMV), null, arAuto, cph);
			}
			else {
				Logger.LOG("will not execute default activation collection profile: " + cph.get_name() + " ID: " + cph.get_cpID()
						+ " the flag of auto activation is false");
			}
		}

		CollectionExecutionFactory.createCollectionExecution().get_activeCollectionDB().flush();
	}

	/** Only for import devices */
	private void executeCollectionProfileForImport(Vector vecDevicesSN, Vector deviceSNNeedsToExecute, ActivationReason activationReason, CPHeader cph) {		
		Device device;
		final boolean ONE_CP = false;
		String deviceSNStr;
		// Snapshot taken before isRunning and handleRunningCPs receive vecDevicesSN, so the full
		// list is still available after those calls.
		Vector vecAllSNs = new Vector(vecDevicesSN); // copy of the SNs before the running profiles are handled

		CollectionExecution collectionExecution = CollectionExecutionFactory.createCollectionExecution();
		collectionExecution.isRunning(cph.get_cpID(), vecDevicesSN, activationReason, ONE_CP);
		collectionExecution.handleRunningCPs(String.valueOf(cph.get_cpID()), vecAllSNs, vecDevicesSN, null, ONE_CP);		
		
		// The size is read only after the running-profile handling, so the loop covers whatever
		// vecDevicesSN holds at this point.
		int size = vecDevicesSN.size();
		
		tableReadLock();
		try {
			for (int i = 0; i < size; i++) {
				deviceSNStr = vecDevicesSN.elementAt(i).toString();
				device = getDevice(new DeviceSN(deviceSNStr));

				if (device == null) {
					Object[] params = { "Unique ID " + deviceSNStr };
					Message msg = new Message(false, IMessageConstants.c_MSG_ID_START_TEMPLATE_EXECUTION_NO_SUCH_DEVICE, params);
					Logger.ERROR(msg.getText());
				}
				else {
					try {
						collectionExecution.executeCPonDevice(device, cph.get_cpID(), -1L, activationReason, cph, new HashMap(1),null);

						if (deviceSNNeedsToExecute != null)
							deviceSNNeedsToExecute.remove(deviceSNStr);

					} catch (Exception e) {
						Logger.ERROR("Error in startTemplateExecution ", e);
					}
				}
			}
		}
		finally {
			tableReadUnlock();
		}
		
		// execute all jobs in the batch
		collectionExecution.executeToCollector(null);
	}


	/** 
	 * Returns the SNs of the devices of the given PL that match the model and version
	 * (-1 for both matches all), without the SNs listed in reasonAndSNs.
	 * The collection profiles of the devices that are removed from deviceSNsForUpdate are updated.
	 */
	private List<DeviceSN> updateDevicesForMV(String PLID, int modelID, int versionID, Vector deviceSNsForUpdate, Hashtable reasonAndSNs){
		// On any exception the list is returned as far as it was filtered, or null if the PL
		// lookup itself failed.
		List<DeviceSN> suitableSNsForMV = null;
		try {
			suitableSNsForMV = getAllSNsByPL(PLID);
			Iterator<DeviceSN> itr = suitableSNsForMV.iterator();
			
			while(itr.hasNext()) {
				String deviceSN = itr.next().toString();
				Device device = getClonedDevice(deviceSN);
				
				// -1 works as a wildcard only when both IDs are -1. With modelID 5 and versionID
				// -1, a device is kept only if its model is 5 and its version ID is also -1.
				if(((modelID != -1 || versionID != -1)) && (device.get_model().get_ID() != modelID || device.get_version().get_ID() != versionID))
					itr.remove(); //Devices that are not for update->remove
			}
			
			if(reasonAndSNs != null && !reasonAndSNs.isEmpty()){
				Enumeration e = reasonAndSNs.keys();
	
				while (e.hasMoreElements()) {
					Hashtable ht = (Hashtable) reasonAndSNs.get(e.nextElement());
		
					for (Enumeration eSN = ht.keys(); eSN.hasMoreElements();) {
						String deviceSN = (String) eSN.nextElement();
						suitableSNsForMV.remove(new DeviceSN(deviceSN));
						// Profiles are refreshed only for SNs that were actually present in
						// deviceSNsForUpdate, and each is taken out, so a device is refreshed at
						// most once.
						if (deviceSNsForUpdate.remove(deviceSN)) { 
							Device device = DeviceFacadeFactory.getDeviceFacade().getClonedDevice(deviceSN);
							CollectionExecutionFactory.createCollectionExecution().updateCollectionProfilesByDeviceSN(device); // notify collection profiles that PL has changed
						}
					}
				}
			}else{
				for (DeviceSN deviceSN : suitableSNsForMV) {
					String deviceSNStr = deviceSN.toString();
					
					Device device = getClonedDevice(deviceSNStr);
					if (((modelID == -1 && versionID == -1) || (device.get_model().get_ID() == modelID && device.get_version().get_ID() == versionID))
							&& deviceSNsForUpdate.remove(device.getSN())) {
						CollectionExecutionFactory.createCollectionExecution().updateCollectionProfilesByDeviceSN(device);					
					}
				}
			}
		}catch (Exception e) {
			Logger.ERROR("Error in updateDevicesForMV(...)", e);
		}
		
		return suitableSNsForMV;
	}
	
	// Private methods
	// ===============
	
	/** Activate the Gateways on which the devices are listening */
	private void activateGateway(){
		try{
			ProductLinesDB pldb = ProductLinesDBFactory.createProductLinesDB();
			Vector vecPLs = pldb.getActiveGatewayPLs();		

			int len = vecPLs.size();
			String plid;
			List<Device> devices;
			
			for(int i = 0; i < len; i++){
				plid = (String)vecPLs.get(i);					
				devices = deviceRepository.getDevicesByPL(plid);

				if(devices != null){
					List<String> addressList = new ArrayList<String>();
					// get ips from each device
					for (Device device : devices)
						addressList.add(device.getAddress());

					if(devices != null ){						
						int mask = pldb.getGatewayMask(plid);
						DeviceGateway.addDevices(addressList, mask);
						// mask is used as an index into c_GATEWAY_NAMES, so it has to lie within
						// that array's bounds.
						Logger.LOG(IDeviceConstants.c_GATEWAY_NAMES[mask] + " listener was activated on the following IP's: " + devices.toString());
						devices = null;
					} 
				}
			}		
		}catch(Exception ex){
			// Any failure here is only logged, so init goes on without the gateway listeners.
			Logger.ERROR("Failed to activate Syslog.", ex);		
		}
	}	
	
	private Message deleteDeviceExt(Hashtable params){
		Message msg = null;				
		String sIP = "";
		String loginName = (String)params.get("LoginName");
		try{
			msg = new Message();
			sIP = (String)params.get("IP");
			if(sIP != null && !sIP.equals("")){		//delete devices by IP
				msg = deleteDevicesByIP(sIP, loginName, "Local");
			}else{	//delete devices by SN
				msg = deleteDeviceBySNExternal(params);
			}
		}catch(Exception sx){
			Object [] msgParams = { "", "", "", IDeviceConstants.c_MSG_CHOICE_SN, "" };
			Logger.ERROR(IMessageConstants.c_MSG_REMOVE_UNKNOWN, msgParams);
			msg.appendMessage(false, IMessageConstants.c_MSG_REMOVE_UNKNOWN, msgParams);
		}
		
		return msg;
	}
	
	private Message deleteDeviceBySNExternal(Hashtable params){
		Message msg = new Message();
		String sn = (String)params.get("SN");		
		Object [] msgParams = { sn, "", "", IDeviceConstants.c_MSG_CHOICE_SN, "" };
		PLEntity ple = new PLEntity(params);
		PLSettings pls =  ProductLinesDBFactory.createProductLinesDB().getPLSettings(ple);

		if (sn != null && !sn.trim().equals("") && pls!=null) {
			
			// The repository key is the SN, three spaces, then the PL ID, so a bare SN from the
			// caller never matches on its own.
			DeviceSN devSN = new DeviceSN(sn+"   "+pls.getPLID());	
			List<DeviceSN> deviceSNsToDelete = new ArrayList<DeviceSN>();
			deviceSNsToDelete.add(devSN);
			// Lock the devices so that there will be no 2 concurrent writes
			tableWriteLock();		
			try {			
				List<Device> devices = deleteDevices(deviceSNsToDelete, true, (String) params.get("LoginName"), "Local"); 				
				if(devices.isEmpty()) { // mark failure
					Logger.ERROR("Failed to delete device with SN: " + devSN.toString() + ".  The device is not exist.");
					msg.setMessage(false, IMessageConstants.c_MSG_REMOVE_UNKNOWN, msgParams);
				} else {
					// Unlike the other delete paths, the device list is sent here while the write
					// lock is still held.
					sendDeviceList();
					msg.setMessage(true, IMessageConstants.c_MSG_REMOVE_SUCCESS_1, msgParams); // mark success					
				}
			} catch (SiteException sx) {
				Logger.ERROR("Failed to delete device with SN: " + devSN.toString(), sx);
				msg.setMessage(false, IMessageConstants.c_MSG_REMOVE_UNKNOWN, msgParams); // mark failure
			} finally {
				// Unlock the devices
				tableWriteUnlock();
			}
		} else
			msg.setMessage(false, IMessageConstants.c_MSG_REMOVE_UNKNOWN, msgParams);

		return msg; 
	}
	
	/** Deletes the devices of the given SNs from the DB and performs the post deletion actions.
	 * Returns the devices that were deleted. */
	private List<Device> deleteDevices(List<DeviceSN> devSNs, boolean isCreateAlarm, String origUser, String origType) throws SiteException{

		// a) delete devices from DB
		List<Device> deletedDevices = deviceRepository.deleteDevices(devSNs);
		
		// b) post deletion actions for each deleted device
		for (Device device : deletedDevices) {
			deviceService.postDeviceDeletionActions(device, isCreateAlarm, origUser, origType);
		}
		return deletedDevices;
	}

	private Message deleteDevicesByIP(String ip, String origUser, String origType) throws SiteException {
		Message msg = new Message();
		Object[] msgParams = { "", "", ip, IDeviceConstants.c_MSG_CHOICE_IP, "" };

		List<String> successMsgList = new ArrayList<String>();
		List<String> failureMsgList = new ArrayList<String>();
		int successfulDeletionCounter = 0;
		int deleteCandidateCounter = 0;
		
		msgParams[3] = IDeviceConstants.c_MSG_CHOICE_SN;		
		List<Device> devicesToBeDeleted = deviceRepository.getDevicesByAddress(ip); // deletion candidates
		
		if (devicesToBeDeleted != null) {
			deleteCandidateCounter = devicesToBeDeleted.size();
			List<DeviceSN> deviceSNToDeleted = new ArrayList<DeviceSN>();
			
			for (Device device : devicesToBeDeleted)
				deviceSNToDeleted.add(device.get_sn());
			
			// Lock the devices so that there will be no 2 concurrent writes
			List<Device> deletedDevices; 
			tableWriteLock();		
			try {
				deletedDevices = deleteDevices(deviceSNToDeleted, true, origUser, origType); 
			} finally {
				// Unlock the devices
				tableWriteUnlock();
			}
			sendDeviceList();
			// The candidates are copies, so they are matched to the deleted devices by SN.
			List<DeviceSN> deletedSNs = new ArrayList<DeviceSN>();
			for (Device device : deletedDevices)
				deletedSNs.add(device.get_sn());
			for (Device device : devicesToBeDeleted) {
				if(deletedSNs.contains(device.get_sn())){					
					successMsgList.add("Device uniqe id: " + device.getSN()); 
				}else 
					failureMsgList.add("Device uniqe id: " + device.getSN());				
			}
			successfulDeletionCounter = deletedDevices.size();
			//create the message
			if (successfulDeletionCounter == deleteCandidateCounter) {//all devices were successfully deleted
				msg = new Message(true, IMessageConstants.c_MSG_REMOVE_SUCCESS_1, new Object[] { StringUtils.collectionToDelimitedString(successMsgList, ",_RM_NEW_LINE_") });
			}else if (successfulDeletionCounter == 0) { //none of devices were deleted
				msg = new Message(true, IMessageConstants.c_MSG_REMOVE_UNKNOWN, new Object[] { StringUtils.collectionToDelimitedString(failureMsgList, ",_RM_NEW_LINE_") });
			}else { // some of the devices were deleted
				msg = new Message(true, IMessageConstants.c_MSG_REMOVE_UNKNOWN, new Object[] { StringUtils.collectionToDelimitedString(failureMsgList, ",_RM_NEW_LINE_") });
				Message secondMsg = new Message(true, IMessageConstants.c_MSG_REMOVE_SUCCESS_1, new Object[] { StringUtils.collectionToDelimitedString(successMsgList, ",_RM_NEW_LINE_") });
				msg.appendMessage(secondMsg);
			}			
		} else
			msg.setMessage(false, IMessageConstants.c_MSG_REMOVE_UNKNOWN, msgParams); // prepare failure message	

		return msg;
	}	
	
	/** Adds the given device to the devicesDB and registers the device according to its IP
	 * 
	 * @param newDevice The device to be added to the deviceDB and handled according to its IP
	 * @param params params received from the initiator
	 * @param ipStat indicates what to do with the new added device according to its IP 
	 * 		<br> "1" - add the device
	 * 		<br> "2" - delete the devices with the same IP and add the given device 
	 * 		<br> "3" - fail in case a device with the same IP exists
	 * 
	 * The method wraps {@link DeviceFacadeImpl#deleteDevicesByIP(String, String, String)} method call and
	 * hence might throw a SiteException.
	 *  
	 * @return Added device
	 * */
	private Device addByIPState(Device newDevice, Hashtable params, String ipStat) throws SiteException {
		if (!ipStat.equals("1")) {

			// checking if the device with the given IP exists => the IP is not unique. 
			if (deviceRepository.isIpExists(newDevice.getIP())) { 
				if (ipStat.equals("2")) {

					// delete all devices with the same IP
					Message delMessage = deleteDevicesByIP(newDevice.getAddress(), (String) params.get("LoginName"), "Local");

					if (!delMessage.is_success()) {
						// The last two parameters distinguish this failed delete-then-add (1, 1)
						// from the plain duplicate refusal below (1, 0).
						Object[] msgParams = { newDevice.getName(), "", newDevice.getAddress(), 1, 1 };
						String retCodeStr = IMessageConstants.c_MSG_DEV_EXISTS;

						Logger.ERROR(retCodeStr, msgParams);
						throw new SiteException(false, "Add Update failed - device exists", retCodeStr, msgParams);
					}
				} else if (ipStat.equals("3")) {  // a device with the same IP is not allowed

					Object[] msgParams = { newDevice.getName(), "", newDevice.getAddress(), 1, 0 };
					String retCodeStr = IMessageConstants.c_MSG_DEV_EXISTS;

					Logger.ERROR(retCodeStr, msgParams);
					throw new SiteException(false, "Add Update failed - device with the same IP already exists", retCodeStr, msgParams);
				} // else - DO NOTHING
			} // else - no device with the same IP
		} // else - simple add - DO NOTHING 


		String isRestoreDefaultSettingStr = (String) params.get("RestoreDefault");
		// Only the exact string "true" restores defaults. A missing or other value keeps the given
		// settings.
		boolean isRestoreDefaultSettings = (isRestoreDefaultSettingStr!=null && isRestoreDefaultSettingStr.equals("true"));

		newDevice.updateAdvancedSettings(isRestoreDefaultSettings, null);

		deviceRepository.addDevice(newDevice);

		Device addedDevice = newDevice;

		// Runs only after the device is stored, so the default profiles and the gateway see the
		// added device.
		finishAdd(addedDevice, params);
		return addedDevice;
	}

	/** Returns the IP state and updates the given device. 
	 * If the IP is changed and an update device is requested the method checks if the new IP does not already exist in the DB. 
	 * <br> The method is used by {@link DeviceFacadeImpl#updateDevice(Hashtable)} only
	 * */
	private Message getIPStateAndUpdateDevice (Device deviceToUpgrade, Device newDevice, Hashtable params) throws SiteException{
		String ipStat = extractIPStateForUpdate(deviceToUpgrade, newDevice, params);

		String loginName = (String) params.get("LoginName");

		// Uses the same IP state rules as addByIPState: "2" deletes devices with the same IP
		// first, and "3" fails if one exists.
		if (!ipStat.equals("1")) { // IP was changed and it should be considered
			// checking if the device with the new IP already exists => the IP is not unique
			if (deviceRepository.isIpExists(newDevice.getIP())) { 
				if (ipStat.equals("2")) {

					Message delMessage = deleteDevicesByIP(newDevice.getAddress(), loginName, "Local");

					if (!delMessage.is_success()) {
						Object[] msgParams = { newDevice.getName(), "", newDevice.getAddress(), 1, 1 };
						String retCodeStr = IMessageConstants.c_MSG_DEV_EXISTS;

						Logger.ERROR(retCodeStr, msgParams);
						throw new SiteException(false, "Add Update failed - device exists", retCodeStr, msgParams);
					}
				} else if (ipStat.equals("3")) {
					Object[] msgParams = { newDevice.getName(), "", newDevice.getAddress(), 1, 0 };
					String retCodeStr = IMessageConstants.c_MSG_DEV_EXISTS;

					Logger.ERROR(retCodeStr, msgParams);
					throw new SiteException(false, "Add Update failed - device exists", retCodeStr, msgParams);
				}
			}
		} 

		// Keep the previous IP in order to update the gateway in case a change has occurred
		String prevIP = deviceToUpgrade.getIP();

		// Keep the previous Model and Version IDs
		int previousModel = deviceToUpgrade.get_model().get_ID();
		int previousVersion = deviceToUpgrade.get_version().get_ID();

		String isRestoreDefaultSettingStr = (String) params.get("RestoreDefault");
		boolean isRestoreDefaultSettings = (isRestoreDefaultSettingStr!=null && isRestoreDefaultSettingStr.equals("true"));
		// perform update on the new device
		int retCode = deviceRepository.updateDevice(newDevice, isRestoreDefaultSettings);

		return finishUpdateAndReturnMessage(deviceToUpgrade, retCode, prevIP, previousModel, previousVersion, params);
	}

	/** Extracts the IP state for the given devices and returns it
	 * <br> NOTE: this method is used for update device only  */
	private String extractIPStateForUpdate(Device deviceToUpgrade, Device newDevice, Hashtable params) {
		String ipStat = "1";
		// Case-insensitive comparison. An unchanged address keeps state "1", so the IP uniqueness
		// handling below is skipped.
		if (!deviceToUpgrade.getAddress().equalsIgnoreCase(newDevice.getAddress()))  // IP changed
			ipStat = deviceService.validateIPStat((String) params.get("IPStat"), newDevice.getSource());

		return ipStat;

	}

	/** executes the default collection profiles, registers the device at the gateway,
	 *  <p> adds an alarm
	 *  <p> and sends the device list
	 *  */
	private void finishAdd(Device i_newDev, Hashtable params) throws SiteException{

		// Execute all default collection profiles automatically
		ActivationReason acr = new ActivationReason('2');
		CollectionExecution colex = CollectionExecutionFactory.createCollectionExecution();
		colex.executeDefaultCollectionProfilesAutomatically(i_newDev, acr);

		// Add the device's IP to the receivers list according to the PL gateway mask
		String PL_ID = i_newDev.getPLEntity().get_ID();
		short mask = ProductLinesDBFactory.createProductLinesDB().getGatewayMask(PL_ID);

		// A zero mask means the PL listens on no gateway, so the IP is not registered.
		if (mask != 0) {
			DeviceGateway.addDevice(i_newDev.getIP(), mask);
		}

		// add an alarm
		HashMap alarmParams = deviceService.createAlarmParams(i_newDev, (String)params.get("LoginName") , "Local");
		if (!ConfigurationParameters.getInstance().getDeviceAddressIpRestricted()) 
			CorrelationHandler.getInstance().handleSystemAlarm(2359334, true, alarmParams);
		else
			CorrelationHandler.getInstance().handleSystemAlarm(2359298, true, alarmParams);

		// Send the device list
		if (!Boolean.parseBoolean((String)params.get("NotSendDeviceList"))) {
			deviceService.sendDeviceList();
		}
	}

	/** 
	 * according to the device creates the relevant alarms
	 * according to the IP of the device updates the gateway receivers
	 * fill {@link Message} according to the return code - used by updateDevice
	 * */	
	private Message finishUpdateAndReturnMessage(Device dev, int i_retCode, String prevIP, int previousModel, int previousVersion, Hashtable params) throws SiteException {

		Object[] msgParams = { dev.getName(), "" };
		String errCode = IMessageConstants.c_MSG_EDIT_SUCCESS_1;

		// i_retCode is a bit mask of the changes made by the update
		if ((i_retCode & 0xe) != 0) {	// Any of the flags are on
			errCode = IMessageConstants.c_MSG_EDIT_SUCCESS_2;

			// Update existing collection profiles
			CollectionExecution colExec = CollectionExecutionFactory.createCollectionExecution();

			if (colExec != null) {

				// Flag 8 takes precedence over plain profile updates: with 8 set, the profiles are
				// re-run against the old model and version instead of only being refreshed.
				if ((i_retCode & 8) != 0) {
					colExec.executeCollectionProfileAfterChangeMV(dev, previousModel, previousVersion);
				}
				else {
					colExec.updateCollectionProfilesByDeviceSN(dev);
				}
			}
			else
				errCode = IMessageConstants.c_MSG_EDIT_SUCCESS_3;

			// Update the gateway according to the changes
			if ((i_retCode & 0x12) != 0){
				String PL_ID = dev.getPLEntity().get_ID();
				short mask = ProductLinesDBFactory.createProductLinesDB().getGatewayMask(PL_ID);

				if (mask != 0){
					// When both 2 and 0x10 are set, only the IP move from prevIP is applied; the
					// plain add runs only when flag 2 is absent.
					if ((i_retCode & 2) != 0)
						DeviceGateway.updateDevice(prevIP, dev.getIP(), mask); 

					else if ((i_retCode & 0x10) != 0) {
						DeviceGateway.addDevice(dev.getIP(), mask); 
					}
				}
			}
		}

		if (!Boolean.parseBoolean((String)params.get("NotSendDeviceList")))
			deviceService.sendDeviceList();

		HashMap alarmParams = deviceService.createAlarmParams(dev, (String)params.get("LoginName") , "Local");

		if (!ConfigurationParameters.getInstance().getDeviceAddressIpRestricted()) {
			CorrelationHandler.getInstance().handleSystemAlarm(2359335, true, alarmParams);
			// The second message parameter is 1 when device addresses are not IP-restricted and 0
			// when they are, matching the alarm chosen.
			msgParams[1] = 1;
		}
		else {
			CorrelationHandler.getInstance().handleSystemAlarm(2359299, true, alarmParams);
			msgParams[1] = 0;
		}

		Message msg = new Message(true, errCode, msgParams);

		return msg;
	}	

	// Locking Methods
	// ===============
	
	/** Locking the device for write */
	private void tableWriteLock() {
		tableLock.writeLock().lock();
	}

	/** Unlocking the device for write */
	private void tableWriteUnlock() {
		tableLock.writeLock().unlock();
	}

	/** Locking the device for read */
	private void tableReadLock() {
		tableLock.readLock().lock();
	}
	/** Unlocking the device for read */
	private void tableReadUnlock() {
		tableLock.readLock().unlock();
	}

	public int getDeviceCount() {
		return deviceRepository.getAllDevicesCount();
	}



}
