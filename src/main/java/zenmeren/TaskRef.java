/*
 * Serves the task (activity) and remote access pages: each public handler reads the request values
 * from a ReflectionInput's _tableOfParam, and most first check a user action permission through
 * the ActionManager and return a ReturnMessage.xsl reply if it fails. Task lists flow from
 * getTasks, which fills default filters, to tasksList, which builds the XML through getXmlForUI
 * (using createHeaderStr and resolveTypes) and sorts it with sortRawXml. Other handlers forward
 * the request to the TaskManager singleton or to remote server, device and session facades.
 * createReverseTunnel imports a task and blocks on a latch until that task reports back or a
 * configured timeout passes. Every handler fills the _dr reply with XML and an XSL name, a sorted
 * stream, or a file to send, and returns it.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.FileKey;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.NetworkInfo;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.common.validation.ValidationUtils;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.management.SiteUser;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.domain.remoteaccess.RemoteAccessViewSessionManager;
import com.weltetra.domain.remoteaccess.ReverseRemoteAccessHelper;
import com.weltetra.domain.remoteserver.CommunicationManager;
import com.weltetra.domain.remoteserver.CommunicationManagerCommServer;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.reverseremoteaccess.ReverseRemoteAccessFacadeFactory;
import com.weltetra.domain.reverseremoteaccess.ReverseRemoteAccessService;
import com.weltetra.domain.reverseremoteaccess.ReverseRemoteAccessServices;
import com.weltetra.domain.task.CountDownLatchWithMessage;
import com.weltetra.domain.task.ReverseRemoteaccessTaskReader;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.domain.task.TaskObject;
import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.logger.Logger;
import com.weltetra.system.SystemInfo;
import com.weltetra.system.SystemInfoFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Each public handler takes a ReflectionInput and returns _dr after setting xmlReply with xslName,
 * _streamReply, or an exported file. The TaskManager and DeviceFacade fields are fetched once per
 * instance and shared by all handlers.
 */
public class TaskRef extends BaseRef implements IZenmerenConstants, IMessageConstants {
	/**
	 * Parameter key that downloadFile reads for its default export name and
	 * downloadFileForRASession reads for the session file it sends.
	 */
	public static final String c_FILE_NAME_PARAM = "FileName";
	private static final String c_TASK_TYPE_PARAM = "TaskType";
	private static final String c_TASK_DAEMON_TYPE = "DaemonType";
	private static final String c_DAEMON_PORT_PARAM = "DaemonPort";
	private static final String c_DEVICE_IP_PARAM = "DeviceIP";

	private static final String c_XSL_FOR_TASKS = "TasksList.xsl";
	private static final String c_XSL_FORVIEW_TASK = "ViewTask.xsl";
	private static final String c_XSL_FOR_REMOTE_CONNECTIONS = "RemoteConnections.xsl";
	private static final String c_XSL_FOR_REMOTE_ACCESS = "RemoteAccess.xsl";
	private static final String c_XSL_FOR_TASK_VIEW_COLLECTED_DATA = "TaskViewCollectedData.xsl";

	private static final String c_REMOTE_ACCESS_SESSION_VIEW_MODAL = "RemoteAccessSessionViewModal.xsl";
	private static final String c_REMOTE_ACCEESS_ERROR_MESSAGE_POPUP = "RemoteAccessAppletErrorMessagePopup.xsl";
	/**
	 * Paths handed to sortRawXml: the list container, the repeated task element, and the primary
	 * sort key (the V attribute under ArrivalDate/D), sorted descending.
	 */
	private String c_ELEMENT_LIST = "TL/SSPTaskList";
	private String c_ELEMENT = "SSPTask";
	private String c_DEFAULT_SORT = "ArrivalDate/D/@V";
	private String c_DEFAULT_ORDER = "descending"; // newest order by default

	/**
	 * Secondary sort used when the request's SecondarySortType or SecondarySortOrder is missing or
	 * empty: the N attribute, ascending, so tasks with equal primary keys still come out in a
	 * fixed order.
	 */
	private String c_DEFAULT_SECONDARY_SORT = "@N";
	private String c_DEFAULT_SECONDARY_ORDER = "ascending";
	private static final String C_VNC_PLAYER_FILE_NAME = "installNNVNCPlayer.exe";
	private static final String C_APPLICATIONS_PATH = "Applications";
	private static final String C_REMOTE_CONNECTION_TERMINATE = "RemoteConnectionTerminate";
	
	private static final String C_SC_ID_FOR_RA = "selectedSCForRA";
	private static final String C_SERVICE_ID = "serviceID";	

	private TaskManager _taskmanager = null;
	private DeviceFacade deviceFacade = DeviceFacadeFactory.getDeviceFacade();

	private static final String c_HEADER_VIEW_REMOTE_CONNECTIONS = "ViewRemoteConnections";
	private static final String c_HEADER_RRA_FAILURE = "RRAFailure";
	private static final String c_HEADER_REVERSE_REMOTE_ACCESS = "ReverseRemoteAccess";
	private static final String c_HEADER_TASK_APPROVE_ACTIVITY = "ApproveActivity";
	private static final String c_HEADER_TASK_REJECT_ACTIVITY = "RejectActivity";
	private static final String c_HEADER_TASK_ABORT_ACTIVITY = "AbortActivity";
	private static final String c_HEADER_FILE_NOT_FOUND = "FileNotFound";
	private static final String c_HEADER_SUPERVISE_CONNECTION = "SuperviseConnection";
	private static final String c_HEADER_RA_VIEW_SESSION = "ViewSession";
	private static final String c_HEADER_TERMINATE_REMOTE_CONNECTION = "TerminateRemoteConnection";
	private static final String c_HEADER_VIEW_ACTIVITIES = "ViewActivities";
	/**
	 * Action type lists passed along with the XML to getReflectionXmlString or sortRawXml: the
	 * activities list for task pages, the remote connections list for connection and session
	 * pages.
	 */
	private static List<IUserActionType> activitiesActionTypeList = new ArrayList<IUserActionType>();
	private static List<IUserActionType> remoteConnectionsActionTypeList = new ArrayList<IUserActionType>();
	/**
	 * Type codes used for the "all types" choice; resolveTypes returns this list when the Type
	 * filter is "0".
	 */
	private static List<Short> remoteActivityTypeList = new ArrayList();
	
    static {
        // Filled once at class load; none of the code in this class adds to or removes from these
        // lists afterwards.
        activitiesActionTypeList.add(IUserActionType.VIEW_ACTIVITIES);
        activitiesActionTypeList.add(IUserActionType.APPROVE_ACTIVITY);
        activitiesActionTypeList.add(IUserActionType.ABORT_ACTIVITY);
        activitiesActionTypeList.add(IUserActionType.REJECT_ACTIVITY);
        activitiesActionTypeList.add(IUserActionType.SUPERVISE_REMOTE_ACCESS_CONNECTION);

        remoteConnectionsActionTypeList.add(IUserActionType.SUPERVISE_REMOTE_ACCESS_CONNECTION);
        remoteConnectionsActionTypeList.add(IUserActionType.TERMINATE_REMOTE_ACCESS_CONNECTION);
        remoteConnectionsActionTypeList.add(IUserActionType.VIEW_REMOTE_ACCESS_SESSION);
        
        
        remoteActivityTypeList.add(Short.valueOf((short)1));
        remoteActivityTypeList.add(Short.valueOf((short)2));
        remoteActivityTypeList.add(Short.valueOf((short)3));
        remoteActivityTypeList.add(Short.valueOf((short)6));
        remoteActivityTypeList.add(Short.valueOf((short)7));
        remoteActivityTypeList.add(Short.valueOf((short)8));
        remoteActivityTypeList.add(Short.valueOf((short)9));
        remoteActivityTypeList.add(Short.valueOf((short)10));
        remoteActivityTypeList.add(Short.valueOf((short)11));
        remoteActivityTypeList.add(Short.valueOf((short)12));
        remoteActivityTypeList.add(Short.valueOf((short)15));
        remoteActivityTypeList.add(Short.valueOf((short)16));      
	}	

	/**
	 * constructor
	 * 
	 * @throws Exception
	 */
	public TaskRef() throws Exception {
		// Every task operation in this class goes through this instance, except
		// createReverseTunnel, which calls TaskManager.getInstance() again when it imports its
		// task.
		_taskmanager = TaskManager.getInstance();
	}

	/**
	 * approve a task
	 * 
	 * @param ri
	 * @return DispatchReply
	 */
	public DispatchReply approveTask(ReflectionInput ri) {

		// retrieve the login name
		String loginName = (String) ri._tableOfParam.get("LoginName");
		
		// User Perrmissions Check
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.APPROVE_ACTIVITY);
        // On a failed check the reply is sent at once and the task manager is never called; the
        // failure reply only refreshes the frame list.
        if (!checkPermissionMessage.is_success()) {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH_FRAME_LIST, "", c_HEADER_TASK_APPROVE_ACTIVITY, "false", loginName, IUserActionType.APPROVE_ACTIVITY);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }		

		// prepare parameter
		HashMap map = new HashMap<String, String>(ri._tableOfParam);

		// call the task manager
		Message msg = _taskmanager.approveTask(map);
		// On success the opener is closed and the frame list refreshed, with the final flag
		// "true"; approveTasks makes the same approveTask call but only refreshes the list and
		// passes "false".
		_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_CLOSE_OPENER_AND_REFRESH_FRAME_LIST, "", c_HEADER_TASK_APPROVE_ACTIVITY, "true");
		_dr.xslName = "ReturnMessage.xsl";

		return _dr;

	} // approveTask

	/**
	 * Approve multiple tasks
	 * 
	 * @param ri
	 * @return DispatchReply
	 */
	public DispatchReply approveTasks(ReflectionInput ri) {

		// retrieve the login name

		String loginName = (String) ri._tableOfParam.get("LoginName");
		
		// User Perrmissions Check
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.APPROVE_ACTIVITY);
        // Same APPROVE_ACTIVITY gate as approveTask; the whole request table goes to
        // TaskManager.approveTask as a copy, so the manager receives every request value.
        if (!checkPermissionMessage.is_success()) {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH_FRAME_LIST, "", c_HEADER_TASK_APPROVE_ACTIVITY, "false", loginName, IUserActionType.APPROVE_ACTIVITY);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }		

		// prepare parameter
		HashMap map = new HashMap<String, String>(ri._tableOfParam);

		// call the task manager
		Message msg = _taskmanager.approveTask(map);
		// Differs from approveTask only in the reply: the list is refreshed in place and the flag
		// is "false".
		_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_REFRESH_FRAME_LIST, "", c_HEADER_TASK_APPROVE_ACTIVITY, "false");
		_dr.xslName = "ReturnMessage.xsl";

		return _dr;
	}// approverTasks

	/**
	 * reject a task
	 * 
	 * @param ri
	 * @return DispatchReply
	 */
	public DispatchReply rejectTask(ReflectionInput ri) {

		// retrieve the login name
		String loginName = (String) ri._tableOfParam.get("LoginName");
		
		// User Perrmissions Check
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.REJECT_ACTIVITY);
        // Mirrors approveTask with the REJECT_ACTIVITY permission and header.
        if (!checkPermissionMessage.is_success()) {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH_FRAME_LIST, "", c_HEADER_TASK_REJECT_ACTIVITY, "false", loginName, IUserActionType.REJECT_ACTIVITY);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }			

		// prepare parameter
		HashMap map = new HashMap<String, String>(ri._tableOfParam);

		// call the task manager
		Message msg = _taskmanager.rejectTask(map);
		// Closes the opener and refreshes the list, flag "true", as the single-task variant does.
		_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_CLOSE_OPENER_AND_REFRESH_FRAME_LIST, "", c_HEADER_TASK_REJECT_ACTIVITY, "true");
		_dr.xslName = "ReturnMessage.xsl";

		return _dr;
	} // reject Task

	/**
	 * reject multiple tasks
	 * 
	 * @param ri
	 * @return
	 */
	public DispatchReply rejectTasks(ReflectionInput ri) {

		// retrieve the login name
		String loginName = (String) ri._tableOfParam.get("LoginName");

		// User Perrmissions Check
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.REJECT_ACTIVITY);
        if (!checkPermissionMessage.is_success()) {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH_FRAME_LIST, "", c_HEADER_TASK_REJECT_ACTIVITY, "false", loginName, IUserActionType.REJECT_ACTIVITY);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }		        
		
		// prepare parameter
		HashMap map = new HashMap<String, String>(ri._tableOfParam);

		// call the task manager
		Message msg = _taskmanager.rejectTask(map);
		// Multi-task variant: refreshes the list only, flag "false".
		_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_REFRESH_FRAME_LIST, "", c_HEADER_TASK_REJECT_ACTIVITY, "false");
		_dr.xslName = "ReturnMessage.xsl";

		return _dr;

	} // rejectTasks

	/**
	 * abort multiple tasks
	 * 
	 * @param ri
	 * @return DispatchReply
	 */
	public DispatchReply abortTasks(ReflectionInput ri) {

		// retrieve the login name
		String loginName = (String)ri._tableOfParam.get("LoginName");      
		
		// RemoteConnectionTerminate picks which permission applies. Boolean.parseBoolean gives
		// true only for "true" in any letter case, so a missing value or something like "yes"
		// falls to the ABORT_ACTIVITY check.
		Object isTerminatePressedFromRemoteConnectionPageObj = ri._tableOfParam.get(C_REMOTE_CONNECTION_TERMINATE);
		Boolean isTerminatePressedFromRemoteConnectionPage = (isTerminatePressedFromRemoteConnectionPageObj == null) ? false : 
			Boolean.parseBoolean(isTerminatePressedFromRemoteConnectionPageObj.toString());		
		
		// Terminating from the remote connections page needs TERMINATE_REMOTE_ACCESS_CONNECTION,
		// any other abort needs ABORT_ACTIVITY; once past the check, both paths make the same
		// abortTask call.
		if (isTerminatePressedFromRemoteConnectionPage) {
			// User Perrmissions Check
	        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.TERMINATE_REMOTE_ACCESS_CONNECTION);
	        if (!checkPermissionMessage.is_success()) {
	        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH_FRAME_LIST, "", c_HEADER_TERMINATE_REMOTE_CONNECTION, "false", loginName, IUserActionType.TERMINATE_REMOTE_ACCESS_CONNECTION);
	            _dr.xslName = "ReturnMessage.xsl";
	            return _dr;
	        }
		} else {	        
			// User Perrmissions Check
	        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.ABORT_ACTIVITY);
	        if (!checkPermissionMessage.is_success()) {
	        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH_FRAME_LIST, "", c_HEADER_TASK_ABORT_ACTIVITY, "false", loginName, IUserActionType.ABORT_ACTIVITY);
	            _dr.xslName = "ReturnMessage.xsl";
	            return _dr;
	        }		
        }

		// prepare parameter
		HashMap map = new HashMap<String, String>(ri._tableOfParam);

		// call the task manager
		Message msg = _taskmanager.abortTask(map);
		// Both permission paths share this reply: frame list refresh, abort header, flag "false".
		_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_REFRESH_FRAME_LIST, "", c_HEADER_TASK_ABORT_ACTIVITY, "false");
		_dr.xslName = "ReturnMessage.xsl";

		return _dr;

	} // abortTasks

	/**
	 * abort task for modal dialog 
	 * 
	 * @param ri
	 * @return DispatchReply
	 */		
   	public DispatchReply abortTaskFromModal(ReflectionInput ri) {

		// retrieve the login name
		String loginName = (String)ri._tableOfParam.get("LoginName");

		// User Perrmissions Check
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.TERMINATE_REMOTE_ACCESS_CONNECTION);
        // This modal abort is gated by TERMINATE_REMOTE_ACCESS_CONNECTION, not ABORT_ACTIVITY, and
        // on failure refreshes the current view rather than the frame list.
        if (!checkPermissionMessage.is_success()) {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_TERMINATE_REMOTE_CONNECTION, "false", loginName, IUserActionType.TERMINATE_REMOTE_ACCESS_CONNECTION);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }		
		
		// prepare parameter
		HashMap map = new HashMap<String, String>(ri._tableOfParam);

		// call the task manager
		Message msg = _taskmanager.abortTask(map);
		// On success only the opener is closed, with flag "true".
		_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_CLOSE_OPENER, "", c_HEADER_TASK_ABORT_ACTIVITY, "true");
		_dr.xslName = "ReturnMessage.xsl";

		return _dr;
	} // abortTaskFromModal

	/**
	 * reflect the task
	 * 
	 * @param ri
	 * @return DispatchReply
	 */
	public DispatchReply viewTask(ReflectionInput ri) {
		
		// retrieve the login name
		String loginName = (String) ri._tableOfParam.get("LoginName");

		// prepare parameter
		HashMap map = new HashMap<String, String>(ri._tableOfParam);

		// call the task manager to get the requested tasks
		SmartString xmlResult = new SmartString("<TL>");
		// WinTitle comes from the request, so it is escaped before it is placed inside the XML
		// element.
		xmlResult.append("<WinTitle>" + escapeHtmlAttribute((String) map.get("WinTitle")) + "</WinTitle>");
		// The task manager's XML is wrapped in a TL root together with the title and then rendered
		// with ViewTask.xsl.
		xmlResult.append(_taskmanager.viewTask(map));
		xmlResult.append("</TL>");

		_dr.xmlReply = _oRefTrans.getReflectionXmlString(xmlResult, loginName, activitiesActionTypeList);
		_dr.xslName = c_XSL_FORVIEW_TASK;

		return _dr;

	} // viewTask

	/**
	 * view CP 
	 * 
	 * @param ri
	 * @return DispatchReply
	 * @throws SiteException
	 */
	public DispatchReply viewPLDetail(ReflectionInput ri) throws SiteException {

		// retrieve the login name
		String loginName = (String) ri._tableOfParam.get("LoginName");

		// prepare parameter
		HashMap map = new HashMap<String, String>(ri._tableOfParam);

		// call the task manager to get the CP details
		SmartString xmlResult = _taskmanager.viewCPDetail(map);
		
		// viewCPDetail may return null; an empty CP element stands in so that ViewCPDetail.xsl
		// still gets a document.
		if(xmlResult == null){
		    xmlResult = new SmartString("<CP/>");
		}
		   
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(xmlResult, loginName, activitiesActionTypeList);		
		_dr.xslName = "ViewCPDetail.xsl";	
		    		    		    		
		return _dr;
		
	} // viewPLDetail
	
	/**
	 * retrieve the tasks corresponding to the criterias 
	 * 
	 * @param ri
	 * @return DispatchReply
	 */
	public DispatchReply getTasks(ReflectionInput ri) {

		// retrieve the login name
		String loginName = (String) ri._tableOfParam.get("LoginName");

		// User Perrmissions Check
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_ACTIVITIES);
        // Listing requires VIEW_ACTIVITIES; a failure refreshes the current view instead of
        // showing the list.
        if (!checkPermissionMessage.is_success()) {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_VIEW_ACTIVITIES, "false", loginName, IUserActionType.VIEW_ACTIVITIES);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }		

		// reload with default values
		String param = (String) ri._tableOfParam.get("State");
		// Only missing filters are filled, so a value already present, even an empty string, is
		// kept. Defaults: State "0", Type "0", Device "Any Device", LastValue "7", LastType
		// "1440". They are written into ri._tableOfParam itself, so tasksList and its sorting see
		// them as well.
		if (param == null) {
			ri._tableOfParam.put("State", "0");
		}

		param = (String) ri._tableOfParam.get("Type");
		if (param == null) {
			ri._tableOfParam.put("Type", "0");
		}

		param = (String) ri._tableOfParam.get("Device");
		if (param == null) {
			ri._tableOfParam.put("Device", "Any Device");
		}

		param = (String) ri._tableOfParam.get("LastValue");
		if (param == null) {
			ri._tableOfParam.put("LastValue", "7");
		}

		param = (String) ri._tableOfParam.get("LastType");
		if (param == null) {
			ri._tableOfParam.put("LastType", "1440");
		}

		// tasksList can also be called directly; in that case Type must already be present,
		// because resolveTypes calls equals on it.
		return tasksList(ri);
	} // getTasks

	/**
	 * build the sorted tasks list reply
	 * 
	 * @param ri
	 * @return DispatchReply
	 */
	public DispatchReply tasksList(ReflectionInput ri) {

		TempFile oSortedXml = null;
		// The copy is made before checkRequestHistory runs, so anything that call puts into
		// ri._tableOfParam reaches sortRawXml and the DeviceID element but not getXmlForUI.
		HashMap map = new HashMap<String, String>(ri._tableOfParam);
		SmartString xmlString = null;

		// get session data if history is required
		checkRequestHistory(ri);

		// get xml string
		xmlString = getXmlForUI(map);

		// get secondary sort parameters
		String secondarySortType = (String) map.get("SecondarySortType");
		// An empty string is treated the same as a missing value and falls back to the class
		// defaults (@N, ascending).
		if (secondarySortType == null || secondarySortType.length() == 0) {
			secondarySortType = c_DEFAULT_SECONDARY_SORT;
		}

		String secondarySortOrder = (String) map.get("SecondarySortOrder");
		if (secondarySortOrder == null || secondarySortOrder.length() == 0) {
			secondarySortOrder = c_DEFAULT_SECONDARY_ORDER;
		}

		// create the xml tree
		if (xmlString != null) {
			// These are appended after the closing </TL> that getXmlForUI writes, so they sit
			// beside the TL element rather than inside it. DeviceID comes from the request and is
			// escaped first.
			xmlString.append(getIsLiteVSE());
			// add device ID
			xmlString.append("<DeviceID>" + escapeHtmlAttribute((String) ri._tableOfParam.get("DeviceID")) + "</DeviceID>");
			// Primary key ArrivalDate/D/@V descending, secondary key from the request or @N
			// ascending, both compared as text. The result is a TempFile that is streamed back in
			// place of xmlReply.
			oSortedXml = _oRefTrans.sortRawXml(
				ri._tableOfParam, c_ELEMENT_LIST, c_ELEMENT, null, c_DEFAULT_SORT, c_DEFAULT_ORDER, "text", 
				secondarySortType, secondarySortOrder, "text", xmlString, false, activitiesActionTypeList);		
		}

		if (oSortedXml != null) {
			_dr._streamReply = oSortedXml;
		} else {
			// Used only when sortRawXml returns null: the unsorted XML goes back as xmlReply.
			// LoginName must be present here, because toString is called on it.
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(xmlString, ri._tableOfParam.get("LoginName").toString(), activitiesActionTypeList);
		}

		_dr.xslName = c_XSL_FOR_TASKS;

		return _dr;
	} // tasksList

	/**
	 * returns a list with the corresponding types.
	 * @param typeCode the input type, code can be ALL or a number representing 
	 * a specific type.
	 * @return List
	 */
	private List<Short> resolveTypes(String typeCode) {
		// Example: "0" returns the static remoteActivityTypeList itself, not a copy, holding
		// twelve codes; "10" returns a new list holding 10. Non-numeric text makes Short.valueOf
		// throw NumberFormatException, and null throws NullPointerException from equals.
		List<Short> result = new ArrayList<Short>();
		if (typeCode.equals("0")) { //'0' is corresponding to the 'ALL' option
			result = remoteActivityTypeList;
		} else {
			result.add(Short.valueOf(typeCode));
		}
		return result;	
	}	
	
	/**
	 * create the header string
	 * 
	 * @param map
	 * @return String
	 */
	private String createHeaderStr(HashMap map) {

		// Writes the five filters as attributes of an opening TL tag, for example Type="0"
		// State="0" LastValue="7" LastType="1440" Device="Any Device". A missing key is written as
		// the text null, because string concatenation turns a null value into "null".
		String str = new String("<TL");

		String value = (String) map.get("Type");
		str = str + " Type=" + "\"" + value + "\"";

		value = (String) map.get("State");
		str = str + " State=" + "\"" + value + "\"";

		value = (String) map.get("LastValue");
		str = str + " LastValue=" + "\"" + value + "\"";

		value = (String) map.get("LastType");
		str = str + " LastType=" + "\"" + value + "\"";

		value = (String) map.get("Device");
		str = str + " Device=" + "\"" + value + "\"";

		str = str + ">";

		return str;

	} // createHeaderStr

	
	/**
	 * retrieve tasks data, e.g.
	 * <TL Type="4" State="8" LastValue="7" LastType="1440" Device="Any Device">
	 * 	<DeviceList>...
	 * </TL>
	 * @param map HashMap 
	 * @return SmartString
	 */
	private SmartString getXmlForUI(HashMap map) {

		String deviceListStr;

		// The header is built first, while Type still holds the request string; further down, Type
		// in this map is replaced by a List.
		SmartString xmlString = new SmartString(createHeaderStr(map));
		// add the list of device used in the Devices column
		try {
			// If loading the devices fails, the error is logged and an empty device list is used,
			// so the page still renders without the device column data.
			List<Device> devices = deviceFacade.getAllDevices();
			deviceListStr = ZenmerenTools.devicesToXml(devices, false);
		} catch (SiteException e) {
			Logger.ERROR("error getting device list", e);
			deviceListStr = "";
		}
		xmlString.append(deviceListStr);

		// type "0" stands for any type
		List<Short> typeValues = resolveTypes((String) map.get("Type"));
		// In the copied map, Type changes from a String to a List<Short>, the form getTaskList
		// receives; ri._tableOfParam keeps the original string.
		map.put("Type", typeValues);

		// get tasks list
		xmlString.append(_taskmanager.getTaskList(map));

		// Closes the TL element that createHeaderStr opened.
		xmlString.append("</TL>");

		return xmlString;
	} // getXmlForUI
	
	
	/**
	 * Builds the remote access page: the online flag, the master service center, and, when reverse
	 * remote access is both licensed and allowed, its services. With _requestSource 1, the reply
	 * is instead a list of Service elements for the enabled services, with no XSL.
	 */
	public DispatchReply getRemoteAccess(ReflectionInput ri) {
 
		// retrieve the login name
		String loginName = (String) ri._tableOfParam.get("LoginName");
		 
		// User Perrmissions Check
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_REMOTE_ACCESS);
        // Starts empty; with _requestSource 1 it is the whole reply, so it stays empty when
        // reverse remote access is disabled or when the services are never reached.
        SmartString externalAPIXmlString = new SmartString();
        if (!checkPermissionMessage.is_success()) {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_VIEW_REMOTE_CONNECTIONS, "false", loginName, IUserActionType.VIEW_REMOTE_ACCESS);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        SmartString xmlString = new SmartString();

		// Get the master service center
        xmlString.append(getIsOnline());
        try {
            boolean isReverseRALicensed = SiteManagerFactory.getSiteManager().isReverseRAEnabled();
            boolean isReverseRAAllowed = ConfigurationParameters.getInstance().isReverseRemoteAccessEnabled();
            // Counts as enabled only when the site license flag and the configuration flag are
            // both true.
            boolean isReverseRAEnabled = isReverseRALicensed && isReverseRAAllowed;
            
            // An UnknownHostException thrown from this point on is only logged as a warning, and
            // the reply then carries whatever XML was built before it.
            String masterID = RemoteServerFacadeFactory.getRemoteServers().getMasterVendorID();
            RemoteServerEntity master = RemoteServerFacadeFactory.getRemoteServers().getRemoteServerEntity(masterID);
            CommunicationManager communicationManager = master.getCommunicationManager();
            xmlString.append("<Master details=\""+master.getFriendlyName()+"("+masterID+")"+"\"/>");
            // Services are read only when the master's communication manager is a
            // CommunicationManagerCommServer with a non-null definition; otherwise no
            // ReverseRAEnabled element is written at all.
            if (communicationManager instanceof CommunicationManagerCommServer){
                ReverseRemoteAccessServices reverseRemoteAccessDefinition = ((CommunicationManagerCommServer)communicationManager).getReverseRemoteAccessDefinition();
                if (reverseRemoteAccessDefinition != null){
                    // In the page path the ReverseRAEnabled flag is always written, but the
                    // services XML is added only when that flag is true.
                    if (ri._requestSource != 1){
                        xmlString.append("<ReverseRAEnabled>" + isReverseRAEnabled + "</ReverseRAEnabled>");
                        if (isReverseRAEnabled) {
                        	xmlString.append(ReverseRemoteAccessFacadeFactory.getInstance().reverseRemoteAccessServicesToXml(reverseRemoteAccessDefinition));
                        }
                    }else{
                        if (isReverseRAEnabled) {
                            //returns services in format expected from external Api.
                            XMLBuilder xmlResponse = new XMLBuilder();
                            Hashtable<String,String> attr = new Hashtable<String,String>();
                            // Disabled services are skipped; each enabled one is written as a
                            // Service element with Description, Name and ID attributes.
                            for (ReverseRemoteAccessService service:reverseRemoteAccessDefinition.getServices()){
                            	if (service.isEnabled()){
                            		attr.put("Description", service.getDescription());
                            		attr.put("Name", service.getName());
                            		attr.put("ID", String.valueOf(service.getId()));
                            		xmlResponse.addElement("Service", attr, false);
                            		xmlResponse.close();
                            		externalAPIXmlString = xmlResponse.toSmartString();                 		
                            	}                
                            }
                        }
                    }
                }            
            }           
        } catch (UnknownHostException e) {
            Logger.WARNING("Master SC not found", e);
        }   
        
        // The page path renders through RemoteAccess.xsl with the remote connections action list;
        // _requestSource 1 gets the raw services XML.
        if (ri._requestSource != 1){
            _dr.xmlReply = _oRefTrans.getReflectionXmlString(xmlString, loginName, remoteConnectionsActionTypeList);
            _dr.xslName = c_XSL_FOR_REMOTE_ACCESS;
        }else{
            _dr.xmlReply = externalAPIXmlString;
        }		
		return _dr;
 	
	}
	
	/**
	 * Lists active remote connections. Unlike getTasks, the filter values below overwrite the
	 * request on every call, so request values for these keys are ignored.
	 */
	public DispatchReply getRemoteConnections(ReflectionInput ri) {
		
		// retrieve the login name
		String loginName = (String) ri._tableOfParam.get("LoginName");
		
		// User Perrmissions Check
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_REMOTE_ACCESS);
        if (!checkPermissionMessage.is_success()) {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_VIEW_REMOTE_CONNECTIONS, "false", loginName, IUserActionType.VIEW_REMOTE_ACCESS);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
		
		// Set default conditions
		ri._tableOfParam.put("State", "6");
		ri._tableOfParam.put("Type", "10");
		ri._tableOfParam.put("Device", "Any Device");
		ri._tableOfParam.put("LastValue", "180");
		ri._tableOfParam.put("LastType", "1440");

		// prepare parameter
		HashMap map = new HashMap<String, String>(ri._tableOfParam);
		SmartString xmlString = new SmartString("<TL>");
		
		// Type "10" is turned into a one-element List<Short>, the form getActiveConnections
		// receives.
		String type = (String)map.get("Type");
		List<Short> types = new ArrayList<Short>();
		types.add(Short.valueOf(type));
		map.put("Type", types);
		
		xmlString.append(_taskmanager.getActiveConnections(map));

		xmlString.append("</TL>");

		// The online flag and DeviceId come after the closing </TL>, beside the task list.
		xmlString.append(getIsOnline());	
		
		// Send the selected DeviceID to the client
		String selectedDeviceId = (String) ri._tableOfParam.get("DeviceID");
		// A missing DeviceID becomes an empty DeviceId element; the value is inserted as read from
		// the request.
		selectedDeviceId = (selectedDeviceId == null) ? "" : selectedDeviceId;
		xmlString.append("<DeviceId>" + selectedDeviceId + "</DeviceId>");

		// get secondary sort parameters
		String secondarySortType = (String) map.get("SecondarySortType");
		if (secondarySortType == null || secondarySortType.length() == 0) {
			secondarySortType = c_DEFAULT_SECONDARY_SORT;
		}

		String secondarySortOrder = (String) map.get("SecondarySortOrder");
		if (secondarySortOrder == null || secondarySortOrder.length() == 0) {
			secondarySortOrder = c_DEFAULT_SECONDARY_ORDER;
		}
		
		// Uses the same sort keys as tasksList but the remote connections action list. Here the
		// sorted TempFile is always the reply, with no xmlReply fallback.
		_dr._streamReply = _oRefTrans.sortRawXml(ri._tableOfParam, "TL/SSPTaskList", "SSPTask", null, c_DEFAULT_SORT, c_DEFAULT_ORDER, "text", secondarySortType, secondarySortOrder, "text", xmlString, false, remoteConnectionsActionTypeList);

		_dr.xslName = c_XSL_FOR_REMOTE_CONNECTIONS; 
		
 		return _dr;
	}  
	
	/**
	 * Creates a reverse remote access task on the master service center and waits for it. On
	 * success it sends a file built from the service's command, and _requestSource 1 also gets an
	 * XML result with the port and tunnel id. Failures and timeouts produce either external XML
	 * with code -1 or a ReturnMessage page.
	 */
	public DispatchReply createReverseTunnel(ReflectionInput ri) {

        String loginName = (String)ri._tableOfParam.get("LoginName");
        String localPortString = (String)ri._tableOfParam.get("LocalPort");
        String silentTimeoutString = (String)ri._tableOfParam.get("SilentTimeout");
        // The locale is resolved from the login name and used for every message this method
        // renders.
        String localeId = getLocaleId(loginName);
        int localPort = 0;
        
         Message checkPermissionMessage = ActionManagerFactory.getActionManager().
             checkPermission(loginName, IUserActionType.EXECUTE_REVERSE_REMOTE_ACCESS);
         if (!checkPermissionMessage.is_success()) {
             _dr.xmlReply = returnPermissionFailureMessage(ri._path, 
                 checkPermissionMessage, "", c_RMTARGET_REFRESH, "",  c_HEADER_VIEW_REMOTE_CONNECTIONS, "false", loginName, IUserActionType.EXECUTE_REVERSE_REMOTE_ACCESS);
             _dr.xslName = "ReturnMessage.xsl";
             return _dr;
         }

         
         SiteUser user = UsersManagerFactory.getUsersManager().getUser(loginName);
         String serviceId = (String)ri._tableOfParam.get(C_SC_ID_FOR_RA);
         // The service id comes from selectedSCForRA, or from serviceID when the first is absent.
         // A missing or non-numeric id makes Integer.valueOf throw, and the catch below turns that
         // into the general failure reply.
         if (serviceId == null){
         	serviceId = (String)ri._tableOfParam.get(C_SERVICE_ID);
         }
         
		 try { 
		     int id = Integer.valueOf(serviceId);
		
		     RemoteServerEntity master = RemoteServerFacadeFactory.getRemoteServers().getMasterServieCenter();
		     // A missing master is raised as a SiteException so it reaches the same general
		     // failure handling.
		     if (master == null){
		         throw new SiteException("Master SC was not found.");
		     }
		     
		                  
	         CommunicationManager communicationManager = master.getCommunicationManager();
	         // Only a CommServer communication manager is handled; for any other kind nothing
	         // further is done and _dr is returned without a result being set here.
	         if (communicationManager instanceof CommunicationManagerCommServer){
	             ReverseRemoteAccessService service = ((CommunicationManagerCommServer)communicationManager).getReverseRemoteAccessDefinition().getService(id);

	             // A LocalPort sent in the request is used as given; without one,
	             // ReverseRemoteAccessHelper allocates a port.
	             if (localPortString != null){
	                 localPort = Integer.valueOf(localPortString);
	             }else{
	                 localPort = ReverseRemoteAccessHelper.getInstance().allocatePort();
	             }
	             
                 Long silentTimeout = null;
                 // SilentTimeout is multiplied by 60 and then by 1000, so "5" becomes 300000. When
                 // it is absent, null is passed to the task reader.
                 if (silentTimeoutString != null) {
                     silentTimeout = Long.valueOf(silentTimeoutString) * 60l * 1000l;
                 }

                 
                 TaskObject task = new ReverseRemoteaccessTaskReader(service,master, user ,localPort, silentTimeout).getTask();
                 // The latch is created with a count of one and attached to the task before the
                 // task is handed to TaskManager, because this thread then blocks on it.
                 CountDownLatchWithMessage reverseCountDownLatch = new CountDownLatchWithMessage(1);
                 task.setCountDownLatch(reverseCountDownLatch);
                 TaskManager.getInstance().importReverseRemoteAccessTask(task);
                 Logger.LOG("Activity for reverse Remote Access was created: " + task.getTaskIdentifier().toString());                                  
                 
                 // Wait for task results 
                 Long sessionTimeout = Long.parseLong(ConfigurationParameters.getInstance().getTotalReportTimeout());
                 boolean isCoutReachZero = reverseCountDownLatch.await(sessionTimeout);
                 if (isCoutReachZero){
                     Message errorMessage =  reverseCountDownLatch.getMessage(); 
                     // A null message on the released latch means success; any message is taken as
                     // the task's error.
                     if (errorMessage == null){
                         Logger.LOG("Activity for reverse Remote Access executed successfully and connection details will be uploaded to user:" + task.getTaskIdentifier().toString());
                         List<String> params = new ArrayList<String>();
                         params.add(NetworkInfo.getHostIp());
                         params.add(String.valueOf(localPort));
                         // MessageFormat puts the host IP in place of {0} and the port in place of
                         // {1} in the service command. The result is sent as a file whose name the
                         // service derives from the master's server id.
                         String formattedMessage = MessageFormat.format(service.getCommand(),params.toArray());
                         _dr.setBinaryFile(formattedMessage.getBytes());
                         _dr.responseHeader.setExportHeader(service.getNameForFileToUpload(master.getServerId()));                        
                         
                         // Request source 1 also gets external XML with code 0, LocalPort, and
                         // TunnelID, which is the task's unique id that terminateReverseTunnel
                         // later takes.
                         if (ri._requestSource == 1){
                             Message msg = new Message(true, c_MSG_RRA_WAS_SUCCESSFULLY_CREATED, null);               
                             XMLBuilder responseXml = new XMLBuilder();
                             responseXml.addElement("LocalPort", String.valueOf(localPort));
                             responseXml.addElement("TunnelID", task.getTaskIdentifier().getTaskUniqueID());
                             _dr.xmlReply = ZenmerenTools.createExternalXML(0, msg.toXml(localeId),responseXml.toString());
                         }
                     }else{
                         Logger.ERROR("Activity for reverse Remote Access finished with error. Activity: " + task.getTaskIdentifier().toString() + ", Error: " + errorMessage.toXmlForUI(localeId));
                         if (ri._requestSource == 1){
                             // When the tunnel already exists, the port is set as the message
                             // parameter so that the error text can name it.
                             if (errorMessage.get_messageID().equals(c_MSG_RRA_TUNNEL_ALREADY_EXISTS)){
                                 errorMessage.setParams(new Object[]{String.valueOf(localPort)});  
                             }
                             _dr.xmlReply = ZenmerenTools.createExternalXML(-1, errorMessage.toXml(localeId),"");
                         }else{
                             _dr.xmlReply = returnMessage(loginName, ri._path, errorMessage, "", c_RMTARGET_CLOSE, "", c_HEADER_RRA_FAILURE, "false");
                             _dr.xslName = "ReturnMessage.xsl";                             
                         }
                         
                     }
                     
                 }else{
                     // The latch was not released in time. Source 1 gets a timeout code in
                     // external XML; the page path reports a bridge failure that names the
                     // master's friendly name and server id.
                     Logger.ERROR("Timeout occured during creating activity for Reverse Remote Access " + task.getTaskIdentifier().toString());
                     if (ri._requestSource == 1){
                         Message msg = new Message(false, c_MSG_RRA_TIMEOUT_DURING_ACTIVITY, null);                         
                         _dr.xmlReply = ZenmerenTools.createExternalXML(-1, msg.toXml(localeId),"");
                     }else{
                         _dr.xmlReply = returnMessage(loginName, ri._path, new Message(false, c_RA_BRIDGE_CONNECTION_FAILURE, new Object[]{master.getFriendlyName() + "(" + master.getServerId() + ")"}), "", c_RMTARGET_CLOSE, "", c_HEADER_RRA_FAILURE, "false");
                         _dr.xslName = "ReturnMessage.xsl";                         
                     }                     
                 }                 
	                 
                 
	         }
		 }catch (Exception e) {
		     // Any exception inside the try ends up here, including number parsing, a missing
		     // master and latch waits; the reply is a general failure message for the reverse
		     // remote access label.
		     Logger.ERROR("Failed to create Reverse remote Access due to internal error: ", e);
		     if (ri._requestSource == 1){
		         Message msg = new Message(false, c_MSG_RRA_FAILED_TO_CREATE_RRA, null);  
		         _dr.xmlReply = ZenmerenTools.createExternalXML(-1, msg.toXml(localeId),"");
		     }else{
		         LocaleManager localeMgr = LocaleManager.getInstance();
		         Object[] obj={localeMgr.getPropertyKeyValue("labels", localeId, "ReverseRemoteAccess")}; 
		         _dr.xmlReply = returnMessage(loginName, ri._path, new Message(false, c_MSG_GENERAL,obj), "", c_RMTARGET_CLOSE, "", c_HEADER_RRA_FAILURE, "false");
		         _dr.xslName = "ReturnMessage.xsl";
		     }
		 }
		 return _dr;
	 }
	 
	 /**
	  * Aborts the tunnel task named by TunnelID and requires the same
	  * EXECUTE_REVERSE_REMOTE_ACCESS permission as creation. After the check, the reply is always
	  * external XML with code 0 or -1 and no XSL.
	  */
	 public DispatchReply terminateReverseTunnel(ReflectionInput ri) {         
	        String loginName = (String)ri._tableOfParam.get("LoginName");
	        Message msg = null;
	        String localeId = getLocaleId(loginName);
	        
	         Message checkPermissionMessage = ActionManagerFactory.getActionManager().
	             checkPermission(loginName, IUserActionType.EXECUTE_REVERSE_REMOTE_ACCESS);
	         if (!checkPermissionMessage.is_success()) {
	             _dr.xmlReply = returnPermissionFailureMessage(ri._path, 
	                 checkPermissionMessage, "", c_RMTARGET_REFRESH, "",  c_HEADER_VIEW_REMOTE_CONNECTIONS, "false", loginName, IUserActionType.EXECUTE_REVERSE_REMOTE_ACCESS);
	             _dr.xslName = "ReturnMessage.xsl";
	             return _dr;
	         }
	         
	        // remove takes TunnelID out of ri._tableOfParam itself; its value is then passed to
	        // abortTask as TasksList, and may be null if it was not sent.
	        String tunnelTaskID = (String)ri._tableOfParam.remove("TunnelID");
	        HashMap<String,String> paramsMap = new HashMap<String,String>(ri._tableOfParam); 
	        paramsMap.put("TasksList",tunnelTaskID);
	        msg = _taskmanager.abortTask(paramsMap);
	        // On failure the abort message is nested inside a failed-to-close message so that both
	        // reach the caller.
	        if (!msg.is_success()){
	            Message mainMsg = new Message(false, c_MSG_RRA_FAILED_TO_CLOSE_RRA,null);
	            mainMsg.appendMessage(msg);               
	            _dr.xmlReply = ZenmerenTools.createExternalXML(-1, mainMsg.toXml(localeId),"");
	        }else{
	            // On success the same Message object is reused with the success id.
	            msg.setMessage(true, c_MSG_RRA_WAS_SUCCESSFULLY_TERMINATED,null);
	            _dr.xmlReply = ZenmerenTools.createExternalXML(0, msg.toXml(localeId),"");         
	        }
	                     
	        return _dr;
	 }
	    
	 

	/**
	 * DownloadFile
	 * 
	 * @param ri
	 * @return DispatchReply
	 * @throws SiteException
	 */
	public DispatchReply downloadFile(ReflectionInput ri) throws SiteException {

		String loginName = (String) ri._tableOfParam.get("LoginName");
		HashMap map = new HashMap<String, String>(ri._tableOfParam);

		File file = null;

		String fileName = (String) ri._tableOfParam.get(c_FILE_NAME_PARAM);

		// prepare data
		file = _taskmanager.getFileFromTask(map);
		// With no file from the task manager, a recorded-session-not-found message is shown
		// instead of a download.
		if (file == null) {

			Message message = new Message(false, c_FAILED_TO_FOUND_RECORDED_SESSION, null);
			_dr.xmlReply = returnMessage(loginName, ri._path, message, "", c_RMTARGET_REFRESH, "", c_HEADER_FILE_NOT_FOUND, "false");
			_dr.xslName = "ReturnMessage.xsl";

			return _dr;
		}

		/* 
		 * Deal with Remote Access session files.
		 */ 
		String taskType = (String) ri._tableOfParam.get(c_TASK_TYPE_PARAM);
		// TaskType must be numeric, since Short.parseShort throws NumberFormatException on null or
		// text. DaemonType is parsed only when TaskType is 10.
		String daemonType = (String) ri._tableOfParam.get(c_TASK_DAEMON_TYPE);
		
		// Example: TaskType "10" with DaemonType "2" exports session.vncs, TaskType "10" with any
		// other daemon type exports session.txt, and any other task type keeps the FileName
		// parameter as the export name.
		if (Short.parseShort(taskType) == 10) {
			if (Short.parseShort(daemonType) == 2)
				fileName = "session.vncs";
			else
				fileName = "session.txt";
		}

		_dr.responseHeader.setExportHeader(fileName);
		// The file is attached as the download body under the export name chosen above.
		_dr.set_zippedFile(file);

		return _dr;
	}

	/**
	 * Download the VNC player installer
	 * 
	 * @param ri
	 * @return DispatchReply
	 */
	public DispatchReply downloadPlayer(ReflectionInput ri) {

	        StringBuilder fullPath;
	        SiteManagerFactory.getSiteManager();
	        // The installer path is built as: site path, UI, Applications, then the installer file
	        // name, joined with the platform separator.
	        String path = SiteManager.getSitePath();
        
        fullPath = new StringBuilder(path);
        fullPath.append(File.separator).append("UI").append(File.separator).append(C_APPLICATIONS_PATH).append(File.separator).append(C_VNC_PLAYER_FILE_NAME);

		File file = new File(fullPath.toString());
		// A missing installer is only logged; the File is attached to the reply either way.
		if (!file.exists()) {
			Logger.ERROR("nnVncPlayer.exe can't be found.");
		}
		
		_dr.responseHeader.setExportHeader(C_VNC_PLAYER_FILE_NAME);
		_dr.set_zippedFile(file);
		

		return _dr;
	}	

	/**
	 * view Collected Data
	 * 
	 * @param ri
	 * @return DispatchReply
	 * @throws SiteException
	 */
	public DispatchReply viewCollectedData(ReflectionInput ri) throws SiteException {
		
		String loginName = (String) ri._tableOfParam.get("LoginName");
		HashMap map = new HashMap<String, String>(ri._tableOfParam);
		// The task manager returns the collected data as a plain string, which is wrapped for the
		// reflection transform.
		String xmlString = _taskmanager.getCollectedDataFromTask(map);
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString), loginName, activitiesActionTypeList);
		_dr.xslName = c_XSL_FOR_TASK_VIEW_COLLECTED_DATA;
		
		return _dr;
	}	
	
	/**
	 * superviseConnection
	 * 
	 * @param ri
	 * @return DispatchReply
	 */
	public DispatchReply superviseConnection(ReflectionInput ri){

		String loginName = (String) ri._tableOfParam.get("LoginName");
		
		// User Perrmissions Check
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.SUPERVISE_REMOTE_ACCESS_CONNECTION);
        // Requires SUPERVISE_REMOTE_ACCESS_CONNECTION; on success the reply is a generated .vnc
        // connection file.
        if (!checkPermissionMessage.is_success()) {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_SUPERVISE_CONNECTION, "false", loginName, IUserActionType.SUPERVISE_REMOTE_ACCESS_CONNECTION);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }			

		String RAPort = (String) ri._tableOfParam.get(c_DAEMON_PORT_PARAM);
		String deviceIP = (String) ri._tableOfParam.get(c_DEVICE_IP_PARAM);
		
        SystemInfo systemInfo = SystemInfoFactory.getSystemInfo();
        // Starts as true, so if the loopback check throws, the address is treated as loopback and
        // replaced.
        boolean isLoopbackAddress = true;
        try {
            isLoopbackAddress = systemInfo.isLoopbackAddress(deviceIP);
        } catch (UnknownHostException e) {
            Logger.ERROR("UnknownHostException while trying to determine if "+deviceIP + " is a loopback address", e);
        }
        // if vnc display is localhost or 127.0.0.1 then get first none loopback ip 
        if(isLoopbackAddress){
            // Replacement order: first the first non-loopback address, then the first IPV4 entry
            // of the IP map. If both are unavailable, deviceIP stays null and is written as the
            // text null.
            deviceIP = SystemInfoFactory.getSystemInfo().getFirstNonLoopbackAddress();
            if(deviceIP == null){
                Logger.ERROR("No non loopback address found");
                List<String> ipList = SystemInfoFactory.getSystemInfo().getIpMap().get("IPV4");
                if (ipList != null && ipList.size() > 0) {
                    deviceIP = ipList.get(0);
                } else {
                    Logger.ERROR("Failed to get machine ip on superviseConnection");
                }
            }
        }
		
		// The FileKey gives a path for this handler; TempFile wraps that path and writeToFile
		// fills it before it is attached.
		FileKey fileKey =  FileKeyFactory.getFileKey(this);
		String path = fileKey.getFullPathKey();	
							
        TempFile tempFile = new TempFile(path);
        
        // Writes a connection section with CRLF line ends: host, then port, with the port written
        // as read from DaemonPort.
        String data = "[connection]";
        data += "\r\nhost=" + deviceIP;
        data += "\r\nport=" + RAPort;
        
        
        HandleFiles.writeToFile(path, data, false, true);
        
		// The download name includes the address chosen above, for example supervise followed by
		// that address and .vnc.
		_dr.responseHeader.setExportHeader("supervise"+deviceIP+".vnc");
		_dr.set_zippedFile( tempFile );
				
		return _dr;
	}	
	
	/**
	 * Returns the next chunk of a remote access log file for a session as plain text with no XSL.
	 * A file name is read only if it passes ValidationUtils.isFileName.
	 */
	public DispatchReply SessionAppender(ReflectionInput ri){
		HashMap map = new HashMap<String, String>(ri._tableOfParam);	
		
		// nameSessionId and nameFileName must both be present, because toString on a missing value
		// throws NullPointerException.
		String sessionId = map.get("nameSessionId").toString();
		String fileName = map.get("nameFileName").toString();
		if (!ValidationUtils.isFileName(fileName)){
	        Logger.ERROR("Failed to append data to telnet session due to invalid file name: " + fileName);
	        // For an invalid name the error is logged and _dr is returned without any reply set
	        // here.
	        return _dr;
		}
		
		RemoteAccessViewSessionManager remoteAccessViewSessionManager = RemoteAccessViewSessionManager.getInstance();
		String raNewString = remoteAccessViewSessionManager.readNewChunkOfRemoteAccessLogFile(sessionId, fileName);
		
		_dr.xmlReply = new SmartString(raNewString);		
		_dr.xslName = null;
	    
		return _dr;
	}
	
	public DispatchReply ViewSession(ReflectionInput ri) {
		String loginName = (String) ri._tableOfParam.get("LoginName");
		
		// User Perrmissions Check
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_REMOTE_ACCESS_SESSION);
        if (!checkPermissionMessage.is_success()) {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_RA_VIEW_SESSION, "false", loginName, IUserActionType.VIEW_REMOTE_ACCESS_SESSION);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }			
		
		HashMap map = new HashMap<String, String>(ri._tableOfParam);		
		
		// SESSION_ID, FILE_NAME and TASK_UNIQUE_ID must all be present; each is inserted as read
		// from the request.
		SmartString replyXml = new SmartString("<root><SESSION_ID>" + map.get("SESSION_ID").toString() + "</SESSION_ID>");
		replyXml.append("<FILE_NAME>" + map.get("FILE_NAME").toString() + "</FILE_NAME>");
		replyXml.append("<TASK_UNIQUE_ID>" + map.get("TASK_UNIQUE_ID").toString() + "</TASK_UNIQUE_ID>");
		
		
		// The listener port comes from the configuration, not from the request.
		int port = ConfigurationParameters.getInstance().getRemoteAccessViewAppletPort();		
		replyXml.append("<APPLET_LISTENER_PORT>" + port + "</APPLET_LISTENER_PORT>");		
		
		String taskId =  map.get("TASK_UNIQUE_ID").toString();
		// A fresh map holding only TasksList is passed to viewTask, so no other request value
		// reaches it.
		HashMap taskMap = new HashMap();
		taskMap.put("TasksList", taskId);
		
		//get task info.
		SmartString xmlTaskResult = new SmartString("<TL>");
		xmlTaskResult.append(_taskmanager.viewTask(taskMap));		
		xmlTaskResult.append("</TL>");
		
		// The closing root tag is appended to the task fragment, which is then added to replyXml,
		// so root closes after TL.
		xmlTaskResult.append("</root>");
		replyXml.append(xmlTaskResult);
		
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(replyXml, loginName, remoteConnectionsActionTypeList);
		_dr.xslName = c_REMOTE_ACCESS_SESSION_VIEW_MODAL;
		
		return _dr;
	}	
	
	
	public DispatchReply downloadFileForRASession(ReflectionInput ri) throws SiteException {
		String fileName = (String) ri._tableOfParam.get(c_FILE_NAME_PARAM);
		// Only names that pass ValidationUtils.isFileName are served; any other name is logged and
		// _dr is returned without a file.
		if (!ValidationUtils.isFileName(fileName)){
            Logger.ERROR("Failed to download telnet session file due to invalid file name: " + fileName);
            return _dr;
		}
		// The sessions directory string and the file name are joined directly, with no separator
		// added here. The export name is always session.txt.
		File file = new File(TaskDBLayer.getInstance().getTempSessionsDir()+fileName);
		_dr.responseHeader.setExportHeader("session.txt");
		_dr.set_zippedFile( file );
		return _dr;
	}
	

	
	
	/**
	 * Writes a one-line batch file holding a telnet command to the loopback host on the configured
	 * view port, and sends it as the download.
	 */
	public DispatchReply downloadConsoleFile(ReflectionInput ri) throws SiteException {
		FileOutputStream fos = null;
		_dr.responseHeader.setExportHeader("remoteSessionView.bat");
		TempFile executeSessionFile = new TempFile("remoteSessionView.bat");		     
		try{
			fos = new FileOutputStream(executeSessionFile);
			int port = ConfigurationParameters.getInstance().getRemoteAccessViewAppletPort();
			fos.write(("telnet 127.0.0.1 " + port).getBytes());
			// The stream is closed on the success path; on any exception the catch closes it,
			// logging a close failure, and raises a SiteException.
			fos.close();
		}catch (Exception e){
			if (fos != null) {
                try {
                    fos.close();
                }catch(IOException ioe) {
                    Logger.LOG("Message: "+ioe.getMessage());
                }
			}
			throw new SiteException("failed create remoteSessionView.bat for remote view session. ERROR:" + e.toString());				
		}
		_dr.set_zippedFile( executeSessionFile );
		return _dr;		
	}	
	
	public DispatchReply CloseViewSessionWindow(ReflectionInput ri) {
		HashMap map = new HashMap<String, String>(ri._tableOfParam);
		String sessionId = map.get("nameSessionId").toString();
		// Closes the log file that SessionAppender reads for this nameSessionId.
		RemoteAccessViewSessionManager.getInstance().closeRemoteAccessLogFile(sessionId);
		
        return _dr;		
	}
	
	public DispatchReply RemoteAccessConnectionFailure(ReflectionInput ri) {
		HashMap map = new HashMap<String, String>(ri._tableOfParam);
		
		// errorCode must parse as an int. Codes 1 to 5 select specific messages and any other code
		// selects the general one; for example 3 selects c_MSG_REMOTE_TELNET_SESSION_PORT_IS_BUSY,
		// and 1 and the default share the general error.
		int errorCode = Integer.parseInt(map.get("errorCode").toString());
		String messageId;
		switch(errorCode){
			case 1:	messageId = c_MSG_REMOTE_TELNET_SESSION_GENERAL_ERROR; break;
			case 2:	messageId = c_MSG_REMOTE_TELNET_SESSION_CANNOT_CONNECT_TO_SERVER; break;
			case 3:	messageId = c_MSG_REMOTE_TELNET_SESSION_PORT_IS_BUSY; break;
			case 4:	messageId = c_MSG_REMOTE_TELNET_SESSION_TIMEOUT_OCCURRED; break;
			case 5:	messageId = c_MSG_REMOTE_TELNET_SESSION_FAILED_TO_INITIALIZE; break;
			default: messageId = c_MSG_REMOTE_TELNET_SESSION_GENERAL_ERROR;
		}	
	    
	    // Only the message id goes into the XML; the popup XSL renders the text from it.
	    SmartString replyXml = new SmartString("<root><messageId>"); 
	    replyXml.append(messageId);
	    replyXml.append("</messageId></root>");
	    _dr.xmlReply = replyXml;
	    
        _dr.xslName = c_REMOTE_ACCEESS_ERROR_MESSAGE_POPUP;
		return _dr;
	}
}
