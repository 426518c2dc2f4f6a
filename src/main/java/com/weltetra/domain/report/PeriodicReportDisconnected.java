/*
 * Offline variant of the periodic report. Each interval it queries the data-collection database
 * for all devices' collections in the from/to window and splits them into batches. Each batch is
 * written as a report file to the periodic report repository instead of being sent. The batch
 * index goes into the file name so that several files from one window stay distinct. Whether
 * anything is written depends on the offline-active setting.
 */
package com.weltetra.domain.report;

import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.data.DataCollectionDB;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.collection.data.DataCollectionEntity;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.report.periodic.PeriodicReportFileNameDecider;
import com.weltetra.domain.report.periodic.PeriodicReportRepository;
import com.weltetra.domain.report.periodic.PeriodicReportRepositoryImpl;
import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * 
 * This file contains a class which is implemented when the system is offline
 * 
 */
public class PeriodicReportDisconnected extends PeriodicReport{
	/**
	 * Fallback interval of 60 * 60 * 1000 = 3,600,000 milliseconds.
	 */
	private final static int c_MILLISECONDS_IN_12_HOURS = 60 * 60 * 1000;
	/**
	 * Collection count at which a batch is closed, read once from configuration at construction.
	 */
	private int _maxNumOfExecutionResultToBeSend = 0;
	
	public PeriodicReportDisconnected(){
		super();
		_maxNumOfExecutionResultToBeSend = ConfigurationParameters.getInstance().getMaxExecutionResultToBeSendInPeriodicReport();
		long lastSent = _siteManager.getLastSendDateOfPeriodicReport();
		// With no stored last-sent time, the first window starts at construction instead of at
		// epoch zero.
		if(lastSent==0)
			setLastSentTime(new Date());
	}
	
	//-----------------------------------ABSTRACT METHODS-------------------------------
	
	public void addCollectionToPeriodic(DataCollectionEntity dataCollectionEntity) {
	}
	
	/**
	 * Collections are queried from the database at dispatch time, so nothing is tracked here.
	 */
	public void sendNow(){
	}
	
	/**********************************************************************************
	    FUNCTION:        dispatch
	    DESCRIPTION:     retrieve DataCollectionEntity from DataCollectionDB, create 
	    				 ProblemReports from them and save them
	    					 
	    RETURN VALUE:    none
	    PARAMETERS:      none
	**********************************************************************************/
	void dispatch() {
		try {
			// The master vendor ID goes into the parameters under "RemoteVendorServer1", which is
			// the base key with the number 1 appended.
			String masterID = RemoteServerFacadeFactory.getRemoteServers().getMasterVendorID();
			Hashtable params = new Hashtable(2);
			params.put(IProblemReportConstant.c_ATTACH_DATA, IProblemReportConstant.c_TRUE);
			params.put(IProblemReportConstant.c_REMOTE_VENDOR_SRV + 1, masterID);
			params.put(IProblemReportConstant.c_DESCRIPTION, createDescription());
			Vector activationReasons = new Vector();
			activationReasons.addElement(new ActivationReason('0'));
			DeviceFacade db = DeviceFacadeFactory.getDeviceFacade();
			List<DeviceSN> deviceIDs = db.getAllSNs();
			DataCollectionDB dcdb = DataCollectionDBFactory.createDataCollectionDB();
			// Returns a table that maps each device key to a Vector of that device's collections
			// in the window; the following method relies on that shape.
			Hashtable dataCollections = dcdb.getDataCollections(from, to, activationReasons, 
														deviceIDs, (short) 0);
			devideCollectionAndSaveReports(params, dataCollections);
	
		} catch (Exception e) {
			// Exceptions are only logged, and run still advances the last-sent time afterwards.
			Logger.ERROR("Message: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Adds whole device entries to the current batch until the running collection count reaches
	 * the maximum. One device's Vector is never split, so a batch can go over the maximum. For
	 * example, with a maximum of 10 and device sizes 6, 6 and 2, the second device brings the
	 * count to 12 and batch 1 is saved with two devices. The third device then goes into batch 2,
	 * which is saved after the loop.
	 */
	private void devideCollectionAndSaveReports(Hashtable params, Hashtable dataCollections){
		ProblemReportHandler problemReport = new ProblemReportHandler();
		Set keys = dataCollections.keySet();
		Iterator itr = keys.iterator();
		int collectionsCount = 0;
		int indexCount = 1;
		Hashtable tableToSave = new Hashtable();
		while(itr.hasNext()){
			String key = (String)itr.next();
			Vector deviceCollections = (Vector) dataCollections.get(key);
			tableToSave.put(key, deviceCollections);
			collectionsCount += deviceCollections.size();
			if(collectionsCount >= _maxNumOfExecutionResultToBeSend){
				saveReport(params, tableToSave, problemReport ,indexCount);
				// A fresh table is started because the one just saved was handed to the report
				// handler.
				tableToSave = new Hashtable();
				collectionsCount = 0;
				indexCount++;
			}
		}
		// Saves the leftover partial batch. A leftover whose entries are all empty Vectors has a
		// count of zero and is not saved.
		if(collectionsCount!=0){
			saveReport(params, tableToSave, problemReport ,indexCount);
		}		
	}

	private void saveReport(Hashtable params, Hashtable dataCollections, ProblemReportHandler problemReport, int ind){
		// Nothing is written when the window starts at epoch zero.
		if(from.getTime() != 0l){
			Object resultObj = problemReport.exportNewProblemReport(dataCollections, params, reportReason);
			// The handler returns either a TempFile or a message object; any other result is
			// logged as an error.
			if(resultObj instanceof TempFile){
				TempFile reportFile = (TempFile)resultObj;
				PeriodicReportRepository periodicReportRepository = PeriodicReportRepositoryImpl.getInstance();
				// The file name is based on the window and the batch index, so batches from the
				// same window get different names.
				periodicReportRepository.saveReport(reportFile, new PeriodicReportFileNameDecider(from, to , ind));
				Logger.LOG("New periodic report was created and saved successfully.");
			} else { //message
				Logger.ERROR(resultObj.toString());
			}
		}
	}

	//------------------------------TIME INTERVAL-----------------------------------
	
	long getTimeInterval() {
		int milliSecInterval;
		try {
			int minuteInterval = ConfigurationParameters.getInstance().getReportTimeIntervalForSavingMin();
			// For example, 720 minutes gives 43,200,000 ms. A product of zero or less is logged,
			// and the fallback is used instead.
			milliSecInterval = minuteInterval * 60 * 1000;
			if (milliSecInterval <= 0) {
				Logger.ERROR("Wrong value to the Periodic Report interval " + milliSecInterval);
				milliSecInterval = c_MILLISECONDS_IN_12_HOURS;
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to set the Periodic Report interval " + e.toString());
			milliSecInterval = c_MILLISECONDS_IN_12_HOURS;
		}
		return milliSecInterval;
	}
	
	boolean isPeriodicReportShouldBeCreated() {
		// Offline reports depend only on the offline-active configuration flag.
		return ConfigurationParameters.getInstance().getPeriodicReportOfflineIsActive() ;
	}
}
