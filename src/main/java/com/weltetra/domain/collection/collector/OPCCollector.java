package com.weltetra.domain.collection.collector;

import com.weltetra.common.IndexEntity;
import com.weltetra.common.InstanceEntity;
import com.weltetra.common.InstanceList;
import com.weltetra.common.PropertyEntity;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.XmlUtils;
import com.weltetra.domain.collection.collector.scriptapi.IOPCCollectorScript;
import com.weltetra.domain.collection.collector.tool.CollectorProtocolSettings;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.domain.collection.handler.CollectionParsingRule;
import com.weltetra.domain.collection.handler.CollectionRoutine;
import com.weltetra.domain.collection.handler.ElementParsingRule;
import com.weltetra.domain.productline.OPCDeviceSettings;
import com.weltetra.domain.productline.OPCPLSettings;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.opc.ClientFactory;
import com.weltetra.protocol.opc.GeneralAuthenticationException;
import com.weltetra.protocol.opc.GeneralConfigurationException;
import com.weltetra.protocol.opc.GeneralConnectionException;
import com.weltetra.protocol.opc.GeneralReadException;
import com.weltetra.protocol.opc.Index;
import com.weltetra.protocol.opc.Notification;
import com.weltetra.protocol.opc.OPCClient;
import com.weltetra.protocol.opc.OPCRepository;
import com.weltetra.protocol.opc.OPCRepositoryImpl;
import com.weltetra.protocol.opc.Property;
import com.weltetra.protocol.opc.PropertyInstance;
import com.weltetra.protocol.opc.ProtocolSettings;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;

public class OPCCollector extends CollectorThread implements IConstant, IOPCCollectorScript {

	private static HandleCollectorsPriority _hcp = new HandleCollectorsPriority();
	// one repository, and so one pool of ThresholdDB connections, for all reads
	private static OPCRepository opcRepository;
	private OPCClient client;
	//used only for notifying collector of changes
	private Map<Integer, Map<PropertyInstance, List<DataValue>>> notifications;

	public OPCCollector(boolean i_isForSerial, SubRequestCollector src) {
		super(i_isForSerial, src, '\u0200');
	}

	public OPCCollector(OPCCollector i_oldOPC) {
		super(i_oldOPC);
		port = i_oldOPC.port;

		setConnectionRetry(i_oldOPC.getConnectionRetry());

		retryDelay = i_oldOPC.retryDelay;
		setSingleCommandTimeout(i_oldOPC.getSingleCommandTimeout());
	}

	void setNotifications(Map<Integer, Map<PropertyInstance, List<DataValue>>> notifications) {
		this.notifications = notifications;
	}

	@Override
	protected ConnectionStatus connect() {
		ConnectionStatus connectionStatus;

		if (loginScript != null) {
			connectionStatus = executeScriptForLogin(this, loginScript.get_Value().toString(), loginScript.get_TO(),
					loginType, false);
		} else {
			connectionStatus = standardConnect();
		}
		return connectionStatus;
	}

	private ConnectionStatus standardConnect() {
		CollectorProtocolSettings deviceSettings = src.getDeviceSettings(512);
		OPCDeviceSettings OPCSettings = (OPCDeviceSettings) deviceSettings.getProtocolSettings();

		ConnectionStatus connectionStatus;
		try {
			client = ClientFactory.getOPCClient(src.getSubRequest().getDeviceSN(),
					new ProtocolSettings(OPCSettings));
			client.connect();
			Logger.LOG("Finished to connect" + stringForDebug);
			return new ConnectionStatus((short) 1);
		} catch (GeneralConfigurationException e) {
			Logger.ERROR("OPCCollector failed to connect OPC Client (opc client configuration error)", e);
			connectionStatus = new ConnectionStatus((short) 2);
			statusHandler.setStatus('\u0002', connectionStatus.getStatusMsg());
		} catch (GeneralConnectionException e) {
			Logger.ERROR("OPCCollector failed to connect OPC Client", e);
			connectionStatus = new ConnectionStatus((short) 2);
			statusHandler.setStatus('\u0002', connectionStatus.getStatusMsg());
		} catch (GeneralAuthenticationException e) {
			Logger.ERROR("OPCCollector failed to connect OPC Client (opc authentication error)", e);
			connectionStatus = new ConnectionStatus((short) 18);
			statusHandler.setStatus('\u0012', connectionStatus.getStatusMsg());
		} catch (Exception e) {
			Logger.ERROR("OPCCollector failed (general error)", e);
			connectionStatus = new ConnectionStatus((short) 2);
			statusHandler.setStatus('\u0002', connectionStatus.getStatusMsg());
		}
		return connectionStatus;
	}

	@Override
	protected boolean isSessionOpen() {
		try {
			OPCClient client = getClient();
			if (client == null) {
				return false;
			}
			return client.isConnected();
		} catch (GeneralConfigurationException e) {
			Logger.ERROR("OPC GeneralConfigurationException while checking session", e);
		} catch (GeneralConnectionException e) {
			Logger.ERROR("OPC GeneralConnectionException while checking session", e);
		} catch (GeneralAuthenticationException e) {
			Logger.ERROR("OPC GeneralAuthenticationException while checking session", e);
		}
		return false;
	}

	@Override
	public Vector<String> doDefaultSiteLogin() {
		Vector<String> vector = new Vector<String>(3);
		ConnectionStatus connectionStatus;

		connectionStatus = standardConnect();

		vector.add("");
		if (connectionStatus.isSucceed()) {
			vector.add(String.valueOf(0));
			vector.add("");
		} else {
			vector.add(String.valueOf(1));
			vector.add(connectionStatus.getStatusMsg());
		}

		return vector;

	}

	@Override
	public Vector<String> opcGetValue(String nodeIdStr) {

		Vector<String> vector = new Vector<String>(3);
		String errorMsg;

		try {
			OPCClient client = getClient();
			if (client == null) {
				throw new IllegalStateException("Unexpected condition - failed to get opc client");
			}
			DataValue dataValue = client.read(NodeId.parseNodeId(nodeIdStr));

			vector.add(dataValue.getValue().getValue().toString());
			vector.add(String.valueOf(0));
			vector.add("");
			return vector;

		} catch (GeneralConfigurationException e) {
			Logger.ERROR("Failed to get OPC Value due to configuration error", e);
			errorMsg = e.getMessage();
		} catch (GeneralConnectionException e) {
			Logger.ERROR("Failed to get OPC Value due to connection error", e);
			errorMsg = e.getMessage();
		} catch (GeneralReadException e) {
			Logger.ERROR("Failed to get OPC Value due to read value error", e);
			errorMsg = e.getMessage();
		} catch (IllegalStateException e) {
			Logger.ERROR("Failed to get OPC Value, Client is null", e);
			errorMsg = e.getMessage();
		} catch (GeneralAuthenticationException e) {
			Logger.ERROR("OPCCollector failed to connect OPC Client", e);
			errorMsg = e.getMessage();
		} catch (Exception e) {
			Logger.ERROR("Unexpected error while trying to read :" + nodeIdStr, e);
			errorMsg = e.getMessage();
		}
		vector.add("");
		vector.add(String.valueOf(1));
		vector.add(errorMsg);

		return vector;
	}

	private String decodeData(String i_value) {
		int len;
		int i;
		byte[] b = new byte[i_value.length()];
		b = i_value.getBytes();
		len = b.length;

		for (i = 0; i < len; i++) {
			if (!XmlUtils.isXmlChar(b[i]))
				b[i] = ' ';
		}

		if (len < 255)
			return new String(b);

		return new String(b, 0, 255);
	}

	@Override
	protected void disconnect() {
		if (logoutScript != null) {
			executeScriptForLogin(this, logoutScript.get_Value().toString(), logoutScript.get_TO(), logoutType, false);
		}
		Logger.LOG("No need to disconnect from opc server." + stringForDebug);
	}

	@Override
	protected HandleCollectorsPriority getLockObject() {
		return _hcp;
	}

	@Override
	protected boolean handleGCType(CollectionRoutine cr) {
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b',
				"The collection routine can't be \"get column\" ");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be \"get column\" " + stringForDebug);
		return false;
	}

	@Override
	protected boolean handleGSType(CollectionRoutine cr) {
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b',
				"The collection routine can't be \"get scalar\" ");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be \"get scalar\" " + stringForDebug);
		return false;
	}

	@Override
	protected boolean handleTCLType(CollectionRoutine cr) {
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b',
				"The collection routine can't be CLI");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be \"get scalar\" " + stringForDebug);
		return false;
	}

	@Override
	protected boolean handleDAReadType(CollectionRoutine cr) {
		Logger.LOG("Start handling 'DA Read'. obj id = " + collectionObj.getID() + " cr id = " + cr.getID()
				+ stringForDebug);
		try {
			boolean isFromTree = cr.getType() == '\u0006';
			CollectionParsingRule cpr = cr.getParsingRulesEntry();
			Vector pre = cpr.getPropertyParsingRules();
            Set<Property> propertySet = new HashSet<Property>();
			Map<PropertyInstance, List<DataValue>> localNotifications = new HashMap<PropertyInstance, List<DataValue>>();

			for (Object parsingRuleObj : pre) {
				ElementParsingRule epr = (ElementParsingRule) parsingRuleObj;
				int propertyId = epr.getID();
				if (epr.hasReturnValue()) {
					propertySet.add(new Property(propertyId));
				}
				if (notifications != null) {
					Map<PropertyInstance, List<DataValue>> singlePropertyNotificationMap = notifications.get(propertyId);
					if (singlePropertyNotificationMap != null) {
						localNotifications.putAll(singlePropertyNotificationMap);
					}
				}
			}

			if (cpr.getIndexParsingRules() == null) {
				if (localNotifications.isEmpty() == false || isFromTree) {
					executeDAReadNoIndexes(cr, propertySet, localNotifications);
				}
			} else if (instanceWrapper.getInstanceViolationList() != null) {
				executeDAReadWithViolation(cr, propertySet);
			} else if (localNotifications.isEmpty() == false || isFromTree) {
				executeDAReadWithIndexes(cr, propertySet, localNotifications);
			}

		} catch (IOException e) {
			statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\u0005',
					"Failed to load database properties");
			statusHandler.setStatus('\u0004', "");
			Logger.ERROR("Error creating opc reposity", e);
		} catch (ClassNotFoundException e) {
			statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\u0005',
					"Failed to load database driver");
			statusHandler.setStatus('\u0004', "");
			Logger.ERROR("Error creating opc reposity", e);
		} catch (RuntimeException e) {
			statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\u0005',
					"Failed to execute the command unexpected error");
			statusHandler.setStatus('\u0004', "");
			Logger.ERROR("General problem in script execution, script stopped" + stringForDebug, e);
		}

		return true;
	}

	private static synchronized OPCRepository getOPCRepository() throws IOException, ClassNotFoundException {
		if (opcRepository == null) {
			opcRepository = new OPCRepositoryImpl();
		}
		return opcRepository;
	}

	/**
	 * Check if we are collecting changes from OPC Server
	 * for this property
	 */
	private boolean isContainPropertyInstance(Property property) {
		return notifications != null && notifications.containsKey(property.getId());
	}

    private void executeDAReadNoIndexes(CollectionRoutine cr,
			Set<Property> propertyList, Map<PropertyInstance, List<DataValue>> localNotifications)
					throws ClassNotFoundException, IOException {
		OPCRepository opcRepository = getOPCRepository();
        Map<PropertyInstance, List<DataValue>> propertyInstanceDataChanges =
                		opcRepository.getPropertyInstances(src.getSubRequest().getDeviceSN(), propertyList, localNotifications);
        for (Map.Entry<PropertyInstance, List<DataValue>> entry: propertyInstanceDataChanges.entrySet()) {
        	PropertyInstance propertyInstance = null;
        	try {
        		propertyInstance = entry.getKey();
        		if (entry.getValue() != null) {
                	//Data returned by subscription
        			for (DataValue dataValue : entry.getValue()) {
        				processPropertyNoIndex(dataValue, propertyInstance);;
					}
        		} else {
        			DataValue dataValue = client.read(propertyInstance.getNodeId());
        			processPropertyNoIndex(dataValue, propertyInstance);
        		}
        		continue;
        	} catch (GeneralReadException e) {
        		statusHandler.addStatus(
        				collectionObj.getID(),
        				cr.getID(),
        				crName,
        				String.valueOf(propertyInstance.getProperty().getId()),
        				'\u0005',
        				"Failed to execute the command DA Read for "
        				+ propertyInstance.getNodeId().toString());
        		statusHandler.setStatus('\u0004', "");
        		Logger.ERROR("Error executing DA read for " + propertyInstance, e);
        		continue;
        	} catch (GeneralConnectionException e) {
        		//If we have connction error we abort and not continue to other properties
        		Logger.ERROR("Connection error trying to read OPC property.", e);
        	} catch (GeneralAuthenticationException e) {
        		//If we have connction error we abort and not continue to other properties
        		Logger.ERROR("Connection error trying to read OPC property.", e);
        	}
        	statusHandler.addStatus(
        			collectionObj.getID(),
        			cr.getID(),
        			crName,
        			String.valueOf(propertyInstance.getProperty().getId()),
        			'\u0005',
        			"Failed to execute the command DA Read for "
        			+ propertyInstance.getNodeId().toString()
        			+ " (failed to connect)");
        	statusHandler.setStatus('\u0004', "");
        	break;
		}
        handleResult(false);
	}

	private void processPropertyNoIndex(DataValue dataValue, PropertyInstance propertyInstance) {
		Integer propertyId = propertyInstance.getProperty().getId();
		SmartString value = new SmartString(dataValue.getValue().getValue().toString());
		explicitTime = new Notification(propertyInstance, dataValue).getTimestamp();
		PropertyEntity pe = new PropertyEntity(propertyId, value,
				explicitTime, isEvent,
				false, collectionObj.getID());
		pe.setOPCNodeId(propertyInstance.getNodeId().toString());
		addPropertyToPropertyList(pe);
	}

	private void executeDAReadWithIndexes(CollectionRoutine cr,
			Set<Property> propertySet,	Map<PropertyInstance, List<DataValue>> localNotifications)
					throws ClassNotFoundException, IOException {
		OPCRepository opcRepository = getOPCRepository();
        Map<Index, Map<PropertyInstance, List<DataValue>>> nodeIdMap =
        		opcRepository.getIndexedPropertyInstances(src.getSubRequest().getDeviceSN(), propertySet,
                		localNotifications);
        Set<Index> keySet = nodeIdMap.keySet();
        boolean continueReading = true;
    	for (Index index : keySet) {
    		if (continueReading == false) {
    			break;
    		}
            boolean processed = processIndexes(cr.getParsingRulesEntry().getIndexParsingRules(), index);
            if (processed == false) {
            	continue;
            }

    		Map<PropertyInstance, List<DataValue>> notificationsMap = nodeIdMap.get(index);
    		Set<PropertyInstance> propInstanceSet = notificationsMap.keySet();
    		for (PropertyInstance propertyInstance : propInstanceSet) {
    			try {
    				List<DataValue> propertyInstanceDataChanges = notificationsMap.get(propertyInstance);
    		        if (propertyInstanceDataChanges != null) {
    		        	//Data return by subscription
    					for (DataValue dataValue : propertyInstanceDataChanges) {
    						processPropertyWithIndex(propertyInstance, dataValue);
						}
    				} else {
        				DataValue dataValue = client.read(propertyInstance.getNodeId());
        				processPropertyWithIndex(propertyInstance, dataValue);
    		        }
    		        continue;
    			} catch (GeneralReadException e) {
    				statusHandler.addStatus(
    						collectionObj.getID(),
    						cr.getID(),
    						crName,
    						String.valueOf(propertyInstance.getProperty().getId()),
    						'\u0005',
    						"Failed to execute the command DA Read for "
    						+ propertyInstance.getNodeId().toString());
    				statusHandler.setStatus('\u0004', "");
    				Logger.ERROR("Error executing DA read for " + propertyInstance, e);
    				continue;
    			} catch (GeneralConnectionException e1) {
    				statusHandler.addStatus(
    						collectionObj.getID(),
    						cr.getID(),
    						crName,
    						String.valueOf(propertyInstance.getProperty().getId()),
    						'\u0005',
    						"Failed to execute the command DA Read for "
    						+ propertyInstance.getNodeId().toString()
    						+ " (failed to connect)");
    				statusHandler.setStatus('\u0004', "");
    				Logger.ERROR("Connection error trying to read OPC property.", e1);
    				continueReading = false;
    			} catch (GeneralAuthenticationException e1) {
    				statusHandler.addStatus(
    						collectionObj.getID(),
    						cr.getID(),
    						crName,
    						String.valueOf(propertyInstance.getProperty().getId()),
    						'\u0005',
    						"Failed to execute the command DA Read for "
    						+ propertyInstance.getNodeId().toString()
    						+ " (failed to connect)");
    				statusHandler.setStatus('\u0004', "");
    				Logger.ERROR("Connection error trying to read OPC property.", e1);
    				continueReading = false;
    			}
    			break;
    		}
			handleResult(false);
    	}
	}

	private void processPropertyWithIndex(PropertyInstance propertyInstance, DataValue dataValue) {
		Integer propertyId = propertyInstance.getProperty().getId();
		SmartString value = new SmartString(dataValue.getValue().getValue().toString());
		explicitTime = new Notification(propertyInstance, dataValue).getTimestamp();
		PropertyEntity pe = new PropertyEntity(propertyId, value,
				explicitTime, isEvent,
				false, collectionObj.getID());
		pe.setOPCNodeId(propertyInstance.getNodeId().toString());
		addIndexesToProperty(pe);
		addPropertyToPropertyList(pe);
	}

	private void executeDAReadWithViolation(CollectionRoutine cr,
			Set<Property> propertyList) throws ClassNotFoundException, IOException {
		OPCRepository opcRepository = getOPCRepository();
		InstanceList instanceViolationList = instanceWrapper.getInstanceViolationList();
		Enumeration elements = instanceViolationList.elements();
		boolean continueReading = true;
		while (elements.hasMoreElements() && continueReading) {
			InstanceEntity instanceEntity = (InstanceEntity) elements.nextElement();
			Set<PropertyInstance> setOfPropertyInstance = opcRepository.getPropertyInstances(
					src.getSubRequest().getDeviceSN(), propertyList, instanceEntity.getIndex());
			for (PropertyInstance propertyInstance : setOfPropertyInstance) {
				DataValue dataValue;
				try {
					dataValue = client.read(propertyInstance.getNodeId());
					if (dataValue != null) {
						processPropertyWithIndex(propertyInstance, dataValue);
					}
				} catch (GeneralReadException e) {
					statusHandler.addStatus(
							collectionObj.getID(),
							cr.getID(),
							crName,
							String.valueOf(propertyInstance.getProperty().getId()),
							'\u0005',
							"Failed to execute the command DA Read for "
							+ propertyInstance.getNodeId().toString());
					statusHandler.setStatus('\u0004', "");
					Logger.ERROR("Error executing DA read for " + propertyInstance, e);
				} catch (GeneralConnectionException e) {
					statusHandler.addStatus(
							collectionObj.getID(),
							cr.getID(),
							crName,
							String.valueOf(propertyInstance.getProperty().getId()),
							'\u0005',
							"Failed to execute the command DA Read for "
							+ propertyInstance.getNodeId().toString()
							+ " (failed to connect)");
					statusHandler.setStatus('\u0004', "");
					Logger.ERROR("Connection error trying to read OPC property.", e);
    				continueReading = false;
    				break;
				}  catch (GeneralAuthenticationException e1) {
    				statusHandler.addStatus(
    						collectionObj.getID(),
    						cr.getID(),
    						crName,
    						String.valueOf(propertyInstance.getProperty().getId()),
    						'\u0005',
    						"Failed to execute the command DA Read for "
    						+ propertyInstance.getNodeId().toString()
    						+ " (failed to connect)");
					statusHandler.setStatus('\u0004', "");
					Logger.ERROR("Connection error trying to read OPC property.", e1);
					continueReading = false;
    				break;
				}
			}
		}

		handleResult(false);
	}

	private boolean processIndexes(Vector indexParsingRules, Index index) {
		for (int i = (indexParsingRules.size() - 1); i >= 0; i--) {
			ElementParsingRule epr = (ElementParsingRule) indexParsingRules.get(i);
			String indexValue = index.getValue(epr.getID());
			if (indexValue != null) {
				IndexEntity ie = new IndexEntity(epr.getID(), indexValue, epr.getOrderNumber());
				addIndexToInstance(ie);
			} else {
				statusHandler.setStatus('\u0004', "");
				statusHandler.addStatus(collectionObj.getID(), crID, crName, String.valueOf(epr.getID()),
						'\n', "Failed to parse the index");
				return false;
			}
		}
		return true;
	}

	@Override
	public void setData() {
		//In every set data we need to clear notifications map
		super.setData();
		notifications = null;
	}

	protected void setDeviceSettings(PLSettings plSettings, String deviceIP) {
		if (deviceIP != null)
			host = deviceIP;

		OPCPLSettings opcPLSettings = plSettings.get_opc();
		loginScript = opcPLSettings.get_loginScr();
		logoutScript = opcPLSettings.get_logoutScr();
		loginType = opcPLSettings.getLoginType();
		logoutType = opcPLSettings.getLogoutType();
		setDeviceModelVersion(plSettings);
	}

    OPCClient getClient() throws GeneralConfigurationException,
			GeneralConnectionException, GeneralAuthenticationException {
		CollectorProtocolSettings deviceSettings = src.getDeviceSettings(512);
		OPCDeviceSettings OPCSettings = (OPCDeviceSettings) deviceSettings.getProtocolSettings();
		return ClientFactory.getOPCClient(src.getSubRequest()
				.getDeviceSN(), new ProtocolSettings(OPCSettings));
	}
}
