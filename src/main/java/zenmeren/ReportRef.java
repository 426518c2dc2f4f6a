/*
 * Serves the UI pages for problem reports: forms for new reports, device, data collection and
 * report history lists, send and export screens, deletion, and login entry points for external
 * callers. Each public handler reads ri._tableOfParam, fills _dr with either XML plus a stylesheet
 * name, a streamed sorted file or binary output, and returns it. The list handlers fetch raw XML
 * on a first or refresh call, keep it in the session under "RawXmlData" while holding the
 * TimeStamp lock, and reuse it for later sort and paging calls from the same page. Sending or
 * exporting a new report runs on a ReportManagerThread while the request thread waits on a
 * ReportExecutionSession registered with ReportSessionManager.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.collection.data.DataCollectionDB;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.management.UsersManager;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.report.ProblemReportHandler;
import com.weltetra.domain.report.ReportExecutionSession;
import com.weltetra.domain.report.ReportManagerThread;
import com.weltetra.domain.report.ReportSessionManager;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Response to requests from UI of new problem Reports<BR>
 * Return specific html frames content
 */
public class ReportRef extends BaseRef implements IMessageConstants {

	/**
	 * Stylesheet names; each handler stores one in _dr.xslName so the UI renders its XML with the
	 * matching page.
	 */
	private final static String c_XSL_FOR_NEW_PROBLEM_REPORT = "NewProblemReport.xsl";

	private final static String c_XSL_FOR_NEW_PROBLEM_REPORT_COLLECTIONS = "NewProblemReportCollections.xsl";

	private final static String c_XSL_FOR_REPORT_HISTORY = "ReportHistory.xsl";

	private final static String c_XSL_FOR_SEND_REPORT = "SendReport.xsl";

	private final static String c_XSL_FOR_REPORT_HISTORY_SEARCH = "ReportHistorySearch.xsl";

	private final static String c_XSL_FOR_COLLECTION_FOR_DEVICE = "CollectionForReportHistory.xsl";

	private final static String c_XSL_FOR_VIEW_REPORT = "ViewReportHistory.xsl";

	/**
	 * Target reopened after a background send and given to registerNewUser for external requests
	 * that matched devices.
	 */
	private final static String c_LINK_FOR_NEW_PROBLEM_REPORT = "ReportRef_NewProblemReport?";

	/**
	 * Tag pairs below wrap the four localized labels that NewProblemReport appends after the Body
	 * element.
	 */
	private final static String c_CLS_NEW_PROBLEM_REPORT_TAG = "</NewProblemReport>";
	
	private final static String c_NEW_PROBLEM_REPORT_TAG = "<NewProblemReport>";

	private final static String c_FOLLOWING_DATA_TAG = "<FollowingData>";

	private final static String c_CLS_FOLLOWING_DATA_TAG = "</FollowingData>";

	private final static String c_EXE_RESULT_FROM_LAST_TAG = "<ExeResultFromLast>";

	private final static String c_CLS_EXE_RESULT_FROM_LAST_TAG = "</ExeResultFromLast>";

	private final static String c_DATA_COLLECTION_TOTAL_SIZE_TAG = "<DataCollectionTotalSize>";

	private final static String c_CLS_DATA_COLLECTION_TOTAL_SIZE_TAG = "</DataCollectionTotalSize>";

	private final static String c_SELECTED_TOTAL_SIZE_TAG = "<SelectedTotalSize>";

	private final static String c_CLS_SELECTED_TOTAL_SIZE_TAG = "</SelectedTotalSize>";

	/**
	 * Parameter key for the "_"-separated device list that DecodeParamsList expands into the
	 * parameter table.
	 */
	private final static String c_DEVICES_LIST_PARAM_NAME = "DeviceList";
	
	/**
	 * Parameter key whose value is echoed, script-escaped, in the "no devices" message for
	 * external requests.
	 */
	private final static String c_IP_PARAM_NAME = "IP";
	
	private final static String c_NO_IP_MESSAGE = "No device(s) defined for IP:";
	
	/**
	 * Page opened in a small window when an external request matched no devices.
	 */
	private final static String c_RM_EXTERNAL_REQUEST = "ReportRef_getExternalRM?";
	
	private final static String c_XSL_FOR_NEW_PROBLEM_REPORT_COLLECTION_SEARCH = "NewProblemReportSearch.xsl";
	
	private final static String c_XSL_FOR_EXPORT_REPORT = "ExportReport.xsl";
	
	// message headers
	
	private final static String c_HEADER_NPR_FAILED = "NewProblemReportFailed";
	
	/**
	 * Message headers passed to returnMessage and related helpers to label the result page of each
	 * action.
	 */
	private final static String c_HEADER_NPR_DELETE_REPORT_HISTORY = "DeleteReportHistory";
	
	private final static String c_HEADER_NPR_REPORT_HISTORY_SEARCH = "ReportHistorySearch";
	
	private final static String c_HEADER_NPR_SEND_NEW_PROBLEM = "SendNewProblemReport";
	
	private final static String c_HEADER_NPR_SEND_REPORT = "SendReport";
	
	private final static String c_HEADER_NPR_VIEW_REPORT_FAILED = "ViewReportHistoryFailed";
	
	private final static String c_HEADER_NPR_EXPORT_NEW_PROBLEM = "ExportNewProblemReport";
	
	private final static String c_HEADER_NPR_SEARCH_PROBLEM = "SearchProblemReport";
	
	private final static String c_HEADER_NPR_EXPORT_REPORT_FAILED = "ExportReportHistoryFailed";
	
	private final static String c_HEADER_NPR_EXPORT_REPORT = "ExportReport";
	
	/**
	 * Report actions handed to the reflection transformer with every report page; static, so all
	 * instances share one list, filled once by the block below.
	 */
	private static List<IUserActionType> reportSearchActionTypeList = new ArrayList<IUserActionType>();
	
	static 
	{	
		// Order of adds sets list order; only these four report actions are passed.
		reportSearchActionTypeList.add(IUserActionType.VIEW_AND_SEARCH_REPORTS);
		reportSearchActionTypeList.add(IUserActionType.EXPORT_REPORT);		
		reportSearchActionTypeList.add(IUserActionType.SEND_REPORT);
		reportSearchActionTypeList.add(IUserActionType.DELETE_REPORT);
	}

	/**
	 * Backs getDataCollections; created per instance in the constructor.
	 */
	private DataCollectionDB _dataCollectionDB;

	private DeviceFacade deviceFacade = DeviceFacadeFactory.getDeviceFacade();

	/**
	 * Performs deletion, lookup, history search and export of stored reports.
	 */
	private ProblemReportHandler _problemReport;

	private UsersManager _userManager = UsersManagerFactory.getUsersManager();

	/**
	 * Source of service center lists for the new report form and the send and export screens.
	 */
	private RemoteServerFacade _remoteServer = RemoteServerFacadeFactory.getRemoteServers();

	/**
	 * Object initialization
	 */
    public ReportRef() throws Exception {
		super();
		// Can throw, which the constructor declares, so a failing factory stops this object from
		// being built.
		_dataCollectionDB = DataCollectionDBFactory.createDataCollectionDB();
		
		_problemReport = new ProblemReportHandler();
	}

	/**
	 * delete a problem report/exception from DB
	 */
	public DispatchReply deleteReport(ReflectionInput ri) {
		// Login name drives both the permission check and the locale of the returned message.
		String loginName = (String) ri._tableOfParam.get("LoginName");
		// A failed check returns at once with a permission message and leaves the report
		// untouched.
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName,
																							  IUserActionType.DELETE_REPORT);
		if (!checkPermissionMessage.is_success()) {
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_NPR_DELETE_REPORT_HISTORY,
                    "false", loginName, IUserActionType.DELETE_REPORT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		// Stamps OrigType into the parameters before the handler reads them.
		setOrigType(ri._tableOfParam);
		Message message = _problemReport.deleteProblemReport(ri._tableOfParam);
		// Default result: refresh the list frame and point it back at the history search page.
		String rmAction = c_RMTARGET_REFRESH_FRAME_LIST, urlToOpen = "ReportRef_getReportHistorySearch";
		Object pageName = ri._tableOfParam.get("PageName");
		// Requests from the report list page ("RL", the same value getReportHistory tests) just
		// refresh the current target and open no URL.
		if (pageName != null && pageName.equals("RL")) {
			urlToOpen = "";
			rmAction = c_RMTARGET_REFRESH;
		}
		_dr.xmlReply = returnMessage(loginName, ri._path, message, urlToOpen, rmAction,
                null, c_HEADER_NPR_DELETE_REPORT_HISTORY, "");

		_dr.xslName = "ReturnMessage.xsl";

		return _dr;
	}

	/**
	 * Provide list of devices
	 * 
	 */
	public void DeviceList(ReflectionInput ri) throws SessionExpiredException {
		// Element names and default sort (device name, ascending) used by sortRawXml on the cached
		// list.
		final String c_ELEMENT_LIST = "DeviceList";
		final String c_ELEMENT = "Device";
		final String c_DEFAULT_SORT = "DN";
		final String c_DEFAULT_ORDER = "ascending";

		TempFile oSortedXml = null;
		SmartString deviceList = null;

		// Only requests carrying PageName "DLR" count as follow-ups; a missing or other page name
		// forces a fresh fetch.
		String pageName = (String) ri._tableOfParam.get("PageName");
		boolean bFirstTime = (pageName == null || !pageName.equals("DLR"));
		// A refresh also forces a fresh fetch even when the page name says follow-up.
		boolean bRefresh = checkRequestHistory(ri);
		// The session entry is found by the decoded cookie; null means the session is gone, so a
		// SessionExpiredException is thrown for the caller to turn into a login page.
		TimeStamp timeStamp = (TimeStamp) ri._sessionManager.getIfExits(ri.getDecodedCookieID());

		if (timeStamp == null) {
			throw new SessionExpiredException();
		}
		if (bFirstTime || bRefresh)
		{
			// get current device list and keep it in the session
			List<Device> devices;
			try {
				// A failed fetch leaves an empty string, so the page still renders with no devices
				// instead of failing.
				devices = deviceFacade.getAllDevices();
				deviceList = new SmartString(ZenmerenTools.devicesToXml(devices, false));
			} catch (SiteException e) {
				Logger.ERROR("Error getting device list", e);
				deviceList = new SmartString("");
			}
			try {
				// The lock guards the session while the list is stored; finally always unlocks and
				// releases the element lock on the session manager.
				timeStamp.lock();
				Session session = timeStamp.getSession();
				if (session != null) {
					// Cached under "RawXmlData" so later sort or paging calls skip the device
					// fetch.
					session.setKey("RawXmlData", deviceList);
				} else
					Logger.ERROR("Could not write Device list to Session");
			} catch (Exception t) {
				Logger.ERROR("Failed Using the Session's raw data", t);
			} finally {
				if (timeStamp != null) {
					timeStamp.unlock();
					ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
				}
			}
		}
		else {
			try {
				// Follow-up path: read the cached XML under the same lock; if anything fails, the
				// list is rebuilt from the device facade.
				timeStamp.lock();
				Session session = timeStamp.getSession();
				if (session != null) {
					// Any exception here, including from this cast, falls to the generic catch
					// below, which refetches the devices.
					deviceList = new SmartString((String)session.getKey("RawXmlData"));
				} else {
					Logger.ERROR("Could not get Device list from Session");
					List<Device> devices = deviceFacade.getAllDevices();
					deviceList = new SmartString(ZenmerenTools.devicesToXml(devices, false));
				}
			} catch (SiteException e) {
				Logger.ERROR("Failed Using the Session's raw data", e);
				deviceList = new SmartString("");
			} catch (Exception t) {
				// Last fallback: fetch from the facade again, and use an empty list if that also
				// fails.
				Logger.ERROR("Failed Using the Session's raw data", t);
				try {
					List<Device> devices = deviceFacade.getAllDevices();
					deviceList = new SmartString(ZenmerenTools.devicesToXml(devices, false));
				} catch (SiteException e) {
					Logger.ERROR("Error getting device list", e);
					deviceList = new SmartString("");
				}
			} finally {
				if (timeStamp != null) {
					timeStamp.unlock();
					ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
				}
			}
		}

		// Sorts by DN only, with secondary sort disabled; bFirstTime is passed through so the
		// transformer can treat first and follow-up calls differently.
		if (deviceList != null)
			oSortedXml = _oRefTrans.sortRawXml(ri._tableOfParam, c_ELEMENT_LIST, c_ELEMENT, null, c_DEFAULT_SORT,
                    c_DEFAULT_ORDER, "text", ReflectionTransformer.c_SECONDARY_SORT_NOT_NEEDED,
                    ReflectionTransformer.c_SECONDARY_SORT_NOT_NEEDED,
                    ReflectionTransformer.c_SECONDARY_SORT_NOT_NEEDED, deviceList, bFirstTime, null);

		// A sorted temp file is streamed; otherwise the unsorted XML is wrapped with no user or
		// action list.
		if (oSortedXml != null)
			_dr._streamReply = oSortedXml;
		else
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(deviceList, null, null);
	}

	/**
	 * Device list for Report frame
	 * 
	 */
	public DispatchReply DeviceListForReport(ReflectionInput ri) {
		try {
			// DeviceList fills _dr; only the stylesheet name is added here.
			DeviceList(ri);
		} catch (SessionExpiredException e) {
			// Expired session turns into the login page instead of a list.
			return LoginNeeded(ri);
		}

		_dr.xslName = "DeviceListForReport.xsl";
		return _dr;
	}

	/**
	 * get report history search entries
	 */
	public DispatchReply getReportHistorySearch(ReflectionInput ri) throws SiteException {
		String loginName = (String) ri._tableOfParam.get("LoginName");
		// Locale chosen from the login name so product line names come back in the user's
		// language.
		String localeId = getLocaleId(loginName);

		// productLineList
		ProductLinesDB plDB = ProductLinesDBFactory.createProductLinesDB();
		// The search page XML is, in order: product lines, devices, DefaultSize, all inside
		// ReportHistorySearch.
		String prls = plDB.getPLList(localeId);

		// create a string buffer and append the product list and device list
		StringBuffer xmlString = new StringBuffer("<ReportHistorySearch>");

		xmlString.append(prls);

		// Device list
		String deviceListStr = null;
		Message msg = null;
		try {
			List<Device> devices = deviceFacade.getAllDevices();
			deviceListStr = ZenmerenTools.devicesToXml(devices, false);
		} catch (SiteException e) {
			Logger.ERROR("Error getting device list", e);
			// The failure is kept as a Message; the XML is still built but discarded below when a
			// message exists.
			msg = new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
			deviceListStr = "";
		}
		xmlString.append(deviceListStr);

		// append the default result size
        xmlString.append("<DefaultSize>");
        // DefaultSize comes from the configured maximum number of items to find.
        xmlString.append(String.valueOf(ConfigurationParameters.getInstance().getMaxItemsToFind()));
        xmlString.append("</DefaultSize>");
        xmlString.append("</ReportHistorySearch>");
                
		// A device fetch failure replaces the search page with a message opened in a new window.
		if (msg != null) {
			_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_IN_NEW_WINDOW, "",c_HEADER_NPR_REPORT_HISTORY_SEARCH, String.valueOf(false));
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString.toString()), loginName,
                ReportRef.reportSearchActionTypeList);
		_dr.xslName = c_XSL_FOR_REPORT_HISTORY_SEARCH;

		return _dr;
	}

	/**
	 * get a send report objects
	 */
	public DispatchReply getSendReport(ReflectionInput ri) {
		String loginName = (String) ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName,
																							  IUserActionType.SEND_REPORT);
		if (!checkPermissionMessage.is_success()) {
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_NPR_SEND_REPORT,
                    "false", loginName, IUserActionType.SEND_REPORT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		// ReportNumber and View are echoed as SSPReport attributes so the send page knows which
		// report and which screen to go back to.
		String reportNo = (String) ri._tableOfParam.get("ReportNumber");
		String fromView = (String) ri._tableOfParam.get("View");

		// View defaults to "", which cancelFromSend treats as "return to search".
		if (fromView == null)
			fromView = "";

		XMLBuilder builder = new XMLBuilder();

		StringBuffer remoteXml = new StringBuffer();

		// Only active service centers are offered; num counts them to detect an empty list.
		List<RemoteServerEntity> serviceCenters = _remoteServer.getActiveServiceCenters();
		int num = 0;
		Hashtable<String, String> attr = new Hashtable<String, String>(2);

		for (RemoteServerEntity remoteEnt : serviceCenters) {
			remoteXml.append(remoteEnt.toXML(true));
			num++;
		}

		// With no active center the user gets a message linking back to the history search instead
		// of the send page.
		if (num == 0) {
			Message msg = new Message(false, c_MSG_RMT_NO_ACTIVE, new Object[0]);
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, msg, "ReportRef_getReportHistorySearch", c_RMTARGET_OPEN_IN_OPENER, "",
                    c_HEADER_NPR_SEND_REPORT, ri._urlPrefix);
		} else {
			try {
				// Builds SendReportToRemoteServer with a Header holding SSPReport(No, View) and a
				// Body holding RemoteVendorServerList with each center's XML; each close ends the
				// most recently opened element.
				builder.addElement("SendReportToRemoteServer", false);
				builder.addElement("Header", false);

				// Hashtable rejects null values, so a missing ReportNumber throws here and the
				// catch below logs it.
				attr.put("No", reportNo);
				attr.put("View", fromView);
				builder.addElement("SSPReport", attr, true);
				builder.close(); // Header

				builder.addElement("Body", false);

				builder.addElement("RemoteVendorServerList", false);
				builder.addNode(remoteXml);
				builder.close(); // RemoteVendorServerList

				builder.close(); // Body

				builder.close(); // SendReportToRemoteServer

			} catch (Exception e) {
				// Errors are only logged; whatever the builder holds is still sent to the page.
				Logger.ERROR("ReportRef::getSendReport", e);
			}
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(builder.toSmartString(), loginName,
                    ReportRef.reportSearchActionTypeList);
			_dr.xslName = c_XSL_FOR_SEND_REPORT;
		}

		return _dr;
	}

	/**
	 * Builds the new problem report form: a Head with configured defaults, an empty device
	 * placeholder and customer data, a Body with all devices and the service center list, an
	 * online flag and four localized labels. Returns to the main index with a message when
	 * getServiceCenterList gives null.
	 */
	public DispatchReply NewProblemReport(ReflectionInput ri) {
		String loginName = (String) ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		String remoteList = _remoteServer.getServiceCenterList();
		StringBuffer xmlString = new StringBuffer(c_NEW_PROBLEM_REPORT_TAG);

		if (remoteList == null) { // no service centers found
			// The no-centers message is built as a success message and shown on the index page
			// opened in the top opener.
			Message retMsg = new Message(true, c_MSG_RMT_NONE, null);

			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, retMsg, "SiteRef_index?src=SiteRef_Main", c_RMTARGET_OPEN_IN_OPENER_TOP, null, c_HEADER_NPR_FAILED, null);
			return _dr;
		}
		
		xmlString.append("<Head>");
        // Adds the configured defaults for attach data, collect now and severity.
        addManagmentProperties(xmlString);
        // place holder for device SN list
        xmlString.append("<").append("DevicesListString").append(">").append("</").append("DevicesListString").append(">");
        // LoginName is removed from the parameter table while fetching customer data; later code
        // uses the local loginName, but the table no longer carries it.
        xmlString.append(_userManager.getCustomerInformation((String) ri._tableOfParam.remove("LoginName")));
        xmlString.append("</Head>");
                
		xmlString.append("<Body>");

		// Device list
		String deviceListStr = null;
		try {
			List<Device> devices = deviceFacade.getAllDevices();
			deviceListStr = ZenmerenTools.devicesToXml(devices, false);
		} catch (SiteException e) {
			// A failed device fetch leaves the Body with only the service center list.
			Logger.ERROR("error getting device list", e);
			deviceListStr = "";
		}
		xmlString.append(deviceListStr);

		xmlString.append(remoteList);
		xmlString.append("</Body>");

		// Online flag from getIsOnline sits outside Body, next to the labels.
		xmlString.append(getIsOnline());
		// Each label is resolved in the user's locale and wrapped in its own tag so the stylesheet
		// can place it.
		Message msgFollowingData = new Message(true, c_MSG_REP_FOLLOWING_DATA_WILL_BE_ATTACHED, null);
		xmlString.append(c_FOLLOWING_DATA_TAG).append(msgFollowingData.getText(localeId)).append(c_CLS_FOLLOWING_DATA_TAG);

		Message msgExeResultFromLast = new Message(true, c_MSG_REP_EXECUTION_RESULT_FROM_THE_LAST, null);
		xmlString.append(c_EXE_RESULT_FROM_LAST_TAG).append(msgExeResultFromLast.getText(localeId)).append(c_CLS_EXE_RESULT_FROM_LAST_TAG);

		Message msgDataCollectionTotalSize = new Message(true, c_MSG_REP_DATA_COLLECTION_WITH_TOTAL_SIZE, null);
		xmlString.append(c_DATA_COLLECTION_TOTAL_SIZE_TAG).append(msgDataCollectionTotalSize.getText(localeId)).append(
				c_CLS_DATA_COLLECTION_TOTAL_SIZE_TAG);

		Message msgSelectedTotalSize = new Message(true, c_MSG_REP_SELECTED_TOTAL_SIZE, null);
		xmlString.append(c_SELECTED_TOTAL_SIZE_TAG).append(msgSelectedTotalSize.getText(localeId)).append(c_CLS_SELECTED_TOTAL_SIZE_TAG);

		xmlString.append(c_CLS_NEW_PROBLEM_REPORT_TAG);

		String xmlStr = xmlString.toString();
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlStr), loginName,
                ReportRef.reportSearchActionTypeList);
		_dr.xslName = c_XSL_FOR_NEW_PROBLEM_REPORT;

		return _dr;
	}

	
	/**
	 * Appends three elements whose text is the configured default; StringBuffer.append writes a
	 * null value as the text "null".
	 */
	private void addManagmentProperties(StringBuffer xmlString) {
	    ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
	    xmlString.append("<").append("NewReportDefaultAttachData").append(">").append(configurationParameters.getDefaultAttachDataForNewReport()).append("</").append("NewReportDefaultAttachData").append(">");
	    xmlString.append("<").append("NewReportDefaultCollectNow").append(">").append(configurationParameters.getDefaultCollectNowForNewReport()).append("</").append("NewReportDefaultCollectNow").append(">");
	    xmlString.append("<").append("NewReportDefaultSeverity").append(">").append(configurationParameters.getDefaultSeverityForNewReport()).append("</").append("NewReportDefaultSeverity").append(">");


    }

    /**
	 * Provide list of device data collections, corresponding to devices list
	 * 
	 */
	public DispatchReply NewProblemReportCollections(ReflectionInput ri) {
		// Follows the same first-call, cache and sort pattern as DeviceList, but for data
		// collection search results.
		SmartString cList = null;
		boolean bRefresh;

		// Sorts SSPDevice entries under Body by their Device/DN, ascending.
		final String c_ELEMENT_LIST = "Body";
		final String c_ELEMENT = "SSPDevice";
		final String c_DEFAULT_SORT = "Device/DN";
		final String c_DEFAULT_ORDER = "ascending";

		TempFile oSortedXml = null;

		// Unlike DeviceList, an expired session returns the login page directly.
		TimeStamp timeStamp = (TimeStamp) ri._sessionManager.getIfExits(ri.getDecodedCookieID());

		if (timeStamp == null)
			return LoginNeeded(ri);

		String pageName = (String) ri._tableOfParam.get("PageName");
		// Follow-up requests come from page "NPRCL"; anything else is a first call.
		boolean bFirstTime = (pageName == null || !pageName.equals("NPRCL"));
		bRefresh = checkRequestHistory(ri);
                
		if (bFirstTime || bRefresh){
			// getDataCollections may set _dr.xmlReply to a message and return null; that null is
			// still cached in the session.
			cList = getDataCollections(ri, _dr, bRefresh);
            try{
            	timeStamp.lock();
            	Session session = timeStamp.getSession();
            	if (session != null) {
            		session.setKey("RawXmlData", cList);
            	}else
            		Logger.ERROR("Could not write dc list to Session");
			}catch(Exception t){
				Logger.ERROR( "Failed Using the Session's raw data", t);	
			}finally{
				if ( timeStamp != null){
					timeStamp.unlock();
					ri._sessionManager.stopElementLock( ri.getDecodedCookieID());
				}
			}
		}
		else{
			try{
				timeStamp.lock();
				Session session = timeStamp.getSession();
				if (session != null) {
					cList = new SmartString((String)session.getKey( "RawXmlData"));
				}
				else{
					Logger.ERROR("Could not get dc list from Session");
					// Session missing: the search runs again, with the refresh flag deciding which
					// parameters are used.
					cList = getDataCollections(ri, _dr, bRefresh);

				}
				}catch(Exception t){
					Logger.ERROR( "Failed Using the Session's raw data", t);	
					cList = getDataCollections(ri, _dr, bRefresh);

				}finally{
					if ( timeStamp != null){
						timeStamp.unlock();
						ri._sessionManager.stopElementLock( ri.getDecodedCookieID());
					}
				}
			}
		// A non-null xmlReply means the search returned a message, so that message is wrapped and
		// no sorting happens.
		if (_dr.xmlReply == null){
			if (cList != null)
				oSortedXml = _oRefTrans.sortRawXml(ri._tableOfParam, c_ELEMENT_LIST, c_ELEMENT, null, c_DEFAULT_SORT,
                    c_DEFAULT_ORDER, "text",
                    ReflectionTransformer.c_SECONDARY_SORT_NOT_NEEDED,
                    ReflectionTransformer.c_SECONDARY_SORT_NOT_NEEDED, "text", cList, bFirstTime,
                    null);

			if (oSortedXml != null)
				_dr._streamReply = oSortedXml;
			else
				_dr.xmlReply = _oRefTrans.getReflectionXmlString(cList, null, null);
		}
		else
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(_dr.xmlReply, null, null);

		// The collections stylesheet is set on both the list and the message path.
		_dr.xslName = c_XSL_FOR_NEW_PROBLEM_REPORT_COLLECTIONS;

		return _dr;
	}
	
	/**
	 * Runs the data collection search; on refresh it reuses the parameters saved by the last
	 * search, otherwise it saves the current ones for the next refresh. Returns null and puts the
	 * XML in dr.xmlReply when the result is a message.
	 */
	private SmartString getDataCollections(ReflectionInput ri, DispatchReply dr, boolean bRefresh) {
		String loginName = (String) ri._tableOfParam.get("LoginName");
		String localeId = SiteRef.getLocaleId(loginName);
		Hashtable hTable = ri._tableOfParam;
		Hashtable tempHash = null;
		String xmlString = null;

		if (bRefresh) {
			// If no earlier search was saved, the current request parameters are used.
			tempHash = getLastSearchHash(ri);
			if (tempHash != null)
				hTable = tempHash;
		} else
			setLastSearchHash(ri);

		// The device list is expanded into the same table the search reads, so it must be decoded
		// before the search runs.
		String list = (String) hTable.get("DeviceListForSearch");
		try {
			DecodeParamsList("_", list, hTable);
		} catch (Exception t) {
			// A parse failure is only logged; the search then runs with whatever device keys are
			// present.
			Logger.ERROR("Failed to parse Device list in Search Data collections");
		}

		xmlString = _dataCollectionDB.searchDataCollections(hTable, false, localeId);
		// Message XML goes to the reply and the null return tells the caller to skip sorting.
		if (checkIfMessage(xmlString)) {
			dr.xmlReply = new SmartString(xmlString);
			return null;
		}
		return new SmartString(xmlString);
	}
	
	// send report
	public DispatchReply SendReport(ReflectionInput ri) {
		// Creating a new report needs CREATE_NEW_PROBLEM_REPORT; failure returns early.
		String loginName = (String) ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName,
																							  IUserActionType.CREATE_NEW_PROBLEM_REPORT);
		if (!checkPermissionMessage.is_success()) {
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_NPR_SEND_NEW_PROBLEM,
                    "false", loginName, IUserActionType.CREATE_NEW_PROBLEM_REPORT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		Message msg;
		// The session is registered first so the thread can find it by key and wake this request.
		ReportExecutionSession session = new ReportExecutionSession();
		String sessionKey = ReportSessionManager.addSession(session);

		setOrigType(ri._tableOfParam);

		ReportManagerThread reportManager = new ReportManagerThread(ri._tableOfParam, sessionKey);
		// Report type 0 is used for a new report send; ExportReport uses 2 and SendReportHistory
		// uses 1.
		reportManager.setReportType(0);
		reportManager.start();

		// Blocks until the thread signals the session; the session is removed once that happens.
		session.sessionWait();// wait till the reportManagerThread will notified
								// its ready

		ReportSessionManager.removeSession(sessionKey);
		msg = reportManager.getReturnedMsg();

		// A null message means the work continues in the background: the user gets a
		// background-send notice with a link back to the new report form.
		if (msg != null) {
			// Success refreshes the target; failure closes it, both carrying the thread's message.
			if (msg.is_success())
				_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_REFRESH, "", c_HEADER_NPR_SEND_NEW_PROBLEM,
                        "false");
			else
				_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_CLOSE, "", c_HEADER_NPR_SEND_NEW_PROBLEM,
                        "false");
		} else
			_dr.xmlReply = returnMessage(loginName, ri._path, new Message(true, c_MSG_REP_BG_SEND_REPORT, null),
                    c_LINK_FOR_NEW_PROBLEM_REPORT, c_RMTARGET_OPEN_IN_OPENER, "", c_HEADER_NPR_SEND_NEW_PROBLEM,
                    "true");

		_dr.xslName = "ReturnMessage.xsl";

		return _dr;
	}

	/**
	 * Display report by report No.
	 */
	public DispatchReply viewReport(ReflectionInput ri) {
		String loginName = (String) ri._tableOfParam.get("LoginName");
		String xmlString = null;

		try {
			// The handler throws SiteException when the report cannot be read; its message is
			// shown with a link to the history search.
			xmlString = _problemReport.getProblemReport(ri._tableOfParam);
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString), loginName,
                    ReportRef.reportSearchActionTypeList);
			_dr.xslName = c_XSL_FOR_VIEW_REPORT;
		} catch (SiteException se) {
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(se.is_success(),
                    se.get_errorMsgID(), se.get_msgParams()), "ReportRef_getReportHistorySearch", c_RMTARGET_OPEN_IN_OPENER, "",
                    c_HEADER_NPR_VIEW_REPORT_FAILED, ri._urlPrefix);
		}

		return _dr;
	}

	/**
	 * Returns one device's data collections from a report: the collection XML from the handler is
	 * wrapped in DeviceParam with the device SN, escaped name, version and model.
	 */
	public DispatchReply getCollectionForDevice(ReflectionInput ri) {
		String loginName = (String) ri._tableOfParam.get("LoginName");
		String str = null;
		String wholeXMLString = _problemReport.getDcesXMLFromReportByDeviceID(ri._tableOfParam);
		// The device is looked up from the SN parameter; the same SN is written back as an
		// attribute.
		Device device = deviceFacade.getDevice(new DeviceSN((String)ri._tableOfParam.get("SN")));

		// The device name is escaped before it goes inside the DN element.
		str = new StringBuilder().append("<DeviceParam SN=\"").append(device.getSN()).append("\">")
		.append("<DN>").append(escapeHtmlAttribute(device.getName())).append("</DN>")
		.append("<Version>").append(device.get_version().toString()).append("</Version>")
		.append("<Model>").append(device.get_model().toString()).append("</Model>")
		.append("<CDList>").append(wholeXMLString).append("</CDList>")
		.append("</DeviceParam>")
		.toString();
		
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(str), loginName,
                ReportRef.reportSearchActionTypeList);
		_dr.xslName = c_XSL_FOR_COLLECTION_FOR_DEVICE;

		return _dr;
	}
	
	/**
	 * export report
	 */
	public DispatchReply ExportReport(ReflectionInput ri) {
		// Export of a new report is gated by CREATE_NEW_PROBLEM_REPORT, the same right SendReport
		// uses.
		String loginName = (String) ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName,
                IUserActionType.CREATE_NEW_PROBLEM_REPORT);
		if (!checkPermissionMessage.is_success()) {
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
                    c_HEADER_NPR_EXPORT_NEW_PROBLEM, "false", loginName,
					IUserActionType.CREATE_NEW_PROBLEM_REPORT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		Object obj = null;
		// Same wait handshake as SendReport, with report type 2.
		ReportExecutionSession session = new ReportExecutionSession();
		String sessionKey = ReportSessionManager.addSession(session);
		
		setOrigType(ri._tableOfParam);
		ReportManagerThread reportManager = new ReportManagerThread(ri._tableOfParam, sessionKey);
		reportManager.setReportType(2);
		reportManager.start();

		session.sessionWait();// wait till the reportManagerThread will notified
								// its ready

		ReportSessionManager.removeSession(sessionKey);

		// Returned data decides the reply: Message gives an error page that closes the window,
		// byte[] gives a binary download, File gives a zipped file; any other type leaves _dr
		// unchanged.
		obj = reportManager.getReturnedData();

		if (obj != null) {
			if (obj instanceof Message) {
				_dr.xmlReply = emptyReturnMessageHtml(loginName, false, (Message) obj, "", c_RMTARGET_CLOSE, "",
                        c_HEADER_NPR_EXPORT_NEW_PROBLEM, ri._urlPrefix);
			} else if (obj instanceof byte[]) {
				_dr.responseHeader.setExportHeader(null);
				_dr.setBinaryFile((byte[]) obj);
				_dr.setBinaryReply(true);
			} 
			else if (obj instanceof File) {
				_dr.responseHeader.setExportHeader(null);
				_dr.set_zippedFile((File) obj);				
			}
			
		} else {
			// Null data means the export continues in the background; a notice is shown and the
			// window is closed.
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(true, c_MSG_REP_BG_EXPORT_REPORT, null), "", c_RMTARGET_CLOSE, "",
                    c_HEADER_NPR_EXPORT_NEW_PROBLEM, ri._urlPrefix);
		}
		
		// set the RM page cookie
		_dr.responseHeader.appendCookieString("RM=1;");



		return _dr;

	}
	
	/**
	 * get ReportHistory and send params to destination page
	 */
	public DispatchReply getReportHistory(ReflectionInput ri) {
		String loginName = (String) ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName,
                IUserActionType.VIEW_AND_SEARCH_REPORTS);
		if (!checkPermissionMessage.is_success()) {
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "",
                    c_RMTARGET_REFRESH, "", c_HEADER_NPR_SEARCH_PROBLEM, "false", loginName,
					IUserActionType.VIEW_AND_SEARCH_REPORTS);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		// Same cache and sort pattern as the other lists, for stored reports sorted newest first
		// by creation date.
		SmartString reportList = null;
		final String c_ELEMENT_LIST = "Body";
		final String c_ELEMENT = "SSPObject";
		// The primary and secondary sort both use CreationDate descending, so ties keep that
		// order.
		final String c_DEFAULT_SORT = "SSPObjectHeader/CreationDate/D/@V";
		final String c_DEFAULT_ORDER = "descending";
		final String c_DEFAULT_SECONDARY_SORT = "SSPObjectHeader/CreationDate/D/@V";
		final String c_DEFAULT_SECONDARY_ORDER = "descending";

		TempFile oSortedXml = null;

		TimeStamp timeStamp = (TimeStamp) ri._sessionManager.getIfExits(ri.getDecodedCookieID());

		// Expired session sends the user to log in.
		if (timeStamp == null)
			return LoginNeeded(ri);

		// check if first time call
		String pageName = (String) ri._tableOfParam.get("PageName");
		// Follow-up requests come from the report list page "RL".
		boolean bFirstTime = pageName == null || !pageName.equals("RL");
		boolean bRefresh = checkRequestHistory(ri);

		if (bFirstTime || bRefresh){
			reportList = getReportList(ri, _dr, bRefresh);
            try{
            	timeStamp.lock();
            	Session session = timeStamp.getSession();
            	if (session != null) {
            		session.setKey("RawXmlData", reportList);
            	}else
            		Logger.ERROR("Could not write report list to Session");
			}catch(Exception t){
				Logger.ERROR( "Failed Using the Session's raw data", t);	
			}finally{
				if ( timeStamp != null){
					timeStamp.unlock();
					ri._sessionManager.stopElementLock( ri.getDecodedCookieID());
				}
			}
		}
		else{
			try{
				timeStamp.lock();
				Session session = timeStamp.getSession();
				if (session != null) {
					reportList = new SmartString((String)session.getKey( "RawXmlData"));
				}
				else{
					Logger.ERROR("Could not get report list from Session");
					reportList = getReportList(ri, _dr, bRefresh);
				}
				}catch(Exception t){
					Logger.ERROR( "Failed Using the Session's raw data", t);	
					reportList = getReportList(ri, _dr, bRefresh);
				}finally{
					if ( timeStamp != null){
						timeStamp.unlock();
						ri._sessionManager.stopElementLock( ri.getDecodedCookieID());
					}
				}
			}

		// getReportList sets xmlReply when it has a message instead of reports, so sorting runs
		// only on a real list.
		if (_dr.xmlReply == null) { // xmlReply may be not null because some error occurs
			if (reportList != null)
				oSortedXml = _oRefTrans.sortRawXml(ri._tableOfParam, c_ELEMENT_LIST, c_ELEMENT, null, c_DEFAULT_SORT,
                        c_DEFAULT_ORDER, "text", c_DEFAULT_SECONDARY_SORT, c_DEFAULT_SECONDARY_ORDER, "text",
                        reportList, bFirstTime, reportSearchActionTypeList);

			if (oSortedXml != null)
				_dr._streamReply = oSortedXml;
			else
				_dr.xmlReply = _oRefTrans.getReflectionXmlString(reportList, loginName,
                        ReportRef.reportSearchActionTypeList);

			// The history stylesheet is set only here, but getReportList already set it on its
			// message path.
			_dr.xslName = c_XSL_FOR_REPORT_HISTORY;
		} else
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(_dr.xmlReply, loginName,
                    ReportRef.reportSearchActionTypeList);

		return _dr;
	}

	/**
	 * Runs the history search; refresh reuses the saved search parameters, otherwise the current
	 * ones are saved. Sets dr.xmlReply to a list message when there are no results, and always
	 * returns the XML it produced, which the caller caches.
	 */
	private SmartString getReportList(ReflectionInput ri, DispatchReply dr, boolean bRefresh) {
		Hashtable hTable = ri._tableOfParam;
		
		String localeId = getLocaleId((String)(ri._tableOfParam.get("LoginName")));
		Hashtable tempHash = null;
		if (bRefresh) {
			tempHash = getLastSearchHash(ri);
			if (tempHash != null)
				hTable = tempHash;
		} else
			setLastSearchHash(ri);

		// Devices are read from the DeviceList key here, unlike the collection search, which reads
		// DeviceListForSearch.
		String list = (String) hTable.get(c_DEVICES_LIST_PARAM_NAME);
		try {
			DecodeParamsList("_", list, hTable);
		} catch (Exception t) {
			Logger.ERROR("Failed to parse Device list in Search Reports", t);
		}

		String xmlString = null;
		
		StringBuffer xmlStringBfr = _problemReport.getHistoryReports(hTable, localeId);
		// A null result is a failure: the message is built with a false flag.
		if (xmlStringBfr == null) {
			Message message = new Message(false, c_MSG_REP_GET_REPORT_FAIL, null);
			xmlString = message.toXml(localeId);
			dr.xmlReply = emptyListMessage("ReportHistoryList", xmlString);
		} else {
			xmlString = xmlStringBfr.toString();
			// A result without any "SSPObject" text counts as empty: same message id, but flagged
			// as success.
			if (xmlString.indexOf("SSPObject") == -1) { // no report
				Message retMsg = new Message(true, c_MSG_REP_GET_REPORT_FAIL, null);
				xmlString = retMsg.toXml(localeId);
				dr.xmlReply = emptyListMessage("ReportHistoryList", xmlString);
			}
		}

		// Sets the history stylesheet on dr for every outcome.
		dr.xslName = c_XSL_FOR_REPORT_HISTORY;
		return new SmartString(xmlString);
	}

	/**
	 * submit new problem report
	 */
	public DispatchReply NewProblemReportSubmit(ReflectionInput ri) {
		// A non-empty "Last" means devices come from DeviceListForSearch; otherwise from
		// DeviceList, with CollectionList expanded too.
		String last = (String) ri._tableOfParam.get("Last");
		if (last != null && last.length() > 0) {
			DecodeParamsList("_", (String)ri._tableOfParam.get("DeviceListForSearch"),ri._tableOfParam);
		} else {
			DecodeParamsList("_", (String) ri._tableOfParam.get(c_DEVICES_LIST_PARAM_NAME), ri._tableOfParam);
			putParametersListInHash("_", (String)ri._tableOfParam.remove("CollectionList"),  ri._tableOfParam);
		}
		// RemoteVendorServerList is always expanded and removed, so the raw list is not passed on.
		putParametersListInHash("_", (String) ri._tableOfParam.remove("RemoteVendorServerList"),  ri._tableOfParam);

		// Action "Send" routes to SendReport; any other value routes to ExportReport. Each route
		// does its own permission check.
		String resource = (String) ri._tableOfParam.remove("Action");
		if (resource.equals("Send"))
			return SendReport(ri);

		return ExportReport(ri);
	}
	
	 
	/**
	 * Send report history objects by report number
	 */
	public DispatchReply SendReportHistory(ReflectionInput ri) {
		// Resending a stored report requires SEND_REPORT.
		String loginName = (String) ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName,
                IUserActionType.SEND_REPORT);
		if (!checkPermissionMessage.is_success()) {
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
                    c_HEADER_NPR_SEND_REPORT, "false", loginName, IUserActionType.SEND_REPORT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		Message msg;
		ReportExecutionSession session = new ReportExecutionSession();
		String sessionKey = ReportSessionManager.addSession(session);
		
		setOrigType(ri._tableOfParam);

		ReportManagerThread reportManager = new ReportManagerThread(ri._tableOfParam, sessionKey);
		// Report type 1 marks a history send; the wait handshake matches SendReport.
		reportManager.setReportType(1);
		reportManager.start();

		session.sessionWait();// wait till the reportManagerThread will notified
								// its ready

		ReportSessionManager.removeSession(sessionKey);
		msg = reportManager.getReturnedMsg();

		// The thread's message decides the success flag and reopens the history search in the
		// opener.
		if (msg != null) {
			_dr.xmlReply = returnMessage(loginName, ri._path, msg, "ReportRef_getReportHistorySearch", c_RMTARGET_OPEN_IN_OPENER, "",
                    c_HEADER_NPR_SEND_REPORT, String.valueOf(msg.is_success()));
		} else {
			// No message means a background send: the list frame is refreshed with a success
			// notice.
			_dr.xmlReply = returnMessage(loginName, ri._path, new Message(true, c_MSG_REP_BG_SEND_REPORT, null),
                    "ReportRef_getReportHistorySearch", c_RMTARGET_REFRESH_FRAME_LIST, "", c_HEADER_NPR_SEND_REPORT,
                    String.valueOf(true));
		}
		_dr.xslName = "ReturnMessage.xsl";

		return _dr;

	}
	
	/**
	 * 
	 * @param ri
	 * @return result of rerun of corresponding frame (View/Search)
	 * @throws SiteException
	 */
	public DispatchReply cancelFromSend(ReflectionInput ri) throws SiteException {
		// A View value that is not null, not the text "null" and not empty returns to the report
		// view; anything else returns to history search.
		String fromView = (String) ri._tableOfParam.get("View");
		if (fromView != null && !fromView.equals("null") && !fromView.equals("")) {
			return viewReport(ri);
		} else {
			return getReportHistorySearch(ri);
		}
	}

	/**
	 * Export report history objects by report number
	 */
	public DispatchReply exportReportHistory(ReflectionInput ri) {
		// Unlike ExportReport, this export runs on the request thread and needs EXPORT_REPORT.
		String loginName = (String) ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName,
                IUserActionType.EXPORT_REPORT);
		if (!checkPermissionMessage.is_success()) {
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
                    c_HEADER_NPR_EXPORT_REPORT, "false", loginName,
					IUserActionType.EXPORT_REPORT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		setOrigType(ri._tableOfParam);

		// Same result handling as ExportReport: Message shows an error, byte[] is a download, File
		// is a zipped file; other results leave _dr as is.
		Object obj = _problemReport.exportProblemReport(ri._tableOfParam);
		if (obj instanceof Message) {
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, (Message) obj,
                    "ReportRef_getReportHistorySearch", c_RMTARGET_OPEN_IN_OPENER, "", c_HEADER_NPR_EXPORT_REPORT_FAILED,
                    ri._urlPrefix);
		} else if (obj instanceof byte[]) {
			_dr.responseHeader.setExportHeader(null);
			_dr.setBinaryFile((byte[]) obj);
			_dr.setBinaryReply(true);
		} else if (obj instanceof File) {
			_dr.responseHeader.setExportHeader(null);
			_dr.set_zippedFile((File) obj);
		}

		return _dr;
	}
	
	/**
	 * Device list for Report frame for external request
	 * 
	 */
	public DispatchReply DeviceListForReportForExternal(ReflectionInput ri) throws Exception {
		// External entry: credentials come from request parameters, and a missing one counts as
		// "".
		String user_name = (String) ri._tableOfParam.get("LoginName");
		String user_password = (String) ri._tableOfParam.get("LoginPassword");

		if (user_name == null)
			user_name = "";
		if (user_password == null)
			user_password = "";

		try {
			// Unknown credentials give the login page with an unknown-user message.
			if (!_userManager.checkUser(user_name, user_password)) {
				ri._returnMessage = new Message(false, c_MSG_UNKNOWN_USER, new Object[] {});
				return LoginNeeded(ri);
			}

			// A valid user is registered and sent to the main index page.
			registerNewUser(user_name, user_password, "SiteRef_index?src=SiteRef_Main", ri);

		} catch (Exception e) {
			// Any failure during check or registration is logged with the cookie id and ends on
			// the login page.
			Logger.ERROR("ERROR in registering user to Time Stamp Manager." + "user_name=" + user_name
					+ ",_cookieID=" + ri._cookieID, e);
			return LoginNeeded(ri);
		}

		return _dr;

	}

	/**
	 * create new problem report from external request
	 */
	public DispatchReply ExternalNewProblemReport(ReflectionInput ri) throws Exception {
		// The locale is taken from the raw login name, before the null default below is applied.
		String user_name = (String) ri._tableOfParam.get("LoginName");
		String user_password = (String) ri._tableOfParam.get("LoginPassword");
		final String localeId = getLocaleId(user_name);

		if (user_name == null)
			user_name = "";
		if (user_password == null)
			user_password = "";

		if (_userManager.checkUser(user_name, user_password)) {

			String serialsString = "";
			try {
				// Devices are matched from address parameters in the request; their serials become
				// the device list string.
				List<DeviceSN> serials = deviceFacade.getAllSNsByAddresses(ri._tableOfParam);
				serialsString = buildSNsXMLFromDeviceSNList(serials);
			} catch (SiteException e) {
				Object[] msgParam = new Object[] { "Device List" };
				Message msg = new Message(false, c_MSG_GENERAL, msgParam);
				Logger.ERROR("Failed to create Device List.");
				// A lookup failure becomes message XML in the user's locale, which the message
				// check below catches.
				serialsString =  msg.toXmlForUI(localeId);
			}
			
			
			// Message XML here means no usable device list: the user is still registered, and a
			// script opens a small window saying no devices exist for the IP.
			if (checkIfMessage(serialsString)) {
				// The IP is escaped before it goes into the script string; String.valueOf makes a
				// missing IP the text "null".
				registerNewUser(user_name, user_password, "SiteRef_index?src=SiteRef_Main", ri, new Hashtable(2),
		                  c_SET_COOKIE_JS_SCRIPT +"\n" + "openWindow(\"" + c_RM_EXTERNAL_REQUEST + "Message="+c_NO_IP_MESSAGE + escapeForScriptString(String.valueOf(ri._tableOfParam.get(c_IP_PARAM_NAME))) + "\" ," + "\"small\"); "+"\n", "");
				return _dr;
			}
			// Otherwise the serials go under DeviceList and the user lands on the new problem
			// report form.
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put(c_DEVICES_LIST_PARAM_NAME, serialsString);
			registerNewUser(user_name, user_password, c_LINK_FOR_NEW_PROBLEM_REPORT, ri, params);
		} else {
			ri._returnMessage = new Message(false, c_MSG_UNKNOWN_USER, new Object[] {});
			return LoginNeeded(ri);
		}

		return _dr;

	}
	
	/**
	 * Builds the "_"-separated device list format: serials "S1" and "S2" become "Dev1_S1_" then
	 * "Dev2_S2_", numbered from 1 in list order.
	 */
	private String buildSNsXMLFromDeviceSNList(List<DeviceSN> deviceSNList) {
		final String DEV = "Dev";
		XMLBuilder builder = new XMLBuilder();
		int counter = 1;
		for(DeviceSN deviceSN : deviceSNList) {
			String strSN = deviceSN.toString();
			builder.addNode(DEV + counter + "_" + strSN + '_');
			counter++;
		}
		return builder.toString();
	}	

	private static String escapeForScriptString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char ch : value.toCharArray()) {
			if ((ch < 128 && Character.isLetterOrDigit(ch)) || ch == '.' || ch == ':' || ch == '-' || ch == '_' || ch == ' ')
				sb.append(ch);
			else
				sb.append(String.format("\\u%04x", (int) ch));
		}
		return sb.toString();
	}
	
	/**
	 * get new problem report collection Search parameters
	 */
	public DispatchReply getNewProblemReportCollection(ReflectionInput ri) {
		// Builds the collection search form: GroupProfileName is 1 when profile collection sorting
		// is on, otherwise 0, plus the configured DefaultSize.
		String loginName = (String) ri._tableOfParam.get("LoginName");
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance(); 
		boolean groupCollection = configurationParameters.getProfileCollectionSort();
		int groupCollectionValue = groupCollection ? 1 : 0;
		XMLBuilder builder = new XMLBuilder();
		builder.createDoc("NewReportSearch", null);
		builder.addElement("GroupProfileName", String.valueOf(groupCollectionValue));
		builder.addElement("DefaultSize", String.valueOf(configurationParameters.getMaxItemsToFind()));
		builder.closeDoc();
		
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(builder.toSmartString() , loginName, 
				ReportRef.reportSearchActionTypeList);
		_dr.xslName = c_XSL_FOR_NEW_PROBLEM_REPORT_COLLECTION_SEARCH;

		return _dr;		
	}
	
	/**
	 * 
	 * @param ri
	 * @return result of rerun of corresponding frame (View/Search)
	 * @throws SiteException
	 */
	public DispatchReply cancelFromExport(ReflectionInput ri) throws SiteException {
		// Same View test as cancelFromSend: a real value returns to the report view, otherwise to
		// history search.
		String fromView = (String) ri._tableOfParam.get("View");
		if (fromView != null && !fromView.equals("null") && !fromView.equals("")) {
			return viewReport(ri);
		} else {
			return getReportHistorySearch(ri);
		}
	}
	
	/**
	 * get a export report objects
	 */
	public DispatchReply getExportReport(ReflectionInput ri) {
		// Export screen for a stored report; needs EXPORT_REPORT.
		String loginName = (String) ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.EXPORT_REPORT);
		if (!checkPermissionMessage.is_success()) {
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_NPR_EXPORT_REPORT,
                    "false", loginName, IUserActionType.EXPORT_REPORT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		String reportNo = (String) ri._tableOfParam.get("ReportNumber");
		String fromView = (String) ri._tableOfParam.get("View");

		if (fromView == null)
			fromView = "";

		XMLBuilder builder = new XMLBuilder();

		StringBuffer remoteXml = new StringBuffer();

		// Lists all service centers, not only active ones as getSendReport does.
		List<RemoteServerEntity> serviceCenters = _remoteServer.getAllServiceCenters();
		int num = 0;
		Hashtable<String, String> attr = new Hashtable<String, String>(2);

		for (RemoteServerEntity remoteEnt : serviceCenters) {
			remoteXml.append(remoteEnt.toXML(true));
			num++;
		}
		

		
		// With no centers the message is flagged as failure and links back to history search.
		if (num == 0) {
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(false, c_MSG_REP_NO_VENDOR_SERVERS, null), "ReportRef_getReportHistorySearch", c_RMTARGET_OPEN_IN_OPENER, "",
                    c_HEADER_NPR_EXPORT_REPORT, ri._urlPrefix);
		} else {
			try {
				// Same builder layout as getSendReport under ExportReportToRemoteServer; errors
				// are only logged and the partial XML is still sent.
				builder.addElement("ExportReportToRemoteServer", false);
				builder.addElement("Header", false);

				attr.put("No", reportNo);
				attr.put("View", fromView);
				builder.addElement("SSPReport", attr, true);
				builder.close(); // Header

				builder.addElement("Body", false);

				builder.addElement("RemoteVendorServerList", false);
				builder.addNode(remoteXml);
				builder.close(); // RemoteVendorServerList

				builder.close(); // Body

				builder.close(); // ExportReportToRemoteServer

			} catch (Exception e) {
				Logger.ERROR("ReportRef::getExportReport", e);
			}
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(builder.toSmartString(), loginName,
                    ReportRef.reportSearchActionTypeList);
			_dr.xslName = c_XSL_FOR_EXPORT_REPORT;
		}

		return _dr;
	}
	
	/**
	 * Marks requests with requestSource 0 as "Local" and all others as "External" under OrigType,
	 * replacing any earlier value in the table.
	 */
	private void setOrigType(Hashtable params){
		String userType;
		if(_dr.requestSource == 0)
			userType = "Local";
		else
			userType = "External";
		params.put("OrigType", userType);

	}
	
	
}
