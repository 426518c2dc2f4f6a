package com.weltetra.domain.collection.collector;

import com.weltetra.common.IndexEntity;
import com.weltetra.common.InstanceEntity;
import com.weltetra.common.InstanceList;
import com.weltetra.common.InstancesForCP;
import com.weltetra.common.ObjectInstance;
import com.weltetra.common.PropertyEntity;
import com.weltetra.common.PropertyVector;
import com.weltetra.common.ProtocolStatus;
import com.weltetra.common.SubRequest;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.collector.scriptapi.ICollectorScript;
import com.weltetra.domain.collection.collector.tool.CollectorProtocolSettings;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.domain.collection.collector.tool.InstanceWrapper;
import com.weltetra.domain.collection.collector.tool.ProtocolTranslater;
import com.weltetra.domain.collection.handler.CollectionObject;
import com.weltetra.domain.collection.handler.CollectionParsingRule;
import com.weltetra.domain.collection.handler.CollectionRoutine;
import com.weltetra.domain.collection.handler.ElementParsingRule;
import com.weltetra.domain.collection.handler.RegularExpressionParser;
import com.weltetra.domain.collection.handler.SSPCollectionProfileHandler;
import com.weltetra.domain.collection.script.ScriptEngine;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteUser;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.domain.productline.LoginScript;
import com.weltetra.domain.productline.MdlVer;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.propertiesknowledge.ARHandler;
import com.weltetra.domain.propertiesknowledge.ARIllegalArgumentException;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import zenmeren.HTTPConnectorSettings;

public abstract class CollectorThread extends Thread implements ICollectorScript, IConstant {

	protected static final String c_CONNECTION_RETRY = "ConnectionReties"; //$NON-NLS-1$
	protected static final String c_RETRY_DELAY = "RetryDelay"; //$NON-NLS-1$
	protected static final String c_SINGLE_COMMAND_TIMEOUT = "SingleCommandTimeOut"; //$NON-NLS-1$
	protected static final String c_CONNECTION_TYPE = "ConnectionType"; //$NON-NLS-1$
	protected static final String c_PORT = "Port"; //$NON-NLS-1$
	private static final String c_CONNECTION_ERROR = "NNConnectionError"; //$NON-NLS-1$
	private static final String c_IGNORE_LOGIN = "NNIgnoreLogin"; //$NON-NLS-1$
	private static final String c_FAILED_OPEN_CONNECTION = "NNFailedToOpenConnection"; //$NON-NLS-1$
	private static final String c_FAILED_LOGIN = "NNFailedToLogin"; //$NON-NLS-1$

	public static boolean debugCollectionRoutine = false;
	private boolean paused = false;
	private boolean isStoped = false;
	private String keyForLock = null;
	private int singleCommandTimeOut;
	private int singleCommandTimeOutForScript = -1;
	private int extraDelay = 100;
	private int connectionRetry;
	private int connectionRetryForScript = -1;
	private ARHandler arHandler;
	private boolean hasExplicitTime = false;
	private SSPCollectionProfileHandler sspCollHandler = null;
	private RegularExpressionParser rep;
	private boolean ignoreLogin = false;
	private boolean loadCPAlready = false;
	private boolean successLogin = false;

	public String stringForDebug;
	protected SubRequestCollector src;
	protected String host;
	protected int port;
	protected int retryDelay;
	protected String deviceID;
	protected long templateID;
	protected int counterForEvent;
	protected int crID;
	protected String crName = ""; //$NON-NLS-1$
	protected long explicitTime = -1;
	protected InstanceWrapper instanceWrapper;
	protected InstanceEntity instanceEntity;
	protected boolean isEvent;

	protected CollectionObject collectionObj = null;
	protected char protocol;
	protected ProtocolStatus statusHandler;
	protected PropertyVector vecOfProperties;
	protected ScriptEngine scriptEngine;
	protected LoginScript loginScript;
	protected int loginType;
	protected LoginScript logoutScript;
	protected int logoutType;
	protected String charset = ""; //$NON-NLS-1$

	public CollectorThread(boolean i_isForSerial, SubRequestCollector i_src, char newProtocol) {
		protocol = newProtocol;
		SubRequest sr = i_src.getSubRequest();
		host = sr.getDeviceIP();
		deviceID = sr.getDeviceSN();
		if (deviceID == null || deviceID.trim().length() == 0)
			keyForLock = String.valueOf(sr.getRequestID());
		else
			keyForLock = new String(sr.getDeviceSN().trim());
		src = i_src;
		templateID = sr.getCPID();
		sspCollHandler = new SSPCollectionProfileHandler(src.getCPPath(), newProtocol);
		statusHandler = new ProtocolStatus(newProtocol);
		instanceEntity = new InstanceEntity();
		stringForDebug = " (DeviceSN: " + deviceID + " deviceIP: " + host + " CP name: " + sr.getCPName() + " Protocol: " + (int) newProtocol + ")";
	}//CollectorThread()

	public CollectorThread() {
	}//CollectorThread()

	public CollectorThread(CollectorThread oldCT) {
		protocol = oldCT.protocol;
		SubRequest sr = oldCT.src.getSubRequest();
		host = sr.getDeviceIP();
		deviceID = sr.getDeviceSN();
		if (deviceID == null || deviceID.trim().length() == 0)
			keyForLock = String.valueOf(sr.getRequestID());
		else
			keyForLock = new String(sr.getDeviceSN().trim());
		src = oldCT.src;
		templateID = sr.getCPID();
		sspCollHandler = new SSPCollectionProfileHandler(src.getCPPath(), protocol);
		statusHandler = new ProtocolStatus(protocol);
		instanceEntity = new InstanceEntity();
		stringForDebug = oldCT.stringForDebug;
	}//CollectorThread()

	protected void addIndexesToProperty(PropertyEntity pe) {
		if (isEvent) {
			pe.addIndex(String.valueOf(counterForEvent));
		} else {
			Hashtable<Integer, IndexEntity> hashTable = instanceEntity.get_indexList();
			Set<Integer> set = hashTable.keySet();
			Iterator<Integer> iter = set.iterator();
			while (iter.hasNext()) {
				try {
					pe.addIndex(hashTable.get(iter.next()));
				} catch (Exception e) {
					Logger.ERROR("Failed to add indexed entity to property" , e); //$NON-NLS-1$
				}//catch
			}//while
		}// else
	}//addIndexesToProperty

	protected void addIndexToInstance(IndexEntity ie) {
		instanceEntity.add(ie);
	}//addIndexToInstance

	private void addInstanceToProperties() {
		for (int counter = 0; counter < vecOfProperties.size(); counter++) {
			addIndexesToProperty(vecOfProperties.get(counter));
		}//for
	}//addInstanceToProperties 

	protected void addPropertyToPropertyList(PropertyEntity pe) {
		vecOfProperties.add(pe);
	}//addPropertyToPropertyList

	protected void analyzeResults() throws ARIllegalArgumentException {
		try {
			arHandler.analyze(new ObjectInstance(vecOfProperties.getInstanceEntity(), vecOfProperties));
		} catch (ARIllegalArgumentException are) {
			throw are;
		} catch (Exception e) {
			Logger.ERROR(stringForDebug , e);
		}
	}//analyzeResults

	public void clear() {
		Iterator<PropertyEntity> iter = vecOfProperties.iterator();
		while (iter.hasNext()) {
			PropertyEntity pe = iter.next();
			if (pe.isFromHeader() == false) {
				iter.remove();
			}//if
		}//while
	}//clear

	protected abstract ConnectionStatus connect();
	
	protected abstract boolean isSessionOpen() ;
	
	protected ConnectionStatus connectIfNeed() {
		if (ignoreLogin == false) {
			return connect();
		}//if
		return new ConnectionStatus((short) 1);
	}//connectIfNeed

	protected void createARHandler() {
		try {
			if (arHandler == null) {
				arHandler = new ARHandler(src.getActionRule(), src.getSubRequest().getPLID(),
											deviceID, statusHandler, src.getSubRequest().getUniqueRequestID());
			}//if
		} catch (Exception e) {
			Logger.ERROR("PLId: " + src.getSubRequest().getPLID() + " deviceSN: " + deviceID + stringForDebug, e); //$NON-NLS-1$ //$NON-NLS-2$
		}//catch
	}//createARHandler

	protected abstract void disconnect();

	//	boolean isHeader: true : in case we in the parsing of header\footer
	//	is false : in case it is parse entry
	//return true - if should continue running
	private boolean executeParsing(CollectionParsingRule cpr, RegularExpressionParser rep, boolean isHeader) {
		try {
			if (hasExplicitTime == false && cpr.getTimeParsingRule() != null) {
				explicitTime = rep.getTime();
				if (explicitTime == -1) {
					if (debugCollectionRoutine) {
						statusHandler.addStatus(collectionObj.getID(),
													 crID,
													 crName,
													 '\n',
													 "Failed to parse the time isheader:" + String.valueOf(isHeader) //$NON-NLS-1$
															+ " Parsing rule:" + cpr.getTimeParsingRule().getParsingRule().getValue()); //$NON-NLS-1$
					}//if 
					else {
						statusHandler.addStatus(collectionObj.getID(),
													 crID,
													 crName,
													 '\n',
													 "Failed to parse the time"); //$NON-NLS-1$ 
					}// else
					statusHandler.setStatus('\u0004', ""); //$NON-NLS-1$
					return false;
				}// if
				instanceEntity.set_timeStamp(explicitTime);
				hasExplicitTime = true;
			}// if

			if (isEvent == false) {
				Vector<ElementParsingRule> vecOfIndexPR = cpr.getIndexParsingRules();
				if (vecOfIndexPR != null) {
					for (int i = 0; i < vecOfIndexPR.size(); i++) {
						ElementParsingRule epr = null;
						try {
							epr = vecOfIndexPR.get(i);
							SmartString indexValue = rep.getIndex(i);

							int len = indexValue.length();
							if (len > 254) {
								indexValue = indexValue.subSmartString(0, 254);
								Logger.LOG("Index was shorted to 256    (object id: " + collectionObj.getID() + " CR id: " //$NON-NLS-1$ //$NON-NLS-2$
													+ crID + " Index id:" + epr.getID() + stringForDebug);
							}// if
							if (len == 0) {
								Logger.ERROR("The index len==0. IndexId=" + epr.getID() + stringForDebug); //$NON-NLS-1$
								return false;
							}// if
							IndexEntity ie = new IndexEntity(epr.getID(), indexValue.toString(), epr.getOrderNumber(), isHeader);
							addIndexToInstance(ie);
							if (epr.hasReturnValue()) {
								PropertyEntity pe = new PropertyEntity(epr.getID(),
																		indexValue,
																		explicitTime,
																		isEvent,
																		isHeader,
																		false,
																		collectionObj.getID());
								addPropertyToPropertyList(pe);
							}//if
						}// try 
						catch (Exception e) {
							if (debugCollectionRoutine) {
								statusHandler.addStatus(collectionObj.getID(),
															 crID,
															 crName,
															 String.valueOf(epr.getID()),
															 '\n',
															 "Failed to parse the index isheader:" + String.valueOf(isHeader)
																+ " Parsing rule:" + epr.getParsingRule().getValue()); //$NON-NLS-1$
							}//if 
							else {
								statusHandler.addStatus(collectionObj.getID(),
															 crID,
															 crName,
															 String.valueOf(epr.getID()),
															 '\n',
															 "Failed to parse the index"); //$NON-NLS-1$ 
							}// else
							statusHandler.setStatus('\u0004', ""); //$NON-NLS-1$
							return false;
						}// catch
					}// for
				}// if
				addInstanceToProperties();
			}// if
			else {// for event object
				addIndexToInstance(new IndexEntity(String.valueOf(counterForEvent)));
			}// else
			if (instanceWrapper.isNeedTheEntity(instanceEntity)) {
				Vector<ElementParsingRule> vecOfPR = cpr.getPropertyParsingRules();
				if (vecOfPR != null) {
					for (int i = 0; i < vecOfPR.size(); i++) {
						ElementParsingRule epr = null;
						try {
							epr = vecOfPR.get(i);
							SmartString propValue = rep.getProperty(i);
							if (propValue != null && epr.hasReturnValue()) {
								PropertyEntity pe = new PropertyEntity(epr.getID(),
																		propValue,
																		explicitTime,
																		isEvent,
																		isHeader,
																		false,
																		collectionObj.getID());
								addIndexesToProperty(pe);
								addPropertyToPropertyList(pe);
							}// if
							else if (propValue == null) {
								if (debugCollectionRoutine) {
									statusHandler.addStatus(collectionObj.getID(),
																 crID,
																 crName,
																 String.valueOf(epr.getID()),
																 '\n',
																 "Failed to parse the property isheader:" + String.valueOf(isHeader)
																	+ " Parsing rule:" + epr.getParsingRule().getValue()); //$NON-NLS-1$
								}// if 
								else {
									statusHandler.addStatus(collectionObj.getID(),
																 crID,
																 crName,
																 String.valueOf(epr.getID()),
																 '\n',
																 "Failed to parse the property"); //$NON-NLS-1$
								}// else
								statusHandler.setStatus('\u0004', ""); //$NON-NLS-1$
							}// else
						}// try 
						catch (Exception e) {
							if (debugCollectionRoutine) {
								statusHandler.addStatus(collectionObj.getID(),
															 crID,
															 crName,
															 String.valueOf(epr.getID()),
															 '\n',
															 "Failed to parse the property isheader:" + String.valueOf(isHeader)
																+ " Parsing rule:" + epr.getParsingRule().getValue()); //$NON-NLS-1$
							}// if 
							else {
								statusHandler.addStatus(collectionObj.getID(),
															 crID,
															 crName,
															 String.valueOf(epr.getID()),
															 '\n',
															 "Failed to parse the property"); //$NON-NLS-1$
							}// else
							statusHandler.setStatus('\u0004', ""); //$NON-NLS-1$
						}// catch
					}// for
				}// if
			}// if
			counterForEvent++;
			return true;
		}// try
		catch (Exception e) {
			Logger.ERROR("General failure " + stringForDebug, e); //$NON-NLS-1$
			return false;
		}//catch
	}// executeParsing

	protected boolean executeScript(CollectionRoutine cr, ICollectorScript IColScript) {
		Logger.LOG("ObjId:" + collectionObj.getID() + "CRId: "  + crID + stringForDebug); //$NON-NLS-1$ //$NON-NLS-2$
		int scriptType = 0;
		if (cr.getType() == '\u0002')
			scriptType = 2;
		else if (cr.getType() == '\u0005')
			scriptType = 3;
		else{
			statusHandler.addStatus(collectionObj.getID(),
					 crID,
					 crName,
					 '\u0010',
					 "The Script type is unknown"); //$NON-NLS-1$ 
			statusHandler.setStatus('\u0004', "Script execution error"); //$NON-NLS-1$
			Logger.WARNING("Can't execute script unknown type "+scriptType + stringForDebug); //$NON-NLS-1$
			return true;
		}//else

		scriptEngine = new ScriptEngine(cr.getValue(), cr.getTimeout(), scriptType, IColScript, charset);
		try {
			Vector<SmartString> vecOfResults = scriptEngine.getResult();
			try {
				for (int i = 0; i < vecOfResults.size(); i++) {
					SmartString smart = vecOfResults.get(i);
					if (debugCollectionRoutine) {
						statusHandler.addStatus(collectionObj.getID(),
													 crID,
													 crName,
													 '\u0003',
													 smart.toString());
					}//if

					parse(cr, smart);
				}// for
			}// try
			catch (Exception e) {
				statusHandler.addStatus(collectionObj.getID(),
											 crID,
											 crName,
											 '\n',
											 "Fail parse the script."); //$NON-NLS-1$
			}// catch
		}// try
		catch (Exception e) {
			if (debugCollectionRoutine) {
				statusHandler.addStatus(collectionObj.getID(),
											 crID,
											 crName,
											 e.getMessage().charAt(0),
											 e.getMessage().substring(1) + "   script:" + cr.getValue()); //$NON-NLS-1$
			}//if 
			else {
				statusHandler.addStatus(collectionObj.getID(),
											 crID,
											 crName,
											 e.getMessage().charAt(0),
											 e.getMessage().substring(1));
			}// else
			statusHandler.setStatus('\u0004', "Script execution error"); //$NON-NLS-1$
			Logger.WARNING("Error while waiting for script result: " + e.getMessage().substring(1) + " ObjId:"  //$NON-NLS-1$//$NON-NLS-2$
									+ collectionObj.getID() + " CRId: " + crID + stringForDebug); //$NON-NLS-1$
		}// catch
		return true;
	}// executeScript
	
	protected ConnectionStatus executeScriptForLogin(ICollectorScript IColScript,
												   String script,
												   long timeout,
												   int scriptType,
												   boolean isSecured) {
		Logger.LOG("Start login\\logout using script: " + stringForDebug); //$NON-NLS-1$
		resetScriptParams();
		ConnectionStatus connectionStatus = new ConnectionStatus((short) 1);
		connectionStatus.setSecured(isSecured);
		scriptEngine = new ScriptEngine(script, timeout, scriptType, IColScript, charset);
		try {
			Vector<SmartString> vec = scriptEngine.getResult();
			if (vec.size() > 0) {
				SmartString res = vec.get(0);
				if (res.equals(c_IGNORE_LOGIN)) {
					ignoreLogin = true;
					connectionStatus.setStatus((short) 2);
				}// if
				else if (res.equals(c_FAILED_OPEN_CONNECTION)) {
					connectionStatus.setStatus((short) 19);
				}// else
				else if (res.equals(c_FAILED_LOGIN)) {
					connectionStatus.setStatus((short) 18);
				}// else
				else if (res.equals(c_CONNECTION_ERROR)) {
					connectionStatus.setStatus((short) 2);
				}// else
			}// if
		}// try
		catch (Exception e) {
			Logger.WARNING("Error while waiting for login\\logout script result: " //$NON-NLS-1$
									+ e.getMessage().substring(1) + stringForDebug);
			connectionStatus.setStatus((short) 2);
		}// catch
		return connectionStatus;
	}// executeScriptForLogin

	protected void finish() {
		Logger.LOG("The collection ended. naturally=" + isRunning() + stringForDebug); //$NON-NLS-1$
		try {
			if (sspCollHandler != null)
				sspCollHandler.close();
		} catch (Exception e) {
			Logger.WARNING("failed to close handler" , e); //$NON-NLS-1$
		}//catch
		
		try {
			if (scriptEngine != null)
				scriptEngine.terminate();
		}	catch (Exception e) {
			Logger.WARNING("failed to terminate script engine " , e); //$NON-NLS-1$
		}//catch
		
		try {
			if(rep!=null)
				rep.close();
		} catch (Exception e) {
			Logger.WARNING("failed during close " , e); //$NON-NLS-1$
		}//catch
		
		try {
			if(arHandler!=null)
				arHandler.finish();
		} catch (Exception e) {
			Logger.WARNING("failed during handler finish " , e); //$NON-NLS-1$
		}//catch
		
		src.finish(statusHandler, this);
		statusHandler = new ProtocolStatus(protocol);
		setData();
	}//finish

	public String getCharset() {
		return charset;
	}// getCharset

	@Override
	public String getGeneralInfo() {
		return stringForDebug;
	}// getGeneralInfo

	@Override
	public Vector<Object> getCollectionProfileInfo() {
		Logger.LOG("Got \"getCollectionProfileInfo\" command from script. ObjID: " + collectionObj.getID() //$NON-NLS-1$
							+ " CRId: "+ crID + stringForDebug);
		Vector<Object> vec = new Vector<Object>();
		vec.add(src.getSubRequest().getCPName());
		vec.add(src.getSubRequest().getActivationReason());
		vec.add(String.valueOf(src.getTriggeringTime()));
		vec.add(String.valueOf(collectionObj.getID()));
		vec.add(String.valueOf(crID));
		return vec;
	}// getCollectionProfileInfo

	protected int getConnectionRetry() {
		return connectionRetryForScript == -1 ? connectionRetry: connectionRetryForScript;

	}// getConnectionRetry

	public int getCRId() {
		return crID;
	}//getCRId

	public CollectionObject getCurrentCollectionObj() {
		return collectionObj;
	}// getCurrentCollectionObj

	@Override
	public Vector<String> getDeviceInfo() {
		Logger.LOG("Got \"getDeviceInfo\" command from script. ObjID: "  + collectionObj.getID() //$NON-NLS-1$
							+ " CRId: " + crID + stringForDebug); //$NON-NLS-1$
		
		Vector<String> vec = new Vector<String>();
		vec.add(host);
		vec.add(src.getSubRequest().getModelName());
		vec.add(src.getSubRequest().getVersionName());
		vec.add(src.getSubRequest().get_CPHeader().get_productLineVendor());
		vec.add(src.getSubRequest().get_CPHeader().get_productLineName());
		vec.add(deviceID); 
		vec.add(src.getSubRequest().getDeviceName()); //device name
		vec.add(src.getSubRequest().getPLID());
		return vec;
	}// getDeviceInfo

	@Override
	public Hashtable<String, String> API_getSiteInfo() {
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		
		Logger.LOG("Got \"API_getSiteInfo\" command from script. ObjID: " + collectionObj.getID() //$NON-NLS-1$
				+ " CRId: "+ crID + stringForDebug); //$NON-NLS-1$
		
		Hashtable<String, String> hashTable= new Hashtable<String, String>(7);
		hashTable.put("build_number", configurationParameters.get_buildNo()); //$NON-NLS-1$
		hashTable.put("site_id", configurationParameters.getSiteID());//$NON-NLS-1$
		hashTable.put("site_name", configurationParameters.getFriendlyName());//$NON-NLS-1$
		HTTPConnectorSettings connectorSettings=configurationParameters.getAnyHTTPConnector();
		hashTable.put("site_port", connectorSettings==null?"-1":Integer.toString(connectorSettings.getPort())); //$NON-NLS-1$
		
		connectorSettings=configurationParameters.getAnyHTTPSConnector();
		hashTable.put("site_https_port", connectorSettings==null?"-1":Integer.toString(connectorSettings.getPort())); //$NON-NLS-1$
		hashTable.put("os_name", System.getProperty("os.name")); //$NON-NLS-1$
		hashTable.put("user_timezone", System.getProperty("user.timezone")); //$NON-NLS-1$
		hashTable.put("java_runtime_version", System.getProperty("java.runtime.version")); //$NON-NLS-1$
		return hashTable;
	}// API_getSiteInfo

	@Override
	public Vector<String> API_getAdminUserInfo() {
		Logger.LOG("Got \"API_getAdminUserInfo\" command from script. ObjID: " + collectionObj.getID() //$NON-NLS-1$
							+ " CRId: "+ crID + stringForDebug); //$NON-NLS-1$
		Vector<String> vec = new Vector<String>(2);
		SiteUser user=UsersManagerFactory.getUsersManager().getAdminUser();
		if (user!=null) {
		vec.add(user.getName());
		vec.add(user.getPassword());
		}
		return vec;
	}// getAdminUserInfo

	@Override
	public Map<String, String> API_getProtocolSettings(String i_protocol) {
		try {
			int protocol = ProtocolTranslater.getProtocolCode(i_protocol);
			if (protocol == 0)
				return new HashMap<String, String>(1);
			CollectorProtocolSettings cps = src.getDeviceSettings(protocol);
			return cps.toHashTable();
		}// try
		catch (Exception e) {
			Logger.ERROR("Failed to get protocol settings for protocol " + i_protocol, e); //$NON-NLS-1$
		}// catch
		return new HashMap<String, String>(1);
	}// getProtocolSettings

	protected abstract HandleCollectorsPriority getLockObject();

	@Override
	public int getRetries() { //Return the value set by setRetries
		return connectionRetryForScript == -1 ? connectionRetry : connectionRetryForScript;
	}//getRetries

	@Override
	public String getScriptFileDir() {
		return ConfigurationParameters.getInstance().getScriptFilesDir();
	}

	protected int getSingleCommandTimeout() {
		return singleCommandTimeOutForScript==-1?singleCommandTimeOut:singleCommandTimeOutForScript;
	}// getSingleCommandTimeout

	public SubRequestCollector getSRC() {
		return src;
	}//getSRC

	@Override
	public int getTimeout() {//Return the value set by setTimeout
		return singleCommandTimeOutForScript==-1?singleCommandTimeOut:singleCommandTimeOutForScript;
	}//getTimeout

	@Override
	public String getVendorServerFilesPath() {
		return ConfigurationParameters.getInstance().getVendorServerFilesPath();
	}

	private boolean handleCR(CollectionRoutine cr) {
		crID = cr.getID();
		crName = cr.getName();
		Logger.LOG("crID: " + crID + stringForDebug);
		
		if (!isNeedToContinue(cr))
			return true;

		clearTelnetScreen();
		hasExplicitTime = false;
		explicitTime = System.currentTimeMillis();
		instanceEntity.clearAll();

		instanceEntity.set_objID(collectionObj.getID());
		instanceEntity.set_objType((short) collectionObj.getType());
		instanceEntity.set_crID(crID);
		instanceEntity.set_crName(crName);
		instanceEntity.set_timeStamp(explicitTime);

		vecOfProperties = new PropertyVector();
		instanceWrapper.startHandleCR();
		counterForEvent = 0;
		resetScriptParams();
		if (cr.getType() == '\u0001')
			return handleTCLType(cr);
		else if (cr.getType() == '\u0002' || cr.getType() == '\u0005')
			return executeScript(cr, this);
		else if (cr.getType() == '\u0003')
			return handleGSType(cr);
		else if (cr.getType() == '\u0004')
			return handleGCType(cr);
		else if (cr.getType() == '\u0006'  || cr.getType() == '\u0007')
			return handleDAReadType(cr);
		else {
			statusHandler.addStatus(collectionObj.getID(),
										 cr.getID(),
										 crName,
										 '\b',
										 "Unknown collection routine type"); //$NON-NLS-1$
			statusHandler.setStatus('\u0004', ""); //$NON-NLS-1$
			Logger.ERROR("Unknown collection routine type" + stringForDebug); //$NON-NLS-1$
		}//else
		return true;
	}// handleCR

	protected boolean isNeedToContinue(CollectionRoutine cr) {
		return true;
	}//isNeedToContinue

	protected abstract boolean handleGCType(CollectionRoutine cr);

	protected abstract boolean handleGSType(CollectionRoutine cr);

	protected boolean handleObject() {
		Logger.LOG("ObjID: " + collectionObj.getID() + stringForDebug); //$NON-NLS-1$
		
		InstancesForCP instForCP = src.getSubRequest().getInstancesForCP();
		InstanceList list = null;
		if (instForCP.isSpecificInstance() == true) {
			list = instForCP.removeInstanceList(collectionObj.getID());
			if (list == null)
				return false;
		}//if
		instanceWrapper = new InstanceWrapper(list);

		isEvent = (collectionObj.getType() == '\u0002');
		Vector<CollectionRoutine> vecOfCR = collectionObj.getCRs();
		CollectionRoutine cr = null;

		if (objectValidityCheck() == false)
			return true;

		try 
		{
			for (int i = 0; i < vecOfCR.size() && isRunning(); i++) {
				cr = vecOfCR.get(i);
				try {
					if((successLogin ||cr.getIL()) && !handleCR(cr)) {
						return false;
					}//if
				}// try
				catch (Exception e) {
					statusHandler.setStatus('\u0004', "Wrong XML Format"); //$NON-NLS-1$
					Logger.ERROR("Wrong XML Format. Object id " + collectionObj.getID() + " is wrong formated." + stringForDebug, e); //$NON-NLS-1$ //$NON-NLS-2$
				}// catch 
			}// for

		}//try 
		catch (Exception ex) {
			statusHandler.setStatus('\u0004', "Wrong XML Format"); //$NON-NLS-1$
			Logger.ERROR("Problem in handling Object id " + collectionObj.getID() + stringForDebug, ex);//$NON-NLS-1$
		}//catch

		return true;
	}// handleObject

	//handle properties that must be send (full) even if nothing was changed
	private void handlePropertiesFromHeader() {
		for (int i = 0; i < vecOfProperties.size(); i++) {
			PropertyEntity pe = vecOfProperties.get(i);
			if (pe.isFromHeader() == true) {
				pe.clearInstance();
				pe.clearViolations();
				addIndexesToProperty(pe);
			}//if
		}//for
	}//handlePropertiesFromHeader

	protected void handleResult(boolean isFromHeader) {
		vecOfProperties.setInstanceEntity(new InstanceEntity(instanceEntity));
		handlePropertiesFromHeader();

		if (instanceWrapper.add(instanceEntity, isFromHeader, hasExplicitTime) == true) {
			try {
				analyzeResults();
			}// try
			catch (ARIllegalArgumentException are) {
				statusHandler.addStatus(collectionObj.getID(),
											 crID,
											 crName,
											 '\t',
											 "Failed to analyze the result"); //$NON-NLS-1$
				statusHandler.setStatus('\u0004', ""); //$NON-NLS-1$
				Logger.ERROR("Failed to analyze the result (object id = " + collectionObj.getID() + " Collection routine = " + crID, are);//$NON-NLS-1$//$NON-NLS-2$
			}//catch
			write();
		}//if
		else
			clear();
	}//handleResult

	protected abstract boolean handleTCLType(CollectionRoutine cr);
	
	protected abstract boolean handleDAReadType(CollectionRoutine cr);

	public boolean isPaused() {
		return paused;
	}//isPaused

	public boolean isRunning() {
		return !isStoped;
	}//isRunning

	protected void loadCPifNeed() {
		if (loadCPAlready == false) {
			loadCPAlready = true;
			if (sspCollHandler.load() == false)
				statusHandler.setStatus('\u0003', "Collection Profile does not exist"); //$NON-NLS-1$
		}//if
	}//loadCPifNeed

	protected void mainProcess() {
		Logger.LOG("start collect data." + stringForDebug); //$NON-NLS-1$
		try {
			createARHandler();
			collectionObj = new CollectionObject();
			ConnectionStatus connStatus = connect();
			successLogin = connStatus.isSucceed();
			if (successLogin == false && ignoreLogin == false) {
				createAlarm(connStatus);
				statusHandler.setStatus((char) connStatus.getStatus(), connStatus.getStatusMsg());
				Logger.WARNING(connStatus.getStatusMsg() + stringForDebug);
				return;
			}//if
			if (ignoreLogin == false)
				createAlarm(connStatus);
			boolean continueNextCR;
			do {
				if (isRunning() == false || paused || !sspCollHandler.hasNext())
					return;

				collectionObj = sspCollHandler.getNext();
				continueNextCR = handleObject();
				arHandler.finishObject();

			} while (continueNextCR == true);

		}//try 
		catch (Exception e) {
			if (isStoped == false) 
				Logger.ERROR(stringForDebug, e);
		}//catch
	}//mainProcess

	protected Hashtable<Integer, IndexEntity> markTheInstance(Hashtable<Integer, IndexEntity> currentInstance) {
		Set<Integer> set = currentInstance.keySet();
		Iterator<Integer> iter = set.iterator();
		while (iter.hasNext()) {
			Object obj = currentInstance.get(iter.next());
			((IndexEntity) obj).setFromHeader();
		}//while
		return currentInstance;
	}//markTheInstance

	private boolean objectValidityCheck() {
		Vector<CollectionRoutine> vecOfCR = collectionObj.getCRs();
		if (isEvent == true) {

			if (vecOfCR == null || vecOfCR.size() > 1) {
				statusHandler.setStatus('\u0003', "An event object must handle only one collection routine"); //$NON-NLS-1$
				Logger.WARNING("An event object must handle only one collection routine" + stringForDebug); //$NON-NLS-1$
				return false;
			}//if

			CollectionParsingRule crh = vecOfCR.firstElement().getParsingRulesHeader();
			CollectionParsingRule cre = vecOfCR.firstElement().getParsingRulesEntry();

			if ((crh == null || crh.getTimeParsingRule() == null) && (cre == null || cre.getTimeParsingRule() == null))
			{
				statusHandler.setStatus('\u0003', "Event object must have parsing rule for time"); //$NON-NLS-1$
				Logger.WARNING("Event object must have parsing rule for time" + stringForDebug); //$NON-NLS-1$
				return false;
			}//if
		}//if
		return true;
	}// objectValidityCheck

	protected boolean parse(CollectionRoutine cr, Object result) {
		vecOfProperties.clear();

		CollectionParsingRule cprh = cr.getParsingRulesHeader();
		CollectionParsingRule cpre = cr.getParsingRulesEntry();
		CollectionParsingRule cprf = cr.getParsingRulesFooter();

		rep = new RegularExpressionParser();
		try {
			rep.setParsingRules(cprh, cpre, cprf);

			int retVal = rep.setDataSource(result);
			if (retVal == 1) {
				statusHandler.addStatus(collectionObj.getID(),
											 crID,
											 crName,
											 '\n',
											 "Failed to parse the header out of the result"); //$NON-NLS-1$
				statusHandler.setStatus('\u0004', ""); //$NON-NLS-1$
				return true;
			}//if
			else if (retVal == 2) {
				statusHandler.addStatus(collectionObj.getID(),
											 crID,
											 crName,
											 '\n',
											 "Failed to parse the footer out of the result"); //$NON-NLS-1$
				statusHandler.setStatus('\u0004', ""); //$NON-NLS-1$
				return true;
			}//if

			else if (retVal == 9) {
				Logger.ERROR("SHOULD NEVER HAPPEN. We had a general failure in the parser, the data source is: " + result); //$NON-NLS-1$
			}//if

			//Parse Header
			if (cprh != null) {
				if (rep.parseHeader() == false) {
					statusHandler.addStatus(collectionObj.getID(),
												 crID,
												 crName,
												 '\n',
												 "Failed to parse the header out of the result"); //$NON-NLS-1$
					statusHandler.setStatus('\u0004', ""); //$NON-NLS-1$
					return true;
				}// if
				if (parseHeader(cprh, rep) == false) {
					return true;
				}//if
			}//if

			//Parse footer
			if (cprf != null) {
				if (rep.parseFooter() == false) {
					statusHandler.addStatus(collectionObj.getID(),
												 crID,
												 crName,
												 '\n',
												 "Failed to parse the footer out of the result"); //$NON-NLS-1$
					statusHandler.setStatus('\u0004', ""); //$NON-NLS-1$
					return true;
				}// if
				if (parseHeader(cprf, rep) == false) {
					return true;
				}//if
			}//if

			//Parse Entries
			if (cpre == null) {		//in case we had only header (all result in the header)
				handleResult(true);
				return true;
			}// if

			if (rep.parseEntries()) {
				parseEntry(cpre, rep);
			}// if
			else {
				Logger.LOG("There are no entries in the data source. The data: " + result); //$NON-NLS-1$
			}// else
			return true;
		}//try 
		finally {
			rep.close();
		}//finally
	}// parse

	private void parseEntry(CollectionParsingRule cpr, RegularExpressionParser rep) {
		Logger.LOG("Start Parse the entry for object id " + collectionObj.getID() + ",CRId " + crID + stringForDebug); //$NON-NLS-1$ //$NON-NLS-2$
		while (rep.hasNext() && isRunning() && instanceWrapper.isFinish() == false) {
			rep.next();
			hasExplicitTime = false;
			if (executeParsing(cpr, rep, false))
				handleResult(false);
		}//while
	}// parseEntry

	private boolean parseHeader(CollectionParsingRule cpr, RegularExpressionParser rep) {
		Logger.LOG("Start Parse the header for object id " + collectionObj.getID() + ",CRId " + crID + stringForDebug); //$NON-NLS-1$ //$NON-NLS-2$
		hasExplicitTime = false;

		return executeParsing(cpr, rep, true);
	}// parseHeader

	@Override
	public void run() {
		boolean wantToCollect = false;
		try {
			wantToCollect = (getLockObject()).holdAndLock(keyForLock, this);
			if (wantToCollect && isRunning()) {
				src.updateCollectionStatus((short) 1);
				loadCPifNeed();
				mainProcess();
			}//if		
		}//try 
		catch (Exception e) {
			Logger.WARNING(e.getMessage(), e);
		}//catch
		finally {
			if (wantToCollect) {
				disconnect();
				getLockObject().releaseAndUnlock(keyForLock, this);
				if(isRunning() && paused)
				{
					src.updateCollectionStatus((short) 2);
				}//if				
				else if (isRunning()) // a stopped collection was finished by stopMe
					finish();
			}//if
		}//finally
	}// run

	protected void setConnectionRetry(int newConnectionRetry) {
		connectionRetry = newConnectionRetry;
	}//setConnectionRetry

	public void setData() {
		rep = null;
		collectionObj = null;
		loadCPAlready = false;
		ignoreLogin = false;
		arHandler = null;
		scriptEngine = null;
		resetScriptParams();
	}//setData

	public static void setDebugCollectionRoutine() {
		String debug = System.getProperty("DebugCollectionRoutine"); //$NON-NLS-1$
		if (debug != null) {
			debugCollectionRoutine = true;
		}//if
	}//setDebugCollectionRoutine

	public void setPause(boolean newPause) {
		if (isRunning())
			paused = newPause;
	}// setPause

	@Override
	public int setRetries(int i_retry) { 	//Set the number of attemps to perform the get/set command
		Logger.LOG("Got \"set retry\" command to " + i_retry + " from script. ObjID: " + collectionObj.getID() + " CRId: " + crID + stringForDebug); //$NON-NLS-1$ //$NON-NLS-2$
		int oldRetry = connectionRetryForScript;
		if (i_retry > 0) {
			connectionRetryForScript = i_retry;
		}// if
		return oldRetry == -1 ? connectionRetry : oldRetry; 
	}// setRetries

	protected void setSingleCommandTimeout(int timeout) {
		singleCommandTimeOut = timeout;
	}// setSingleCommandTimeout

	protected void setStopRunning() {
		Logger.WARNING("The collection got signal to stop running." + stringForDebug); //$NON-NLS-1$
		isStoped = true;
		stopMe();
	}//setStopRunning

	private synchronized void stopMe() {
		getLockObject().removeMe(keyForLock, this);
		finish();
	}//stopMe

	@Override
	public int setTimeout(int i_timeout) { 	//Set the timeout for the get/set command
		Logger.LOG("Got \"set timeout\" command to " + i_timeout + " from script. ObjID: " + collectionObj.getID() + " CRId: " + crID + stringForDebug); //$NON-NLS-1$ //$NON-NLS-2$
		int oldTimeOut = singleCommandTimeOutForScript;
		if (i_timeout > 0){
			singleCommandTimeOutForScript = i_timeout;
			setTOForSnmp();
		}//if
		return oldTimeOut == -1 ? singleCommandTimeOut : oldTimeOut; 
	}//setTimeout

	protected void	 setTOForSnmp(){}
	
	protected synchronized void sleepPlease(int i) {
		try {
			wait(retryDelay + i * extraDelay);
		} catch (InterruptedException e) {
			Logger.LOG(e.getMessage());
		}//catch
	}//sleepPlease

	protected void write() {
		Logger.LOG("Write the properties collected already. ObjId " + collectionObj.getID() + " CRId " + crID + stringForDebug); //$NON-NLS-1$ //$NON-NLS-2$
		SmartString smart = new SmartString();
		for (int i = 0; i < vecOfProperties.size(); i++) {
			PropertyEntity pe = vecOfProperties.get(i);
			if (pe.isKeepResult())
				smart.append(pe.toXml());
		}//for

		if(vecOfProperties.size()>0) 
			src.write(smart, isEvent, protocol);
		clear();
	}// write

	protected void clearTelnetScreen() {
		//do nothing
	}//clearTelnetScreen	

	protected void setRunning() {
		isStoped = false;
	}//setRunning()
	
	
	protected void resetScriptParams(){
		singleCommandTimeOutForScript = -1;
		connectionRetryForScript = -1;
	}//resetScriptParams


	@Override
	public Vector<String> API_SetHost(String newHost) { //API_set_host
		Vector<String> vec = new Vector<String>(3);
		vec.add(""); //$NON-NLS-1$ //oldHost
		host = newHost;
		vec.add(String.valueOf(0)); //err code
		vec.add("");//err msg//$NON-NLS-1$
		return vec;
	}// API_SetHost

	@Override
	public Vector<String> API_SetPort(int newPort) { //API_set_port

		Vector<String> vec = new Vector<String>(3);
		vec.add(""); //oldPortString //$NON-NLS-1$
		if(isSessionOpen()){
			Logger.WARNING("Can't perform \"set_port(" + newPort + ")\" api since the session is already open");//$NON-NLS-1$ //$NON-NLS-2$
			vec.add(String.valueOf(3));
			vec.add("The session is already open");//$NON-NLS-1$
			return vec;
			}//if

		if (newPort > 0 && newPort < 65536) {
			port = newPort;
			vec.add(String.valueOf(0)); 
			vec.add(""); //$NON-NLS-1$
		}// if
		else //failure
		{
			vec.add(String.valueOf(1)); 	//err code
			vec.add("Port must be positive number less then 65536");//err msg//$NON-NLS-1$
			Logger.WARNING("Port must be positive number less then 65536"); //$NON-NLS-1$
		}// else
		return vec;
	}// API_SetPort



	@Override
	public String API_getDeviceVariable(String variable) 
	{
		Logger.LOG("Got \"API_getDeviceVariable("+variable+")\" command." + stringForDebug);
		try
		{
			DeviceFacade deviceFacade=DeviceFacadeFactory.getDeviceFacade();
			Device device=deviceFacade.getDevice( new DeviceSN(deviceID));
			return deviceFacade.getVariable(device,variable);
		}catch (Exception e)
		{
			 Logger.ERROR("Failed to get a device variable '"+ variable+"' "+ stringForDebug +" "+e.toString());
		    return ""; //$NON-NLS-1$
		}
	}// API_getDeviceVariable

	@Override
	public int API_setDeviceVariable(String variable, String value) 
	{
		Logger.LOG("Got \"API_setDeviceVariable("+variable+","+value+")\" command." + stringForDebug);
		try
		{
			DeviceFacade deviceFacade=DeviceFacadeFactory.getDeviceFacade();
			Device device=deviceFacade.getDevice( new DeviceSN(deviceID));
			if(!deviceFacade.setVariable(device,variable,value))
				return 1;
			return 0;
		}catch (Exception e)
		{
		    Logger.ERROR("Failed to set a device variable '"+ variable+"' to '"+value+"' "+ stringForDebug +" "+e.toString());
		    return 1;//fail
		}
	}// API_setDeviceVariable

	@Override
	public void API_resetDeviceVariables() 
	{
		Logger.LOG("Got \"API_resetDeviceVariables()\" command." + stringForDebug);
		try
		{
			DeviceFacade deviceFacade=DeviceFacadeFactory.getDeviceFacade();
			Device device=deviceFacade.getDevice( new DeviceSN(deviceID));
			deviceFacade.resetVariables(device);
		}catch (Exception e)
		{
		    Logger.ERROR("Failed to reset a device variables "+ stringForDebug +" "+e.toString());
		}
	}// API_resetDeviceVariables
	
	//translate the tif generated alarm to the sub alarm with the exact technology.
	private void createAlarm(ConnectionStatus connStatus) {
		int[] alarmType={-1,-1,-1};
		String protocolName = null;    
		switch(protocol)
		{
			case '\u0001':
				protocolName = "snmp"; //$NON-NLS-1$
				alarmType[0]= 2228269; 
				break;
			case '\u0002':
				protocolName = "telnet"; //$NON-NLS-1$
				if(connStatus.getStatus()==2||connStatus.isSucceed())
					alarmType[0]=2228270;
				if(connStatus.getStatus()==18||connStatus.isSucceed())
					alarmType[1]=2228281;
				if(connStatus.getStatus()==19||connStatus.isSucceed())
					alarmType[2]=2228282;
				break;
			case '\b':
				protocolName = "ftp"; //$NON-NLS-1$
				if(connStatus.getStatus()==18||connStatus.isSucceed())
					alarmType[0]=2228285;
				if(connStatus.getStatus()==19||connStatus.isSucceed())
					alarmType[1]=2228287;
				if(connStatus.getStatus()==2||connStatus.isSucceed())
					alarmType[2]=2228271;
				break;
			case '\u0010':
				protocolName = "tl1"; //$NON-NLS-1$
				if(connStatus.getStatus()==18||connStatus.isSucceed())
					alarmType[0]=2228283;
				if(connStatus.getStatus()==19||connStatus.isSucceed())
					alarmType[1]=2228284;
				if(connStatus.getStatus()==2||connStatus.isSucceed())
					alarmType[2]=2228272;
				
				break;
			case '\u0200':
				protocolName ="opc"; //$NON-NLS-1$
				if(connStatus.getStatus()==18||connStatus.isSucceed())
					alarmType[0]=2228308;
				if(connStatus.getStatus()==19||connStatus.isSucceed())
					alarmType[1]=2228309;
				if(connStatus.getStatus()==2||connStatus.isSucceed())
					alarmType[2]=2228307;
				
				break;
			case '\u0004':
			case ' ':
			case '@':
			case '\u0080':
			case '\u0100':
				return;
			default:
				break;
		}//switch
		
		
	    String plName = src.getSubRequest().get_CPHeader().get_productLineName();
	    String deviceName = src.getSubRequest().getDeviceName();
		    
	    HashMap<String, String> alarmParams = new HashMap<String, String>(7);
	    alarmParams.put("$device_sn", deviceID); //$NON-NLS-1$
	    alarmParams.put("$device_ip", host); //$NON-NLS-1$
	    alarmParams.put("$device_name", deviceName); //$NON-NLS-1$
	    alarmParams.put("$pl_name", plName); //$NON-NLS-1$
	    alarmParams.put("$attach_data", connStatus.getEntirePrompt()); //$NON-NLS-1$
	    alarmParams.put("$protocol", protocolName); //$NON-NLS-1$

		for(int i=0;i<alarmType.length;i++)
		{
			if(alarmType[i]>-1)
				CorrelationHandler.getInstance().handleSystemAlarm(alarmType[i], !connStatus.isSucceed(), alarmParams);
		}//for
	}//createAlarm

	/**
	 * sets the model and version name of the device.
	 */
	protected void setDeviceModelVersion(PLSettings plSetting) {
		int modelId = src.getSubRequest().getModelID();
		int versionId = src.getSubRequest().getVersionID();		
		String modelName = getDeviceModelVersion(plSetting.get_models(), modelId);
		String versionName = getDeviceModelVersion(plSetting.get_versions(), versionId);
		src.getSubRequest().setModelName(modelName);
		src.getSubRequest().setVersionName(versionName);
	}//setDeviceModelVersion
	
	private String getDeviceModelVersion(Vector<MdlVer> vec, int id ) {
		for(int i=0;i <vec.size(); i++) {
			MdlVer mdlVer = vec.get(i);
			if (mdlVer.get_ID() == id) {
				return mdlVer.get_name();
			}//if
		}//for
		return null;
	}//getDeviceModelVersion

	@Override
	public String API_get_toolkit_dir() {
		return ConfigurationParameters.getInstance().getToolkitFilesPath();
	}

	@Override
	public String API_get_transfer_file_incoming_dir() {
		return ConfigurationParameters.getInstance().getTransferFileIncomingDir();
	}
	
	@Override
	public String API_get_transfer_file_outgoing_dir() {
		return ConfigurationParameters.getInstance().getTransferFileOutgoingDir();
	}
	
	@Override
	public String API_get_file_sharing_public_dir() {
		 return ConfigurationParameters.getInstance().getPublicFilesDir();

	}
	
	@Override
	public String API_get_file_sharing_private_dir() {
		 return ConfigurationParameters.getInstance().getPrivateFilesDir();
	}
}//CollectorThread
