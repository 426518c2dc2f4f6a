/*
 * Gathers the shared constants: integer request-source codes, thread pool setting keys and
 * defaults, HTML fragments, request names, XSL and picture file names, request parameter keys and
 * relative resource directories. Interface fields are implicitly public, static and final, so
 * implementing classes use the names unqualified.
 */
package zenmeren;

import java.io.File;

public interface IZenmerenConstants
{
	/**
	 * Distinct integer codes for where a request came from; 4 has no constant.
	 */
	public final static int c_UI_SOURCE=0;
	public final static int c_EXTERNAL_SOURCE=1;
	public static final int c_DIRECT_SOURCE=2;
	public static final int c_PROXY_SOURCE=3;
	public static final int c_COMM_SERVER_SOURCE=5;
	public static final int c_TASK_EXECUTION_SOURCE=6;
	/**
	 * Key names for thread pool settings; the defaults below are kept as strings, like the values
	 * stored under those keys.
	 */
	final static String MAX_THREADS="maxThreads";
	final static String MIN_THREADS="minThreads";
	final static String MAX_IDLE_TIME="maxIdleTime";
	final static String MIN_THREADS_VALUE="1";
	final static String MAX_IDLE_TIME_VALUE="10000";
	final static int c_MAX_KEYS_IN_SESSION= 10;
	final static String HIGH_PRIORETY = "highPriorety";

	/**
	 * Fixed HTML fragments concatenated into generated pages; the mixed-case tags are read the
	 * same by HTML parsers, which ignore tag case.
	 */
	final static String c_BODY_TAG="<Body>";
	final static String c_CLS_BODY_TAG="</Body>";
	final static String c_CLS_HEAD_TAG="</Head>";
	final static String c_CLS_HTML_TAG="</Html>";
	final static String c_HEAD_TAG="<Head>";
	final static String c_HTML_TAG="<Html>";
	final static String c_POST_FORM_TAG="<Form method=\"post\">";
	/**
	 * Left open without the closing bracket, so the caller can append attributes and finish the
	 * tag.
	 */
	final static String c_GET_FORM_TAG_NO_CLS="<Form method=\"get\" ";
	final static String c_CLS_FORM_TAG="</Form>";
	final static String c_CERT="Cert";
	final static String c_MESSAGE="message";
	final static String c_FILE="file";
	final static String c_XML_DEBUGING_KEY="WelteTraXmlDebug";
	final static String c_XSL_DEBUG_XML_FILE_NAME="DebugXml.xsl";
	/**
	 * Request names take the form of a class prefix, an underscore and a method name.
	 */
	final static String c_HTML_REQUEST="SiteRef_getHtml";
	final static String c_ENTRY_REQUEST="SiteRef_Entry";
	final static String c_CSS_REQUEST="SiteRef_getCSS";
	final static String c_JAR_REQUEST="SiteRef_getJar";
	final static String c_FILE_REQUEST="SiteRef_getFile";
	final static String c_IMPORT_REQUEST="ImportRef_Import";
	final static String c_MAIN_REQUEST="SiteRef_Main";
	/**
	 * Concatenates to "SiteRef_index?src=SiteRef_Main", which is c_GET_INDEX with c_MAIN_REQUEST
	 * passed as the src query parameter.
	 */
	final static String c_INDEX_REQUEST="SiteRef_index?src="+c_MAIN_REQUEST;
	final static String c_MESSAGE_PAGE="SiteRef_getMessagePage";
	final static String c_MODAL_PAGE="SiteRef_getModal";
	final static String c_JS_REQUEST="SiteRef_getJS";
	final static String c_PICTURE_REQUEST="SiteRef_getPicture";
	//Pre-Content HTML request
	final static String c_PRE_HTML_REQUEST="SiteRef_getPreHtml";
	final static String c_EXTERNAL_DEVICE_LIST_NEW_PROBLEM_REPORT_REQUEST="ReportRef_DeviceListForReportForExternal";
	final static String c_EXTERNAL_NEW_PROBLEM_REPORT_REQUEST="ReportRef_ExternalNewProblemReport";
	final static String c_INITIALIZATION_INFO_REQUEST="SiteRef_getInitialingStatus";
    final static String c_INITIALIZATION_TOP_REQUEST="SiteRef_getInitializingTop";
	final static String c_LOG_PAGE_REQUEST="SiteRef_Login";
	final static String c_DISPATCH_ERROR_REQUEST="SiteRef_DispatchError";
	final static String c_LOGIN_NEEDED_REQUEST="SiteRef_LoginNeeded";
	final static String c_LOGIN_NEEDED_REQUEST_BY_AJAX="SiteRef_LoginNeededByAjax";
	/**
	 * Same text as c_LOG_PAGE_REQUEST, so a comparison against either constant matches both.
	 */
	final static String c_LOGIN_REQUEST="SiteRef_Login";
	final static String c_LOGOUT_REQUEST="SiteRef_Logout";
	final static String c_SHUTDOWN_REQUEST="SiteRef_shutdownSiteServer";
	final static String c_DETECT_PROXY_REQUEST="SiteRef_autoDetectProxy";
	final static String c_SHOW_SITE_POOL_STATUS_REQUEST="SiteRef_showSitePoolsStatus";
	final static String c_GET_DIAGNOSTIC_INFO_REQUEST ="SiteRef_getDiagnosticInfo";
	final static String c_COLLECTOR_LIST="CollectorRef_collectorList";
	final static String c_GET_REMOTE_SERVER_MASTER="ManagementRef_getRemoteServerMaster";
	final static String c_GET_INDEX="SiteRef_index";
	/**
	 * Same text as c_IMPORT_REQUEST.
	 */
	final static String c_GET_IMPORT="ImportRef_Import";
	final static String c_GET_MSG_FOR_UI_DIALOG_REQUEST="SiteRef_getMsgForUIDialog";

	// File Sharing Requests
	final static String c_DOWNLOAD_PUBLIC_FILE_REQUEST="ManagementRef_downloadPublicFile";
	final static String c_FIND_PRIVATE_FILES_REQUEST="ManagementRef_findPrivateFiles";
	final static String c_GENERATE_PASS_CODE_REQUEST="ManagementRef_generatePassCode";
	final static String c_GENERATE_FS_EMAIL_REQUEST="ManagementRef_generateFileSharingEmail";

	final static String c_DOWNLOAD_PRIVATE_FILE_REQUEST="ManagementRef_downloadPrivateFile";
	final static String c_DELETE_PRIVATE_FILE_REQUEST="ManagementRef_deletePrivateFile";
	final static String c_UPLOAD_PRIVATE_FILE_REQUEST="ManagementRef_uploadPrivateFile";
	final static String c_UPLOAD_PUBLIC_FILE_REQUEST="ManagementRef_uploadPublicFile";
	final static String c_DELETE_PUBLIC_FILES_REQUEST="ManagementRef_deletePublicFiles";
	final static String c_UPDATE_PROXY_SETTING_REQUEST="ManagementRef_updateAutoProxySetting";
	//	Data Collection Requests
	final static String c_DATA_COLLECTION_INFO_REQUEST="TemplateRef_getDCInfo";
	final static String c_DATA_COLLECTION_VIEW_REQUEST="TemplateRef_viewDataCollection";
    final static String c_VIEW_TASK="TaskRef_viewTask";
    final static String c_VIEW_CP_DETAIL="TaskRef_viewCPDetail";
    final static String c_VIEW_PL_DETAIL="TaskRef_viewPLDetail";
    final static String c_VIEW_CPs_FOR_PL="TemplateRef_getCpHeader";
	
	// External Report and External Register Benchmark web services referances
	final static String c_EXTERNAL_SEND_REPORT_BENCHMARK="TemplateRef_ExternalSendReportBenchmark";
	final static String c_EXTERNAL_ADD_COLLECTION_BENCHMARK="TemplateRef_ExternalAddCollectionBenchmark";
	
	//	xsl files name for use in conversion.
	final static String c_XSL_FOR_DEVICE_LIST_FOR_REPORT="DeviceListForReport.xsl";
	final static String c_XSL_FOR_NEW_PROBLEM_REPORT="NewProblemReport.xsl";
	final static String c_XSL_FOR_RETURN_MESSAGE="ReturnMessage.xsl";
	final static String c_XSL_FOR_LOG_PAGE="LogPage.xsl";
	final static String c_XSL_FOR_IMPORT="Import.xsl";

    //Next Nine file extension
    final static String c_NEXT_NINE_FILE_EXTENSION = ".nnf";
    // Gif file extension
    final static String c_GIF_FILE_EXTENSION = ".gif";
	// Jpeg file extension
    final static String c_JPG_FILE_EXTENSION = ".jpg";
    // png file extension
    final static String c_PNG_FILE_EXTENSION = ".png";


	final static String c_LOGIN_NAME="LoginName";
    final static String c_LOGIN_PASSWORD="LoginPassword";
    final static String c_LOCAL_ORIGINATOR_TYPE="Local";
    final static String c_REMOTE_ORIGINATOR_TYPE="Remote";
	final static String c_EXTERNAL_ORIGINATOR_TYPE="External";
	final static String c_ORIGINATOR_TYPE="OrigType";

    final static String c_CSS_NAME="CSSName";
    final static String c_HTML_NAME="HtmlName";
    final static String c_JS_NAME="JSName";
    final static String c_JAR_NAME="JarName";
    final static String c_FILE_NAME="FileName";
    final static String c_PARAM_KEY_OF_DEFAULT_LINK="DefaultLink";

    //Pre-Content key in Request Object _tableOfParam
    final static String c_PRE_HTML_NAME="HtmlName";
    
    final static String c_LOCAL_PORT = "LocalPort";
    final static String c_SILENT_TIMEOUT = "SilentTimeout";
    
    // File upload size error indication parameter
    final static String c_FILE_UPLOAD_SIZE_ERROR="FileUploadSizeError";
    final static String c_FILE_UPLOAD_SIZE_IN_KB="FileUploadSizeInKb";

	/**
	 * Directories are relative and end with the platform separator, so a file name can be appended
	 * directly; on Unix, c_XSL_PATH + "ReturnMessage.xsl" gives "Xsl/ReturnMessage.xsl".
	 */
	final static String c_JS_PATH="js" + File.separatorChar;
	final static String c_HTML_PATH ="Html" + File.separatorChar;
	final static String c_FILE_PATH ="file" + File.separatorChar;
	final static String c_XSL_PATH ="Xsl" + File.separatorChar;
	final static String c_PICTURE_PATH ="Pictures" + File.separatorChar;
	final static String c_UI_PATH="UI" + File.separatorChar;
	final static String c_CSS_PATH ="css" + File.separatorChar;
	final static String c_USERS_PATH ="Users" + File.separatorChar;

	final static String c_SITE_HTML_PATH="SecuredSitePages" + File.separatorChar;
	/**
	 * c_SITE_JS_PATH and c_SITE_CSS_PATH are both "Site" plus the separator.
	 */
	final static String c_SITE_JS_PATH="Site" + File.separatorChar;
	final static String c_SITE_JQUERY_PATH="jquery" + File.separatorChar;
	final static String c_SITE_CSS_PATH="Site" + File.separatorChar;
	
	final static String c_LOGIN_SITE_HTML_PATH ="SiteLogin" + File.separatorChar;
	
	// Stop Site Server Page
	final static String c_STOP_SITE_PAGE_FILE_NAME ="GoodBye.html";
	final static String c_SURROUND_VIEW="SurroundView";
	
	final static String c_PAGE_NOT_FOUND_HTML="PageNotFound.html";

    /**
     * Body tag that calls the page's Onload() function when the page loads and applies the
     * GeneralBody class.
     */
    final static String c_ONLOAD_BODY_TAG="<Body onload=\"Onload();\" class=\"GeneralBody\">";
    final static String c_TEXT_DIRECT_MESSAGE_PARAMETER= "TextFile";
    final static String c_ZIP_DIRECT_MESSAGE_PARAMETER= "ZipFile";
    final static String c_USER_EMAIL="UserEmail";
    final static String c_CONTACT_EMAIL="ContactEmail";
	/**
	 * Prefixes that mark direct and external request names.
	 */
	final static String c_DIRECT_PREFIX = "SendMessage";
	final static String c_EXTERNAL_PREFIX = "External_";
    
    final static String c_GROUP_BY_TIME_PROFILE = "GroupProfileName";
    
    // Import request parameter indicating whether to validate the master server
    //	associated with the imported template/policy.
    final static String c_IS_VALIDATE_MASTER_REQUIRED_DURING_IMPORT_PARAM = "isValidateMaster";
    
    final static String c_POLICY_MNGR_ORIGINATOR_NAME =  "PMOriginatorName";
    
	/**
	 * Declared long so that multiplications are done in long arithmetic; 2048 KB times 1024 gives
	 * 2,097,152 bytes.
	 */
	final static long c_BYTES_IN_1K = 1024 ;
	
	final static String c_ANONYMOUS="Anonymous";
}
