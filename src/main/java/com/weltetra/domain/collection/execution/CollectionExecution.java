package com.weltetra.domain.collection.execution;

import com.weltetra.common.CollectorObject;
import com.weltetra.common.DataCollectionBodyResult;
import com.weltetra.common.ExecuteMsg;
import com.weltetra.common.ICollectionExecution;
import com.weltetra.common.IMessageConstants;
import com.weltetra.common.InstancesForCPs;
import com.weltetra.common.SiteException;
import com.weltetra.common.SubRequest;
import com.weltetra.common.SubRequestStatus;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.DecomposeUIParameters;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.action.ActionSendReport;
import com.weltetra.domain.action.ActionsHandler;
import com.weltetra.domain.action.ActionsManager;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.collector.Collector;
import com.weltetra.domain.collection.collector.CollectorFactory;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.collection.data.DataCollectionEntity;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceRepositoryFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.policy.FieldsOfAction;
import com.weltetra.domain.management.policy.PolicyManagement;
import com.weltetra.domain.productline.AdvancedDeviceSettings;
import com.weltetra.domain.productline.FTPDeviceSettings;
import com.weltetra.domain.productline.PLEntity;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.domain.productline.collectionprofile.CPEntity;
import com.weltetra.domain.productline.collectionprofile.CPHeader;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDB;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDBFactory;
import com.weltetra.domain.report.PeriodicReportFactory;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;

public class CollectionExecution implements ICollectionExecution {

    private static final String c_DEVICE_ID_KEY = "Dev";
    private static final String c_REQUEST_ID_KEY = "Tmp";
    private static final String c_CP_ID_KEY = "Cp";

    private static final String c_ACTIVATION_LIST_FROM_DEVICE = "ActivationCollectionProfilesForDevice";
    private static final String c_ACTIVATION_LIST_FROM_PL = "ActivationCollectionProfilesForPL";
    private static final String c_ACTIVATION_REASON_TAG = "AcR";
    private static final String c_ACTIVATION_STATUS_TAG = "AcS";
    private static final Integer c_CANCEL_OPTION = new Integer(1);
    private static final Integer c_ABORT_OPTION = new Integer(2);
    private Collector _collector = null;
    private SyncSessionManager _syncSessionManager = null;
    private ActiveCollectionDB _activeCollectionDB = null;

    public CollectionExecution() throws SiteException {

        _syncSessionManager = new SyncSessionManager();
        String collectorMaxThreadPoolSize = null;
        ConfigurationParameters _configurationParameters = null;

        _configurationParameters = ConfigurationParameters.getInstance();
        if (_configurationParameters == null) {
            Logger.ERROR("CollectionExecution::CollectionExecution, Constructor Failed to create configuration parameters");
            throw new SiteException("Failed to create configuration parameters");
        }
        collectorMaxThreadPoolSize = _configurationParameters.getCollectorMaxThreadPoolSize();

        _collector = CollectorFactory.createCollector(this, collectorMaxThreadPoolSize);
        if (_collector == null) {
            Logger.ERROR("CollectionExecution::CollectionExecution, Constructor Failed to create the collector");
            throw new SiteException("Failed to create the collector");
        }

        _activeCollectionDB = ActiveCollectionDBFactory.createActiveCollectionDB();
        if (_activeCollectionDB == null) {
            Logger.ERROR("CollectionExecution::CollectionExecution, Constructor Failed to create active collection DB ");
            throw new SiteException("Failed to create active collection DB");
        }

    }

    public Message abortExecution(Hashtable params) {
        Object[] param = {c_ABORT_OPTION};
        Message message = new Message();
        try {
            String userName = (String) params.get("LoginName");
            String userType = (String) params.get("OrigType");
            Hashtable listOfDevices = DecomposeUIParameters.getIDsListPerSuitableIDs(params,
                    c_DEVICE_ID_KEY, c_REQUEST_ID_KEY);
            Hashtable listOfDevicesForCp = DecomposeUIParameters.getIDsListPerSuitableIDs(params,
                    c_DEVICE_ID_KEY, c_CP_ID_KEY);
            int resultCount = 0, result = 0;
            if (listOfDevices != null && !listOfDevices.isEmpty()) {
                String deviceSN = new String();
                Hashtable listForDelete = new Hashtable(3);
                Vector requestIDList, cpIDList;

                Set keySet = listOfDevices.keySet();
                for (Iterator keyIterator = keySet.iterator(); keyIterator.hasNext();) {
                    deviceSN = (String) keyIterator.next();
                    requestIDList = (Vector) listOfDevices.get(deviceSN);
                    cpIDList = (Vector) listOfDevicesForCp.get(deviceSN);
                    result += requestIDList.size();
                    Vector deletedRequestID = _collector.abortByDvcSNAndReqIdAndCPID(
                            deviceSN, requestIDList, cpIDList);
                    resultCount += requestIDList.size();
                    listForDelete.put(deviceSN, deletedRequestID);

                    if (deletedRequestID.size() > 0) {
                        HashMap alarmParams = createAlarmParams(
                                deviceSN, userName, userType);
                        CorrelationHandler.getInstance().handleSystemAlarm(
                                2359320,
                                true, alarmParams);
                    }
                }// for
                _activeCollectionDB.removeActiveCollection(listForDelete);

                //sync mode handle
                ExecutionSession session = null;
                Vector vec;
                Set set = listForDelete.keySet();
                for (Iterator iter = set.iterator(); iter.hasNext();) {
                    vec = (Vector) listForDelete.get(iter.next());
                    for (int i = 0; i < vec.size(); i++) {
                        session = (ExecutionSession) _syncSessionManager.get(vec.get(i));
                        if (session != null) {
                            session.recivedStatusFromCancledCollecton();
                        }
                    }
                }
                // result message
                if (resultCount == 0) {
                    message.setMessage(true, IMessageConstants.c_MSG_ID_CANCEL_EXECUTION_SUCCESS, param);
                    Logger.LOG(message.getText());
                } else if (resultCount == result) {
                    message.setMessage(true, IMessageConstants.c_MSG_ID_CANCEL_EXECUTION_FAIL, null);
                    Logger.ERROR(message.getText());
                } else {
                    message.setMessage(true, IMessageConstants.c_MSG_ID_CANCEL_EXECUTION_NOT_ALL_SUCCESS, param);
                    Logger.LOG(message.getText());
                }
            } else {
                message.setMessage(false, IMessageConstants.c_MSG_ID_CANCEL_EXECUTION_FAIL, null);
                Logger.ERROR(message.getText());
            }
        } catch (Exception e) {
            Logger.ERROR("Error in cancelExecution ", e);
            message.setMessage(false, IMessageConstants.c_MSG_ID_CANCEL_EXECUTION_EXCEPTION, null);
        }
        return message;
    }

    private void addActivateCollectionToDB(SubRequest subRequest,
            boolean paused) {
        ActivationReason ar = subRequest.getActivationReason();
        if (ar.get_reason() == '2' || ar.get_reason() == '3') {
            _activeCollectionDB.addActiveCollection(subRequest, paused);
        }
    }

    private Message addDevicesNodes(Hashtable runningCP, XMLBuilder xmlBuilder, String PLID) {
        Hashtable attr = new Hashtable(3);
        Device currentDevice = null;
        Message msg = null;

        try {
            List<DeviceSN> deviceList = DeviceFacadeFactory.getDeviceFacade().getAllSNsByPL(PLID);
            if (deviceList != null && deviceList.size() > 0) {
                for (DeviceSN deviceSN : deviceList) {
                    currentDevice = DeviceFacadeFactory.getDeviceFacade().getClonedDevice(deviceSN.toString());
                    if (currentDevice != null) {
                        if (runningCP != null) {
                            if (!runningCP.containsKey(currentDevice.getSN())) {
                                attr.put(c_ACTIVATION_STATUS_TAG, String.valueOf(0));
                                xmlBuilder.addElement("Request", attr, false);
                                xmlBuilder.addNode(currentDevice.toXml());
                                xmlBuilder.close();
                            }
                        } else {//case there is no request, need to add all device
                            attr.put(c_ACTIVATION_STATUS_TAG, String.valueOf(0));
                            xmlBuilder.addElement("Request", attr, false);
                            xmlBuilder.addNode(currentDevice.toXml());
                            xmlBuilder.close();
                        }
                    }
                }
            } else {
                msg = new Message(true, IMessageConstants.c_MSG_ID_GET_COLLECTION_ACTIVATION_NO_SUITBALE_DEVICES, null);
            }
        } catch (Exception e) {
            Logger.ERROR("Error in adding a requests", e);
        }
        return msg;
    }// addDevicesNodes

    private Message addProfilesNodes(Hashtable runningCP, XMLBuilder xmlBuilder, Device device, String PLID) throws SiteException {
        Hashtable attr = new Hashtable(1);
        CPHeader currentCPH = null;
        Object[] params = null;
        Message msg = null;

        CollectionProfilesDB profilesDB = CollectionProfilesDBFactory.createCollectionProfilesDB();

        Vector profilesVector = profilesDB.getCPHeaders(PLID, device.get_model().get_ID(), device.get_version().get_ID());

        if (profilesVector == null || profilesVector.isEmpty()) {
            params = new Object[2];
            params[0] = device.getSN();
            params[1] = PLID;
            msg = new Message(true, IMessageConstants.c_MSG_ID_CPS_FOR_DEVICE_FROM_PL, params);

            Logger.WARNING(msg.getText());
            return msg;
        }

        for (int i = 0; i < profilesVector.size(); i++) {
            currentCPH = (CPHeader) profilesVector.elementAt(i);
            if (currentCPH != null) {
                if (runningCP != null) {
                    //CPH runs on this device
                    if (!runningCP.containsKey(String.valueOf(currentCPH.get_cpID()))) {
                        attr.put(c_ACTIVATION_STATUS_TAG, String.valueOf(0));
                        xmlBuilder.addElement("Request", attr, false);
                        addSingleProfileXML(xmlBuilder, currentCPH, false);
                        xmlBuilder.close();
                    }

                } else { // no request, need to add all profiles
                    attr.put(c_ACTIVATION_STATUS_TAG, String.valueOf(0));
                    xmlBuilder.addElement("Request", attr, false);
                    addSingleProfileXML(xmlBuilder, currentCPH, false);
                    xmlBuilder.close();
                }
            }
        }
        return null;
    }

    private Hashtable addRequestsNodesForDevice(List list,
            XMLBuilder xmlBuilder, String deviceSN, String PLID) {

        SubRequestStatus subRequestStatus;
        SubRequest subRequest;
        Iterator iterator;
        Hashtable activate = null;
        Hashtable attr = new Hashtable(3);
        String dateXml = null;

        try {
            iterator = list.iterator();
            if (!list.isEmpty()) {
                activate = new Hashtable();
            }
            while (iterator.hasNext()) {
                subRequestStatus = (SubRequestStatus) iterator.next();
                subRequest = subRequestStatus.getSubRequest();
                ActivationReason ar = (ActivationReason) subRequest.getActivationReason().clone();

                if (isReasonAutoActivationOrManual(ar)) {
                    activate.put(String.valueOf(subRequest.getCPID()), subRequest);
                }
                if (subRequest.getInstancesForCP().isSpecificInstance()) {
                    ar.set_reason('8');
                }
                //now add the collection profile nodes
                attr.put(c_ACTIVATION_REASON_TAG, String.valueOf(ar.get_reason()));
                attr.put("ID", String.valueOf(subRequest.getRequestID()));
                attr.put(c_ACTIVATION_STATUS_TAG, subRequestStatus.getCollectionStatus().toString());
                xmlBuilder.addElement("Request", attr, false);
                attr.clear();
                addSingleProfileXML(xmlBuilder, subRequest.get_CPHeader(), true);

                //now add the number of time and time nodes
                xmlBuilder.addElement("NumberOfTimesFrom", subRequestStatus.getNumberOfTimesFrom());
                xmlBuilder.addElement("NextTime", false);
                if (subRequestStatus.getNextTime() > 0) {
                    DateParser dateParser = DateParser.getInstance();
                    dateXml = dateParser.toXml(subRequestStatus.getNextTime());
                    xmlBuilder.addNode(dateXml);
                }
                xmlBuilder.close();//end of next time
                xmlBuilder.close();//end of request
            }//while
        } catch (Exception e) {
            Logger.ERROR("Error in adding a requests", e);
        }
        return activate;
    }

    private Hashtable addRequestsNodesForProfile(XMLBuilder xmlBuilder, String PLID, int CPID) {
        Hashtable activate = null;
        Hashtable attr = null;

        try {
            attr = new Hashtable(2);

            List<SubRequestStatus> list = _collector.getByPLIdAndCPID(CPID, PLID);

            Iterator<SubRequestStatus> iterator = list.iterator();

            if (activate == null && !list.isEmpty()) {
                activate = new Hashtable();
            }

            SubRequest subRequest;
            String deviceSN;
            Device device;
            SubRequestStatus subRequestStatus;
            String dateXml = null;

            while (iterator.hasNext()) {
                subRequestStatus = iterator.next();
                subRequest = subRequestStatus.getSubRequest();

                deviceSN = subRequest.getDeviceSN();

                //get the device
                device = DeviceFacadeFactory.getDeviceFacade().getClonedDevice(deviceSN);

                if (isReasonAutoActivationOrManual(subRequest.getActivationReason())) {
                    activate.put(deviceSN, subRequest);
                }

                //now add the collection profile nodes
                attr.put(c_ACTIVATION_REASON_TAG, String.valueOf(subRequest.getActivationReason().get_reason()));
                attr.put("ID", String.valueOf(subRequest.getRequestID()));
                attr.put(c_ACTIVATION_STATUS_TAG, subRequestStatus.getCollectionStatus().toString());
                xmlBuilder.addElement("Request", attr, false);
                attr.clear();

                //now add the device node
                xmlBuilder.addNode(device.toXml());

                //now add the number of time and time nodes
                xmlBuilder.addElement("NumberOfTimesFrom",
                        subRequestStatus.getNumberOfTimesFrom());
                xmlBuilder.addElement("NextTime", false);
                if (subRequestStatus.getNextTime() > 0) {
                    DateParser dateParser = DateParser.getInstance();
                    dateXml = dateParser.toXml(subRequestStatus.getNextTime());
                    xmlBuilder.addNode(dateXml);
                }
                xmlBuilder.close();//end of next time
                xmlBuilder.close();//end of request
            }

        } catch (Exception e) {
            Logger.ERROR("Error in makeElementWithRequestList ", e);
        }
        return activate;

    }

    private void addSingleProfileXML(XMLBuilder xmlBuilder, CPHeader CPH, boolean i_isRequest) {
        try {
            xmlBuilder.addNode(CPH.toXMLString(true, true, i_isRequest));
            
        } catch (Exception e) {
            Logger.ERROR("Can't build collection profile XML.", e);
        }
    }

    public Vector cancelExecution(String deviceSN) {
        Vector deletedRequestID = null;
        Vector subRequests = null;
        
        try {
            if (deviceSN != null) {
                deletedRequestID = _collector.removeByDvcSN(deviceSN);
                
                Logger.LOG("Cancel execution by device Unique ID: " + deviceSN);
                
                _activeCollectionDB.removeActiveCollection((Hashtable) deletedRequestID.get(0));
                subRequests = (Vector) deletedRequestID.get(1);
                
                for (Iterator iter = subRequests.iterator(); iter.hasNext();) {
                    SubRequest sr = (SubRequest) iter.next();
                    TaskIdentifier taskIdentifier = sr.getTaskIdentifier();
                    if (taskIdentifier != null) {
                        Message msg = new Message(false , IMessageConstants.c_TASK_FINISHED_DUE_TO_CANCELED_EXEC_CP, (Object[]) null);
                        sendTaskFinishedState(taskIdentifier, msg);
                    }
                }
            }else {
                Logger.ERROR("Error in cancelExecution(deviceSN), the Unique ID is null");
            }
        } catch (Exception e) {
            Logger.ERROR("Error in cancelExecution(deviceSN), the Unique ID is: " + deviceSN, e);
        }
        return subRequests;
    }

    public Hashtable cancelExecution(String PLID, int CPID, int modelID, int versionID, Vector activationReasons) {

        Hashtable deletedRequestID = null;
        try {
            if (modelID == -1 && versionID == -1) {
                cancelExecution(PLID, CPID, activationReasons);
            } else {
                deletedRequestID = _collector.removeByPLIdAndCPIdAndMV(PLID, CPID, modelID, versionID);
                Logger.LOG("cancel execution by product line: " + PLID
                        + " ,collection profile ID: " + String.valueOf(CPID)
                        + " ,model ID: " + String.valueOf(modelID)
                        + " ,version ID: " + String.valueOf(versionID));

                for (java.util.Iterator itr = deletedRequestID.values().iterator(); itr.hasNext();) {
                    _activeCollectionDB.removeActiveCollection((Hashtable) itr.next());
                }
            }
        } catch (Exception e) {
            Logger.ERROR("Error in cancelExecution by product line: " + PLID
                    + " ,collection profile ID: " + String.valueOf(CPID)
                    + " ,model ID: " + String.valueOf(modelID)
                    + " ,version ID: " + String.valueOf(versionID), e);
        }
        return deletedRequestID;
    }

    private void cancelExecution(String PLID, int CPID, Vector activationReasons) {
        try {
            Hashtable deletedRequestID = _collector.removeByPLIdAndCPId(CPID, PLID, activationReasons);
            Logger.LOG("cancel execution by product line: " + PLID
                    + " ,collection profile ID: " + String.valueOf(CPID));
            _activeCollectionDB.removeActiveCollection(deletedRequestID);
        } catch (Exception e) {
            Logger.ERROR("cancel execution by product line: " + PLID
                    + " ,collection profile ID: " + String.valueOf(CPID), e);
        }
    }

	public void cancelExecution(TaskIdentifier taskIdentifier, String userName, Vector activationReasons) {
		try {
			Hashtable deletedRequestID = _collector.removeByTaskId(taskIdentifier, activationReasons);
			Logger.LOG("cancel task execution by task identifier: " + taskIdentifier);
			_activeCollectionDB.removeActiveCollection(deletedRequestID);

			// now send an alarm for each device 
			for (Enumeration devices = deletedRequestID.keys(); devices.hasMoreElements();) {
				HashMap alarmParams = createAlarmParams((String) devices.nextElement(), userName, "Remote"); 
				CorrelationHandler.getInstance().handleSystemAlarm( 
						2359319, true, alarmParams); 
			}
		} catch (Exception e) {
			Logger.ERROR("cancel task execution by task identifier: " + taskIdentifier, e);
		}
	}


    public Message cancelExecution(Hashtable params) {
        Object[] param = {c_CANCEL_OPTION};
        Message message = new Message();
        try {
            String userName = (String) params.get("LoginName");
            String userType = (String) params.get("OrigType");
            Hashtable listOfDevices = DecomposeUIParameters.getIDsListPerSuitableIDs(params,c_DEVICE_ID_KEY, c_REQUEST_ID_KEY);
            int resultCount = 0, result = 0;
            if (listOfDevices != null && !listOfDevices.isEmpty()) {
                String deviceSN = new String();
                Hashtable listForDelete = new Hashtable(3);
                Vector requestIDList;
                Vector deletedRequestID;

                Set keySet = listOfDevices.keySet();
                for (Iterator keyIterator = keySet.iterator(); keyIterator.hasNext();) {
                    deviceSN = (String) keyIterator.next();
                    requestIDList = (Vector) listOfDevices.get(deviceSN);
                    result += requestIDList.size();
                    deletedRequestID = _collector.removeByDvcSNAndReqId(deviceSN, requestIDList);
                    listForDelete.put(deviceSN, deletedRequestID);
                    resultCount += deletedRequestID.size();
                    if (deletedRequestID.size() > 0) {
                        HashMap alarmParams = createAlarmParams(deviceSN, userName, userType);
                        CorrelationHandler.getInstance().handleSystemAlarm(
                                2359319,
                                true, alarmParams);
                    }
                }// for
                _activeCollectionDB.removeActiveCollection(listForDelete);

                // result message
                if (result == resultCount) {
                    // success
                    message.setMessage(true, IMessageConstants.c_MSG_ID_CANCEL_EXECUTION_SUCCESS, param);
                    Logger.LOG(message.getText());
                    return message;
                } else if (resultCount == 0) {
                    //failed
                    message.setMessage(false, IMessageConstants.c_MSG_ID_CANCEL_EXECUTION_FAIL, null);
                    Logger.ERROR(message.getText());
                } else {
                    //fail action for one template or more
                    message.setMessage(true, IMessageConstants.c_MSG_ID_CANCEL_EXECUTION_NOT_ALL_SUCCESS, param);
                    Logger.LOG(message.getText());
                }
            } else {
                message.setMessage(false, IMessageConstants.c_MSG_ID_CANCEL_EXECUTION_FAIL, null);
                Logger.ERROR(message.getText());
            }
        } catch (Exception e) {
            Logger.ERROR("Error in cancelExecution ", e);
            message.setMessage(false, IMessageConstants.c_MSG_ID_CANCEL_EXECUTION_EXCEPTION, null);
        }
        return message;
    }

    private Message cancelExecution(Vector ActivationReasons) {
        Message message = new Message();
        try {
            String deviceSNs = new String();
            Hashtable requestIDList = _collector.removeByReason(ActivationReasons);

            //delete from db
            _activeCollectionDB.removeActiveCollection(requestIDList);

            //create the string
            for (Enumeration e = requestIDList.keys(); e.hasMoreElements();) {
                deviceSNs += (String) e.nextElement();
            }
            if (deviceSNs.length() > 0) {
                Logger.LOG("cancel execution by device SNs: " + deviceSNs);
            }

            message.setMessage(true, IMessageConstants.c_MSG_ID_REMOVE_ALL_CP, (Object[]) null);

        } catch (Exception e) {
            Logger.ERROR(IMessageConstants.c_MSG_ID_REMOVE_ALL_CP_FAILED, (Object[]) null, e);
            message.setMessage(true, IMessageConstants.c_MSG_ID_REMOVE_ALL_CP_FAILED, (Object[]) null);
        }
        return message;
    }

    private SubRequest createSubRequest(Device device, int CPID, long requestID,
            PLSettings mergePLSettings, ActivationReason activationReason,
            HashMap additionalData, Message msg) throws SiteException {
        SubRequest subRequest = null;
        try {

            String PLID = device.getPLEntity().get_ID();
            CollectionProfilesDB CPDB = CollectionProfilesDBFactory.createCollectionProfilesDB();
            CPHeader cpHeader = CPDB.getCollectionProfileHeader(PLID, CPID);
            if (cpHeader == null) {
                Object[] params = {String.valueOf(CPID), device.getSN()};
                msg.setMessage(false, IMessageConstants.c_MSG_ID_CP_HEADER_IS_EMPTY, params);
                Logger.ERROR(msg.getText());
            } else {
                subRequest = createSubRequest(device, cpHeader, requestID, mergePLSettings, activationReason, additionalData, msg);
            }
        } catch (SiteException se) {
            throw new SiteException(se.getMessage());
        } catch (Exception e) {
            Logger.ERROR("Error in createSubRequest ", e);
            msg.setMessage(false, IMessageConstants.c_MSG_ID_START_TEMPLATE_EXECUTION_CANT_EXECUTE_TEMPLATE, null);
        }
        return subRequest;
    }

    private SubRequest createSubRequest(Device device, CPHeader cpHeader,
            long requestID, PLSettings mergePLSettings,
            ActivationReason activationReason,
            HashMap additionalData, Message msg) throws SiteException {
        if (cpHeader == null) {
            Object[] params = {"", device.getSN()};
            msg.setMessage(false, IMessageConstants.c_MSG_ID_CP_HEADER_IS_EMPTY, params);
            Logger.ERROR(msg.getText());
            return null;
        }
        try {
            // check MV
            if (!isMVSuitableForDevice(device, cpHeader)) {
                Object[] params = {cpHeader.get_name(), device.getSN()};
                msg.setMessage(false, IMessageConstants.c_MSG_ID_NO_SUITABLE_MV_BETWEEN_DEVICE_CP, params);
                Logger.ERROR(msg.getText());
                return null;
            }

            // create policy fields
            Integer actionId = (Integer) additionalData.get("PolicyActionKey");
            int actId = (actionId == null) ? -1 : actionId.intValue();
            FieldsOfAction foa = createFieldsOfAction(cpHeader
                    , (String)additionalData.get("PMOriginatorType")
                    , (String)additionalData.get("PMOriginatorName")
                    , actId);
            additionalData.put("FieldsForPolicyAction", foa);

            // create subrequest object
            SubRequest subRequest = new SubRequest(requestID, activationReason, cpHeader, additionalData);
            subRequest.setDeviceSN(device.getSN());
            subRequest.setDeviceIP(device.getIP());
            subRequest.setDeviceName(device.getName());
            subRequest.setModelID(device.get_model().get_ID());
            subRequest.setModelName(device.get_model().get_name());
            subRequest.setVersionID(device.get_version().get_ID());
            subRequest.setVersionName(device.get_version().get_name());

            if (activationReason.get_reason() == '7') {
                subRequest.setIsSync('\u0003');
            }
            return subRequest;
        }// try
        catch (Exception e) {
            Logger.ERROR("Error in createSubRequest: " + e.getMessage());
            msg.setMessage(false, IMessageConstants.c_MSG_ID_START_TEMPLATE_EXECUTION_CANT_EXECUTE_TEMPLATE, null);
            return null;
        }
    }

    private Vector createVecOfActivationReasonAreNotRunningTogether(ActivationReason activationReason) {
        Vector activationList = new Vector(2);
        activationList.add(activationReason);
        if (activationReason.get_reason() == '2') {
            activationList.add(new ActivationReason('3'));
        } else if (activationReason.get_reason() == '3') {
            activationList.add(new ActivationReason('2'));
        }

        return activationList;
    }

    private Vector createVecOfCPIDByReason(Vector subRequests, ActivationReason i_reason) {
        Vector CPID = new Vector(3);
        try {
            int size = subRequests.size();
            for (int i = 0; i < size; i++) {
                SubRequest subRequest = (SubRequest) subRequests.elementAt(i);
                //compare the reason
                if (subRequest.getActivationReason().get_reason() == i_reason.get_reason()) {
                    //add the CPID
                    CPID.add(new Integer(subRequest.getCPID()));
                }
            }
        } catch (Exception e) {
            Logger.ERROR("Error in executeCollectionProfileForCollectNow ", e);
        }
        return CPID;
    }

    private Vector createVecOfCPIDs(Vector CPHeaders) {
        CPHeader cph = null;
        Vector vecCPIDs = new Vector(CPHeaders.size());
        Iterator itr = CPHeaders.iterator();
        while (itr.hasNext()) {
            //get header
            cph = (CPHeader) itr.next();
            //parse CPID
            vecCPIDs.addElement(String.valueOf(cph.get_cpID()));
            cph = null;
        }
        return vecCPIDs;
    }

    void executeActivetedCollectionProfile(String deviceSN, Vector listOfEntities, boolean initMode) {
        try {
            Enumeration e = listOfEntities.elements();
            ActiveCollectionEntity entity = null;
            Device device = DeviceFacadeFactory.getDeviceFacade().getDevice(new DeviceSN(deviceSN));
            PLSettings mergePLSettings = mergeDeviceSettings(device);
            while (e.hasMoreElements()) {
                try {
                    entity = (ActiveCollectionEntity) e.nextElement();
                } catch (Exception ex) {
                    Logger.ERROR("can't get entity of one activate collection ", ex);
                    continue;
                }

                //check if is the reason is auto
                if (isAutoActivation(entity.get_reason())) {
                    //create reason for executiion
                    Vector CPIDs = new Vector(1);
                    CPIDs.add(String.valueOf(entity.get_profileID()));
                    long requestID = -1;

                    if (entity.isPaused()) {
                        if (!initMode) {
                            _activeCollectionDB.removeActiveCollection(entity.get_requestID(), entity.get_deviceID()); // remove from DB
                        }
                    } else {
                        //check if the CP is running now on the device, if yes- remove this CP
                        requestID = entity.get_requestID();
                        _activeCollectionDB.isRunning(entity.get_deviceID(), CPIDs,
                                createVecOfActivationReasonAreNotRunningTogether(entity.get_reason()), false);
                    }
                    if (CPIDs.size() > 0) {//execute
                        executeCPonDevice(device, entity.get_profileID(), requestID, entity.get_reason(), null, new HashMap(1), mergePLSettings);
                    }

                } else {
                    Logger.ERROR("can't execute collection profile ID: " + String.valueOf(entity.get_profileID())
                            + " on device Unique ID: " + entity.get_deviceID() + " the flag of auto activation is false");
                }
            }//while
            executeToCollector(null);
            _activeCollectionDB.flush();

        } catch (Exception e) {
            Logger.ERROR("The execute from activate collection DB not succeed ", e);
        }
    }

    public void executeCollectionProfileAfterChangeMV(Device device, int previousModel, int previousVersion) {
        boolean MANY_CPS = true;
        try {
            HashMap additionalData = new HashMap(1);
            additionalData.put("PMOriginatorType", "Local");
            PLSettings mergePLSettings = null;
            // cancel all running profiles for the device.
            Vector removedSubRequests = cancelExecution(device.getSN());
            String PLID = device.getPLEntity().get_ID();
            Map<Integer, CPHeader> mapOfCPH = null;

            if (isAutoActivation()) {
                CollectionProfilesDB CPDB = CollectionProfilesDBFactory.createCollectionProfilesDB();
                mapOfCPH = CPDB.getActiveByDefaultProfileList(PLID, device.get_model().get_ID(), device.get_version().get_ID());
            }
            // execute those who run manually
            ActivationReason manualAR = new ActivationReason('3');
            Vector CPIDs = createVecOfCPIDByReason(removedSubRequests, manualAR);
            Vector vecAllCPs = new Vector(CPIDs);
            //check if the CP is running now on the device, if yes- remove this CP
            _activeCollectionDB.isRunning(device.getSN(), CPIDs,
                    createVecOfActivationReasonAreNotRunningTogether(manualAR), false);
            //Create the message to user that this CP running already
            handleRunningCPs(device.getSN(), vecAllCPs, CPIDs, null, true);
            //Executing to collector
            for (Enumeration e = CPIDs.elements(); e.hasMoreElements();) {
                int CPID = ((Integer) e.nextElement()).intValue();
                CPHeader cph = null;
                if (mapOfCPH != null && mapOfCPH.size() > 0) {
                    cph = mapOfCPH.remove(CPID);
                }
                if (mergePLSettings == null) {
                    mergePLSettings = mergeDeviceSettings(device);
                }
                executeCPonLockedDevice(device, CPID, -1, manualAR, cph, additionalData, mergePLSettings);
            }

            //execute those who run automatically
            ActivationReason autoAR = new ActivationReason('2');
            CPIDs = createVecOfCPIDByReason(removedSubRequests, autoAR);
            vecAllCPs = new Vector(CPIDs);
            //check if the CP is running now on the device, if yes- remove this CP
            _activeCollectionDB.isRunning(device.getSN(), CPIDs,
                    createVecOfActivationReasonAreNotRunningTogether(autoAR), false);
            //Create the message to user that this CP running already
            handleRunningCPs(device.getSN(), vecAllCPs, CPIDs, null, true);
            //Executing to collector
            for (Enumeration e = CPIDs.elements(); e.hasMoreElements();) {
                int CPID = ((Integer) e.nextElement()).intValue();
                CPHeader cph = null;
                if (mapOfCPH != null && mapOfCPH.size() > 0) {
                    cph = mapOfCPH.remove(CPID);
                }
                if (mergePLSettings == null) {
                    mergePLSettings = mergeDeviceSettings(device);
                }
                executeCPonLockedDevice(device, CPID, -1, autoAR, cph, additionalData, mergePLSettings);
            }

            // execute default collection profile.
            if (mapOfCPH != null && mapOfCPH.size() > 0) {
                for (CPHeader cph : mapOfCPH.values()) {
                    if (!cph.isCPExistForMV(previousModel, previousVersion)) {
                        if (mergePLSettings == null) {
                            mergePLSettings = mergeDeviceSettings(device);
                        }
                        executeCPonLockedDevice(device, cph.get_cpID(), -1, autoAR, cph, new HashMap(1), mergePLSettings);
                    }
                }
            }
            executeToCollector(null);
            _activeCollectionDB.flush();
        } catch (Exception e) {
            Logger.ERROR("Error in executeCollectionProfileForCollectNow ", e);
        }
    }

    public void executeDefaultCollectionProfilesAutomatically(Device device, ActivationReason activationReason) {
        if (isAutoActivation()) {
            HashMap additionalData = new HashMap(1);
            additionalData.put("PMOriginatorType", "Local");
            executeCPforDefaultActivationAfterCheckingFlags(device, activationReason, additionalData); 
            _activeCollectionDB.flush();
        }
    }

    public SmartString getDeviceListXmlByPlAndCp(String localeId, String plId, int cpId) {
        ActiveCollectionDB acDB = ActiveCollectionDBFactory.createActiveCollectionDB();
        XMLBuilder builder = new XMLBuilder();
        List<DeviceSN> vDeviceList = null;
        Map<String, ActivationReason> vActiveSNs = null;
        Hashtable attr = new Hashtable(1);
        final String ALL_KEY = "All";
        try {

            CollectionProfilesDB cpDb = CollectionProfilesDBFactory.createCollectionProfilesDB();
            CPHeader cpHeader = cpDb.getCollectionProfileHeader(plId, cpId);

            DeviceFacade deviceFacade = DeviceFacadeFactory.getDeviceFacade();
            if (ALL_KEY.equals(plId)) {
                vDeviceList = deviceFacade.getAllSNs();
                vActiveSNs = acDB.getRunningDevicesByPlAndCp(null, cpId);
            } else {
                vDeviceList = deviceFacade.getAllSNsByPL(plId);
                vActiveSNs = acDB.getRunningDevicesByPlAndCp(plId, cpId);
            }

            builder.createDoc("DeviceList", null);
            if (vDeviceList.size() <= 0) {
                Message msg = new Message(true, IMessageConstants.c_MSG_DEVICE_LIST_BY_PL, new Object[1]);
                return msg.toSmartString(localeId);
            } else {

                Device device;
                int matchDeviceCounter = 0;
                for (DeviceSN currentSn : vDeviceList) {
                    if (currentSn != null) {

                        device = deviceFacade.getDevice(currentSn);

                        int model = device.get_model().get_ID();
                        int version = device.get_version().get_ID();

                        //only filter general devices
                        if (cpId != -1 && !cpHeader.isCPExistForMV(model, version)) {
                            continue;
                        }

                        //set the selected or not attribute
                        String sSN = currentSn.toString();
                        if (vActiveSNs.keySet().contains(sSN)) {
                            attr.put("Active", "1");
							if (cpId != -1) { //for query from root node (cp not selected) the reason should be null
								attr.put("Reason", vActiveSNs.get(sSN).get_reason());
							}
                            vActiveSNs.remove(sSN);
                        } else {
                            attr.put("Active", "0");
                        }

                        builder.addElement("DeviceItem", attr, false);
                        attr.clear();
                        builder.addNode(device.toXml());
                        matchDeviceCounter++;
                        builder.close();
                    }
                }
                //in case we do not have device that match the template filter
                if (matchDeviceCounter == 0) {
                    Message msg = new Message(true, IMessageConstants.c_MSG_DEVICE_LIST_BY_PL, new Object[1]);
                    return msg.toSmartString(localeId);
                }
                builder.closeDoc();
            }			
        } catch (Exception e) {
            Logger.ERROR("Failed to Create the Device list.", e);
            return null;
        }

        return builder.toSmartString();
    }

    public SmartString getFullDeviceList(String localeId) {
        ActiveCollectionDB acDB = ActiveCollectionDBFactory.createActiveCollectionDB();
        XMLBuilder builder = new XMLBuilder();
        List<Device> vDeviceList = null;
        Vector vActiveSNs = null;
        Hashtable attr = new Hashtable(1);

        try {
            DeviceFacade deviceFacade = DeviceFacadeFactory.getDeviceFacade();
            vDeviceList = deviceFacade.getAllDevicesShallowCloned();
            vActiveSNs = acDB.getRunningDevice();

            builder.createDoc("DeviceList", null);
            if (vDeviceList.size() <= 0) {
                Message msg = new Message(true, IMessageConstants.c_MSG_DEVICE_LIST, new Object[1]);
                return msg.toSmartString(localeId);
            } else {

                for (Device currentDevice : vDeviceList) {
                    if (currentDevice != null) {

                        //set the selected o not attribute
                        String sSN = currentDevice.getSN();
                        if (sSN != null && sSN.length() > 0) {
                            if (vActiveSNs.contains(sSN)) {
                                vActiveSNs.removeElement(sSN);
                                attr.put("Active", "1");
                            } else {
                                attr.put("Active", "0");
                            }

                            builder.addElement("DeviceItem", attr, false);
                            attr.clear();
                            builder.addNode(currentDevice.toXml());
                            builder.close();
                        }
                    }
                }
                builder.closeDoc();
            }
        } catch (Exception e) {
            Logger.ERROR("Failed to Create the DEvice list.", e);
            return null;
        }

        return builder.toSmartString();

    }

    @Override
    public void executeCollectionProfileForViolation(Device device,
            ActivationReason activationReason, HashMap additionalData) {
        Logger.LOG("Start of execute collection profiles list (from action handler).");

        if (device == null) {
            Logger.ERROR("Device cannot be null");
            return;
        }

        try {
            InstancesForCPs instancesForCPs = (InstancesForCPs) additionalData.get("InstancesForCPs");
            Vector CPIDs = instancesForCPs.getCPIDsList();
            long requestId = ((Long) additionalData.get("RequestId")).longValue();

            executeCollectionProfilesOnDevice(device, CPIDs, requestId, activationReason, additionalData, new Message());
            _activeCollectionDB.flush();

        } catch (Exception e) {
            Logger.ERROR("Error to execute CP for violation on device Unique ID " + device.getSN().toString(), e);
        }

        Logger.LOG("End of execute collection profiles list (from action handler).");

    }

    private int executeCPforCollectNow(Device device, long requestID, ActivationReason activationReason,
            ExecutionSession session, Message msg, HashMap additionalData) {
        int numberOfExecuteCP = 0;

        try {
            Message newMsg = new Message();
            CPHeader cph;
            Vector CPHeaders = getCPforCollectNow(device);
            if (CPHeaders.size() == 0) {
                numberOfExecuteCP = -1;
            }
            SubRequest subRequest;
            int size;
            PLSettings mergePLSettings = mergeDeviceSettings(device);

            size = CPHeaders.size();

            for (int i = 0; i < size; i++) {
                cph = (CPHeader) CPHeaders.elementAt(i);
                subRequest = null;

                try {
                    subRequest = createSubRequest(device, cph, requestID, mergePLSettings, activationReason, additionalData, newMsg);
                } catch (SiteException se) {
                }

                if (subRequest == null) {
                    Logger.ERROR(newMsg.getText());
                    msg.appendMessage(newMsg);
                } else {
                    if (activationReason.get_reason() == 'X') {
                        subRequest.setIsSync('\u0002');
                    } else {
                        subRequest.setIsSync('\u0004');
                    }
                    if (isExecuteForbidden(subRequest)) {
                        msg.appendMessage(new Message(false, IMessageConstants.c_EXECUTION_HAS_FORBIDDEN, new Object[]{subRequest.getCPName()}));
                    } else {
                        session.addReferenceCount();
                        _collector.put(new CollectorObject(mergePLSettings, subRequest));
                    }
                }
            }
            if (numberOfExecuteCP != -1) {
                numberOfExecuteCP = executeToCollector(msg);
            }
            for (int i = numberOfExecuteCP; i > 0; i--) {
                session.recivedStatusFromCancledCollecton();
            }

        } catch (Exception e) {
            Logger.ERROR("Error in executeCollectionProfileForCollectNow ", e);
        }
        return numberOfExecuteCP;
    }

    public int executeDefaultCollectionProfilesManualy(String originatorName,
            Device device) {

        ActivationReason activationReason = new ActivationReason('2');

        if (device == null) {
            throw new IllegalArgumentException("Device cannot be null.");
        }

        HashMap additionalData = new HashMap(2);
        additionalData.put("PMOriginatorType", "Local");
        additionalData.put("PMOriginatorName", originatorName);

        device.get_sn().toString();
        int status = executeCPforDefaultActivationAfterCheckingFlags(device, activationReason, additionalData);

        _activeCollectionDB.flush();

        return status;

    }

    private int executeCPforDefaultActivationAfterCheckingFlags(Device device,
            ActivationReason activationReason, HashMap additionalData) {
        boolean MANY_CPS = true;
        int msgStatus = 0;
        try {
            boolean anyExecForbid = false, anyExecFailed = false;
            CPHeader cph;
            Map<Integer, CPHeader> mapOfCPH;
            SubRequest subRequest;
            Message msg = new Message();
            mapOfCPH = getCPforDefaultActivation(device);

            Collection<Integer> vecCPIDs = mapOfCPH.keySet();
            
            // drop the CPs that are already running on the device
            _activeCollectionDB.isRunning(device.getSN(), vecCPIDs, createVecOfActivationReasonAreNotRunningTogether(activationReason), false);

            PLSettings mergePLSettings = mergeDeviceSettings(device);

            for (Integer cpid : vecCPIDs) {
                cph = mapOfCPH.get(cpid);
                long requestID = SubRequest.generateRequestID();
                subRequest = null;

                try {
                    subRequest = createSubRequest(device, cph, requestID, mergePLSettings, activationReason, additionalData, msg);
                } catch (SiteException se) {
                }

                if (subRequest == null) {
                    anyExecFailed = true;
                    Logger.ERROR(msg.getText());
                } else if (isExecuteForbidden(subRequest)) {
                    anyExecForbid = true;
                    Vector CPIDs = new Vector(1);
                    CPIDs.add(String.valueOf(subRequest.getCPID()));

                    _activeCollectionDB.isRunning(subRequest.getDeviceSN(), CPIDs, createVecOfActivationReasonAreNotRunningTogether(subRequest.getActivationReason()), true);
                    if (CPIDs.size() > 0) {
                        addActivateCollectionToDB(subRequest, true);
                    }
                } else {
                    _collector.put(new CollectorObject(mergePLSettings, subRequest));
                    addActivateCollectionToDB(subRequest, false);
                }

                if (anyExecForbid && anyExecFailed) {
                    msgStatus = 3;
                } else if (anyExecForbid) {
                    msgStatus = 1;
                } else if (anyExecFailed) {
                    msgStatus = 2;
                }
            }

            executeToCollector(null);
        } catch (Exception e) {
            Logger.ERROR("Error in executeCollectionProfileForDefaultActivationAfterCheckingFlags ", e);
            msgStatus = -1;
        }
        return msgStatus;

    }

    /**
     * Performs a single collection execution on a device
     *
     *
     * @param device The device on which to execute
     * @param CPID ID of the collection profile to execute on the device
     * @param requestID ID of the request to execute
     * @param activationReason Activation reason
     * @param cph Collection profile header if known. If it is not known and
     * remains null, the CPH will be retrieved according to a collection profile
     * ID extracted from the CPID argument
     * @param additionalData [Optional] Additional data to be added to the
     * request
     * @param mergePLSettings The product line settings merged with the advanced
     * device settings of the device
     */
    public void executeCPonDevice(Device device, int CPID, long requestID, 
            ActivationReason activationReason, CPHeader cph, 
            HashMap additionalData, PLSettings mergePLSettings) {
        try {
            if (mergePLSettings == null) {
                mergePLSettings = mergeDeviceSettings(device);
            }

            additionalData.put("PMOriginatorType", "Local");

            if (!_activeCollectionDB.isWorking() || (_activeCollectionDB.isWorking() && !_activeCollectionDB.checkIfDea(device.getSN(), String.valueOf(CPID))))
            {
                executeCPonLockedDevice(device, CPID, requestID, activationReason, cph, additionalData, mergePLSettings);
            }
        } catch (Exception e) {
            Logger.ERROR("Error in startTemplateExecution ", e);
        }
    }

    /**
     * Lower level subroutine for a single collection execution on a device. The
     * calling method is required to perform all necessary validations.
     *
     * @param device The device on which to execute
     * @param CPID ID of the collection profile to execute on the device
     * @param requestID ID of the request to execute. If not positive, a new ID
     * is generated.
     * @param activationReason The reason for the request
     * @param cph Collection profile header if known. If it is not known and
     * remains null, the CPH will be retrieved according to a collection profile
     * ID extracted from the CPID argument
     * @param additionalData [Optional] Additional data to be added to the
     * request
     * @param mergePLSettings The product line settings merged with the advanced
     * device settings of the device
     * @return the result message of the execution
     */
    private Message executeCPonLockedDevice(Device device, int CPID, long requestID,
            ActivationReason activationReason, CPHeader cph, HashMap additionalData, 
            PLSettings mergePLSettings) {

        Message msg = new Message();
        SubRequest subRequest = null;

        if (requestID <= 0) {
            requestID = SubRequest.generateRequestID();
        }

        try {
            try {
                if (cph != null) {
                    subRequest = createSubRequest(device, cph, requestID, mergePLSettings, activationReason, additionalData, msg);
                } else {
                    subRequest = createSubRequest(device, CPID, requestID, mergePLSettings, activationReason, additionalData, msg);
                }

                if (subRequest != null) {
                    if (isExecuteForbidden(subRequest)) {
                        Object[] msgParams = {subRequest.getCPName(), subRequest.getDeviceSN()};
                        msg.setMessage(false, IMessageConstants.c_MSG_ID_EXECUTION_FORBIDDEN, msgParams);
                        Logger.WARNING(msg.getText());

                        Vector CPIDs = new Vector(1);
                        CPIDs.add(String.valueOf(subRequest.getCPID()));
                        _activeCollectionDB.isRunning(subRequest.getDeviceSN(), CPIDs, createVecOfActivationReasonAreNotRunningTogether(subRequest.getActivationReason()), true);
                        if (CPIDs.size() > 0) { //execute
                            addActivateCollectionToDB(subRequest, true);
                        }
                    } else {
                        _collector.put(new CollectorObject(mergePLSettings, subRequest));
                        addActivateCollectionToDB(subRequest, false);
                    }
                }
            }
            catch (SiteException se) {
                Logger.WARNING(se.getMessage() + "  Can't execute CP id: " + CPID);
                msg.setMessage(false, IMessageConstants.c_MSG_ID_START_TEMPLATE_EXECUTION_CANT_EXECUTE_TEMPLATE, null);
            }
        } catch (Exception e) {
            msg.setMessage(false, IMessageConstants.c_MSG_ID_START_TEMPLATE_EXECUTION_CANT_EXECUTE_TEMPLATE, null);
            Logger.ERROR(msg.getText(), e);
            subRequest = null;
        }

        return msg;
    }

    public int executeCollectionProfilesOnDevice(Device device, Vector CPIDList,
             long requestID, ActivationReason activationReason, HashMap additionalData,
             Message message) {

        boolean MANY_CPS = true;
        int numOfSuccess = 0;
        Object[] policyParams = {new Integer(0)};

        //additional data
        String userName = (String)additionalData.get("PMOriginatorName");
        String userType = (String)additionalData.get("OrigType");
        if (userName == null) {
            userName = "";
        }
        if (userType == null) {
            userType = "";
        }

        // this relevant for activate once mode
        Hashtable ActivateListOfOnce = null;
        if (activationReason.get_reason() == '7') {
            ActivateListOfOnce = _collector.getByReason(activationReason);
        }

        // the additionalData map should always have the originator type
        additionalData.put("PMOriginatorType", "Local");

        // check which CPs are already running
        Vector vecAllCPs = new Vector(CPIDList);
        _activeCollectionDB.isRunning(device.getSN().toString(), CPIDList, createVecOfActivationReasonAreNotRunningTogether(activationReason), false);

        handleRunningCPs(device.getSN().toString(), vecAllCPs, CPIDList, message, MANY_CPS);

        int size = CPIDList.size();
        int CPID;

        PLSettings mergePLSettings = mergeDeviceSettings(device);

        //Executing to Collector
        for (int i = 0; i < size; i++) {
            CPID = Integer.parseInt(((String) CPIDList.elementAt(i)));
            
            if (!isCPActiveAsActOnceReson(ActivateListOfOnce, device.getSN().toString(), CPID)) {
                //Executing the cp on device
                Message msg = executeCPonLockedDevice(device, CPID, requestID, activationReason,
                        null, additionalData, mergePLSettings);
                if (msg.get_messageID().equalsIgnoreCase(IMessageConstants.c_MSG_ID_EXECUTION_FORBIDDEN)) {
                    if (((Integer) policyParams[0]).intValue() == 0) {
                        policyParams[0] = new Integer(1);
                    }

                } else if (msg.is_success()) {
                    numOfSuccess++;
                }
            }

        }

        //raise the system alarms only when no request ID was given and something was executed
        if (requestID == 0 && numOfSuccess > 0) {
            HashMap alarmParams = createAlarmParams(device, userName, userType);

            CorrelationHandler.getInstance().handleSystemAlarm(2359318, true, alarmParams);

            if (activationReason.get_reason() == '3') {
                CorrelationHandler.getInstance().handleSystemAlarm(2228294, true, alarmParams);
            }
        }

        if (numOfSuccess == 0) {
            message.setMessage(false, IMessageConstants.c_MSG_ID_START_EXECUTION_BY_TEMPLATE_AND_DEVICE_FAILD, policyParams);
            Logger.ERROR(message.getText());
        } else {
            //Executing to collector
            executeToCollector(message);
        }

        return numOfSuccess;

    }

    /**
     * performs auto detection on the device that we add.
     *
     * @param advancedDeviceSettings
     * @param activationReason
     * @return
     */
    public DataCollectionBodyResult executeAutoDetaction(String deviceIP, String PLID,
            AdvancedDeviceSettings advancedDeviceSettings, ActivationReason activationReason, boolean isPL) {
        ExecutionSession session = null;
        CPHeader cphForAuto =  null;
        
        try {
            CollectionProfilesDB CPDB = CollectionProfilesDBFactory.createCollectionProfilesDB();
            //get the collection profile header for auto execution
            if (isPL) {
                cphForAuto = CPDB.getPLAutoCPHeader(PLID);
            } else {
                cphForAuto = CPDB.getRestAutoCPHeader(PLID);
            }
         
            if (cphForAuto == null) {
                Logger.ERROR("can't get collection profile header for device IP: " + deviceIP);
                return null;
            }

            PLSettings mergePLSettings = mergeDeviceSettings(PLID, advancedDeviceSettings);

            //create the request
            long requestID = SubRequest.generateRequestID();
            HashMap additionalData = new HashMap(1);
            additionalData.put("FieldsForPolicyAction", new FieldsOfAction(3, "Local"));
            SubRequest subRequest = new SubRequest(requestID, activationReason, cphForAuto, additionalData);

            //set the sync method
            subRequest.setIsSync('\u0001');
            subRequest.setDeviceIP(deviceIP);

            session = new ExecutionSession(requestID, true);
            _syncSessionManager.put(new Long(requestID), session);

            //send to collector
            session.addReferenceCount();
            Message msg = _collector.add(subRequest, mergePLSettings);
            session.set_sendAllRequests(true);

            if (msg.is_success()) { // wait to the result from the session//
                session.sessionWait();
                if (!session.is_sendAllRequests() || session.get_referenceCount() != 0) {
                    // problem with time out
                    Logger.ERROR("Timeout occured while attemping to retrieve Unique ID with IP: " + deviceIP);
                }
            } else {// no device so session freed//
                session.recivedStatusFromCancledCollecton();
            }
            // remove session//
            _syncSessionManager.remove(new Long(requestID));
        } catch (Exception e) {
            Logger.ERROR("Error in syncSerialExecution ", e);
        }
        
        return session == null ? null : session.get_result();
    }

    public Hashtable executeSyncCollectionProfile(List<Device> deviList, ActivationReason activationReason, Message msg, HashMap additionalData) {
        try {
            int numberOFCP;
            String devListForLog = new String();
            String devListForMsg = new String();
            long requestID;
            requestID = SubRequest.generateRequestID();
            ExecutionSession session = new ExecutionSession(requestID, false);
            _syncSessionManager.put(new Long(requestID), session);

            for (Device device : deviList) {
                //Executing the cp on device
                numberOFCP = executeCPforCollectNow(device, requestID, activationReason, session, msg, additionalData);
                if (numberOFCP == -1) // no CP to execute//
                {
                    devListForLog = devListForLog + device.getName() + " (" + device.getIP() + ") " + device.getSN().toString() + " ";
                    devListForMsg = devListForMsg + device.getName() + " (" + device.getIP() + ") ";
                }
            }

            ///wait to response;
            if (session.get_referenceCount() > 0) {
                session.set_sendAllRequests(true);
                session.sessionWaitNoTimeout();
                if (!session.is_sendAllRequests() || session.get_referenceCount() != 0) {
                    Logger.ERROR(IMessageConstants.c_MSG_ID_TIME_OUT_OCCURS_ON_SYNC_EXECUTION, (Object[]) null);
                    msg.appendMessage(false, IMessageConstants.c_MSG_ID_TIME_OUT_OCCURS_ON_SYNC_EXECUTION, null);
                }
                if (session.is_cancleCPOccurs()) {
                    Logger.ERROR(IMessageConstants.c_MSG_ID_CANCELED_CP_ON_SYNC_EXECUTION, (Object[]) null);
                    msg.appendMessage(false, IMessageConstants.c_MSG_ID_CANCELED_CP_ON_SYNC_EXECUTION, null);
                }
            }
            _syncSessionManager.remove(new Long(requestID));
            if (devListForLog.length() > 0) {
                Object[] paramMsg = {devListForMsg};
                msg.appendMessage(false, IMessageConstants.c_MSG_ID_EXECUTE_SYNC_CP_CANT_EXECUTE_ON_DEVICES, paramMsg);
                Object[] paramLog = {devListForLog};
                Logger.ERROR(IMessageConstants.c_MSG_ID_EXECUTE_SYNC_CP_CANT_EXECUTE_ON_DEVICES, paramLog);
            }
            if (!msg.is_success()) {
                msg.setMessage(false, IMessageConstants.c_MSG_ID_PROBLEM_IN_COLLECT_NOW, null);
            }
            return session.get_devicesCollectionsTable();
        } catch (Exception e) {
            Logger.ERROR("Error in executeSyncCollectionProfile() ", e);
            return null;
        }
    }

    public int executeToCollector(Message msg) {
        int failRequests;
        StringBuffer numOfFailure = new StringBuffer();
        Vector subRequestList = new Vector(15);
        ExecuteMsg executeMsg = _collector.execute(subRequestList, numOfFailure);
        int size = subRequestList.size();
        for (int i = 0; i < size; i++) {
            SubRequest sr = (SubRequest) subRequestList.elementAt(i);
            _activeCollectionDB.removeActiveCollection(sr.getRequestID(), sr.getDeviceSN());
        }
        executeMsg.setMessage(msg);

        failRequests = 0;
        if (numOfFailure.length() > 0) {
            failRequests = Integer.parseInt(numOfFailure.toString());
        }
        return failRequests;
    }

    public ActiveCollectionDB get_activeCollectionDB() {
        return _activeCollectionDB;
    }

    public SmartString getCollectionActivationByCPIDAndPLID(String localeId, String PLID, int CPID) throws SiteException {
        XMLBuilder profilesBuilder = null;
        try {
            profilesBuilder = new XMLBuilder();

            // add root
            profilesBuilder.addElement(c_ACTIVATION_LIST_FROM_PL, false);

            //create and add header
            profilesBuilder.addElement("Header", false);
            addSingleProfileXML(profilesBuilder, CPID, PLID, false);
            profilesBuilder.close();

            //add body
            profilesBuilder.addElement("Body", false);

            //add the list of all requests
            profilesBuilder.addElement("ActivationList", false);

            Hashtable activeProfileList = addRequestsNodesForProfile(profilesBuilder, PLID, CPID);

            //add the devices that are not running the CP
            Message errMsg = addDevicesNodes(activeProfileList, profilesBuilder, PLID);
            if (errMsg != null) {
                throw new SiteException(errMsg.is_success(), "", errMsg.get_messageID(), errMsg.getParams());
            }

            profilesBuilder.close(); //activation list
            profilesBuilder.close(); //body

            //end documnet
            profilesBuilder.close();
        } catch (Exception e) {
            Logger.ERROR("Error in getCollectionActivationByTemplateID. profile Id =  " + CPID , e);
            throw new SiteException(false, "", IMessageConstants.c_MSG_ID_GET_COLLECTION_ACTIVATION_EXCEPTION, null);
        }
        return profilesBuilder.toSmartString();

    }

    private void addSingleProfileXML(XMLBuilder xmlBuilder, int CPID, String PLID, boolean i_isRequest) {
        try {
            CPHeader cph = CollectionProfilesDBFactory.createCollectionProfilesDB().getCollectionProfileHeader(PLID, CPID);
            if (cph != null) {
                addSingleProfileXML(xmlBuilder, cph, i_isRequest);
            }
        } catch (Exception e) {
            Logger.ERROR("Can't build collection profile XML. Profile Id = " + String.valueOf(CPID) + ", Product Line ID = " + PLID, e);
        }
    }

    public SmartString getCollectionActivationByDeviceSN(String localeId, String deviceSN) throws SiteException {
        Object[] params;
        XMLBuilder profilesBuilder = null;
        try {
            profilesBuilder = new XMLBuilder();
            PLEntity productLine = null;
            // add the header//
            Device device = DeviceFacadeFactory.getDeviceFacade().getClonedDevice(deviceSN);
            if (device != null) {
                productLine = device.getPLEntity();
            }
            if (productLine == null) {
                params = new Object[1];
                params[0] = deviceSN;
                throw new SiteException(false, "", IMessageConstants.c_MSG_ID_GET_COLLECTION_ACTIVATION_NO_SUCH_DEVICE, params);
            }
            String PLID = productLine.get_ID();
            // add root
            profilesBuilder.addElement(c_ACTIVATION_LIST_FROM_DEVICE, false);
            //create and add header
            profilesBuilder.addElement("Header", false);
            profilesBuilder.addNode(device.toXml());
            profilesBuilder.close();

            //add body
            profilesBuilder.addElement("Body", false);

            List list = _collector.getRequestStatusList(deviceSN);
            profilesBuilder.addElement("ActivationList", false);
            //add the requests that the collector holds for the device
            Hashtable activeProfileList = addRequestsNodesForDevice(list, profilesBuilder, deviceSN, PLID);

            //add also the profiles that are not running
            // <Request> will contain collection profile and the value of collection status PENDING (0)
            Message errMsg = addProfilesNodes(activeProfileList, profilesBuilder, device, PLID);
            if (errMsg != null) {
                return new SmartString("<RM>" + errMsg.toXml(localeId) + "<SN>" + deviceSN + "</SN>" + "</RM>");
            }
            profilesBuilder.close();//activation list
            profilesBuilder.close();//body
            //end documnet
            profilesBuilder.close();

        } catch (SiteException se) {
            throw se;
        } catch (Exception e) {
            Logger.ERROR("Error in getCollectionActivationByDeviceID on device Unique ID " + deviceSN, e);
            throw new SiteException(false, "", IMessageConstants.c_MSG_ID_GET_COLLECTION_ACTIVATION_EXCEPTION, null);
        }
        return profilesBuilder.toSmartString();
    }

    public SmartString getCollectionStatusByDeviceSN(String localeId, String deviceSN) throws SiteException {
        Object[] params;
        XMLBuilder profilesBuilder = null;
        try {
            profilesBuilder = new XMLBuilder();
            PLEntity productLine = null;
            // add the header//
            Device device = DeviceFacadeFactory.getDeviceFacade().getClonedDevice(deviceSN);
            if (device != null) {
                productLine = device.getPLEntity();
            }
            if (productLine == null) {
                params = new Object[1];
                params[0] = deviceSN;
                throw new SiteException(false, "", IMessageConstants.c_MSG_ID_GET_COLLECTION_ACTIVATION_NO_SUCH_DEVICE, params);
            }
            String PLID = productLine.get_ID();
            // add root
            profilesBuilder.addElement(c_ACTIVATION_LIST_FROM_DEVICE, false);
            //create and add header
            profilesBuilder.addElement("Header", false);
            profilesBuilder.addNode(device.toXml());
            profilesBuilder.close();

            //add body
            profilesBuilder.addElement("Body", false);

            List list = _collector.getRequestStatusList(deviceSN);
            profilesBuilder.addElement("ActivationList", false);
            //add the requests that the collector holds for the device
            addRequestsNodesForDevice(list, profilesBuilder, deviceSN, PLID);

			if (list == null || list.isEmpty()) {
				Logger.LOG("No collection profiles are currently executing for device: " + device.getName());

				Object[] params2 = {device.getName()};
				Message msg = new Message(true, IMessageConstants.c_MSG_ID_NO_CP_FOR_DEVICE, params2);
				return new SmartString("<RM>" + msg.toXml(localeId) + "<SN>" + deviceSN + "</SN>" + "</RM>");
			}

            profilesBuilder.close(); //activation list
            profilesBuilder.close(); //body
            //end documnet
            profilesBuilder.close();
        } catch (SiteException se) {
            throw se;
        } catch (Exception e) {
            Logger.ERROR("Error in getCollectionActivationByDeviceID on device Unique ID " + deviceSN, e);
            throw new SiteException(false, "", IMessageConstants.c_MSG_ID_GET_COLLECTION_ACTIVATION_EXCEPTION, null);
        }
        return profilesBuilder.toSmartString();
    }

    private Vector getCPforCollectNow(Device device) {
        Vector CPHeaders = null;
        try {
            CollectionProfilesDB CPDB = CollectionProfilesDBFactory.createCollectionProfilesDB();
            CPHeaders = CPDB.getCollectNowProfileList(device.getPLEntity().get_ID(),
                    device.get_model().get_ID(),
                    device.get_version().get_ID());
        } catch (Exception e) {
            Logger.ERROR("Error in getCollectionProfilesForCollectNow(Device device) ", e);
        }
        return CPHeaders;
    }

    private Map<Integer, CPHeader> getCPforDefaultActivation(Device device) {
        try {
            CollectionProfilesDB CPDB = CollectionProfilesDBFactory.createCollectionProfilesDB();
            return CPDB.getActiveByDefaultProfileList(device.getPLEntity().get_ID(),
                    device.get_model().get_ID(), device.get_version().get_ID());
        } catch (Exception e) {
            Logger.ERROR("Error in getCollectionProfilesForDefaultActivation(Device device) ", e);
            return null;
        }
    }

    public Vector getDevicesActivationByPLID(String PLID) {
        try {
            return _activeCollectionDB.getRunningDevice(PLID);
        } catch (Exception e) {
            Logger.ERROR("Error in getDeviceActivationByPLID(PLID) ", e);
            return null;
        }
    }

    public void handleRunningCPs(String i_SN, Vector i_AllCPs, Vector i_NotRunningCPs, Message result, boolean bCPs) {
        //There are CPs that are running on the device
        //Create the message for the user
        if (i_AllCPs.size() >= i_NotRunningCPs.size()) {
            // get the running CP 
            i_AllCPs.removeAll(i_NotRunningCPs);
            //create the message
            Object[] params = {"", "Unique ID " + i_SN};
            params[0] = "IDs: " + i_AllCPs.toString();
            //add to the output XML that CP ids are running on the SN
            if (i_AllCPs.size() > 0) {
                if (result != null) {
                    result.appendMessage(false, IMessageConstants.c_MSG_ID_COLLECTION_PROFILE_ALREADY_RUNNING, params);
                }
                if (bCPs) {//Start executio for device
                    Logger.ERROR("The following collection profiles: " + i_AllCPs.toString() + " are already running on device Unique ID: " + i_SN);
                } else {
                    Logger.ERROR("The collection profile: " + i_SN + " is running already on the following device SNs: " + i_AllCPs.toString());
                }
            }
        }
    }

    private boolean isAutoActivation() {
        return ConfigurationParameters.getInstance().is_autoActivation();
    }

    private boolean isAutoActivation(ActivationReason activationReason) {
        if (activationReason.get_reason() == '2') {
            return isAutoActivation();
        } else {
            return true;
        }
    }

    private boolean isMVSuitableForDevice(Device device, CPHeader cph) {
        CPEntity cpe;
        boolean suitable = false;
        Enumeration enume = cph._vecCPEntity.elements();
        while (enume.hasMoreElements() && (!suitable)) {
            cpe = (CPEntity) enume.nextElement();
            if (cpe.get_modelID() == device.get_model().get_ID()
                    && cpe.get_versionID() == device.get_version().get_ID()) {
                suitable = true;
            }
        }
        return suitable;
    }

    private boolean isReasonAutoActivationOrManual(ActivationReason ar) {
        if (ar.get_reason() == '2' || ar.get_reason() == '3') {
            return true;
        } else {
            return false;
        }
    }

    private PLSettings mergeDeviceSettings(Device device) {
        //get the device advenced settings for the FTP/FTPS setting
        AdvancedDeviceSettings advancedDeviceSetting = device.get_advancedSets();
        //merge the device settings with the PL settings
        return mergeDeviceSettings(device.getPLEntity().get_ID(), advancedDeviceSetting);

    }

    public PLSettings mergeDeviceSettings(String PLID, AdvancedDeviceSettings advancedDeviceSetting) {
        try {
            ProductLinesDB productLinesDB = ProductLinesDBFactory.createProductLinesDB();
            //get PL setting
            PLSettings mergePLSettings = productLinesDB.getPLSettings(PLID);
            //merge
            boolean success = mergePLSettings.merge(advancedDeviceSetting);
            if (!success) {
                return null;
            }
            return mergePLSettings;
        } catch (Exception e) {
            Logger.ERROR("Error in margeDeviceSettings ", e);
        }
        return null;
    }

    /**
     * @see com.weltetra.common.ICollectionExecution#receiveDataCollection(com.weltetra.common.SubRequestStatus)
     */
    @Override
    public void receiveDataCollection(SubRequestStatus subRequestStatus) {
        String deviceSN = null;//for logging and exception
        try {
            SubRequest subRequest = subRequestStatus.getSubRequest();
            ExecutionSession session = (ExecutionSession) _syncSessionManager.get(
                    new Long(subRequest.getRequestID()));
            char reason = subRequest.getActivationReason().get_reason();

            if (subRequestStatus.isLast() && !subRequest.isSync()
                    && reason != '1' && reason != '4'
                    && reason != '9') {
                _activeCollectionDB.removeActiveCollection(subRequest.getRequestID(), subRequest.getDeviceSN());
            }

            if (session != null) { //case synk mode
                if (subRequestStatus.isStopped()) { //not collect data
                    session.recivedStatusFromCancledCollecton();
                    return;
                } else if (session.is_forAuto()) { //create data structure for auto
                    session.set_result(subRequestStatus.getResult());
                    session.freeSession();
                    return;
                }//else to continue with request. enter to database
            } else if (subRequest.isSyncForSN()) {
                Logger.ERROR("The sync session to get the Unique ID for device IP: " + subRequest.getDeviceIP() + " has removed. (exit from the function)");
                return;
            }

            deviceSN = subRequest.getDeviceSN();

            if (deviceSN == null) {
                Logger.ERROR("can't collect the Unique ID for Device Unique ID: " + subRequest.getDeviceSN() + " device IP: " + subRequest.getDeviceIP());
                return;
            }

            if (subRequestStatus.isStopped()) {
                Logger.WARNING("The request ID: " + subRequest.getRequestID() + " on device Unique ID: "
                        + deviceSN + " has deactivate, the data collection not saved and the action not perform");
                return;
            }

            // save the data to the database.
            DataCollectionEntity dataCollectionEntity = null;


            if (reason == '4') {
                
                //create temp file
                TaskIdentifier taskIden = subRequest.getTaskIdentifier();
                             
                Vector<TempFile> vecOfFiles = subRequestStatus.getFTPfiles();
                String fileName = taskIden.getTaskUniqueID() + "_";
                if (!vecOfFiles.isEmpty()) {
                    TempFile temp = vecOfFiles.firstElement();
                    fileName += temp.getName();
                }
                
                String path = SiteManager.getTempSitePath() + fileName;
                TempFile tempCPFile = new TempFile(path);
                
                Device device = DeviceRepositoryFactory.getDeviceRepository().getDeviceBySN(new DeviceSN(deviceSN));

                if (device == null) {
                    Logger.ERROR("can't collect the Unique ID for Device Unique ID: " + subRequest.getDeviceSN() + " device IP: " + subRequest.getDeviceIP());
                    return;
                }
                
                final FTPDeviceSettings ftpDeviceSettings = device.get_advancedSets().get_ftp();
                String charset = null;
                if (ftpDeviceSettings != null) {
                    charset = ftpDeviceSettings.getCharset();
                }

                dataCollectionEntity = DataCollectionDBFactory.createDataCollectionDB().createDataCollection(subRequestStatus, tempCPFile, charset);

                TaskManager tm = TaskManager.getInstance();
                tm.addCollectedData(taskIden, tempCPFile, dataCollectionEntity.get_ExecutionDate(),
                        subRequestStatus.get_protocolStatus().toStringBuffer(true));

                subRequestStatus.getActionRule().setFlags(subRequestStatus);
            } else {
                subRequestStatus.getActionRule().setFlags(subRequestStatus);
                final String charset = null;
                dataCollectionEntity = DataCollectionDBFactory.createDataCollectionDB().addDataCollection(subRequestStatus, charset);
            }

            if (dataCollectionEntity != null) {
                //alarm
                long dcId = Long.parseLong(dataCollectionEntity.getDataCollectionID());

                if (System.getProperty("bench.alarms.ignore") == null) {
                    CorrelationHandler.getInstance().handleExecution(subRequest, subRequestStatus.getActionRule(), dcId);
                }

                // execute the violation action
                executeViolationActions(subRequestStatus, dataCollectionEntity);

                if (subRequestStatus.is_markAsAuto()) { // from auto execution.
                    PeriodicReportFactory.createPeriodicReport().addCollectionToPeriodic(dataCollectionEntity);
                }

                if (session != null) {
                    session.addDataCollectionEntity(dataCollectionEntity);
                }
            }

        } catch (Exception e) {
            if (deviceSN == null) {
                Logger.ERROR("Error in receiveDataCollection ", e);
            } else {
                Logger.ERROR("Error in receiveDataCollection on device Unique ID " + deviceSN, e);
            }
        }
    }

    /**
     * Execute a violation action.
     *
     * @param srs
     * @param dce
     */
    private void executeViolationActions(SubRequestStatus srs, DataCollectionEntity dce) {
        try {
            ActionsHandler actionRules = srs.getActionRule();
            ActionSendReport actSendRep = actionRules.getActionSendReport();
            actSendRep.set(srs, dce, actionRules.get_severity(), actionRules.getSiteDesc());

            //to send all action to the actions queue
            Vector vec = new Vector(1);
            vec.add(actSendRep);
            ActionsManager actMngr = ActionsManager.getInstance();
            actMngr.addActions(vec);

        } catch (Exception ex) {
            Logger.ERROR("problem in execute or write violation log ", ex);
        }
    }

    public Message cancelExecutionOfAllReasons(Hashtable params) {
        Message message = new Message();
        try {
            Vector<String> deviceList = extractDeviceVectorFromHashTable(params);
            Hashtable requestIDList = _collector.removeByDvcSN(deviceList);
            _activeCollectionDB.removeActiveCollection(requestIDList);
            message = postCancelExecution(params, requestIDList);
        } catch (Exception e) {
            Logger.ERROR(IMessageConstants.c_MSG_ID_REMOVE_ALL_CP_FAILED, null, e);
            message.setMessage(false, IMessageConstants.c_MSG_ID_REMOVE_ALL_CP_FAILED, null);
        }
        return message;
    }

    public Message cancelExecutionByCpOfAllReasons(Hashtable params, int cpId) {
        Message message = new Message();
        try {
            Vector<String> deviceList = extractDeviceVectorFromHashTable(params);
            Hashtable requestIDList = _collector.removeByDeviceVecSNAndCP(deviceList, cpId);
            _activeCollectionDB.removeActiveCollection(requestIDList);
            message = postCancelExecution(params, requestIDList);
        } catch (Exception e) {
            Logger.ERROR(IMessageConstants.c_MSG_ID_REMOVE_ALL_CP_FAILED, null, e);
            message.setMessage(false, IMessageConstants.c_MSG_ID_REMOVE_ALL_CP_FAILED, null);
        }
        return message;
    }

    private Vector<String> extractDeviceVectorFromHashTable(Hashtable params)
            throws NumberFormatException {
        Vector<String> deviceList = new Vector<String>();
        int numberOfDevices = Integer.valueOf((String) params.get("DeviceNumber"));

        for (int index = 1; index <= numberOfDevices; index++) {
            deviceList.add((String) params.get(c_DEVICE_ID_KEY + index));
        }
        return deviceList;
    }

    private Message postCancelExecution(Hashtable params,
            Hashtable requestIDList) {
        List<DeviceSN> deviceSNs = new ArrayList<DeviceSN>();
        StringBuilder devicesString = new StringBuilder();

        if (requestIDList.isEmpty()) {
            return new Message(true, IMessageConstants.c_MSG_INACTIVE_PROFILES_CANNOT_DEACTIVATE, null);
        }

        // create the string
        for (Enumeration e = requestIDList.keys(); e.hasMoreElements();) {
            deviceSNs.add(new DeviceSN((String) e.nextElement()));
        }

        // get device names and IPs from device facade
        List<Device> devices;
        try {
            devices = DeviceFacadeFactory.getDeviceFacade().getDevicesBySNs(deviceSNs);
            for (Device device : devices) {
                devicesString.append(device.getName()).append('(').append(
                        device.getIP()).append(')').append(' ');
            }
        } catch (SiteException e) {
            Logger.ERROR("Failed to get list of devices." + e.toString());
            return e.getSiteMessage();
        }

        if (!deviceSNs.isEmpty()) {
            Logger.LOG("Execution profiles were canceled for the following devices: "
                    + devicesString);
        }

        // send one cancel alarm
        HashMap<String, Object> alarmParams = new HashMap<String, Object>(4);
        if (deviceSNs.size() > 1) {
            alarmParams.put("$originator_user", params.get("LoginName"));
            alarmParams.put("$originator_type", params.get("OrigType"));
            alarmParams.put("$devices_string", devicesString.toString());
            CorrelationHandler.getInstance().handleSystemAlarm(
                    2359342,
                    true, alarmParams);
        } else {
            // Single device
            Device device = devices.get(0);
            alarmParams.put("$device_name", device.getName());
            alarmParams.put("$device_ip", device.getIP());
            alarmParams.put("$originator_user", params.get("LoginName"));
            alarmParams.put("$originator_type", params.get("OrigType"));
            CorrelationHandler.getInstance().handleSystemAlarm(
                    2359319,
                    true, alarmParams);
        }
        return new Message(true, IMessageConstants.c_MSG_ID_REMOVE_ALL_CP, null);
    }

    public void updateCollectionProfilesByDeviceSN(Device device) {
        try {
            if (device != null) {
                PLSettings mergePLSettings = mergeDeviceSettings(device);
                _collector.updateCollections(mergePLSettings, device.getSN(), device.getIP());
            } else {
                Logger.ERROR("problem in updateCollectionProfilesByDeviceSN(Device device, String deviceIP) the device object is null");
            }
        } catch (Exception e) {
            Logger.ERROR("Problem in updateCollectionProfilesByDeviceSN(Device device, String deviceIP) - device Unique ID: " + device.getSN(), e);
        }
    }

    public void updateCollectionProfilesByDeviceSNList(Vector deviceSNs) {
        try {
            int size = deviceSNs.size();
            for (int i = 0; i < size; i++) {
                String deviceSN = (String) deviceSNs.elementAt(i);
                Device device = DeviceFacadeFactory.getDeviceFacade().getClonedDevice(deviceSN);
                if (device != null) {
                    updateCollectionProfilesByDeviceSN(device);
                }
            }
        } catch (Exception e) {
            Logger.ERROR("updateCollectionProfilesByDeviceSNList(Vector deviceSNs) ", e);
        }
    }

    public DataCollectionBodyResult executeSyncCollectionExecutionForSerial(String deviceIP, String PLID, int modelID,
            String modelName, int versionID, String versionName, AdvancedDeviceSettings advancedDeviceSettings,
            ActivationReason activationReason) {
        ExecutionSession session = null;
        try {
            CollectionProfilesDB CPDB = CollectionProfilesDBFactory.createCollectionProfilesDB();
            //get the collection profile header for serial number
            CPHeader cphForSN = CPDB.getSerialNumberCPHeader(PLID);

            if (cphForSN == null) {
                Logger.ERROR("can't get collection profile header for device IP: " + deviceIP);
                return null;
            }
            PLSettings mergePLSettings = mergeDeviceSettings(PLID, advancedDeviceSettings);

            // create policy fields
            HashMap additionalData = new HashMap(1);
            FieldsOfAction fieldsOfAction = new FieldsOfAction(3, "Local");
            additionalData.put("FieldsForPolicyAction", fieldsOfAction);

            //create the request
            long requestID = SubRequest.generateRequestID();
            SubRequest subRequest = new SubRequest(requestID, activationReason, cphForSN, additionalData);

            //set the sync method
            subRequest.setIsSync('\u0001');
            subRequest.setDeviceIP(deviceIP);
            subRequest.setModelID(modelID);
            subRequest.setModelName(modelName);
            subRequest.setVersionID(versionID);
            subRequest.setVersionName(versionName);

            session = new ExecutionSession(requestID, true);
            _syncSessionManager.put(new Long(requestID), session);

            //send to collector
            session.addReferenceCount();
            Message msg = _collector.add(subRequest, mergePLSettings);
            session.set_sendAllRequests(true);

            if (msg.is_success()) { // wait to the result from the session//
                session.sessionWait();
                if (!session.is_sendAllRequests() || session.get_referenceCount() != 0) {
                    // problem with time out
                    Logger.ERROR("Timeout occured while attemping to retrieve Unique ID with IP: " + deviceIP);
                }
            } else {  // no device so session freed//
                session.recivedStatusFromCancledCollecton();
            }
            _syncSessionManager.remove(new Long(requestID));
        } catch (Exception e) {
            Logger.ERROR("Error in syncSerialExecution ", e);
        }
        return session == null ? null : session.get_result();
    }

    private boolean isCPActiveAsActOnceReson(Hashtable ActivateListOfOnce, String deviceSN, int CPID) {
        boolean CPisActivate = false;
        //Check for activation only once
        if (ActivateListOfOnce != null && !ActivateListOfOnce.isEmpty()) {
            if (ActivateListOfOnce.containsKey(deviceSN)) {
                Vector activateList = (Vector) ActivateListOfOnce.get(deviceSN);
                SubRequest sr;
                for (Iterator iterator = activateList.iterator(); iterator.hasNext();) {
                    sr = (SubRequest) iterator.next();
                    ActivationReason ar = (ActivationReason) sr.getActivationReason().clone();
                    //check
                    if (sr.getCPID() == CPID && ar.get_reason() == '7') {
                        CPisActivate = true;
                        break;
                    }

                }
            }
        }

        return CPisActivate;
    }

    public void executeProfilesForTask(Device device, int CPID, TaskIdentifier taskIden, Short taskType, String CPName, String userOriginator, Message result) {
        long requestID = 0;
        Message msg;
        Object[] params;

        ActivationReason ar = new ActivationReason('9');
        HashMap additionalData = new HashMap(3);
        additionalData.put("TaskIdentifier", taskIden);
        additionalData.put("PMOriginatorType", "Remote");
        additionalData.put("PMOriginatorName", userOriginator);

        if (device != null) {
            try {
                PLSettings mergePLSettings = mergeDeviceSettings(device);
                msg = executeCPonLockedDevice(device, CPID, requestID, ar, null, additionalData, mergePLSettings);
            } catch (Exception e) {
                Logger.ERROR("Failed to execute CPs on device Unique ID: " + device.get_sn().toString(), e);
                params = new Object[2];
                params[0] = "Unique ID";
                params[1] = device.get_sn().toString();
                msg = new Message(false, IMessageConstants.c_MSG_ID_FAILED_TO_EXECUTE_CP_ON_DEVICE, params);
            }
            if (msg.is_success()) {
                executeToCollector(null);
            } else if (msg.get_messageID().equals(IMessageConstants.c_MSG_ID_CP_HEADER_IS_EMPTY)) {
                params = new Object[1];
                params[0] = CPName;
                result.setMessage(false, IMessageConstants.c_DEFINE_CP_NOT_EXIST, params);

            } else if (msg.get_messageID().equals(IMessageConstants.c_MSG_ID_NO_SUITABLE_MV_BETWEEN_DEVICE_CP)) {
                params = new Object[1];
                params[0] = CPName;
                result.setMessage(false, IMessageConstants.c_TASK_NO_SUITABLE_MV_FOR_DEVICE, params);

            } else if (msg.get_messageID().equals(IMessageConstants.c_MSG_ID_EXECUTION_FORBIDDEN)) {
                params = new Object[0];
                result.setMessage(false, IMessageConstants.c_TASK_HAS_FORBIDDEN, params);
            } else {
                params = new Object[3];
                params[0] = device.getName();
                params[1] = device.getSN();
                params[2] = device.getIP();
                result.setMessage(false, IMessageConstants.c_SPECIFIC_DEVICE_NOT_EXIST, params);
            }
        } else {
            params = new Object[3];
            params[0] = "";
            params[1] = "";
            params[2] = "";
            result.setMessage(false, IMessageConstants.c_SPECIFIC_DEVICE_NOT_EXIST, params);
        }
    }

    public void executeProfileForADHocTask(Device device, CPHeader cpHeader, TempFile cpFile, TaskIdentifier taskIden, Short taskType, ActivationReason ar, String userOriginator, Message result) {
        long requestID = 0;
        Message msg;

        HashMap additionalData = new HashMap(5);
        additionalData.put("TaskIdentifier", taskIden);
        additionalData.put("PolicyActionKey", new Integer(1));
        additionalData.put("PMOriginatorType", "Remote");
        additionalData.put("PMOriginatorName", userOriginator);
        additionalData.put("ProfileFile", cpFile);

        if (taskType.shortValue() == 9) {
            // this task type uses its own policy action
            additionalData.put("PolicyActionKey", new Integer(6));
        }

        if (device != null) {
            try {
                PLSettings mergePLSettings = mergeDeviceSettings(device);
                msg = executeCPonLockedDevice(device, 0, requestID, ar, cpHeader, additionalData, mergePLSettings);
            } catch (Exception e) {
                Object[] params = new Object[2];
                params[0] = "Unique ID";
                params[1] = device.get_sn().toString();
                msg = new Message(false, IMessageConstants.c_MSG_ID_FAILED_TO_EXECUTE_CP_ON_DEVICE, params);
                Logger.ERROR(msg.getText());
            }
            if (msg.is_success()) {
                executeToCollector(null);
            } else if (msg.get_messageID().equals(IMessageConstants.c_MSG_ID_CP_HEADER_IS_EMPTY)) {
                Object[] params = new Object[1];
                params[0] = (cpHeader != null) ? cpHeader.get_name() : "Instant Profile";
                result.setMessage(false, IMessageConstants.c_DEFINE_CP_NOT_EXIST, params);

            } else if (msg.get_messageID().equals(IMessageConstants.c_MSG_ID_NO_SUITABLE_MV_BETWEEN_DEVICE_CP)) {
                Object[] params = new Object[1];
                params[0] = (cpHeader != null) ? cpHeader.get_name() : "Instant Profile";
                result.setMessage(false, IMessageConstants.c_TASK_NO_SUITABLE_MV_FOR_DEVICE, params);

            } else if (msg.get_messageID().equals(IMessageConstants.c_MSG_ID_EXECUTION_FORBIDDEN)) {
                Object[] params = new Object[0];
                result.setMessage(false, IMessageConstants.c_TASK_HAS_FORBIDDEN, params);
            } else {
                Object[] params = new Object[3];
                params[0] = device.getName();
                params[1] = device.getSN();
                params[2] = device.getIP();
                result.setMessage(false, IMessageConstants.c_SPECIFIC_DEVICE_NOT_EXIST, params);
            }
        } else {
            Object[] params = new Object[3];
            params[0] = "";
            params[1] = "";
            params[2] = "";
            result.setMessage(false, IMessageConstants.c_SPECIFIC_DEVICE_NOT_EXIST, params);
        }
    }

    private void sendTaskFinishedState(TaskIdentifier taskIdentifier, Message msg) {
        if (taskIdentifier != null) {
            TaskManager tm = TaskManager.getInstance();
            tm.taskFinished(true, taskIdentifier, msg);
        }
    }

    protected boolean isExecuteForbidden(SubRequest subRequest) {
        // check policy
        FieldsOfAction fieldsOfAction = subRequest.getFieldsOfPolicyAction();
        fieldsOfAction.setPLName(subRequest.get_CPHeader().get_productLineName());
        fieldsOfAction.setProfileName(subRequest.getCPName());
        fieldsOfAction.setDeviceName(subRequest.getDeviceName());
        fieldsOfAction.setDeviceIP(subRequest.getDeviceIP());
        try {
            PolicyManagement pm = new PolicyManagement();
            if (pm.checkPermission(fieldsOfAction).getPermission() != 0) {
                return false;
            } else {
                Message msg = new Message(false, IMessageConstants.c_EXECUTION_HAS_FORBIDDEN, new Object[]{subRequest.getCPName()});
                Logger.SYSTEM(msg.getText());
                return true;
            }
        } catch (SAXException e) {
            Logger.ERROR("Field to create Policy Management (collectionExecution.CollectionExecution.isExecuteForbidden)");
        }
        return false;
    }
    
    protected Message pauseExecution(HashMap requests) {
        Object[] param = {c_CANCEL_OPTION};
        Message message = new Message();
        try {
            int resultCount = 0, result = 0;
            if (!requests.isEmpty()) {
                String deviceSN = new String();
                HashMap listForPause = new HashMap(3);
                Vector requestIDList;
                Vector deletedRequestID;

                for (Iterator keyIterator = requests.keySet().iterator(); keyIterator.hasNext();) {
                    deviceSN = (String) keyIterator.next();
                    requestIDList = (Vector) requests.get(deviceSN);
                    result += requestIDList.size();
                    deletedRequestID = _collector.removeByDvcSNAndReqId(deviceSN, requestIDList);
                    listForPause.put(deviceSN, deletedRequestID);
                    resultCount += deletedRequestID.size();
                }// for
                _activeCollectionDB.pauseActiveCollection(listForPause);

                // result message
                if (result == resultCount) {
                    // success
                    message.setMessage(true, IMessageConstants.c_MSG_ID_PAUSE_EXECUTION_SUCCESS, param);
                    Logger.LOG(message.getText());
                } else if (resultCount == 0) {
                    //failed
                    message.setMessage(false, IMessageConstants.c_MSG_ID_PAUSE_EXECUTION_FAIL, null);
                    Logger.ERROR(message.getText());
                } else {
                    //fail action for one template or more
                    message.setMessage(true, IMessageConstants.c_MSG_ID_PAUSE_EXECUTION_NOT_ALL_SUCCESS, param);
                    Logger.WARNING(message.getText());
                }
            }
        } catch (Exception e) {
            Logger.ERROR("Error on pauseExecution ", e);
            message.setMessage(false, IMessageConstants.c_MSG_ID_PAUSE_EXECUTION_EXCEPTION, null);
        }
        return message;
    }
    
    protected HashMap getActiveProfileByReason(ActivationReason activationReason) {
        return new HashMap(_collector.getByReason(activationReason));
    }

    public void handlePolicyProfileChange() {
        // nothing to do
    }

    public void isRunning(int profileID, Vector deviceIDs,
            ActivationReason activationReason, boolean inPauseMode) {
        _activeCollectionDB.isRunning(profileID, deviceIDs,
                createVecOfActivationReasonAreNotRunningTogether(activationReason),
                inPauseMode);

    }

    private FieldsOfAction createFieldsOfAction(CPHeader cph,
            String originatorType, String originatorName, int actionId) {
        FieldsOfAction foa = null;
        if (actionId == -1) {
            switch (cph.getType()) {
                case 1: {
                    foa = new FieldsOfAction(3, originatorType);
                }
                break;
                case 2: {
                    foa = new FieldsOfAction(3, originatorType);
                }
                break;
                case 3: {
                    foa = new FieldsOfAction(2, originatorType);
                }
                break;
                default: break; // Leave as null
            }
        } else {
            foa = new FieldsOfAction(actionId, originatorType);
        }
        if (foa != null && originatorName != null) {
            foa.setUserName(originatorName);
        }
        return foa;
    }

    private HashMap createAlarmParams(String devSN, String origUser, String origType) {
        HashMap alarmParams = null;
        try {
            Device dev = DeviceFacadeFactory.getDeviceFacade().getClonedDevice(devSN);
            alarmParams = createAlarmParams(dev, origUser, origType);
        } catch (SiteException e) { }
        if (alarmParams == null) {
            alarmParams = new HashMap(3);
            alarmParams.put("$originator_user", origUser);
            alarmParams.put("$originator_type", origType);
        }
        return alarmParams;
    }

    private HashMap createAlarmParams(Device dev, String origUser, String origType) {
        HashMap alarmParams = new HashMap(7);
        alarmParams.put("$device_sn", dev.getSN());
        alarmParams.put("$device_ip", dev.getIP());
        alarmParams.put("$device_name", dev.getName());
        alarmParams.put("$pl_name",
                dev.getPLEntity().get_name());
        alarmParams.put("$originator_user", origUser);
        alarmParams.put("$originator_type", origType);
        return alarmParams;
    }
}
