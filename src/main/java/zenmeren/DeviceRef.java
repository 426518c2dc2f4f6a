/*
 * Serves the device and product-line pages of the web UI. Public methods take a ReflectionInput,
 * read request values from its _tableOfParam hashtable, call device, product-line,
 * collection-execution or remote-server facades, and fill the inherited reply object _dr with XML
 * and the name of the XSL view that renders it; many first check the caller's permission or the
 * licence limit and answer with a message page on failure. Handlers that serve both a form and a
 * client branch on ri._requestSource: source 0 gets an HTML message page through
 * ReturnMessage.xsl, any other source gets a bare UTF-8 XML document. Device lists are kept in the
 * session under "RawXmlData" so a later request for the same page can re-sort them without
 * fetching again. An uploaded OPC property configuration file travels between requests as a path
 * with its separators encoded as '|', and is taken back only from the upload folder.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.collection.execution.CollectionExecution;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceDiscoveryManager;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.easydeviceaccess.EasyDeviceAccessFacadeFactory;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.productline.ProductLineFacade;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class DeviceRef extends BaseRef implements IZenmerenConstants, IMessageConstants
{
	/**
	 * XSL view names that the handlers put in _dr.xslName; the servlet layer renders the reply XML
	 * with the named sheet.
	 */
	private final static String 	c_XSL_FOR_DVC_LIST = "DeviceList.xsl";
	private final static String 	c_XSL_FOR_DVC_LIST_WRAPPER = "DeviceListWrapper.xsl";
	private final static String 	c_XSL_FOR_ADD_DEVICE_SETTINGS = "AddDevice.xsl";
	private final static String     c_XSL_FOR_EDIT_DEVICE_MANAGER = "EditDeviceManager.xsl";
	private final static String     c_XSL_FOR_EDIT_SETTINGS_MODAL_DEVICE_MANAGER = "EditDeviceSettingsModalManager.xsl";
	private final static String     c_XSL_FOR_EDIT_DEVICE_SETTINGS = "EditDevice.xsl";
	private final static String     c_XSL_FOR_EDIT_DEVICE_MODAL_SETTINGS = "EditDeviceModal.xsl";
	private final static String 	c_XSL_FOR_PL_LIST = "ProductLinesList.xsl";
	private final static String 	c_XSL_FOR_PL_SETTINGS = "ProductLineSettings.xsl";
	private final static String 	c_XSL_FOR_OPC_FILE_UPLOAD_REPLY = "OPCFileUploadReply.xsl";

	/**
	 * Wrapper elements placed around the XML fragments built for the add-device and
	 * protocol-settings views; each opening tag is paired with its closing tag below.
	 */
	private final static String c_ADD_DEVICE_SETTINGS_TAG    = "<AddDeviceSettings>";
	private final static String c_ADD_DEVICE_TAG    		 = "<AddDevice>";
	private final static String c_CLS_ADD_DEVICE_SETTINGS_TAG    = "</AddDeviceSettings>";
	private final static String c_CLS_ADD_DEVICE_TAG    		 = "</AddDevice>";

	private static String c_XSL_FOR_DEVICE_PL_SETTINGS = "DeviceProductLineSettings.xsl";
	private static String c_XSL_FOR_DEVICE_PL_SETTINGS_MODAL = "DeviceProductLineSettingsModal.xsl";
	private static String c_XSL_FOR_DEVICE_EXEC = "DeviceListByPlAndCp.xsl";
    /**
     * Wraps the true/false auto-discovery flag that DeviceList appends to the device list XML.
     */
    private static final String c_ENABLE_AUTO_DISCOVERY_TAG    = "<EnableAutoDiscovery>";
	private static final String c_CLS_ENABLE_AUTO_DISCOVERY_TAG    = "</EnableAutoDiscovery>";
	
	/**
	 * Header keys passed to the message builders so that a reply page shows which operation
	 * produced it.
	 */
	private final static String c_HEADER_PL_VIEW_PRODUCT_LINES = "ViewProductLines";
	private final static String c_HEADER_PL_VIEW_DEVICES = "ViewDevices";
	private final static String c_HEADER_PL_PROTOCOL_SETTINGS = "ProductLineProtocolSettings";
	private final static String c_HEADER_PL_UPDATE_PL_SETTINGS = "UpdateProductLineSettings";
	private final static String c_HEADER_PL_DELETE_PRODUCT_LINE = "DeleteProductLine";
	private final static String c_HEADER_DEVICE_ADD_DEVICE_SETTINGS = "AddDeviceSettings";
	private final static String c_HEADER_DEVICE_GET_DEVICE_SETTINGS = "GetDeviceSettings";
	private final static String c_HEADER_DEVICE_ADD_DEVICE = "AddDevice";
	private final static String c_HEADER_DEVICE_DELETE_DEVICE = "DeleteDevice";
	private final static String c_HEADER_DEVICE_EDIT_DEVICE = "EditDevice";
	private final static String c_HEADER_DEVICE_EDIT_DEVICE_SETTINGS = "EditDeviceSettings";
	private final static String c_HEADER_AUTO_DISCOVERY = "AutoDiscovery";
	/**
	 * Action types handed, with the login name, to the reflection transformer for device views;
	 * each list below is fixed by the static block and only read afterwards.
	 */
	private static List<IUserActionType> deviceActionTypeList = new ArrayList<IUserActionType>();
	private static List<IUserActionType> productLineActionTypeList = new ArrayList<IUserActionType>();
	private static List<IUserActionType> allContextTabsActionTypeList = new ArrayList<IUserActionType>();
	private static List<IUserActionType> singleContextTabsActionTypeList = new ArrayList<IUserActionType>();
	private static List<IUserActionType> easyRemoteAccessToDeviceActionTypes = new ArrayList<IUserActionType>();

	/**
	 * Facades are taken once per instance and shared by every handler of that instance;
	 * deviceAutoDiscovery fetches its own facade from the factory instead.
	 */
	private DeviceFacade deviceFacade = DeviceFacadeFactory.getDeviceFacade();
	private RemoteServerFacade _remoteServer;	
	private ProductLineFacade _productLineFacade = ProductLineFacade.create();	

	/**
	 * Fills the static action-type lists once, when the class loads, before any handler can pass
	 * them to the transformer.
	 */
	static
	{
		deviceActionTypeList.add(IUserActionType.VIEW_EXECUTIONS);
		deviceActionTypeList.add(IUserActionType.CREATE_DEVICE);
		deviceActionTypeList.add(IUserActionType.UPDATE_DEVICE);
		deviceActionTypeList.add(IUserActionType.DELETE_DEVICE);
		deviceActionTypeList.add(IUserActionType.DEVICE_AUTO_DISCOVERY);
		deviceActionTypeList.add(IUserActionType.VIEW_ANALYSIS_RULES);
		deviceActionTypeList.add(IUserActionType.STOP_ALL_EXECUTION_PROFILES);
		deviceActionTypeList.add(IUserActionType.RESUME_ALL_EXECUTION_PROFILES);
		deviceActionTypeList.add(IUserActionType.VIEW_CURRENT_EXECUTION_STATUS);
		deviceActionTypeList.add(IUserActionType.ABORT_CURRENT_EXECUTION);
		deviceActionTypeList.add(IUserActionType.VIEW_EXECUTION_PROFILE_MANAGEMENT);
		deviceActionTypeList.add(IUserActionType.ACTIVATE_EXECUTION_PROFILE);
		deviceActionTypeList.add(IUserActionType.DEACTIVATE_EXECUTION_PROFILE);
		deviceActionTypeList.add(IUserActionType.EXECUTE_NOW_EXECUTION_PROFILE);
		deviceActionTypeList.add(IUserActionType.VIEW_DEVICE_MANAGEMENT);
		deviceActionTypeList.add(IUserActionType.VIEW_CP_CONTENT);
		
		productLineActionTypeList.add(IUserActionType.VIEW_PRODUCT_LINES);
		productLineActionTypeList.add(IUserActionType.VIEW_EXECUTION_PROFILES_OF_PRODUCT_LINE);
		productLineActionTypeList.add(IUserActionType.ACTIVATE_EXECUTION_PROFILE_OF_PRODUCT_LINE);
		productLineActionTypeList.add(IUserActionType.VIEW_PROTOCOL_SETTINGS_OF_PRODUCT_LINE);
		productLineActionTypeList.add(IUserActionType.UPDATE_PROTOCOL_SETTINGS_OF_PRODUCT_LINE);
		productLineActionTypeList.add(IUserActionType.VIEW_ANALYSIS_RULES_OF_PRODUCT_LINE);
		productLineActionTypeList.add(IUserActionType.UPDATE_ANALYSIS_RULE_OF_PRODUCT_LINE);
		productLineActionTypeList.add(IUserActionType.RESTORE_ANALYSIS_RULE_OF_PRODUCT_LINE);
		productLineActionTypeList.add(IUserActionType.DELETE_PRODUCT_LINE);
		productLineActionTypeList.add(IUserActionType.IMPORT_PRODUCT_LINE);
		
		allContextTabsActionTypeList.add(IUserActionType.VIEW_EXECUTIONS);
		allContextTabsActionTypeList.add(IUserActionType.VIEW_SEARCH_EXECUTION_RESULTS);
		allContextTabsActionTypeList.add(IUserActionType.VIEW_ACTIVITIES);
		allContextTabsActionTypeList.add(IUserActionType.VIEW_ALARM_MONITOR);
		allContextTabsActionTypeList.add(IUserActionType.VIEW_REMOTE_ACCESS);
		allContextTabsActionTypeList.add(IUserActionType.VIEW_AND_SEARCH_REPORTS);
		allContextTabsActionTypeList.add(IUserActionType.VIEW_CP_CONTENT);
		
		singleContextTabsActionTypeList.add(IUserActionType.VIEW_EXECUTIONS);
		singleContextTabsActionTypeList.add(IUserActionType.VIEW_CURRENT_EXECUTION_STATUS);
		singleContextTabsActionTypeList.add(IUserActionType.VIEW_SEARCH_EXECUTION_RESULTS);
		singleContextTabsActionTypeList.add(IUserActionType.VIEW_ACTIVITIES);
		singleContextTabsActionTypeList.add(IUserActionType.VIEW_ALARM_MONITOR);
		singleContextTabsActionTypeList.add(IUserActionType.VIEW_ANALYSIS_RULES);
		singleContextTabsActionTypeList.add(IUserActionType.VIEW_REMOTE_ACCESS);
		singleContextTabsActionTypeList.add(IUserActionType.VIEW_CP_CONTENT);

		easyRemoteAccessToDeviceActionTypes.add(IUserActionType.EXECUTE_EASY_REMOTE_ACCESS_DEVICE);
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//  Constructor
	//////////////////////////////////////////////////////////////////////////////////

	public DeviceRef() throws Exception
	{
		// The remote-server facade is fetched here rather than in a field initialiser because the
		// factory call may throw; if it does, the exception leaves the constructor and no instance
		// is made.
		_remoteServer = RemoteServerFacadeFactory.getRemoteServers();
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Devices
	//////////////////////////////////////////////////////////////////////////////////

	public DispatchReply AddDevice(ReflectionInput ri)
	{
		// Copied first, because the branch near the end reads _dr.requestSource to choose between
		// the HTML message page and the bare XML reply.
		_dr.requestSource = ri._requestSource;

		// Runs before the parameters are decoded so that, when addDevice reads the table, a
		// recalled OPC file name is already a TempFile, or has been removed if it was empty or
		// outside the upload folder.
		recallFile(ri._tableOfParam);
		
		// decode Device param list
		this.putAlteredParametersListInHash("_", (String) ri._tableOfParam.remove("RVSL"), "RVS", ri._tableOfParam);
		// Adds the request source to the table after the RVSL list has been spread into RVS
		// entries, so the facade sees both.
		ri.insertSrcToTable();

		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		// On denial the returned message carries c_MSG_ID_NO_PERMISSION, which the form branch
		// below tests to choose the permission-failure page.
		Message msg = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.CREATE_DEVICE);
		if(msg.is_success())
		{
			try
			{
				// A SiteException is turned into its message so that failure and success share the
				// same reply path below.
				msg = deviceFacade.addDevice(ri._tableOfParam);
			}
			catch(SiteException e)
			{
				msg = e.getSiteMessage();
			}
		}
				
		// There are two possible sources for this request:
		// 1. From a html form
		// 2. From UI's thin client
		// Each is handled in a different manner:
		if(_dr.requestSource == 0)
		{
			if(msg.is_success())
			{
				// After a successful add, the form's opener parent is sent back to the device list
				// page.
				_dr.xmlReply = returnMessage(loginName, ri._path, msg, "DeviceRef_DeviceList?", c_RMTARGET_OPEN_IN_OPENER_PARENT, "", c_HEADER_DEVICE_ADD_DEVICE, "false");
			}
			else if(c_MSG_ID_NO_PERMISSION.equals(msg.get_messageID()))
			{
				_dr.xmlReply = returnPermissionFailureMessage(ri._path, msg, "", c_RMTARGET_REFRESH, "",
															  c_HEADER_DEVICE_ADD_DEVICE, "false", loginName, IUserActionType.CREATE_DEVICE);
			}
			else
			{
				String returnAction = c_RMTARGET_CLOSE;
				String returnPage   = "";
				// When the failure message contains the OPC import failure id, the reply reloads
				// the device list in the opener's parent instead of only closing the dialog.
				if(msg.contains(c_MSG_ID_OPC_PROPERTY_CONFIGURATION_FILE_IMPORT_FAILURE))
				{
					returnAction = c_RMTARGET_OPEN_IN_OPENER_PARENT;
					returnPage   = "DeviceRef_DeviceList?";
				}
				_dr.xmlReply = returnMessage(loginName, ri._path, msg, returnPage, returnAction, "", c_HEADER_DEVICE_ADD_DEVICE, "false");
			}
			
			_dr.xslName = "ReturnMessage.xsl";
		}
		else
		{
			// Client path: the reply is the XML declaration followed by the message XML, with an
			// extra payload element only on success.
			_dr.xmlReply = new SmartString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

			XMLBuilder result = new XMLBuilder();

			if(msg.is_success())
			{
				// Reads the fifth message parameter as the new device's serial number, so a
				// success message from addDevice must carry at least five parameters.
				Object [] msgParams = msg.getParams();
				// Grab the device SN from the message params
				String deviceSN = (String) msgParams[4];
				result.addElement("DeviceSN", deviceSN);
			}

			// On failure the builder is still empty, so the message XML carries no DeviceSN
			// element.
			_dr.xmlReply.append(msg.toXml(localeId, result.toString()));
		}

		return _dr;
	}

	public DispatchReply AddDeviceSettings(ReflectionInput ri)
	{	
		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		
		Message msg = null;
		
		try
		{
			// The licence check throws when the limit is reached; its message then replaces the
			// product-line list and the form is not shown.
			SiteManagerFactory.getSiteManager().checkLicenseLimit(false);
		}
		catch(SiteException e)
		{
			msg = new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
		}
		
		String xmlString = null;
		// The product-line list is fetched only when the licence check passed.
		if (msg == null)
			xmlString = _productLineFacade.getProductLinesList(localeId);
		
		// checkIfMessage tells a real list from a message returned in its place; both a licence
		// failure and such a message lead to the error page.
		if (msg == null && !checkIfMessage(xmlString))
		{
			// Wraps the list with the IP-restriction and lite flags inside one AddDevice element,
			// which AddDevice.xsl reads as a single document.
			xmlString = c_ADD_DEVICE_TAG + xmlString;
			xmlString += getIsDeviceAddressIpRestricted();
			xmlString += getIsLiteVSE();
			xmlString += c_CLS_ADD_DEVICE_TAG;
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString), loginName, deviceActionTypeList);
			_dr.xslName = c_XSL_FOR_ADD_DEVICE_SETTINGS;
		}
		else
		{
			if (msg == null)
			{
				// No licence error but the list came back as a message, so a generic product-list
				// failure message is used instead.
				msg = new Message(false, c_MSG_PL_LIST, new Object[0]);
			}
			// The error page points back to the device list in the opener's parent.
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, msg, "DeviceRef_DeviceList", c_RMTARGET_OPEN_IN_OPENER_PARENT, "", 
					c_HEADER_DEVICE_ADD_DEVICE_SETTINGS, ri._urlPrefix);
		}

		return _dr;
	}

	public DispatchReply DeleteDevice(ReflectionInput ri)
	{
		// Copied first because the reply branch below depends on the request source.
		_dr.requestSource = ri._requestSource;

		//UI might send more than one DeviceSNList.
		ri.insertSrcToTable();
		// Decodes the "_"-delimited DeviceList value into the table after the source is added, so
		// deleteDevices reads each serial number from the table.
		this.DecodeParamsList("_", (String)ri._tableOfParam.get("DeviceList"), ri._tableOfParam);

		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		
		Message msg = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.DELETE_DEVICE);
		if(msg.is_success())
		{
			// Deletion runs only after the permission check succeeds; otherwise msg stays the
			// permission failure message.
			msg = deviceFacade.deleteDevices(ri._tableOfParam);
		}
		
		// There are two possible sources for this request from a from or from the UI
		if(_dr.requestSource == 0)
		{
			// A message is generated in each case and sent to the client
			if (c_MSG_ID_NO_PERMISSION.equals(msg.get_messageID()))
			{
				_dr.xmlReply = returnPermissionFailureMessage(ri._path, msg,"", c_RMTARGET_REFRESH, "",
						c_HEADER_DEVICE_DELETE_DEVICE, "false", loginName, IUserActionType.DELETE_DEVICE);
			}
			else 
			{
				_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_REFRESH, "",
						c_HEADER_DEVICE_DELETE_DEVICE, "false");
			}
			
			_dr.xslName = "ReturnMessage.xsl";
		}
		else
		{
			// Client path: one XML document made of the declaration and the message, whatever the
			// outcome.
			_dr.xmlReply = new SmartString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + msg.toXml(localeId));
		}

		return _dr;
	}
	
	public DispatchReply deviceAutoDiscovery(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		
		Message message = null;
		// Checked before discovery starts; a denied user gets the permission page and discovery is
		// never called.
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.DEVICE_AUTO_DISCOVERY);
		if (!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
					c_HEADER_PL_VIEW_DEVICES, "false", loginName, IUserActionType.DEVICE_AUTO_DISCOVERY);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		try
		{
			// Uses a facade fresh from the factory; a SiteException from getting it or from
			// discover() is logged and turned into the reply message.
			message = DeviceFacadeFactory.getDeviceFacade().discover();
		}
		catch (SiteException se)
		{
			Logger.ERROR("Failed to get device facade", se);
			message = new Message(se.is_success(), se.get_errorMsgID(), se.get_msgParams());
		}
		
		// The outcome message page refreshes its target when closed, so the device view shows any
		// devices found.
		_dr.xmlReply = returnMessage(loginName, ri._path, message, "", c_RMTARGET_REFRESH, "", c_HEADER_AUTO_DISCOVERY,
				"false");
		_dr.xslName = "ReturnMessage.xsl";
		return _dr;
	}


	public DispatchReply DeviceListByPLAnCP(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		String c_ELEMENT_LIST = "DeviceList";
		String c_ELEMENT = "DeviceItem";
		String c_DEFAULT_SORT = "Device/DN";
		String c_DEFAULT_ORDER = "ascending";
		String c_DEFAULT_SECONDARY_SORT = "Device/DN";
		String c_DEFAULT_SECONDARY_ORDER = "ascending";
		
		String pageName = (String)ri._tableOfParam.get("PageName");		
		// Only a request whose PageName is "DL" counts as a repeat view; a missing or other name
		// means the first view of the page.
		boolean bFirstTime = (pageName == null || !pageName.equals("DL"));
		
		String plId = (String)ri._tableOfParam.get("PLID");
		String cpStringID = (String)ri._tableOfParam.get("CPRadio");
		// CPRadio must hold a decimal integer; a missing or non-numeric value makes parseInt throw
		// NumberFormatException, which leaves this method.
		int cpId = Integer.parseInt(cpStringID);
				
		CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();
		
		// Fetches the devices of the given product line and collection plan as XML in the user's
		// locale.
		SmartString deviceList = ce.getDeviceListXmlByPlAndCp(getLocaleId(loginName), plId, cpId);
		
		TempFile oSortedXml = null;
		if(deviceList != null)
		{
			// Sorts DeviceItem elements under DeviceList by Device/DN ascending as text, unless
			// the request names another sort; the result is a temp file streamed back as the
			// reply.
			oSortedXml = _oRefTrans.sortRawXml(ri._tableOfParam, c_ELEMENT_LIST, c_ELEMENT,
											   null, c_DEFAULT_SORT, c_DEFAULT_ORDER, "text",
											   c_DEFAULT_SECONDARY_SORT, c_DEFAULT_SECONDARY_ORDER, "text",
											   deviceList, bFirstTime, deviceActionTypeList);
		}
		
		if(oSortedXml != null)
		{
			// A sorted temp file is streamed as the reply instead of being loaded into xmlReply.
			_dr._streamReply =  oSortedXml;
		}
		else
		{
			// Without a sorted file the raw list, possibly null, goes through the transformer
			// unsorted.
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(deviceList, loginName, deviceActionTypeList);
		}
		
		_dr.xslName = c_XSL_FOR_DEVICE_EXEC;
		
		return _dr;
	}

	public DispatchReply DevicesFrameMain(ReflectionInput ri)
	{
		_dr.xslName = "DevicesFrameMain.xsl";
		StringBuilder reply = new StringBuilder();
		String state = (String) ri._tableOfParam.get("State");
		// Each optional value is escaped before it is put between tags, so characters such as '<'
		// or '&' in it cannot break the reply XML.
		if ((state != null) && (!"".equals(state)))
		{
			reply.append("<State>");
			// Example: a State of a<b becomes a&lt;b inside the State element.
			reply.append(escapeHtmlAttribute(state));
			reply.append("</State>");
		}
		String lastValue = (String) ri._tableOfParam.get("LastValue");
		if ((lastValue != null) && (!"".equals(lastValue)))
		{
			reply.append("<LastValue>");
			reply.append(escapeHtmlAttribute(lastValue));
			reply.append("</LastValue>");
		}

		// Add easy remote access titles to xml reply:
		try
		{
			// The default titles for each remote access type are parsed as JSON and written back
			// as text inside an ERA element.
			JSONObject jsArray = new JSONObject(EasyDeviceAccessFacadeFactory.getInstance().getDefaultTitlesForAccessTypes());
			reply.append("<ERA>");
			reply.append(jsArray.toString());
			reply.append("</ERA>");
		}
		catch(Exception e)
		{
			// A failure only drops the ERA element; the frame is still built with the state
			// values.
			Logger.ERROR("Failed to initialize Easy Remote Access mechanism", e);
		}
		
		// Uses the easy-remote-access action list so the view learns whether this login may run
		// remote access to a device.
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(reply.toString()), (String) ri._tableOfParam.get("LoginName"), easyRemoteAccessToDeviceActionTypes);

		return _dr;
	}
	
	public DispatchReply DeviceListFrameSet(ReflectionInput ri)
	{
		_dr.xslName = "DevicesFrameSet.xsl";
		// Static frameset: the sheet needs no data, so an empty element is enough as reply XML.
		_dr.xmlReply = new SmartString("<e></e>");
		return _dr;
	}
	
	public DispatchReply DeviceTabsForAll(ReflectionInput ri)
	{
		_dr.xslName = "DeviceTabsForAll.xsl";
		
		// Only the permitted tab actions matter here, so the payload is an empty element and the
		// action list drives the view.
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString("<e></e>"), 
				(String) ri._tableOfParam.get("LoginName"), allContextTabsActionTypeList);
		
		return _dr;
	}

	public DispatchReply DeviceTabsForSingle(ReflectionInput ri)
	{
		_dr.xslName = "DeviceTabsForSingle.xsl";
		
		// The DeviceID is escaped before it is placed in the reply so the tabs can address the
		// chosen device.
		final SmartString reply = new SmartString("<DeviceID>" + escapeHtmlAttribute((String) ri._tableOfParam.get("DeviceID")) 
				+ "</DeviceID>");

		_dr.xmlReply = _oRefTrans.getReflectionXmlString(reply, (String) ri._tableOfParam.get("LoginName"), 
				singleContextTabsActionTypeList);
		
		return _dr;
	}
	
	public DispatchReply DeviceListLeftFrame(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		// Viewing the left frame needs device management permission; a denial returns the
		// permission page before the session is touched.
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_DEVICE_MANAGEMENT);
		if(!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
					c_HEADER_PL_VIEW_DEVICES, "false", loginName, IUserActionType.VIEW_DEVICE_MANAGEMENT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		String c_ELEMENT_LIST = "DeviceList";
		String c_ELEMENT = "DeviceItem";
		String c_DEFAULT_SORT = "Device/DN";
		String c_DEFAULT_ORDER = "ascending";
		String c_DEFAULT_SECONDARY_SORT = "Device/DN";
		String c_DEFAULT_SECONDARY_ORDER = "ascending";

		TempFile oSortedXml = null;

		SmartString deviceList = null;

		_dr.requestSource = ri._requestSource;

		// A missing session entry for the decoded cookie means the login has ended, so the login
		// page is returned instead.
		TimeStamp timeStamp = (TimeStamp)ri._sessionManager.getIfExits(ri.getDecodedCookieID());

		if(timeStamp == null)
		{
			// Returns before any lock is taken, so no unlock is needed on this path.
			return LoginNeeded(ri);
		}

		// The left frame always fetches a fresh list, unlike DeviceList, which can reuse the
		// session copy.
		deviceList = getDeviceListXMLForUI(getLocaleId(loginName));
		try
		{
			// The list is stored under the lock so that DeviceList, which reads "RawXmlData" under
			// the same lock, never sees a half-written entry.
			timeStamp.lock();

			Session session = timeStamp.getSession();

			if (session != null)
			{
				session.setKey("RawXmlData", deviceList);
			}
			else
			{
				Logger.ERROR("Could not write Device list to Session");
			}
		}
		catch(Exception e)
		{
			Logger.ERROR("Failed Using the Session's raw data",e);
		}
		finally
		{
			if (timeStamp != null)
			{
				timeStamp.unlock();

				// Ends the element lock for this cookie as well; every path that passes the
				// getIfExits check reaches this finally block.
				ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
			}
		}
		
		if(deviceList != null)
		{
			// Sorting is always done as a first view here (true), since the list was fetched
			// afresh.
			oSortedXml = _oRefTrans.sortRawXml(ri._tableOfParam, c_ELEMENT_LIST, c_ELEMENT,
											   null, c_DEFAULT_SORT, c_DEFAULT_ORDER, "text",
											   c_DEFAULT_SECONDARY_SORT, c_DEFAULT_SECONDARY_ORDER, "text",
											   deviceList, true, deviceActionTypeList);
		}
		
		// Streams the sorted temp file when there is one; otherwise the raw list goes through the
		// transformer.
		if(oSortedXml != null)
		{
			_dr._streamReply =  oSortedXml;
		}
		else
		{
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(deviceList, loginName, deviceActionTypeList);
		}
		
		_dr.xslName = "DeviceListLeftFrame.xsl";
		return _dr;
	}

	public DispatchReply DeviceList(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_DEVICE_MANAGEMENT);
		if(!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
					c_HEADER_PL_VIEW_DEVICES, "false", loginName, IUserActionType.VIEW_DEVICE_MANAGEMENT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		String c_ELEMENT_LIST = "DeviceList";
		String c_ELEMENT = "DeviceItem";
		String c_DEFAULT_SORT = "Device/DN";
		String c_DEFAULT_ORDER = "ascending";
		String c_DEFAULT_SECONDARY_SORT = "Device/DN";
		String c_DEFAULT_SECONDARY_ORDER = "ascending";

		TempFile oSortedXml = null;

		SmartString deviceList = null;

		boolean isAutoDiscoveryExists = false;

		String pageName = (String)ri._tableOfParam.get("PageName");		
		// Example: PageName "DL" gives bFirstTime false, so the list is read from the session; any
		// other or missing name fetches it again.
		boolean bFirstTime = (pageName == null || !pageName.equals("DL"));
		// A refresh request also forces a new fetch even when the page is not shown for the first
		// time.
		boolean bRefresh = this.checkRequestHistory(ri);

		_dr.requestSource = ri._requestSource;

		// Source 0 builds the sortable HTML list from the session cache; any other source gets
		// plain device XML built from facade objects.
		if(_dr.requestSource == 0)
		{
			TimeStamp timeStamp = (TimeStamp)ri._sessionManager.getIfExits(ri.getDecodedCookieID());

			if(timeStamp == null)
			{
				return LoginNeeded(ri);
			}
			// Read per request and embedded as EnableAutoDiscovery, together with the lite flag,
			// after the device list.
			isAutoDiscoveryExists = DeviceDiscoveryManager.getInstance().isEnabled();

			StringBuilder autoDiscoveryXml = new StringBuilder();
			autoDiscoveryXml.append(getIsLiteVSE());
			autoDiscoveryXml.append(c_ENABLE_AUTO_DISCOVERY_TAG);
			autoDiscoveryXml.append(isAutoDiscoveryExists);
			autoDiscoveryXml.append(c_CLS_ENABLE_AUTO_DISCOVERY_TAG);

			// Fetch and store the list for a first view or a refresh; otherwise reuse the copy
			// stored by an earlier request.
			if(bFirstTime || bRefresh)
			{
				deviceList = getDeviceListXMLForUI(getLocaleId(loginName));
				try
				{
					timeStamp.lock();

					Session session = timeStamp.getSession();

					if (session != null)
					{
						session.setKey("RawXmlData", deviceList);
					}
					else
					{
						Logger.ERROR("Could not write Device list to Session");
					}
				}
				catch(Exception e)
				{
					Logger.ERROR("Failed Using the Session's raw data",e);
				}
				finally
				{
					if (timeStamp != null)
					{
						timeStamp.unlock();

						ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
					}
				}
			}
			else
			{
				try
				{
					timeStamp.lock();

					Session session = timeStamp.getSession();

					if (session != null)
					{
						// Reuses the list stored by the first view, so sorting or paging does not
						// query the devices again; a missing key gives null here.
						deviceList = (SmartString)session.getKey("RawXmlData");
					}
					else
					{
						Logger.ERROR("Could not get Device list from Session");
						// Without a session the list is fetched again so the page still shows
						// devices.
						deviceList = getDeviceListXMLForUI(getLocaleId(loginName));
					}
				}
				catch(Exception e)
				{
					Logger.ERROR("Failed Using the Session's raw data",e);
					deviceList = getDeviceListXMLForUI(getLocaleId(loginName));
				}
				finally
				{
					if (timeStamp != null)
					{
						timeStamp.unlock();

						ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
					}
				}
			}
			if(deviceList != null)
			{
				// The list is copied into a new SmartString before the auto-discovery XML is
				// appended, so the object stored in the session keeps its original content for the
				// next request.
				deviceList = new SmartString(deviceList.toString());
				deviceList.append(autoDiscoveryXml.toString());
				oSortedXml = _oRefTrans.sortRawXml(ri._tableOfParam, c_ELEMENT_LIST, c_ELEMENT,
												   null, c_DEFAULT_SORT, c_DEFAULT_ORDER, "text",
												   c_DEFAULT_SECONDARY_SORT, c_DEFAULT_SECONDARY_ORDER, "text",
												   deviceList, bFirstTime, deviceActionTypeList);
			}

			if(oSortedXml != null)
			{
				_dr._streamReply =  oSortedXml;
			}
			else
			{
				// Without a sorted file the reply holds only the lite and auto-discovery XML; the
				// device list is not included.
				deviceList = new SmartString(autoDiscoveryXml.toString());
				_dr.xmlReply = _oRefTrans.getReflectionXmlString(deviceList, loginName, deviceActionTypeList);
			}

			_dr.xslName = c_XSL_FOR_DVC_LIST;

		}
		else
		{

			List<Device> devices;            
			// A non-empty IP parameter narrows the result to devices at that address; an empty or
			// missing one returns every device.
			final String ip = (String) ri._tableOfParam.get("IP");
			if(ip != null && !ip.equals(""))
			{
			    devices = deviceFacade.getDevicesByAddress(ip);
			}
			else
			{
			    devices = deviceFacade.getAllDevices();
			}
			
			String devicesStr; 
			try
			{
				// A SiteException while building XML is logged and gives an empty device section,
				// so the client still receives a well-formed declaration.
				devicesStr = ZenmerenTools.devicesToXml(devices, true);
			}
			catch (SiteException e)
			{
				Logger.ERROR("error getting device list", e);
				devicesStr = "";
			}
			
			// Client path: only the XML declaration and the device XML, with no view name set
			// here.
			_dr.xmlReply = new SmartString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + devicesStr);
		}     
		
		return _dr;

	}

	public DispatchReply DeviceListWrapper(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		
		// The wrapper needs permission to view executions, not device management.
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_EXECUTIONS);
		if(!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
					c_HEADER_PL_VIEW_DEVICES, "false", loginName, IUserActionType.VIEW_EXECUTIONS);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		TimeStamp timeStamp = (TimeStamp)ri._sessionManager.getIfExits(ri.getDecodedCookieID());
		if(timeStamp == null)
		{
			return LoginNeeded(ri);
		}
		// Ends the element lock right after the session check, as other handlers do in their
		// finally blocks, since this method does not use the session.
		ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
		
		// The product-line list from the database is the wrapper's data; the devices themselves
		// are loaded by later requests.
		SmartString result = new SmartString(ProductLinesDBFactory.createProductLinesDB().getPLList(localeId));
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(result, loginName, deviceActionTypeList);
		_dr.xslName = c_XSL_FOR_DVC_LIST_WRAPPER;
		return _dr;
	}

	public DispatchReply NewOPCPropertyConfigurationFiles(ReflectionInput ri)
	{
		// Get the new uploaded file
		TempFile opcPropertyConfigurationFile = (TempFile) ri._tableOfParam.get("message");
		// The new upload is kept past the request; recallFile later reopens it by name when the
		// device form is submitted.
		opcPropertyConfigurationFile.deleteOnExit(false);

		// If old file is found in the hashtable - delete it
		String fileName = (String) ri._tableOfParam.get("OPCPropertyConfigurationFile");
		if (fileName != null)
		{
			// The form returns the previous name with '|' in place of separators; this restores
			// the real path before any check.
			fileName = convertFileName(fileName, false);
		}
		// The old file is deleted only if its canonical path lies inside the folder of the new
		// upload, so a name outside that folder never leads to a deletion.
		if ((fileName != null) && (!fileName.equals(""))
				&& isInFolder(new File(fileName), opcPropertyConfigurationFile.getAbsoluteFile().getParentFile()))
		{
			HandleFiles.deleteFile(fileName);
		}

		// Now put the new name in the request object
		SmartString st = new SmartString();
		st.append("<Reflection><FileName>");
		// The returned name is encoded with '|' so it can travel through the form; on Unix
		// /tmp/up/f.xml becomes |tmp|up|f.xml.
		st.append(convertFileName(opcPropertyConfigurationFile.getAbsolutePath(), true));
		st.append("</FileName></Reflection>");

		_dr.xslName = c_XSL_FOR_OPC_FILE_UPLOAD_REPLY;
		_dr.xmlReply = st;

		return _dr;
	}

	/**
	 * Tells whether a file lies inside a folder by comparing canonical paths; a null folder or any
	 * IOException counts as outside.
	 */
	private static boolean isInFolder(File file, File folder)
	{
		if (folder == null)
		{
			return false;
		}
		try
		{
			// Canonical paths resolve ".." and links, so /tmp/up/../etc/x becomes /tmp/etc/x and
			// fails the prefix test for /tmp/up.
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator))
			{
				folderPath += File.separator;
			}
			// The trailing separator stops a sibling folder from matching: /tmp/upload/x starts
			// with /tmp/up but not with /tmp/up/.
			return file.getCanonicalPath().startsWith(folderPath);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved is treated as outside the folder.
			return false;
		}
	}

	/**
	 * Swaps the platform separator for '|' when encoding and back when decoding; the two are
	 * inverse only if the real path contains no '|'.
	 */
	private String convertFileName(String fileName, boolean encode)
	{
		char placeHolderChar = '|';

		if (encode)
		{
			return fileName.replace(File.separatorChar, placeHolderChar);
		}
		else // decode
		{
			return fileName.replace(placeHolderChar, File.separatorChar);
		}
	}

	/**
	 * Turns the OPCPropertyConfigurationFile value of a resubmitted form back into a TempFile in
	 * the table, or removes the entry when it is empty or points outside the upload folder.
	 */
	private void recallFile(Hashtable map)
	{
		// If an old file is in the hashtable, we need to put it as a temp file
		String fileName = (String) map.get("OPCPropertyConfigurationFile");
		if (fileName != null)
		{
			// An empty name means no file was chosen, so the key is dropped rather than left as an
			// empty string.
			if (fileName.equals(""))
			{
				map.remove("OPCPropertyConfigurationFile");
			}
			else
			{
				// The recalled name is quoted and has its separators encoded as "|"
				// First - get rid of the quotes on the sides by cropping
				fileName = fileName.substring(1, fileName.length() - 1);
				// Step 2 - restore the path separators
				fileName = convertFileName(fileName, false);
				// Only a file that the upload stored in the temp folder is taken; another name is dropped
				if (!isInFolder(new File(fileName), new File(FileKeyFactory.get_path())))
				{
					map.remove("OPCPropertyConfigurationFile");
					return;
				}

				// Reopens the earlier upload by its path; after this the table holds a TempFile,
				// not a String, under the same key.
				TempFile tempFile = new TempFile(fileName);
				// Marked for deletion on exit, unlike the upload step, which kept the file alive
				// for this later request.
				tempFile.deleteOnExit(true);

				map.put("OPCPropertyConfigurationFile", tempFile);
			}
		}
	}

	public DispatchReply EditDevice(ReflectionInput ri)
	{
		_dr.requestSource = ri._requestSource;

		// Same order as AddDevice: the file is recalled before the parameters are decoded and
		// passed on.
		recallFile(ri._tableOfParam);
		
		// Combine the serial number into one into an array
		this.putAlteredParametersListInHash("_", (String) ri._tableOfParam.remove("RVSL"), "RVS",
											ri._tableOfParam);
		// Adds the source after the RVSL list has become RVS entries, before the old serial number
		// is dropped.
		ri.insertSrcToTable();
		// we do not need the old serial number - so remove it
		ri._tableOfParam.remove("oldSerialNumber");
		
		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		Message msg  = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_DEVICE);
		if(msg.is_success())
		{
			try
			{
				// Update failures thrown as SiteException become the reply message, as in
				// AddDevice.
				msg = deviceFacade.updateDevice(ri._tableOfParam);
			}
			catch(SiteException e)
			{
				msg = e.getSiteMessage();
			}
		}
		
		// There are two possible sources for this request from a from or from the UI
		if(_dr.requestSource == 0)
		{
			if (msg.is_success())
			{
				// A missing or non-"true" value parses as false, so the non-modal path is the
				// default.
				boolean isModalDialog = Boolean.parseBoolean((String) ri._tableOfParam.get("isMeInModalDialog"));
				String url;
				String action;
				if (isModalDialog)
				{
					url = "DeviceRef_EditDeviceSettingsManagerInModal";
					action = c_RMTARGET_CLOSE_OPENER;
				}
				else
				{
					url = "DeviceRef_DeviceList";
					action = c_RMTARGET_OPEN_IN_OPENER_PARENT;
				}
				
				// A modal edit closes its opener and reopens the settings manager; otherwise the
				// opener's parent returns to the device list.
				_dr.xmlReply = emptyReturnMessageHtml(loginName, true, msg, url, action, "", 
						c_HEADER_DEVICE_EDIT_DEVICE, "");
			}
			// A message is generated in each case and sent to the client			
			else if (c_MSG_ID_NO_PERMISSION.equals(msg.get_messageID()))
			{
				// A permission failure closes the dialog rather than refreshing it.
				_dr.xmlReply = returnPermissionFailureMessage(ri._path, msg, "", c_RMTARGET_CLOSE, "",
						c_HEADER_DEVICE_EDIT_DEVICE, "false", loginName, IUserActionType.UPDATE_DEVICE);
				_dr.xslName = "ReturnMessage.xsl";
			}
			else 
			{
				String returnAction = c_RMTARGET_CLOSE;
				_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", returnAction, "",
						c_HEADER_DEVICE_EDIT_DEVICE, "false");
				_dr.xslName = "ReturnMessage.xsl";
			}
		}
		else
		{
			_dr.xmlReply = new SmartString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + msg.toXml(localeId));
		}

		return _dr;

	}
	
	public DispatchReply EditDeviceSettingsManagerInModal(ReflectionInput ri)
	{
		// getDeviceManager returns _dr itself, so setting _dr.xslName after the call replaces the
		// view in the returned reply.
		DispatchReply dispatchReply = this.getDeviceManager(ri, false);
		_dr.xslName = c_XSL_FOR_EDIT_SETTINGS_MODAL_DEVICE_MANAGER;
		
		return dispatchReply;
	}
	
	public DispatchReply EditDeviceManager(ReflectionInput ri)
	{
		return this.getDeviceManager(ri, false);
	}
	
	public DispatchReply ViewDeviceManager(ReflectionInput ri)
	{
		return this.getDeviceManager(ri, true);
	}
	
	/**
	 * Builds a small Device element with the URL-encoded serial number and the view-only flag for
	 * EditDeviceManager.xsl.
	 */
	private DispatchReply getDeviceManager(ReflectionInput ri, boolean isViewOnly)
	{
		//Add the serialnumber and transfer to the xml file. This is needed since the editing of a field
		//on the LEFT side has a list on the RIGHT side which is not bound by serial number	
		String xmlString = "<Device>";
		xmlString+= "<SerialNumber>";
			// The CDATA wrapper keeps the encoded number literal; for example, the number AB 12 is
			// written as AB+12.
			xmlString+= this.c_CDATA_TAG;
			// URL-encode the serial number
			xmlString+= URLEncoder.encode((String)ri._tableOfParam.get("SN")).toString();
			xmlString+= this.c_CLS_CDATA_TAG;
		xmlString+= "</SerialNumber>";
		xmlString+= "<ViewOnly>";
		xmlString+= isViewOnly;
		xmlString+= "</ViewOnly>";
		xmlString+= "</Device>";
		_dr.xmlReply = new SmartString(xmlString);
		_dr.xslName =  c_XSL_FOR_EDIT_DEVICE_MANAGER;
		return _dr;
	}
	
	/**
	 * A licence-limit failure becomes a message that makes getDeviceSettings skip the form and
	 * return the message page.
	 */
	public DispatchReply EditDeviceModalSettings(ReflectionInput ri)
	{
		Message msg = null;
		
		try
		{
			SiteManagerFactory.getSiteManager().checkLicenseLimit(true);
		}
		catch(SiteException e)
		{
			msg = e.getSiteMessage();
		}
		
		return getDeviceSettings(ri, msg, c_XSL_FOR_EDIT_DEVICE_MODAL_SETTINGS);
	}
	
	/**
	 * Same licence check as the modal variant, with the full-page edit view.
	 */
	public DispatchReply EditDeviceSettings(ReflectionInput ri)
	{		
		Message msg = null;
		
		try
		{
			SiteManagerFactory.getSiteManager().checkLicenseLimit(true);
		}
		catch(SiteException e)
		{
			msg = e.getSiteMessage();
		}
		
		return getDeviceSettings(ri, msg, c_XSL_FOR_EDIT_DEVICE_SETTINGS);
	}
	
	/**
	 * Viewing skips the licence check by passing no message, so the settings form is always built.
	 */
	public DispatchReply ViewDeviceSettings(ReflectionInput ri)
	{
		return getDeviceSettings(ri, null, c_XSL_FOR_EDIT_DEVICE_SETTINGS);
	}
		
	/**
	 * Builds the edit form for device SN unless msg already holds an error; any error ends at the
	 * message page.
	 */
	private DispatchReply getDeviceSettings(ReflectionInput ri, Message msg, String viewName)
	{
		String xmlString = null;
		String msgText = null;
		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);

		// A message passed in, such as a licence failure, skips the form and goes straight to the
		// message page below.
		if (msg == null)
		{
			String snStr = (String)ri._tableOfParam.get("SN");
			// The device is looked up by the SN parameter; the property XML is then built from
			// that device.
			Device device = deviceFacade.getDevice(new DeviceSN(snStr));
			try
			{
				xmlString = ZenmerenTools.getDevicePropertiesXml(device);
				xmlString = "<EditDevice>" + xmlString; 
				// The service centre list and the two flags are appended inside EditDevice so one
				// sheet sees device properties and options together.
				xmlString += _remoteServer.getServiceCenterList();
				xmlString += getIsDeviceAddressIpRestricted();
				xmlString += getIsLiteVSE();
				xmlString += "</EditDevice>";
				_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString), loginName, deviceActionTypeList);
				_dr.xslName = viewName;
				// Returns early on success, so the message page below is built only for a
				// passed-in or caught error.
				return _dr;
			}
			catch (SiteException e)
			{
				msg = new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
			}
		}
		// The message page points the opener's parent to the modal settings manager.
		_dr.xmlReply = returnMessage(loginName, ri._path, msg, "DeviceRef_EditDeviceSettingsManagerInModal", 
				c_RMTARGET_OPEN_IN_OPENER_PARENT, "", c_HEADER_DEVICE_EDIT_DEVICE_SETTINGS, ri._urlPrefix);
		_dr.xslName = "ReturnMessage.xsl";
		
		return _dr;

	}

	/**
	 * Uses the modal sheet only when getDeviceSettings succeeded; its error page keeps
	 * ReturnMessage.xsl.
	 */
	public DispatchReply getDeviceSettingsModal(ReflectionInput ri)
	{
		DispatchReply dispatchReply = this.getDeviceSettings(ri);
		// getDeviceSettings returns _dr, so reading _dr.xslName here shows which branch it took.
		if (c_XSL_FOR_DEVICE_PL_SETTINGS.equals(_dr.xslName))
		{
			_dr.xslName = c_XSL_FOR_DEVICE_PL_SETTINGS_MODAL;
		}
		return dispatchReply;
	}
	
	/**
	 * Builds the protocol settings form of a device from the SN parameter, adding the no-protocols
	 * message text and the device name.
	 */
	public DispatchReply getDeviceSettings(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		String snStr = (String)ri._tableOfParam.get("SN");
		Device device = deviceFacade.getDevice(new DeviceSN(snStr));
		try
		{
			String xmlString = ZenmerenTools.getDeviceProtocolSettingsXml(device);
			xmlString = c_ADD_DEVICE_SETTINGS_TAG + xmlString;
			xmlString += "<NoProtocolsMSG>";
			// The no-protocols message is built with parameter 1 and rendered in the user's
			// locale, as in getDeviceProductLineSettings.
			xmlString += new Message(false, c_MSG_NO_COM_PROTOCOLS_FOR_PL,
				new Object[] { new Integer(1) }).getText(localeId);
			xmlString += "</NoProtocolsMSG>";
			// The device name is escaped so characters such as '&' in it keep the XML well formed.
			xmlString += "<DeviceName>" + escapeHtmlAttribute(device.getName()) + "</DeviceName>";
			xmlString += c_CLS_ADD_DEVICE_SETTINGS_TAG;
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString), 
					(String)ri._tableOfParam.get("LoginName"),
					deviceActionTypeList);
			_dr.xslName = c_XSL_FOR_DEVICE_PL_SETTINGS; 
		}
		catch (SiteException e)
		{
			// On failure the message page opens the device list in the right frame.
			_dr.xmlReply = returnMessage(loginName, ri._path, new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams()), 
					"DeviceRef_DeviceList?", c_RMTARGET_OPEN_IN_RIGHT_FRAME, "", 
					c_HEADER_DEVICE_GET_DEVICE_SETTINGS, "false");
			_dr.xslName = "ReturnMessage.xsl";
		}
		
		return _dr;

	}

	/**
	 * Deleting a product line requires its own permission; a denial returns before the facade is
	 * called.
	 */
	public DispatchReply DeleteProductLine(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.DELETE_PRODUCT_LINE);
		if (!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
					c_HEADER_PL_DELETE_PRODUCT_LINE, "false", loginName, IUserActionType.DELETE_PRODUCT_LINE);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		// The facade reads what to delete from the request table and returns the outcome message,
		// which the reply shows and then refreshes.
		Message msg = _productLineFacade.removeProductLine(ri._tableOfParam);
		_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_REFRESH, "", c_HEADER_PL_DELETE_PRODUCT_LINE,
				"false");
		_dr.xslName = "ReturnMessage.xsl";
		
		return _dr;
	}
	
	/**
	 * Builds the protocol settings form of one product line given by PLID, after checking the view
	 * permission.
	 */
	public DispatchReply getProductLineSettings(ReflectionInput ri)
	{
		String xmlString = null;
		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		String ProductLineID = (String)ri._tableOfParam.get("PLID");
		
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_PROTOCOL_SETTINGS_OF_PRODUCT_LINE);
		if (!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
					c_HEADER_PL_PROTOCOL_SETTINGS, "false", loginName, IUserActionType.VIEW_PROTOCOL_SETTINGS_OF_PRODUCT_LINE);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		try
		{
			// Only a RuntimeException from this block is caught below; the reply then becomes a
			// generic settings-failure message.
			xmlString = _productLineFacade.getPLSettings(ProductLineID);
			xmlString = c_ADD_DEVICE_SETTINGS_TAG+ xmlString;
			xmlString += "<NoProtocolsMSG>";
			// Indication that this request is for a PL
			xmlString += new Message(false, c_MSG_NO_COM_PROTOCOLS_FOR_PL,
				new Object[] { new Integer(2) }).getTextUI(localeId, true);
			xmlString += "</NoProtocolsMSG>";			
			// The service centre list sits inside the same wrapper as the settings so the form can
			// offer the centres.
			xmlString += _remoteServer.getServiceCenterList();
			xmlString += c_CLS_ADD_DEVICE_SETTINGS_TAG;
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString), loginName, productLineActionTypeList);
			_dr.xslName = c_XSL_FOR_PL_SETTINGS;
		}
		catch(RuntimeException e)
		{
			// Logs and replies with a one-element parameter array whose only entry is null.
			Logger.ERROR(c_MSG_PL_SETTINGS_FAILURE, new Object[1], e);
			_dr.xmlReply = returnMessage(loginName, ri._path, 
					new Message(false, c_MSG_PL_SETTINGS_FAILURE,
					new Object[1]), "", "none", null, c_HEADER_PL_PROTOCOL_SETTINGS, "false");
			_dr.xslName =  "ReturnMessage.xsl";
		}

		return _dr;
	}	

	/**
	 * Lists product lines for the user's locale once the view permission is granted.
	 */
	public DispatchReply ProductLinesList(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_PRODUCT_LINES);
		if (!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
					c_HEADER_PL_VIEW_PRODUCT_LINES, "false", loginName, IUserActionType.VIEW_PRODUCT_LINES);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		SmartString smartStringReply = new SmartString(_productLineFacade.getProductLinesList(localeId));
		_dr.xmlReply = _oRefTrans.getReflectionXmlString(smartStringReply, loginName, productLineActionTypeList);
		_dr.xslName = c_XSL_FOR_PL_LIST;

		return _dr;
	}
	
	/**
	 * Builds the vendor default settings of the product line given by the ID parameter, marked
	 * with IsDefault 1.
	 */
	public DispatchReply getDefaultProductLineSettings(ReflectionInput ri)
	{
		String ProductLineID = (String)ri._tableOfParam.get("ID");
		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		String xmlString = null;

		try
		{
			xmlString = _productLineFacade.getDefaultVendorPLSettings(ProductLineID, localeId);
			xmlString = c_ADD_DEVICE_SETTINGS_TAG + xmlString;
			// The IsDefault element lets ProductLineSettings.xsl tell default values from saved
			// ones.
			xmlString += "<IsDefault>1</IsDefault>";
			xmlString += c_CLS_ADD_DEVICE_SETTINGS_TAG;

			_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString), loginName, productLineActionTypeList);
			_dr.xslName = c_XSL_FOR_PL_SETTINGS;
		}
		catch(SiteException e)
		{
			// On failure the message page reopens the normal settings page for the same PLID in
			// the opener's parent.
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams()),
					"DeviceRef_getProductLineSettings?", c_RMTARGET_OPEN_IN_OPENER_PARENT, "PLID=" + ProductLineID, c_HEADER_PL_PROTOCOL_SETTINGS, ri._urlPrefix);
		}

		return _dr;
	}

	/**
	 * Sends the product line's OPC property configuration file as a download named
	 * PropertyConfigurationFile.xml.
	 */
	public DispatchReply exportPropertyConfigurationTemplate(ReflectionInput ri)
	{
		String PLId = (String)ri._tableOfParam.get("PLID");
		File opcProperties = ProductLinesDBFactory.createProductLinesDB().getPLOpcPropertyConfigurationFile(PLId);
		// The header fixes the download name; the file itself is attached through set_zippedFile.
		_dr.responseHeader.setExportHeader("PropertyConfigurationFile.xml");
		_dr.set_zippedFile(opcProperties);

		return _dr;
	}
	
	/**
	 * Swaps in the modal sheet only when getDeviceProductLineSettings succeeded, since it returns
	 * _dr and sets this view name only then.
	 */
	public DispatchReply getDeviceProductLineSettingsModal(ReflectionInput ri)
	{
		DispatchReply dispatchReply = this.getDeviceProductLineSettings(ri);
		if (c_XSL_FOR_DEVICE_PL_SETTINGS.equals(_dr.xslName))
		{
			_dr.xslName = c_XSL_FOR_DEVICE_PL_SETTINGS_MODAL;
		}
		return dispatchReply;
	}
	
	/**
	 * Builds the protocol settings form for the product line given by PLID, used while adding or
	 * changing a device.
	 */
	public DispatchReply getDeviceProductLineSettings(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		String localeId = getLocaleId(loginName);
		Hashtable HT = ri._tableOfParam;
		String productLineID = (String)HT.get("PLID");
		try
		{
			// The settings come from the product line, not from a stored device; a SiteException
			// here leads to the message page.
			String xmlString = ZenmerenTools.getPLProtocolSettingsXml(productLineID);
			xmlString = c_ADD_DEVICE_SETTINGS_TAG + xmlString;
			xmlString += "<NoProtocolsMSG>";			
			Message msg = new Message(false, c_MSG_NO_COM_PROTOCOLS_FOR_PL,
					new Object[] { new Integer(1) });
			String msgText = msg.getText(localeId);
			xmlString += msgText;
			xmlString += "</NoProtocolsMSG>";
			//we do not need to insert the devicename if device is not in device change mode
			String deviceName = (String)ri._tableOfParam.get("DeviceName");
			// DeviceName is sent only when an existing device is being changed; when it is missing
			// the element is left out.
			if(deviceName  != null)
			{
				xmlString += "<DeviceName>" + escapeHtmlAttribute(deviceName) + "</DeviceName>";
			}
			xmlString += _remoteServer.getServiceCenterList();

			xmlString += c_CLS_ADD_DEVICE_SETTINGS_TAG;
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString), loginName, deviceActionTypeList);
			_dr.xslName = c_XSL_FOR_DEVICE_PL_SETTINGS; 
		}
		catch (SiteException e)
		{
			// On failure the reply uses return target "none".
			_dr.xmlReply = returnMessage(loginName, ri._path, 
					new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams()),
					"PLID=" + productLineID, 
					"none", null, c_HEADER_PL_PROTOCOL_SETTINGS, "false");
			_dr.xslName = "ReturnMessage.xsl";
		}
		
		return _dr;
	}

	/**
	 * Saves product-line protocol settings from the request table after checking the update
	 * permission.
	 */
	public DispatchReply updateProductLineSettings(ReflectionInput ri)
	{
		String loginName = (String)ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_PROTOCOL_SETTINGS_OF_PRODUCT_LINE);
		if (!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
					c_HEADER_PL_UPDATE_PL_SETTINGS, "false", loginName, IUserActionType.UPDATE_PROTOCOL_SETTINGS_OF_PRODUCT_LINE);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		Message msg = _productLineFacade.updateSitePLSettings(ri._tableOfParam);

		if(msg.is_success())
		{
			// On success the opener's parent goes back to the product-line list.
			_dr.xmlReply = returnMessage(loginName, ri._path, msg, "DeviceRef_ProductLinesList?", c_RMTARGET_OPEN_IN_OPENER_PARENT, null, c_HEADER_PL_UPDATE_PL_SETTINGS, "true");
			_dr.xslName = "ReturnMessage.xsl";
		}
		else
		{
			// On failure the dialog only closes, so the user sees the message without leaving the
			// list.
			_dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_CLOSE, null, c_HEADER_PL_UPDATE_PL_SETTINGS, "false");
			_dr.xslName = "ReturnMessage.xsl";
		}

		return _dr;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////////////////////
	
	private SmartString getDeviceListXMLForUI(String localeId)
	{
		SmartString deviceList = null;
		
		CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();
		// Returns the full device list XML for the locale; DeviceList and DeviceListLeftFrame
		// store this result in the session.
		deviceList = ce.getFullDeviceList(localeId);

		return deviceList;
	}
	
	/**
	 * Emits a self-closing DeviceAddressIPRestricted element whose V attribute holds the
	 * configured value as text, for the add and edit forms.
	 */
	private String getIsDeviceAddressIpRestricted() {
        return "<DeviceAddressIPRestricted V=\"" + ConfigurationParameters.getInstance().getDeviceAddressIpRestricted() + "\"/>";
    }
}
