/*
 * Serves the site's request handlers: login and logout, the main screen and its menu header,
 * static HTML and message pages, the about and license pages, initialization status, proxy
 * detection, shutdown and diagnostics. The public handlers take a ReflectionInput whose
 * _tableOfParam holds the request parameters. Most of them fill the DispatchReply _dr created in
 * the constructor, either with XML plus an XSL name or with a binary HTML or JSON body, and return
 * it. Protected pages first ask ActionManager for permission and otherwise answer with a
 * ReturnMessage.xsl reply. The header menu comes from buildLogoDataXml, which runs
 * action-to-submenu maps through buildMenuXml and buildSubMenuXml and then picks a default menu.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.Stats;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.common.validation.ValidationUtils;
import com.weltetra.domain.collection.collector.SubRequestCollector;
import com.weltetra.domain.management.ActionManager;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.management.LDAPAuthenticator;
import com.weltetra.domain.management.ShutdownService;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.management.SiteUser;
import com.weltetra.domain.management.UsersManager;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.logger.Logger;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SiteRef extends BaseRef implements IMessageConstants, IZenmerenConstants
{

	/**
	 * Opening and closing tags of the main-screen XML built by buildXMLForLoginScreen; each pair
	 * wraps one value.
	 */
	private static final String c_MAIN_TAG = "<Main>";

	private static final String c_CLS_MAIN_TAG = "</Main>";

	private static final String c_COOKIE_ID_TAG = "<CookieID>";

	private static final String c_CLS_COOKIE_ID_TAG = "</CookieID>";

	private static final String c_WAIT_FOR_APPROVAL_TASK_NUM_TAG = "<WaitingForApprovalTasksNum>";

	private static final String c_CLS_WAIT_FOR_APPROVAL_TASK_NUM_TAG = "</WaitingForApprovalTasksNum>";

	private static final String c_DEFAULT_LINK_TAG = "<DefaultLink>";

	private static final String c_CLS_DEFAULT_LINK_TAG = "</DefaultLink>";

	/**
	 * Minimal body for getInitializingTop, whose XSL needs no data.
	 */
	private static final String c_EMPTY_XML_REPLY = "<vse/>";

	//Diagnostic

	private static final String c_DIALOG_TYPE = "dialogType";

	private static final String c_THREAD_DATA = "ThreadData";

	private static final String c_DUMP_CONTENT = "DumpContent";

	private static final String c_TITLE = "Title";

	private static final String c_THREAD_DUMP = "ThreadDump";

	private static final String c_POOLS = "Pools";

	// Log page
	private static final String c_XSL_FOR_AUTO_DETECTION_PROXY = "AutoDetectProxy.xsl";

	private static final String c_LOG_PAGE_INIT_TOP_NAME = "WaitingLogPage.xsl";

	private static final String c_SHUTDOWN_PAGE_FILE_NAME = "ShutdownPage.html";

	private static final String c_WAITING_LOG_PAGE_MANAGER_FILE_NAME = "WaitingLogPageManager.xsl";

	private static final String c_INITIALIZATION_REPLY = "InitReply.xsl";

	private static final String c_XSL_FOR_LOGO = "Logo.xsl";

	private static final String c_XSL_FOR_ABOUT = "About.xsl";

	private static final String c_XSL_FOR_STATUS = "Status.xsl";

	private static final String c_XSL_FOR_TEXT_DIALOG = "TextDialog.xsl";

	private static final String c_XSL_FOR_THREAD_DUMP = "ThreadDump.xsl";

	private static final String MENU_OPERATION = "Operations";

	private static final String SUB_MENU_REMOTE_ACCESS = "RemoteAccess";

	private static final String SUB_MENU_CONTROL_PANEL = "ControlPanel";

	private static final String SUB_MENU_NEW_PROBLEM_REPORT = "NewProblemReport";

	private static final String SUB_MENU_DEVICE_MANAGEMENT = "DeviceManagement";

	private static final String SUB_MENU_DEVICES = "Devices";

	private static final String SUB_MENU_OPERATIONAL_LOG = "OperationalLog";

	private static final String MENU_ADMINISTRATION_AND_SECURITY = "AdministrationAndSecurity";

	private static final String SUB_MENU_REMOTE_SERVERS = "RemoteServers";

	private static final String SUB_MENU_SECURITY_POLICY = "SecurityPolicy";

	private static final String SUB_MENU_USERS = "Users";

	private static final String SUB_MENU_AUDIT_LOG = "AuditLog";

	private static final String SUB_MENU_REGISTRATION_INFO = "RegistrationInfo";

	private static final String SUB_MENU_SETTING = "Settings";

	private static final String SUB_MENU_PRODUCT_LINES = "ProductLines";

	private static final String c_HEADER_IMPORT_PRODUCT_LINE = "ImportProductLine";

	private static final String c_HEADER_VIEW_ABOUT = "ViewAbout";

	private static final String c_HEADER_UPDATE_LICENSE = "UpdateLicense";

	private static final String c_HEADER_ADMIN_USER_IS_REQUIRED = "AdministratorUserIsRequired";

	/**
	 * Bit flags tested with & against the Pools and ThreadDump request values, so a value of 3
	 * both returns the thread dump as XML and prints it to standard output, while 2 only prints.
	 */
	private static final int DIAGNOSE_ACTION_GET = 0x01;

	private static final int DIAGNOSE_ACTION_PRINT = 0x02;

	/**
	 * Action types passed to getReflectionXmlString by getAbout; the static block fills the list
	 * once with CHANGE_LICENSE.
	 */
	private static List<IUserActionType> aboutActionTypeList = new ArrayList<IUserActionType>();

	static
	{
		aboutActionTypeList.add(IUserActionType.CHANGE_LICENSE);
	}

	/**
	 * Obtained once per instance; used for user-type lookups, password checks and existence checks
	 * at login and at shutdown.
	 */
	private UsersManager _usersManager;

	/**
	 * Creates this instance's reply object; each handler writes into this one object, changing
	 * only the fields it sets.
	 */
	public SiteRef() throws Exception
	{
		_dr = new DispatchReply();
		_usersManager = UsersManagerFactory.getUsersManager();
	}


	/**
	 * Handles the login form. While initialization is still waiting, it serves the refreshed login
	 * page as raw HTML instead of authenticating. Otherwise a null name or password becomes an
	 * empty string, users whose type is null or "System" are refused, and the configured auth mode
	 * decides: native checks the password locally, while ldap requires the user to exist locally
	 * and to pass LDAP. Any exception, including the one thrown for an unknown mode, is logged and
	 * treated as a failed login.
	 */
	public DispatchReply Entry(ReflectionInput ri)
	{

		String user_name =(String)ri._tableOfParam.get("LoginName");
		String user_password = (String)ri._tableOfParam.get("LoginPassword");
		String nextWindowUrl = (String)ri._tableOfParam.get("RedirectUrl");
		// A missing or empty RedirectUrl falls back to the main screen wrapped by index, so a
		// successful login always has a target.
		if(nextWindowUrl == null || nextWindowUrl.isEmpty())
		{
			nextWindowUrl = "SiteRef_index?src=SiteRef_Main";
		}

		if(InitializeStatus.getInstance().isWaiting())
		{
			String xmlFileReply = getRefreshedLoginPageByGet();

			// A null or empty page leaves nothing to show, so the generic error reply is returned
			// instead.
			if(xmlFileReply==null || xmlFileReply.equals(""))
				return DispatchError(ri);

			_dr.binaryReply=true;
			_dr.binaryFile=xmlFileReply.getBytes();
			_dr.responseHeader.setContentType("text/html; charset=utf-8");
		}
		else
		{

			if(user_name==null)
			{
				user_name="";
			}
			if(user_password==null)
			{
				user_password="";
			}
			try {
				String userType = _usersManager.getUserType(user_name);
				// A null type means the name is not known; System-type accounts are refused
				// whatever password is given.
				if (userType == null || userType.equals("System")) {
					handleFailedLogin(ri, user_name);
				} else {
					String authMode = ConfigurationParameters.getInstance().getUserAuthMode();

					if("native".equalsIgnoreCase(authMode)){
						if (_usersManager.checkUser(user_name, user_password)) {
							registerNewUser(user_name, user_password, nextWindowUrl, ri);
						} else {
							handleFailedLogin(ri, user_name);
						}
					}else if("ldap".equalsIgnoreCase(authMode)){
						// Both conditions must hold: LDAP checks the password, and the local check
						// also requires the account in the site's own user list.
						if(_usersManager.isUserExist(user_name) && LDAPAuthenticator.isLDAPAuthenticated(user_name, user_password)){
							registerNewUser(user_name, user_password, nextWindowUrl, ri);
						}else{
							handleFailedLogin(ri, user_name);
						}
					}else{
						// Throwing here routes an unrecognized mode into the catch below, which
						// logs it and fails the login.
						throw new IllegalArgumentException("Illegal user auth mode: " + authMode);
					}
				}
			}catch(Exception e ) {
				Logger.ERROR("User Authentication error. user_name=" + user_name + ",_cookieID=" + ri._cookieID, e);
				handleFailedLogin(ri, user_name);
			}
		}

		return _dr;
	}


	/**
	 * Logs the unregistered-user text with the name but puts only the generic unknown-user message
	 * on the request before showing the login page, so the message the user sees carries no user
	 * name.
	 */
	private void handleFailedLogin(ReflectionInput ri, String user_name) {
		Message unRegisteredMsg = new Message(false, c_MSG_UNREGISTERED_USER,
				new Object [] { user_name});
		ri._returnMessage = new Message(false, c_MSG_UNKNOWN_USER, new Object[]{});
		Logger.ERROR(unRegisteredMsg.getText());
		LoginNeeded(ri);
	}


	/**
	 * Wraps the source URL, built by ZenmerenTools.buildIndexUrl from all request parameters, in a
	 * Reflection/Src element for index.xsl.
	 */
	public DispatchReply index(ReflectionInput ri)
	{
		_dr.xslName = "index.xsl";
		String src = ZenmerenTools.buildIndexUrl(ri._tableOfParam);
		_dr.xmlReply = new SmartString("<Reflection>" + "<Src>" + src + "</Src>" + "</Reflection>");
		return _dr;
	}


	@Override
	public DispatchReply LoginNeeded(ReflectionInput ri)
	{
		return super.LoginNeeded(ri);
	}


	public DispatchReply Main(ReflectionInput ri)
	{
		_dr.xslName = "MainScreen.xsl";


		_dr.xmlReply = this.buildXMLForLoginScreen(ri);
		return _dr;
	}


	/**
	 * Produces the Main element with cookie id, configured default screen and count of tasks
	 * waiting for approval, followed by the activities flag and login name. Example: cookie abc,
	 * default Devices and 2 waiting tasks give
	 * <Main><CookieID>abc</CookieID><DefaultLink>Devices</DefaultLink><WaitingForApprovalTasksNum>2</WaitingForApprovalTasksNum>...</Main>.
	 */
	private SmartString buildXMLForLoginScreen(ReflectionInput ri) {

		String defaultScreen = ConfigurationParameters.getInstance().getDefaultScreen();
		TaskManager tm = TaskManager.getInstance();
		int WFATasksNum = tm.getNumOfWFATasks();

		StringBuffer xml = new StringBuffer();
		xml.append(c_MAIN_TAG);
		xml.append(c_COOKIE_ID_TAG + ri._cookieID + c_CLS_COOKIE_ID_TAG);
		xml.append(c_DEFAULT_LINK_TAG + defaultScreen + c_CLS_DEFAULT_LINK_TAG);
		xml.append(c_WAIT_FOR_APPROVAL_TASK_NUM_TAG
				+ String.valueOf(WFATasksNum) + c_CLS_WAIT_FOR_APPROVAL_TASK_NUM_TAG);

		//Activities
		xml.append(this.getPermissionXmlBlockForMainScreen(ri._tableOfParam));

		xml.append(c_CLS_MAIN_TAG);

		return new SmartString(xml.toString());
	}


	//Activities: always append the block regardless whether user has permission.

	/**
	 * Supports action view_activities.
	 * @param params ri._tableOfParam
	 * */
	private String getPermissionXmlBlockForMainScreen(Hashtable params) {
		StringBuffer sb = new StringBuffer();
		// LoginName must be present in the parameters, because toString is called on the looked-up
		// value.
		String userID = params.get("LoginName").toString();
		boolean isActionSupported = ActionManagerFactory.getActionManager().isActionSupported(userID,IUserActionType.VIEW_ACTIVITIES);

		sb.append("<ViewActivities>");
		// The XSL receives 1 or 0 rather than a boolean word.
		sb.append(isActionSupported?"1":"0");
		sb.append("</ViewActivities><LoginName>");
		sb.append(userID);
		sb.append("</LoginName>");
		return sb.toString();
	}

	/**
	 * Serves a file from the html folder under the install path. Separators in HtmlName are
	 * normalized first, and the composed path gets 403 when ValidationUtils.isPathTraversal flags
	 * it. A null or empty read also gets 403; otherwise the file text is sent as a raw HTML body.
	 */
	public DispatchReply getHtml(ReflectionInput ri)
	{
		String htmlName = ZenmerenTools.updateFileSeperator((String)ri._tableOfParam.get("HtmlName"));

		String htmlFilePath = ri._path + c_HTML_PATH + htmlName;
		if(ValidationUtils.isPathTraversal(htmlFilePath))
		{
			Logger.ERROR("The file path " + htmlFilePath + " is invalid.");
			_dr.xmlReply = new SmartString();
			_dr.responseHeader.setStatus("403 Forbidden");
			return _dr;
		}

		String xmlFileReply = HandleFiles.getHTTPLocalStringFile(htmlFilePath);
		if(xmlFileReply==null || xmlFileReply=="")
		{
			_dr.xmlReply = new SmartString();
			_dr.responseHeader.setStatus("403 Forbidden");
		}
		else
		{
			_dr.binaryReply=true;
			_dr.binaryFile=xmlFileReply.getBytes();
			_dr.responseHeader.setContentType("text/html; charset=utf-8");
		}

		return _dr;
	}


	/**
	 * Requires IMPORT_PRODUCT_LINE; without it the reply is a permission-failure message for
	 * ReturnMessage.xsl with the refresh target. With it, an empty reflection document for the
	 * user drives Import.xsl.
	 */
	public DispatchReply getImport(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		ActionManager actMng = ActionManagerFactory.getActionManager();
		//check permission
		Message checkPermissionMessage = actMng.checkPermission(loginName, IUserActionType.IMPORT_PRODUCT_LINE);
		if (!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage("", checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_HEADER_IMPORT_PRODUCT_LINE, "false",
					loginName, IUserActionType.IMPORT_PRODUCT_LINE);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(), loginName, null);
		_dr.xslName = "Import.xsl";
		return _dr;
	}


	/**
	 * Builds a generic message page from request parameters. The locale defaults to en_US when no
	 * LoginName is given, and the header key is looked up in the labels bundle for that locale.
	 */
	public DispatchReply getMessagePage(ReflectionInput ri)
	{
		String loginName = null;
		String localeId = "en_US";
		if(ri._tableOfParam.get("LoginName")!= null )
		{
			loginName = (String)ri._tableOfParam.get("LoginName");
			localeId = this.getLocaleId(loginName);
		}
		// Success must be present, since equals is called on the removed value. Removing this and
		// the other control parameters before getParamList leaves only the remaining parameters,
		// LoginName included, in the encoded list.
		boolean isSuccess = ((String)ri._tableOfParam.remove("Success")).equals("true");
		Message msg = new Message();
		msg.set_success(isSuccess);
		String msgText = null;

		try
		{
			msgText = (String)ri._tableOfParam.remove("MessageText");
		}
		catch (Exception e)
		{
			Logger.WARNING(e.getMessage(), e);
		}
		String target = (String)ri._tableOfParam.remove("Target");
		String url = (String)ri._tableOfParam.remove("URL");
		String headerKey = (String)ri._tableOfParam.remove("Header");
		String isEmpty = (String)ri._tableOfParam.remove("IsEmpty");
		String parametersList = getParamList(ri._tableOfParam);
		LocaleManager localeMgr = LocaleManager.getInstance();

		_dr.xmlReply = returnMessage(loginName, ri._path, msg.toXmlMessageTextUI(msgText), url, target, parametersList,
				localeMgr.getPropertyKeyValue("labels",localeId ,
						headerKey), isEmpty);


		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}

	/**
	 * Does not support reflection and therefore doesn't have reflection output. The html
	 * file to return should be stored under the html folder in install folder.
	 */
	public DispatchReply getPreHtml(ReflectionInput ri)
	{
		// HtmlName is normalized and passed to makePreHtmlPage with an empty second argument; the
		// result becomes the XML reply, and no XSL name is set here.
		_dr.xmlReply = new SmartString(makePreHtmlPage((ZenmerenTools.updateFileSeperator((String)ri._tableOfParam.get("HtmlName"))),
		""));
		return _dr;
	}


	/**
	 * Builds LoginParams with the redirect URL and a ShowFileSharing flag, then picks the waiting
	 * XSL during initialization and LogPage.xsl otherwise; both get the same XML.
	 */
	public DispatchReply Login(ReflectionInput ri)
	{

		XMLBuilder xmlBuilder = new XMLBuilder();
		xmlBuilder.createDoc("LoginParams", null);

		String redirectURL = (String)ri._tableOfParam.get("RedirectUrl");
		xmlBuilder.addElement("RedirectUrl", redirectURL);

		// The flag is true only when file sharing is enabled and the redirect URL does not mention
		// filesharing in any case. Example: a RedirectUrl containing FileSharing gives false even
		// with sharing enabled.
		boolean cameFromFileSharing = (redirectURL != null) && redirectURL.toLowerCase().contains("filesharing");

		xmlBuilder.addElement("ShowFileSharing", Boolean.toString(
				!cameFromFileSharing && SiteManagerFactory.getSiteManager().isFileSharingEnabled()));

		xmlBuilder.closeDoc();

		if(InitializeStatus.getInstance().isWaiting())
		{
			_dr.xmlReply = xmlBuilder.toSmartString();
			_dr.xslName = c_WAITING_LOG_PAGE_MANAGER_FILE_NAME;
		}
		else
		{
			_dr.xmlReply = xmlBuilder.toSmartString();
			_dr.xslName = "LogPage.xsl";
		}

		return _dr;
	}


	public DispatchReply getInitializingTop(ReflectionInput ri)
	{
		_dr.xmlReply = new SmartString(c_EMPTY_XML_REPLY);
		_dr.xslName = c_LOG_PAGE_INIT_TOP_NAME;
		return _dr;
	}


	/**
	 * Reads log/site.log under the site path and escapes it before wrapping it in a pre block, so
	 * markup in log lines is shown as text. A null read returns the error reply.
	 */
	public DispatchReply getSiteLog(ReflectionInput ri)
	{
		SmartString xmlFileReply = null;

		SiteManager sm = SiteManagerFactory.getSiteManager();
		xmlFileReply = HandleFiles.readToSmartString(SiteManager.getSitePath() + "log" + File.separator + "site.log");
		if (xmlFileReply == null)
			return DispatchError(ri);
		_dr.xmlReply = new SmartString();
		_dr.xmlReply.append("<html><head><title>Site.log content</title></head><body><pre>");
		_dr.xmlReply.append(escapeHtmlAttribute(xmlFileReply.toString()));
		_dr.xmlReply.append("</pre></body></html>");
		_dr.responseHeader.setContentType("text/html; charset=utf-8");

		return _dr;

	}


	/**
	 * Requires VIEW_ABOUT; a failure returns a message with the c_RMTARGET_CLOSE_OPENER target.
	 * Otherwise it builds a SiteServer element with version, release name and rebranding, adds ARG
	 * name/value pairs for the site features, and wraps the result with reflection data for the
	 * CHANGE_LICENSE list.
	 */
	public DispatchReply getAbout(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		ActionManager actMng = ActionManagerFactory.getActionManager();
		//check permission
		Message checkPermissionMessage = actMng.checkPermission(loginName, IUserActionType.VIEW_ABOUT);
		if (!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_CLOSE_OPENER, "", c_HEADER_VIEW_ABOUT,
					"false", loginName, IUserActionType.VIEW_ABOUT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		SiteManager sm = SiteManagerFactory.getSiteManager();
		XMLBuilder xb = new XMLBuilder();

		// One attribute table is reused for every element. Clearing it drops the SiteServer keys
		// before the first ARG, and each ARG sets both N and V, so the previous values are
		// overwritten; V is mostly 1 or 0.
		Hashtable att = new Hashtable(3);
		att.put("Version", ConfigurationParameters.getInstance().get_buildNo());
		att.put("ReleaseName", ConfigurationParameters.getInstance().get_releaseName());
		att.put("Rebranding", sm.isRebrandedVSE());

		// SiteServer is added with false and is closed by xb.close() after all the ARG elements,
		// which are added with true.
		xb.addElement("SiteServer", att, false);
		att.clear();

		att.put("N", "ProActive");
		att.put("V", String.valueOf(sm.getProActive()));
		// attributes should also be put in the table before each xb.addElement call
		xb.addElement("ARG", att, true);

		att.clear();
		att.put("N", "NMS Connector");
		att.put("V", String.valueOf(sm.getManagementAddOns()));
		// attributes should also be put in the table before each xb.addElement call
		xb.addElement("ARG", att, true);

		att.clear();
		att.put("N", "Reverse Remote Access");
		att.put("V", sm.isReverseRAEnabled() ? "1" : "0");
		// attributes should also be put in the table before each xb.addElement call
		xb.addElement("ARG", att, true);

		att.clear();
		att.put("N", "File Transfer");
		att.put("V", sm.isFileTransferEnabled() ? "1" : "0");
		// attributes should also be put in the table before each xb.addElement call
		xb.addElement("ARG", att, true);

		att.clear();
		att.put("N", "File Sharing");
		att.put("V", sm.isFileSharingEnabled() ? "1" : "0");
		// attributes should also be put in the table before each xb.addElement call
		xb.addElement("ARG", att, true);

		att.clear();
		att.put("N", "Lite");
		final int liteVal = sm.isLiteVSE() ? 1 : 0;
		att.put("V", String.valueOf(liteVal));
		// attributes should also be put in the table before each xb.addElement call
		xb.addElement("ARG", att, true);

		att.put("N", "VPN");
		att.put("V", sm.isVPN() ? "1" : "0");
		// attributes should also be put in the table before each xb.addElement call
		xb.addElement("ARG", att, true);
		xb.close();

		_dr.xmlReply = _oRefTrans.getReflectionXmlString(xb.toSmartString(), (String)ri._tableOfParam.get("LoginName"),
		aboutActionTypeList);

		_dr.xslName = c_XSL_FOR_ABOUT;
		return _dr;
	}


	public DispatchReply getTextDialog(ReflectionInput ri)
	{
		String loginName =(String)ri._tableOfParam.get("LoginName");
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(), loginName, null);
		_dr.xslName = c_XSL_FOR_TEXT_DIALOG;
		return _dr;
	}


	/**
	 * Requires CHANGE_LICENSE. The license parameter goes to setNewLicense, and a SiteException
	 * replaces the default success message 130 with a failure that carries the exception's message
	 * id. The two outcomes differ only in the target passed to returnMessage, 9 versus 5.
	 */
	public DispatchReply setLicense(ReflectionInput ri)
	{
		String loginName =(String)ri._tableOfParam.get("LoginName");
		ActionManager actMng = ActionManagerFactory.getActionManager();
		//check permission
		Message checkPermissionMessage = actMng.checkPermission(loginName, IUserActionType.CHANGE_LICENSE);
		if (!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", "9", "", c_HEADER_UPDATE_LICENSE,
					"false", loginName, IUserActionType.CHANGE_LICENSE);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		SiteManager sm = SiteManagerFactory.getSiteManager();

		String license = (String)ri._tableOfParam.get("license");

		Message msg = new Message(true, "130", null);

		try
		{

			sm.setNewLicense(license);
		}
		catch (SiteException se)
		{

			msg = new Message(false, se.get_errorMsgID(), null);
		}

		if (msg.is_success())
		{
			_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", "9", "", c_HEADER_UPDATE_LICENSE, "false");
		}
		else
		{
			_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", "5", "", c_HEADER_UPDATE_LICENSE, "false");
		}
		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}


	/**
	 * this method should return reply to the browser, including whether VSE is still in initialization, and the reason VSE is still initializing if it is
	 * still in initialization. If it is done with initialization, the xml reply should give the info to continue to login page.
	 */
	public DispatchReply getInitialingStatus(ReflectionInput ri)
	{

		// InitReply holds IsWaiting, StatusMessage, StatusPercentage and a nested LoginParams with
		// RedirectUrl; the first close ends LoginParams and the second ends InitReply. If building
		// throws, the error is logged, and the error reply is returned only when the builder
		// produced nothing.
		XMLBuilder xmlBuilder = new XMLBuilder();
		try
		{
			xmlBuilder.addElement("InitReply", false);
			xmlBuilder.addElement("IsWaiting", String.valueOf(InitializeStatus.getInstance().isWaiting()));
			xmlBuilder.addElement("StatusMessage", 
			InitializeStatus.getInstance().getStatus());
			xmlBuilder.addElement("StatusPercentage", String.valueOf(InitializeStatus.getInstance().getFinishPercent()));
			xmlBuilder.addElement("LoginParams", false);
			xmlBuilder.addElement("RedirectUrl" ,(String)ri._tableOfParam.get("RedirectUrl") );
			xmlBuilder.close();
			xmlBuilder.close();
		}
		catch (Exception e)
		{
			Logger.ERROR("Error retrieving initialization status", e);
		}
		if (xmlBuilder.toSmartString().length() == 0)
			return DispatchError(ri); // if it fails to generate xml, return an error reply
		_dr.xmlReply = xmlBuilder.toSmartString();
		_dr.xslName = c_INITIALIZATION_REPLY;

		return _dr;
	}


	/**
	 * Joins each key with its URL-encoded value as key=value and separates pairs with the XML
	 * entity for an ampersand, so the list can sit inside XML. Example: a=1 and b=x y give
	 * a=1&#38;b=x+y, in the table's enumeration order. Only the final separator is cut, and an
	 * empty table gives an empty string. Values must be strings.
	 */
	public String getParamList(Hashtable hashtable)
	{
		Enumeration enume = null;
		StringBuffer paramString = new StringBuffer();
		String key = "", value = "";
		enume = hashtable.keys();
		while(enume.hasMoreElements())
		{
			key = (String)enume.nextElement();
			value = URLEncoder.encode((String)hashtable.get(key));
			paramString.append(key);
			paramString.append("=");
			paramString.append(value);
			paramString.append("&#38;");
		}
		String strReply = paramString.toString(); // strip off the trailing ampersand
		int lastAmpIndex = strReply.lastIndexOf("&#38;");
		if(lastAmpIndex != -1)
		{
			strReply = strReply.substring(0, lastAmpIndex);
		}

		return strReply;
	}


	/**
	 * Ends the session for the decoded cookie id, then reuses Login to show the login page; a
	 * failed logout is logged and still leads to the login page.
	 */
	public DispatchReply Logout(ReflectionInput ri)
	{

		try
		{
			ri._sessionManager.logout(ZenmerenTools.decodeString(ri._cookieID));
		}
		catch (Exception e)
		{
			Logger.ERROR("ERROR in updating user's Time Stamp Manager to invalid.cookieID=" + ri._cookieID, e);
		}
		return Login(ri);
	}


	/**
	 * displays a goodbye page, and then terminates service.
	 *
	 */
	private DispatchReply shutdownProcess(ReflectionInput ri)
	{
		// The goodbye page is optional: when it cannot be read, the reply is still sent, just
		// without a binary body being set.
		String xmlFileReply = HandleFiles.readToString(ri._path + c_HTML_PATH
				+ c_LOGIN_SITE_HTML_PATH + "GoodBye.html");
		if (xmlFileReply != null && xmlFileReply != "")
		{
			_dr.binaryReply = true;
			_dr.binaryFile = xmlFileReply.getBytes();
			_dr.responseHeader.setContentType("text/html; charset=utf-8");
		}
		// The reply is returned to the client here, before stopSiteServer is called below.
		ri._deaspatcher.ReturnReply(_dr); // send the goodbye page before stopping the server
		String origType = null;
		// Request source 0 is recorded as a Local shutdown and any other value as External, and
		// this is passed with the login name to stopSiteServer.
		if (ri._requestSource == 0)
		{
			origType = "Local";
		}
		else
		{
			origType = "External";
		}
		ShutdownService shutdownService = new ShutdownService();
		shutdownService.stopSiteServer(
		(String)ri._tableOfParam.get("LoginName"), 
		origType);

		return _dr;
	}


	/**
	 * Builds the header data: the permission-filtered menus and default menu from
	 * buildLogoDataXml, using DefaultLink as the preferred submenu, then the login name and a
	 * ShowFileSharing element. All of it is wrapped with reflection data for Logo.xsl.
	 */
	public DispatchReply getLogo(ReflectionInput ri)
	{

		StringBuffer sb = new StringBuffer();

		String defaultLink = (String)ri._tableOfParam.get("DefaultLink");
		String loginName =(String)ri._tableOfParam.get("LoginName");
		sb.append(buildLogoDataXml(loginName, defaultLink));
		sb.append("<LoginName>" + loginName + "</LoginName>");

		XMLBuilder xmlBuilder = new XMLBuilder();
		xmlBuilder.addElement("ShowFileSharing",
				Boolean.toString(SiteManagerFactory.getSiteManager().isFileSharingEnabled()));
		sb.append(xmlBuilder.toString());

		_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(sb.toString()), loginName, null);
		_dr.xslName = c_XSL_FOR_LOGO;

		return _dr;
	}


	/**
	 * Returns JSON rather than XML, with type, localized message text and localized header. Header
	 * and params are ignored when absent or equal to the literal strings null or undefined. Params
	 * are split on the #N9# marker into message arguments; for example a#N9#b yields the two
	 * arguments a and b.
	 */
	public DispatchReply getMsgForUIDialog(ReflectionInput ri)
	{

		String loginName =(String)ri._tableOfParam.get("LoginName");

		String type = (String)ri._tableOfParam.get(c_DIALOG_TYPE);

		String headerKey = (String)ri._tableOfParam.get("header");

		String messageId = (String)ri._tableOfParam.get("msgId");
		String messageParams = (String)ri._tableOfParam.get("params");

		String localeId = this.getLocaleId(loginName);
		String messageHeader = "";
		if(headerKey!=null && !headerKey.equals("null") && !headerKey.equals("undefined"))
		{
			messageHeader = LocaleManager.getInstance().getPropertyKeyValue("labels", localeId, headerKey);
		}
		String[] splitParamsArray = null;
		if(messageParams!=null && !messageParams.equals("null") && !messageParams.equals("undefined"))
		{
			splitParamsArray = messageParams.split("#N9#");// special symbols used to separate entities.
		}


		Message message = new Message(true, messageId,splitParamsArray);
		_dr.binaryReply = true;

		StringBuilder builder = new StringBuilder();
		builder.append("{\"type\":\"");
		builder.append(escapeJsonValue(type));
		builder.append("\",\"msg\":\"");
		builder.append(escapeJsonValue(message.getTextUI(localeId,true)));
		builder.append("\",\"header\":\"");
		builder.append(escapeJsonValue(messageHeader)+"\"}");

		// Every value has passed escapeJsonValue, so quotes, backslashes and markup characters
		// stay inside the JSON strings; the body is sent as bytes from StringUtils.fromUTFString.
		_dr.binaryFile = StringUtils.fromUTFString(builder.toString());
		_dr.responseHeader.setContentType("text/html; charset=utf-8");
		// in order to return the action to the javascript.
		return _dr;
	}


	private static String escapeJsonValue(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Maps each action type to the submenu id it reveals. LinkedHashMap keeps insertion order,
	 * which becomes the submenu index order. Several actions can share an id, as DeviceManagement
	 * and RemoteServers do, and buildMenuXml emits each id once. Operations shows 3 items per line
	 * and Administration and Security shows 4. After the Data element, the same maps choose the
	 * default menu and submenu.
	 */
	private String buildLogoDataXml(String loginName, String targetUrl) {

		StringBuilder sb = new StringBuilder();
		sb.append("<Data>");

		Map<IUserActionType, String> operationSubMenuMap = new LinkedHashMap<IUserActionType, String>();
		operationSubMenuMap.put(IUserActionType.VIEW_DEVICES, SUB_MENU_DEVICES);
		operationSubMenuMap.put(IUserActionType.UPDATE_DEVICE, SUB_MENU_DEVICE_MANAGEMENT);
		operationSubMenuMap.put(IUserActionType.VIEW_DEVICE_MANAGEMENT, SUB_MENU_DEVICE_MANAGEMENT);
		operationSubMenuMap.put(IUserActionType.EXECUTE_REVERSE_REMOTE_ACCESS, SUB_MENU_REMOTE_ACCESS);
		operationSubMenuMap.put(IUserActionType.VIEW_CONTROL_PANEL, SUB_MENU_CONTROL_PANEL);
		operationSubMenuMap.put(IUserActionType.CREATE_NEW_PROBLEM_REPORT, SUB_MENU_NEW_PROBLEM_REPORT);
		operationSubMenuMap.put(IUserActionType.VIEW_OPERATIONAL_LOG, SUB_MENU_OPERATIONAL_LOG);

		sb.append(buildMenuXml(loginName, operationSubMenuMap, MENU_OPERATION, false, Integer.valueOf(3)));

		Map<IUserActionType, String> adminAndSecSubMenuMap = new LinkedHashMap<IUserActionType, String>();
		adminAndSecSubMenuMap.put(IUserActionType.VIEW_SC_REMOTE_SERVER_TAB, SUB_MENU_REMOTE_SERVERS);
		adminAndSecSubMenuMap.put(IUserActionType.VIEW_VSE_REMOTE_SERVER_TAB, SUB_MENU_REMOTE_SERVERS);
		adminAndSecSubMenuMap.put(IUserActionType.VIEW_SECURITY_POLICIES, SUB_MENU_SECURITY_POLICY);
		adminAndSecSubMenuMap.put(IUserActionType.VIEW_USERS, SUB_MENU_USERS);
		adminAndSecSubMenuMap.put(IUserActionType.VIEW_AUDIT_LOG, SUB_MENU_AUDIT_LOG);
		adminAndSecSubMenuMap.put(IUserActionType.VIEW_REGISTRATION_INFO, SUB_MENU_REGISTRATION_INFO);
		adminAndSecSubMenuMap.put(IUserActionType.VIEW_ALL_SETTINGS, SUB_MENU_SETTING);
		adminAndSecSubMenuMap.put(IUserActionType.VIEW_PRODUCT_LINES, SUB_MENU_PRODUCT_LINES);

		sb.append(buildMenuXml(loginName, adminAndSecSubMenuMap, MENU_ADMINISTRATION_AND_SECURITY, false, Integer.valueOf(4)));

		sb.append("</Data>");

		Map<String, Map<IUserActionType, String>> menus = new LinkedHashMap<String, Map<IUserActionType, String>>();
		menus.put(MENU_OPERATION, operationSubMenuMap);
		menus.put(MENU_ADMINISTRATION_AND_SECURITY, adminAndSecSubMenuMap);
		sb.append(buildDefaultMenuAndSubMenuXml(loginName, targetUrl, menus));
		return sb.toString();
	}


	/**
	 * Picks the submenu to open first. An empty target becomes the configured default screen, and
	 * any other non-default target is kept only if the user may perform the first action mapped to
	 * that id. The containing menu is then found by scanning the submenu ids, falling back to
	 * Operations. Example: target Users gives
	 * <DefaultMenu>AdministrationAndSecurity</DefaultMenu><DefaultSubMenu>Users</DefaultSubMenu>.
	 */
	private String buildDefaultMenuAndSubMenuXml(String loginName, String targetUrl,
			Map<String, Map<IUserActionType, String>> menus) {

		String defaultUrl = ConfigurationParameters.getInstance().getDefaultScreen();
		if (targetUrl == null || "".equals(targetUrl)) {
			targetUrl = defaultUrl;
		} else {
			if (!targetUrl.equals(defaultUrl)) {
				// Merging all menus lets one permission lookup search every submenu id; the keys
				// are action types, which differ between the two maps, so no entry is replaced.
				final Map<IUserActionType, String> allSubMenus = new LinkedHashMap<IUserActionType, String>();
				for (String menuStr : menus.keySet()) {
					allSubMenus.putAll(menus.get(menuStr));
				}

				if (!isDefaultLinkAllowdToUser(loginName, targetUrl, allSubMenus)) {
					targetUrl = defaultUrl;
				}
			}
		}

		String targetMenu = MENU_OPERATION;

		boolean menuFound = false;
		for (String menuStr : menus.keySet()) {
			Map<IUserActionType, String> subMenus = menus.get(menuStr);
			for (String subMenuStr : subMenus.values()) {
				if (subMenuStr.equals(targetUrl)) {
					targetMenu = menuStr;
					menuFound = true;
					break;
				}
				if (menuFound) {
					break;
				}
			}
		}

		StringBuilder result = new StringBuilder();
		result.append("<DefaultMenu>");
		result.append(targetMenu);
		result.append("</DefaultMenu>");

		result.append("<DefaultSubMenu>");
		result.append(targetUrl);
		result.append("</DefaultSubMenu>");

		return result.toString();
	}


	/**
	 * get server status.
	 *
	 * @return XML with server status.
	 */
	public DispatchReply getStatus(ReflectionInput ri)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<Status>");
		// The online flag is rendered by string concatenation, so the element holds its text form,
		// for example true.
		sb.append( "<Online>" + ConfigurationParameters.getInstance().is_online() + "</Online>");
		sb.append("</Status>");
		_dr.xmlReply = new SmartString(sb.toString());
		_dr.xslName = c_XSL_FOR_STATUS;
		return _dr;
	}


	/**
	 * Stores the proxy authentication supplied by the client. While VSE is still initializing, it returns the waiting page
	 * (for Explorer clients); once initialization is done, it returns the current proxy authorization.
	 */
	public DispatchReply autoDetectProxy(ReflectionInput ri)
	{

		String xmlFileReply = null;
		String xmlStrForXsl = null;

		// The proxy credentials from the request parameters are stored on every call, before the
		// initialization check.
		SiteManager sm = SiteManagerFactory.getSiteManager();
		sm.setProxyAuthentication(ri._tableOfParam);

		if (InitializeStatus.getInstance().isWaiting())
		{
			// During initialization only browser type 1 gets the waiting page; other browsers get
			// no body and fall through to the error reply.
			if (ri._httpRequest.getBrowserType() == 1)
				xmlFileReply = HandleFiles.readToString(ri._path + c_HTML_PATH + c_LOGIN_SITE_HTML_PATH
						+ c_WAITING_LOG_PAGE_MANAGER_FILE_NAME);
		}
		else
		{
			// After initialization the Proxy-Authorization system property is echoed in an
			// Authentication element, which is empty when the property is unset.
			String proxyAuth = System.getProperty("Proxy-Authorization");
			if (proxyAuth == null)
				proxyAuth = "";
			xmlStrForXsl = "<" + "Authentication" + ">" + proxyAuth + "</" + "Authentication" + ">";
		}
		// After initialization the XML string is always set, so the XSL reply wins; during
		// initialization the raw page is used, and if neither is available the error reply is
		// returned.
		if (xmlStrForXsl != null && xmlStrForXsl != "")
		{
			_dr.xmlReply = new SmartString(xmlStrForXsl);
			_dr.xslName = c_XSL_FOR_AUTO_DETECTION_PROXY;
		}
		else if (xmlFileReply != null && xmlFileReply != "")
		{
			_dr.binaryReply = true;
			_dr.binaryFile = xmlFileReply.getBytes();
			_dr.responseHeader.setContentType("text/html; charset=utf-8");
		}
		else
		{
			return DispatchError(ri);
		}

		return _dr;
	}


	/**
	 * A request whose host name contains the loopback address shuts down at once with no
	 * credential check. Any other host receives ShutdownPage.html, or the error reply if that page
	 * cannot be read.
	 */
	public DispatchReply stopSiteServer(ReflectionInput ri)
	{

		if(ri._httpRequest.getHostName().indexOf("127.0.0.1")!=-1)
		{

			return shutdownProcess(ri);
		}
		else
		{
			String xmlFileReply = HandleFiles.readToString(ri._path + c_HTML_PATH
					+ c_LOGIN_SITE_HTML_PATH + c_SHUTDOWN_PAGE_FILE_NAME);
			if (xmlFileReply != null && xmlFileReply != "")
			{
				_dr.binaryReply = true;
				_dr.binaryFile = xmlFileReply.getBytes();
				_dr.responseHeader.setContentType("text/html; charset=utf-8");
			}
			else
			{
				return DispatchError(ri);
			}
			return _dr;
		}
	}


	/**
	 * Requires a valid password and STOP_VSE permission before calling shutdownProcess. A failure
	 * is logged and answered in one of two forms: request source 0 gets an HTML message page
	 * pointing back to SiteRef_stopSiteServer, and any other source gets the plain message text.
	 * Exceptions from the checks are logged, and the reply is returned as it stands.
	 */
	public DispatchReply shutdownSiteServer(ReflectionInput ri)
	{

		String loginName =(String)ri._tableOfParam.get("LoginName");
		String user_password = (String)ri._tableOfParam.get("LoginPassword");
		if (loginName == null)
		{
			loginName = "";
		}
		if (user_password == null)
		{
			user_password = "";
		}

		try
		{
			// Stays null only when both checks pass, which then selects the shutdown path.
			Message replayMsg= null;
			if (!_usersManager.checkUser(loginName, user_password))
			{
				replayMsg= new Message(false, c_MSG_UNKNOWN_USER, null);
			}
			else
			{
				ActionManager actMng = ActionManagerFactory.getActionManager();

				Message msg = actMng.checkPermission(loginName, IUserActionType.STOP_VSE);
				if (!msg.is_success())
				{
					replayMsg= new Message(false, c_MSG_AUTORIZATION, null);
				}
			}

			if(replayMsg == null)
			{
				return shutdownProcess(ri);
			}
			else
			{

				ri._returnMessage=replayMsg;
				String replayMsgTxt =replayMsg.getText();
				Logger.ERROR(replayMsgTxt);
				_dr.requestSource = ri._requestSource;
				if (_dr.requestSource == 0)
				{
					_dr.xmlReply = emptyReturnMessageHtml(loginName, false, replayMsg, ri._urlPrefix
							+ "SiteRef_stopSiteServer", c_RMTARGET_OPEN_IN_OPENER_TOP,
							"", c_HEADER_ADMIN_USER_IS_REQUIRED, ri._urlPrefix);
				}
				else
				{
					_dr.xmlReply = new SmartString(replayMsgTxt);
				}
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("ERROR in registering user to Time Stamp Manager." + "user_name=" + loginName
					+ ",_cookieID=" + ri._cookieID, e);
		}
		return _dr;

	}// shutDownSiteServer


	/**
	 * Pools and ThreadDump are integer masks of DIAGNOSE_ACTION_GET and DIAGNOSE_ACTION_PRINT, and
	 * each parameter that is present runs its handler. When both are given and the thread dump's
	 * GET bit is set, its XML replaces the pools reply. A non-numeric value makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public DispatchReply getDiagnosticInfo(ReflectionInput ri)
	{
		String pools = (String)ri._tableOfParam.get(c_POOLS);
		if (pools != null)
			getPools(Integer.valueOf(pools));
		String threadDump = (String)ri._tableOfParam.get(c_THREAD_DUMP);
		if (threadDump != null)
			getThreadDump(Integer.valueOf(threadDump),(String)ri._tableOfParam.get("LoginName") );
		return _dr;
	}


	/**
	 * Always replaces the reply with a SitePoolsStatus document; with the GET bit it holds CDATA
	 * stats for the collector, activity and UI thread pools, and otherwise it has no children.
	 */
	private void getPools(int action)
	{
		XMLBuilder builder = new XMLBuilder(true);
		builder.createDoc("SitePoolsStatus", new Hashtable());

		if ((action & DIAGNOSE_ACTION_GET) != 0)
		{
			builder.addElement("CollectorPool", false);
			Stats stats = SubRequestCollector.getThreadPool().getStats();
			builder.addCDATAElement(stats.toString());
			builder.close();

			builder.addElement("ActivityPool", false);
			stats = TaskManager.getInstance().getPoolStats();
			builder.addCDATAElement(stats.toString());
			builder.close();

			builder.addElement("UIPool", false);
			stats = Server.getThreadPoolStats();
			builder.addCDATAElement(stats.toString());
			builder.close();
		}

		builder.closeDoc();

		_dr.xmlReply = builder.toSmartString();

	}

	/**
	 * The timestamp and dump are computed first and shared by both outputs. GET wraps them in
	 * ThreadData for ThreadDump.xsl, and PRINT writes the same text to standard output. Example:
	 * action 2 only prints and leaves the reply unchanged.
	 */
	private void getThreadDump(int action,String username)
	{

		XMLBuilder xmlBuilder = new XMLBuilder();
		Hashtable ht = new Hashtable();

		String timeOfExecution = ISiteConstants.c_NEW_LINE+"VSE Thread Dump was taken at: " + new Date();
		String threadDump = dumpAllThreads().toString();
		if ((action & DIAGNOSE_ACTION_GET) != 0)
		{
			xmlBuilder.createDoc(c_THREAD_DATA, ht);
			xmlBuilder.addElement(c_TITLE,timeOfExecution);
			xmlBuilder.addElement(c_DUMP_CONTENT,threadDump);
			xmlBuilder.closeDoc();

			_dr.xmlReply= _oRefTrans.getReflectionXmlString(xmlBuilder.toSmartString(), username,null);
			_dr.xslName = c_XSL_FOR_THREAD_DUMP;
		}
		if ((action & DIAGNOSE_ACTION_PRINT) != 0)
		{// Should better use the log here but this command is only executed at the user request
			System.out.println(timeOfExecution+ISiteConstants.c_NEW_LINE+threadDump);
		}
	}


	/**
	 * Appends each thread's ThreadInfo, with locked monitors and synchronizers, then the ids from
	 * findDeadlockedThreads and findMonitorDeadlockedThreads. Each of these returns null when it
	 * finds no deadlock, and that case is written as its own line. The text always ends with
	 * Thread dump end.
	 */
	private StringBuilder dumpAllThreads()
	{

		StringBuilder sb = new StringBuilder();

		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		ThreadInfo[] threadInfo = bean.dumpAllThreads(true, true);
		for (ThreadInfo info : threadInfo)
		{
			sb.append(info);
		}
		final long[] deadLocks = bean.findDeadlockedThreads();
		if (deadLocks != null)
		{
			sb.append(ISiteConstants.c_NEW_LINE+"DeadlockedThreads:");
			for (int l = 0; l < deadLocks.length; l++)
			{
				sb.append(deadLocks[l]).append(" ");
			}
		}
		else
			sb.append(ISiteConstants.c_NEW_LINE+"no DeadlockedThreads found");

		final long[] monitorDeadLocks = bean.findMonitorDeadlockedThreads();
		if (monitorDeadLocks != null)
		{
			sb.append(ISiteConstants.c_NEW_LINE+"MonitorDeadlockedThreads:");
			for (int l = 0; l < monitorDeadLocks.length; l++)
			{
				sb.append(monitorDeadLocks[l]).append(" ");
			}
			sb.append(ISiteConstants.c_NEW_LINE);
		}
		else
		{
			sb.append(ISiteConstants.c_NEW_LINE+"no MonitorDeadlockedThreads found");
			sb.append(ISiteConstants.c_NEW_LINE);
		}
		sb.append("Thread dump end.");
		return sb;
	}


	/**
	 * Returns a self-closing SubMenu element, or an empty string when the user lacks permission
	 * for the action or the action is hidden on a lite site. Example: id Users at index 2 gives
	 * <SubMenu id="Users" name="..." index="2"/>.
	 */
	private String buildSubMenuXml(String loginName, IUserActionType type, String subMenuId, String subMenuName,
			int index) {

		String result = "";
		ActionManager actMng = ActionManagerFactory.getActionManager();
		Message permissionMessage = actMng.checkPermission(loginName, type);
		if (permissionMessage.is_success() && !isHideForLightVSE(type)) {
			result = "<SubMenu id=\"" + subMenuId + "\" name=\"" + subMenuName + "\" index=\"" + index + "\"/>";
		}
		return result;
	}


	/**
	 * For each supported action in map order, adds a submenu unless its id already appears in the
	 * XML built so far, so actions sharing an id give a single entry. The counter advances
	 * whenever a submenu is attempted, even when buildSubMenuXml returns empty. A Menu element
	 * with a localized name and an optional lineCount is emitted only when some submenu was built
	 * or isMenuEmpty is true.
	 */
	private String buildMenuXml(String loginName, Map<IUserActionType, String> actionsMap, String menuId,
			boolean isMenuEmpty, Integer elementsInLine) {

		UsersManager usersManager = UsersManagerFactory.getUsersManager();
		// The login name must resolve to a user, whose locale selects the label text for both
		// submenu and menu names.
		SiteUser user = usersManager.getUser(loginName);
		LocaleManager localeMgr = LocaleManager.getInstance();

		StringBuilder result = new StringBuilder();

		StringBuilder subMenusXml = new StringBuilder();

		ActionManager actMng = ActionManagerFactory.getActionManager();
		int counter = 0;
		for (IUserActionType actionType : actionsMap.keySet()) {
			if (actMng.isActionSupported(loginName, actionType)) {

				String tagId = actionsMap.get(actionType);
				String tagName = localeMgr.getPropertyKeyValue("labels", user.getLocaleId(), tagId);

				if (subMenusXml.indexOf(tagId) == -1) {
					subMenusXml.append(buildSubMenuXml(loginName, actionType, tagId, tagName, counter));
					counter++;
				}
			}
		}

		if (subMenusXml.length() > 0 || isMenuEmpty) {
			result.append("<Menu id=\"" + menuId + "\"");
			result.append(" name=\"" + localeMgr.getPropertyKeyValue("labels", user.getLocaleId(), menuId) + "\"");
			if (elementsInLine != null && elementsInLine.intValue() > 0) {
				result.append(" lineCount=\"" + elementsInLine + "\"");
			}
			result.append(">");
			result.append(subMenusXml);
			result.append("</Menu>");
		}
		return result.toString();
	}


	/**
	 * On a lite site the five listed action types are hidden from menus even when permitted; on
	 * any other site nothing is hidden.
	 */
	private boolean isHideForLightVSE(IUserActionType type) {

		boolean result = false;
		if (SiteManagerFactory.getSiteManager().isLiteVSE()) {
			switch (type) {
				case VIEW_ALARM_MONITOR:
				case CREATE_NEW_PROBLEM_REPORT:
				case VIEW_AND_SEARCH_REPORTS:
				case VIEW_SEARCH_EXECUTION_RESULTS:
				case VIEW_PRODUCT_LINES:
					result = true;
					break;
				default:
					break;
			}
		}
		return result;
	}


	/**
	 * Finds the first action whose submenu id equals the link and returns the result of that
	 * action's permission check. Map order decides which action is tested when several share an
	 * id; for DeviceManagement, UPDATE_DEVICE is checked rather than VIEW_DEVICE_MANAGEMENT.
	 */
	private boolean isDefaultLinkAllowdToUser(String loginName, String defaultLink,
			Map<IUserActionType, String> allSubMenus) {

		IUserActionType defaultAction = null;
		for (IUserActionType actionType : allSubMenus.keySet()) {
			if (allSubMenus.get(actionType).equals(defaultLink)) {
				defaultAction = actionType;
				break;
			}
		}
		Message message = ActionManagerFactory.getActionManager().checkPermission(loginName, defaultAction);
		return message.is_success();
	}
}
