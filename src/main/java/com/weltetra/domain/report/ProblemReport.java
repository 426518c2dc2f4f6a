/*
 * Builds problem reports as XML documents that list devices and their data collections, then saves
 * them to a shared report index, exports them to a file or sends them to one or more remote
 * servers along with the collection files. Each public or protected entry point loads the request
 * parameters into `_htOfParams`. It then fills `_htOfData` (device serial to `Vector` of
 * `DataCollectionEntity`) from caller input, the collection database or a synchronous collection
 * run. `buildProblemReport` renders the XML and, through `getReportBodyXML`, fills
 * `_htOfBytesColl` with one file per collection id. For a stored report, the entity is looked up
 * first; `updateCollectionsToHash` and `getHistoricalData` then reload its data, and the XML is
 * rebuilt only when a device or collection has disappeared. All state lives in instance fields, so
 * one instance serves one request, and new reports need `init` before anything else.
 */
package com.weltetra.domain.report;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.SiteException;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.DecomposeUIParameters;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.alarm.AlarmsWrapper;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.data.DataCollectionDB;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.collection.data.DataCollectionEntity;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.remoteserver.TimeOutException;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.domain.task.TaskObject;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.mail.SendFailedException;

import zenmeren.BaseRef;

public class ProblemReport implements IProblemReportConstant, IMessageConstants, ISiteConstants {

	/**
	 * Prefix of the numbered collection-id parameters (`Col1`, `Col2`, ...), each paired with the
	 * `Dev` parameter of the same number.
	 */
	private static final String c_COLLECTION_PARAM_IN_LIST = "Col";

	/**
	 * Prefix of the numbered device-serial parameters (`Dev1`, `Dev2`, ...); `createProblemReport`
	 * and `updateCollectionsToHash` both read or write this numbering.
	 */
	private static final String c_DEVICE_PARAM_IN_LIST = "Dev";

	/**
	 * Key of the first destination; `exportReport` uses only this one, while `sendProblemReport`
	 * walks `RemoteVendorServer1`, `RemoteVendorServer2`, and so on.
	 */
	private static final String c_FIRST_REMOTE_VENDOR_PARAM = "RemoteVendorServer1";
	
	/**
	 * Shared by every instance and created by the first constructor call; all lookups, additions
	 * and removals of stored reports go through it.
	 */
	private static ReportIndex _reportIndex = null;
	
	/* hash ofall the parameters from the request */
	private Hashtable _htOfParams;

	/* contains the xml building the who report.*/
	private SmartString _problemReport;

	/* contains the report ID */
	private String _reportID;

	/* contains all the data collections that the report will export/send */
	private Hashtable _htOfData; //Key- System serial number,  Value- Vector Of Data Collection Entitys

	/* contains all the bytes collections that the report will export/send */
	private Hashtable _htOfBytesColl; //Key - Data Collection ID,  Value- Data

	/* the date when the report was created */
	private long _creationDate;
	
	/**
	 * For stored reports this is replaced by the entity found in the index; for new reports
	 * `saveProblemReport` fills this fresh one with requester details and the XML body.
	 */
	private ReportEntity _reportEntity = null;

	/**
	 * Set by `updateCollectionsToHash` when a stored report refers to a device or collection that
	 * no longer exists. It makes callers rebuild the XML instead of reusing the stored one, makes
	 * `getHistoricalData` replace `_htOfData` instead of merging, and makes `buildProblemReport`
	 * keep the requested severity.
	 */
	private boolean _reportUpdated = false;

	/**
	 * True while a `Device` element and its `SSPCollectionList` are open in the body builder;
	 * `addDeviceNode` sets it, and `getReportBodyXML` and `updateHTOfBytesColl` reset it for each
	 * device.
	 */
	private boolean _deviceHasCollections = false;

	/**
	 * Passed to the synchronous collection run in `getCurrentData`; when it ends unsuccessful it
	 * is appended to the replies of the create, export and send paths.
	 */
	private Message _collectNowMessage = new Message();

	/**
	 * Obtained once per instance and used by `exportReport`; `sendProblemReport` fetches the
	 * remote servers from the factory again on each send.
	 */
	private RemoteServerFacade _rmServer = null;
	
	/*If true the report will be captured in the underline data store*/
	private boolean _saveReport;


	/**
	 * Report Constructor
	 */
	public ProblemReport() {
	    
		_htOfParams = new Hashtable();
		_htOfData = new Hashtable();
		_problemReport = new SmartString();
		_htOfBytesColl = new Hashtable();
		_rmServer = RemoteServerFacadeFactory.getRemoteServers();
		_reportEntity = new ReportEntity();
		// Only the first instance creates the index; later instances reuse it.
		if (_reportIndex == null) {
			_reportIndex = new ReportIndex ();
		}
	}


	/**
	 * get the current and/or historical data from DB. 
	 * In case of update old report - request is for specified data collections and not for the delta data. 
	 * In any case get historical data from DB - Edit the data to replace the data in both hashtables.
	 */
	private void getHistoricalData() throws SiteException {
		Hashtable list = new Hashtable();
		DataCollectionDB dcDB =
			DataCollectionDBFactory.createDataCollectionDB();

		// The current severity is saved and `SE` is forced to "0" while the database queries read
		// the parameter table; it is put back only when a value was present before, otherwise "0"
		// remains.
		String oldSEValue = (String) _htOfParams.get("SE");
		_htOfParams.put("SE", String.valueOf(0));

		// With no `Last` parameter, the request names specific collections as `Dev`/`Col` pairs,
		// which are decomposed into a device-to-ids table and resolved to entities. With `Last`,
		// the database selects collections by date for the listed devices.
		if(_htOfParams.get("Last") == null){//the request is for specfic data collection
			list = DecomposeUIParameters.getIDsListPerSuitableIDs(_htOfParams, c_DEVICE_PARAM_IN_LIST,
					c_COLLECTION_PARAM_IN_LIST);
			ReportReason rr = (ReportReason)_htOfParams.get("ReportReason");
			// Reason code 7 discards the decomposed ids and takes the entity table supplied under
			// `ListOfCollEntity` as is.
			if(rr != null && rr.getReasonCode() == 7){
				list = (Hashtable)_htOfParams.get("ListOfCollEntity");
			}
			else{
				list = dcDB.getHtOfdataCollectionEntitys(list);
			}
		}
		else{
			list = dcDB.getDataCollectionDevicesByDate(_htOfParams, c_DEVICE_PARAM_IN_LIST);    	
		}

		//set data collection entity array list
		if(_reportUpdated){
			_htOfData = list;
		}
		else{
			updateHTofData(list);
		}

		if(oldSEValue != null)
			_htOfParams.put("SE", oldSEValue);
	}


private void reBuildProblemReport() throws Exception {
	// The id, creation date, trouble ticket, severity, reason and description are copied from the
	// stored entity into the fields and parameters that `buildProblemReport` reads, so the rebuilt
	// XML keeps the stored header values but a freshly computed device list.
	_reportID =_reportEntity.getReportID();
	_creationDate = _reportEntity.getCreationDate();
	
	//set trouble ticket parameter
	_htOfParams.put("TroubleTicket", _reportEntity.getTTNumber()); 

	//set severity parameter
	_htOfParams.put("SE", String.valueOf((_reportEntity.get_severity()).get_severity())); 
	     
	//set report reason parameter
	_htOfParams.put("ReportReason", _reportEntity.getReason());
	
	//set description parameter
	_htOfParams.put("Dsc", _reportEntity.get_description());
	
	buildProblemReport();
}
	/**
	 * @param i_htOfParams Description; The request parameters
	 * @return boolean Description; true of deleting the report has succeeded.
	 */
	protected boolean deleteProblemReport(Hashtable i_htOfParams) throws Exception {
			
		// Kept so that `createAlarm` can read the originator parameters from this request.
		_htOfParams = i_htOfParams;
		
		String reportNumber = (String)i_htOfParams.get("ReportNumber");
	
		// The index removes by a set of ids and returns the removed ones. The quota is reduced by
		// one and an alarm raised only when exactly one report was removed; an unknown number
		// gives an empty result and `false`.
		TreeSet<String> ts = new TreeSet<>();
		ts.add(reportNumber);
		
		if (_reportIndex.removeReportFromIndex(ts).size() == 1) {
			QuotaHandler quotaHandler = QuotaHandler.getInstance();
			quotaHandler.removeNumOfReports(1L);
			createAlarm(2359325);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Update the data and bytes collection
	 * Send the problem report (Auto mode)
	 * @param i_htOfParams Description; The request parameters
	 * @return ProblemReport Message
	 */
	protected Message resendProblemReport(Hashtable i_htOfParams) {

    	Object[] objs = new Object[2];
    	Vector reportVector = null;
		Message partialMessage = null;
		Message reply = null;
			
		try {
			_htOfParams = i_htOfParams;
			_reportID = (String)i_htOfParams.get("ReportNumber");
			objs[0] = _reportID;
			objs[1] = _htOfParams.get(c_FIRST_REMOTE_VENDOR_PARAM);
			// This path always marks the request as not automatic.
			_htOfParams.put("IsAuto",new Boolean(false));
	
			reportVector = new Vector(1);
			reportVector.addElement(_reportID);
			// The index is searched by id; anything other than exactly one match makes the method
			// return `null` instead of a `Message`, so callers must handle `null`.
			reportVector = _reportIndex.getVectorOfReportEntitySearch(reportVector);
	
			if ((reportVector == null) || (reportVector.size() != 1)){
			    return null;
			}

			_reportEntity = (ReportEntity)reportVector.firstElement();
							
			// Must run before `getHistoricalData`: it writes the `Dev`/`Col` pairs that method
			// decomposes, and it sets `_reportUpdated`, which decides whether the loaded data
			// replaces or merges.
			updateCollectionsToHash();

			getHistoricalData();

			// When none of the report's collections survive, the stored report is removed from the
			// index before the failure is returned.
			if (_htOfData.size() == 0) {  
				deleteProblemReport(i_htOfParams);
				Logger.LOG(c_MSG_REP_NOT_CREATED, new Object[0]);
				return new Message(false, c_MSG_REP_NOT_CREATED, new Object[0]);
			}
				
			// A changed report is rebuilt, which also loads the files through `getReportBodyXML`.
			// An unchanged one reuses the stored XML and only loads the files.
			if(_reportUpdated){
				reBuildProblemReport();
			}
			else{
				_problemReport = new SmartString(_reportEntity.toString());
				updateHTOfBytesColl();
			}
			
			// With no collection file at all, nothing is sent.
			if ( _htOfBytesColl.size() == 0)
			{	
				Logger.LOG(c_MSG_REP_NOT_CREATED, new Object[0]);
				return new Message(false, c_MSG_REP_NOT_CREATED, new Object[0]);
			}
					
			// Some collections without a file do not stop the send; the reply carries an extra
			// partial-success message instead.
			if (!checkNumOfCOlData()) {
				partialMessage = new Message(true, c_MSG_REP_NOT_ALL_COLL_EXIST, null);
				Logger.WARNING(c_MSG_REP_NOT_ALL_COLL_EXIST, (Object[]) null);
			}
			
			reply = sendProblemReport();
			// The alarm is raised only when at least one destination accepted the report.
			if (reply.is_success()) {
				//create alarm
				createAlarm(2359322);
			}
			
			if (partialMessage != null) {
				reply.appendMessage(partialMessage);
			}
			return reply;   
		} catch (Exception e) {
			return new Message(false, c_MSG_REP_SEND_REPORT_FAIL, new Object[0]);
		}
	}

	
	
	
	
	/**
	 * Save the problem report, store to DB
	 * @return boolean true if saving the report has succeeded. 
	 */
	private boolean saveProblemReport() {
		boolean res = false;
		
		try {
			// Capacity is checked first, so the oldest reports may be removed from the index
			// before this one is added.
			updateCapacity();
			
			// Requester details overwrite the entity's values only for keys present in the
			// request; absent keys leave the entity unchanged.
			Object firstName = _htOfParams.get("FirstName");
			if (firstName != null) {
				_reportEntity.set_firstName((String)firstName);
			}
			
			firstName = _htOfParams.get("LastName");
			if (firstName != null) {
				_reportEntity.set_lastName((String)firstName);
			}
			
	        firstName = _htOfParams.get("Email");
	        if (firstName != null) {
	            _reportEntity.set_email((String)firstName);
	        }
	        
			firstName = _htOfParams.get("WorkPhone");
			if (firstName != null) {
				_reportEntity.set_workPhone((String)firstName);
			}
			
			// `getSSPObject` also replaces `_problemReport` with the wrapped XML; the wrapper text
			// plus a CRLF becomes the stored body under the current id and creation date.
			String SSPObjectString = getSSPObject(new SmartString(_problemReport.toString())) + "\r\n";//append a trailing line break
			
			_reportEntity.setXMLBody(SSPObjectString, _reportID,_creationDate);
			
			res = _reportIndex.addReport(_reportEntity);
			
			// The quota counter grows only when the index accepted the report.
			if (res) {
				QuotaHandler quotaHandler = QuotaHandler.getInstance();
				quotaHandler.addNumOfReports(1L);
			}
			// The id and XML are reread from the entity, so later export and send steps use what
			// the entity holds after `setXMLBody` and `addReport`.
			_reportID =_reportEntity.getReportID();
			_problemReport = new SmartString(_reportEntity.toString());
			
			return res;
		} catch (Exception e) {
			Logger.ERROR("Error trying to save report. Report id = " + _reportID, e);
			return false;
		}
	}

	private SSPObjectWrapper getSSPObject(SmartString i_body) {
		SiteManagerFactory.getSiteManager();
		Calendar cal = DateParser.getCalendar();	
		
		try {
			SSPObjectWrapper SSPObj = null;
			// A rebuilt stored report keeps its original creation date and requester details; only
			// the last-update date is now.
			if (_reportUpdated) {
				SSPObj = new SSPObjectWrapper();
				SSPObj.set_objectType("Report");
				SSPObj.set_bodyXML(i_body);
				SSPObj.set_lastUpdateDate(cal);
				cal.setTime( new Date(_reportEntity.getCreationDate()) );
				SSPObj.set_creationDate(cal);
				SSPObj.setFirstName(_reportEntity.getFirstName());
				SSPObj.setLastName(_reportEntity.getLastName());
				SSPObj.setCompany(_reportEntity.getCompanyName());
				SSPObj.setWorkPhone(_reportEntity.getWorkPhone());
				SSPObj.setEmail(_reportEntity.getEmail());
			}
			else if(i_body.startsWith("<SSPObject")){
            	SSPObj = new SSPObjectWrapper(i_body);
			}
			else {
				// A new report gets now for both dates and the company from the site
				// configuration.
				SSPObj = new SSPObjectWrapper();
				SSPObj.set_objectType("Report");
				SSPObj.set_bodyXML(i_body);
				SSPObj.set_creationDate(cal);
				SSPObj.set_lastUpdateDate(cal);
				ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
				SSPObj.setCompany(configurationParameters.getCompany());
				SSPObj.setFirstName(_reportEntity.getFirstName());
				SSPObj.setLastName(_reportEntity.getLastName());
				SSPObj.setWorkPhone(_reportEntity.getWorkPhone());
				SSPObj.setEmail(_reportEntity.getEmail());
			}
			// Side effect: `_problemReport` becomes the wrapper's XML, so every later step sees
			// the wrapped form.
			_problemReport = SSPObj.toSmartString();
			
			return SSPObj;
		} catch (Exception e) {
			// Any failure yields `null`, which callers pass on without checking.
			return null;
		}
	}

	/**
	 * Create the new problem report:
	 * Create the current data to Vector 1.
	 * save it to DB
	 * @return boolean true if the create succeeded
	 */  
	private boolean createProblemReport() throws Exception {

		//The request is to attach data for the request device and data collections	   

		String attach = (String)_htOfParams.get("AttachData");
		// `AttachData` of "true" loads already stored collections; `CollectDataNow` of "true" runs
		// new collections. Both may apply and their results merge into `_htOfData`.
		if(attach != null && attach.equals("true"))
			getHistoricalData();

		//The request is to collect data for the request device and data collections now.		   
		String collectNow = (String)_htOfParams.get("CollectDataNow");
		if(collectNow != null && collectNow.equals("true")){
			// The encoded device list is expanded into the parameter table, and `Dev1`, `Dev2`,
			// ... are then read from it.
			BaseRef.DecodeParamsList("_", (String)_htOfParams.get("DeviceListForSearch"),_htOfParams);
			Vector deviceList = new Vector();
			int i=1;
			Object obj;
			// Numbering stops at the first missing index, and repeated serials are kept once. For
			// example, `Dev1`=A, `Dev2`=B, `Dev3`=A gives [A, B].
			while((obj = _htOfParams.get(c_DEVICE_PARAM_IN_LIST+i)) != null){
				if(!deviceList.contains(obj)){
					deviceList.addElement((String)obj);
				}
				i++;
			}
			getCurrentData(deviceList);
		}
		/*
		 * If there is collection that not been collected- cancel report
		 */
		if(_htOfData.size() == 0)
			return false;

		buildProblemReport();
			
		// Collections that exist but yield no file at all also cancel the report.
		if ( _htOfBytesColl.size() == 0)
			return false;
			
		return true;
	}
		                                                 
		                                                 

	/**
	 * Export and create the problem report
	 * (Interactive)
	 * @param i_htOfParams Description; The request parameters
	 * @return Object array The return stream buffer.
	 * 
	 * In case of failur the output stream will contain a message object 
	 */
	protected Object exportNewProblemReport(Hashtable i_htOfdces, Hashtable i_htOfParams) {
		
		Object ret = null;
		Object[] objs = new Object[1];
		Message reply = null;
		Message saveMsg = null;
		
		try{
			_htOfParams = i_htOfParams;
			
			// Must come first: it sets the placeholder id, the creation date and `_saveReport`,
			// which `buildProblemReport` and the save step use.
			init();
			
			// Entities supplied by the caller are merged first; attached or newly collected data
			// is merged on top by `createProblemReport`.
			if(i_htOfdces != null ){
				updateHTofData(i_htOfdces);
			}
			
			if(!createProblemReport()){
				Logger.LOG(c_MSG_REP_NOT_CREATED_EXPORT, objs);
				reply = new Message(false, c_MSG_REP_NOT_CREATED_EXPORT, objs);
				
				// A failed collect-now run explains why no data was found, so it is appended to
				// the failure reply.
				if ((_collectNowMessage != null) && (!_collectNowMessage.is_success())) {
					reply.appendMessage(_collectNowMessage);
				}
								
				return reply;
			}
			
			// A count mismatch only logs a warning; export continues with the files that exist.
			if (!checkNumOfCOlData()) {
				Logger.WARNING("533");
			}
			
			// This path saves whatever `SaveReport` says; the save result is only logged and does
			// not change the reply.
			if (saveProblemReport()) {
				objs[0] = _reportID;
				saveMsg = new Message(true, c_MSG_REP_SUCCESS_SAVE_REPORT, objs);
				Logger.LOG(saveMsg.getText());
			}
			else{
				saveMsg = new Message(false, c_MSG_REP_FAIL_SAVE_REPORT, objs);
				Logger.ERROR(saveMsg.getText());
			}
			Logger.LOG("Export new problem report successfully");
			// Returns the exported `File`, or `null` when no first destination is given, which is
			// turned into the export-failure message below.
			ret = exportReport();
			ReportReason reportReason = (ReportReason)i_htOfParams.get("ReportReason");
			if (ret == null) {
				throw new Exception("Dfd");
			}
			else {
				// Reason code 4 alone raises an alarm after a successful export.
				if (4 == reportReason.getReasonCode()) {
					createAlarm(2359323);
				}
			}
			
		}
		catch(Exception e){
			Message msg = new Message(false, c_MSG_REP_EXPORT_REPORT_FAIL, objs);
			Logger.ERROR(msg.getText(),e);
			return msg;
		}
		
		// Returns either the exported `File` or a failure `Message`, so callers must check the
		// type.
		return ret;
	}
		
	/**
		 * @param i_htOfParams Description; The request parameters
		 * @return Object array The return stream buffer.
	 */
	protected Object exportProblemReport(Hashtable i_htOfParams){
			
		Vector reportVector = null;
		Object ret = null;
		Object[] objs = new Object[2];
		
		try {
        // Returns a `File` on success, `null` when the id matches no single report, a `Message`
        // when no file exists, or a message string on other failures.
        _htOfParams = i_htOfParams;
        _reportID = (String)i_htOfParams.get("ReportNumber");
        objs[0] = _reportID;

        	reportVector = new Vector(1);
        	reportVector.addElement(_reportID);
        reportVector = _reportIndex.getVectorOfReportEntitySearch(reportVector);
        
        	if ((reportVector == null) || (reportVector.size() != 1)) {
        	    return null;
        	}

			_reportEntity = (ReportEntity)reportVector.firstElement();

			updateCollectionsToHash();
						
			getHistoricalData();
			
			// When all collections are gone, the stored report is deleted and the failure is
			// returned as text.
			if (_htOfData.size() == 0) {
				Logger.LOG(c_MSG_REP_NOT_CREATED_EXPORT, objs);
			    boolean ret2 = deleteProblemReport(i_htOfParams);
			    if (ret2) {
			        Logger.LOG("Succeeded removing bad report from the db. Report id = " + _reportID);
			    }
				return new Message(false, c_MSG_REP_NOT_CREATED_EXPORT, objs).toString();
			}
			
			if(_reportUpdated) {
				reBuildProblemReport();
			}
			else {
				updateHTOfBytesColl();
				_problemReport = new SmartString(_reportEntity.toString());
			}
			
			if ( _htOfBytesColl.size() == 0)
			{	
				Logger.LOG(c_MSG_REP_NOT_CREATED, new Object[0]);
				return new Message(false, c_MSG_REP_NOT_CREATED, new Object[0]);
			}
			
			if (!checkNumOfCOlData()) {
				Logger.WARNING(c_MSG_REP_NOT_ALL_COLL_EXIST, (Object[]) null);
			}
			ret = exportReport();
			if(ret != null) {
				// The alarm is raised only when a file was produced.
				createAlarm(2359324);
			}
		} catch (Exception e) {
			return new Message(false, c_MSG_REP_EXPORT_REPORT_FAIL, objs).toString();
		}
		return ret;
	}   

	
	private File exportReport() throws Exception {
		// Only the first destination is used; without it nothing is exported and `null` is
		// returned.
		String destination = (String)_htOfParams.get("RemoteVendorServer" + String.valueOf(1));
		
		if(destination == null)
			return null;
		
		// Wrapping here replaces `_problemReport` with the wrapped XML before it is exported with
		// all collection files.
		return _rmServer.exportMessageSmartString(destination,getSSPObject(_problemReport),_htOfBytesColl);
	}

	/**
	 * @return Hashtable contains all the bytes collection that the report will export/send
	 */
	public Hashtable get_htOfBytesColl(){
		return _htOfBytesColl;
	}

	
	 /**
     * Builds the DeviceList XML of the report body and raises i_highestSeverity
     * to the highest severity found among the collections.
     * @return SmartString the body XML
     * @param i_highestSeverity com.weltetra.common.tool.SeverityWrapper
     */
    public SmartString getReportBodyXML(SeverityWrapper i_highestSeverity) throws Exception
    {
        ReportReason rr = null;
        boolean isAdHoc = false;
        Object obj = null;
        TempFile tf = null;
        DataCollectionEntity dce = null;
        Vector vec = null;
        SeverityWrapper dceSeverity = null;
        DataCollectionDB dcdb = DataCollectionDBFactory.createDataCollectionDB();
        DeviceFacade devDB = DeviceFacadeFactory.getDeviceFacade();
        XMLBuilder bodyBuilder = new XMLBuilder();
        bodyBuilder.addElement("DeviceList", false);

        // For reason code 7, every collection is paired with the single file under
        // `DataCollectionFile` instead of being fetched from the collection database.
        rr = (ReportReason) _htOfParams.get("ReportReason");
        if(rr != null && rr.getReasonCode() == 7)
        {
            isAdHoc = true;
        }

        Set s = _htOfData.keySet();
        Iterator iterator = s.iterator();
        force:
        while(iterator.hasNext())
        {
            obj = iterator.next();
            /*
             * Cannot find serial number-> means the device deleted
             */
            if(obj == null || !devDB.isDeviceExists((String)obj))
            {
                if(_deviceHasCollections)
                {
                    bodyBuilder.close();
                    bodyBuilder.close();
                }
                continue force;
            }

            vec = (Vector)_htOfData.get(obj);
            // Reset for each device so that the `Device` element is opened lazily, only when a
            // first collection with a file is found; a device without any file produces no
            // element.
            _deviceHasCollections = false;
            for(int i = 0; i < vec.size(); i++)
            {
                tf = null;
                dce = (DataCollectionEntity) vec.get(i);

                if(isAdHoc) {
                    tf = (TempFile)_htOfParams.get("DataCollectionFile");
                }
                else
                {
                    tf = dcdb.getDataCollection((String)obj, dce.getDataCollectionID());
                }

                // A collection without a file is logged and left out of the XML and of
                // `_htOfBytesColl`, which later makes `checkNumOfCOlData` return false.
                if(tf != null)
                {
                    try
                    {
                        // Files are keyed by collection id alone, so the same id under two devices
                        // keeps only the last file.
                        _htOfBytesColl.put(dce.getDataCollectionID(), tf);

                        dceSeverity = dce.get_severity();
                        // The caller's wrapper is raised in place whenever a collection's severity
                        // is reported greater by `greaterThen`, so after the loop it holds the
                        // highest severity of all collections with a file.
                        if((dceSeverity != null) && dceSeverity.greaterThen(i_highestSeverity))
                        {
                            i_highestSeverity.set_severity(dceSeverity.get_severity());

                        }

                        // The first collection with a file opens the `Device` and
                        // `SSPCollectionList` elements; later ones are only added inside the list.
                        if(!_deviceHasCollections)
                        {
                            addDeviceNode(bodyBuilder, (String)obj);
                        }
                        bodyBuilder.addNode(dce.getCollectionIdXML());
                    }
                    catch(FileNotFoundException e)
                    {
                        // The file may already be in `_htOfBytesColl` when a later step of this
                        // block throws; the loop goes on with the next collection.
                        Logger.WARNING("Failure retrieving the current data collection from the data collection db. dce id = "+ dce.getDataCollectionID(), e);
                    }
                }
                else
                {
                    Logger.WARNING("Failure retrieving the current data collection from the data collection db. dce id = "+ dce.getDataCollectionID());
                }
            }

            /*
             * Close the SSPCollectionList and Device elements opened for this device.
             */
            if(_deviceHasCollections)
            {
                bodyBuilder.close();
                bodyBuilder.close();
            }
        }
        // Closes the document, including the `DeviceList` element opened at the start.
        bodyBuilder.closeDoc();

        return bodyBuilder.toSmartString();
    }

	
	/**
	 * Build 
	 * Send the problem report (Interactive)
	 * @param i_htOfparams Description; The http request parameters
	 * @return Message the result of the sending.
	 */
	protected Message sendNewProblemReport(Hashtable i_htOfdces, Hashtable i_htOfparams){
	
		Message reply = null;
		Object[] objs = new Object[1];
		Message saveMsg = null;
		boolean saved = false;
		Message partialSuccessMsg = null;
		
		try{
			// The parameters must contain a `ReportReason`; without it the reason checks throw and
			// the catch below returns a send failure.
			_htOfParams = i_htOfparams;
			
			init();
			
			if(i_htOfdces != null ){
				updateHTofData(i_htOfdces);
			}
			
			if(!createProblemReport()){
				ReportReason rr = (ReportReason)_htOfParams.get("ReportReason");
				// For reason codes 6 and 7, the waiting task is finished with a failure message
				// before the failure reply is built.
				if(rr.getReasonCode() == 6){
					TaskManager tm = TaskManager.getInstance();

					Message descMsg = new Message(false, c_TASK_NO_BASIC_CP_EXISTS, new Object[] {});
					tm.taskFinished(true, (TaskIdentifier)_htOfParams.get("TaskIdentifier"), descMsg);					
				}
				else
					if(rr.getReasonCode() == 7){
						TaskManager tm = TaskManager.getInstance();

						Message descMsg = new Message(false, c_TASK_AD_HOC_FAIL_CREATE_REPORT, new Object[] {});
						tm.taskFinished(true, (TaskIdentifier)_htOfParams.get("TaskIdentifier"), descMsg);					
					}					
				Logger.LOG(c_MSG_REP_NOT_CREATED_SEND, objs);
				
				reply = new Message(false, c_MSG_REP_NOT_CREATED_SEND, objs);
				if((_collectNowMessage != null) && (!_collectNowMessage.is_success())) {
					reply.appendMessage(_collectNowMessage);
				}
				return reply;
			}
			
			if (!checkNumOfCOlData()) {
				partialSuccessMsg = new Message(true, c_MSG_REP_NOT_ALL_COLL_EXIST, null);
				Logger.WARNING("533");
			}
			
			// The report is saved only when the request asked for it through `init`'s `SaveReport`
			// flag. The save outcome is reported with a second, shorter message that is attached
			// only when sending fails.
			if (_saveReport) {
				if (saveProblemReport()) {
					objs[0] = _reportID;
					saveMsg = new Message(true, c_MSG_REP_SUCCESS_SAVE_REPORT, objs);
					Logger.LOG(saveMsg.getText());
					saveMsg = new Message(true, c_MSG_REP_SUCCESS_SAVE, objs);
					saved = true;
				}
				else{
					saveMsg = new Message(false, c_MSG_REP_FAIL_SAVE_REPORT, objs);
					Logger.ERROR(saveMsg.getText());
					saveMsg = new Message(false, c_MSG_REP_FAIL_CREATE_DB, objs);
				}
			}
			
			ReportReason rr = (ReportReason)_htOfParams.get("ReportReason");
			// For reason codes 6 and 7, the task is looked up before sending. An aborted task ends
			// the call with an empty message and nothing is sent; otherwise the task is finished
			// as successful with severity 0.
			if(rr.getReasonCode() == 6
					|| rr.getReasonCode() == 7){
				TaskManager tm = TaskManager.getInstance();
				TaskIdentifier taskIdentifier = (TaskIdentifier)_htOfParams.get("TaskIdentifier");
				TaskObject task = tm.getTask(taskIdentifier);
				if(task.isAborted()){
					return new Message();
				}
				Message descMsg = new Message();
				descMsg.setSeverity(new SeverityWrapper((short) 0));
				tm.taskFinished(false, taskIdentifier, descMsg);
				Logger.SYSTEM("Task: " + taskIdentifier + " has been finished. State: " + 7);
			}
			// The send happens after the task is finished, so a send failure does not change the
			// task's state.
			reply = sendProblemReport();
			if (reply.is_success() == false) {
				reply.appendMessage(saveMsg);
			}
			else {
				// Reason code 4 alone raises an alarm after a successful send.
				if (rr.getReasonCode() == 4) {
					//create alarm
					createAlarm(2359321);
				}
			}
			// A failed collect-now message is marked successful before being appended to the
			// reply.
			if((_collectNowMessage != null) && (!_collectNowMessage.is_success())) {
				_collectNowMessage.set_success(true);
				reply.appendMessage(_collectNowMessage);
			}
			
			if (partialSuccessMsg != null) {
				reply.appendMessage(partialSuccessMsg);
			}
			
			return reply;
		}
		catch(Exception e){
			Message msg = new Message(false, c_MSG_REP_SEND_REPORT_FAIL, objs);
			Logger.ERROR(msg.getText(),e);
			return msg;
		}               
	}
	
	
   private void updateHTofData(DataCollectionEntity i_dce, String i_deviceID) {
       
       // Appends one entity under the device serial, creating the vector on first use; null
       // entities are ignored and duplicates are not checked.
       if (i_dce == null) {
           return;
       }

       Vector vec = (Vector)_htOfData.get(i_deviceID);
       if (vec == null) {
           vec = new Vector();
           vec.add(i_dce);
           _htOfData.put(i_deviceID, vec);
       }
       else {
           vec.add(i_dce);
       }
   }
	
	
    /**
     * The returned(i_list) parameter contains two hashtables
     * Key - serial number, value - vector of dce of current data
     * 0 - 1 - devices, collections to do the current colleciton
     * 0 - 2 -  devices, collections within the historical date range
     * 1 - 1 - Remote Vendors parameters
     * 
     * the i_list contains all the data collection entitys that the report is going to be build on.
     * the data between the htOfDevicesCollections and the i_list can not be dupliactd!!
     * @param i_list Hashtable 
     * Key - serial number, Value - Vector of Data Collection Entity
     */
    private void updateHTofData(Hashtable i_list) {
    	// When `_htOfData` is null or empty it simply becomes the given table object itself, not a
    	// copy; otherwise each device's vector is merged entry by entry. Errors are logged and
    	// leave the data as far as merged.
    	try {
            if (_htOfData == null) {
                _htOfData = i_list;
            }
            else if ((i_list != null) && (!i_list.isEmpty())) {
				if (_htOfData.isEmpty()) {
					_htOfData = i_list;
				}
				else {
					String deviceID = new String();
					Vector dataCollectioIDi_list = new Vector();

					Set keySet = i_list.keySet();
					Iterator keyIterator = keySet.iterator();

					while (keyIterator.hasNext()) {
						deviceID = (String) keyIterator.next();
						dataCollectioIDi_list = (Vector) i_list.get(deviceID);

						updateHTofData(dataCollectioIDi_list, deviceID);
					}
				}
			}
    	} catch (Exception e) {
    	    Logger.ERROR("Error when trying to insert the data collection entitis to the htOfDevicesCollections.", e);
    	}
	}

	/**
	 * Concat i_dceList with the current datas
	 */
	private void updateHTofData(Vector i_dceList, String i_deviceID) {

		if (i_dceList == null) {
		return;
	}


	// An unknown device takes the given vector object itself; for a known device, each non-null
	// entity is appended to the existing vector.
	Vector vec = (Vector)_htOfData.get(i_deviceID);
	if (vec == null) {
		_htOfData.put(i_deviceID, i_dceList);
		}
		else {
			Enumeration e = i_dceList.elements();
			while (e.hasMoreElements()) {
				DataCollectionEntity dce = (DataCollectionEntity)e.nextElement();
				if (dce != null) {
				updateHTofData(dce, i_deviceID);
				}
			}
			
	}
	}

	/**
	 * Get the current data collections collect it.
	 * @param deviceList the ids of the devices to collect from now
	 */
	private void getCurrentData(Vector deviceList){
		try{
			ActivationReason ar = null;
			HashMap additionalData = new HashMap(2);
			Hashtable collectionsPerDevices;
			ReportReason rr = (ReportReason)_htOfParams.get("ReportReason");
			// Reason code 6 runs with activation reason '9' and passes the task identifier along;
			// every other reason uses 'X'.
			if(rr.getReasonCode() == 6){
				ar = new ActivationReason('9');
				TaskIdentifier taskIdentifier = (TaskIdentifier)_htOfParams.get("TaskIdentifier");
				additionalData.put("TaskIdentifier", taskIdentifier);
			}
			else{
				ar = new ActivationReason('X');
			}
			
			// The call waits for the collections to finish and returns a device-to-entities table
			// that is merged into `_htOfData`. On an exception nothing is merged, so
			// `createProblemReport` may then find no data.
			collectionsPerDevices = DeviceFacadeFactory.getDeviceFacade().executeCollectionProfileSync(deviceList,ar,_collectNowMessage, additionalData);
			
			updateHTofData(collectionsPerDevices);
		}
		catch(Exception ex){
			Logger.ERROR("Exception while waiting to Collection to be done",ex);
		}
	}
	/**
	 * Create the new report as XML and keep it in _problemReport
	 * @throws Exception
	 */
	private void buildProblemReport() throws Exception {
	
		Hashtable ht = new Hashtable();
		SmartString reportBodySmartString = null;
		SeverityWrapper highestSeverity = null;
		// The requested severity is the starting value for the highest-severity search; a missing
		// or empty value starts at 0, and a non-numeric one throws.
		String i_SE = (String)_htOfParams.get("SE");
	
		if ((i_SE != null) && (!i_SE.equals(""))) {
			highestSeverity = new SeverityWrapper((Integer.valueOf(i_SE)).shortValue());
		}
		else
			highestSeverity = new SeverityWrapper((short) 0);
		
		SiteManagerFactory.getSiteManager();
		XMLBuilder reportBuilder = new XMLBuilder();
		
		// The root element carries the report id and the site id; the attribute table is cleared
		// and not used again.
		ht.put("ID",_reportID);
		ht.put("SiteSrvID",ConfigurationParameters.getInstance().getSiteID());
		reportBuilder.createDoc("SSPReport",ht);
		ht.clear();
			   
		// The trouble ticket and description go in CDATA, so free text needs no escaping.
		String TTnumber = (String)_htOfParams.get("TroubleTicket");
		reportBuilder.addElement("TroubleTicket", false);
		reportBuilder.addCDATAElement(TTnumber);
		reportBuilder.close();
		   
		reportBuilder.addElement("Dsc", false);
		String des = (String)_htOfParams.get("Dsc");
		reportBuilder.addCDATAElement(des);
		reportBuilder.close();
					
		// The body must be built before the `SE` element is written, because building it raises
		// `highestSeverity`.
		reportBodySmartString = getReportBodyXML(highestSeverity);		
			   
		//set severity parameter
		if(_reportUpdated){
			// A rebuilt stored report keeps its stored severity; a new one gets the highest
			// severity found among its collections.
			reportBuilder.addElement("SE", i_SE);
		}
		else{
			reportBuilder.addElement("SE", String.valueOf(highestSeverity.get_severity()));
		}
		
		ReportReason rr = (ReportReason)_htOfParams.get("ReportReason");
		
		// A `ReportReason` parameter is required here. The finished document has root attributes
		// followed by `TroubleTicket`, `Dsc`, `SE`, `ReportReason` and `DeviceList`.
		reportBuilder.addElement("ReportReason", String.valueOf(rr.getReasonCode()));

		reportBuilder.addNode(reportBodySmartString);
		
		reportBuilder.closeDoc();
		
		_problemReport = reportBuilder.toSmartString();
	}
	
	/**
	 * Create the report date
	 * Create the report id
	 * Should be called before any actions are done.
	 */
	public void init(){
		long dateInMilisec = DateParser.getCalendar().getTime().getTime();
		
		// `SaveReport` must be present as a `Boolean`; a missing value fails when unboxed.
		_saveReport = (Boolean)_htOfParams.get("SaveReport");
		
		_creationDate = dateInMilisec;
		// A placeholder id built from the current time in milliseconds; it becomes the `ID`
		// attribute of the new report's XML.
		_reportID = "$DumRepID$"+System.currentTimeMillis();
	}
	
	/**
	 * check the number of reports in DB and delete all the old ones if necessary
	 */
	private void updateCapacity() {
		boolean notifyAdmin = true;
		ConfigurationParameters configurationParameters =  ConfigurationParameters.getInstance();
		QuotaHandler quotaHandler = QuotaHandler.getInstance();
		
		int maxNumOfReports = configurationParameters.getMaxNumberOfReports();
		long currentNumOfReports = quotaHandler.getCurrentNumOfReports();
		int optimizeLevel = (int)configurationParameters.getNotify();
		int notifyAt = quotaHandler.getNotifiedAt();
		
		try {
			// Notification applies when the count lies between the notify percentage of the
			// maximum and the maximum. For example, with a maximum of 1000 and a level of 80, the
			// range is 800 to 1000, computed in integer arithmetic.
			if (currentNumOfReports >= (maxNumOfReports * optimizeLevel / 100) && 
			        currentNumOfReports <= maxNumOfReports) {
				//Notify when the number of reports is between the notify level and the maximum
				int currentCapcityPercent = (int)(((double)currentNumOfReports / maxNumOfReports) * 100d);
				
				// It notifies again when capacity has dropped below the last notified percentage
				// or has risen by at least 5 points. For example, last notified at 80 and now 85
				// gives an alarm, and the mark moves to 85; at 88 nothing happens.
				if (notifyAdmin && (notifyAt > currentCapcityPercent  || (currentCapcityPercent - notifyAt) >= 5)) {
					quotaHandler.setNotifiedAt(currentCapcityPercent); //set noficifed at the next threshold
					Object[] msgParams = new Object[] {String.valueOf(maxNumOfReports), String.valueOf(currentCapcityPercent)};
					//send an alarm for 'databas is almost full'
					HashMap<String, String> alarmParams = new HashMap<String, String>();
					alarmParams.put("$site_name", ConfigurationParameters.getInstance().getFriendlyName());
					alarmParams.put("$percent_threshold", String.valueOf((new Double(optimizeLevel)).intValue()));
					alarmParams.put("$max_db_size", String.valueOf(maxNumOfReports));
					CorrelationHandler.getInstance().handleSystemAlarm(2228295, true, alarmParams);
					Logger.WARNING(c_MSG_ADM_SITE_REPORTS_CAPACITY_EXCEEDS, msgParams);
				}
			}
			//If we reached the max number of reportss cut the older reports
			if (currentNumOfReports >= maxNumOfReports && optimizeLevel >= 0) {
			    // At or above the maximum, enough of the oldest reports are removed to get back to
			    // the notify level. For example, 1000 reports with a maximum of 1000 and a level
			    // of 80 remove 200.
			    long numberOfReportsToDelete = currentNumOfReports - (((long)maxNumOfReports) * optimizeLevel  / (long)100);
			    Vector<String> res = _reportIndex.removeOldestREportFromIndex(numberOfReportsToDelete);
			    if (res != null && res.size() >= 0)
			        quotaHandler.removeNumOfReports(res.size());
			    
			    Object[] params = new Object[3];
			    //params[0] - deleted reports
			    if (res != null && res.size() >= 0)
			        params[0] = String.valueOf(res.size());
			    else
			        params[0] = "0";
			    params[1] = String.valueOf(maxNumOfReports);
			    
				Message msg = new Message(false, c_MSG_REP_DELETE_DUE_TO_CAPACITY, params);
				Logger.LOG(msg.getText());
			}
		}
		catch (Exception e) {
			// Errors are only logged, so saving goes on even when trimming failed.
			Logger.ERROR("Error in optimizing the reports db. current Number Of Reports = " + currentNumOfReports + ", max number of devices = " + maxNumOfReports, e);
		}
	}

	 /**
     * Puts the report's device and collection ids into the request parameters
     * as Dev1/Col1, Dev2/Col2 ... skipping devices and collections that no longer exist.
     */
     private void updateCollectionsToHash(){
     	
     	
         DataCollectionDB dcdb = null;
         DeviceFacade devDB = null;
         // The stored entity maps each device serial to a `Vector` of collection ids.
         Hashtable htOfDevices = _reportEntity.getOfData();
         Enumeration devicesEnum = null;
         String currentDeviceID = null;
         String currentCollectionID = null;
         Vector collections = null;
         Iterator colIter = null;
         
         try {
            devDB = DeviceFacadeFactory.getDeviceFacade();
            dcdb = DataCollectionDBFactory.createDataCollectionDB();
            // The numbering runs across all devices. For example, device A with collections x and
            // y and device B with z give `Dev1`=A/`Col1`=x, `Dev2`=A/`Col2`=y, `Dev3`=B/`Col3`=z.
            int i = 1;
     
       		devicesEnum = htOfDevices.keys();
	        if ((devicesEnum != null)){
	            while(devicesEnum.hasMoreElements()) {
	            	currentDeviceID = (String)devicesEnum.nextElement();
	                if(currentDeviceID != null) {
	                    //Check if the device still exists in the configuration
	                    if(!devDB.isDeviceExists(currentDeviceID)) {
	        	            _reportUpdated = true;
	        	            continue;
	        	        }

	        	        collections = (Vector)htOfDevices.get(currentDeviceID);

	        	        //now cheks the vector of collection ids
	        	        if(collections != null){
	        	            colIter = collections.iterator();
	        	            while(colIter.hasNext()){
	        	            	currentCollectionID = (String)colIter.next();
	        	            	// A missing collection is removed from the entity's own vector
	        	            	// through the iterator and marks the report as changed; numbering
	        	            	// does not advance for it.
	        	            	if (!dcdb.isDataCollectionExist(currentDeviceID, currentCollectionID)) {
	                                _reportUpdated = true;
	                                colIter.remove();
	                                continue;
	                            }
	        	                _htOfParams.put(c_DEVICE_PARAM_IN_LIST + String.valueOf(i), currentDeviceID);
	        	                _htOfParams.put(c_COLLECTION_PARAM_IN_LIST + String.valueOf(i), currentCollectionID);
	                            i++;
	        	            }
	        	            
	        	        }
	        	        collections.trimToSize();
	                }
	            }
	        }
        } catch(Exception e) {
    	    Logger.ERROR("Error updating hashtable with collections and devices ids", e);
        }
	}
     
     /**
	 * create deviceList with all relevant data;
	 * @param i_deviceID Description; serial number of the device
	 */
	public void addDeviceNode(XMLBuilder i_bodyBuilder, String i_deviceID) throws Exception{
		Hashtable ht = new Hashtable(2);
		
		 // Leaves the `Device` and `SSPCollectionList` elements open so that collection nodes can
		 // be added; the caller must close both.
		 _deviceHasCollections = true;
		
		Device dev = DeviceFacadeFactory.getDeviceFacade().getClonedDevice(i_deviceID);
		
		ht.put("SN",i_deviceID);
		ht.put("ID",dev.get_id());
		i_bodyBuilder.addElement("Device", ht ,false);
					
		i_bodyBuilder.addElement("IP", dev.getIP());
		i_bodyBuilder.addElement("DN", false);
		i_bodyBuilder.addCDATAElement(dev.getName());
		i_bodyBuilder.close();
					
		// The model, version and `PLEntity` objects are inserted as ready-made XML from their
		// string forms.
		i_bodyBuilder.addNode(dev.get_model().toString());
		i_bodyBuilder.addNode(dev.get_version().toString());
		i_bodyBuilder.addNode(dev.getPLEntity().toString());						

		i_bodyBuilder.addElement("SSPCollectionList", false);
	}

	/**
	 * Returns the XML of a stored report, rebuilding it when its
	 * devices or collections have changed.
	 * 
	 * @param i_htOfParams Description; The request parameters
	 * @return String the report XML, or null if it is not available
	 */	
	protected String getValidProblemReport(Hashtable i_htOfParams) {

		Vector reportVector = null;


		try {
			_htOfParams = i_htOfParams;
			_reportID = (String)i_htOfParams.get("ReportNumber");
		
			reportVector = new Vector(1);
			reportVector.addElement(_reportID);
			reportVector = _reportIndex.getVectorOfReportEntitySearch(reportVector);
	
			// A missing report, a report whose collections are all gone (it is then deleted) and
			// any exception all give `null`.
			if ((reportVector == null) || (reportVector.size() != 1))
			    return null;
			
			_reportEntity = (ReportEntity)reportVector.firstElement();
							
			updateCollectionsToHash();
			
			getHistoricalData();

			if (_htOfData.size() == 0) { 				
				boolean ret2 = deleteProblemReport(i_htOfParams);
			    if (ret2) {
			        Logger.LOG("Succeeded removing bad report from the db. Report id = " + _reportID);
			    }
				return null;
			}
				
			// A changed report is rebuilt and returned wrapped; an unchanged one returns the
			// stored XML.
			if(_reportUpdated){
				reBuildProblemReport();
				return getSSPObject(_problemReport).toString();
			}
			else {
				_problemReport = new SmartString(_reportEntity.toString());
				return _problemReport.toString();
			}
		} catch (Exception e) {
			return null;
		}
	}



	/**
	 * Sent the probleme report to the remote server 
	 * (Automatic)
	 * 
	 * @return ProblemReport Message
	 */	
private Message sendProblemReport() throws Exception {
					
	int failureCounter = 0;
	Object[] objs = new Object[2];
	objs[0] = _reportID;
	Message reply = null;
	Message currentMessage = null;
	new StringBuffer();
	int index = 1;

	while(true){
		// Destinations are read as `RemoteVendorServer1`, `RemoteVendorServer2`, ... until the
		// first missing number.
		String destination = (String)_htOfParams.get("RemoteVendorServer" + String.valueOf(index));
		
		if(destination == null)
			break;
		try {
		    // The report wrapper always comes first, followed by an optional task object and an
		    // optional alarm list. The message type is `TASK_REPORT` if a task object exists, else
		    // `KNOWLEDGE_ALARM_LIST` if alarms exist, else `REPORT`.
		    List<SSPObjectWrapper> sspObjects = new ArrayList<SSPObjectWrapper>();
		    sspObjects.add(getSSPObject(_problemReport));
		    MessageType messageType = null;
		    
		    //if there is a task object append it to this report object
		    Object ssp = _htOfParams.get("TaskSSPObject");
	        if (ssp != null) {
	            sspObjects.add((SSPObjectWrapper)ssp);
	            messageType = MessageType.TASK_REPORT;
	        }
	        Object alarmsObj = _htOfParams.get("AlarmsSSPObject");
	        if (alarmsObj != null) {
	            ((AlarmsWrapper)alarmsObj).closeBodyTag();
	            sspObjects.add((SSPObjectWrapper)alarmsObj);
	            messageType = messageType == null ? MessageType.KNOWLEDGE_ALARM_LIST : messageType;
	        }
	        
            objs[1] = destination;
		    
		    messageType = messageType == null ? MessageType.REPORT : messageType;
		    
		    @SuppressWarnings("unchecked")
		    Hashtable<String, File> table = (Hashtable)_htOfBytesColl.clone();
		    SendablePackage packageToSend = new SendablePackage(messageType,sspObjects,table);
		    RemoteServerFacadeFactory.getRemoteServers().sendMessage(destination,packageToSend);
		    currentMessage = new Message(true, c_MSG_REP_SEND_REPORT_SUCCESS, objs);
		    Logger.LOG((new Message(true, c_MSG_REP_SUCCESS_SEND_REPORT_X_TO, objs)).getText());
		} catch(UnknownHostException e){
			currentMessage = new Message(false, c_MSG_REP_HOST_NOT_FOUND, objs);
			Logger.ERROR(currentMessage.getText(),e);
			failureCounter++;
		} catch(TimeOutException te){
            // A timeout is treated as a successful send and does not count as a failure.
            currentMessage = new Message(true, c_MSG_REP_SEND_REPORT_SUCCESS, objs);
            Logger.LOG(currentMessage.getText());            
		} catch(SendFailedException se){
			currentMessage = new Message(false, c_MSG_REP_FAILED_SEND_TO, objs);
			Logger.ERROR(currentMessage.getText());
			failureCounter++;
		}

		index++;
	}

	// The result fails only when every destination failed. For example, with three destinations
	// and two failures the result is successful; the text comes from the last destination tried,
	// and other exceptions leave the method.
	if(failureCounter == index-1)
		currentMessage.set_success(false);
	else
		currentMessage.set_success(true);

	return currentMessage;
}

	
public void updateHTOfBytesColl() {
	Set s = null;
	Iterator iterator = null;
	Object obj = null;
	Vector vec = null;
	DataCollectionEntity dce = null;
	DataCollectionDB dcdb = null;

	try {
		dcdb = DataCollectionDBFactory.createDataCollectionDB();
	} catch (Exception e) {
		Logger.ERROR("Failed to create Data Collection DB", e);
	}

	// Fetches the stored file of every entity, keyed by collection id. A failed fetch is logged
	// and skipped, so the counts in `checkNumOfCOlData` can then differ.
	s = _htOfData.keySet();
	iterator = s.iterator();
	while (iterator.hasNext()) {

		obj = iterator.next();
		vec = (Vector) _htOfData.get(obj);
		_deviceHasCollections = false;
		for (int i = 0; i < vec.size(); i++) {
			dce = (DataCollectionEntity) vec.get(i);

			try {
				_htOfBytesColl.put(
					dce.getDataCollectionID(),
					dcdb.getDataCollection((String) obj, dce.getDataCollectionID()));
			} catch (Exception e) {
				Logger.WARNING("Failure retrieving the current data collection from the data collection db. dce id = "+ dce.getDataCollectionID(), e);
			}
		}
	}
}	

	/**
	 * check that the num of data Collection equals to num of bytes collection 
	 * @return boolean returns true is Collection equals bytes Collection
	 */
	public boolean checkNumOfCOlData(){
		
		if (_htOfData == null || _htOfBytesColl == null) {
			return false;
		}
		
		// Compares the total number of entities over all devices with the number of files. For
		// example, devices with 3 and 2 collections but only 4 files give false.
		int numOfBytesCol = _htOfBytesColl.size();
		int numOfDataCol = 0;
		Vector v = null;
		Enumeration enume = _htOfData.elements();
		while (enume.hasMoreElements()) {
			v = (Vector)enume.nextElement();
			numOfDataCol += v.size();
		}
		
		return (numOfBytesCol == numOfDataCol);
	}
	
	/**
	 * @param alarmTypeId
	 * creates an alarm of the given alarm type id
	 */
	private void createAlarm(int alarmTypeId) {
	    HashMap alarmParams = new HashMap(3);
        // The originator comes from the request's `LoginName` and `OrigType`; absent values are
        // passed as null.
        alarmParams.put("$originator_user", _htOfParams.get("LoginName"));
        alarmParams.put("$originator_type", _htOfParams.get("OrigType"));
        CorrelationHandler.getInstance().handleSystemAlarm(alarmTypeId, true, alarmParams);
	}
}
