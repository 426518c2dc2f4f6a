/*
 * Serves the site's management screens: users and profiles, remote service-center and VSE servers,
 * registration and advanced settings, logs, the control panel, script uploads and file sharing.
 * Each public handler reads request parameters from input._tableOfParam (the caller is in
 * "LoginName"), usually checks one IUserActionType permission, and then calls a domain manager or
 * facade. Every handler writes into the inherited _dr and returns it, so helpers such as
 * prepareXSLForControlPanel and isFileSharingLicensed pass their results back through that shared
 * object. Replies are either XML wrapped by _oRefTrans with a static action-type list and rendered
 * by a named XSL, or binary bodies such as JSON with an explicit content type.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SSPHeartBeatMessage;
import com.weltetra.common.SiteException;
import com.weltetra.common.TemplateRepository;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.LogPage;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.NetworkInfo;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.Tools;
import com.weltetra.common.tool.WebUtils;
import com.weltetra.common.tool.filter.Filter;
import com.weltetra.common.tool.filter.Filterable;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.alarm.logfilter.AlarmLogFacade;
import com.weltetra.domain.alarm.logfilter.AlarmLogFacadeImpl;
import com.weltetra.domain.alarm.logfilter.AlarmLogFilter;
import com.weltetra.domain.alarm.logfilter.AlarmLogFilterEntity;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.filedistribution.filesharing.FileEntity;
import com.weltetra.domain.filedistribution.filesharing.FileEntityWithPasscode;
import com.weltetra.domain.filedistribution.filesharing.FileSharingFacade;
import com.weltetra.domain.filedistribution.filesharing.FileSharingFacadeFactory;
import com.weltetra.domain.filedistribution.filesharing.SortField;
import com.weltetra.domain.filedistribution.filesharing.SortOrder;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.management.SiteUser;
import com.weltetra.domain.management.UsersManager;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.domain.remoteaccess.TunnelingClient;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.report.PeriodicReportFactory;
import com.weltetra.domain.report.ProblemReportHandler;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.domain.toolkit.ToolkitNotSupportedException;
import com.weltetra.domain.toolkit.ToolkitService;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.listener.SnmpEventGateway;
import com.weltetra.protocol.listener.SnmpEventGatewayFactory;
import com.weltetra.protocol.listener.SyslogGateway;
import com.weltetra.protocol.listener.SyslogGatewayFactory;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementRef extends BaseRef implements IMessageConstants
{	
	/**
	 * Stripped from the assembled log XML in getReqLog before sorting. Without the DOTALL flag the
	 * match stays within one line, so "<Rec>t<MsgParams>p</MsgParams></Rec>" on one line becomes
	 * "<Rec>t</Rec>".
	 */
	private static final String c_REGEX_MSG_PARAMS = "<MsgParams>.*</MsgParams>";

    /**
     * Stylesheet names assigned to _dr.xslName, one per screen a handler builds; permission and
     * result messages use "ReturnMessage.xsl" instead. The last three entries are not stylesheets:
     * two are JSON keys and one is a locale label key.
     */
    private static final String c_XSL_FOR_REMOTE_SC = "RemoteServer.xsl",
                        		c_XSL_FOR_REMOTE_VSE = "RemoteVSEs.xsl",
                        		c_XSL_FOR_REMOTE_SERVERS_TAB = "RemoteServersTab.xsl",
                        		c_XSL_FOR_REMOTE_SC_SETTING = "RemoteServerSettings.xsl",
                        		c_XSL_FOR_REMOTE_VSE_SETTING = "RemoteVSESettings.xsl",
                        		c_XSL_FOR_ADD_REMOTE_SETTINGS_FILE = "AddRemoteServer.xsl",
                        		c_XSL_FOR_ADD_REMOTE_VSE = "AddRemoteVSE.xsl",
                        	    c_XSL_FOR_SITE_PROPERTIES = "UpdateSiteProperties.xsl", 
							    c_XSL_FOR_UPDATE_USER = "UpdateUser.xsl",
							    c_XSL_FOR_USERS_LIST = "UsersList.xsl",
							    c_XSL_FOR_EXPORT_LIST = "ExportList.xsl",	
							 	c_XSL_FOR_AUDIT_LOG = "AuditLog.xsl",
							 	c_XSL_FOR_ALARMS_LOG = "AlarmsLog.xsl",
							 	c_XSL_FOR_OPERATIONAL_LOG = "OperationalLog.xsl",
							 	c_XSL_FOR_CONTROL_PANEL = "ControlPanel.xsl",
							 	c_XSL_FOR_CONTROL_PANEL_HIDDEN_UPDATE = "ControlPanelHiddenUpdate.xsl",
							 	c_XSL_FOR_FILE_SHARING = "FileSharing.xsl",
							 	c_XSL_FOR_SCRIPT_FILES_UPLOAD = "ScriptFilesUpload.xsl",
							 	c_DESCRIPTION = "description",
							 	c_UPLOAD_TIME = "uploadTime",
    							c_LABLE_KEY_YOUR_PASSCODE_IS = "YourPasscodeIs";

    /**
     * Remote server facade, set in the constructor and used by every remote-server handler, by the
     * master lookups and by the advanced-settings ping.
     */
    private RemoteServerFacade _remoteServers;
	/**
	 * Set in the constructor; changeOnlineOfflineMode and getRemoteServersTab fetch their own
	 * manager through the factory instead of using this field.
	 */
	private SiteManager _siteManager;
	/**
	 * Obtained when the object is built; loadAddNewUser, loadUser and updateUser also call
	 * UsersManagerFactory.getUsersManager() directly for user types, locales and user lookups.
	 */
	private UsersManager _usersManager = UsersManagerFactory.getUsersManager();

	/**
	 * Header keys passed to the reply-message builders to title the result page, followed by link
	 * fragments. c_HTML_NAME_ADD_NEW_USER sends a failed add back to its form, and c_USER_NAME
	 * plus c_EQUAL form the "UserName=<target>" query used when an update fails.
	 */
	private static final String c_HEADER_UPDATED_SITE = "UpdatedSite",
							    c_HEADER_UPDATED_USER = "UpdatedUser",
							    c_HEADER_UPDATE_SERVICE_CENTER = "UpdateServiceCenter",
							    c_HEADER_ADD_NEW_USER = "AddNewUser",
							    c_HEADER_DELETE_USER = "DeleteUser",
							    c_HEADER_EDIT_USER = "EditUser",
							    c_HEADER_VIEW_USERS_LIST = "ViewUsersList",			
							    c_HEADER_UPDATE_MY_PROFILE = "UpdateMyProfile",			
							    c_HEADER_SET_MASTER_VENDOR_SERVER = "SetMasterVendorServer",
							    c_HEADER_REMOTE_VENDOR_SERVER = "RemoteVendorServer",
							    c_HEADER_ADD_SERVICE_CENTER_SERVER = "AddServiceCenterServer",
							    c_HEADER_DELETE_SERVICE_CENTER_SERVER = "DeleteServiceCenterServer",
							    c_HEADER_CHECK_REMOTE_ACCESS_CONNECTION = "CheckRemoteAccessConnection",
							    c_HEADER_DELETE_REMOTE_VSE = "DeleteRemoteVSE",
							    c_HEADER_ADD_REMOTE_DESTINATIONS = "AddRemoteDestinations",
							    c_HEADER_UPDATE_REMOTE_DESTINATIONS = "UpdateRemoteDestinations",
							    c_HEADER_VIEW_AUDIT_LOG = "ViewAuditLog",
							    c_HEADER_VIEW_OPERATIONAL_LOG = "ViewOperationalLog",
							    c_HEADER_VIEW_REMOTE_SERVER = "ViewRemoteServers",
							    c_HEADER_EXPORT_REGISTRATION_SETTINGS = "ExportRegistrationSettings",
							    c_HEADER_VIEW_REGISTRATION_INFO = "ViewRegistrationInfo",
							    c_HEADER_VIEW_ADVANCED_SETTINGS = "ViewAdvancedSettings",
							    c_HEADER_SEND_TO_SUPPORT = "SendToServiceCenter",
							    c_HEADER_ONLINE_OFFLINE_MODE = "OnlineOfflineMode",
							    c_HEADER_RETRIEVE_TOOLKIT = "RetrieveToolkit",
							    c_HEADER_VIEW_CONTROL_PANEL = "ViewControlPanel",
							    c_HEADER_VIEW_REMOTE_VSES = "ViewRemoteVSEs",
							    c_HEADER_RESET_VSE =  "ResetVSE",
							    c_HEADER_FILE_SHARING = "FileSharing",
							    					  
							    c_EMPTY = "",
							    c_EQUAL = "=",
							    c_HTML_NAME_ADD_NEW_USER = "HtmlName=AddNewUser.html",
							    c_MANAGEMENT_REF_GET_USERS_LIST = "ManagementRef_getUsersList",
							    c_MANAGEMENT_REF_LOAD_SITE_SERVER = "ManagementRef_loadSiteServer",
							    c_MANAGEMENT_REF_LOAD_UPDATE_USER = "ManagementRef_loadUpdateUser",
							    c_REMOTE_VENDOR_SERVER_LIST = "RemoteVendorServerList",
							    c_SITE_REF_GET_HTML = "SiteRef_getHtml",
							    c_UNDERLINE = "_",
							    c_USER_NAME = "UserName";

    /*for Site Advanced update properties*/
    private static final String c_SHOULD_HTTP_BE_PINGED = "ShouldPingHTTP";
    /**
     * Request parameters read by updateAdvancedSiteServer; only the exact text "true" turns the
     * matching ping on.
     */
    private static final String c_SHOULD_SECURED_BE_PINGED = "ShouldPingSecured";
    private static final String c_XSL_FOR_SITE_ADVANCED_PROPERTIES = "UpdateSiteAdvancedProperties.xsl";
	
	/**
	 * Tag fragments joined by string concatenation into small XML bodies. For example,
	 * getAddRemoteServerSettings produces "<RemoteVendor><Master>true</Master></RemoteVendor>"
	 * when no master vendor is set yet.
	 */
	private static final String c_CLS_IS_MASTER_TAG = "</Master>", 
						  	    c_CLS_IS_SELF_TAG = "</IsSelf>", 
							    c_CLS_REMOTE_VENDOR_TAG = "</RemoteVendor>", 
							    c_CLS_UPDATE_USER_TAG = "</UpdateUser>",
							    c_FALSE_STRING = "false",
							    c_GET_REMOTE_SERVERS_LINK = "ManagementRef_getServiceCenters",
							    c_IS_MASTER_TAG = "<Master>",
							    c_IS_SELF_TAG = "<IsSelf>",
							    c_OPERATOR_TYPE = "Operator",
							    c_REMOTE_VENDOR_TAG = "<RemoteVendor>",
							    c_TRUE_STRING = "true",
							    c_UPDATE_USER_TAG = "<UpdateUser>",
							    c_USER_TYPE = "UserType";

	private static final String c_AUDIT="audit";
	/**
	 * Element names that carry the transfer and upload size limits, in kilobytes as
	 * ConfigurationParameters returns them.
	 */
	private static final String c_FILE_TRANSFER_MAX_SIZE = "FileTransferMaxSize";
	private static final String c_UPLOAD_FILE_MAX_SIZE = "UploadFileMaxSize";

    // file sharing tags
    private static final String c_FILE_LIST = "FileList";
    /**
     * Used both as XML element names in getFileSharing and as JSON keys in the upload, delete and
     * find replies, so the page script reads these exact strings.
     */
    private static final String c_PUBLIC_FILE_LIST = "PublicFileList";
    private static final String c_PUBLIC_FILE = "PublicFile";
    private static final String c_NAME = "name";
    private static final String c_SIZE = "size";
    /**
     * Date pattern handed to DateParser.toString for every upload time shown in the XML list and
     * in the JSON replies.
     */
    private static final String UI_DATE_FORMAT_SYNTAX = "dd-MMM-yyyy HH:mm:ss";
    private static final String c_FILE_NAME = "fileName";
    private static final String c_PASSCODE = "passcode";

	/**
	 * Flags added to the user-form XML. MyProfile tells the form whether it edits the caller's own
	 * profile, and SMTP tells it whether a mail server host is configured.
	 */
	private static final String c_IS_MY_PROFILE_TAG = "<MyProfile>",  // myprofile
			c_CLS_IS_MY_PROFILE_TAG = "</MyProfile>",
			c_SMTP_TAG = "<SMTP>",
			c_CLS_SMTP_TAG = "</SMTP>";

    /**
     * Action-type lists handed to getReflectionXmlString so the reflected XML carries the actions
     * of the screen being built. They are static and shared by every instance; the static block
     * fills them once at class load, and nothing in this class changes them afterwards.
     */
    private static List  <IUserActionType> userActionTypeList = new ArrayList<IUserActionType>();
    private static List  <IUserActionType> controlPanelActionTypeList = new ArrayList<IUserActionType>();
    private static List  <IUserActionType> remoteServersActionTypeList = new ArrayList<IUserActionType>();
    private static List  <IUserActionType> registrationInfoActionTypeList = new ArrayList<IUserActionType>();
    private static List  <IUserActionType> settingsActionTypeList = new ArrayList<IUserActionType>();
    private static List  <IUserActionType> fileSharingActionTypeList = new ArrayList<IUserActionType>();

    /**
     * Groups the action types by screen; each list is passed on in the order of these adds.
     */
    static
    {
        userActionTypeList.add(IUserActionType.VIEW_USERS);
        userActionTypeList.add(IUserActionType.CREATE_USER);
        userActionTypeList.add(IUserActionType.UPDATE_USER);
        userActionTypeList.add(IUserActionType.DELETE_USER);
        userActionTypeList.add(IUserActionType.UPDATE_MY_DETAILS);
        userActionTypeList.add(IUserActionType.UPDATE_MY_NOTIFICATION_SETTINGS);

        controlPanelActionTypeList.add(IUserActionType.RETRIEVE_TOOLKIT);
        controlPanelActionTypeList.add(IUserActionType.CHANGE_ONLINE_MODE);
        controlPanelActionTypeList.add(IUserActionType.RESET_VSE);
        
        // This list covers both the service-center tab and the VSE tab, so either screen receives
        // the actions of both.
        remoteServersActionTypeList.add(IUserActionType.VIEW_SC_REMOTE_SERVER_TAB);
        remoteServersActionTypeList.add(IUserActionType.CREATE_SC_REMOTE_SERVER);
        remoteServersActionTypeList.add(IUserActionType.UPDATE_SC_REMOTE_SERVER);
        remoteServersActionTypeList.add(IUserActionType.DELETE_SC_REMOTE_SERVER);
        remoteServersActionTypeList.add(IUserActionType.SHOW_PENDING_MESSAGES_SC_REMOTE_SERVER);
        remoteServersActionTypeList.add(IUserActionType.DELETE_PENDING_MESSAGES_SC_REMOTE_SERVER);

        remoteServersActionTypeList.add(IUserActionType.VIEW_VSE_REMOTE_SERVER_TAB);
        remoteServersActionTypeList.add(IUserActionType.CREATE_VSE_REMOTE_SERVER);
        remoteServersActionTypeList.add(IUserActionType.UPDATE_VSE_REMOTE_SERVER);
        remoteServersActionTypeList.add(IUserActionType.DELETE_VSE_REMOTE_SERVER);
        remoteServersActionTypeList.add(IUserActionType.UPLOAD_FILE_VSE_REMOTE_SERVER);
        
        registrationInfoActionTypeList.add(IUserActionType.VIEW_REGISTRATION_INFO);
        registrationInfoActionTypeList.add(IUserActionType.SAVE_REGISTRATION_INFO);
        registrationInfoActionTypeList.add(IUserActionType.EXPORT_REGISTRATION_INFO);
        registrationInfoActionTypeList.add(IUserActionType.SEND_REGISTRATION_INFO);
        
        settingsActionTypeList.add(IUserActionType.VIEW_ALL_SETTINGS);
        settingsActionTypeList.add(IUserActionType.UPDATE_ALL_SETTINGS);

        fileSharingActionTypeList.add(IUserActionType.VIEW_PUBLIC_FILE);
        fileSharingActionTypeList.add(IUserActionType.UPLOAD_PUBLIC_FILE);
        fileSharingActionTypeList.add(IUserActionType.DELETE_PUBLIC_FILE);
        fileSharingActionTypeList.add(IUserActionType.DOWNLOAD_PUBLIC_FILE);
        fileSharingActionTypeList.add(IUserActionType.VIEW_PRIVATE_FILE);
        fileSharingActionTypeList.add(IUserActionType.UPLOAD_PRIVATE_FILE);
        fileSharingActionTypeList.add(IUserActionType.DELETE_PRIVATE_FILE);
        fileSharingActionTypeList.add(IUserActionType.DOWNLOAD_PRIVATE_FILE);
        fileSharingActionTypeList.add(IUserActionType.FIND_PRIVATE_FILE);

    }
    
    /**
     * Resolves both facades when the object is built, so a factory failure surfaces as this
     * constructor's Exception rather than inside a later handler.
     */
    public ManagementRef() throws Exception
    {
    	_remoteServers = RemoteServerFacadeFactory.getRemoteServers();
    	_siteManager = SiteManagerFactory.getSiteManager();
    }
    
    /**
     * Creates a user after a CREATE_USER check. An invalid "UserEmail" produces a general failure
     * without calling addUser. On success the result page reopens the users list in the opener
     * window. On failure it points back at AddNewUser.html so the form can be filled in again.
     */
    public DispatchReply addNewUser(ReflectionInput input) {

		String loginName = (String) input._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.CREATE_USER);
		Message message=null;
		if (!checkPermissionMessage.is_success())
        {
            // A permission failure returns at once; nothing below runs, and the reply uses the
            // refresh target.
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_ADD_NEW_USER, c_FALSE_STRING, loginName, IUserActionType.CREATE_USER);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

		boolean isEmailValid=validateEmail((String)input._tableOfParam.get("UserEmail"));
		if(!isEmailValid){
			message = new Message(false, c_MSG_GENERAL, 
					new Object[] { "User Email format" });
		}
		else{
			message = _usersManager.addUser(input._tableOfParam);
		}
		if(message.is_success()){
			_dr.xmlReply =returnMessage(loginName, input._path, message, c_MANAGEMENT_REF_GET_USERS_LIST, c_RMTARGET_OPEN_IN_OPENER, null, c_HEADER_ADD_NEW_USER, c_FALSE_STRING);
		}else{
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_SITE_REF_GET_HTML, c_RMTARGET_CLOSE, c_HTML_NAME_ADD_NEW_USER,c_HEADER_ADD_NEW_USER, c_FALSE_STRING);
		}
		_dr.xslName = "ReturnMessage.xsl";
	   	return _dr;
    }
    
	/**
	 * This method add new remote vendor to the site.<br>
	 * In caller includes the new remote vendor params (ID, Name, Descriptions etc.)
	 * @param input
	 * @return DispatchReply
	 * @see #getAddRemoteServerSettings(ReflectionInput)
	 */
	public DispatchReply addRemoteServer(ReflectionInput input)
	{	
		// Requires CREATE_SC_REMOTE_SERVER. Both outcomes close the opener, and only success links
		// back to the service-center list. No xslName is set here; the reply comes from
		// emptyReturnMessageHtml.
		String loginName = (String)input._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.CREATE_SC_REMOTE_SERVER);
		if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_ADD_SERVICE_CENTER_SERVER, c_FALSE_STRING, loginName, IUserActionType.CREATE_SC_REMOTE_SERVER);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        // Must run before the add: it removes the numbered query-string parameters and inserts the
        // GetterQueryStrings list the facade reads, adding defaults when none were sent.
        replaceGetterQueryStringsByList(input._tableOfParam);

	    Message msg = _remoteServers.addNewRemoteServer(input._tableOfParam);
	    
	    if (msg.is_success()){
	      _dr.xmlReply = emptyReturnMessageHtml(loginName, true, msg, c_GET_REMOTE_SERVERS_LINK, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_ADD_SERVICE_CENTER_SERVER, c_EMPTY);
	    }
	    else {
	      _dr.xmlReply = emptyReturnMessageHtml(loginName, false, msg, c_EMPTY, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_ADD_SERVICE_CENTER_SERVER, c_EMPTY);
	    }
    	return _dr;
	}
	
	/**
	 * Adds a remote VSE after a CREATE_VSE_REMOTE_SERVER check. Success closes the opener and
	 * links to the remote servers list; failure uses the plain close target with no link.
	 */
	public DispatchReply addRemoteVSE(ReflectionInput input)
	{	
		String loginName = (String)input._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.CREATE_VSE_REMOTE_SERVER);
		if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_ADD_REMOTE_DESTINATIONS, c_FALSE_STRING, loginName, IUserActionType.CREATE_VSE_REMOTE_SERVER);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        // Added to the same table before the facade call, so addNewRemoteVSE receives this extra
        // "T" entry with the submitted fields.
        input._tableOfParam.put("T","Site");
        Message msg = _remoteServers.addNewRemoteVSE(input._tableOfParam);
        if (msg.is_success()){
          _dr.xmlReply = emptyReturnMessageHtml(loginName, true, msg, c_GET_REMOTE_SERVERS_LINK, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_ADD_REMOTE_DESTINATIONS, c_EMPTY);
        }
        else {
          _dr.xmlReply = emptyReturnMessageHtml(loginName, false, msg, c_EMPTY, c_RMTARGET_CLOSE, c_EMPTY, c_HEADER_ADD_REMOTE_DESTINATIONS, c_EMPTY);
        }
    	return _dr;
	}

	/**
	 * This method export the Site registration info to an attached file.
	 * @param input
	 * @return DispatchReply
	 */
	   public DispatchReply exportFromRemoteServer(ReflectionInput input)
	   {
		// Exports registration settings without unpacking RemoteVendorServerList, so the facade
		// sees the table as it was sent. A byte[] result becomes a binary reply and a File becomes
		// the zipped-file reply. Any other result type leaves _dr as it was. Errors become a
		// refresh-target message that names RemoteVendorServer1.
		ConfigurationParameters configParams = ConfigurationParameters.getInstance();
		String loginName = (String)input._tableOfParam.get("LoginName"),
		       friendlyName = configParams.getValue("FriendlyName");
		
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.EXPORT_REGISTRATION_INFO);
		if (!checkPermissionMessage.is_success())
		{
		    _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_EXPORT_REGISTRATION_SETTINGS, c_FALSE_STRING, loginName, IUserActionType.EXPORT_REGISTRATION_INFO);
		    _dr.xslName = "ReturnMessage.xsl";
		    return _dr;
		}
				
	    
		try{

		      Object ret = _siteManager.exportRegistrationSettings(input._tableOfParam);
		      
		      // The export header is set with a null name in both branches, before the bytes or
		      // the file are attached.
		      if(ret instanceof byte[]){
					_dr.responseHeader.setExportHeader(null);		      	
		      	_dr.setBinaryReply(true);
		      	_dr.setBinaryFile((byte[])ret);
		      }
		      else if(ret instanceof File){
					_dr.responseHeader.setExportHeader(null);		      	
		      	_dr.set_zippedFile((File)ret);		      	
		      }
			
		}
		catch (UnknownHostException unknownHostException) {
		      // The unknown-host case names the site's friendly name and the vendor in
		      // "RemoteVendorServer1"; the general case names only the vendor.
		      Message message = new Message(false, c_MSG_ADM_EXPORT_FAILED_NO_VENDOR, new Object[] { friendlyName,
			  input._tableOfParam.get("RemoteVendorServer1").toString() });
		      Logger.ERROR(message.getText(), unknownHostException);
		      _dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_EXPORT_REGISTRATION_SETTINGS, c_FALSE_STRING);
		      _dr.xslName = "ReturnMessage.xsl";
		}
		catch (Exception e) {
		      Message message = new Message(false, c_MSG_ADM_EXPORT_REGISTRATION_SETTINGS_FAILED, new Object[] { input._tableOfParam.get(
			  "RemoteVendorServer1").toString() });
		      Logger.ERROR(message.getText(), e);
		      _dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_EXPORT_REGISTRATION_SETTINGS, c_FALSE_STRING);
		      _dr.xslName = "ReturnMessage.xsl";
		}
		return _dr;
	}
	
	/**
	 * Performs the same export as exportFromRemoteServer, with two differences. It first takes
	 * "RemoteVendorServerList" out of the table and hands its value to putParametersListInHash
	 * with "_". Its failure messages also use the close target instead of refresh.
	 */
	public DispatchReply exportRegistrationSettings(ReflectionInput input)
	{			
	    ConfigurationParameters configParams = ConfigurationParameters.getInstance();
		String loginName = (String)input._tableOfParam.get("LoginName"),
		       friendlyName = configParams.getValue("FriendlyName");

		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.EXPORT_REGISTRATION_INFO);
		if (!checkPermissionMessage.is_success())
		{
		    _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_EXPORT_REGISTRATION_SETTINGS, c_FALSE_STRING, loginName, IUserActionType.EXPORT_REGISTRATION_INFO);
		    _dr.xslName = "ReturnMessage.xsl";
		    return _dr;
		}
				
		// remove() is used rather than get(), so the facade never sees the raw list parameter,
		// only what putParametersListInHash puts back.
		putParametersListInHash(c_UNDERLINE, (String)input._tableOfParam.remove(c_REMOTE_VENDOR_SERVER_LIST), input._tableOfParam);
		
		try{
		      Object msg = _siteManager.exportRegistrationSettings(input._tableOfParam);
		      if(msg instanceof byte[]){
					_dr.responseHeader.setExportHeader(null);		      	
		      	_dr.setBinaryReply(true);
		      	_dr.setBinaryFile((byte[])msg);
		      }
		      else if(msg instanceof File){
					_dr.responseHeader.setExportHeader(null);		      	
		      	_dr.set_zippedFile((File)msg);		      	
		      }
			
		}
		catch (UnknownHostException unknownHostException) {
		      Message message = new Message(false, c_MSG_ADM_EXPORT_FAILED_NO_VENDOR, new Object[] { friendlyName,
			  input._tableOfParam.get("RemoteVendorServer1").toString() });
		      Logger.ERROR(message.getText(), unknownHostException);
		      _dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_CLOSE, c_EMPTY, c_HEADER_EXPORT_REGISTRATION_SETTINGS, c_FALSE_STRING);
		      _dr.xslName = "ReturnMessage.xsl";
		}
		catch (Exception e) {
		      Message message = new Message(false, c_MSG_ADM_EXPORT_REGISTRATION_SETTINGS_FAILED, new Object[] { input._tableOfParam.get(
			  "RemoteVendorServer1").toString() });
		      Logger.ERROR(message.getText(), e);
		      _dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_CLOSE, c_EMPTY, c_HEADER_EXPORT_REGISTRATION_SETTINGS, c_FALSE_STRING);
		      _dr.xslName = "ReturnMessage.xsl";
		}
		return _dr;
	}
	
	/**
	 * Get a new empty remote server properties representing the file we will use
	 * for defining the new site.
	 * @param input
	 * @return {@link DispatchReply}
	 */
	public DispatchReply getAddRemoteServerSettings(ReflectionInput input)
	{
		// No permission check here. The Master flag is true only when no master vendor ID is set,
		// so the form offers the first server added as the master; after that it is false.
		String loginName = (String)input._tableOfParam.get("LoginName");
		String xmlString;
		if (_remoteServers.getMasterVendorID() == null) 
			xmlString = c_REMOTE_VENDOR_TAG + c_IS_MASTER_TAG + c_TRUE_STRING + c_CLS_IS_MASTER_TAG + c_CLS_REMOTE_VENDOR_TAG;
		else
			xmlString = c_REMOTE_VENDOR_TAG + c_IS_MASTER_TAG + c_FALSE_STRING + c_CLS_IS_MASTER_TAG + c_CLS_REMOTE_VENDOR_TAG;
		 _dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString), loginName, remoteServersActionTypeList);
		 _dr.xslName = c_XSL_FOR_ADD_REMOTE_SETTINGS_FILE;
		 return _dr;
	}
	/**
	 * Always sends Master=false, so the VSE form never offers the master choice.
	 */
	public DispatchReply getAddRemoteVSE(ReflectionInput input)
	{
		String loginName = (String)input._tableOfParam.get("LoginName");
		String xmlString = c_REMOTE_VENDOR_TAG + c_IS_MASTER_TAG + c_FALSE_STRING + c_CLS_IS_MASTER_TAG + c_CLS_REMOTE_VENDOR_TAG;
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString), loginName, remoteServersActionTypeList);
		_dr.xslName = c_XSL_FOR_ADD_REMOTE_VSE;
		return _dr;
	}

    /**
     * This method return a list of all the Remote Entities exist in the configuration.<br>
     * It fills in the xml file with the xml serialization of {@link RemoteServerEntity} instances.
     * If no entities are defined an appropriate message is displayed.
     * The method performs all the needed checks before making the XML.
     * 
     * @param input            The caller provided a name of an xml file to be filled.
     * @return                 The list or an appropriate message on failure.
     */
    public DispatchReply getServiceCenters(ReflectionInput input)
    {
        // Requires VIEW_SC_REMOTE_SERVER_TAB. A null list from the facade is replaced by an
        // empty-list wrapper holding the localized c_MSG_RMT_NONE message, built with the success
        // flag set, so the page renders a notice instead of a table.
        String xmlReply,
               loginName = (String)input._tableOfParam.get("LoginName");
        String localeId = getLocaleId(loginName);

		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_SC_REMOTE_SERVER_TAB);
		if (!checkPermissionMessage.is_success())
		{
		    _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_VIEW_REMOTE_SERVER, c_FALSE_STRING, loginName, IUserActionType.VIEW_SC_REMOTE_SERVER_TAB);
		    _dr.xslName = "ReturnMessage.xsl";
		    return _dr;
		}
		
    	
    	xmlReply = _remoteServers.getServiceCenterList();
    	if (xmlReply == null)
    	{
            Message retMsg = new Message(true, c_MSG_RMT_NONE, null);
    		SmartString emptyListMessageSmartString = emptyListMessage(c_REMOTE_VENDOR_SERVER_LIST, retMsg.toXmlForUI(localeId));
  		    _dr.xmlReply = _oRefTrans.getReflectionXmlString(emptyListMessageSmartString, (String)input._tableOfParam.get("LoginName"), remoteServersActionTypeList);
    	}
    	else
    	    _dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlReply), (String)input._tableOfParam.get("LoginName"), remoteServersActionTypeList);
    	                                        				    
    	_dr.xslName = c_XSL_FOR_REMOTE_SC;
    	 
    	return _dr;
    }
    
  /**
   * This method return a list of Remote VSEs.
   * 
   * @param input 
   */
  public DispatchReply getRemoteVSEs(ReflectionInput input)
  {
	  // Requires VIEW_VSE_REMOTE_SERVER_TAB. With a non-null list, the reply carries the VSE XML
	  // followed by FileTransferMaxSize and UploadFileMaxSize in kilobytes. With a null list the
	  // builder is dropped and the same empty-list wrapper as in getServiceCenters is sent,
	  // without the size limits.
	  String loginName = (String) input._tableOfParam.get("LoginName"),
		  xmlReply, localeId;
	  localeId = getLocaleId(loginName);

	  Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_VSE_REMOTE_SERVER_TAB);
	  if (!checkPermissionMessage.is_success())
	  {
		  _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_VIEW_REMOTE_VSES, c_FALSE_STRING, loginName, IUserActionType.VIEW_VSE_REMOTE_SERVER_TAB);
		  _dr.xslName = "ReturnMessage.xsl";
		  return _dr;
	  }
	  XMLBuilder xmlBuilder = new XMLBuilder();
	  xmlReply = _remoteServers.getRemoteVSEList();
	  xmlBuilder.addNode(xmlReply);
	  xmlBuilder.addElement(c_FILE_TRANSFER_MAX_SIZE, String.valueOf(ConfigurationParameters.getInstance().getTransferFileMaxFileSizeKb()));
	  xmlBuilder.addElement(c_UPLOAD_FILE_MAX_SIZE, String.valueOf(ConfigurationParameters.getInstance().getUploadFileMaxSizeInKb()));
	  if (xmlReply == null)
	  {
		  Message retMsg = new Message(true, c_MSG_RMT_NONE, null);
		  SmartString emptyListMessageSmartString = emptyListMessage(c_REMOTE_VENDOR_SERVER_LIST, retMsg.toXmlForUI(localeId));
		  _dr.xmlReply = _oRefTrans.getReflectionXmlString(emptyListMessageSmartString, (String) input._tableOfParam.get("LoginName"), remoteServersActionTypeList);
	  }
	  else
		  _dr.xmlReply = _oRefTrans.getReflectionXmlString(xmlBuilder.toSmartString(), (String) input._tableOfParam.get("LoginName"), remoteServersActionTypeList);

	  _dr.xslName = c_XSL_FOR_REMOTE_VSE;
	  return _dr;
  }
    
   /**
	* This method get remote service center details -<br>
	*  RemoteServerEntity object converted to UI readable xml
	* @param input - contains the id of the requested remote server
	* @return DispatchReply
	*/
	public DispatchReply getRemoteServerDetails(ReflectionInput input)
	{
		// Returns one remote server's XML for the ID in "RemoteServerID", checked under
		// VIEW_VSE_REMOTE_SERVER_TAB. On success the reply holds status 0 and the entity's XML.
		// When the facade throws UnknownHostException it holds -1 and only the not-found message.
		// No xslName is set here.
		String loginName = (String) input._tableOfParam.get("LoginName");
		String  localeId;
		localeId = getLocaleId(loginName);
		String serverID = (String)input._tableOfParam.get("RemoteServerID");
        
        RemoteServerEntity remoteServerEntity = null;
        Message msg = null;
        
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_VSE_REMOTE_SERVER_TAB);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_VIEW_REMOTE_VSES, c_FALSE_STRING, loginName, IUserActionType.VIEW_VSE_REMOTE_SERVER_TAB);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
			
		try
		{
		    // The entity is serialized with toXML(false), the same form getRemoteServerMaster
		    // uses.
		    remoteServerEntity = _remoteServers.getRemoteServerEntity(serverID);
			msg = new Message(true, c_MSG_RMT_RETRIEVED_SUCCESSFULLY, null);
			_dr.xmlReply = ZenmerenTools.createExternalXML(0, msg.toXml(localeId), remoteServerEntity.toXML(false));
		}
		catch (UnknownHostException e){
			Logger.ERROR("Remote Server id: " + serverID + " was not found", e);
			msg=new Message(false, c_MSG_RMT_REMOTE_NOT_FOUND, new Object[] {serverID});
			_dr.xmlReply = ZenmerenTools.createExternalXML(-1, msg.toXml(localeId),null);
		}
			
		return _dr;
	} 
    
    /**
	* This method get remote servers tab - remote vendors list and
	* license flag
	*/
    public DispatchReply getRemoteServersTab(ReflectionInput input)
    {
		// No permission check. Sends two flags from a freshly fetched SiteManager, for example
		// "<LiteVSE>false</LiteVSE><IsFileTransferLicensed>true</IsFileTransferLicensed>", for the
		// tab stylesheet.
		StringBuilder body = new StringBuilder();
		SiteManager manager = SiteManagerFactory.getSiteManager();
		
		body.append("<LiteVSE>").append(manager.isLiteVSE()).append("</LiteVSE>");
		body.append("<IsFileTransferLicensed>").append(manager.isFileTransferEnabled()).append("</IsFileTransferLicensed>");
		
		_dr.xmlReply =
			_oRefTrans.getReflectionXmlString(
				new SmartString(body.toString()),
				(String) input._tableOfParam.get("LoginName"),
				remoteServersActionTypeList);
		_dr.xslName = c_XSL_FOR_REMOTE_SERVERS_TAB;
    	return _dr;
    }
   
    /**
     * This method returns the settings (as xml) of the requested remote server.<br>
     * An appropriate message is displayed when the remote server is not found.
     * @param input
     */
    public DispatchReply getRemoteServerSettings(ReflectionInput input)
    {
    	// No permission check. The facade finds the server from the table and signals an unknown
    	// ID with UnknownHostException. The not-found message then quotes the "ID" parameter and
    	// links back to the service-center list in the opener.
    	String loginName = (String)input._tableOfParam.get("LoginName");
        String returnMsg=null;

        try{
        	returnMsg = _remoteServers.getRemoteServerAsXml(input._tableOfParam);    	
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(returnMsg), loginName, remoteServersActionTypeList);                                            				    
			_dr.xslName = c_XSL_FOR_REMOTE_SC_SETTING;
        }catch (UnknownHostException e){
        	String serverId = (String)input._tableOfParam.get("ID");
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(false, c_MSG_RMT_REMOTE_NOT_FOUND,new Object[]{serverId}), c_GET_REMOTE_SERVERS_LINK, c_RMTARGET_OPEN_IN_OPENER, c_EMPTY, c_HEADER_REMOTE_VENDOR_SERVER, input._urlPrefix);
        }
    	
    	 
    	return _dr;
    }
    
    /**
     * Only supplies the upload size limit, in kilobytes, to the script-upload dialog, with the
     * control-panel action list.
     */
    public DispatchReply getUploadScriptFileDialog(ReflectionInput input)
    {
		XMLBuilder data = new XMLBuilder();
		data.addElement(c_UPLOAD_FILE_MAX_SIZE, "" + ConfigurationParameters.getInstance().getUploadFileMaxSizeInKb());
        _dr.xmlReply = _oRefTrans.getReflectionXmlString(data.toSmartString(),(String)input._tableOfParam.get("LoginName"), controlPanelActionTypeList);
        _dr.xslName = c_XSL_FOR_SCRIPT_FILES_UPLOAD;
        return _dr;
    }
    
    /**
     * Uploads a script file according to the parameters in the input.
     * @param input the reflectionInput passed to the method
     * @return my dispatchreply
     */
    public DispatchReply uploadScriptFile(ReflectionInput input) {
		// Moves an uploaded script into the configured script directory under its submitted name
		// and replies with JSON such as {"fileName":"run.sh","status":"DONE"}. The steps run in
		// order: a size error flagged by the upload layer aborts first, then the name is checked,
		// the directory is created and the temp file is moved. A SiteException replies with its
		// own message; any other exception replies with a general upload failure.
		Hashtable params = input._tableOfParam;
		String loginName = (String)params.get("LoginName");
		String fileName = (String) params.get(c_NAME);
		try {
			// The upload layer reports an oversize file through "FileUploadSizeError" and
			// "FileUploadSizeInKb". The error code becomes the message ID, with the name, size and
			// limit as its parameters.
			String uploadErrorCode = (String)params.get("FileUploadSizeError");
			if (uploadErrorCode != null) {
				String maxAllowedSize = Long.toString(ConfigurationParameters.getInstance().
										getUploadFileMaxSizeInKb());
				Long fileSize = (Long)params.get("FileUploadSizeInKb");
					Message msg = new Message(
										false, uploadErrorCode, 
										new Object[] {fileName, fileSize, maxAllowedSize});
					throw new SiteException("Max allowed size exceeded:" + fileSize + '>' + maxAllowedSize, msg);
			}
			String scriptFilesDir = ConfigurationParameters.getInstance().getScriptFilesDir(); 
			TempFile uploadedFile = (TempFile) params.get("file"); 
			// Checked before the target path is built. A name with a separator, or "." or "..", is
			// rejected here and ends in the general failure reply.
			if (!isPlainFileName(fileName)) {
				throw new IllegalArgumentException("Invalid script file name: " + fileName);
			}
			String target = scriptFilesDir + File.separator + fileName; 
			HandleFiles.createDir(scriptFilesDir);
			// A false result from moveFile is turned into an exception so the catch block sends
			// the general failure reply.
			if (!HandleFiles.moveFile(uploadedFile.getAbsolutePath(), target)) {
				throw new RuntimeException("Move file failed");
			}
			Map<String, String> result = new HashMap<String, String>(1);
			result.put(c_FILE_NAME, fileName);
			result.put("status", "DONE");
			JSONObject jsonObject = new JSONObject(result);
			// The JSON goes out as a UTF-8 byte body labelled text/html, not through an XSL.
			_dr.binaryReply = true;
			_dr.binaryFile = StringUtils.fromUTFString(jsonObject.toString());
			_dr.responseHeader.setContentType("text/html; charset=utf-8");
            
			Logger.LOG("Upload script file(s) succeeded. " + 
					"File name:" + fileName);
		} catch(SiteException se) {
			Logger.ERROR("Upload script file(s) failed. File name:" + 
					fileName, se);
			prepareResponseMessage(loginName, se.getSiteMessage(), "UploadScriptFiles", false);
		} catch(Exception e) {
			Logger.ERROR("Upload script file(s) failed. File name:" + 
					fileName, e);
			prepareResponseMessage(loginName, new Message(false, c_MSG_GENERAL, 
					new Object[] { "upload file: " + fileName }), "UploadScriptFiles", false);
		}
		return _dr;
    }
    
    /**
     * Accepts only a bare file name. It must be non-empty, not "." or "..", contain no forward or
     * back slash, and stay unchanged by File.getName, which strips any directory part the platform
     * recognizes. For example, "run.sh" passes, while "../run.sh" and "a\\b" fail.
     */
    private static boolean isPlainFileName(String fileName) {
    	if (fileName == null) {
    		return true;
    	}
    	return !fileName.isEmpty() && !fileName.equals(".") && !fileName.equals("..")
    			&& fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
    			&& new File(fileName).getName().equals(fileName);
    }
    
    /**
     * Twin of getRemoteServerSettings that renders the VSE settings stylesheet. It also has no
     * permission check and the same not-found handling.
     */
    public DispatchReply getRemoteVSESettings(ReflectionInput input)
    {
    	String loginName = (String)input._tableOfParam.get("LoginName");
        String returnMsg=null;
        
        try{
        	returnMsg = _remoteServers.getRemoteServerAsXml(input._tableOfParam);    	
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(returnMsg), loginName, remoteServersActionTypeList);                                            				    
			_dr.xslName = c_XSL_FOR_REMOTE_VSE_SETTING;
        }catch (UnknownHostException e){
        	String serverId = (String)input._tableOfParam.get("ID");
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(false, c_MSG_RMT_REMOTE_NOT_FOUND,new Object[]{serverId}), c_GET_REMOTE_SERVERS_LINK, c_RMTARGET_OPEN_IN_OPENER, c_EMPTY, c_HEADER_REMOTE_VENDOR_SERVER, input._urlPrefix);
        }
    	
    	 
    	return _dr;
    }
    
    
	/**
	 * Get the whole site users information. This method get from Site only user information.
	 */
	public DispatchReply getUsersList(ReflectionInput input)
	{
		// Requires VIEW_USERS; sends the users manager's list XML with the user action list.
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_USERS);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_VIEW_USERS_LIST, c_FALSE_STRING, loginName,IUserActionType.VIEW_USERS);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        
		 _dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(_usersManager.getUsersList()), (String)input._tableOfParam.get("LoginName"), userActionTypeList);
		 _dr.xslName = c_XSL_FOR_USERS_LIST;
		return _dr;
	}
		
	/**
	 * Load user information.
	 */
	public DispatchReply loadAddNewUser(ReflectionInput input)
	{
		// No permission check. Builds the empty add-user form from MyProfile=false, an UpdateUser
		// element holding getIsLiteVSE's text, the user types the caller may assign, the SMTP flag
		// and the locales. SMTP is false when the mail host is null or empty, and true otherwise.
		String mailServerHostName= ConfigurationParameters.getInstance().getMailServerHost();
		boolean hasSMTPMailServer = true;

		if (mailServerHostName == null || mailServerHostName.isEmpty()) {
			hasSMTPMailServer = false;
		}
		StringBuffer xmlString =new StringBuffer();
		xmlString.append(c_IS_MY_PROFILE_TAG).append(false).append(c_CLS_IS_MY_PROFILE_TAG);
  		xmlString.append(c_UPDATE_USER_TAG).append(getIsLiteVSE()).append(c_CLS_UPDATE_USER_TAG);
  		String userId = (String)input._tableOfParam.get("LoginName");        
  		xmlString.append(UsersManagerFactory.getUsersManager().getUserTypesXMLAvailableForUser(userId));
		xmlString.append(c_SMTP_TAG).append(hasSMTPMailServer).append(c_CLS_SMTP_TAG);
		xmlString.append(UsersManagerFactory.getUsersManager().getLocalesXml());

  		SmartString smartStringResult = new SmartString(xmlString.toString());  
        
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(smartStringResult, (String)input._tableOfParam.get("LoginName"), userActionTypeList);
		_dr.xslName = c_XSL_FOR_UPDATE_USER;
		return _dr;
	}

	public DispatchReply loadAdvancedSiteServer(ReflectionInput input)
	{
		// Requires VIEW_ALL_SETTINGS. Sums the SNMP and syslog buffer sizes, formats the master's
		// dynamic timeout, and adds the site manager's flags and XML into a SiteStatus document.
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_ALL_SETTINGS);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_VIEW_ADVANCED_SETTINGS, c_FALSE_STRING, loginName, IUserActionType.VIEW_ALL_SETTINGS);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
                       
        long snsize = 0;
        long sysize = 0;        
        // Each gateway reports its sizes per buffer. A missing gateway is replaced by an empty
        // table, so its total stays 0. A value that is not a Long fails the cast, is logged and is
        // left out of the sum.
        Hashtable bufferSizes = null;
        SnmpEventGateway snmpGate = SnmpEventGatewayFactory.getSnmpEventsGateWay();
        if (snmpGate != null) 
			{
            bufferSizes = snmpGate.getBufferSizes();
			}
        else 
			{
            bufferSizes = new Hashtable(1);
			}
        Iterator sizes = bufferSizes.values().iterator();        
        while (sizes.hasNext()) 
			{
			try
				{
                Long size = (Long) sizes.next();
                snsize = snsize + size.longValue();
            	}
			catch(Exception e)
				{
				Logger.ERROR("",e);
            	}
        	}
                
        SyslogGateway syslogGate = SyslogGatewayFactory.getSyslogGateWay();
        if (syslogGate != null) {
            bufferSizes = syslogGate.getBufferSizes();
        } else {
            bufferSizes = new Hashtable(1);
        }
        sizes = bufferSizes.values().iterator();
        while (sizes.hasNext()) 
			{
			try
				{
                Long size = (Long ) sizes.next();
                sysize = sysize + size.longValue();
            	}
			catch(Exception e)
				{
				Logger.ERROR("",e);
            	}
        	}
        // The dynamic timeout is in milliseconds and is split into whole minutes and leftover
        // seconds. 125000 gives 2 and 5, shown as "2min 5sec"; 60000 gives "1min "; 30000 gives
        // "30sec". With no master, or a timeout under one second, DynamicHBTO is empty.
        RemoteServerEntity master = null;
		StringBuilder dynTOStr = new StringBuilder();
		master = _remoteServers.getMasterServieCenter();
		long dynTOMin = 0;
		long dynTOSec = 0;
		if (master != null)
			{
			dynTOMin = master.get_dynamicTimeout()/60000;
			dynTOSec = master.get_dynamicTimeout()%60000/1000;
		    }
		// if minutes is greater than 0 then show minutes else skip minutes.
		if(dynTOMin > 0)
			dynTOStr = dynTOStr.append(String.valueOf(dynTOMin) + "min ");
		if(dynTOSec != 0)
			dynTOStr.append(String.valueOf(dynTOSec) + "sec");
		XMLBuilder xmlBuilder = new XMLBuilder();
		xmlBuilder.createDoc("SiteStatus", null);
		xmlBuilder.addElement("DynamicHBTO", dynTOStr.toString());
		xmlBuilder.addElement("ProActive", String.valueOf(_siteManager.getProActive()));
		xmlBuilder.addElement("ManagementAddOns", String.valueOf(_siteManager.getManagementAddOns()));
		xmlBuilder.addNode(_siteManager.toStringXML());
		xmlBuilder.addElement("SnmpEventsBuffer", String.valueOf(snsize));
		xmlBuilder.addElement("SyslogBuffer", String.valueOf(sysize));
		xmlBuilder.addElement("LiteVSE", Boolean.valueOf(_siteManager.isLiteVSE()).toString());
		xmlBuilder.addElement("ToolkitAutoPollingEnabled", Boolean.valueOf(ConfigurationParameters.getInstance().isToolkitAutoPollingEnabled()).toString());
		xmlBuilder.closeDoc();
         
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(xmlBuilder.toSmartString(), loginName, settingsActionTypeList);
		_dr.xslName = c_XSL_FOR_SITE_ADVANCED_PROPERTIES;
		return _dr;
	}

	public DispatchReply loadExportRegistrationSettings(ReflectionInput input)
	{		
		// No permission check. With at least one service center, the export list page is shown.
		// With none, a c_MSG_RMT_NONE failure links back to the registration page, and no xslName
		// is set in that branch.
		String loginName = (String)input._tableOfParam.get("LoginName");              
		//Get the service centers
		List<RemoteServerEntity>SCs = _remoteServers.getAllServiceCenters();		

		if (SCs.size() > 0)
		{			
			 _dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(_remoteServers.getServiceCenterList()), loginName, registrationInfoActionTypeList);
			_dr.xslName = c_XSL_FOR_EXPORT_LIST;
		}
		else
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(false, c_MSG_RMT_NONE,null), c_MANAGEMENT_REF_LOAD_SITE_SERVER, c_RMTARGET_OPEN_IN_OPENER, c_EMPTY, c_HEADER_EXPORT_REGISTRATION_SETTINGS, input._urlPrefix);
		return _dr;
	}
	
    /**
     * Lets the caller edit their own record through the normal edit path by copying "LoginName"
     * into "UserName"; loadUpdateUser still requires VIEW_USERS.
     */
    public DispatchReply loadOperatorSettings(ReflectionInput input){
    	input._tableOfParam.put(c_USER_NAME, (String)input._tableOfParam.get("LoginName"));
    	return loadUpdateUser(input);
    }
    
	/**
	 * Load site server details.
	 */
	public DispatchReply loadSiteServer(ReflectionInput input)
	{
		// Requires VIEW_REGISTRATION_INFO; sends the site manager's XML with the registration
		// action list.
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_REGISTRATION_INFO);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_VIEW_REGISTRATION_INFO, c_FALSE_STRING, loginName, IUserActionType.VIEW_REGISTRATION_INFO);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        
		SmartString regInfo = new SmartString(_siteManager.toStringXML());
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(regInfo, loginName, registrationInfoActionTypeList);
		_dr.xslName = c_XSL_FOR_SITE_PROPERTIES;
		return _dr;
	}	
		
	/**
	 * Load user information.
	 */
	public DispatchReply loadUpdateUser(ReflectionInput input)
	{
	    // Requires VIEW_USERS. The user to edit comes from "UserName", and the form is marked as
	    // not being the caller's own profile.
	    String loginName = (String)input._tableOfParam.get("LoginName");
	
        Message checkPermission = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_USERS);
        if (!checkPermission.is_success())
        {
		    _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermission, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_EDIT_USER, c_FALSE_STRING, loginName, IUserActionType.VIEW_USERS);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

	    return loadUser(input, (String)input._tableOfParam.get(c_USER_NAME), loginName, false);
	}

    /**
     * Requires VIEW_MY_PROFILE_AND_NOTIFICATION_SETTINGS and always loads the caller's own record,
     * so no "UserName" parameter is read.
     */
    public DispatchReply loadMyProfile(ReflectionInput input)
    {
        String loginName = (String)input._tableOfParam.get("LoginName");
    
        Message checkPermission = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_MY_PROFILE_AND_NOTIFICATION_SETTINGS);
        if (!checkPermission.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermission, c_EMPTY, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_UPDATE_MY_PROFILE, c_FALSE_STRING, loginName, IUserActionType.VIEW_USERS);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
    
        return loadUser(input, loginName, loginName, true);
    }

    /**
     * Builds the edit-user form for username. checkIfMessage decides whether the returned text is
     * user XML to show or a failure. IsSelf is true when the caller edits their own record. On
     * failure, the profile path sends the caller back to the main page and the admin path back to
     * the users list.
     */
    private DispatchReply loadUser(ReflectionInput input, String username, String loginName, boolean isMyProfile)
    {
        String mailServerHostName= ConfigurationParameters.getInstance().getMailServerHost();
        boolean hasSMTPMailServer = true;
        if (mailServerHostName == null || mailServerHostName.isEmpty()) {
            hasSMTPMailServer = false;
        }
        StringBuffer	xmlString = null;
        Message message=null;
        String userString=null;
        try{
            // getUserMessage either returns text or throws. On a throw, userString stays null and
            // the SiteException's flag, ID and parameters are kept as the failure message.
            userString =_usersManager.getUserMessage(username);
        }catch(SiteException e){
            message = new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
        }
        if(checkIfMessage(userString)==false){
            xmlString =new StringBuffer();
            xmlString.append(userString);
            xmlString.append(c_IS_SELF_TAG);
            if(loginName.equals(username)){
                xmlString.append(c_TRUE_STRING);
            }else{
                xmlString.append(c_FALSE_STRING);
            }
            xmlString.append(c_CLS_IS_SELF_TAG);
            xmlString.append(getIsLiteVSE());
            xmlString.append(c_IS_MY_PROFILE_TAG).append(isMyProfile).append(c_CLS_IS_MY_PROFILE_TAG);
            xmlString.append(UsersManagerFactory.getUsersManager().getUserTypesXMLAvailableForUser(loginName));
            xmlString.append(c_SMTP_TAG).append(hasSMTPMailServer).append(c_CLS_SMTP_TAG);
			xmlString.append(UsersManagerFactory.getUsersManager().getLocalesXml());
			
            _dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString.toString()), loginName, userActionTypeList);
            _dr.xslName = c_XSL_FOR_UPDATE_USER;
        }
        else{
            if (isMyProfile)
                _dr.xmlReply = emptyReturnMessageHtml(loginName, false, message, "SiteRef_index?src=SiteRef_Main", c_RMTARGET_CLOSE_OPENER, null, "ErrorRetrievingPage", null);
            else
                _dr.xmlReply = emptyReturnMessageHtml(loginName, false, message, c_MANAGEMENT_REF_GET_USERS_LIST, c_RMTARGET_OPEN_IN_OPENER, c_EMPTY, c_HEADER_EDIT_USER, input._urlPrefix);
        }
        return _dr;
    }
    
	
	/**
	 * Requires DELETE_SC_REMOTE_SERVER. removeRemoteVSE makes the same deleteRemoteEntity call;
	 * only the permission and header differ. Success and failure both refresh.
	 */
	public DispatchReply removeRemoteServer(ReflectionInput input)
	{
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.DELETE_SC_REMOTE_SERVER);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_DELETE_SERVICE_CENTER_SERVER, c_FALSE_STRING, loginName, IUserActionType.DELETE_SC_REMOTE_SERVER);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        
		 Message remoteServerMessage = _remoteServers.deleteRemoteEntity(input._tableOfParam);
		_dr.xmlReply = returnMessage(loginName, input._path, remoteServerMessage, c_EMPTY, c_RMTARGET_REFRESH, null, c_HEADER_DELETE_SERVICE_CENTER_SERVER, c_FALSE_STRING);
		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}
	
	/**
	 * VSE counterpart of removeRemoteServer, under DELETE_VSE_REMOTE_SERVER.
	 */
	public DispatchReply removeRemoteVSE(ReflectionInput input)
	{
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.DELETE_VSE_REMOTE_SERVER);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_DELETE_REMOTE_VSE, c_FALSE_STRING, loginName, IUserActionType.DELETE_VSE_REMOTE_SERVER);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

		Message remoteVSEMessage = _remoteServers.deleteRemoteEntity(input._tableOfParam);
		_dr.xmlReply = returnMessage(loginName, input._path, remoteVSEMessage, c_EMPTY, c_RMTARGET_REFRESH, null, c_HEADER_DELETE_REMOTE_VSE, c_FALSE_STRING);
		_dr.xslName = "ReturnMessage.xsl";
    	return _dr;
	}

	/**
	 * Replies with a single-quoted JSON-like body, for example {'status':0,'msg':'...'}, where
	 * status is 0 on success and -1 otherwise. The msg text is localized for the caller.
	 */
	public DispatchReply uploadFileToSourceFolder(ReflectionInput input) {
		String loginName = (String)input._tableOfParam.get("LoginName");    
		String localeId = getLocaleId(loginName);
		_dr.binaryReply = true;
	     StringBuilder  builder = new StringBuilder();
		 Message msg = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPLOAD_FILE_VSE_REMOTE_SERVER);
	     if (msg.is_success())
	     {
	        // The upload runs only when the permission is granted, and the facade's message then
	        // replaces the permission message. Otherwise the permission failure text becomes the
	        // reply.
	        msg = _remoteServers.uploadFileToSourceFolder(input._tableOfParam);
	     }
	     int status = (msg.is_success() ? 0 : -1);
	     String uiMsg = msg.getTextUI(localeId,true);
	     builder.append("{'status':").append(status).append(",'msg':'").append(uiMsg).append("'}");
		 _dr.binaryFile = StringUtils.fromUTFString(builder.toString());
		 _dr.responseHeader.setContentType("text/html; charset=utf-8");
		 return _dr;
	}
	
	
	/**
	 * Requires DELETE_USER. Both outcomes build the same refresh reply; only the message differs.
	 */
	public DispatchReply removeUser(ReflectionInput input)
	{
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.DELETE_USER);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_DELETE_USER, c_FALSE_STRING, loginName, IUserActionType.DELETE_USER);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

		Message message = _usersManager.removeUser(input._tableOfParam);
		if(message.is_success()){
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_REFRESH,  null,c_HEADER_DELETE_USER, c_FALSE_STRING);
		}else{
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_REFRESH, null, c_HEADER_DELETE_USER, c_FALSE_STRING);
		}
		
		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}
	
	/**
	 * Requires SEND_REGISTRATION_INFO. Success refreshes the page; failure closes the dialog.
	 */
	public DispatchReply sendToSupport(ReflectionInput input)
	{			
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.SEND_REGISTRATION_INFO);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_SEND_TO_SUPPORT, c_FALSE_STRING, loginName, IUserActionType.SEND_REGISTRATION_INFO);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

		Message message= _siteManager.sendRegistrationSettings();
		if (message.is_success()) {
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_REFRESH, null, c_HEADER_SEND_TO_SUPPORT, c_FALSE_STRING);
		} else {
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_CLOSE, null, c_HEADER_SEND_TO_SUPPORT, c_FALSE_STRING);
		}
		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}
	
	/**
	 * Requires UPDATE_SC_REMOTE_SERVER, the same right as editing a service center. The result
	 * links back to the service-center list.
	 */
	public DispatchReply setMaster(ReflectionInput input)
	{
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_SC_REMOTE_SERVER);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_SET_MASTER_VENDOR_SERVER, c_FALSE_STRING, loginName, IUserActionType.UPDATE_SC_REMOTE_SERVER);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

		Message msg= _remoteServers.setMaster(input._tableOfParam);
	    _dr.xmlReply = returnMessage(loginName, input._path, msg, c_GET_REMOTE_SERVERS_LINK, c_RMTARGET_REFRESH, null, c_HEADER_SET_MASTER_VENDOR_SERVER, c_FALSE_STRING);
		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}
	
	/**
	 * update the state of AutoProxy 
	 * @param input, contains AutoProxy status
	 * @return {@link DispatchReply}
	 */
	public DispatchReply updateAutoProxySetting(ReflectionInput input){
		// No permission check and no stylesheet: the string from setAutoProxySetting becomes the
		// reply as it is.
		String rez = _siteManager.setAutoProxySetting(input._tableOfParam);
		_dr.xmlReply = new SmartString(rez);
		return _dr;
	}
	
	/**
	 * update the advanced settings
	 * @param input
	 */
	public DispatchReply updateAdvancedSiteServer(ReflectionInput input)
		{
		// Requires UPDATE_ALL_SETTINGS. Saves the advanced properties first, then pings the
		// vendors over HTTP and/or the secured channel, as the two flags ask. Ping errors are
		// added to the save message as a c_MSG_ADM_PINGING_VIA_PROXY failure and logged. The
		// combined message's success flag then chooses between refresh and close.
		String loginName = (String)input._tableOfParam.get("LoginName");
		
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_ALL_SETTINGS);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_UPDATED_SITE, c_FALSE_STRING, loginName, IUserActionType.UPDATE_ALL_SETTINGS);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        
		Message message = null,
				proxyMessage = null;
        String shouldHttpBePingedStr = (String)input._tableOfParam.get(c_SHOULD_HTTP_BE_PINGED);
        String shouldSecuredBePingedStr = (String)input._tableOfParam.get(c_SHOULD_SECURED_BE_PINGED);
	
		message = _siteManager.setSiteServerAdvancedProperties(input._tableOfParam);
        
        // Both flag parameters are expected in the request, and each is compared with "true".
        StringBuffer pingErrors = _remoteServers.pingVendors(shouldHttpBePingedStr.equals(c_TRUE_STRING), shouldSecuredBePingedStr.equals(c_TRUE_STRING));
        if (pingErrors != null)
        {
            Object[] param = {c_EMPTY, pingErrors.toString()};
            proxyMessage = new Message(false, c_MSG_ADM_PINGING_VIA_PROXY, param);
            message.appendMessage(proxyMessage);
			Logger.LOG(message.getText());
        }
        
		if (message.is_success()){
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_REFRESH, null, c_HEADER_UPDATED_SITE, c_FALSE_STRING);
        } else {
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_CLOSE, null, c_HEADER_UPDATED_SITE, c_FALSE_STRING);
        }
		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}

	
	/**
	 * This method adapt the query string provided by UI to the structure recognized by
	 * ReflectionInput new methods.
	 * If the client doesn't submit a query string this method adds a default one.
	 * @param tableOfParams
	 */
	private static void replaceGetterQueryStringsByList(Hashtable tableOfParams){
		// Reads the numbered parameters "0queryStringHttp", "1queryStringHttp" and so on, or their
		// queryStringTCP variants, until the first missing index, and stores them as a list under
		// "GetterQueryStrings". With "0…" and "1…" present the list has two entries, and a gap
		// stops the scan. With none, HTTP gets ".*" and TCP gets "[CTX].*" and "[^CTX].*".
		int i=0;
		ArrayList <String>queryStringsList = new ArrayList<String>();
		String queryString=null,
		       methodType = (String)tableOfParams.get("MethodType"),
		       queryStringTag;
				
		
		// AutoHttp and AutoTcp are the only method types handled. Any other type leaves the table
		// unchanged and adds no list.
		if (methodType.equals("AutoHttp"))
			queryStringTag = "queryStringHttp";
		else if (methodType.equals("AutoTcp"))
			queryStringTag = "queryStringTCP";
		else
			 // other method types are left as they are
			return;
		
				
		while (true){
			// remove() rather than get(), so the numbered entries do not reach the facade
			// alongside the list.
			queryString = (String)tableOfParams.remove(String.valueOf(i) + queryStringTag);
			
			if (queryString == null) {
				if (queryStringsList.size() == 0){
					// no query string was submitted, use the defaults
					if (queryStringTag.equals("queryStringHttp")) {
						 queryStringsList.add(".*");
					} else {
				 		queryStringsList.add("[CTX].*");
						queryStringsList.add("[^CTX].*");
					}
				}
				// The list is stored under one key even when it holds only the defaults.
				tableOfParams.put("GetterQueryStrings", queryStringsList);
				return;
			}
			queryStringsList.add(queryString);			
			i++;
		}
		
	}

	/**
	 * This method updates the attributes of a remote server.<br>
	 * It gets a list of parameters from the caller and update the related place in 
	 * the site configuration.<br>
	 * The remote server is specified in the input parameters supplied.
	 * @param input 
	 */
	public DispatchReply updateRemoteServer(ReflectionInput input){
		// Requires UPDATE_SC_REMOTE_SERVER. As in addRemoteServer, the query strings are converted
		// before the facade call. Both outcomes close the opener, and only success links back to
		// the list.
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_SC_REMOTE_SERVER);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_UPDATE_SERVICE_CENTER, c_FALSE_STRING, loginName, IUserActionType.UPDATE_SC_REMOTE_SERVER);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

        replaceGetterQueryStringsByList(input._tableOfParam);
		Message msg = _remoteServers.updateRemoteServer(input._tableOfParam);	    
		     
	    if (msg.is_success())
		{
			_dr.xmlReply = emptyReturnMessageHtml(loginName, true, msg, c_GET_REMOTE_SERVERS_LINK, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_UPDATE_SERVICE_CENTER, c_EMPTY);
	    } else {
          _dr.xmlReply = emptyReturnMessageHtml(loginName, false, msg, c_EMPTY, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_UPDATE_SERVICE_CENTER, c_EMPTY);
	    }
		
		return _dr;
	}
	
	/**
	 * Requires UPDATE_VSE_REMOTE_SERVER and tags the table with "T"="Site", as addRemoteVSE does.
	 * Success closes the opener; a failed update refreshes instead.
	 */
	public DispatchReply updateRemoteVSE(ReflectionInput input){
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_VSE_REMOTE_SERVER);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_UPDATE_REMOTE_DESTINATIONS, c_FALSE_STRING, loginName, IUserActionType.UPDATE_VSE_REMOTE_SERVER);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        } 

        input._tableOfParam.put("T", "Site");
		Message msg = _remoteServers.updateRemoteVSE(input._tableOfParam);	    
		     
	    if (msg.is_success())
		{
			_dr.xmlReply = emptyReturnMessageHtml(loginName, true, msg, c_GET_REMOTE_SERVERS_LINK, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_UPDATE_REMOTE_DESTINATIONS, c_EMPTY);
	    } else {
          _dr.xmlReply = emptyReturnMessageHtml(loginName, false, msg, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_UPDATE_REMOTE_DESTINATIONS, c_EMPTY);
	    }
		
		return _dr;
	}
	
	/**
	 * Requires SAVE_REGISTRATION_INFO. "ContactEmail" is validated first, and an invalid value
	 * skips the save with a general failure. Success refreshes; failure closes.
	 */
	public DispatchReply updateSiteServer(ReflectionInput input)
	{		
		String loginName = (String)input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.SAVE_REGISTRATION_INFO);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_UPDATED_SITE, c_FALSE_STRING, loginName, IUserActionType.SAVE_REGISTRATION_INFO);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

		boolean isEmailValid=validateEmail((String)input._tableOfParam.get("ContactEmail"));
		Message message;
		if(!isEmailValid){
			message = new Message(false, c_MSG_GENERAL, 
					new Object[] { "User Email format" });
		}
		else{
			message = _siteManager.setSiteServerProperties(input._tableOfParam);
		}
		if (message.is_success()){
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_REFRESH, null, c_HEADER_UPDATED_SITE, c_FALSE_STRING);
        } else {
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_CLOSE, null, c_HEADER_UPDATED_SITE, c_FALSE_STRING);
        }
		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}

	/**
	 * Handles both admin edits and profile edits. "IsMyProfile" is parsed with Boolean.valueOf, so
	 * only "true" in any letter case selects the profile path, which needs UPDATE_MY_DETAILS and
	 * closes the opener. Anything else needs UPDATE_USER and reopens the users list in the opener.
	 * An invalid "UserEmail" skips the update.
	 */
	public DispatchReply updateUser(ReflectionInput input)
	{
		String rmString = c_RMTARGET_OPEN_IN_OPENER,
		       loginName = (String)input._tableOfParam.get("LoginName"),
		       localeId=null;

        boolean isSourceMyProfile = Boolean.valueOf((String)input._tableOfParam.get("IsMyProfile")).booleanValue();

        if (isSourceMyProfile)
        {
            Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_MY_DETAILS);
            if (!checkPermissionMessage.is_success())
            {
                _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_CLOSE_OPENER, c_EMPTY, c_HEADER_UPDATED_USER, c_FALSE_STRING, loginName, IUserActionType.UPDATE_MY_DETAILS);
                _dr.xslName = "ReturnMessage.xsl";
                return _dr;
            }
            else
                rmString = c_RMTARGET_CLOSE_OPENER;
        }
        else
        {
            Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_USER);
            if (!checkPermissionMessage.is_success())
            {
                _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_UPDATED_USER, c_FALSE_STRING, loginName, IUserActionType.UPDATE_USER);
                _dr.xslName = "ReturnMessage.xsl";
                return _dr;
            }
        }                
        
		boolean isEmailValid=validateEmail((String)input._tableOfParam.get("UserEmail"));
		Message message;

		if(!isEmailValid){
			message = new Message(false, c_MSG_GENERAL, 
					new Object[] { "User Email format" });
		}
		else{
			
			//View the initial user locale and the new user locale - if they were changed notify the user
			SiteUser userToUpdate = UsersManagerFactory.getUsersManager().getUser(loginName);
			// The locale read here belongs to the caller and is taken before the update, so it can
			// be compared with the new value afterwards.
			localeId = userToUpdate.getLocaleId();
				message = _usersManager.updateUser(input._tableOfParam);
		}
		
		if(message.is_success()){
		  // The locale is compared only when the caller updated their own record. The new locale
		  // ID is looked up from the parameter keyed by the users manager's getDisplayName value.
		  if (loginName.equals(input._tableOfParam.get(c_USER_NAME).toString())){
			String newLocaleId =  LocaleManager.getInstance().
				getLocaleId(input._tableOfParam.
				get(UsersManagerFactory.getUsersManager().getDisplayName()).toString());
				
					// A changed locale adds a successful relogin note to the message rather than
					// turning it into a failure.
					if(!localeId.equals(newLocaleId))
					  message.appendMessage(true,c_MSG_ADM_RELOGIN_USER_LANGUAGE_UPDATED,new Object[] {loginName});
					
					
		  }
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_MANAGEMENT_REF_GET_USERS_LIST, rmString, null, c_HEADER_UPDATED_USER, c_FALSE_STRING);
		} else {
			// Failure reopens the edit form for the same target through "UserName=<target>".
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_MANAGEMENT_REF_LOAD_UPDATE_USER, c_RMTARGET_CLOSE, c_USER_NAME + c_EQUAL + input._tableOfParam.get(c_USER_NAME).toString(), c_HEADER_UPDATED_USER, c_FALSE_STRING);
		}
		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}
 	
	/**
	 * No permission check. Runs the facade's remote access test on the submitted parameters and
	 * reports the result, closing the dialog.
	 */
	public DispatchReply checkRemoteAccess(ReflectionInput input)
	{
		String loginName = (String)input._tableOfParam.get("LoginName");

		Message message =_remoteServers.checkRemoteAccess(input._tableOfParam);

		_dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_CLOSE, null,c_HEADER_CHECK_REMOTE_ACCESS_CONNECTION, c_FALSE_STRING);
		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}	 

    /**
     * Requires VIEW_AUDIT_LOG. "Year" and "RequestedPage" become null when missing or not numeric,
     * because Integer.parseInt throws NumberFormatException in both cases. LogPage receives those
     * nulls together with "RequestedDirection". The chosen page file is read whole and passed to
     * getReqLog without a filter.
     */
    public DispatchReply getAuditLog(ReflectionInput input)
    {
		String loginName = (String) input._tableOfParam.get("LoginName");

        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_AUDIT_LOG);
        if (!checkPermissionMessage.is_success())
        {
            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_VIEW_AUDIT_LOG, c_FALSE_STRING, loginName, IUserActionType.VIEW_AUDIT_LOG);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        
		String yearStr = (String) input._tableOfParam.get("Year");
		Integer intYear = null;
		try {
			intYear = Integer.parseInt(yearStr);
		} catch(NumberFormatException nfe) {}
		
		String pageStr = (String) input._tableOfParam.get("RequestedPage");
		Integer intPage = null;
		try {
			intPage = Integer.parseInt(pageStr);
		} catch(NumberFormatException nfe) {}
		
		String direction = (String) input._tableOfParam.get("RequestedDirection");	
    			    	
    	LogPage page = new LogPage(SiteManager.getSitePath() + ISiteConstants.c_PTH_LOG + ISiteConstants.c_PTH_AUDIT_LOG, "audit_log",c_EMPTY,intPage,intYear, 2, direction);
    	String fileName = page.getPageFileName();
    	
    	File file = HandleFiles.getFile(fileName);
        SmartString pageContent = HandleFiles.readToSmartString(file);
    	    
    	getReqLog(input, page, pageContent, null, null);
		_dr.xslName = c_XSL_FOR_AUDIT_LOG;
		return _dr;
    }
	
		
	 /**
	  * No permission check. Reads the alarm log page through AlarmLogFilter with the filter fields
	  * from the request. It then hands the joined record strings and the filter to getReqLog, so
	  * the filter state is echoed back to the page.
	  */
	 public DispatchReply getAlarmsLog(ReflectionInput input)
	    {
			String loginName = (String) input._tableOfParam.get("LoginName");
			String localeId = getLocaleId(loginName);
		    
			String yearStr = (String) input._tableOfParam.get("Year");
			Integer intYear = null;
			try {
				intYear = Integer.parseInt(yearStr);
			} catch(NumberFormatException nfe) {}
			
			String pageStr = (String) input._tableOfParam.get("RequestedPage");
			Integer intPage = null;
			try {
				intPage = Integer.parseInt(pageStr);
			} catch(NumberFormatException nfe) {}
			
			String direction = (String) input._tableOfParam.get("RequestedDirection");	
	    			    	
	    	LogPage page = new LogPage(SiteManager.getSitePath() + ISiteConstants.c_PTH_LOG + ISiteConstants.c_PTH_ALARMS_LOG, "alarms_log", c_EMPTY, intPage,intYear, 3, direction);
	    		    
	    	Map<String,String> filterFileds = getFilterFields(input._tableOfParam);
	    	int maxAllowed = ConfigurationParameters.getInstance().getMaxRecordsForAlarmMonitorDisplay();
	    	// The filter is asked for one record more than the display limit so that an overflow
	    	// can be detected. With a limit of 500 it reads up to 501. Getting 501 back sets the
	    	// header message and drops the last record, leaving 500.
	    	AlarmLogFilter logFilter = new AlarmLogFilter(new File(page.getPageFileName()), filterFileds, maxAllowed + 1);
	    	List<Filterable> filteredList = logFilter.filter();
	    	String messageStr = null;
	    	if (filteredList.size() > maxAllowed) {
	    		messageStr = getMessageForAvailableExceedsMax(maxAllowed).getText(localeId);
                        filteredList.remove(filteredList.size() - 1); // drop the extra record read beyond the maximum
	    	}
	    	
	    	SmartString pageContent = new SmartString();
	    	// Each filtered record contributes its stored content string, in the order the filter
	    	// returned them.
	    	for(Filterable filterableEntity:filteredList){
	    		AlarmLogFilterEntity entity = (AlarmLogFilterEntity)filterableEntity;
		    	pageContent.append(entity.getContentString());
	    	}
	    	
	    	getReqLog(input, page, pageContent, logFilter, messageStr);
			_dr.xslName = c_XSL_FOR_ALARMS_LOG;

	    	return _dr;
	    }
	 
	/**
	 * Failure message for an alarm result above the limit, with the limit and the word "alarms" as
	 * its parameters.
	 */
	private Message getMessageForAvailableExceedsMax(int maxAllowed) {
	 	Object[] obj = { maxAllowed, "alarms" };
		return new Message(false, c_MSG_BIG_RESULT_LIST, obj);
	}
	 
	 /**
	  * Copies only the non-empty filter parameters into the map AlarmLogFilter reads; a severity
	  * of "-10" is treated the same as no severity filter.
	  */
	 private Map<String,String> getFilterFields(Map map){
		Map<String,String> filterFields=new HashMap<String,String>();
		String filterField=(String)map.get("filterSeverity");
		if(filterField !=null && !filterField.equals("") && !filterField.equals("-10"))
			filterFields.put("filterSeverity",filterField);
		
		filterField=(String)map.get("filterDeviceContainsText");
		if(filterField !=null && !filterField.equals(""))
			filterFields.put("filterDeviceContainsText",filterField);
	
		filterField=(String)map.get("filterMessageContainsText");
		if(filterField !=null && !filterField.equals(""))
			filterFields.put("filterMessageContainsText",filterField);
		
		filterField=(String)map.get("DeviceID");
		if(filterField !=null && !filterField.equals(""))
			filterFields.put("DeviceID",filterField);
	
		return filterFields;
	 }
    
	    /**
	     * Requires VIEW_OPERATIONAL_LOG; otherwise follows the same flow as getAuditLog, over the
	     * operational log folder.
	     */
	    public DispatchReply getOperationalLog(ReflectionInput input)
	    {
			String loginName = (String) input._tableOfParam.get("LoginName");

	        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_OPERATIONAL_LOG);
	        if (!checkPermissionMessage.is_success())
	        {
	            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_VIEW_OPERATIONAL_LOG, c_FALSE_STRING, loginName, IUserActionType.VIEW_OPERATIONAL_LOG);
	            _dr.xslName = "ReturnMessage.xsl";
	            return _dr;
	        }
	        
			String yearStr = (String) input._tableOfParam.get("Year");
			Integer intYear = null;
			try {
				intYear = Integer.parseInt(yearStr);
			} catch(NumberFormatException nfe) {}
			
			String pageStr = (String) input._tableOfParam.get("RequestedPage");
			Integer intPage = null;
			try {
				intPage = Integer.parseInt(pageStr);
			} catch(NumberFormatException nfe) {}
			
			String direction = (String) input._tableOfParam.get("RequestedDirection");	
	    	    	
	    	LogPage page = new LogPage(SiteManager.getSitePath() + ISiteConstants.c_PTH_LOG + ISiteConstants.c_PTH_OPER_LOG, "operational_log",c_EMPTY,intPage,intYear, 2, direction);
	    	
	    	String fileName = page.getPageFileName();    	
	    	File file = HandleFiles.getFile(fileName);	    	
	        SmartString pageContent = HandleFiles.readToSmartString(file);
	    	    
	    	getReqLog(input, page, pageContent, null, null);
			_dr.xslName = c_XSL_FOR_OPERATIONAL_LOG;
			return _dr;
	    }

	    /**
	     * This method contains the common functionality of all get log methods
	     */
	    private void getReqLog(ReflectionInput input, LogPage paging, SmartString pageContent, Filter logFilter, String message){
	    	
	    	// Wraps a log page for display: the date range XML, an optional Header message, a
	    	// RecordList carrying the paging attributes and the page records, and the filter XML
	    	// when one is given. Records are translated through LogMonitor for any locale other
	    	// than en_US. The result is sorted by TimeGenerated descending, then by the request's
	    	// secondary sort or Body/SE ascending.
	    	String loginName = (String) input._tableOfParam.get("LoginName");
			String localeId = getLocaleId(loginName);
	    	
	    	String c_ELEMENT_LIST = "RecordList";
			String c_ELEMENT = "Rec";
	    	String c_DEFAULT_SORT = "Body/TimeGenerated/D/@V";
			String c_DEFAULT_ORDER = "descending";
			String c_DEFAULT_SECONDARY_SORT = "Body/SE";
			String c_DEFAULT_SECONDARY_ORDER = "ascending";
	    	
	    	TempFile oSortedXml = null;    	
	    	// A copy of the request table, read only for the secondary sort settings.
	    	HashMap map = new HashMap(input._tableOfParam);
			
			//prepare the xmlString for sorting  
			SmartString xmlString = new SmartString();
			// The appends below set the document order the stylesheet sees: range, header,
			// records, filter.
			xmlString.append(paging.getDateOfRangeXML());
			if(message != null){
				xmlString.append("<Header>"+message+"</Header>");
			}
			xmlString.append("<RecordList " + paging.getPagingStateXML() + ">");
			
			//translate from English to Locale Language
			if (!localeId.equals("en_US")) {
				LogMonitor messageAlarm = new LogMonitor(pageContent.toStringBuffer());
				pageContent = messageAlarm.getLog(localeId);
			}		
			// If no content comes back from the translation, this check leaves the RecordList
			// empty.
			if (pageContent != null) {
				xmlString.append(pageContent);
			}
	        xmlString.append("</RecordList>");
	        //append filter back all information about the filter.
	        if (logFilter != null)
	        	xmlString.append(logFilter.toXML());
		// Message parameter elements are removed after the XML is assembled, so they reach neither
		// the sorter nor the page.
		xmlString = new SmartString(xmlString.toString().replaceAll(c_REGEX_MSG_PARAMS, ""));
			
	     // secondary sort from the request, or the default one
	     String secondarySortType = (String)map.get("SecondarySortType");
		 // A missing or empty sort setting falls back to the defaults, so records with the same
		 // time are still ordered by Body/SE.
		 if(secondarySortType == null || secondarySortType.length() == 0) {
		 	secondarySortType = c_DEFAULT_SECONDARY_SORT;
		}
		String secondarySortOrder = (String)map.get("SecondarySortOrder");
		if(secondarySortOrder == null || secondarySortOrder.length() == 0) {
			secondarySortOrder = c_DEFAULT_SECONDARY_ORDER;
		}
	        if(xmlString != null )
	        	oSortedXml = _oRefTrans.sortRawXml(input._tableOfParam, c_ELEMENT_LIST, c_ELEMENT,null,c_DEFAULT_SORT,c_DEFAULT_ORDER, "text", secondarySortType, secondarySortOrder, "text",xmlString, false, null);
		// A sorted temp file becomes a stream reply. Otherwise the unsorted XML is reflected with
		// no user and no action list.
		if(oSortedXml != null)
			_dr._streamReply = oSortedXml;
		else
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(xmlString,null,null);
	    }
	    
		/**
		 * This method return the master's XML.<br>
		 * If the Master doesn't exist an error message is returned.
		 * @param input
		 */
		public DispatchReply getRemoteServerMaster(ReflectionInput input){	
		  // No permission check. Returns the master service center's XML as raw XML with no
		  // stylesheet. When there is no master ID, or the facade throws UnknownHostException for
		  // it, the reply is a master-not-available message linking to the service-center list.
		  String loginName = (String) input._tableOfParam.get("LoginName");

		  try {
			  SmartString serviceCenterXML = null;
			  String serviceCenterId = null;
			  if (_remoteServers != null)	{
				  serviceCenterId = _remoteServers.getMasterVendorID();
			  }
	
			  if (serviceCenterId != null)	{
				  // A UTF-8 XML declaration is prepended to the entity XML.
				  serviceCenterXML = new SmartString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + _remoteServers.getRemoteServerEntity(serviceCenterId).toXML(false));
			  }
	
			  if (serviceCenterXML == null) {
				  _dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(false, c_MSG_RMT_MASTER_NOT_AVAILABLE,
							null), c_GET_REMOTE_SERVERS_LINK, c_RMTARGET_OPEN_IN_OPENER, c_EMPTY, c_HEADER_REMOTE_VENDOR_SERVER, input._urlPrefix);
			  } else {
			    _dr.xmlReply = serviceCenterXML;
			  }
		  } catch(UnknownHostException e) {
			  _dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(false, c_MSG_RMT_MASTER_NOT_AVAILABLE,
						null), c_GET_REMOTE_SERVERS_LINK, c_RMTARGET_OPEN_IN_OPENER, c_EMPTY, c_HEADER_REMOTE_VENDOR_SERVER, input._urlPrefix);			  
		  }

		  return _dr;
		}

		public DispatchReply getControlPanel(ReflectionInput input)
		{
			// Requires VIEW_CONTROL_PANEL. prepareXSLForControlPanel must run first: it stores the
			// raw ControlPanel XML in _dr.xmlReply, which the next line reads and wraps with the
			// control-panel actions.
			String loginName = (String) input._tableOfParam.get("LoginName");			

	        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_CONTROL_PANEL);
	        if (!checkPermissionMessage.is_success())
	        {
	            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_VIEW_CONTROL_PANEL, c_FALSE_STRING, loginName, IUserActionType.VIEW_CONTROL_PANEL);
	            _dr.xslName = "ReturnMessage.xsl";
	            return _dr;
	        }

			prepareXSLForControlPanel();
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(_dr.xmlReply, (String) input._tableOfParam.get("LoginName"), controlPanelActionTypeList);		
			_dr.xslName = c_XSL_FOR_CONTROL_PANEL;
		
			return _dr;
		}

		/**
		 * No permission check. Sends the raw ControlPanel XML, without reflection wrapping, to the
		 * hidden-update stylesheet; changeOnlineOfflineMode ends here to report the new state.
		 */
		public DispatchReply getHiddenUpdateControlPanel(ReflectionInput input)
		{
			prepareXSLForControlPanel();
			
			_dr.xslName = c_XSL_FOR_CONTROL_PANEL_HIDDEN_UPDATE;
			
			return _dr;
		}
		
		/**
		 * Builds "<ControlPanel>...</ControlPanel>" from the reset, online and lite flags and
		 * stores it in _dr.xmlReply rather than returning it.
		 */
		private void prepareXSLForControlPanel()
		{
			StringBuffer buffer = new StringBuffer("<ControlPanel>");
			buffer.append(getEnableResetVSE());
			buffer.append(getIsOnline());
			buffer.append(getIsLiteVSE());
			buffer.append("</ControlPanel>");
			_dr.xmlReply = new SmartString(buffer.toString());						
		}
		
		public DispatchReply changeOnlineOfflineMode(ReflectionInput input)
		{							
			// Requires CHANGE_ONLINE_MODE. Flips the online flag, logs it and raises a system
			// alarm whose code depends on the new mode. Going online activates the remote servers,
			// sends the registration settings and sends the device list. Going offline stops
			// running activities, shuts down the remote servers with the go-offline reason and
			// terminates the tunneling client. The periodic report is recreated in both cases.
			String loginName = (String) input._tableOfParam.get("LoginName");
			
	        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.CHANGE_ONLINE_MODE);
	        if (!checkPermissionMessage.is_success())
	        {
	            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_ONLINE_OFFLINE_MODE, c_FALSE_STRING, loginName, IUserActionType.CHANGE_ONLINE_MODE);
	            _dr.xslName = "ReturnMessage.xsl";
	            return _dr;
	        }

			SiteManager manager = SiteManagerFactory.getSiteManager();
			ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
			// The flag is toggled from its current value, so two calls in a row return to the
			// original mode.
			ConfigurationParameters.getInstance().set_online(!configurationParameters.is_online());
			// The instance is fetched again so the log line and the branch read the flag after the
			// change.
			configurationParameters = ConfigurationParameters.getInstance();
			Logger.SYSTEM("Online mode set to:" + configurationParameters.is_online());
			Map<String, String> alarmParams = new HashMap<String, String>();
			alarmParams.put("$site_name", ConfigurationParameters.getInstance().getFriendlyName());
			alarmParams.put("$originator_user", loginName);
			alarmParams.put("$originator_type", getUserTypeByRequestSource());
			if (configurationParameters.is_online()) {
				CorrelationHandler.getInstance().handleSystemAlarm(2228289, true, alarmParams);				
				
				// startup remote interface
				RemoteServerFacadeFactory.getRemoteServers().activate();
				manager.sendRegistrationSettings();
				// A failure to send the device list is logged and does not stop the mode change.
				try {
					DeviceFacadeFactory.getDeviceFacade().sendDeviceList();
				} catch (SiteException e) {
					Logger.ERROR("Failed to send device list after online configuration. Failure creating device facade.", e);
				}
			} else {
				CorrelationHandler.getInstance().handleSystemAlarm(2228288, true, alarmParams);
				Message msg = new Message(false, c_REMOTE_ACTIVITY_ABORTED_IN_OFFLINE_MODE, new Object[0]);
				// Running activities are stopped before the remote servers shut down, each one
				// receiving the aborted-in-offline message.
				TaskManager.getInstance().stopAllActivities(input._tableOfParam, msg);
				
				// shut down the communication module
				RemoteServerFacadeFactory.getRemoteServers().shutdown(SSPHeartBeatMessage.REASON_CODE_GO_OFFLINE);
				// destroy tunneling client
				TunnelingClient.getInstance().terminate();
			}
			PeriodicReportFactory.createPeriodicReport();
			
			return getHiddenUpdateControlPanel(input);
		}
		
		public DispatchReply fetchToolkit(ReflectionInput input)
		{
			// Requires RETRIEVE_TOOLKIT. Offline mode and a missing master service center are
			// answered without fetching; the master case returns at once with the close target.
			// Otherwise ToolkitService.fetchToolkit runs. A ToolkitNotSupportedException or any
			// other exception selects its own message and is logged as a warning or an error.
			// Every message here is built with the success flag set.
			String loginName = (String) input._tableOfParam.get("LoginName");
			
	        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.RETRIEVE_TOOLKIT);
	        if (!checkPermissionMessage.is_success())
	        {
	            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_RETRIEVE_TOOLKIT, c_FALSE_STRING, loginName, IUserActionType.RETRIEVE_TOOLKIT);
	            _dr.xslName = "ReturnMessage.xsl";
	            return _dr;
	        }

	        Message message=null;
			if (ConfigurationParameters.getInstance().is_online())
			{
				try {
					if (RemoteServerFacadeFactory.getRemoteServers().getMasterServieCenter() == null) {

						_dr.xmlReply = returnMessage(loginName, input._path, new Message(false, c_MSG_TOOLKIT_RETRIEVAL_MASTER_SC_NOT_CONFIGURED, null), c_EMPTY, c_RMTARGET_CLOSE, c_EMPTY, c_HEADER_RETRIEVE_TOOLKIT, c_FALSE_STRING);
		        		_dr.xslName = "ReturnMessage.xsl";
		        		return _dr;
					}
				
					ToolkitService.fetchToolkit();
					message = new Message(true, c_MSG_TOOLKIT_RETRIEVAL_SUCEES, null);
				} catch (ToolkitNotSupportedException e) {
					message = new Message(true, c_MSG_TOOLKIT_RETRIEVAL_NOT_SUPPORTED_COMM_SERVER_FAILURE, null);
					Logger.WARNING("Toolkit retrieval is not supported by current communication mode - probably not using https. "+e.getMessage());
				} catch (Exception e) {
					message = new Message(true, c_MSG_TOOLKIT_RETRIEVAL_GENERAL_FAILURE, null);

					Logger.ERROR("General error retrieving toolkit " + e.getMessage());
				}
			} else {
				message = new Message(true, c_MSG_TOOLKIT_RETRIEVAL_NOT_SUPPORTED_ONLINE_FAILURE, null);
				Logger.WARNING("Toolkit retrieval is not supported in offline mode.");
			}
			_dr.xmlReply = returnMessage(loginName, input._path, message, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_RETRIEVE_TOOLKIT, c_EMPTY);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		/**
		 * Requires RESET_VSE, and is synchronized so two resets on the same instance do not
		 * interleave. Deletes devices, problem reports, the alarm log and the operational log, in
		 * that order. Each step has its own try block, so one failure does not stop the rest.
		 */
		public synchronized DispatchReply resetVSE(ReflectionInput input) {
			String loginName = (String) input._tableOfParam.get("LoginName");
			
	        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.RESET_VSE);
	        // Collects one entry for each failed step; its is_success then chooses between the
	        // success notice and a finished-with-errors message that carries the collected
	        // entries.
	        Message message = new Message();
	        if (!checkPermissionMessage.is_success())
	        {
	            _dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_RESET_VSE, c_FALSE_STRING, loginName, IUserActionType.RESET_VSE);
	            _dr.xslName = "ReturnMessage.xsl";
	            return _dr;
	        }

			try {
				DeviceFacadeFactory.getDeviceFacade().deleteAllDevices();
			} catch(SiteException e) {
				message.appendMessage(false, c_MSG_RESET_VSE_FAILED_TO_DELETE_DEVICES, null);
			}
			try {
				new ProblemReportHandler().deleteAllProblemReports();
			} catch(SiteException e) {
				message.appendMessage(false, c_MSG_RESET_VSE_FAILED_TO_DELETE_REPORTS, null);
			}
			AlarmLogFacade alarmLogFacade = AlarmLogFacadeImpl.getInstance();
			try {
				alarmLogFacade.deleteAlarmsLog();
			} catch(SiteException e) {
				message.appendMessage(false, c_MSG_RESET_VSE_FAILED_TO_DELETE_ALARMS_LOG, null);
			}
			try {
				alarmLogFacade.deleteOperationalLog();
			} catch(SiteException e) {
				message.appendMessage(false, c_MSG_RESET_VSE_FAILED_TO_DELETE_OPERATIONAL_LOG, null);
			}
			Message finalMessage;
			if (message.is_success()) {
				finalMessage = new Message(true, c_MSG_RESET_VSE_SUCCESS_DELETE, null);
			} else {
				finalMessage = new Message(false, c_MSG_RESET_VSE_FINISHED_WITH_ERRORS, null);
				finalMessage.appendMessage(message);
			}
			_dr.xmlReply = returnMessage(loginName, input._path, finalMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_RESET_VSE, c_EMPTY);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		/**
		 * When file sharing is not enabled, returns false after writing an insufficient-license
		 * reply into _dr. Callers then return _dr unchanged, so that reply is the one sent.
		 */
		private boolean isFileSharingLicensed(ReflectionInput input) {
			String loginName = (String) input._tableOfParam.get("LoginName");
			SiteManager manager = SiteManagerFactory.getSiteManager();

			if (!manager.isFileSharingEnabled()) {
				_dr.xmlReply = returnInsufficientLicenseMessage(input._path, "0",
						c_HEADER_FILE_SHARING, loginName);
				_dr.xslName = "ReturnMessage.xsl";
				return false;
			}

			return true;
		}

		/**
		 * Checks only the license, not a permission. Lists the public files sorted by name
		 * ascending, each as a PublicFile element with its name, formatted size and upload time.
		 * It then adds the upload limit and the caller's locale for the page script.
		 */
		public DispatchReply getFileSharing(ReflectionInput input) {
            String loginName = (String)input._tableOfParam.get("LoginName");
			if (!isFileSharingLicensed(input)) {
				return _dr;
			}

			FileSharingFacade fileSharingFacade = FileSharingFacadeFactory.getFileSharingFacade();

            XMLBuilder publicFilesXml = new XMLBuilder();
            publicFilesXml.createDoc(c_PUBLIC_FILE_LIST, null);
            publicFilesXml.addElement("LoginName", loginName);
            List<FileEntity> publicFileEntities = fileSharingFacade.getPublicFileList(SortField.NAME, SortOrder.ASC);
            for (FileEntity fileEntity : publicFileEntities) {
	            publicFilesXml.addElement(c_PUBLIC_FILE, false);
	            publicFilesXml.addElement(c_FILE_NAME, fileEntity.getFileName());
	            publicFilesXml.addElement(c_SIZE, WebUtils.formatSizeUnits(fileEntity.getSize()));
	            Calendar calendar = Calendar.getInstance();
	            // Upload times are taken as epoch milliseconds and converted through Calendar
	            // before formatting.
	            calendar.setTime(new Date(fileEntity.getUploadTime()));
	            publicFilesXml.addElement(c_UPLOAD_TIME, DateParser.toString(calendar, UI_DATE_FORMAT_SYNTAX));
                publicFilesXml.close();
            }
            publicFilesXml.closeDoc();
            // The limit is the facade's lowest maximum upload size, the same value
            // validateUploadedFileSize compares against.
            publicFilesXml.addElement(c_UPLOAD_FILE_MAX_SIZE, String.valueOf
                    (fileSharingFacade.getLowestMaxUploadFileSize()));
            publicFilesXml.addElement("Locale", getLocaleId(loginName));

			_dr.xmlReply = _oRefTrans.getReflectionXmlString(
			publicFilesXml.toSmartString(), loginName, fileSharingActionTypeList);
			_dr.xslName = c_XSL_FOR_FILE_SHARING;
			return _dr;
		}

		/**
		 * Requires the license and DELETE_PUBLIC_FILE. Deletes the names in "FileList" and replies
		 * with JSON holding the names actually deleted, plus success and msg keys set by the
		 * branch below. It then raises a system alarm and logs.
		 */
		public DispatchReply deletePublicFiles(ReflectionInput input) {
			String loginName = (String)input._tableOfParam.get("LoginName");
			String  localeId;
			localeId = getLocaleId(loginName);
			if (!isFileSharingLicensed(input)) {
				return _dr;
			}
			Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.DELETE_PUBLIC_FILE);
			if (!checkPermissionMessage.is_success()) {
				prepareResponseMessage(loginName, checkPermissionMessage, c_HEADER_FILE_SHARING, false);
				return _dr;
			}

			String fileListString = (String) input._tableOfParam.get(c_FILE_LIST);
			// WebUtils.toStringArray turns the "FileList" parameter into the array of requested
			// names.
			String[] fileList = WebUtils.toStringArray(fileListString);
			List<String> deletedFileList = FileSharingFacadeFactory.getFileSharingFacade().deletePublicFiles(fileList);

			JSONObject jsonObject = new JSONObject();
			// The set difference gives the names that were not deleted. For example, requesting
			// [a, b, c] with [a, c] deleted leaves {b}, and the failure message gets 1, 3 and [b].
			Set<String> setFiles = new HashSet<String>(Arrays.asList(fileList));
			Set<String> deletedSetFiles = new HashSet<String>(deletedFileList);
			setFiles.removeAll(deletedSetFiles);
			try {
				// A shortfall in the count sets success to false, with a message naming the files
				// left. When the counts match and more than one file was deleted, success is true
				// with the success text.
				if (deletedFileList.size() != fileList.length) {
					Message error = new Message(false, c_MSG_FILE_SHARING_FAILED_TO_DELETE_PUBLIC_FILES, new Object[]{setFiles.size(), fileList.length, setFiles});
					jsonObject.put("success", false);
					jsonObject.put("msg", error.getText(localeId));
				} else if (deletedFileList.size() > 1) {
					jsonObject.put("success", true);
					jsonObject.put("msg", (new Message(false, c_MSG_FILE_SHARING_DELETE_PUBLIC_FILES_SUCCESS, null)).getText(localeId));
				}
				jsonObject.put(c_FILE_LIST, deletedFileList);
			} catch (JSONException e) {
				// A JSON error is rethrown unchecked, with the partial object in its text.
				throw new RuntimeException("JSON object: " + jsonObject, e);
			}
			_dr.binaryReply = true;
			_dr.binaryFile = StringUtils.fromUTFString(jsonObject.toString());
			_dr.responseHeader.setContentType("text/html; charset=utf-8");

			// The alarm and the log run after the reply body is set, whether or not every file was
			// deleted.
			Map<String, String> alarmParams = new HashMap<String, String>();
			alarmParams.put("$originator_user", loginName);
			String deletedFilesStrList = deletedFileList.toString();
			deletedFilesStrList.replace(",", ", ");
			if (deletedFileList.isEmpty()) {
				alarmParams.put("$file_name", c_EMPTY);
			} else if (deletedFilesStrList.length() > 512) {
				alarmParams.put("$file_name", deletedFilesStrList.substring(0, 512) + "...");
			} else {
				alarmParams.put("$file_name", deletedFilesStrList);
			}
			alarmParams.put("$value", String.valueOf(deletedSetFiles.size()));
			alarmParams.put("$max_value", String.valueOf(fileList.length));
			CorrelationHandler.getInstance().handleSystemAlarm(2228336, true, alarmParams);
			Logger.SYSTEM("Delete public file(s) succeeded, " + deletedSetFiles.size() + " file(s) out of " +
					fileList.length + ". Login name:" + loginName + ", file(s): " + deletedFilesStrList);

			return _dr;
		}

		/**
		 * Requires the license and DOWNLOAD_PUBLIC_FILE. A facade exception replies with its own
		 * message. A null entity replies with a download failure followed by file-not-found.
		 * Otherwise the file is sent as the zipped-file reply, with an export header named after
		 * the request's fileName and the browser type passed on.
		 */
		public DispatchReply downloadPublicFile(ReflectionInput input) {
			String loginName = (String)input._tableOfParam.get("LoginName");
			if (!isFileSharingLicensed(input)) {
				return _dr;
			}
			Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.DOWNLOAD_PUBLIC_FILE);
			if (!checkPermissionMessage.is_success()) {
				_dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_CLOSE, c_EMPTY, c_HEADER_FILE_SHARING, c_FALSE_STRING, loginName, IUserActionType.DOWNLOAD_PUBLIC_FILE);
				_dr.xslName = "ReturnMessage.xsl";
				return _dr;
			}

			String fileName = (String) input._tableOfParam.get(c_FILE_NAME);
			FileEntity fileEntity;
			try {
					fileEntity = FileSharingFacadeFactory.getFileSharingFacade().getPublicFile(fileName);
			} catch(SiteException e) {
				_dr.xmlReply = returnMessage(loginName, input._path, e.getSiteMessage(), c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_FILE_SHARING, c_EMPTY);
				_dr.xslName = "ReturnMessage.xsl";
				return _dr;
			}
			if (null == fileEntity) {
				Message msg = new Message(false, c_MSG_FILE_SHARING_FAILED_TO_DOWNLOAD, new Object[]{fileName});
				msg.appendMessage(false, c_MSG_FILE_NOT_FOUND, null);
				Logger.WARNING(msg.getText());
				_dr.xmlReply = returnMessage(loginName, input._path, msg, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_FILE_SHARING, c_EMPTY);
				_dr.xslName = "ReturnMessage.xsl";
				return _dr;
			}

			_dr.responseHeader.setBrowserType(input._httpRequest.getBrowserType());
			_dr.responseHeader.setExportHeader(fileName);
			_dr.set_zippedFile(fileEntity.getFile());
			Logger.SYSTEM("Download public succeeded. Login name:" + loginName + ", fileName:" + fileName);
			return _dr;
		}

		/**
		 * Converts kilobytes to megabytes for the messages: 3072 KB is 3 MB against a 2048 KB
		 * limit of 2 MB, both shown through Tools.formatNumber. An error code from the upload
		 * layer takes precedence and becomes the message ID. Otherwise the raw kilobyte values are
		 * compared, and a larger file throws c_MSG_FILE_SHARING_SIZE_EXCEEDED.
		 */
		private void validateUploadedFileSize(String fileName, String uploadErrorCode, long fileSizeInKb) throws SiteException {
			long lowestMaxSize = FileSharingFacadeFactory.getFileSharingFacade().getLowestMaxUploadFileSize();
			double uploadFileSize =  fileSizeInKb/1024.0;
			String formattedUploadFileSize = Tools.formatNumber(uploadFileSize, 3);
			double fsMaxAllowedSize = lowestMaxSize / 1024.0;
			String formattedMaxAllowedSize = Tools.formatNumber(fsMaxAllowedSize, 3);
			if (uploadErrorCode != null) {
				Message msg = new Message(
						false, uploadErrorCode,
						new Object[]{fileName, formattedUploadFileSize, formattedMaxAllowedSize});
				throw new SiteException("Max allowed size exceeded:" + formattedUploadFileSize + "(Mb) > " + formattedMaxAllowedSize + "(Mb)", msg);
			} else {
				if (fileSizeInKb > lowestMaxSize) {
					Message msg = new Message(false, c_MSG_FILE_SHARING_SIZE_EXCEEDED,
							new Object[]{fileName, formattedUploadFileSize, formattedMaxAllowedSize});
					throw new SiteException("Max allowed size exceeded:" + formattedUploadFileSize + "(Mb) > " + formattedMaxAllowedSize + "(Mb)", msg);
				}
			}
		}

		/**
		 * Steps run in order: license, UPLOAD_PUBLIC_FILE (a failure sets status 403), size, a ban
		 * on '+' in the name, then addPublicFile. Success replies with JSON holding the stored
		 * name, formatted size, upload time and status "DONE", raises a system alarm and logs. A
		 * SiteException replies with its own message; any other exception replies with a general
		 * upload failure.
		 */
		public DispatchReply uploadPublicFile(ReflectionInput input) {
			String loginName = (String)input._tableOfParam.get("LoginName");
			String fileName = (String) input._tableOfParam.get(c_NAME);
			try {
				if (isFileSharingLicensed(input)) {
					Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPLOAD_PUBLIC_FILE);
					if (!checkPermissionMessage.is_success()) {
						_dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_FILE_SHARING, c_FALSE_STRING, loginName, IUserActionType.UPLOAD_PUBLIC_FILE);
						prepareResponseMessage(loginName, checkPermissionMessage, c_HEADER_FILE_SHARING, false);
						_dr.responseHeader.setStatus("403 Forbidden");
						return _dr;
					}
					// The Long cast expects the upload layer to supply "FileUploadSizeInKb" as a
					// Long.
					validateUploadedFileSize(fileName, (String)input._tableOfParam.get("FileUploadSizeError"),
							(Long) input._tableOfParam.get("FileUploadSizeInKb"));
					// A '+' in the name is rejected with the illegal-character message, which
					// names the file and the character.
					if (fileName.contains("+")) {
						throw new SiteException(false, "File name contains '+'", c_MSG_FILE_SHARING_FAILED_TO_UPLOAD_ILLEGAL_CHARACTER, new Object[]{fileName, "+"});
					}
					TempFile fileToUpload = (TempFile) input._tableOfParam.get("file");
					// A null entity from the facade is reported as a failed upload rather than an
					// exception.
					FileEntity fileEntity = FileSharingFacadeFactory.getFileSharingFacade().addPublicFile(fileName, fileToUpload);
					if (null == fileEntity) {
						Logger.ERROR("Upload public file failed. Login name:" + loginName + " , fileName:" + fileName);
						prepareResponseMessage(loginName, new Message(false, c_MSG_FILE_SHARING_FAILED_TO_UPLOAD_FILES, null), c_HEADER_FILE_SHARING, false);
						return _dr;
					}
					Map<String, String> result = new HashMap<String, String>(1);
					result.put(c_FILE_NAME, fileEntity.getFileName());
					result.put(c_SIZE, WebUtils.formatSizeUnits(fileEntity.getSize()));
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date(fileEntity.getUploadTime()));
					result.put(c_UPLOAD_TIME, DateParser.toString(cal, UI_DATE_FORMAT_SYNTAX));
					result.put("status", "DONE");
					JSONObject jsonObject = new JSONObject(result);
					_dr.binaryReply = true;
					_dr.binaryFile = StringUtils.fromUTFString(jsonObject.toString());
					_dr.responseHeader.setContentType("text/html; charset=utf-8");
					Map<String, String> alarmParams = new HashMap<String, String>();
					alarmParams.put("$originator_user", loginName);
					alarmParams.put("$file_name", fileName);
					CorrelationHandler.getInstance().handleSystemAlarm(2228329, true, alarmParams);
					Logger.SYSTEM("Upload public file succeeded. Login name:" + loginName + ", fileName:" + fileName);
				}
			} catch(SiteException e) {
				Logger.ERROR("Upload public file failed. Login name:" + loginName + " , fileName:" + fileName, e);
				prepareResponseMessage(loginName, e.getSiteMessage(), c_HEADER_FILE_SHARING, false);
			} catch (Exception e) {
				Logger.ERROR("Upload public file failed. Login name:" + loginName + " , fileName:" + fileName, e);
				prepareResponseMessage(loginName, new Message(false, c_MSG_GENERAL,
						new Object[]{"upload file: " + fileName}), c_HEADER_FILE_SHARING, false);
			}
			return _dr;
		}

		/**
		 * Runs the same checks in the same order as uploadPublicFile, under UPLOAD_PRIVATE_FILE,
		 * and stores the file with the "passcode" parameter. Success only logs; this method sets
		 * no reply body.
		 */
		public DispatchReply uploadPrivateFile(ReflectionInput input) {
			String loginName = (String)input._tableOfParam.get("LoginName");
			String  fileName = (String) input._tableOfParam.get(c_NAME);
			try {
				if (isFileSharingLicensed(input)) {
					Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPLOAD_PRIVATE_FILE);
					if (!checkPermissionMessage.is_success()) {
						_dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_FILE_SHARING, c_FALSE_STRING, loginName, IUserActionType.UPLOAD_PRIVATE_FILE);
						_dr.responseHeader.setStatus("403 Forbidden");
						return _dr;
					}
					validateUploadedFileSize(fileName, (String) input._tableOfParam.get("FileUploadSizeError"),
							(Long) input._tableOfParam.get("FileUploadSizeInKb"));
					if (fileName.contains("+")) {
						throw new SiteException(false, "File name contains '+'", c_MSG_FILE_SHARING_FAILED_TO_UPLOAD_ILLEGAL_CHARACTER, new Object[]{fileName, "+"});
					}

					TempFile fileToUpload = (TempFile) input._tableOfParam.get("file");
					String passcode = (String) input._tableOfParam.get(c_PASSCODE);
					FileSharingFacadeFactory.getFileSharingFacade().addPrivateFile(fileName, passcode, fileToUpload);
					Logger.SYSTEM("Upload private file succeeded. Login name:" + loginName + ", fileName:" + fileName);
				}
			} catch (SiteException e) {
				Logger.ERROR("Upload private file failed. Login name:" + loginName + " , fileName:" + fileName, e);
				prepareResponseMessage(loginName, e.getSiteMessage(), c_HEADER_FILE_SHARING, false);
			} catch (Exception e) {
				Logger.ERROR("Upload private file failed. Login name:" + loginName + " , fileName:" + fileName, e);
				prepareResponseMessage(loginName, new Message(false, c_MSG_GENERAL,
						new Object[] {"upload file: " + fileName}), c_HEADER_FILE_SHARING, false);
			}
			return _dr;
		}

		/**
		 * Requires the license and FIND_PRIVATE_FILE, the same right findPrivateFiles uses. The
		 * facade looks the file up by name and passcode; its SiteException becomes the reply.
		 * Otherwise the file is sent with an export header named after the request's fileName.
		 */
		public DispatchReply downloadPrivateFile(ReflectionInput input) {
			String loginName = (String)input._tableOfParam.get("LoginName");
			if (!isFileSharingLicensed(input)) {
				return _dr;
			}
			Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.FIND_PRIVATE_FILE);
			if (!checkPermissionMessage.is_success()) {
				_dr.xmlReply = returnPermissionFailureMessage(input._path, checkPermissionMessage, c_EMPTY, c_RMTARGET_CLOSE, c_EMPTY, c_HEADER_FILE_SHARING, c_FALSE_STRING, loginName, IUserActionType.FIND_PRIVATE_FILE);
				_dr.xslName = "ReturnMessage.xsl";
				return _dr;
			}

			String passcode = (String) input._tableOfParam.get(c_PASSCODE);
			String fileName = (String) input._tableOfParam.get(c_FILE_NAME);
			FileEntityWithPasscode fileEntityWithPasscode;
			try {
				fileEntityWithPasscode = FileSharingFacadeFactory.getFileSharingFacade().getPrivateFile(fileName, passcode);
			} catch(SiteException e) {
				_dr.xmlReply = returnMessage(loginName, input._path, e.getSiteMessage(), c_EMPTY, c_RMTARGET_REFRESH, c_EMPTY, c_HEADER_FILE_SHARING, c_EMPTY);
				_dr.xslName = "ReturnMessage.xsl";
				return _dr;
			}

			_dr.responseHeader.setBrowserType(input._httpRequest.getBrowserType());
			_dr.responseHeader.setExportHeader(fileName);
			_dr.set_zippedFile(fileEntityWithPasscode.getFile());
			Logger.SYSTEM("Download private file succeeded. Login name:" + loginName + ", fileName:" + fileName);
			return _dr;
		}

		/**
		 * Requires the license and DELETE_PRIVATE_FILE, and deletes by name and passcode. Success
		 * marks the reply binary with an HTML content type but sets no body here. A SiteException
		 * is logged and its message sent.
		 */
		public DispatchReply deletePrivateFile(ReflectionInput input) {
			String loginName = (String)input._tableOfParam.get("LoginName");
			if (!isFileSharingLicensed(input)) {
				return _dr;
			}
			Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.DELETE_PRIVATE_FILE);
			if (!checkPermissionMessage.is_success()) {
				prepareResponseMessage(loginName, checkPermissionMessage, c_HEADER_FILE_SHARING, false);
				return _dr;
			}

			String passcode = (String) input._tableOfParam.get(c_PASSCODE);
			String fileName = (String) input._tableOfParam.get(c_FILE_NAME);
			try {
				FileSharingFacadeFactory.getFileSharingFacade().deletePrivateFile(fileName, passcode);
			} catch(SiteException e) {
				Logger.ERROR("Delete private file failed. Login name:" + loginName + ", fileName:" + fileName, e);
				prepareResponseMessage(loginName, e.getSiteMessage(), c_HEADER_FILE_SHARING, false);
				return _dr;
			}

			_dr.binaryReply = true;
			_dr.responseHeader.setContentType("text/html; charset=utf-8");
			Logger.SYSTEM("Delete private file succeeded. Login name:" + loginName + ", fileName:" + fileName);
			return _dr;
		}

		/**
		 * Requires the license and FIND_PRIVATE_FILE and lists the private files for "passcode".
		 * An empty result is reported as a success message. Otherwise each entry is rewritten as
		 * described below, and the array is sent as the body.
		 */
		public DispatchReply findPrivateFiles(ReflectionInput input) {
			String loginName = (String)input._tableOfParam.get("LoginName");
			if (!isFileSharingLicensed(input)) {
				return _dr;
			}
			Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.FIND_PRIVATE_FILE);
			if (!checkPermissionMessage.is_success()) {
				prepareResponseMessage(loginName, checkPermissionMessage, c_HEADER_FILE_SHARING, false);
				return _dr;
			}

			String passcode = (String) input._tableOfParam.get(c_PASSCODE);
			List<FileEntityWithPasscode> privateFiles;
			try {
				privateFiles = FileSharingFacadeFactory.getFileSharingFacade().getPrivateFiles(passcode);
			} catch(SiteException e) {
				prepareResponseMessage(loginName, e.getSiteMessage(), c_HEADER_FILE_SHARING, false);
				return _dr;
			}
			if (privateFiles.isEmpty()) {
				Message msg = new Message(true, c_MSG_FILE_SHARING_NO_PRIVATE_FILES_FOUND, null);
				prepareResponseMessage(loginName, msg, c_HEADER_FILE_SHARING, true);
				Logger.SYSTEM("No private files were found for passcode. Login name:" + loginName);
				return _dr;
			}

			// org.json builds one JSONObject per entity from its getters, so keys such as
			// uploadTime and size come from the entity's property names.
			JSONArray jsonArray = new JSONArray(privateFiles);
			JSONObject jsonObject = null;
			try {
				for (int i=0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					Calendar cal = Calendar.getInstance();
					// uploadTime is read as a Long of epoch milliseconds and replaced by the
					// formatted text; size is replaced by WebUtils.formatSizeUnits's text.
					cal.setTime(new Date((Long) jsonObject.get(c_UPLOAD_TIME)));
					jsonObject.put(c_UPLOAD_TIME, DateParser.toString(cal, UI_DATE_FORMAT_SYNTAX));
					jsonObject.put(c_SIZE, WebUtils.formatSizeUnits((Long) jsonObject.get(c_SIZE)));
					// A null description is replaced with the empty string before the object is
					// sent.
					if (jsonObject.get(c_DESCRIPTION) == null) {
						jsonObject.put(c_DESCRIPTION, c_EMPTY);
					}
					// The file and passcode entries are removed before the array is sent to the
					// browser.
					jsonObject.remove("file");
					jsonObject.remove(c_PASSCODE);
					jsonArray.put(i, jsonObject);
				}
			} catch (JSONException e) {
				throw new RuntimeException("JSON object: " + jsonObject, e);
			}
			_dr.binaryReply = true;
			_dr.binaryFile = StringUtils.fromUTFString(jsonArray.toString());
			_dr.responseHeader.setContentType("text/html; charset=utf-8");
			return _dr;
		}

		/**
		 * Requires the license and UPLOAD_PRIVATE_FILE. Replies with JSON holding the new passcode
		 * and a localized message made of the YourPasscodeIs label, a space, then the passcode.
		 */
		public DispatchReply generatePassCode(ReflectionInput input) {
			String loginName = (String)input._tableOfParam.get("LoginName");
			if (!isFileSharingLicensed(input)) {
				return _dr;
			}
			Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPLOAD_PRIVATE_FILE);
			if (!checkPermissionMessage.is_success()) {
				prepareResponseMessage(loginName, checkPermissionMessage, c_HEADER_FILE_SHARING, false);
				return _dr;
			}

			String passcode = FileSharingFacadeFactory.getFileSharingFacade().generatePasscode();
			Map<String, String> result = new HashMap<String, String>(1);
			result.put(c_PASSCODE, passcode);
			result.put("msg", LocaleManager.getInstance().getPropertyKeyValue("labels", getLocaleId(loginName), c_LABLE_KEY_YOUR_PASSCODE_IS) + " " + passcode);
			JSONObject jsonObject = new JSONObject(result);
			_dr.binaryReply = true;
			_dr.binaryFile = StringUtils.fromUTFString(jsonObject.toString());
			_dr.responseHeader.setContentType("text/html; charset=utf-8");
			return _dr;
		}

		/**
		 * Checks neither license nor permission. Fills the subject and body templates with the
		 * host name, host IP, the given passcode and the site name. Replies with JSON carrying the
		 * subject, the body, the passcode and the YourPasscodeIs label on its own.
		 */
		public DispatchReply generateFileSharingEmail(ReflectionInput input) {
			String loginName = (String)input._tableOfParam.get("LoginName");
			String passcode = (String)input._tableOfParam.get(c_PASSCODE);

			Map<String, String> params = new HashMap<String, String>(3);
			params.put("$hostname", NetworkInfo.getHostName());
			params.put("$ip", NetworkInfo.getHostIp());
			params.put("$passcode", passcode);
			params.put("$site_name", ConfigurationParameters.getInstance().getFriendlyName());

			// Templates are loaded by name on each call and filled by
			// AbsAlarmEntity.generateMessage using the $-keys above.
			String template = TemplateRepository.getInstance().getTemplate("PrivateFileSharingEmailSubject.txt");
			String subject = AbsAlarmEntity.generateMessage(template, params);
			template = TemplateRepository.getInstance().getTemplate("PrivateFileSharingEmailBody.txt");
			String body = AbsAlarmEntity.generateMessage(template, params);

			Map<String, String> result = new HashMap<String, String>(1);
			result.put("msg", LocaleManager.getInstance().getPropertyKeyValue("labels", getLocaleId(loginName), c_LABLE_KEY_YOUR_PASSCODE_IS));
			result.put(c_PASSCODE, passcode);
			result.put("subject", subject);
			result.put("body", body);
			JSONObject jsonObject = new JSONObject(result);
			_dr.binaryReply = true;
			_dr.binaryFile = StringUtils.fromUTFString(jsonObject.toString());
			_dr.responseHeader.setContentType("text/html; charset=utf-8");
			return _dr;
		}

}
