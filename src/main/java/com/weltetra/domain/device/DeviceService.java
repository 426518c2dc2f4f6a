/*
 * Keeps device-management helpers in one package-private singleton: it validates raw parameter
 * tables into Device objects, checks name and address uniqueness, assigns serial numbers, cleans
 * up after a device is deleted, and sends the device list XML to service centers. Getting the
 * instance for the first time runs the constructor, which schedules the periodic device-list
 * sender from configuration. Methods that read deviceRepository need setDevicesDB to have been
 * called first. The send path runs getDeviceList, then createSSPObjectWrapper, then
 * remoteServerFacade.sendMessage. It runs for every active proactive service center, or for one
 * named center.
 */
package com.weltetra.domain.device;

import com.weltetra.common.DataCollectionBodyResult;
import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.SiteException;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.scheduler.ThreadPoolScheduler;
import com.weltetra.common.tool.CalendarUtils;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.collection.execution.CollectionExecution;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.productline.AdvancedDeviceSettings;
import com.weltetra.domain.productline.MdlVer;
import com.weltetra.domain.productline.OPCDeviceSettings;
import com.weltetra.domain.productline.PLEntity;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.domain.propertiesknowledge.PropertyFacade;
import com.weltetra.domain.propertiesknowledge.PropertyFacadeFactory;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.remoteserver.TimeOutException;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.listener.DeviceGateway;
import com.weltetra.protocol.opc.GeneralConfigurationException;
import com.weltetra.protocol.opc.OPCClient;
import com.weltetra.protocol.opc.OPCService;
import com.weltetra.protocol.opc.ProtocolSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

class DeviceService {
    /**
     * Injected through setDevicesDB rather than the constructor. Until it is set, the uniqueness
     * checks, validateOPCSettings and serial generation cannot query devices.
     */
    private DeviceRepository deviceRepository;
    /**
     * Resolved once, when the singleton is built, and shared by both sendDeviceList overloads.
     */
    private RemoteServerFacade remoteServerFacade = RemoteServerFacadeFactory.getRemoteServers();
    /**
     * Serves as both the XML root element name and the object type of the wrapper, so the receiver
     * sees the same tag in both places.
     */
    private static final String c_SSP_DEVICE_LIST = "DeviceList";


    /**
     * Read only by getDeviceList, which takes from it the LastUpdateDate attribute on the list
     * root.
     */
    private SiteManager siteManager = SiteManagerFactory.getSiteManager();


    /**
     * Holder class: the JVM builds the instance when getInstance first touches this class, and
     * class initialization runs only once. Building it therefore also schedules the sender exactly
     * once.
     */
    private static class Singleton {
        public static DeviceService instance = new DeviceService();
    }

    private void launchDeviceInventorySender() {

        // The start time comes from configuration as an hour-of-day value turned into a Date by
        // CalendarUtils. The repeat interval is configured in hours.
        Date dateToExecute = CalendarUtils.createDateByHourTime(
                ConfigurationParameters.getInstance().getDeviceListSenderStartTime());
        long intervalInMinutes;
        int interval = ConfigurationParameters.getInstance().
                getDeviceListSenderInterval();
        if (interval < 0) {
            //negative interval - fall back to the default value of 24 hours
            Logger.ERROR("Wrong interval value '" + interval
                    + "' for the device distribution action. Interval was set to default 24 hours.");
            // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds. It fits in an int, so no long
            // literal is needed here.
            intervalInMinutes = 24 * 60 * 60 * 1000; // 24 hours
        } else {
            // Same hours-to-milliseconds conversion, e.g. 6 gives 21,600,000.
            intervalInMinutes = interval * 60L * 60 * 1000;
        }

        // The period passed here is in milliseconds, even though the variable name says minutes.
        ThreadPoolScheduler.scheduleEventFixedRate(
                new DeviceInventorySender(dateToExecute), intervalInMinutes);
    }

    static DeviceService getInstance() {
        return Singleton.instance;
    }

    private DeviceService() {
        // Scheduling from the constructor means any first call to getInstance starts the periodic
        // sender, even from code that only wants the validation helpers.
        launchDeviceInventorySender();
    }

    void setDevicesDB(DeviceRepository deviceRepository) {
        // Must be called before any method that queries devices. It replaces the repository for
        // all later calls on the shared instance.
        this.deviceRepository = deviceRepository;
    }
    //Utility functions

    HashMap createAlarmParams(Device dev, String origUser, String origType) {
        // Builds the placeholder map that the system alarm text is filled from. Keys carry a
        // leading "$" and the values come straight from the device, so getPLEntity must not return
        // null here.
        HashMap alarmParams = new HashMap(7);
        alarmParams.put("$device_sn", dev.getSN());
        alarmParams.put("$device_ip", dev.getIP());
        alarmParams.put("$device_name", dev.getName());
        alarmParams.put("$pl_name", dev.getPLEntity().get_name());
        alarmParams.put("$originator_user", origUser);
        alarmParams.put("$originator_type", origType);
        return alarmParams;
    }

    List<DeviceSN> extractDeviceSNsFromHashTable(Hashtable h_params) throws NumberFormatException {
        List<DeviceSN> deviceSNs = new ArrayList<DeviceSN>();

        // A missing or non-numeric "DeviceNumber" makes Integer.valueOf throw
        // NumberFormatException, which the signature passes on to the caller.
        int numberOfDevices = Integer.valueOf((String) h_params.get("DeviceNumber"));
        String snStr;

        // Keys are 1-based. For example, DeviceNumber "2" reads "Dev1" and "Dev2", in that order,
        // and zero or a negative count gives an empty list.
        for (int index = 1; index <= numberOfDevices; index++) {
            snStr = (String) h_params.get("Dev" + index);
            deviceSNs.add(new DeviceSN(snStr));
        }

        return deviceSNs;
    }

    void postDeviceDeletionActions(Device device, boolean isCreateAlarm, String origUser, String origType) throws SiteException {
        //Post-delete processing on the device:
        CollectionExecutionFactory.createCollectionExecution().cancelExecution(device.getSN());

        //get Product Line ID
        String PL_ID = device.getPLEntity().get_ID();

        // The gateway mask belongs to the device's product line. A mask of 0 means there is
        // nothing to unregister from DeviceGateway.
        short mask = ProductLinesDBFactory.createProductLinesDB().getGatewayMask(PL_ID);

        // remove the device from DeviceGateway
        if (mask != 0) {
            DeviceGateway.removeDevice(device.getIP(), mask);
        }
        // A failed data-collection removal is only logged. Deletion processing continues with the
        // remaining cleanup steps.
        if (DataCollectionDBFactory.createDataCollectionDB().removeAllDataCollectionOfDevice(device.get_sn())) {
            Logger.LOG("All Data Collections for Device: " + device.getSN() + " were successfully removed.");
        } else {
            Logger.ERROR("Failed to remove Data Collections for Device: " + device.getSN());
        }

        //delete Local AR values of the device

        try {
            // Each cleanup step below has its own try block, so a failure in threshold or OPC
            // cleanup is logged and does not stop the later steps or the alarm.
            PropertyFacade propertyFacade = PropertyFacadeFactory.getInstance();
            propertyFacade.deleteAllThresholdValuesOfDevice(device.get_sn().toString());
        } catch (Exception exc) {
            Logger.ERROR("Failed to remove Local Analysis Rule Values of Device: " + device.get_sn().toString(), exc);
        }

        //delete OPC property configuration of the device

        try {
            OPCService.getInstance().deleteAllPropertiesOfDevice(device.get_sn().toString());
        } catch (Exception exc) {
            Logger.ERROR("Failed to remove OPC Property Configuration for Device: " + device.get_sn().toString(), exc);
        }

        // The alarm is raised only after all cleanup has been attempted, and only when the caller
        // asks for it. Correlation is always switched on for it.
        if (isCreateAlarm == true) {

            //Create a system alarm for the device delete action and correlate it
            HashMap alarmParams = getInstance().createAlarmParams(device, origUser, origType);

            boolean isCorrelationOn = true;
            CorrelationHandler.getInstance().handleSystemAlarm(
                    2359300, isCorrelationOn, alarmParams);
        }
    }

    void sendDeviceList() {
        // Sends the same wrapper to every active service center that is in proactive state. A
        // failure for one center is logged and the loop moves on to the next.
        Logger.LOG("Trying to Send Device List to Service Centers");
        try {
            // The site-wide auto-send switch is checked before any list is built, so nothing is
            // queried when sending is disabled.
            if (!canSend()) {
                Logger.LOG("Can't send Device List, this feature is disabled by the Site administrator");
                return;
            }

            //get active Service Centers
            List<RemoteServerEntity> serversEnum = remoteServerFacade.getActiveServiceCenters();
            // A null list of centers ends the send silently. An empty list simply makes the loop
            // below do nothing.
            if (serversEnum == null) {
                return;
            }

            // The device list and its wrapper are built once, before the loop, so every center
            // receives an identical snapshot.
            SSPObjectWrapper SSPObj = createSSPObjectWrapper();
            if (SSPObj != null) {
                for (RemoteServerEntity entity : serversEnum) {
                    String serviceCenterID = entity.getServerId();
                    // Centers that are active but not in proactive state are skipped without
                    // logging.
                    if (entity.isProActiveState()) {
                        Logger.LOG("Send Device List to Service Center: " + serviceCenterID);
                        try {
                            List<SSPObjectWrapper> obWrapper = new ArrayList<SSPObjectWrapper>();
                            obWrapper.add(SSPObj);
                            SendablePackage sendablePackage = new SendablePackage(MessageType.DEVICE_LIST, obWrapper, new HashMap());
                            remoteServerFacade.sendMessage(serviceCenterID, sendablePackage);
                        } catch (TimeOutException toe) {
                            Logger.ERROR("Fail send Device List to Service Center: " + serviceCenterID + "due to timeout", toe);
                        } catch (Exception exc) {
                            Logger.ERROR("Fail send Device List to Service Center: " + serviceCenterID, exc);
                        }
                    }
                }
            } else {
                Logger.ERROR("SSPObjectWrapper is equal to null. Don't send the list.");
                return;
            }
        } catch (Exception exc) {
            // Any failure outside the per-center sends is caught here, including a failure to
            // fetch the list of centers or to check configuration. It is only logged, so the
            // scheduled caller never sees an exception.
            Logger.ERROR("Error when trying to get automatic vendor servers list " + exc.toString());
        }
    }
    //Send list to one Service Center

    void sendDeviceList(String serviceCenterId) {
        // Sends to one named center. Unlike the broadcast overload it does not check the center's
        // proactive state, and only a timeout is caught separately, while other send errors reach
        // the outer catch.
        Logger.LOG("Trying to Send Device List to Service Center " + serviceCenterId);
        try {

            //check if autosend is on

            if (!canSend()) {
                Logger.LOG("Can't send Device List, this feature is disabled by the Site administrator");
                return;
            }

            //Create SSPObjectWrapper
            SSPObjectWrapper SSPObj = createSSPObjectWrapper();
            if (SSPObj == null) {
                Logger.ERROR("SSPObjectWrapper is equal to null. Don't send the list.");
                return;
            } else {
                Logger.LOG("Send Device List to Service Center: " + serviceCenterId);
                try {
                    List<SSPObjectWrapper> obWrapper = new ArrayList<SSPObjectWrapper>();
                    obWrapper.add(SSPObj);
                    SendablePackage sendablePackage = new SendablePackage(MessageType.DEVICE_LIST, obWrapper, new HashMap());
                    remoteServerFacade.sendMessage(serviceCenterId, sendablePackage);
                } catch (TimeOutException toe) {
                    Logger.ERROR("Timeout Error when trying to get automatic vendor servers list " + toe.toString(), toe);
                }

            }
        } catch (Exception exc) {
            Logger.ERROR("Error when trying to get automatic vendor servers list " + exc.toString(), exc);
        }
    }

    private SmartString getDeviceList() {
        // Builds a "DeviceList" XML document holding one node per listed device. Any exception
        // while building it makes the method return null, and callers treat null as "do not send".
        XMLBuilder builder = new XMLBuilder();
        try {
            List vDeviceList = DeviceFacadeFactory.getDeviceFacade().getAllDevicesShallowCloned();

            Hashtable h_attrs = new Hashtable(3);
            // The attribute is the site manager's last-update value converted with String.valueOf.
            // It lets the receiver tell how fresh the list is.
            h_attrs.put("LastUpdateDate", String.valueOf(siteManager.getLastUpdateDateOfDeviceList()));
            builder.createDoc(c_SSP_DEVICE_LIST, h_attrs);

            for (Iterator enDevice = vDeviceList.iterator(); enDevice.hasNext();) {
                Device currentDevice = (Device) enDevice.next();
                // Null entries and devices with a null or empty serial number are left out of the
                // document without any log entry.
                if (currentDevice == null) {
                    continue;
                }

                String sSN = currentDevice.getSN();
                if ((sSN == null) || (sSN.length() <= 0)) {
                    continue;
                }

                builder.addNode(currentDevice.toXml());
            }

            builder.closeDoc();
        } catch (Exception ex) {
            Logger.ERROR("Failed to Create Device list. " + ex.toString());
            return null;
        }

        return builder.toSmartString();
    }

    private SSPObjectWrapper createSSPObjectWrapper() {
        //get Device List
        SmartString deviceList = getDeviceList();
        ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
        // A null list stops here, before any wrapper is created, so both send paths log a null
        // wrapper and send nothing.
        if (deviceList == null) {
            return null;
        }
        try {
            // The single Calendar instance is set to the current DateParser time and then used as
            // both the creation date and the last-update date.
            Calendar cal = DateParser.getCalendar();
            cal.setTime(DateParser.getCalendar().getTime());
            SSPObjectWrapper SSPObj = new SSPObjectWrapper();
            SSPObj.set_bodyXML(deviceList);
            SSPObj.set_creationDate(cal);
            SSPObj.set_lastUpdateDate(cal);
            SSPObj.set_objectType(c_SSP_DEVICE_LIST);
            // The contact fields are copied from site configuration on every call, so changes to
            // the configuration show up in the next list that is sent.
            SSPObj.setCompany(configurationParameters.getCompany());
            SSPObj.setEmail(configurationParameters.getContactEmail());
            SSPObj.setFirstName(configurationParameters.getFirstName());
            SSPObj.setLastName(configurationParameters.getLastName());
            SSPObj.setWorkPhone(configurationParameters.getPhone());

            return SSPObj;
        } catch (Exception exc) {
            Logger.ERROR("Fail Create SSPObject for the Device List distribution " + exc.toString(), exc);
            return null;
        }

    }

    private boolean canSend() {
        // Reads the auto-send flag from configuration each time, so turning it off takes effect at
        // the next scheduled run without a restart.
        return ConfigurationParameters.getInstance().is_autoSelfSend();
    }

    List<String> retrieveValidIPs(List<Device> listDevs) {
        // A null device list yields an empty, non-null result. Invalid devices are dropped, so the
        // result may be shorter than the input.
        int len = (listDevs != null ? listDevs.size() : 0);
        List<String> validIPs = new ArrayList<String>(len);

        if (listDevs != null) {
            for (Device tmpDev : listDevs) {
                if (!tmpDev.is_invalid()) {
                    validIPs.add(tmpDev.getIP());
                }
            }
        }

        return validIPs;
    }

    List<String> retrieveChangedStatusIPs(List<Device> listDevs, List<String> listSNs) {
        int len = (listDevs != null ? listDevs.size() : 0);
        List<String> retIPs = new ArrayList<String>(len);

        // A null or empty SN list, or a null device list, returns the empty list at once without
        // looking at any device.
        if ((listSNs == null) || (listSNs.isEmpty()) || (listDevs == null)) {
            return retIPs;
        }

        for (Device tmpDev : listDevs) {
            // Devices are matched by the string form of their serial number, so entries in listSNs
            // must use that same format to be found.
            if (listSNs.contains(tmpDev.get_sn().toString())) {
                retIPs.add(tmpDev.getIP());
            }
        }

        return retIPs;
    }

    //converts the Set to a vector
    Vector convertSetToVector(Set i_SNs) {
        // A null set gives an empty Vector instead of null. Otherwise the elements are copied in
        // the set's own iteration order.
        if (i_SNs == null) {
            return new Vector(1);
        }

        Vector vec = new Vector(i_SNs.size());

        for (Iterator itr = i_SNs.iterator(); itr.hasNext();) {
            vec.addElement(itr.next());
        }

        return vec;
    }

    //Retrieve the Address of the device
    String retrieveDevIP(Hashtable i_members) {
        // A missing "IP" entry gives an empty string rather than null, and retrieveDevName relies
        // on that.
        String ip = "";
        Object oIP = i_members.get("IP");
        if (oIP != null) {
            ip = oIP.toString();
        }
        return ip;
    }

    //Retrieve the Name of the device, falling back to its Address
    String retrieveDevName(Hashtable i_members) {
        // Example: a "DN" of "   " is blank after trimming, so the name falls back to the "IP"
        // value. If both are missing the result is "".
        String name = "";
        Object oName = i_members.get("DN");
        if (oName != null) {
            name = oName.toString();
        }
        if (name.trim().equals("")) {
            name = retrieveDevIP(i_members);
        }
        return name;
    }

    Device createNewDevice(Hashtable params) throws SiteException {
        String serialNumber = (String) params.get("SN");
        String address = (String) params.get("IP");
        String deviceName = (String) params.get("DN");
        String modelName = (String) params.get("MN");
        // Both versionName and plVersion read the same "VeN" key, so the device version and the
        // product-line version always get the same text.
        String versionName =     (String) params.get("VeN");
        String source = (String) params.get("Src");
        String plId = (String) params.get("ID");
        String plVendor = (String) params.get("Vn");
        String plName = (String) params.get("N");
        String plVersion = (String) params.get("VeN");
        String serialNumberMask = (String) params.get("SNRadio");
        // The advanced settings are built from the full table before "Dsc" is removed on the next
        // line. The removal changes the caller's table.
        AdvancedDeviceSettings advancedDeviceSettings = new AdvancedDeviceSettings(params);
        String description = (String) params.remove("Dsc");

        // Validation runs in a fixed order: address, name, source, product line, model, version,
        // serial number, then advanced settings. The first failure throws SiteException and no
        // Device is built.
        String validDeviceAddress = validateDeviceAddress(address);

        String validDeviceName = validateDeviceName(deviceName, validDeviceAddress);

        short validSource = validateSource(source);

        // The product line has to be validated before model and version, because both of those are
        // looked up in its settings.
        PLEntity validPLEntity = validatePLEntity(plId, plVendor, plName, plVersion, validSource);

        MdlVer validModel = validateModel(modelName, validPLEntity);
        MdlVer validVersion = validateVersion(versionName, validPLEntity);
        // A null or empty serial number becomes a null DeviceSN instead of failing, so automatic
        // serial assignment can fill it in later.
        DeviceSN validDeviceSN = validateSN(serialNumber);
        AdvancedDeviceSettings validAdvancedDeviceSettings = validateAdvanceDeviceSettings(advancedDeviceSettings);

        Device device = new Device(validDeviceSN, validDeviceAddress, validDeviceName, description,
                validModel, validVersion, validSource, serialNumberMask, validPLEntity, validAdvancedDeviceSettings);

        return device;
    }

    // checks the merged OPC settings by building an OPC client from them
    void validateOPCSettings(Device device, PLSettings plSettings) throws SiteException {
        // Runs only when the device carries OPC settings. It merges the stored device's settings
        // and then the new ones into the caller's plSettings object, changing it, and treats
        // building an OPCClient from the result as the validity test.
        AdvancedDeviceSettings advancedDeviceSettings = device.get_advancedSets();
        if (advancedDeviceSettings != null && advancedDeviceSettings.get_opc() != null) {
            try {
                // A device that is not in the repository yet, as during an add, skips the first
                // merge, and only the incoming settings are applied.
                Device deviceFromRepo = deviceRepository.getDeviceBySN(device.get_sn());
                if (deviceFromRepo != null) {
                    plSettings.merge(deviceFromRepo.get_advancedSets());
                }
                plSettings.merge(device.get_advancedSets());
                OPCDeviceSettings opcDeviceSettings = plSettings.get_opc();
                new OPCClient("", new ProtocolSettings(opcDeviceSettings));
            }
            catch (GeneralConfigurationException e) {
                // The library's configuration error is wrapped into a SiteException carrying the
                // OPC message id, with the original message as its parameter.
                throw new SiteException("Invalid OPC parameters", IMessageConstants.c_MSG_ID_OPC_INVALID_PROTOCOL_SETTINGS, new Object[]{e.getMessage()});
            }
        }
    }

    private String validateDeviceAddress(String address) throws SiteException {
        boolean isValidAddress;
        // Configuration decides which check applies: a strict dotted IPv4 check when addresses are
        // IP-restricted, otherwise the looser host-name pattern.
        boolean isDeviceAddressIPRestricted = ConfigurationParameters.getInstance().getDeviceAddressIpRestricted();
        if (isDeviceAddressIPRestricted) {
            isValidAddress = validateIp(address);
        }
        else {
            isValidAddress = validateHostName(address);
        }

        if (!isValidAddress) {
            Object[] msgParams = new Object[]{
                    "", "", address
            };
            throw new SiteException(false, "Invalid Address", IMessageConstants.c_MSG_INVALID_ADDRESS, msgParams);
        }

        // The address is returned unchanged. It is validated but not normalized.
        return address;
    }

    private String validateDeviceName(String name, String deviceAddress) throws SiteException {
        // A throwaway Device is used so that the name follows Device's own setter and getter
        // rules. The address is set first so those rules can see it.
        Device validationDevice = new Device();
        validationDevice.setAddress(deviceAddress);
        validationDevice.setName(name);
        return validationDevice.getName();
    }

    void validateNameAndAddressUniquenessForAddAction(Device device) throws SiteException {
        // The IP check comes before the name check, so a device that breaks both rules reports
        // only the IP duplicate. The add checks pass 1 as the second message parameter where the
        // update checks pass 2.
        if (ConfigurationParameters.getInstance().getUniqueIP() == true) {
            String address = device.getAddress();
            if (deviceRepository.isIpExists(address) == true) {
                Object[] msgParams = new Object[]{
                        address, 1
                };
                String errCodeStr = IMessageConstants.c_MSG_UNIQUE_IP_DUPLICITY;
                Logger.WARNING(errCodeStr, msgParams);
                throw new SiteException(false, "Unique IP test failure", errCodeStr, msgParams);
            }
        }

        if (ConfigurationParameters.getInstance().getUniqueName() == true) {
            String name = device.getName();
            if (deviceRepository.isNameExists(name) == true) {
                Object[] msgParams = new Object[]{
                        name, 1
                };
                String errCodeStr = IMessageConstants.c_MSG_UNIQUE_NAME_DUPLICITY;
                Logger.WARNING(String.valueOf(errCodeStr), msgParams);
                throw new SiteException(false, "Unique Name test failure", errCodeStr, msgParams);
            }
        }

    }
    //IP validation

    private boolean validateIp(String IPString) {
        boolean bRez = true;
        StringTokenizer st;
        String value;
        int subVal;

        if (IPString == null || IPString.trim().equals("")) {
            bRez = false;
        } else {
            st = new StringTokenizer(IPString, ".");
            if (st.countTokens() == 4) {
                try {
                    while (st.hasMoreTokens()) {
                        value = st.nextToken();
                        subVal = Integer.parseInt(value);
                        if (subVal < 0 || subVal > 255) {
                            bRez = false;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    bRez = false;
                }
            } else {
                bRez = false;
            }

        }

        return bRez;
    }
//Host name validation:

    private static boolean validateHostName(String hostName) {
        boolean isHostName = false;
        if ((hostName != null) && (hostName.length() <= 255)) {
            isHostName = Pattern.matches("[a-zA-Z0-9._-]+", hostName);
        }
        return isHostName;
    }

    private PLEntity validatePLEntity(String plId, String plVendor, String plName, String plVersion, short source) throws SiteException {
        // The entity is built from the raw fields first. When the source is 1 it is replaced by
        // the stored product line, otherwise the raw fields are kept.
        PLEntity plEntity = new PLEntity(plId, plVendor, plName, plVersion);
        Object[] msgParams = new Object[]{
                "", "", "", plEntity.get_name(), plEntity.get_vendor(), "", "", ""
        };

        if (plEntity.isNull()) {
            throw new SiteException(false, "Cannot find Product Line Settings", "2", msgParams);
        }
        // Both an empty entity and a product line with no stored settings report the same "Cannot
        // find Product Line Settings" error.
        PLSettings plSettings = ProductLinesDBFactory.createProductLinesDB().getPLSettings(plEntity);

        if (plSettings == null || plSettings.get_pl() == null) {
            throw new SiteException(false, "Cannot find Product Line Settings", "2", msgParams);
        } else if (source == 1) {
            plEntity = plSettings.get_pl();
        }

        return plEntity;
    }

    private MdlVer validateModel(String modelStr, PLEntity plEntity) throws SiteException {
        // Empty or unknown models are both rejected with the unknown model/version message, and
        // the model text is passed as the last parameter.
        Object[] msgParams = new Object[]{
                "", "", "", plEntity.get_name(), plEntity.get_vendor(), modelStr
        };
        if ((modelStr == null) || (modelStr.equals(""))) {
            throw new SiteException(false, "Invalid Model", IMessageConstants.c_MSG_UNKNOWN_MDL_VER, msgParams);
        } else {
            PLSettings plSettings = ProductLinesDBFactory.createProductLinesDB().getPLSettings(plEntity);
            // The name is looked up in the product line settings. The returned object is this new
            // MdlVer with the stored ID copied onto it, not the stored instance.
            MdlVer model = new MdlVer(1);
            model.setName(modelStr);
            MdlVer tmp = plSettings.getMdlVer(model);

            if (tmp == null) {
                throw new SiteException(false, "Invalid Model", IMessageConstants.c_MSG_UNKNOWN_MDL_VER, msgParams);
            } else {
                model.setID(tmp.get_ID());
            }
            return model;
        }

    }

    /**
     * Mirrors validateModel but builds MdlVer(2). Its error text also says "Invalid Model", so
     * failures of model and version produce the same message.
     */
    private MdlVer validateVersion(String versionStr, PLEntity plEntity) throws SiteException {
        Object[] msgParams = new Object[]{
                "", "", "", plEntity.get_name(), plEntity.get_vendor(), versionStr
        };
        if ((versionStr == null) || (versionStr.equals(""))) {
            throw new SiteException(false, "Invalid Model", IMessageConstants.c_MSG_UNKNOWN_MDL_VER, msgParams);
        } else {
            PLSettings plSettings = ProductLinesDBFactory.createProductLinesDB().getPLSettings(plEntity);
            MdlVer version = new MdlVer(2);
            version.setName(versionStr);
            MdlVer tmp = plSettings.getMdlVer(version);

            if (tmp == null) {
                throw new SiteException(false, "Invalid Model", IMessageConstants.c_MSG_UNKNOWN_MDL_VER, msgParams);
            } else {
                version.setID(tmp.get_ID());
            }
            return version;
        }
    }

    private DeviceSN validateSN(String snStr) {

        DeviceSN deviceSN = null;
        // Only a non-empty serial number is wrapped and has its special characters replaced.
        // Otherwise null is returned.
        if ((snStr != null) && !"".equals(snStr)) {
            deviceSN = new DeviceSN(snStr);
            deviceSN.replaceSpecialChars();
        }
        return deviceSN;
    }

    private AdvancedDeviceSettings validateAdvanceDeviceSettings(AdvancedDeviceSettings advancedDeviceSettings) {
        AdvancedDeviceSettings advancedSets = advancedDeviceSettings;
        // Empty advanced settings become null, so the Device stores no settings at all instead of
        // an empty settings object.
        if (advancedSets.isEmpty()) {
            advancedSets = null;
        }
        return advancedSets;
    }

    private short validateSource(String source) throws SiteException {
        Short result = null;
        // Example: "1" gives 1, while "70000" is out of short range and "x" is not a number. Both
        // of those throw the format error, and null or "" throws the missing-value error.
        if ((source != null) && !source.equals("")) {
            try {
                result = Short.parseShort(source);
            }
            catch (NumberFormatException ex) {
                throw new SiteException("Failed format source value: " + source);
            }
        }
        if (result == null) {
            throw new SiteException("Missing source value");
        }
        return result;
    }

    private String calculateAutomaticSNByPL(Device device) {
        // Runs a synchronous data collection against the device's IP and product line, asking only
        // for the serial number.
        ActivationReason acr = new ActivationReason('6');
        CollectionExecution cex = CollectionExecutionFactory.createCollectionExecution();
        DataCollectionBodyResult data = cex.executeSyncCollectionExecutionForSerial(device.getIP(),
                device.getPLEntity().get_ID(), -1, null, -1, null, device.get_advancedSets(), acr);
        String serial = null;

        // Returns null when the collection gives no result or the result has no serial-number
        // entry. Callers treat null as a failed detection.
        if (data != null) {
            serial = data.get(DataCollectionBodyResult.c_SERIAL_NUMBER);
        }

        return serial;
    }

    private String generateUniqueSerialNumberByIpAndId(String strIP) {
        Random rand;
        DeviceSN deviceSN = null;
        int num;
        String strRand;
        boolean bSNExists = true;

        String siteID = ConfigurationParameters.getInstance().getSiteID();

        if (siteID != null) {
            while (bSNExists) {
                rand = new Random();
                num = rand.nextInt();
                num = (num < 0 ? num * -1 : num);
                // Keeps the last three decimal digits of num. For example, 123456 minus 123 * 1000
                // leaves 456.
                num -= (num / 1000) * 1000;

                strRand = String.valueOf(num);
                deviceSN = new DeviceSN(strIP + ':' + siteID + ':' + strRand);

                // Draws again until the repository has no device with this serial number. The
                // number of attempts grows as the IP's 1,000 slots fill up.
                bSNExists = deviceRepository.isDeviceExists(deviceSN);
            }
        }
        return deviceSN.toString();
    }

    String updateDeviceWithAutomaticSerialNumber(Device device, PLSettings plSettings, boolean isAutomaticSNSelected) {
        String returnCode = IMessageConstants.c_MSG_ADD_SUCCESS;
        // There are three outcomes. A serial number detected by the product line is used when
        // detection is on and succeeds. A generated IP-based number is used when detection is off
        // or fails. The user's own number is used when automatic assignment is not selected. In
        // every case the product line ID is appended.
        boolean isPLConfiguredToDetectSN = plSettings.isAutoSerial();

        if (isAutomaticSNSelected) // generate SN  for user
        {
            if (isPLConfiguredToDetectSN) //Product Line should calculate SN for the device.
            {
                String plAutoSN = calculateAutomaticSNByPL(device);
                if (plAutoSN != null) {
                    DeviceSN deviceSN = new DeviceSN(plAutoSN);
                    deviceSN.trimSN();
                    deviceSN.replaceSpecialChars();
                    addPLIdToSNAndSetToDevice(device, deviceSN, plSettings);
                }
                else {
                    // The changed return code both reports the failed detection to the caller and
                    // sends control into the generated-serial branch below.
                    returnCode = IMessageConstants.c_MSG_ADD_SUCCESS_SN_BY_SITE_FAIL_AUTO;
                }
            }
            // returnCode changes only in the failed-detection branch above, so this runs when
            // detection failed or is not configured, never after a successful detection.
            if ((returnCode != IMessageConstants.c_MSG_ADD_SUCCESS) || (!isPLConfiguredToDetectSN)) //Failed to get Auto SN or this is not configured
            {
                String generatedSN = generateUniqueSerialNumberByIpAndId(device.getIP());
                DeviceSN deviceSN = new DeviceSN(generatedSN);
                addPLIdToSNAndSetToDevice(device, deviceSN, plSettings);
            }
        }
        else  //Assign user SN
        {
            DeviceSN userSN = device.get_sn();
            addPLIdToSNAndSetToDevice(device, userSN, plSettings);
        }
        return returnCode;
    }

    Message prepareMessageForAddDeviceInitiator(Device device, String returnCode, boolean isDeviceWasRestored, boolean isAutomaticSNSelected, boolean isSNAutomaticByPL, String localeId) {
        // The flag is 0 when addresses are IP-restricted and 1 otherwise. It goes in position 7 of
        // the message parameters.
        int isSNMPMEssageShouldBeShownFlag = ConfigurationParameters.getInstance().getDeviceAddressIpRestricted() == true ? 0 : 1;

        int isDeviceRestoredFlag = isDeviceWasRestored ? 1 : 0;

        // Parameter positions: 0 is the name, 3 is the restored flag, 4 is the serial number and 7
        // is the flag above. The other positions are empty strings.
        Object[] msgParams = new Object[]{
                device.getName(), "", "", isDeviceRestoredFlag, device.getSN(), "", "", isSNMPMEssageShouldBeShownFlag
        };
        // Runs only when the product line can detect serial numbers but the user typed one in.
        // Detection is done again here to confirm the user's value.
        if (isSNAutomaticByPL && !isAutomaticSNSelected) {
            String plAutoSN = calculateAutomaticSNByPL(device);
            if (plAutoSN == null) {
                returnCode = IMessageConstants.c_MSG_ADD_SUCCESS_BUT_AUTO_SN_FAIL; // serial number not detected

            }
            else // Serial number was detected, check that the specified SN is the same
            {
                // The product line ID is stripped from the stored serial number before comparing,
                // because addPLIdToSNAndSetToDevice appended it when the device was added.
                String snNoPL = DeviceSN.trunkPLID(device.getSN());
                if (!plAutoSN.equals(snNoPL)) {
                    returnCode = IMessageConstants.c_MSG_ADD_SUCCESS_SN_CHANGED;
                    // On a mismatch, the message shows the detected serial number instead of the
                    // stored one.
                    msgParams[4] = plAutoSN; // set the detected serial number
                }
            }

        }

        return new Message(true, returnCode, msgParams);
    }

    private void addPLIdToSNAndSetToDevice(Device device, DeviceSN deviceSN, PLSettings plSettings) {
        // The product line ID is appended after three spaces, and trimSN is then called on the
        // serial number the device now holds.
        device.AD_setSN(deviceSN.toString() + "   " + plSettings.getPLID());
        device.get_sn().trimSN();
    }

    String validateIPStat(String stat, short i_src) {
        // A null or blank status gets a default chosen by source: "2" when the source is 1 and "1"
        // otherwise. Any status that is given is returned unchanged.
        if ((stat == null) || (stat.trim().equals(""))) {
            if (i_src == 1) {
                stat = "2";
            } else {
                stat = "1";
            }
        }
        return stat;
    }

    Hashtable prepareParamsToAddDevice(Device device, Boolean notSendDeviceList) {
        // Source is always "1" and IPStat is always "3". A null serial or description becomes an
        // empty string. Product line parameters go in first, so the device's own version name
        // keeps the "VeN" key they share.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.putAll(device.getPLEntity().getParams());
        params.put("IP", device.getIP());
        params.put("Src", String.valueOf(1));
        params.put("MN", device.get_model().get_name());
        params.put("VeN", device.get_version().get_name());
        params.put("DN", device.getName());
        String sn;

        // Both a null DeviceSN and one whose string form is null give an empty "SN" entry instead
        // of a null value.
        if ((device.get_sn() != null) && (device.get_sn().toString() != null)) {
            sn = device.get_sn().toString();
        } else {
            sn = "";
        }
        params.put("SN", sn);
        params.put("IPStat", "3");

        String description;
        if (device.getDescription() != null) {
            description = device.getDescription();
        } else {
            description = "";
        }
        params.put("Dsc", description);
        // The flag is stored as "true" or "false" text, like every other value in the table.
        params.put("NotSendDeviceList", notSendDeviceList.toString());

        return params;
    }

    void validateNameAndAddressUniquenessForUpdate(Device newDevice, Device oldDevice) throws SiteException {

        // The name check runs first and does not depend on the IP check, so a name duplicate is
        // reported even when the address has not changed.
        if (ConfigurationParameters.getInstance().getUniqueName() == true) {
            validateDeviceNameUniquenessForUpdateAction(newDevice);
        }

        if (ConfigurationParameters.getInstance().getUniqueIP() == true) {
            // An unchanged address, compared without regard to case, ends the method, because the
            // device would otherwise match its own stored address.
            if (oldDevice.getAddress().equalsIgnoreCase(newDevice.getAddress()) == true) {
                return;
            }
            if (deviceRepository.isIpExists(newDevice.getAddress()) == true) {
                Object[] msgParams = new Object[]{
                        newDevice.getAddress(), 2
                };
                String errCodeStr = IMessageConstants.c_MSG_UNIQUE_IP_DUPLICITY;
                Logger.WARNING( errCodeStr, msgParams);
                throw new SiteException(false, "Unique IP test failure", errCodeStr, msgParams);
            }
        }
    }

    private void validateDeviceNameUniquenessForUpdateAction(Device device) throws SiteException {
        String name = device.getName();
        // Any device with the same name that is not logically equal to this one counts as a
        // duplicate. Keeping a device's own current name therefore passes.
        List<Device> devicesWithSameName = deviceRepository.getDevicesByName(name);
        if (devicesWithSameName != null) {
            for (Device dev: devicesWithSameName) {
                if (dev.equalsLogic(device) == false) {

                    Object[] msgParams = new Object[]{
                            name, 2
                    };
                    String retCode = IMessageConstants.c_MSG_UNIQUE_NAME_DUPLICITY;
                    Logger.WARNING(retCode, msgParams);
                    throw new SiteException(false, "Unique Name duplicity", retCode, msgParams);
                }
            }
        }

    }

    boolean isDeviceCollectionsExist(Device device) {
        boolean result = false;
        try {
            // A last collection date of -1 means the device has no collections. A failure to open
            // the collection store is logged and returns false.
            if (DataCollectionDBFactory.createDataCollectionDB().getLastDate(device.get_sn()) != -1) {
                result = true;
            }
        }
        catch (SiteException ex) {
            Logger.ERROR( "Failed to create Data collection DB", ex);
        }
        return result;
    }
}
