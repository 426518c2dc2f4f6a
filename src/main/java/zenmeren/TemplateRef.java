package zenmeren;

import com.weltetra.common.CollectionStatus;
import com.weltetra.common.DataCollectionBodyResult;
import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ProtocolStatus;
import com.weltetra.common.ProtocolStatusContainer;
import com.weltetra.common.SiteException;
import com.weltetra.common.SubRequest;
import com.weltetra.common.SubRequestStatus;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.DecomposeUIParameters;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.http.SSPReturnMessage;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.action.ActionsHandler;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.data.DataCollectionDB;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.collection.data.DataCollectionEntity;
import com.weltetra.domain.collection.execution.CollectionExecution;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.management.policy.FieldsOfAction;
import com.weltetra.domain.productline.FTPDeviceSettings;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.domain.productline.collectionprofile.CPHeader;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDB;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDBFactory;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.report.ProblemReportHandler;
import com.weltetra.domain.report.ReportReason;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.regexp.RE;
import org.json.JSONArray;

public class TemplateRef extends BaseRef implements IZenmerenConstants {

    // The XSL for template ativation screen loading
    private static final String c_XSL_FOR_TEMPLATE_DEVICE_TYPE = "CollectionTemplatePL.xsl";

    // The XSL for data collection search data result view screen
    private static final String c_XSL_FOR_COLLECTION = "ViewData.xsl";

    // The XSL for data collection search result
    private static final String c_XSL_FOR_COLLECTION_LIST = "CollectionsList.xsl";

    // The XSL for the collection profile activation by product line view
    private static final String c_XSL_FOR_ACTIVATION_TEMPLATE_DEVICE_TYPE = "ActivationCollectionProfile.xsl";

    // The XSL displaying the CP's that where activated for a device
    private static final String c_XSL_FOR_COLLECTION_TEMPLATE_DEVICE = "CollectionTemplateDevice.xsl";

    // The XSL displaying the status of the CP's of a device
    private static final String c_XSL_FOR_COLLECTION_STATUS_DEVICE = "CollectionStatusDevice.xsl";

    // The paramter that contains the collection ID
    private static final String c_COLLECTION_ID_PARAM = "ColID";

    // The parameter that contains the file name to download
    private static final String c_FILE_NAME_PARAM = "FileName";

    // The name of the Parameter that gets the SSP title
    private static final String c_TITLE = "WinTitle";

    // The name of the Data collection search xml
    private static final String SSP_COLLECTION_SEARCH = "SSPCollectionSearch";

    // The name of the template list parameter (in case there is one in the page)
    private static final String c_LIST_FOR_ACTIVATION_PARAM_NAME = "TemplateList";

    // The name of the Collection profile list parameter (in case there is one in the page)
    private static final String c_CP_LIST_FOR_ACTIVATION_PARAM_NAME = "CpList";

    // The name of the Product Line ID parameter
    private static final String c_PLID_PARAM = "PLID";

    // The name of the Device list parameter
    private static final String c_DEVICE_LIST_FOR_ACTIVATION_PARAM_NAME = "DeviceList";

    // The XSL for data collection information view
    private static final String c_XSL_FOR_DATA_COLLECTION_INFORMATION = "DataCollectionInfo.xsl";

    // The XSL for data collection view
    private static final String c_XSL_FOR_DATA_COLLECTION_VIEW = "DataCollectionView.xsl";

    private static final String c_XSL_VIEW_CP_FOR_PL = "ViewCpForPL.xsl";

    // The header string of the execution profiles of a Product Line window
    private static final String c_HEADER_EXECUTION_PROFILES_OF_PL = "ExecutionProfilesOfPL";

    // The header string to be placed in the Product Line Activation window
    private static final String c_HEADER_CP_ACTIVATION_BY_PL = "ActivationCPbyPL";

    // The header string to be placed in the Activation window
    private static final String c_HEADER_ACTIVATE_EXECUTION_PROFILE = "ActivateExecutionProfile";

    // The header string to be placed in the Deactivation window
    private static final String c_HEADER_DEACTIVATE_EXECUTION_PROFILE = "DeactivateExecutionProfile";

    // The header to be added to the stop all request.
    private static final String c_HEADER_STOP_ALL_ACTIVATED_PROFILES = "StopAllActivatedProfiles";

    // The header string to be placed in the resume automatic action window window
    private static final String c_HEADER_RESUME_ALL_AUTO_ACTIVATION_PROFILES = "ResumeAllAutoActivationProfiles";

    // The header string to be placed in the Delete Execution results window
    private static final String c_HEADER_DELETE_EXECUTION_RESULT = "DeleteExecutionResult";

    // The header string to be placed in the Device Activation window
    private static final String c_HEADER_CP_ACTIVATION_BY_DEVICE = "CPActivationByDevice";

    // The header string to be placed in the Execution Profile Management window
    private static final String c_HEADER_VIEW_EXC_PROFILE_MNG = "ViewExecutionProfileManagement";

    // The header string to be placed in the Execution Status window
    private static final String c_HEADER_VIEW_EXECUTION_STATUS = "ViewExecutionStatus";

    // The header string to be placed in the Search Execution Results window
    private static final String c_HEADER_SEARCH_EXECUTION_RESULT = "SearchExecutionResults";

    private static List<IUserActionType> deviceActionTypeList;
    private static List<IUserActionType> executionResultActionTypeList;
    private static List<IUserActionType> productLineActionTypeList;

    static {
        deviceActionTypeList = new ArrayList<IUserActionType>();
        executionResultActionTypeList = new ArrayList<IUserActionType>();
        productLineActionTypeList = new ArrayList<IUserActionType>();

        deviceActionTypeList.add(IUserActionType.VIEW_DEVICE_MANAGEMENT);
        deviceActionTypeList.add(IUserActionType.CREATE_DEVICE);
        deviceActionTypeList.add(IUserActionType.UPDATE_DEVICE);
        deviceActionTypeList.add(IUserActionType.DELETE_DEVICE);
        deviceActionTypeList.add(IUserActionType.VIEW_ANALYSIS_RULES);
        deviceActionTypeList.add(IUserActionType.STOP_ALL_EXECUTION_PROFILES);
        deviceActionTypeList.add(IUserActionType.RESUME_ALL_EXECUTION_PROFILES);
        deviceActionTypeList.add(IUserActionType.VIEW_CURRENT_EXECUTION_STATUS);
        deviceActionTypeList.add(IUserActionType.ABORT_CURRENT_EXECUTION);
        deviceActionTypeList.add(IUserActionType.VIEW_EXECUTION_PROFILE_MANAGEMENT);
        deviceActionTypeList.add(IUserActionType.ACTIVATE_EXECUTION_PROFILE);
        deviceActionTypeList.add(IUserActionType.DEACTIVATE_EXECUTION_PROFILE);
        deviceActionTypeList.add(IUserActionType.EXECUTE_NOW_EXECUTION_PROFILE);
        deviceActionTypeList.add(IUserActionType.VIEW_EXECUTIONS);
        deviceActionTypeList.add(IUserActionType.VIEW_CP_CONTENT);

        executionResultActionTypeList.add(IUserActionType.VIEW_SEARCH_EXECUTION_RESULTS);
        executionResultActionTypeList.add(IUserActionType.DELETE_EXECUTION_RESULT);

        productLineActionTypeList.add(IUserActionType.ACTIVATE_EXECUTION_PROFILE_OF_PRODUCT_LINE);
        productLineActionTypeList.add(IUserActionType.VIEW_CP_CONTENT);
    }

    private final String c_XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * A pointer to the collection execution object that holds the require data
     */
    private CollectionExecution _collectionExecution;

    /**
     * A pointer to the collection Profile DB object that holds the require data
     */
    private CollectionProfilesDB _collectionProfilsDB;

    /**
     * A pointer to the products Lines DB object that holds the require data
     */
    private ProductLinesDB _productLinesDB;

    /**
     * A pointer to the data collection DB object that holds the require data
     */
    private DataCollectionDB _dataCollectionDB;

    /**
     * A pointer to the deviceFacade object that holds the range of devices for which the user
     * can execute a data collection
     */
    private DeviceFacade deviceFacade;

    public TemplateRef() throws Exception {
        _collectionProfilsDB = CollectionProfilesDBFactory.createCollectionProfilesDB();
        // Get the data collection database object
        _dataCollectionDB = DataCollectionDBFactory.createDataCollectionDB();
        _collectionExecution = CollectionExecutionFactory.createCollectionExecution();
        deviceFacade = DeviceFacadeFactory.getDeviceFacade();
        _productLinesDB = ProductLinesDBFactory.createProductLinesDB();
    }

     /**
     * Aborts all the execution reqests passed (Request-1,Request-2,Request-3)
     *
     * @param ri the request input
     */
    public DispatchReply AbortDeviceRequests(ReflectionInput ri) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.ABORT_CURRENT_EXECUTION);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_DEACTIVATE_EXECUTION_PROFILE, "false",
                    loginName, IUserActionType.ABORT_CURRENT_EXECUTION);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

        // Set the correct source - remote or local
        _dr.requestSource = ri._requestSource;

        // Create the template and device list
        DecodeParamsList("_",
                         (String)ri._tableOfParam.remove(c_LIST_FOR_ACTIVATION_PARAM_NAME),
                         ri._tableOfParam);
        DecodeParamsList("_",
                         (String)ri._tableOfParam.remove(c_DEVICE_LIST_FOR_ACTIVATION_PARAM_NAME),
                         ri._tableOfParam);
        DecodeParamsList("_",
                (String)ri._tableOfParam.remove(c_CP_LIST_FOR_ACTIVATION_PARAM_NAME),
                                            ri._tableOfParam);
        String urlToOpen = "";
        String targetWindow = c_RMTARGET_REFRESH_FRAME_LIST;
        String requestOrigin = (String)ri._tableOfParam.get("Origin");

        // Set the origin of the request (either local or external)
        setOrigType(ri._tableOfParam);
        Message msg = _collectionExecution.abortExecution(ri._tableOfParam);
        if(_dr.requestSource == 0) {
            if (!msg.is_success() && "203".equals(msg.get_errorCode()) && "Device".equals(requestOrigin)) {
                // On this failure reopen the device list
                urlToOpen = "DeviceRef_DeviceList";
                targetWindow = c_RMTARGET_OPEN_IN_OPENER;
            }
            _dr.xmlReply = returnMessage(loginName, ri._path, msg, urlToOpen, targetWindow,
                    "", c_HEADER_DEACTIVATE_EXECUTION_PROFILE, "false");
            _dr.xslName = "ReturnMessage.xsl";

        } else {
            // This is a remote source - exit
            _dr.xmlReply = msg.toSmartString(getLocaleId(loginName));
        }

        return _dr;

    }

    /**
     * Activate the given template on the given devices
     * Expects to get the following form the user interface
     * TemplateXXX=<tname>&DeviceZZZ=<serial_number> ...
     * XXX should be unique (any unique string can do) but same for template and device of same activation.
     *
     * @param ri the request input
     * @return DispatchReply The error message to present to user in case of error else it is empty
     */
    @SuppressWarnings("unchecked")
    public DispatchReply ActivateDeviceTemplates(ReflectionInput ri) {
        ActivationReason ar = null;
        // First split template names from devices names
        String list = (String)ri._tableOfParam.remove(c_LIST_FOR_ACTIVATION_PARAM_NAME);
        String deviceList = (String)ri._tableOfParam.remove(c_DEVICE_LIST_FOR_ACTIVATION_PARAM_NAME);
        String action = (String)ri._tableOfParam.get("Action");
        IUserActionType iActionType;
        if(action.equals("ActivateOnce")) {
            ar = new ActivationReason('7');
            iActionType = IUserActionType.EXECUTE_NOW_EXECUTION_PROFILE;
        } else {
            ar = new ActivationReason('3');
            iActionType = IUserActionType.ACTIVATE_EXECUTION_PROFILE;
        }
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, iActionType);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_ACTIVATE_EXECUTION_PROFILE, "false",
                    loginName, iActionType);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

        // Set the correct source - remote or local
        _dr.requestSource = ri._requestSource;

        // Create the template and device list
        DecodeParamsList("_", list, ri._tableOfParam);
        DecodeParamsList("_", deviceList, ri._tableOfParam);

        String urlToOpen = "";
        String targetWindow = c_RMTARGET_REFRESH;
        // If the data is shown in the inner frame return the result there,
        // otherwise return it to the work space
        Object isDataInInnerIframe = ri._tableOfParam.get("dataInInnerIFrame");
        if ((isDataInInnerIframe != null ) &&("1".equals((String)isDataInInnerIframe))){
            targetWindow = c_RMTARGET_REFRESH_FRAME_LIST; // return result in inner frame
        }
        // Set the origin of the request (either local or external)
        setOrigType(ri._tableOfParam);
        Message msg;
        // Call the deviceFacade to execute the supplied list of CPs on the supplied list of devices
        try {
            String originatorName = (String)ri._tableOfParam.get("LoginName");
            String originatorType = (String)ri._tableOfParam.get("OrigType");
            // Remove the Tmp and Dev parameters from the hashtable and return them as IDsList objects in a hashtable
            Hashtable listOfDevices = DecomposeUIParameters
                    .getIDsListPerSuitableIDs(ri._tableOfParam, "Dev", "Tmp");
            msg = DeviceFacadeFactory.getDeviceFacade().executeCollectionProfile(listOfDevices, ar, originatorName, originatorType);
        } catch (SiteException e) {
            Logger.ERROR(e.getMessage(), e);
            msg = new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
        }
        if (!msg.is_success() && "218".equals(msg.get_errorCode())) {
            // On this failure reopen the device list
            urlToOpen = "DeviceRef_DeviceList";
            targetWindow = c_RMTARGET_OPEN_IN_OPENER;
        }
        _dr.xmlReply = returnMessage(loginName, ri._path, msg, urlToOpen, targetWindow,
                "", c_HEADER_ACTIVATE_EXECUTION_PROFILE, "false");

        _dr.xslName = "ReturnMessage.xsl";

        return _dr;

    }

    @Deprecated
    public DispatchReply ActivateDeviceType(ReflectionInput ri) {

        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.ACTIVATE_EXECUTION_PROFILE_OF_PRODUCT_LINE);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_CP_ACTIVATION_BY_PL, "false",
                    loginName, IUserActionType.ACTIVATE_EXECUTION_PROFILE_OF_PRODUCT_LINE);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

        SmartString xmlString = null;
        final String c_ELEMENT_LIST = "ActivationList"; // The name of the
                                                        // collection list node
        final String c_ELEMENT = "Request"; // The name of an element of the
                                            // attached xml

        // The default Sort column within the xml
        final String c_DEFAULT_SORT = "@AcS";

        // Default vendor sort order
        final String c_DEFAULT_ORDER = "descending";

        // Default secondary sort Column within the xml
        final String c_DEFAULT_SECONDARY_SORT = "Device/DN";

        // Default secondary Vendor Sort order
        final String c_DEFAULT_SECONDARY_ORDER = "ascending";

        TempFile oSortedXml = null;

        TimeStamp timeStamp = (TimeStamp) ri._sessionManager.getIfExits(ri.getDecodedCookieID());
        if (timeStamp == null)
            return LoginNeeded(ri);

        String pageName = (String) ri._tableOfParam.get("PageName");

        // True unless the request comes from this page itself
        boolean bFirstTime = (pageName == null || !pageName.equals("APL"));

        // Get the Product Line ID
        String PLID = (String) ri._tableOfParam.get(c_PLID_PARAM);
        String cpStringID = (String) ri._tableOfParam.get("CPRadio");
        int CPID = Integer.parseInt(cpStringID);

        try {
            boolean isPLExist = _productLinesDB.isExists(PLID);

            if (isPLExist) {
                boolean bRefresh = checkRequestHistory(ri);

                if (bFirstTime || bRefresh) {
                    // There was no previous search so the search should be
                    // executed
                    xmlString = this.getCollectionActivationByPL(PLID, CPID, ri, _dr);

                    // Keep the raw result in the Session for later sorting
                    try {
                        timeStamp.lock();
                        Session session = timeStamp.getSession();
                        if (session != null) {
                            session.setKey("RawXmlData", xmlString);
                        } else {
                            Logger.ERROR("Could not write Activation By PL list to Session");
                        }
                    } catch (Exception e) {
                        Logger.ERROR("Failed Using the Session's raw data", e);
                    } finally {
                        if (timeStamp != null) {
                            timeStamp.unlock();
                            ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
                        }
                    }

                } else {
                    // There was a previous search so the results from the
                    // session should be used in order to improve performance

                    try {
                        // Lock so that other elements cannot write/read from the
                        // session until the current access is finished
                        timeStamp.lock();
                        Session session = timeStamp.getSession();
                        if (session != null) {
                            xmlString = (SmartString) session.getKey("RawXmlData");
                        } else {
                            Logger.ERROR("Could not get Activation by PL list from Session");
                        }
                    } catch (Exception e) {
                        Logger.ERROR("Failed Using the Session's raw data", e);
                        xmlString = this.getCollectionActivationByPL(PLID, CPID, ri, _dr);
                    } finally {
                        if (timeStamp != null) {
                            timeStamp.unlock();
                            ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
                        }
                    }

                }

                // Make sure that there was no RequestUrl sent to the customer
                // (e.g. no such list message)
                if (_dr.xmlReply == null) {
                    // Make sure that the search was successful
                    if (xmlString != null) {
                        // Sort the attached xml
                        oSortedXml = _oRefTrans.sortRawXml(ri._tableOfParam, c_ELEMENT_LIST, c_ELEMENT,
                                null, c_DEFAULT_SORT, c_DEFAULT_ORDER, "text",
                                c_DEFAULT_SECONDARY_SORT, c_DEFAULT_SECONDARY_ORDER, "text", xmlString,
                                bFirstTime, null);

                    }

                    // Place either the sorted xml or the raw xml
                    // in the reply string
                    if (oSortedXml != null) {
                        _dr._streamReply = oSortedXml;
                    } else {
                        _dr.xmlReply = _oRefTrans.getReflectionXmlString(xmlString, null, null);
                    }

                    _dr.xslName = c_XSL_FOR_ACTIVATION_TEMPLATE_DEVICE_TYPE;
                }
            } else {

                // The given Product line does not exist on the server
                _dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(false, IMessageConstants.c_MSG_TMPL_GET_TEMPLATE_FAILED_PL_NOT_EXIST, null),
                        "DeviceRef_ProductLinesList", c_RMTARGET_OPEN_IN_OPENER, "", c_HEADER_CP_ACTIVATION_BY_PL, ri._urlPrefix);
            }

        } catch (Exception e) {
            return DispatchError(ri);
        }

        return _dr;
    }

    /**
     * Decodes the given template list into the parameters and activates it as ActivateDeviceTemplates does.
     *
     * @param ri the request input
     * @return the reply of the activation
     */
    public DispatchReply ActivateExternalDeviceTemplates(ReflectionInput ri) {
        String list = (String) ri._tableOfParam.remove(c_LIST_FOR_ACTIVATION_PARAM_NAME);
        // Create the template and device list
        putParametersListInHash("_", list, ri._tableOfParam);
        ri._tableOfParam.put("Action", "Activate");
        return ActivateDeviceTemplates(ri);
    }

    /**
     * Perfrom an action on the selected Collection like delete or search (at first use)
     *
     * @param ri the request input
     */
    public DispatchReply CollectionAction(ReflectionInput ri) {

        String action = (String) ri._tableOfParam.remove("Action");

        // First check what the action on the collections is
        if (action.equals("Search")) {
            return getCollections(ri);
        }
        String list = (String) ri._tableOfParam.remove("collectionList");

        if (list != null) {
            DecodeParamsList("_", list, ri._tableOfParam);
            if (action.equals("Delete")) {
                return deleteCollection(ri);
            }
        }

        return _dr;
    }

    public DispatchReply getDCBody(ReflectionInput ri) {
        _dr.xmlReply = new SmartString(
                c_XML_HEADER + _dataCollectionDB.getDataCollectionBody(ri._tableOfParam));
        return _dr;
    }



    public DispatchReply getDevBody(ReflectionInput ri) {
        String message = "<Msg>Device xml could not be retrieved</Msg>";
        Object obj = ri._tableOfParam.get("DevID");
        String xmlReply = null;
        if (obj == null) {
            xmlReply = c_XML_HEADER + message;
        }
        else {
            try {
                Device dev = deviceFacade.getClonedDevice((String) obj);
                xmlReply = c_XML_HEADER + dev.toXml();
                dev = null;
            } catch (Exception e) {
                xmlReply = c_XML_HEADER + message;
            }
        }
        _dr.xmlReply = new SmartString(xmlReply);
        return _dr;
    }

    /**
     * DeActivate the given template on the given devices
     *
     * @param ri the request input
     * @return DispatchReply The error message to present to user in case of error else it is empty
     */
    public DispatchReply DeactivateDeviceRequests(ReflectionInput ri) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.DEACTIVATE_EXECUTION_PROFILE);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_DEACTIVATE_EXECUTION_PROFILE, "false",
                    loginName, IUserActionType.DEACTIVATE_EXECUTION_PROFILE);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        // Set the correct source - remote or local
        _dr.requestSource = ri._requestSource;

        // Create the template and device list
        DecodeParamsList("_",
                         (String)ri._tableOfParam.remove(c_LIST_FOR_ACTIVATION_PARAM_NAME),
                         ri._tableOfParam);

        DecodeParamsList("_",
                         (String)ri._tableOfParam.remove(c_DEVICE_LIST_FOR_ACTIVATION_PARAM_NAME),
                         ri._tableOfParam);

        String urlToOpen = "";
        String targetWindow = c_RMTARGET_REFRESH;
        // If the data is shown in the inner frame return the result there,
        // otherwise return it to the work space
        Object isDataInInnerIframe = ri._tableOfParam.get("dataInInnerIFrame");
        if ((isDataInInnerIframe != null ) &&("1".equals((String)isDataInInnerIframe))){
            targetWindow = c_RMTARGET_REFRESH_FRAME_LIST; // return result in inner frame
        }

        String requestOrigin = (String)ri._tableOfParam.get("Origin");

        // Set the origin of the request (either local or external)
        setOrigType(ri._tableOfParam);

        Message msg = _collectionExecution.cancelExecution(ri._tableOfParam);

        if(_dr.requestSource == 0) {
            if (!msg.is_success() && "203".equals(msg.get_errorCode()) && "Device".equals(requestOrigin)) {
                // Cancellation attempt failed, reopen the device list
                urlToOpen = "DeviceRef_DeviceList";
                targetWindow = c_RMTARGET_OPEN_IN_OPENER;
            }

            _dr.xmlReply = returnMessage(loginName, ri._path, msg, urlToOpen, targetWindow,
                    "", c_HEADER_DEACTIVATE_EXECUTION_PROFILE, "false");
            _dr.xslName = "ReturnMessage.xsl";
        } else {
            _dr.xmlReply = msg.toSmartString(getLocaleId(loginName));
        }

        return _dr;
    }

    /**
     * Delete the selected data Collections
     *
     * @param ri the request input
     */
    public DispatchReply deleteCollection(ReflectionInput ri) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.DELETE_EXECUTION_RESULT);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_DELETE_EXECUTION_RESULT, "false",
                    loginName, IUserActionType.DELETE_EXECUTION_RESULT);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

        // Set the origin of the request (either local or external)
        setOrigType(ri._tableOfParam);

        Message msg = _dataCollectionDB.removeCollectionByCollectionIDAndDeviceIDList(ri._tableOfParam);

        _dr.xmlReply = returnMessage(loginName, ri._path, msg, "", c_RMTARGET_REFRESH, "",
                c_HEADER_DELETE_EXECUTION_RESULT, "");
        _dr.xslName = "ReturnMessage.xsl";

        return _dr;
    }

    /**
     * Activate/Deactivate/Abort a given template/s on a given device/s
     *
     * @param ri the request input
     */
    public DispatchReply DeviceActivationAction(ReflectionInput ri) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        String action = (String) ri._tableOfParam.get("Action");

        if (action != null) {
            // First check what the action on the templates/devices is
            if (action.equals("Deactivate")) {
                return this.DeactivateDeviceRequests(ri);
            } else if (action.equals("Abort")) {
                return this.AbortDeviceRequests(ri);
            } else { // Activation request

                return this.ActivateDeviceTemplates(ri);
            }
        } else {
            // Error - user should not be able to get here
            _dr.xmlReply = returnMessage(loginName, ri._path,
                                         new Message(), "", "",
                                         "", "ErrorRetrievingPage", "false");
            _dr.xslName = c_XSL_FOR_RETURN_MESSAGE;

            return _dr;
        }
    }

    /**
     * Display all the current collection requests belonging to selected device
     *
     * @param ri the request input
     */
    public DispatchReply DeviceCollectionsExecution(ReflectionInput ri) {
        SmartString xmlString = null;
        final String c_ELEMENT_LIST = "ActivationList"; // The name of the
                                                        // collection list node
        final String c_ELEMENT = "Request"; // The name of an element of the
                                            // attached xml

        // The default Sort column within the xml
        final String c_DEFAULT_SORT = "CP/CPH/@N";

        // Default vendor sort order
        final String c_DEFAULT_ORDER = "ascending";

        // Default secondary sort Column within the xml
        final String c_DEFAULT_SECONDARY_SORT = "CP/CPH/@N";

        // Default secondary Vendor Sort order
        final String c_DEFAULT_SECONDARY_ORDER = "ascending";

        TempFile oSortedXml = null;

        String pageName = null;

        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.VIEW_EXECUTION_PROFILE_MANAGEMENT);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_VIEW_EXC_PROFILE_MNG, "false",
                    loginName, IUserActionType.VIEW_EXECUTION_PROFILE_MANAGEMENT);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

        // Keep the serial number of the selected device
        String deviceId = (String)ri._tableOfParam.get("DeviceID");
        Device device = deviceFacade.getDeviceById(deviceId);
        String serialNumber = null;
        if (device != null) {
            serialNumber = device.getSN();
        }

        TimeStamp timeStamp = (TimeStamp) ri._sessionManager.getIfExits(ri.getDecodedCookieID());
        if (timeStamp == null)
            return LoginNeeded(ri);

        pageName = (String) ri._tableOfParam.get("PageName");

        // True unless the request comes from this page itself
        boolean bFirstTime = (pageName == null || !pageName.equals("CTD"));

        boolean bRefresh = checkRequestHistory(ri);

        if (bFirstTime || bRefresh) {
            xmlString = this.getCollectionActivationByDeviceSN(serialNumber, ri, _dr);
            // Keep the raw result in the Session for later sorting
            try {
                timeStamp.lock();
                Session session = timeStamp.getSession();
                if (session != null) {
                    session.setKey("RawXmlData", xmlString);
                } else {
                    Logger.ERROR("Could not write Activation By Device list to Session");
                }
            } catch (Exception e) {
                Logger.ERROR("Failed Using the Session's raw data", e);
            } finally {
                if (timeStamp != null) {
                    timeStamp.unlock();
                    ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
                }
            }

        } else {

            // There was a previous search so the results from the session
            // should be used in order to improve performance
            try {
                // Lock so that other elements cannot write/read from the
                // session until the current access is finished
                timeStamp.lock();
                Session session = timeStamp.getSession();
                if (session != null) {
                    xmlString = (SmartString) session.getKey("RawXmlData");
                } else {
                    Logger.ERROR("Could not get Activation by Device list from Session");
                }

            } catch (Exception e) {
                Logger.ERROR("Failed Using the Session's raw data", e);
                // Search again
                xmlString = this.getCollectionActivationByDeviceSN(serialNumber, ri, _dr);
            } finally {
                if (timeStamp != null) {
                    timeStamp.unlock();
                    ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
                }
            }
        }

        // Make sure that there was no RequestUrl sent to the customer
        // (e.g. no such list message)
        if (_dr.xmlReply == null) {
            // Make sure that the search was successful
            if (xmlString != null) {
                // Sort the attached xml
                oSortedXml = _oRefTrans.sortRawXml(ri._tableOfParam, c_ELEMENT_LIST, c_ELEMENT, null,
                                               c_DEFAULT_SORT, c_DEFAULT_ORDER, "text", c_DEFAULT_SECONDARY_SORT,
                                               c_DEFAULT_SECONDARY_ORDER, "text", xmlString,
                                               bFirstTime,
                                               deviceActionTypeList);

            }

            // Place either the sorted xml or the raw xml in the reply string
            if (oSortedXml != null) {
                _dr._streamReply = oSortedXml;
            } else {
                _dr.xmlReply = _oRefTrans.getReflectionXmlString(xmlString,
                                                             (String) ri._tableOfParam.get("LoginName"),
                                                             deviceActionTypeList);
            }

            _dr.xslName = c_XSL_FOR_COLLECTION_TEMPLATE_DEVICE;
        } else {
            _dr.xmlReply = _oRefTrans.getReflectionXmlString(_dr.xmlReply,
                                                             (String) ri._tableOfParam.get("LoginName"),
                                                             deviceActionTypeList);
        }

        return _dr;

    }

    /**
     * Returns all the current collection requests related to the given
     * device serial number.
     *
     * @param serialNumber the serial number of the device for which there is potential workload
     * @param ri the request input
     * @param dr the reply, filled when a message or an error is to be shown
     * @return the activation xml of the device
     */
    private SmartString getCollectionActivationByDeviceSN(String serialNumber, ReflectionInput ri, DispatchReply dr) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        SmartString xmlString = null;
        try {
            xmlString = _collectionExecution.getCollectionActivationByDeviceSN(getLocaleId(loginName), serialNumber);

            if (this.checkIfMessageContained(xmlString)) {
                xmlString = new SmartString("<ActivateByDevice>" + deviceFacade.getDevice(new DeviceSN(serialNumber)).toXml()
                                            + xmlString + "</ActivateByDevice>");
                dr.xmlReply = xmlString;
                dr.xslName = c_XSL_FOR_COLLECTION_TEMPLATE_DEVICE;
            }
        } catch (SiteException e) {
            dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(e.is_success(),
                    e.get_errorMsgID(), e.get_msgParams()), "DeviceRef_DeviceList", c_RMTARGET_REFRESH_BOTTOM_FRAME, "", c_HEADER_CP_ACTIVATION_BY_DEVICE,
                    ri._urlPrefix);
        }
        return xmlString;
    }

    private SmartString getCollectionActivationByPL(String PLID, int CPID, ReflectionInput ri, DispatchReply dr) {
        SmartString xmlString = null;
        String loginName = (String)ri._tableOfParam.get("LoginName");
        try {
            xmlString = _collectionExecution.getCollectionActivationByCPIDAndPLID(getLocaleId(loginName), PLID, CPID);
            // Make sure the result is an xml and not a nolist message
            if (this.checkIfMessage(xmlString)) {
                // Get the header of the collection profile and put it into the
                // result
                String cpString = _collectionProfilsDB.getCollectionProfileHeader(PLID, CPID).toXMLString(true, false, false);

                xmlString = new SmartString("<ACP>" + cpString + "<PLID>" + PLID + "</PLID>"
                                            + xmlString + "</ACP>");

                dr.xslName = c_XSL_FOR_ACTIVATION_TEMPLATE_DEVICE_TYPE;
                dr.xmlReply = xmlString;
            }
        } catch (SiteException e) {
            String paramString = "PLID=" + (String) ri._tableOfParam.get(c_PLID_PARAM);

            xmlString = emptyReturnMessageHtml(loginName, false, new Message(e.is_success(),
                    e.get_errorMsgID(), e.get_msgParams()), "TemplateRef_getDeviceTypeTemplateList", c_RMTARGET_OPEN_IN_OPENER,
                    paramString, c_HEADER_CP_ACTIVATION_BY_DEVICE, ri._urlPrefix);
            dr.xmlReply = xmlString;
        }
        return xmlString;
    }
    // Returns all the current collection statuses for the selected device
    private SmartString getCollectionStatusByDeviceSN(String serialNumber, ReflectionInput ri, DispatchReply dr) {
        SmartString xmlString = null;
        String msgString = "";
        String loginName = (String)ri._tableOfParam.get("LoginName");
        try {
            xmlString = _collectionExecution.getCollectionStatusByDeviceSN(getLocaleId(loginName), serialNumber);

            if (this.checkIfMessageContained(xmlString)) {
                msgString = xmlString.toString();
                xmlString = new SmartString("<ActivateByDevice>" + deviceFacade.getDevice(new DeviceSN(serialNumber)).toXml()
                                            + msgString + "</ActivateByDevice>");
                dr.xmlReply = xmlString;
                dr.xslName = c_XSL_FOR_COLLECTION_STATUS_DEVICE;
            }
        } catch (SiteException e) {
            dr.xmlReply = emptyReturnMessageHtml(loginName, false, new Message(e.is_success(),
                    e.get_errorMsgID(), e.get_msgParams()), "DeviceRef_DeviceList", c_RMTARGET_REFRESH_BOTTOM_FRAME, "", c_HEADER_CP_ACTIVATION_BY_DEVICE,
                    ri._urlPrefix);
        }
        return xmlString;
    }

    public DispatchReply DeviceCollectionsStatus(ReflectionInput ri) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.VIEW_CURRENT_EXECUTION_STATUS);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_VIEW_EXECUTION_STATUS, "false",
                    loginName, IUserActionType.VIEW_CURRENT_EXECUTION_STATUS);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        SmartString xmlString = null;
        final String c_ELEMENT_LIST = "ActivationList"; // The name of the
                                                        // collection list node
        final String c_ELEMENT = "Request"; // The name of an element of the
                                            // attached xml

        // The default Sort column within the xml
        final String c_DEFAULT_SORT = "@AcS";

        // Default vendor sort order
        final String c_DEFAULT_ORDER = "ascending";

        // Default secondary sort Column within the xml
        final String c_DEFAULT_SECONDARY_SORT = "NextTime/D/@V";

        // Default secondary Vendor Sort order
        final String c_DEFAULT_SECONDARY_ORDER = "descending";

        TempFile oSortedXml = null;

        String pageName = (String) ri._tableOfParam.get("PageName");
        TimeStamp timeStamp = (TimeStamp) ri._sessionManager.getIfExits(ri.getDecodedCookieID());
        if (timeStamp == null)
            return LoginNeeded(ri);
        // True unless the request comes from this page itself
        boolean bFirstTime = (pageName == null || !pageName.equals("CSD"));
        boolean bRefresh = checkRequestHistory(ri);

        // Keep the serial number of the selected device
        String deviceId = (String)ri._tableOfParam.get("DeviceID");
        Device device = deviceFacade.getDeviceById(deviceId);
        String serialNumber = null;
        if (device != null) {
            serialNumber = device.getSN();
        }
        if (bFirstTime || bRefresh) {
            xmlString = this.getCollectionStatusByDeviceSN(serialNumber, ri, _dr);
            // Keep the raw result in the Session for later sorting
            try {
                timeStamp.lock();
                Session session = timeStamp.getSession();
                if (session != null) {
                    session.setKey("RawXmlData", xmlString);
                } else {
                    Logger.ERROR("Could not write Activation Status By Device list to Session");
                }
            } catch (Exception e) {
                Logger.ERROR("Failed Using the Session's raw data", e);
            } finally {
                if (timeStamp != null) {
                    timeStamp.unlock();
                    ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
                }
            }

        } else {

        	// There was a previous search so the results from the session should
            // be used in order to improve performance
            try {
                timeStamp.lock();
                Session session = timeStamp.getSession();
                if (session != null) {
                    xmlString = (SmartString) session.getKey("RawXmlData");
                } else {
                    Logger.ERROR("Could not get Activation status by Device list from Session");
                }
            } catch (Exception e) {
                Logger.ERROR("Failed Using the Session's raw data", e);
                // Search again (getCollectionStatusByDeviceSN already sets _dr)
                xmlString = this.getCollectionStatusByDeviceSN(serialNumber, ri, _dr);
            } finally {
                if (timeStamp != null) {
                    timeStamp.unlock();
                    ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
                }
            }
        }

        // Make sure that there was no RequestUrl sent to the customer (e.g. no
        // such list message)
        if (_dr.xmlReply == null) {
            // Make sure that the search was successful
            if (xmlString != null) {
                // Sort the attached xml
                oSortedXml = _oRefTrans.sortRawXml(
                        ri._tableOfParam,
                        c_ELEMENT_LIST,
                        c_ELEMENT,
                        null,
                        c_DEFAULT_SORT,
                        c_DEFAULT_ORDER,
                        "text",
                        c_DEFAULT_SECONDARY_SORT,
                        c_DEFAULT_SECONDARY_ORDER,
                        "text",
                        xmlString,
                        bFirstTime,
                        deviceActionTypeList);
            }

            // Place either the sorted xml or the raw xml in the reply string
            if (oSortedXml != null) {
                _dr._streamReply = oSortedXml;
            } else {
                _dr.xmlReply = _oRefTrans.getReflectionXmlString(xmlString, loginName, deviceActionTypeList);
            }
            _dr.xslName = c_XSL_FOR_COLLECTION_STATUS_DEVICE;
        } else {
            _dr.xmlReply = _oRefTrans.getReflectionXmlString(_dr.xmlReply, loginName, deviceActionTypeList);
        }

        return _dr;
    }

    /**
     * Activate/Deactivate a given template/s on a given Product Line
     *
     * @param ri the request input
     */
    public DispatchReply DeviceTypeTemplateActivationAction(ReflectionInput ri) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        String action = (String) ri._tableOfParam.get("Action");
        if (action != null) {
            // First check what the action on the templates/devices is
            if (action.equals("Deactivate")) {

                return this.DeactivateDeviceRequests(ri);
            } else { // Activation request

                return this.ActivateDeviceTemplates(ri);
            }
        } else {
            // Error - user should not be able to get here
            _dr.xmlReply = returnMessage(loginName, ri._path,
                                         new Message(), "", c_RMTARGET_CLOSE,
                                         "", "ErrorRetrievingPage", "false");
            _dr.xslName = c_XSL_FOR_RETURN_MESSAGE;

            return _dr;
        }
    }

    /**
     * Creates a problem report for benchmarking, optionally sends it to the
     * master vendor server and optionally deletes the given collections.
     *
     * @param ri the request input
     */
    public DispatchReply ExternalSendReportBenchmark(ReflectionInput ri) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.DELETE_EXECUTION_RESULT);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", "Delete Execution Result", "false",
                    loginName, IUserActionType.DELETE_EXECUTION_RESULT);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

        try {
            boolean paramDeleteReport = (Boolean.valueOf((String)ri._tableOfParam.get("DeleteReport"))).booleanValue();
            boolean paramSendToVendor = (Boolean.valueOf((String)ri._tableOfParam.get("SendToVendor"))).booleanValue();
            int paramSleepBeforeSend = Integer.parseInt((String)ri._tableOfParam.get("SleepBeforeSend"));


            ProblemReportHandler PReport = new ProblemReportHandler();

            if (paramSendToVendor) {
                //Send the report to the vendor
                if ((paramSleepBeforeSend > 0) && (paramSleepBeforeSend < 1000000)) {
                    // Wait the requested time before sending
                    synchronized (this) {
                        this.wait(paramSleepBeforeSend);
                    }
                }

                RemoteServerFacade rmServer = RemoteServerFacadeFactory.getRemoteServers();
                String masterID = rmServer.getMasterVendorID();
                ri._tableOfParam.put("RemoteVendorServer1", masterID);

                Message res_s = PReport.sendNewProblemReport(null,
                                                       ri._tableOfParam,
                                                       new ReportReason((short) 4, "Benchmark automatic send"),
                                                       "Benchmark report");
                if (res_s.is_success()) {
                    _dr.setXmlReply("Report was sent.");
                    System.out.println("Report was sent.");
                } else {
                    _dr.setXmlReply("Error: Report was not sent: " + res_s.getText());
                    System.out.println("Error: Report was not sent: " + res_s.getText());
                }
             } else {
                setOrigType(ri._tableOfParam);

                PReport.exportNewProblemReport(null,
                                               ri._tableOfParam,
                                               new ReportReason((short) 4, "Manual"));
                _dr.setXmlReply("Report was created");
                System.out.println("Report was created");
            }

            if (paramDeleteReport) {
                DataCollectionDB DB = DataCollectionDBFactory.createDataCollectionDB();
                setOrigType(ri._tableOfParam);
                DB.removeCollectionByCollectionIDAndDeviceIDList(ri._tableOfParam);
            }
        } catch (Exception ex) {
            Logger.ERROR("Error in ExternalSendReportBenchmark: "+ex.getMessage(), ex);
            System.out.println("Error in ExternalSendReportBenchmark: " + ex.getMessage());
        }

        return _dr;
    }

    /**
     * This Function adds a data collection from an external part.
     * The Benchmark system will call this function in order to insert a collection.
     *
     * @param ri the request input
     * @return DispatchReply The message to present to user
     */
    public DispatchReply ExternalAddCollectionBenchmark(ReflectionInput ri) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.ACTIVATE_EXECUTION_PROFILE);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_ACTIVATE_EXECUTION_PROFILE, "false",
                    loginName, IUserActionType.ACTIVATE_EXECUTION_PROFILE);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }

        try {

            // Parameters are posted from other external side
           String paramCPHeaherFileName = (String)ri._tableOfParam.get("CPHeaherFileName");
           String paramDeviceIP = (String)ri._tableOfParam.get("DeviceIP");
           String paramDeviceSN = (String)ri._tableOfParam.get("DeviceSN");
           int paramModelID = Integer.parseInt((String)ri._tableOfParam.get("ModelID"));
           String paramModelName = (String)ri._tableOfParam.get("ModelName");
           int paramVersionID = Integer.parseInt((String)ri._tableOfParam.get("VersionID"));
           String paramVersionName = (String)ri._tableOfParam.get("VersionName");
           long paramTime = Long.parseLong((String)ri._tableOfParam.get("Time"));
           String paramCDBodyPath = (String)ri._tableOfParam.get("CDBodyFileName");
           String paramFTPDir = (String)ri._tableOfParam.get("FtpDir");
           int paramNumFtpFiles = Integer.parseInt((String)ri._tableOfParam.get("FtpFilesNumber"));


           Vector FileVec = null;

           if (paramNumFtpFiles > 0) {
               FileVec = new Vector(paramNumFtpFiles);
               for (int FileNum = 1; FileNum <= paramNumFtpFiles; FileNum++) {
                   String FTPFileName = paramFTPDir + "\\" + (String)ri._tableOfParam.get("FTP" + String.valueOf(FileNum));
                   FileVec.add(new File(FTPFileName));
               }
           }

            // Storing the request to the DB
            CPHeader Header = new CPHeader(paramCPHeaherFileName);

            ActivationReason CPReason = new ActivationReason('3');
            HashMap additionalData = new HashMap(1);
            additionalData.put("FieldsForPolicyAction", new FieldsOfAction(3, "Local"));
            SubRequest subRequest = new SubRequest(1L,CPReason, Header,additionalData);
            subRequest.setDeviceIP(paramDeviceIP);
            subRequest.setDeviceSN(paramDeviceSN);
            subRequest.setModelID(paramModelID);
            subRequest.setModelName(paramModelName);
            subRequest.setVersionID(paramVersionID);
            subRequest.setVersionName(paramVersionName);
            subRequest.set_executionDateXML(DateParser.getInstance().toXml(paramTime));

            DataCollectionBodyResult CDBody = new DataCollectionBodyResult();
            CDBody.setDataForRonnyBench(HandleFiles.readToSmartString(paramCDBodyPath));


            ProtocolStatusContainer proStatus = new ProtocolStatusContainer("PLID");
            proStatus.add(new ProtocolStatus(1));
            SubRequestStatus SBStatus = new SubRequestStatus(subRequest);
            SBStatus.setData(1L, paramTime, CDBody, proStatus, new ActionsHandler(), new CollectionStatus());

            // Get the data collection database object
            DataCollectionDB DB = DataCollectionDBFactory.createDataCollectionDB();

            Device device = DeviceFacadeFactory.getDeviceFacade().getDevice(new DeviceSN(paramDeviceSN));
            if (device == null) {
                Logger.ERROR("Device not found: " + paramDeviceSN);
                _dr.setXmlReply("Error while storing collection");
                return _dr;
            }

            FTPDeviceSettings ftpDeviceSettings = device.get_advancedSets().get_ftp();
            String charset = null;
            if (ftpDeviceSettings != null) {
                charset = ftpDeviceSettings.getCharset();
            }
            DataCollectionEntity res = DB.addDataCollection(SBStatus, charset);
            if (res == null) {
                _dr.xmlReply = new SmartString("Error while adding the data collection");
                System.out.println("Error while adding the data collection");

            } else {
                _dr.setXmlReply(res.getCollectionIdXML());
                System.out.println("Success in ExternalAddCollectionBenchmark: "+res.getCollectionIdXML());
            }
        } catch (Exception ex) {
            Logger.ERROR("Error in ExternalAddCollectionBenchmark: "+ex.getMessage(), ex);
            System.out.println("Error in ExternalAddCollectionBenchmark: " + ex.getMessage());
            _dr.setXmlReply("Error while storing collection");
        }

        return _dr;
    }

    public DispatchReply getCollections(ReflectionInput ri) {
        final String loginName = ri._tableOfParam.get("LoginName").toString();
        final String localeId = getLocaleId(loginName);

        SiteManagerFactory.getSiteManager();
        final ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();

        // Check whether to group the data collections by template name
        final boolean groupCollection = configurationParameters.getProfileCollectionSort();
        final int groupCollectionValue = groupCollection ? 1 : 0;

        final XMLBuilder builder = new XMLBuilder();
        builder.createDoc(SSP_COLLECTION_SEARCH, null);
        String deviceListStr;
        try {
            final List<Device> devices = deviceFacade.getAllDevices();
            deviceListStr = ZenmerenTools.devicesToXml(devices, false);
        } catch (SiteException e) {
            Logger.ERROR("error getting device list", e);
            deviceListStr = "";
        }
        builder.addNode(deviceListStr);
        builder.addNode(_productLinesDB.getPLList(localeId));
        builder.addElement("GroupProfileName", String.valueOf(groupCollectionValue));
        builder.addElement("DefaultSize", String.valueOf(configurationParameters.getMaxItemsToFind()));

        // Keep the SN of the selected device, if any
        String id = (String) ri._tableOfParam.get("DeviceID");
        Device selectedDevice = deviceFacade.getDeviceById(id);
        if (selectedDevice != null) {
            builder.addElement("SN", selectedDevice.getSN());
        }
        builder.closeDoc();

        _dr.xmlReply = _oRefTrans.getReflectionXmlString(builder.toSmartString(),
                loginName, executionResultActionTypeList);
        _dr.xslName = c_XSL_FOR_COLLECTION;

        return _dr;
    }

    /**
     * Perform a search on the exsiting data collections and display the results to the user
     */
    public DispatchReply getCollectionsList(ReflectionInput ri) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.VIEW_SEARCH_EXECUTION_RESULTS);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_SEARCH_EXECUTION_RESULT, "false",
                loginName, IUserActionType.VIEW_SEARCH_EXECUTION_RESULTS);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        SmartString cList = null;
        final String c_ELEMENT_LIST = "Body"; // The name of the collection list
                                              // node
        final String c_ELEMENT = "SSPDevice"; // The name of an element of the
                                              // attached xml

        // The default Sort column within the xml
        final String c_DEFAULT_SORT = "Device/DN";

        // Default vendor sort order
        final String c_DEFAULT_ORDER = "ascending";

        TempFile oSortedXml = null;

        TimeStamp timeStamp = (TimeStamp) ri._sessionManager.getIfExits(ri.getDecodedCookieID());
        if (timeStamp == null)
            return LoginNeeded(ri);

        String pageName = (String) ri._tableOfParam.get("PageName");

        // True unless the request comes from this page itself
        boolean bFirstTime = (pageName == null || !pageName.equals("CL"));

        boolean bRefresh = checkRequestHistory(ri);

        // Check if there was a previous search performed
        if (bFirstTime || bRefresh) {
            // Search for related data collections
            cList = this.getDataCollections(ri, _dr, false);

            // Keep the raw result in the Session for later sorting
            try {
                // Lock so that other elements cannot write/read from the
                // session until the current access is finished
                timeStamp.lock();
                Session session = timeStamp.getSession();
                if (session != null) {
                    session.setKey("RawXmlData", cList);
                } else {
                    Logger.ERROR("Could not write dc list to Session");
                }
            } catch (Exception e) {
                Logger.ERROR("Failed Using the Session's raw data", e);
            } finally {
                if (timeStamp != null) {
                    timeStamp.unlock();
                    ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
                }
            }

        } else {
            // There was a previous search so the results from the session
            // should be used in order to improve performance
            try {
                // Lock so that other elements cannot write/read from the
                // session until the current access is finished
                timeStamp.lock();
                Session session = timeStamp.getSession();
                if (session != null) {
                    cList = (SmartString) session.getKey("RawXmlData");
                } else {
                    Logger.ERROR("Could not get dc list from Session");
                    cList = this.getDataCollections(ri, _dr, true);
                }
            } catch (Exception e) {
                Logger.ERROR("Failed Using the Session's raw data", e);
                // Search again
                cList = this.getDataCollections(ri, _dr, true);
            } finally {
                if (timeStamp != null) {
                    timeStamp.unlock();
                    ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
                }
            }
        }

        // Make sure that there was no RequestUrl sent to the customer (e.g. no
        // such list message)
        if (_dr.xmlReply == null) {
            // Make sure that the search was successful
            if (cList != null) {
                cList.append("<SN>"+escapeHtmlAttribute((String)ri._tableOfParam.get("SN"))+"</SN>");
                // Sort the attached xml
                oSortedXml = _oRefTrans.sortRawXml(
                        ri._tableOfParam,
                        c_ELEMENT_LIST,
                        c_ELEMENT,
                        null,
                        c_DEFAULT_SORT,
                        c_DEFAULT_ORDER,
                        "text",
                        ReflectionTransformer.c_SECONDARY_SORT_NOT_NEEDED,
                        ReflectionTransformer.c_SECONDARY_SORT_NOT_NEEDED,
                        "text",
                        cList,
                        bFirstTime,
                        executionResultActionTypeList);

            }

            // Place either the sorted xml or the raw xml in the reply string
            if (oSortedXml != null) {
                _dr._streamReply = oSortedXml;
            } else {
                _dr.xmlReply = _oRefTrans.getReflectionXmlString(cList, loginName, executionResultActionTypeList);
            }
        } else {
            _dr.xmlReply = _oRefTrans.getReflectionXmlString(_dr.xmlReply, loginName, executionResultActionTypeList);
        }

        _dr.xslName = c_XSL_FOR_COLLECTION_LIST;

        return _dr;
    }

    /**
     * Perform a search on the existing data collections and return the results
     *
     * @param ri the request input
     * @param dr the reply, filled when the result is a message
     * @param bRefresh Boolean indicating if there was a previous search and the current is same as previous
     */
    private SmartString getDataCollections(ReflectionInput ri, DispatchReply dr, boolean bRefresh) {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        String localeId = SiteRef.getLocaleId(loginName);

        // On refresh the parameters of the last search are used, if any
        Hashtable hTable = ri._tableOfParam;
        Hashtable tempHash = null;

        String xmlString = null;

        if (bRefresh) {
            tempHash = this.getLastSearchHash(ri);

            if (tempHash != null) {
                hTable = tempHash;
            }
        } else {
            this.setLastSearchHash(ri);
        }

        String list = (String) hTable.get(c_DEVICE_LIST_FOR_ACTIVATION_PARAM_NAME);

        // Decode device list
        try {
            DecodeParamsList("_", list, hTable);

        } catch (Exception t) {
            Logger.ERROR("Failed to parse Device list in Search Data collections");
        }

        xmlString = _dataCollectionDB.searchDataCollections(hTable, false, localeId);

        // Make sure that the result is not the message of no such list
        if (checkIfMessage(xmlString)) {
            dr.xmlReply = emptyListMessage("CollectionList", xmlString);
            dr.xslName = c_XSL_FOR_COLLECTION_LIST;
        }

        return new SmartString(xmlString);
    }

    public DispatchReply getDCInfo(ReflectionInput ri) throws SiteException {

        String loginName = (String)ri._tableOfParam.get("LoginName");
        String localeId = getLocaleId(loginName);

        String deviceID = (String) ri._tableOfParam.get("SN");
        String dataCollectionID = (String) ri._tableOfParam.get(c_COLLECTION_ID_PARAM);

        String xmlString = _dataCollectionDB.getDataCollectionInformationString(deviceID, dataCollectionID);

        StringBuffer sb = null;

        sb = new StringBuffer("<CD>");
        sb.append(xmlString);

        // Add the device parameters to the xml
        String snStr = (String) ri._tableOfParam.get("SN");
        Device device = deviceFacade.getDevice(new DeviceSN(snStr));
        Message msg = null;
        String xmlStr = null;
        try {
            xmlStr = ZenmerenTools.getDevicePropertiesXml(device);
        } catch (SiteException e) {
            msg = new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
        }

        if (msg == null) {
            sb.append(xmlStr);
        } else {
            sb.append(msg.toXmlForUI(localeId));
        }

        // Add the info of status and size
        sb.append("<" + "Status" + ">" + escapeHtmlAttribute((String) ri._tableOfParam.get("Status")) + "</" + "Status"
                  + ">");
        sb.append("<" + "Size" + ">" + escapeHtmlAttribute((String) ri._tableOfParam.get("Size")) + "</" + "Size"
                  + ">");
        sb.append("</CD>");

        _dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(sb.toString()), loginName,
                productLineActionTypeList);

        _dr.xslName = c_XSL_FOR_DATA_COLLECTION_INFORMATION;

        return _dr;

    }

    public DispatchReply getPLCollectionProfilesList(ReflectionInput ri) throws Exception {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.VIEW_EXECUTION_PROFILES_OF_PRODUCT_LINE);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_EXECUTION_PROFILES_OF_PL, "false",
                    loginName, IUserActionType.VIEW_EXECUTION_PROFILES_OF_PRODUCT_LINE);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        String xmlString = null;
        String PLID = null;
        try {
            PLID = (String) ri._tableOfParam.get(c_PLID_PARAM);
            xmlString = _collectionProfilsDB.getCollectionProfilesList(PLID);
            if (xmlString == null) {
                Message msg = new Message(true, IMessageConstants.c_MSG_TMPL_GET_TEMPLATE_NO_TEMPLATE, null);
                String localeId = getLocaleId(loginName);

                // The given Product Line does not have any relevant Templates
                // defined if xmlString is null
                // Return only the Product Line name by noProtocols mode!!
                String temp1 = "<CollectionProfilesForPL>";
                String temp2 = "</CollectionProfilesForPL>";
                String templPL = _productLinesDB.getPLSettings(PLID).toStringNoProtocols();
                xmlString = temp1 + templPL + c_HEADER_TAG + PLID + c_CLS_HEADER_TAG
                            + msg.toXmlForUI(localeId) + temp2;

            }
            _dr.xslName = c_XSL_FOR_TEMPLATE_DEVICE_TYPE;
        } catch (SiteException se) {
            xmlString = emptyReturnMessageHtml(loginName, false, new Message(false,
                    se.get_errorMsgID(), se.get_msgParams()), "DeviceRef_ProductLinesList", c_RMTARGET_OPEN_IN_OPENER,
                    "", c_HEADER_EXECUTION_PROFILES_OF_PL, ri._urlPrefix).toString();
        } catch (Exception e) {
            Logger.ERROR("Error returning device type templates,XmlString=" + xmlString, e);
            throw new Exception();
        }
        _dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(xmlString),
                loginName, productLineActionTypeList);

        return _dr;
    }


    public DispatchReply getPLCollectionProfilesListAjax(ReflectionInput ri) throws Exception {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message checkPermissionMessage = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.VIEW_EXECUTION_PROFILES_OF_PRODUCT_LINE);
        if (!checkPermissionMessage.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_EXECUTION_PROFILES_OF_PL, "false",
                    loginName, IUserActionType.VIEW_EXECUTION_PROFILES_OF_PRODUCT_LINE);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        try {
            final String PLID = (String) ri._tableOfParam.get(c_PLID_PARAM);
            final Vector res = _collectionProfilsDB.getAllCPHeaders(PLID);
            final ArrayList<CPHeader> cpHeaderArrayList = new ArrayList<CPHeader>(res);
            final JSONArray jsa = new JSONArray(cpHeaderArrayList);
            _dr.xmlReply = new SmartString(jsa.toString());
        } catch (Exception e) {
            Logger.ERROR("Failed to get Product Line Collection Profiles List.", e);
        }
        return _dr;
    }

    public DispatchReply viewDataCollection(ReflectionInput ri) throws SiteException {

        String loginName = (String)ri._tableOfParam.get("LoginName");
        String localeId = getLocaleId(loginName);

        String deviceID = (String) ri._tableOfParam.get("SN");
        String dataCollectionID = (String) ri._tableOfParam.get(c_COLLECTION_ID_PARAM);

        SmartString xmlString = _dataCollectionDB.getDataAndViolationFromDC(deviceID, dataCollectionID);

        SmartString sb = new SmartString("<CD ID=\"" + dataCollectionID + "\">");
        sb.append(xmlString);

        // Add the device parameters to the xml
        String snStr = (String) ri._tableOfParam.get("SN");
        Device device = deviceFacade.getDevice(new DeviceSN(snStr));
        Message msg = null;
        String xmlStr = null;
        try {
            xmlStr = ZenmerenTools.getDevicePropertiesXml(device);
        } catch (SiteException e) {
            msg = new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
        }

        if (msg == null) {
            sb.append(xmlStr);
        } else {
            sb.append(msg.toXmlForUI(localeId));
        }

        // Add the info of status and size and title
        sb.append("<" + "Status" + ">" + escapeHtmlAttribute((String) ri._tableOfParam.get("Status")) + "</" + "Status"
                    + ">");
        sb
                    .append("<" + "Size" + ">" + escapeHtmlAttribute((String) ri._tableOfParam.get("Size")) + "</" + "Size"
                            + ">");
        sb
                    .append("<" + c_TITLE + ">" + escapeHtmlAttribute((String) ri._tableOfParam.get(c_TITLE))
                            + "</" + c_TITLE + ">");

        sb.append("</CD>");

        _dr.xmlReply = _oRefTrans.getReflectionXmlString(sb, loginName, executionResultActionTypeList);

        _dr.xslName = c_XSL_FOR_DATA_COLLECTION_VIEW;

        return _dr;

    }

    /**
     * This command is asking to download the ftp file from the disk
     *
     * @param ri the request input
     * @throws SiteException on error
     */
    public DispatchReply downloadFtpFile(ReflectionInput ri) throws SiteException {

        int REPropertyPN = 2;

        String REProperty = "(_)(.*)";

       // Get the file from the DB
        String deviceID = (String) ri._tableOfParam.get("SN");
        String dataCollectionID = (String) ri._tableOfParam.get(c_COLLECTION_ID_PARAM);
        String fileName = (String) ri._tableOfParam.get(c_FILE_NAME_PARAM);
        File file = _dataCollectionDB.getFtpFileFromDC(deviceID, dataCollectionID, fileName);
        String name = fileName;
        try {
            // Multiline matching; the exported name is the part after the first '_'
            RE rProp = new RE(REProperty, 2);
            if (rProp.match(fileName)) {
                if (rProp.getParenCount() > REPropertyPN && rProp.getParenStart(REPropertyPN) <= rProp.getParenEnd(REPropertyPN)) {
                    name = fileName.substring(rProp.getParenStart(REPropertyPN), rProp.getParenEnd(REPropertyPN));
                }
            }

        } catch (Exception te) {
            Logger.ERROR("Can't find file name out of the property value. PropertyValue=[" + fileName
                        + "]", te);
        }
        _dr.responseHeader.setExportHeader(name);

        _dr.set_zippedFile(file);
        return _dr;
    }

    /**
     * Stop all active collection profiles
     *
     * @param ri the request input
     */
    public DispatchReply stopAllActiveCPs(ReflectionInput ri) {
        Message msg = null;
        String loginName = (String)ri._tableOfParam.get("LoginName");
        msg = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.STOP_ALL_EXECUTION_PROFILES);
        if (!msg.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, msg,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_STOP_ALL_ACTIVATED_PROFILES, "false",
                    loginName, IUserActionType.STOP_ALL_EXECUTION_PROFILES);
        } else {
            // Set the origin of the request (either local or external)
            setOrigType(ri._tableOfParam);
            // Set the correct source - remote or local
            _dr.requestSource = ri._requestSource;
            // Create the device list
            DecodeParamsList("_",
                             (String)ri._tableOfParam.get(c_DEVICE_LIST_FOR_ACTIVATION_PARAM_NAME),
                             ri._tableOfParam);

            msg = _collectionExecution.cancelExecutionOfAllReasons(ri._tableOfParam);

            // If the data is shown in the inner frame return the result there,
            // otherwise return it to the work space
            String returnAction = c_RMTARGET_REFRESH;
            Object isDataInInnerIframe = ri._tableOfParam.get("dataInInnerIFrame");
            if ((isDataInInnerIframe != null) && ("1".equals((String)isDataInInnerIframe))) {
                returnAction = c_RMTARGET_REFRESH_FRAME_LIST; // return result in inner frame
            }
            _dr.xmlReply = returnMessage(loginName, ri._path, msg, "", returnAction, "",
                    c_HEADER_STOP_ALL_ACTIVATED_PROFILES, "");
        }

        _dr.xslName = "ReturnMessage.xsl";

        return _dr;
    }

    /**
     * Stop the selected collection profile on the given devices
     *
     * @param ri the request input
     */
    public DispatchReply stopCPForDevices(ReflectionInput ri) {
        Message msg = null;
        String loginName = (String)ri._tableOfParam.get("LoginName");
        msg = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.STOP_ALL_EXECUTION_PROFILES);
        if (!msg.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, msg,
                    "", c_RMTARGET_REFRESH, "", c_HEADER_STOP_ALL_ACTIVATED_PROFILES, "false",
                    loginName, IUserActionType.STOP_ALL_EXECUTION_PROFILES);
        } else {
            // Get the selected collection profile
            String cpStringID = (String) ri._tableOfParam.get("CPRadio");
            int cpID = Integer.parseInt(cpStringID);

            // Set the origin of the request (either local or external)
            setOrigType(ri._tableOfParam);

            // Set the correct source - remote or local
            _dr.requestSource = ri._requestSource;

            // Create the device list
            DecodeParamsList("_",
                             (String)ri._tableOfParam.get(c_DEVICE_LIST_FOR_ACTIVATION_PARAM_NAME),
                             ri._tableOfParam);

            msg = _collectionExecution.cancelExecutionByCpOfAllReasons(ri._tableOfParam, cpID);

            // If the data is shown in the inner frame return the result there,
            // otherwise return it to the work space
           String returnAction = c_RMTARGET_REFRESH;
            Object isDataInInnerIframe = ri._tableOfParam.get("dataInInnerIFrame");
            if ((isDataInInnerIframe != null) && ("1".equals((String)isDataInInnerIframe))) {
                returnAction = c_RMTARGET_REFRESH_FRAME_LIST; // return result in inner frame
            }
            _dr.xmlReply = returnMessage(loginName, ri._path, msg, "", returnAction, "",
                    c_HEADER_STOP_ALL_ACTIVATED_PROFILES, "");
        }

        _dr.xslName = "ReturnMessage.xsl";

        return _dr;
    }

    /**
     * Imports the given Product Line file and reports whether it succeeded.
     *
     * @throws Exception when the import fails
     */
    public Message importProductLineVendorIndependent(TempFile request) throws Exception {

        ImportRef AutoImp = new ImportRef();

        /* Setting the file as param in the table of parameters */
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("message", request);
        params.put("isValidateMaster", "false");

        /* Import the Product Line and get the reply */
        SmartString importPLXMLReply = AutoImp.Import(null, params, 3).getXmlReply();

        /* Parse the reply into an SSPReturnMessage */
        SSPReturnMessage sspReturnMessage = new SSPReturnMessage(importPLXMLReply);

        Message replyMessage;
        if ("0".equals(sspReturnMessage.getErrorCode()))
            replyMessage =  new Message(true, IMessageConstants.c_MSG_PL_IMPORT_SUCCESS_UI, null);
        else
            replyMessage = new Message(false, IMessageConstants.c_MSG_IMPORT_FAIL_GENERAL, null);

        return replyMessage;
    }

    public DispatchReply resumeAllAutoCPs(ReflectionInput ri) {
        Message msg = null;
        String returnAction = c_RMTARGET_REFRESH;
        Object isDataInInnerIframe = ri._tableOfParam.get("dataInInnerIFrame");
        if ((isDataInInnerIframe != null) && ("1".equals((String)isDataInInnerIframe))) {
            returnAction = c_RMTARGET_REFRESH_FRAME_LIST; // return result in inner frame
        }
        String loginName = (String)ri._tableOfParam.get("LoginName");
        msg = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.RESUME_ALL_EXECUTION_PROFILES);
        if (!msg.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, msg,
                    "", returnAction, "", c_HEADER_RESUME_ALL_AUTO_ACTIVATION_PROFILES, "false",
                    loginName, IUserActionType.RESUME_ALL_EXECUTION_PROFILES);
        } else {
            // Create the device list
            DecodeParamsList("_",
                             (String)ri._tableOfParam.get(c_DEVICE_LIST_FOR_ACTIVATION_PARAM_NAME),
                             ri._tableOfParam);

            setOrigType(ri._tableOfParam);
            try {

                msg = DeviceFacadeFactory.getDeviceFacade()
                        .executeCollectionProfileForDefaultActivationForSpecificDevices(ri._tableOfParam);
            } catch (SiteException e) {
                msg = new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
            }

            _dr.xmlReply = returnMessage(loginName, ri._path, msg, "", returnAction, "",
                    c_HEADER_RESUME_ALL_AUTO_ACTIVATION_PROFILES, "");
        }

        _dr.xslName = "ReturnMessage.xsl";

        return _dr;
    }

    public DispatchReply getCpHeader(ReflectionInput ri) throws SiteException {
        String loginName = (String)ri._tableOfParam.get("LoginName");
        Message msg = ActionManagerFactory.getActionManager()
                .checkPermission(loginName, IUserActionType.VIEW_CP_CONTENT);
        if (!msg.is_success()) {
            _dr.xmlReply = returnPermissionFailureMessage(ri._path, msg,
                    "", c_RMTARGET_CLOSE, "", c_HEADER_EXECUTION_PROFILES_OF_PL, "false",
                    loginName, IUserActionType.VIEW_CP_CONTENT);
            _dr.xslName = "ReturnMessage.xsl";
            return _dr;
        }
        CollectionProfilesDB cpDB = CollectionProfilesDBFactory.createCollectionProfilesDB();
        String cpId = (String) ri._tableOfParam.get("cpId");
        CPHeader cpH = cpDB.getCollectionProfileHeader((String)ri._tableOfParam.get("plId"), Integer.parseInt(cpId));

        _dr.xmlReply = _oRefTrans.getReflectionXmlString(new SmartString(cpH.toXMLString(true, true, false)), loginName,
                productLineActionTypeList);
        _dr.xslName = c_XSL_VIEW_CP_FOR_PL;
        return _dr;
    }

    /**
     * Set the origin of the request
     * Possible values are local or external
     *
     * @param params a set of parameters
     */
    private void setOrigType(Hashtable params) {
        // Get request origin dependig on request source
        String userType;
        if(_dr.requestSource == 0) {
            userType = "Local";
        } else {
            userType = "External";
        }

        params.put("OrigType", userType);
    }

}
