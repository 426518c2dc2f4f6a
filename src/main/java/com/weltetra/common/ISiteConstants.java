/*
 * Central set of shared constants: file extensions, log and data file names, relative directory
 * prefixes, XML element and attribute names, literal values and encoding settings. It declares no
 * methods; implementing it, or qualifying with ISiteConstants, brings the names into scope. Most
 * values are literal Strings, but anything built from File.separatorChar or System.getProperty is
 * computed when the interface is initialized, so it depends on the running platform. Directory
 * prefixes end in the separator and file names carry no directory, so a path is formed by
 * concatenating a prefix, a name and an extension. Several constants hold the same string, so they
 * match the same keys.
 */
package com.weltetra.common;

import java.io.File;
import java.nio.charset.Charset;

/**
 * This class is holding constants that all the interfaces can use them
 */
public interface ISiteConstants {

    /**
     * Extensions carry their leading dot, so a caller appends them straight to a base name:
     * "config" + c_XML_FILE_TYPE gives "config.xml".
     */
    public static final String c_XML_FILE_TYPE = ".xml";

    public static final String c_NNE_FILE_TYPE = ".nne";

    public static final String c_DTD_FILE_TYPE = ".dtd";

    /**
     * Appended the same way as the extensions above, so "a.xml" followed by this value gives
     * "a.xml.bck".
     */
    public static final String c_BACKUP_FILE_NAME = ".bck";

    public static final String c_NEXT_NINE_ZIP_EXTENSION =".nnz"; 

    /**
     * Taken from File.separatorChar when the interface is initialized, so it is '/' on Unix-like
     * systems and '\\' on Windows; as a char it joins Strings by plain concatenation.
     */
    public static final char c_FILE_SEPERATOR = File.separatorChar;

    /**
     * Bare file names with no directory part; a full path comes from prefixing one of the c_PTH_
     * directory constants below.
     */
    public static final String c_LOG_FILE_NAME = "site.log";

    public static final String c_AUDIT_LOG_FILE_NAME = "audit_log";

    public static final String c_OPER_LOG_FILE_NAME = "operational_log";
    
    public static final String c_ALARMS_LOG_FILE_NAME = "alarms_log";

    public static final String c_LOG_PROP_FILE_NAME = "logs.propreties";

    /**
     * Every c_PTH_ constant ends with the separator, so names append directly: on Unix c_PTH_LOG +
     * c_LOG_FILE_NAME yields "log/site.log". Because they include a runtime value they are not
     * compile-time constants, so callers read them at run time instead of inlining the text.
     */
    public static final String c_PTH_LOG = "log" + c_FILE_SEPERATOR;

    public static final String c_PTH_AUDIT_LOG = "audit" + c_FILE_SEPERATOR;

    public static final String c_PTH_OPER_LOG = "operational"
            + c_FILE_SEPERATOR;
    
    public static final String c_PTH_ALARMS_LOG = "alarms" + c_FILE_SEPERATOR;

    public static final String c_PTH_DATA = "Data" + c_FILE_SEPERATOR;

    public static final String c_PTH_LOCALE = "Locales" + c_FILE_SEPERATOR;

    public static final String c_PTH_MESSAGES = "Messages" + c_FILE_SEPERATOR;

    public static final String c_PTH_TRANSFER_FILE_OUTGOING_DIR = "TransferFileOutgoingDir"
            + c_FILE_SEPERATOR;

    public static final String c_PTH_TRANSFER_FILE_INCOMING_DIR = "TransferFileIncomingDir"
            + c_FILE_SEPERATOR;

    public static final String c_PTH_MIBS = "Mibs" + c_FILE_SEPERATOR;

    public static final String c_PTH_FILES_FROM_VENDOR = "FilesFromVendor"
            + c_FILE_SEPERATOR;

    public static final String c_PTH_SCRIPT_FILES = "script_files"
            + c_FILE_SEPERATOR;

    public static final String c_PTH_CONFIGURATION = "Configuration"
            + c_FILE_SEPERATOR;

    public static final String c_PTH_CUSTOM = "Custom" + c_FILE_SEPERATOR;

    public static final String c_PTH_TEMPLATES = "Templates" + c_FILE_SEPERATOR;
    
    public static final String c_PTH_PERL = "Perl" + c_FILE_SEPERATOR;
    
    /**
     * Unlike the c_PTH_ constants this one has no trailing separator, so callers must add one
     * before appending a file name.
     */
    public static final String c_SECURED_HTML_PATH ="SecuredSitePages";
    
    /**
     * Java string equality is case-sensitive, so each of these names matches only its exact
     * spelling; "ID" does not match "Id".
     */
    public static final String c_ID = "ID";

    public static final String c_REMOTE_SERVER_ID = "RemoteServerID";

    public static final String c_OFFLINE_STATUS = "SCOfflineStatus";

    public static final String c_IP = "IP";

    public static final String c_TYPE = "Type";

    public static final String c_IS_ZIPPED = "IsZipped";

    public static final String c_HEADER = "Header";

    public static final String c_BODY = "Body";

    public static final String c_DEFAULT = ".default";

    public static final String c_QUARTZ_PROPERTIES_FILE = "quartz.properties";

    public static final String c_UPLOAD_FILE_NAME = "UploadFileName";

    public static final String c_SOURCE_FOLDER = "SourceFolder";
    
    /**
     * Holds the same value, "SerialNumber", as c_SERIAL_NUMBER, so either constant matches the
     * same key.
     */
    public static final String c_DEV_SERIAL_NUMBER = "SerialNumber";
 
    
    public static final String c_DEVICE_LIST = "DeviceList";
    
    public static final String c_DEVICE= "Device";
    
    public static final String c_ALIAS= "Alias";
 
     
    public static final String c_DESCRIPTION= "Description";
    
    public static final String c_DEVICE_TYPE= "DeviceType";
    
    public static final String c_GET_COMMUNITY= "GetCommunity";
    
    public static final String c_SET_COMMUNITY= "SetCommunity";
    
    /**
     * Same value as c_DEVICE_SETTING_ELM, just as c_DEVICE_TYPE equals c_DEVICE_TYPE_ELM; a change
     * to one string has to be repeated in its twin to keep the pair matching.
     */
    public static final String c_DEVICE_SETTINGS= "SSPDeviceTypeSetting";
    
    public static final String c_SSP_MESSAGE_LIST = "SSPMessageList";
    
    public static final String c_SSP_MESSAGE = "SSPMessage";
    
    public static final String c_SSP_OBJECT= "SSPObject";
    
    public static final String c_SSP_OBJECT_HEADER= "SSPObjectHeader";
    
    public static final String c_SSP_OBJECT_BODY= "SSPObjectBody";
    
    public static final String c_SSP_OBJECT_NAME= "ObjectName";
    
    public static final String c_SSP_OBJECT_ID= "ObjectID";
    
    /**
     * Contains a space, so unlike most values here it cannot serve as an XML element or attribute
     * name.
     */
    public static final String c_DEVICE_UNIQUE_IDENTIFIER = "Unique ID";
    
    public static final String c_PASSWORD_ATTR = "Password";
    
    public static final String c_COMM_ACK = "ComAck";
    
    public static final String c_APP_ACK = "AppAck";
    
    /**
     * Equal to c_VENDOR_ATTR; c_DVT_NAME, c_DVT_VERSION and c_DESCRIPTION likewise equal
     * c_NAME_ATTR, c_DV_SW_VERSION_ATTR and c_DESCRIPTION_ATTR.
     */
    public static final String c_DVT_VENDOR = "Vendor";
    
    public static final String c_DVT_NAME = "Name";
    
    public static final String c_DVT_SERIAL_ID = "SerialIDTemplate";
    
    public static final String c_DVT_DEVICE_TYPE_LIST = "DeviceTypeList";
    
    public static final String c_DVT_VERSION = "SWversion";
    
    public static final String c_QUERY_STRING = "queryString";
    
    public static final String c_QUERY_STRING_HTTP = "queryStringHttp";
    
    public static final String c_QUERY_STRING_TCP = "queryStringTCP";
    
    public static final String c_REMOTE_VENDOR_SERVER = "RemoteVendorServer";
    
    public static final String c_REMOTE_VENDOR_SERVER_LIST = "RemoteVendorServerList";
    
    
    public static final String c_DEVICE_SETTING_ELM = "SSPDeviceTypeSetting";
    
    public static final String c_DEVICE_TYPE_ELM = "DeviceType";
    
    public static final String c_SNMP_INFO_ELM = "SNMPInformation"; 
    
    public static final String c_SV_INFO_ELM = "SurroundViewInformation";
    
    public static final String c_SV_TIME_OUT_ELM = "SVTimeouts";
    
    public static final String c_EXECUTION_INFO_ELE = "ExecutionInformation";
   
    public static final String c_TELNET_INFO_ELM = "TelnetInformation";
    
    public static final String c_TELNET_TIME_OUT_ELM = "TelnetTimeouts";
    
    public static final String c_GET_COMMUNITY_NAME_ATTR = "GetCommunityName";
    
    public static final String c_SET_COMMUNITY_NAME_ATTR = "SetCommunityName";
    
    public static final String c_AGENT_SNMP_PORT_ATTR = "AgentSNMPPort";
    
    public static final String c_CONN_RETRIES_ATTR = "ConnectionRetries";
    
    public static final String c_TEMPLATE_PARAMS_LIST_ELEM = "TemplateParameterList";
    
    public static final String c_TEMPLATE_PARAM_ELM = "TemplateParameter";
    
    /**
     * Same string as c_TLNT_PROMPT_ATTR further down.
     */
    public static final String c_PROMPT_ATTR = "Prompt";
    
    public static final String c_VALUE_ATTR = "Value";
    
    public static final String c_RETRTY_DELAY_ATTR = "RetryDelay";
    
    public static final String c_SINGLE_COMMAND_TIME_OUT_ATTR = "SingleCommandTimeout";
    
    public static final String c_TIMEOUT_ATTR = "Timeout";
    
    public static final String c_VENDOR_ATTR = "Vendor";
    
    public static final String c_NAME_ATTR = "Name";
    
    public static final String c_DESCRIPTION_ATTR = "Description";
    
    public static final String c_DV_SW_VERSION_ATTR = "SWversion";
    
    public static final String c_SNMP_TRAP_LISTEN_PORT_ATTR = "TrapListenPort";
    
    public static final String c_SV_AGENT_PORT_ATTR = "AgentSVPort";
    
    public static final String c_TLNT_AGNT_PORT_ATTR = "AgentTelnetPort";
    
    public static final String c_SNMP_TIME_OUT_ELM = "SNMPTimeouts";
    
    public static final String c_RESTORE_DEFAULT = "RestoreDefault";
    
    public static final String c_SERIAL_NUMBER_TEMPLATE_ELM = "SerialNumberTemplate";
    
    public static final String c_PROTOCOL_ELM = "SSPProtocol";
    
    /**
     * Protocol values rather than tag names; "SNMP" and "TELNET" are all upper case, so mixed-case
     * input matches only through equalsIgnoreCase.
     */
    public static final String c_SNMP_VAL = "SNMP";
    
    public static final String c_TLNT_VAL = "TELNET";
    
    public static final String c_TLNT_MODE_ATTER = "Mode";
    
    public static final String c_TLNT_PROMPT_ATTR = "Prompt";
    
    public static final String c_SNMP_VERSION_ATTR = "SNMPVersion";
    
    public static final String c_COMMUNICATION_METHOD_VALUE_DIRECT = "DirectConnection";
    
    public static final String c_DESTINATION_ELM = "Destination"; 
    
    public static final String c_DIRECT_URL_ATTR = "DirectUrl";
    
    public static final String c_HTTP_URL_ATTR = "HttpUrl";
    
    public static final String c_IN_COMING_SERVER_ELM = "IncomingServer";
    
    
    /**
     * Three asterisks; String.split treats "*" as a regex quantifier, so splitting on this value
     * needs Pattern.quote or escaping.
     */
    public static final String c_DELEM_NOT_DEFAULT = "***";
    
    /**
     * These match the text Boolean.toString produces; Boolean.parseBoolean also reads "TRUE" as
     * true, while equals against c_TRUE does not.
     */
    public static final String c_TRUE = "true";
    
    public static final String c_FALSE = "false";
    
    public static final String c_SOURCE_ELM = "Source";
    
    public static final String c_DATE = "D"; 
    
    public static final String c_DAY = "Day"; 

    public static final String c_HOUR = "Hour";

    public static final String c_MESSAGE_DATE = "MessageDate";
 
    public static final String c_MINUTE = "Minute";

    public static final String c_MONTH = "Month";

    public static final String c_SECONDS = "Seconds"; 
    
    public static final String c_SSP_MESSAGE_BODY = "SSPMessageBody"; 
    
    public static final String c_SSP_MESSAGE_HEADER = "SSPMessageHeader"; 
    
    /**
     * c_TIME_ZOME and c_TIME_ZONE both hold "TimeZone".
     */
    public static final String c_TIME_ZOME = "TimeZone"; 
    
    public static final String c_YEAR = "Year";  

    public static final String c_SSP_CREATION_DATE = "CreationDate";  
      
    public static final String c_SSP_AUTHOR = "Author";
    
    public static final String c_FIRST_NAME = "FirstName";

    public static final String c_LAST_NAME = "LastName";

    public static final String c_COMPANY = "Company";

    public static final String c_WORK_PHONE = "WorkPhone";

    public static final String c_EMAIL = "Email"; 
    
    public static final String c_INEMAIL = "InEmail"; 
    
    public static final String c_OUTEMAIL = "OutEmail";
   
    public static final String c_COLLECTION_TEMPLATE_FOR_DEVICE_TYPE = "CollectionTemplateForDeviceType";
    
    public static final String c_COLLECTION_TEMPLATE_BODY = "CollectionTemplateBody";
    
    public static final String c_COLLECTION_TEMPLATE_HEADER = "CollectionTemplateHeader";
    
    public static final String c_EXECUTION = "Execution";
    
    public static final String c_INTERVAL_TIME = "IntervalTime";

    public static final String c_LAST_UPDATE_DATE = "LastUpdateDate";
  
    public static final String c_REPETITION_NUMBER = "RepetitionNumber";
    
    public static final String c_SNMP_TRAP = "SNMPTrap";
    
    /**
     * Equal to c_COLLECTION_TEMPLATE declared further down.
     */
    public static final String c_SSP_COLLECTION_TEMPLATE = "SSPCollectionTemplate";
    
    public static final String c_TEMPLATE_ID = "TemplateID";
    
    public static final String c_VENDOR_SERVER_ID = "VendorSrvID";
    
    /**
     * Ends with the separator like the c_PTH_ constants even without that prefix, so a file name
     * can be appended directly.
     */
    public static final String c_TEMPLATE_DIR = "CollectionProfiles" + c_FILE_SEPERATOR;

    public static final String c_DEFAULT_ELM = "Default";
    
    public static final String c_CREATE_TIME = "CreateTime";
    
    public static final String c_CREATOR = "Creator";
    
    /**
     * Same value as c_NUMBER_OF_TIMES_FROM.
     */
    public static final String c_NUMBER_OF_TIMES = "NumberOfTimesFrom";
   
    public static final String c_TELNET_PROMPT = "TelnetPrompt";
    
    public static final String c_TELNET_VALUE = "TelnetValue";
    
    public static final String c_TELNET_LOGIN_PASSWORD_PROMPT="TelnetPasswordPrompt";
    
    public static final String c_TELNET_LOGIN_PASSWORD_VALUE="TelnetPasswordValue";
    
    public static final String c_TEMPLATE = "Template";
    
    public static final String c_TEMPLATE_LIST  = "TemplateList";
    
    public static final String c_TIME_INTERVAL = "TimeInterval";
    
    public static final String c_SEQUENSE_NUM = "SeqNo";
    
    public static final String c_COLLECTION_DATA = "SSPCollectionData";
    
    public static final String c_COLLECTION_DATA_BODY = "CollectionDataBody";
    
    public static final String c_COLLECTION_DATA_HEADER = "CollectionDataHeader";
    
    public static final String c_COLLECTION_LIST = "SSPCollectionList";
    
    public static final String c_COLLECTION_NUMBER = "CollectionNumber";
    
    public static final String c_EXECUTION_DATE = "ExecutionDate";
    
    public static final String c_REQUEST = "Request";
    
    public static final String c_SERIAL_NUMBER="SerialNumber";
    
    public static final String c_COLLECTION_TEMPLATE = "SSPCollectionTemplate"; 
    
    public static final String c_IMMEDIATE_TYPE = "Immediate";
    
    public static final String c_INTERVAL = "Interval";
    
    public static final String c_SIZE = "Size";
    
    public static final String c_NUMBER_OF_TIMES_FROM = "NumberOfTimesFrom";
    
    /**
     * Also ends with the separator, giving "Data_Collection/" on Unix.
     */
    public static final String c_PTH_DATA_COLLECTION = "Data_Collection"
            + c_FILE_SEPERATOR;

    public static final String c_SS_DATA_COLLECTION_FILES_CONFIG = "SurroundSupportDataCollectionFilesConfig";

    public static final String c_SSP_POLICY_MANAGEMENT = "PolicyManagement";

    public static final String c_SSP_ANALYSIS_RULES = "SSPAnalysisRules";

    public static final String c_SSP_MIB = "SSPMIB";
    
    //Policy Management
    public static final String c_LEVEL_ELM = "Level";
    
    /**
     * The three level values are compared case-sensitively, so "error" would match none of them.
     */
    public static final String c_LEVEL_ERROR = "Error";
    
    public static final String c_LEVEL_LOG = "Log";
    
    public static final String c_LEVEL_WARNING = "Warning";
    
    public static final String c_NOTIFICATION_ELM = "Notification";
    
    public static final String c_TEMPLATE_NAME = "TemplateName";
    //User Management
    public static final String c_USER_ELM = "User";
    
    public static final String c_USERS_IN_ROLE_ELM = "UserTypesInRole";
    
    public static final String c_BULK_ID = "BulkID";
    /**
     * Lower-case words, unlike the capitalized names around them; equals("Collected") would not
     * match c_COLLECTED.
     */
    public static final String c_COLLECTED = "collected";
    public static final String c_COLLECTING = "collecting";
    public static final String c_COMMAND = "Command";
    public static final String c_UNIQUE_TEMPLATE_ID  = "UniqueTemplateID";
    public static final String c_WAIT_UNTIL = "WaitUntil";
    
    public static final String c_ACTIVATION_OF_TEMPLATE_OF_DT ="ActivationOfTemplateOfDeviceType";
    public static final String c_COLLECTION_TEMPLATE_FOR_DEVICE = "CollectionTemplateForDevice";
    public static final String c_NEXT_TIME = "NextTime";
    public static final String c_REQUEST_LIST = "RequestList";
	
    
    /**
     * Java's charset lookup accepts both spellings as the same UTF-8 charset; the dashed form is
     * the canonical name that Charset.name() returns.
     */
    public static final String c_UTF8_ENCODING = "UTF-8";	
    
    public static final String c_UTF8_NO_DASH_ENCODING = "UTF8";

    
    public static final String c_MESSAGE = "Message";
    
    public static final String c_SITE = "Site";
    
    
    public static final String c_VENDOR = "VendorServer";
    
    /**
     * Contains a space, so it cannot be used as an XML name either.
     */
    public final static String c_ANY_DEVICE = "Any Device";
    
    public static final String c_ATTACH_DATA = "AttachData";
    
    public static final String c_COLLECT_DATA_NOW = "CollectDataNow";
    
    public static final String c_FROM_DATE_DAY = "FromDateDay";
    
    public static final String c_FROM_DATE_MONTH = "FromDateMonth";
    
    public static final String c_FROM_DATE_YEAR = "FromDateYear";
    
    public static final String c_TO_DATE_DAY = "ToDateDay";
    
    public static final String c_TO_DATE_MONTH = "ToDateMonth";
    
    public static final String c_TO_DATE_YEAR = "ToDateYear";
    
    public static final String c_LAST = "Last";
    
    public static final String c_COMMUNICATION_METHOD_VALUE_MANUAL = "Manual";
    public static final String c_MIDDLE_NAME = "MiddleName";
     
    public static final String c_TIME_ZONE = "TimeZone";

    public static final String c_PTH_PROBLEM_REPORTS = "ProblemReports"+ c_FILE_SEPERATOR;
    
    public static final String c_SSP_REPORT_DISPLAY="SSPReportDisplay";
    
    public static final String c_DATA_IN_INNER_IFRAME_FLAG="dataInInnerIFrame";
    
    public static final String c_DEVICE_TYPE_ID = "DeviceTypeID";
    
    public static final String c_MIB_MODULE_LIST = "MibModuleList";
    /**
     * SimpleDateFormat pattern: two-digit day, abbreviated month text, four-digit year, then
     * 24-hour hour and minute; the month text follows the formatter's locale, so a non-English
     * locale will not parse English month abbreviations.
     */
    public static final String c_DATE_FORMAT = "dd-MMM-yyyy HH:mm";
    /**
     * Two-letter values, in the same short style as the one-letter tags of IndexEntity.
     */
    public static final String c_SEVERITY = "SE";
    public static final String c_SSP_OBJECT_FILE_NAME = "FN";
    public static final String c_ACTIVATION_CP_PAUSE = "Pause";
	
	

    public static final String c_VERSION = "Version";
	
	
	public static final String c_FILEVERSION = "FileVersion";
    
    public static final String c_TRY="Try";



	/**
	 * Kept as Strings, so compare them with equals; ordering "2.4" against "3.0" with
	 * String.compareTo holds only while each part stays a single digit.
	 */
	public static final String c_PETRUS_VERSION = "2.4";

	public static final String c_POMEROL_VERSION = "3.0";
    public final static String c_MAC = "weltetra.MAC";
    
    public final static String c_HOSTNAME = "weltetra.hostname";
    /**
     * A short rather than a String, so it is compared with == against numeric values.
     */
    public final static short c_MANAGEMENT_ADD_ONS_EXIST = 1;
    
    /**
     * Multi-character separator; "#N9#" contains no regex metacharacters, so String.split("#N9#")
     * splits on it literally.
     */
    public final static String c_MESSAGE_PARAMS_SEPERATOR="#N9#";

    /**
     * Read from the system property at initialization, "\n" on Unix-like systems and "\r\n" on
     * Windows, so text built with it differs between platforms.
     */
    public final static String c_NEW_LINE = System.getProperty("line.separator");

    /**
     * Matches Locale.US.toString(), which is "en_US", so it can be compared with a Locale's string
     * form.
     */
    public static final String c_DEFAULT_LOCALE_ID = "en_US";

    /**
     * Every Java platform must support UTF-8, so Charset.forName cannot fail here during interface
     * initialization.
     */
    public static final Charset c_UTF8_CHARSET = Charset.forName("UTF-8");
    
    public static final String c_US_LOCALE_ENGLISH_NAME = "English";
    
    public final static String LOCALE="Locale";

    /**
     * The declared encoding equals c_UTF8_ENCODING; text carrying this header has to be written as
     * UTF-8 bytes, for example through c_UTF8_CHARSET, or parsers misread non-ASCII characters.
     */
    public static final String c_XML_VERSION_AND_ENCODING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    
    /**
     * A numeric code kept as a String, so it matches the text "1" and not the int 1.
     */
    public static final String c_IMPORT_TEMPLATE_ACTION = "1";

}
