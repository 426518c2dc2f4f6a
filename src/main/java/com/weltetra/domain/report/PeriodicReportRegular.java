/*
 * Online variant of the periodic report. It keeps, per device ID, the IDs of automatic data
 * collections waiting to be sent, together with a running count. The map is first loaded from the
 * database for the time since the last report and then grows through addCollectionToPeriodic. When
 * the count reaches the configured maximum, sendNow wakes the thread early. dispatch swaps out the
 * pending map under the object lock, loads the full collection entities and sends them to the
 * master vendor server through ProblemReportHandler. Sending only happens when both the
 * online-active and auto-self-send settings are on.
 */
package com.weltetra.domain.report;

import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.data.DataCollectionDB;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.collection.data.DataCollectionEntity;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.logger.Logger;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * 
 * This file contains a class which is implemented when the system is online
 */
public class PeriodicReportRegular extends PeriodicReport {
	private boolean executionResultToBeSendExceedFlag = false;
	/**
	 * Maps each device ID to a Vector of pending data collection IDs; guarded by this object's
	 * lock.
	 */
	private Hashtable _automaticCollectionsId;
	/**
	 * Total number of IDs across all Vectors in the map; checked against the maximum to cap the
	 * pending set.
	 */
	private int _numOfExecutionResultToBeSend;
	private int _maxNumOfExecutionResultToBeSend;
	private final static int c_MILLISECONDS_IN_HOUR = 60 * 60 * 1000;
	
	public PeriodicReportRegular(){
		super();
		_automaticCollectionsId = new Hashtable(5);
		_numOfExecutionResultToBeSend = 0;
		_siteManager = SiteManagerFactory.getSiteManager();
		_maxNumOfExecutionResultToBeSend = ConfigurationParameters.getInstance().getMaxExecutionResultToBeSendInPeriodicReport();
		long lastSent = _siteManager.getLastSendDateOfPeriodicReport();
		/* If there is no date of last Periodic Report, there is no reason to search for DataCollection records.*/
		if(lastSent==0)
			setLastSentTime(new Date());
		else
			init();
	}
	
	private void init(){
		try{
			DeviceFacade db = DeviceFacadeFactory.getDeviceFacade();
			List<DeviceSN> sns = db.getAllSNs();
			DataCollectionDB dcdb = DataCollectionDBFactory.createDataCollectionDB();
			SeverityWrapper severity = new SeverityWrapper((short) 0);
			Vector activationReasons = new Vector();
			activationReasons.addElement(new ActivationReason('0'));
			from = getLastSentTime();
			to = new Date();
			// The returned table replaces the empty map created in the constructor.
			_automaticCollectionsId = dcdb.getDataCollectionsIDs(from, to, activationReasons, sns, severity.get_severity());
			Collection<Vector> numOfExecutionResult = _automaticCollectionsId.values();
			// Count the execution results already waiting to be sent
			for(Vector dcIds : numOfExecutionResult)
				_numOfExecutionResultToBeSend += dcIds.size();
		}catch(SiteException se){
			// On failure the map stays empty and the count stays at zero.
			Logger.ERROR("Failed to init the periodic report with the automatic collections", se);
		}
	}
	
	/**
	 * Adds the entity's collection ID under its device ID, creating that device's Vector on first
	 * use. Once the count reaches the maximum, further entities are ignored until dispatch clears
	 * the pending set. For example, with a maximum of 50 and 49 pending, the next call makes 50
	 * and triggers sendNow, and the call after that is dropped. A null entity is ignored.
	 */
	public synchronized void addCollectionToPeriodic(DataCollectionEntity dataCollectionEntity) {
		if(dataCollectionEntity!=null && _numOfExecutionResultToBeSend<_maxNumOfExecutionResultToBeSend){
			String deviceId = dataCollectionEntity.getDeviceID();
			Vector devices = (Vector)_automaticCollectionsId.get(deviceId);
			if(devices==null){
				devices = new Vector();
				_automaticCollectionsId.put(deviceId, devices);
			}
			devices.add(dataCollectionEntity.getDataCollectionID());
			_numOfExecutionResultToBeSend++;
			if(_numOfExecutionResultToBeSend==_maxNumOfExecutionResultToBeSend){
				Logger.LOG("The number of execution resuls to be sent in Periodic report reached it maximum allowed value. The periodic report will be send immediately.");
				// The caller already holds this object's lock, which notify inside sendNow
				// requires.
				sendNow();
			}
		}
	}
	
	//--------------------------------------SEND REPORT--------------------------------------- 
	
	void dispatch() {	
		boolean send = false;
		Hashtable mapOfCollections = null;
		// Only the swap of pending state is done under the lock, so addCollectionToPeriodic is not
		// blocked while the report is being sent.
		synchronized(this) {
			try {
				mapOfCollections = getDataCollections();
				if (mapOfCollections != null && mapOfCollections.size() > 0) {
					send = true;
				}
			} catch (Exception e) {
				Logger.ERROR("Failed to create a periodic report. ", e);
			}
		}
		if (send)
			sendPeriodicReport (mapOfCollections);
	}
	
	/**
	 * Loads full entities for the pending IDs and then clears the map and count. If the load
	 * throws, the reset lines are skipped and the same IDs remain for the next dispatch. Returns
	 * null when nothing is pending.
	 */
	private Hashtable getDataCollections(){
		Hashtable mapOfCollections = null;
		try{
			if(_automaticCollectionsId.size()>0){
			        DataCollectionDB dcdb = DataCollectionDBFactory.createDataCollectionDB();
					mapOfCollections = dcdb.getHtOfdataCollectionEntitys(_automaticCollectionsId);
					Logger.LOG("The Periodic Report contains " + _numOfExecutionResultToBeSend + " Execution Results.");
					_automaticCollectionsId = new Hashtable(5);
					_numOfExecutionResultToBeSend = 0;
					executionResultToBeSendExceedFlag = false;
			}
		}catch(SiteException se){
			Logger.ERROR("Failed to gather data collection for the periodic report ", se);
		}	
		return mapOfCollections;
	}

	private void sendPeriodicReport(Hashtable mapOfCollections) {
		if (mapOfCollections == null || mapOfCollections.size() == 0)
			return;

		try {
			String masterID = RemoteServerFacadeFactory.getRemoteServers().getMasterVendorID();
			Hashtable params = new Hashtable(2);
			params.put(IProblemReportConstant.c_ATTACH_DATA, IProblemReportConstant.c_TRUE);
			params.put(IProblemReportConstant.c_REMOTE_VENDOR_SRV + 1, masterID);
			ProblemReportHandler problemReport = new ProblemReportHandler();
			// Unlike the offline variant, the description is passed as its own argument rather
			// than in the parameter table.
			Message message = problemReport.sendNewProblemReport(mapOfCollections, params, reportReason, createDescription());
			Logger.LOG(message.getText());
		} catch (Exception e) {
			Logger.LOG(e.getMessage());
		}
	}
	
	//-------------------------------TIME INTERVAL--------------------------------
	
	long getTimeInterval() {
		int milliSecInterval;
		try {
			int minuteInterval = ConfigurationParameters.getInstance().getReportTimeIntervalMin();		
			// For example, 60 minutes gives 3,600,000 ms. A product of zero or less is logged, and
			// the one-hour fallback is used instead.
			milliSecInterval = minuteInterval * 60 * 1000;
			if (milliSecInterval <= 0) {
				Logger.ERROR("Wrong value to the Periodic Report interval " + milliSecInterval);
				milliSecInterval = c_MILLISECONDS_IN_HOUR;
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to set the Periodic Report interval " + e.toString());
			milliSecInterval = c_MILLISECONDS_IN_HOUR;
		}
		return milliSecInterval;
	}
	
	boolean isPeriodicReportShouldBeCreated() {
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		// When this returns false, dispatch is skipped and pending IDs stay in the map, while run
		// still advances the last-sent time.
		return configurationParameters.getPeriodicReportOnlineIsActive() && configurationParameters.is_autoSelfSend();
	}
	
	/**
	 * Synchronized because notify needs the monitor that run waits on; waking that wait makes run
	 * check the gate and dispatch at once.
	 */
	public synchronized void sendNow(){
		notify();
	}
}
