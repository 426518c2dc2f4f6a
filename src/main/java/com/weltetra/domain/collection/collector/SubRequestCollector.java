package com.weltetra.domain.collection.collector;

import com.weltetra.common.CollectionStatus;
import com.weltetra.common.DataCollectionBodyResult;
import com.weltetra.common.ICollectionExecution;
import com.weltetra.common.ProtocolStatus;
import com.weltetra.common.ProtocolStatusContainer;
import com.weltetra.common.SubRequest;
import com.weltetra.common.SubRequestStatus;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.ThreadPool;
import com.weltetra.common.tool.ThreadPoolImpl;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.action.ActionsHandler;
import com.weltetra.domain.collection.collector.tool.CollectorProtocolSettings;
import com.weltetra.domain.collection.collector.tool.DeviceSettingHandler;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.domain.collection.collector.tool.InnerData;
import com.weltetra.domain.collection.collector.tool.ScheduleHandler;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.opc.PropertyInstance;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.opcfoundation.ua.builtintypes.DataValue;

public class SubRequestCollector implements IConstant{
	private static ThreadPool pool;

	private static DeviceSettingHandler dvcSettHandler = new DeviceSettingHandler();
	private static String path;

	private CollectionStatus collectionStatus;

	private SubRequest subRequest;

	private int numOfTimesCounter;
	private ICollectionExecution iCollExec;

	private Vector<Character> protocolsStarted = new Vector<Character>();

	private boolean canContinue;

	// Each cell holding a protocol key is followed by the cell holding its collector.
	private Vector<Object> vecOfProtocols = new Vector<Object>();

	private SubRequestStatus srStatus;

	private boolean isSynchCollection;

	private ActionsHandler actionRule;

	private DataCollectionBodyResult result;

	private long dvcSettUpdateTime;

	private boolean isStopped = false;

	private String keyForPLSetting;

	private ProtocolStatusContainer protocolStatuses;

	private TempFile tempCPFile = null;

	private long triggeringTime;

	private ScheduleHandler scheduleHandler;

	public String stringForDebug;

	public SubRequestCollector(SubRequest newSubRequest, ICollectionExecution newICollExec, PLSettings plSetting) throws Exception{
		subRequest = newSubRequest;
		stringForDebug = " (CP Name: " + subRequest.getCPName() + " device ID: " + subRequest.getDeviceSN() + ") ";

		collectionStatus = new CollectionStatus();

		iCollExec = newICollExec;

		numOfTimesCounter = 0;

		setData();

		char i_reason = subRequest.getActivationReason().get_reason();
		if(i_reason == 'X' || i_reason == '6' || i_reason == '1'  ||
				i_reason == '7' || i_reason == '8' || i_reason == '9'){
			String newPath = FileKeyFactory.getFileKey(this).getFullPathKey();
			tempCPFile = new TempFile(newPath);
			HandleFiles.copy(newSubRequest.getCPFilePath(), newPath, true);
		}

		if (i_reason == '6'){
			keyForPLSetting = String.valueOf(newSubRequest.getRequestID());
		} else {
			keyForPLSetting = newSubRequest.getDeviceSN();
		}

		savePLSettings(plSetting);

		createCollectors();
		
		scheduleHandler = new ScheduleHandler(subRequest.getDays(),
				subRequest.getStartHour(), subRequest.getStartMin(),
				subRequest.getEndHour(), subRequest.getEndMin(),
				getTimeInterval());
	}

	protected void addFtpFiles(TempFile tf) {
		srStatus.addFtpFile(tf);
	}

	private void createCollectors() throws Exception {
		String debug = subRequest.getCPID() + "_" +  subRequest.getDeviceSN();
		int mask = subRequest.getListOfProtocols();
		int protocol = 1;
		while (mask > 0) {
			if ((mask & 1) != 0) {
				if (protocol == 1) {
					SnmpCollector sc = new SnmpCollector(false, this);
					sc.setName("SNMP" + debug);
					vecOfProtocols.add(new Character('\u0001'));
					vecOfProtocols.add(sc);
					Logger.LOG("Create snmpCollector" + stringForDebug);
				} else if (protocol == 2) {
					TelnetCollector tc = new TelnetCollector(false, this);
					tc.setName("Telnet" + debug);
					vecOfProtocols.add(new Character('\u0002'));
					vecOfProtocols.add(tc);
					Logger.LOG("Create TelnetCollector" + stringForDebug);
				} else if (protocol == 8) {
					FtpCollector ftpc = new FtpCollector(false, this);
					ftpc.setName("Ftp" + debug);
					vecOfProtocols.add(new Character('\b'));
					vecOfProtocols.add(ftpc);
					Logger.LOG("Create FtpCollector" + stringForDebug);
				} else if (protocol == 4) {
					SyslogCollector slc = new SyslogCollector(false, this);
					slc.setName("SysLog" + debug);
					vecOfProtocols.add(new Character('\u0004'));
					vecOfProtocols.add(slc);
					Logger.LOG("Create SyslogCollector" + stringForDebug);
				}else if(protocol == 16){
					TL1Collector tc = new TL1Collector(false, this);
					tc.setName("TL1" + debug);
					vecOfProtocols.add(new Character('\u0010'));
					vecOfProtocols.add(tc);
					Logger.LOG("Create TL1Collector" + stringForDebug);
				}else if(protocol == 32){
					SnmpEventsCollector tc = new SnmpEventsCollector(false, this);
					tc.setName("SnmpEvents" + debug);
					vecOfProtocols.add(new Character(' '));
					vecOfProtocols.add(tc);
					Logger.LOG("Create SnmpEventsCollector" + stringForDebug);
				}else if(protocol == 64){
					WMICollector tc = new WMICollector(false, this);
					tc.setName("WMI" + debug);
					vecOfProtocols.add(new Character('@'));
					vecOfProtocols.add(tc);
					Logger.LOG("Create WMICollector" + stringForDebug);
				} else if(protocol == 128){
					DBICollector tc = new DBICollector(false, this);
					tc.setName("DBI" + debug);
					vecOfProtocols.add(new Character('\u0080'));
					vecOfProtocols.add(tc);
					Logger.LOG("Create DBICollector" + stringForDebug);
				} else if(protocol == 256){
					CustomCollector tc = new CustomCollector(false, this);
					tc.setName("Custom" + debug);
					vecOfProtocols.add(new Character('\u0100'));
					vecOfProtocols.add(tc);
					Logger.LOG("Create CustomCollector" + stringForDebug);
				} else if (protocol == 512) {
					OPCCollector collector = new OPCCollector(false, this);
					collector.setName("OPC" + debug);
					vecOfProtocols.add(new Character('\u0200'));
					vecOfProtocols.add(collector);
					Logger.LOG("Create OPCCollector" + stringForDebug);
				}
			}
			mask = mask >> 0x01;
			protocol = protocol << 0x01;
		}
	}

	private void reCreateCollectors() {
		String debug = subRequest.getCPID() + "_" +  subRequest.getDeviceSN();
		for (int i = 0; i + 2 <= vecOfProtocols.size(); i+=2) {
			char protocol =((Character) vecOfProtocols.get(i)).charValue();

			if (protocol == '\u0001') {
				SnmpCollector sc = new SnmpCollector((SnmpCollector)vecOfProtocols.get(i+1));
				sc.setName("SNMP" + debug);
				vecOfProtocols.remove(i+1);
				vecOfProtocols.add(i+1, sc);
				Logger.LOG("Create snmpCollector" + stringForDebug);
			}else if (protocol == '\u0002') {
				TelnetCollector tc = new TelnetCollector((TelnetCollector)vecOfProtocols.get(i+1));
				tc.setName("Telnet" + debug);
				vecOfProtocols.remove(i+1);
				vecOfProtocols.add(i+1, tc);
				Logger.LOG("Create TelnetCollector" + stringForDebug);
			} else if (protocol == '\b') {
				FtpCollector ftpc = new FtpCollector((FtpCollector)vecOfProtocols.get(i+1));
				ftpc.setName("Ftp" + debug);
				vecOfProtocols.remove(i+1);
				vecOfProtocols.add(i+1, ftpc);
				Logger.LOG("Create FtpCollector" + stringForDebug);
			} else if (protocol == '\u0004') {
				SyslogCollector slc = new SyslogCollector((SyslogCollector)vecOfProtocols.get(i+1));
				slc.setName("SysLog" + debug);
				vecOfProtocols.remove(i+1);
				vecOfProtocols.add(i+1, slc);
				Logger.LOG("Create SyslogCollector" + stringForDebug);
			}else if(protocol == '\u0010'){
				TL1Collector tc = new TL1Collector((TL1Collector)vecOfProtocols.get(i+1));
				tc.setName("TL1" + debug);
				vecOfProtocols.remove(i+1);
				vecOfProtocols.add(i+1, tc);
				Logger.LOG("Create TL1Collector" + stringForDebug);
			}else if(protocol == ' '){
				SnmpEventsCollector tc = new SnmpEventsCollector((SnmpEventsCollector)vecOfProtocols.get(i+1));
				tc.setName("SnmpEvents" + debug);
				vecOfProtocols.remove(i+1);
				vecOfProtocols.add(i+1, tc);
				Logger.LOG("Create SnmpEventsCollector" + stringForDebug);
			}else if(protocol == '@'){
				WMICollector tc = new WMICollector((WMICollector)vecOfProtocols.get(i+1));
				tc.setName("WMI" + debug);
				vecOfProtocols.remove(i+1);
				vecOfProtocols.add(i+1, tc);
				Logger.LOG("Create WMICollector" + stringForDebug);
			}else if(protocol == '\u0080'){
				DBICollector tc = new DBICollector((DBICollector)vecOfProtocols.get(i+1));
				tc.setName("DBI" + debug);
				vecOfProtocols.remove(i+1);
				vecOfProtocols.add(i+1, tc);
				Logger.LOG("Create DBICollector" + stringForDebug);
			}
			else if(protocol == '\u0100'){
				CustomCollector tc = new CustomCollector((CustomCollector)vecOfProtocols.get(i+1));
				tc.setName("Custom" + debug);
				vecOfProtocols.remove(i+1);
				vecOfProtocols.add(i+1, tc);
				Logger.LOG("Create CustomCollector" + stringForDebug);
			}
			else if(protocol == '\u0200'){
				OPCCollector tc = new OPCCollector((OPCCollector)vecOfProtocols.get(i+1));
				tc.setName("OPC" + debug);
				vecOfProtocols.remove(i+1);
				vecOfProtocols.add(i+1, tc);
				Logger.LOG("Create OPCCollector" + stringForDebug);
			}
		}
	}

	@Override
	public void finalize() {
		protocolStatuses = null;
		protocolsStarted = null;
		srStatus = null;
	}

	protected void finish(ProtocolStatus reportStatus, CollectorThread i_ct) {
		boolean executionFinished = false;
		synchronized (this) {
			if(!vecOfProtocols.contains(i_ct)){
				Logger.LOG("Ignore this CollectorThread, It is an old one, (Due to abort action)." + stringForDebug);
				return;
			}
			char protocol = i_ct.protocol;
			if(protocolsStarted.remove(new Character(protocol))){
				protocolStatuses.add(reportStatus);
				executionFinished = protocolsStarted.size() == 0;
				if (executionFinished){
					send();
				} else
					updateCollectionStatus((short) 2);
			}
			else
				Logger.LOG("Can't remove protocol " + (int) protocol + " Probably It has been removed already." + stringForDebug);
		}
		if (executionFinished){
			if(!isStopped)
				iCollExec.receiveDataCollection(srStatus);
			subRequest.resetReportSenders();
			setData();
		}
	}

	protected boolean finishedAllRequests() {
		if (numOfTimesCounter >= subRequest.getRepetitionNumber()
				&& subRequest.getRepetitionNumber() >= 0) {
			if (isNotRunning()) {
				return true;
			}
		}
		return false;
	}

	private boolean finishRunning() {
		if (numOfTimesCounter >= subRequest.getRepetitionNumber()
				&& subRequest.getRepetitionNumber() >= 0) {
			return true;
		}
		return false;
	}

	protected boolean isLastExecution() {
		if (numOfTimesCounter >= subRequest.getRepetitionNumber()
				&& subRequest.getRepetitionNumber() >= 0) {
			return true;
		}
		return false;
	}


	protected ActionsHandler getActionRule() {
		return actionRule;
	}

	public CollectionStatus getCollectionStatus() {
		return collectionStatus;
	}

	protected String getCPPath(){
		if (tempCPFile != null)
			return tempCPFile.getAbsolutePath();

		return subRequest.getCPFilePath();
	}

	protected long getCurrentNumOfTime() {
		return numOfTimesCounter;
	}

	protected long getRealCollectionTime(long date) {
		if(isNotRunning())
			return date;
		return triggeringTime;
	}

	protected SubRequest getSubRequest() {
		return subRequest;
	}
	protected ScheduleHandler getSh() {
		return scheduleHandler;
	}

	protected SubRequestStatus getSubRequestStatus() {
		return srStatus;
	}

	public static ThreadPool getThreadPool() {
		return pool;
	}

	protected long getTimeInterval() {
		return subRequest.getIntervalTime() * 1000 * 60L;
	}

	protected long getTriggeringTime() {
		return triggeringTime;
	}

	protected CollectorProtocolSettings getDeviceSettings(int protocol) {
		InnerData inner = dvcSettHandler.getObject(keyForPLSetting);
		return inner.getDeviceSetting(protocol);
	}

	protected static void initialize(String i_maxSize) {
		path = FileKeyFactory.get_path() + File.separator;
		DeviceSettingHandler.setPath(path);

		// The pool keeps at least 2 threads, and threads are killed off
		// if they stay idle for more than 10 seconds.
		Properties props = new Properties();
		props.setProperty("maxThreads",i_maxSize);
		props.setProperty("minThreads",MIN_THREADS_VALUE);
		props.setProperty("maxIdleTime",MAX_IDLE_TIME_VALUE);

		String debug = System.getProperty("threadPool");
		if (debug != null)
			props.setProperty("debug", "please debug...");


		pool = new ThreadPoolImpl(props);
	}

	protected boolean isNotRunning() {
		if (protocolsStarted.size() == 0 && canContinue)
			return true;
		return false;
	}

	public boolean isSyncCollection() {
		return subRequest.isSync();
	}

	protected boolean isTriggered() {
		if ((subRequest.getExecutionType().getExecType() == 2)
				|| (subRequest.getExecutionType().getExecType() == 6))
			return true;
		return false;
	}

	protected void remove() {
		if(tempCPFile != null && tempCPFile.exists() && !tempCPFile.delete())
			Logger.ERROR("Fail delete file " + tempCPFile);
		try {
			dvcSettHandler.remove(keyForPLSetting);
		} catch (Exception e) {
			Logger.ERROR(
					"Fail delete the device settings, key: " + keyForPLSetting + stringForDebug,
					e);
		}
	}

	protected boolean sameDeviceID(String devID) {
		return subRequest.getDeviceSN().equals(devID);
	}

	protected boolean sameCPID(int CPID) {
		return subRequest.getCPID() == CPID;
	}

	protected boolean sameModelID(int modelID) {
		if (subRequest.getModelID() == modelID)
			return true;
		else
			return false;
	}

	protected boolean samePLId(String plID) {
		return subRequest.getPLID().equals(plID);
	}

	protected boolean sameReason(java.util.Vector<ActivationReason> vecOfReason) {
		ActivationReason reason = subRequest.getActivationReason();
		for(int i = 0; i < vecOfReason.size(); i ++){
			if (vecOfReason.get(i).equals(reason))
				return true;
		}
		return false;
	}
	
	protected boolean sameReason(ActivationReason reason) {
		ActivationReason myReason = subRequest.getActivationReason();
		if (myReason.equals(reason))
			return true;
		return false;
	}
	
	protected boolean sameRequestID(long requestID) {
		if (subRequest.getRequestID() == requestID)
			return true;
		else
			return false;
	}

	protected boolean sameTemplateID(long templateID) {
		if (subRequest.getCPID() == templateID)
			return true;
		else
			return false;
	}

	protected boolean sameVersionID(int versionID) {
		if (subRequest.getVersionID() == versionID)
			return true;
		else
			return false;
	}

	protected boolean sameTaskId(TaskIdentifier taskIdentifier) {
		return subRequest.getTaskIdentifier().equals(taskIdentifier);
	}

	private void savePLSettings(PLSettings i_plSetting) {
		dvcSettHandler.add(i_plSetting, subRequest.getDeviceIP(), keyForPLSetting);
		dvcSettUpdateTime = System.currentTimeMillis();

	}

	private void send() {

		if (!isTriggered())
			if (isLastExecution()) {
				remove();
			}

		if (finishRunning() && !isTriggered())
			updateCollectionStatus((short) 4);
		else
			updateCollectionStatus((short) 3);
		if(!isStopped){
			protocolStatuses.generate();
			Logger.LOG("Finish collect all the data required" + stringForDebug);
			srStatus.setIsStopped(isStopped);
			srStatus.setData(numOfTimesCounter, triggeringTime, result, protocolStatuses, actionRule, collectionStatus);
		}
	}

	protected void selfSend(){
		srStatus.setIsStopped(true);
		srStatus.setCurrentNumOfTime(-1L);
		iCollExec.receiveDataCollection(srStatus);
	}

	protected void setCounter() {
		numOfTimesCounter = 0;
	}

	protected void setData() {
		result = new DataCollectionBodyResult();
		actionRule = new ActionsHandler();
		srStatus = new SubRequestStatus(subRequest);
		protocolStatuses = new ProtocolStatusContainer(subRequest.getPLID());
		canContinue = true;
		subRequest.clearStackOfRunningCPs();
	}

	protected void setTriggeringTime(long newTriggeringTime) {
		triggeringTime = newTriggeringTime;
	}

	protected static void show(XMLBuilder builder){
		builder.addElement("ThreadPool", false);
		builder.addCDATAElement(pool.getStats().toString());
		builder.close();

		dvcSettHandler.show(builder);
	}

	public static String getPoolStatsString() {
		return pool.getStats().toString();
	}

	protected void start() {
		if (!finishedAllRequests()) {
			collectionStatus.setCollectionStatus((short) 2);
			canContinue = false;
			PLSettings plSetting = null;
			boolean needUpdate = false;
			String deviceIP = null;
			InnerData inner = dvcSettHandler.getObject(keyForPLSetting);
			long time = inner.getUpdateTime();
			if (numOfTimesCounter == 0 || time > dvcSettUpdateTime) {
				deviceIP = inner.getDeviceIP();
				Logger.LOG("Need to update. The device IP: " + deviceIP + stringForDebug);
				plSetting = inner.getDeviceSetting();
				dvcSettUpdateTime = time;
				needUpdate = true;
			}

			if (!finishedAllRequests()) {
				numOfTimesCounter++;
				markCollectorToRun();
				for (Iterator<Object> iterator = vecOfProtocols.iterator(); iterator.hasNext();) {
					Character protocolCharacter = (Character) iterator.next();
					protocolsStarted.add(protocolCharacter);
					iterator.next();
				}
				
				for (Iterator<Object> iterator = vecOfProtocols.iterator(); iterator.hasNext();) {
					Character protocolCharacter = (Character) iterator.next();
					char key = protocolCharacter.charValue();
					CollectorThread collT = (CollectorThread) iterator.next();
					if (needUpdate) {
							if (key == '\u0001')
								((SnmpCollector) collT).setDeviceSettings(plSetting, deviceIP);
							else if (key == '\u0002')
								((TelnetCollector) collT).setDeviceSettings(plSetting, deviceIP);
							else if (key == '\b')
								((FtpCollector) collT).setDeviceSettings(plSetting, deviceIP);
							else if (key == '\u0010')
								((TL1Collector) collT).setDeviceSettings(plSetting, deviceIP);
							else if (key == '\u0004')
								((SyslogCollector) collT).setDeviceSettings(plSetting, deviceIP);
							else if (key == ' ')
								((SnmpEventsCollector) collT).setDeviceSettings(plSetting, deviceIP);
							else if (key == '@')
								((WMICollector) collT).setDeviceSettings(plSetting, deviceIP);
							else if (key == '\u0080')
								((DBICollector) collT).setDeviceSettings(plSetting, deviceIP);
							else if (key == '\u0100')
								((CustomCollector) collT).setDeviceSettings(plSetting, deviceIP);
							else if (key == '\u0200')
								((OPCCollector) collT).setDeviceSettings(plSetting, deviceIP);
					}
	
					if (isSynchCollection) {
						if (!pool.addJob(collT, true))
							collT.start();
					} else {
						pool.addJob(collT, false);
					}
				}
				if(vecOfProtocols.isEmpty())
					Logger.ERROR("PROBLEM EXECUTING COLLECTION. THE COLLECTION IS PROTOCOLS FREE! " + stringForDebug);
			}
		}
	}

	protected void stop(boolean isAbort) {
		isStopped = true;
		for (Iterator<Object> iterator = vecOfProtocols.iterator(); iterator.hasNext();) {
			try {
				iterator.next();
				CollectorThread collT = (CollectorThread) iterator.next();
				collT.setStopRunning();
			} catch (Exception e) {
				Logger.WARNING("Message: " + e.getMessage(), e);
			}
		}

		if(isAbort && !isLastExecution()) {
				reCreateCollectors();
				protocolsStarted.clear();
				setData();
		}
	}

	protected void updateCollectionStatus(short status) {
		collectionStatus.setCollectionStatus(status);
	}

	protected static void updateDeviceSettings(PLSettings i_plSetting, String i_deviceID, String i_deviceIP) {
		SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
		snmpTrapper.updateCollectionsByDeviceID(i_plSetting, i_deviceID, i_deviceIP);
		dvcSettHandler.update(i_plSetting, i_deviceIP, i_deviceID);
	}

	protected synchronized void write(SmartString data, boolean isEvent, char protocol){
		result.write(data,isEvent,protocol);
	}

	protected Date calculateNextTime(long currentTime){
		return scheduleHandler.getNextTime(currentTime,
				getSubRequest().getExecutionType().getExecType());
	}

	protected void markCollectorToRun() {
		isStopped = false;
		Iterator<Object> iterator = vecOfProtocols.iterator();
		while (iterator.hasNext()) {
			try {
				iterator.next();
				CollectorThread collT = (CollectorThread) iterator.next();
				collT.setRunning();
			} catch (Exception e) {
				Logger.WARNING("Message: " + e.getMessage(), e);
			}
		}
	}
	void setOPCNotifications(Map<Integer, Map<PropertyInstance, List<DataValue>>> notifications){
		for (int i = 0; i + 2 <= vecOfProtocols.size(); i+=2) {
			char protocol =((Character) vecOfProtocols.get(i)).charValue();
			if(protocol == '\u0200'){
				OPCCollector opcCollector = (OPCCollector)vecOfProtocols.get(i+1);
				opcCollector.setNotifications(notifications);
				break;
			}
		}
		
	}
}
