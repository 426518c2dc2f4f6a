/*
 * Supplies the fixed element and attribute names, one file name and two numeric defaults for
 * reading and writing the system parameters XML file, as compile-time constants shared by any
 * class that implements or references this interface. Every field in an interface is implicitly
 * public, static and final, so the repeated modifiers add nothing, and an implementing class can
 * use the names without qualification. Because each value is a compile-time constant, the compiler
 * copies it into every class that uses it, so changing a value here takes effect only after those
 * classes are recompiled. XML names are case-sensitive, so each value must match the configuration
 * file character for character.
 */
package com.weltetra.domain.management;

/**
 * Holds constants for the structure of the XML configuration files.
 */
public interface IConfigurationParameterConstants
{  
    /**
     * Name of the configuration file these tags describe; it holds no directory part, so where the
     * file is found depends on the code that opens it.
     */
    public static final String c_SYSTEM_PARAMETERS_FILE_NAME = "SystemParameters.xml";
    /**
     * Complete DOCTYPE line naming SiteServer as the root element and SystemParameters.dtd as the
     * system identifier; a validating XML parser resolves that relative identifier against the
     * location of the document, so the DTD has to sit beside the XML file for validation to find
     * it.
     */
    public static final String c_DOCTYPE_CONFIG_FOR_DTD = "<!DOCTYPE SiteServer SYSTEM \"SystemParameters.dtd\">";

    /**
     * VendorFilesPath here and FilesFromVendor further down are different element names, so each
     * constant matches only its own element.
     */
    public static final String c_VENDOR_SERVER_FILES_PATH = "VendorFilesPath";
    public static final String c_SCRIPT_FILES_DIR = "ScriptFilesDir";
    public static final String c_PERL_PATH = "PerlPath";
    public static final String c_PERL_DEBUG = "PerlDebug";
    public static final String c_QUOTA = "Quota";
    public static final String c_MAXIMUM_CAPACITY = "MaximumCapacity";
    public static final String c_NOTIFY = "Notify";
    /**
     * The constant name keeps its doubled prefix; callers must refer to it exactly as written.
     */
    public static final String c_c_SEND_EXECUTOR_MAX_AMOUNT_OF_MESSAGES = "SendExecutorMaxAmountOfMessages";
    public static final String c_SEND_EXECUTOR_MAX_DISK_SPACE_IN_MB = "SendExecutorMaxDiskSpaceInMb";
    public static final String c_LOG_FILE_MAX_SIZE = "LogFileMaxSize";
    public static final String c_UPLOAD_FILE_MAX_SIZE_IN_KB = "UploadFileMaxSizeInKb";
    public static final String c_SCRIPT_FILE_MAX_SIZE = "ScriptFileMaxSizeKB";
    public static final String c_MAX_IDLE_PAGE_TIME = "MaxIdlePageTime";    
    public static final String c_ACTIVE_COLLECTION_DB_CACHE_SIZE = "ActiveCollectionDbCacheSize";
    public static final String c_COLLECTOR_MAX_THREAD_POOL_SIZE = "CollectorMaxThreadPoolSize";
    public static final String c_TASK_MAX_THREAD_POOL_SIZE = "TaskMaxThreadPoolSize";
    public static final String c_COMM_PROXY_MAX_THREAD_POOL_SIZE = "CommProxyMaxThreadPoolSize";
    public static final String c_SESSION_MAX_THREAD_POOL_SIZE = "SessionMaxThreadPoolSize";
    public static final String c_SEND_MESSAGE_TIME_OUT_IN_MILLI = "SendMessageTimeOutInMilli";
    public static final String c_COLLECT_NOW_TIME_OUT_IN_MILLI = "CollectNowTimeOutInMilli";
    public static final String c_MACHINE_INFO_TIMEOUT_IN_SEC = "MachineInfoTimeoutInSec";
    public static final String c_PING_TIME_OUT = "PingTimeOut";
    public static final String c_REMOTE_ACCESS_CONNECTION_RETRIES = "RemoteAccessConnectionRetries";
    /**
     * The stored element names for the two periodic report intervals are shortened forms of their
     * constant names, so searching a configuration file needs the string value, not the constant
     * name.
     */
    public static final String c_TIME_INTERVAL_FOR_SENDING_PERIODIC_REPORT_IN_MINUTES = "TimeIntervalForSendPerRptInMin";
    public static final String c_TIME_INTERVAL_FOR_SAVING_PERIODIC_REPORT_IN_MINUTES = "TimeIntervalForSavePerRptInMin";
    public static final String c_MAX_EXECUTION_RESULT_TO_BE_SEND_IN_PERIODIC_REPORT = "MaxExecutionResultToBeSendInPeriodicReport";
    public static final String c_MAX_ITEMS_TO_FIND = "MaxItemsToFind";
    public static final String c_MAX_FILE_SIZE_FTP_KB = "MaxFileSizeTransferInKb";
    public static final String c_MAX_RECORDS_FOR_ALARM_MONITOR_DISPLAY = "MaxRecordsForAlarmMonitorDisplay";
    /**
     * FileTransfer acts as a section tag, and the four names after it carry no prefix of their
     * own, so a name such as OutgoingDir only identifies its setting when looked up under this
     * section.
     */
    public static final String c_FILE_TRANSFER = "FileTransfer";
    public static final String c_FILE_TRANSFER_OUTGOING_DIR = "OutgoingDir";
    public static final String c_FILE_TRANSFER_INCOMING_DIR = "IncomingDir";
    public static final String c_FILE_TRANSFER_MAX_FILE_SIZE_KB = "MaxFileSizeKb";
    public static final String c_FILE_TRANSFER_REGULAR_MODE_MIN = "RegularSendModePeriodInMin";
    public static final String c_MAX_INDEX_ENTITY_COUNT = "MaxIndexEntityCount";
    public static final String c_MAX_COMM_ERR = "MaxCommErrForDev";
    public static final String c_BUILD_NO = "BuildNo"; 
    public static final String c_RELEASE_NAME = "ReleaseName"; 

    public static final String c_TOTAL_REPORT_TIMEOUT = "TotalReportTimeOut";
    public static final String c_INSTALL_SCRIPT_TIMEOUT_IN_MIN = "InstallScriptTimeoutInMinutes";
    public static final String c_DAYS_TO_KEEP_FINISHED_TASK = "DaysToKeepFinishedTask";   
    public static final String c_DAYS_TO_KEEP_OLDER_RULES = "DaysToKeepOlderRules";
    public static final String c_PATH_FOR_VENDOR_FILES = "FilesFromVendor";
    public static final String c_DYNAMIC_POLLING = "DynamicPolling"; 
    public static final String c_DEVICE_LIST_SENDER_JOB = "DeviceListSenderJob";    
    public static final String c_DEVICE_LIST_SENDER_START_TIME = "DeviceListSenderStartTime";
    public static final String c_DEVICE_LIST_SENDER_INTERVAL_IN_HOUR = "DeviceListSenderIntervalInHour";
    public static final String c_DYNAMIC_INTERVAL_SEC = "DynamicIntervalInSec";
    public static final String c_DYNAMIC_TIMEOUT_MIN = "DynamicTimeoutInMin";
    public static final String c_NSA_ENTERPRISE_OID = "NSAEnterpriseOID";

    public static final String c_REMOTE_ACCESS_VIEW_APPLET_PORT = "RemoteAccessViewAppletPort";

	/**
	 * OPC starts a group of names for that section, most of them yes-or-no certificate acceptance
	 * switches; none of the names carries an OPC prefix in its stored value, only in the constant
	 * name.
	 */
	public static final String c_OPC = "OPC";
    public static final String c_OPC_KEEP_SUBSCRIPTIONS = "KeepSubscriptions";
    public static final String c_OPC_CONN_MAINT_JOB_INTERVAL_IN_MIN = "ConnectionMaintenanceJobIntervalInMin";
    public static final String c_OPC_NOTIFICATION_LATENCY_INTERVAL_IN_SEC = "NotificationLatencyIntervalInSec";
    public static final String c_OPC_NOTIFICATION_MAX_QUEUE_SIZE = "NotificationMaxQueueSize";
    public static final String c_OPC_TCP_MAX_THREAD_POOL_SIZE = "TcpMaxThreadPoolSize";
    public static final String c_OPC_BASE_PATH = "BasePath";
    public static final String c_OPC_ENABLE_CERTIFICATE_RENEWAL = "EnableCertificateRenewal";
    public static final String c_OPC_ALLOW_UNTRUSTED_CERTIFICATE = "AllowUntrustedCertificate";
    public static final String c_OPC_ALLOW_INVALID_CERTIFICATE = "AllowInvalidCertificate";
    public static final String c_OPC_ALLOW_URI_MISMATCH_CERTIFICATE = "AllowUriMismatchCertificate";
    public static final String c_OPC_ALLOW_SELF_SIGNED_CERTIFICATE = "AllowSelfSignedCertificate";
    public static final String c_OPC_ALLOW_NO_SIGNATURE_CERTIFICATE = "AllowNoSignatureCertificate";
    public static final String c_OPC_SERVER_AUTHENTICATION_CRITERIA = "ServerAuthenticationCriteria";

    /**
     * File sharing names; the upload limit uses its own FileSharingUploadFileMaxSizeInKb tag,
     * which differs from the general UploadFileMaxSizeInKb tag above, so the two limits are read
     * from separate elements.
     */
    public static final String c_FS_FILE_SHARING = "FileSharing";
    public static final String c_FS_IS_SECURED = "IsSecured";
    public static final String c_FS_PUBLIC_FILES_DIR = "PublicFilesDir";
    public static final String c_FS_PRIVATE_FILES_DIR = "PrivateFilesDir";
    public static final String c_FS_MAX_UPLOAD_SIZE_IN_KB = "FileSharingUploadFileMaxSizeInKb";
    public static final String c_FS_PRIVATE_FILES_CLEANER_JOB = "PrivateFilesCleanerJob";
    public static final String c_FS_PRIVATE_FILES_CLEANER_JOB_HOURS_TO_KEEP = "KeepPrivateFilesInHour";
    public static final String c_FS_PRIVATE_FILES_CLEANER_START_TIME = "PrivateFilesCleanerStartTime";
    public static final String c_FS_PRIVATE_FILES_CLEANER_INTERVAL_IN_HOUR = "PrivateFilesCleanerIntervalInHour";
    /**
     * BufferSize is a generic name with no SNMP wording in its value, so it is tied to traps only
     * by the SNMPTrap section it is read under.
     */
    public static final String c_SNMP_TRAPS = "SNMPTrap";
    public static final String c_SNMP_TRAPS_BUFFER_SIZE = "BufferSize";

    /**
     * The three storm names have no section prefix in their values; they share the generic style
     * of BufferSize above.
     */
    public static final String c_SNMP_STORM_TRAPS_RATE_FOR_SECOND = "StormRateForSecond";   
    public static final String c_SNMP_STORM_TRAPS_INTERVAL_RATE_TIME = "StormIntervalRateTime";
    public static final String c_SNMP_STORM_TRAPS_STORM_WAIT_TIME = "StormWaitTime";

    /**
     * Personal and site contact field names; several values, such as Email and Phone, are plain
     * words that could also appear as element names in other sections.
     */
    public static final String c_COMPANY = "Company";
    public static final String c_CUSTOMER_ID = "CustomerID";
    public static final String c_EMAIL = "Email";
    public static final String c_FIRST_NAME = "FirstName";
    public static final String c_MIDDLE_NAME = "MiddleName";
    public static final String c_LAST_NAME = "LastName";
    public static final String c_PHONE = "Phone";
    public static final String c_FRIENDLY_NAME = "FriendlyName";
    public static final String c_LOCATION = "Location";
    public static final String c_DEBUG_LEVEL = "DebugLevel";
    
    /**
     * ServerHost and Password are also the values of c_SERVER_HOST and c_PASSWORD below, so the
     * mail constants and the general ones hold equal strings and either pair matches the same
     * elements.
     */
    public static final String c_MAIL_SERVER_HOST = "ServerHost";
    public static final String c_MAIL_PASSWORD = "Password";
    public static final String c_MAIL = "Mail";
    
    /**
     * Because these duplicate the mail names above, changing one of the two equal values changes
     * lookups only in classes that use that particular constant.
     */
    public static final String c_SERVER_HOST = "ServerHost";
    public static final String c_USER = "User";
    public static final String c_PASSWORD = "Password";
    
    public static final String c_FROM_USER = "FromUser";
    
    /**
     * ContactInformation is followed by names that repeat the person fields above with a Contact
     * prefix, so contact data and site owner data are matched by different element names.
     */
    public static final String c_CONTACT_INFORMATION = "ContactInformation";
    public static final String c_CONTACT_EMAIL = "ContactEmail";
    public static final String c_CONTACT_FIRST_NAME = "ContactFirstName";
    public static final String c_CONTACT_MIDDLE_NAME = "ContactMiddleName";
    public static final String c_CONTACT_LAST_NAME = "ContactLastName";
    public static final String c_CONTACT_WORK_PHONE = "ContactPhone";
    public static final String c_CONTACT_COMPANY = "ContactCompany";
    public static final String c_WORK_PHONE = "WorkPhone";
    
    public static final String c_GATEWAY_SNMP_EVENT_CAPACITY = "SnmpEventDBCapacity";
    /**
     * Syslog and SNMP event gateway names; each gateway has its own capacity and port tag, so the
     * two are configured independently.
     */
    public static final String c_SYSLOG = "SyslogGateway";
    public static final String c_SYSLOG_PORT = "SyslogPort";
    public static final String c_GATEWAY_SYSLOG_CAPACITY = "SyslogDBCapacity";
    public static final String c_SNMP_EVENT_GATEWAY = "SnmpEventGateway";
    public static final String c_SNMP_EVENT_PORT = "SnmpEventPort";
    public static final String c_SNMP_EVENT_PARSER_TYPE = "SnmpEventParserType";
    public static final String c_SNMP_EVENT_ACTION = "SnmpEventAction";
    public static final String c_SNMP_EVENT_ORIGINATOR = "SnmpEventOriginator";
    
    public static final String c_MAX_NUMBER_OF_REPORTS = "MaxNumberOfReports";
    public static final String c_DATA_COLLECTION_CLEANER_JOB = "DataCollectionCleanerJob";
    public static final String c_DATA_COLLECTION_CLEANER_START_TIME = "DataCollectionCleanerStartTime";    
    public static final String c_MAX_NUMBER_OF_DATA_COLLECTION_FILES_PER_DEVICE = "MaxNumberOfDataCollectionFilesPerDevice";
    /**
     * Scheduler, StartTime and IntervalInHour carry no job-specific prefix, unlike the
     * DataCollectionCleanerStartTime and DeviceListSenderStartTime tags, so nothing in these
     * strings ties them to one job.
     */
    public static final String c_SCHEDULER = "Scheduler";
    public static final String c_START_TIME = "StartTime";
    public static final String c_INTERVAL_IN_HOUR = "IntervalInHour";
    public static final String c_INTERVAL_CLEAR_DATA_COLLECTION_FILES = "IntervalToClearDataCollectionFilesInHour";
    /**
     * The first pair are element names and the second pair shorter alternative tags; Active is an
     * attribute name, so reading the status needs both an element constant and this attribute
     * constant.
     */
    public static final String c_PERIODIC_REPORT_ONLINE_ACTIVE = "PeriodicReportOnlineActive";
    public static final String c_PERIODIC_REPORT_OFFLINE_ACTIVE = "PeriodicReportOfflineActive";
    public static final String c_PERIODIC_REPORT_ONLINE_STATUS = "OnlineActive";
    public static final String c_PERIODIC_REPORT_OFFLINE_STATUS = "OfflineActive";
    public static final String c_PERIODIC_REPORT_STATUS_ATTR_NAME = "Active"; 
    public static final String c_AUTO_ACTIVATION = "AutoActivation";
    public static final String c_AUTO_SELF_SEND = "AutoSelfSend";
    public static final String c_TOOLKIT_AUTO_POLLING_ENABLED = "ToolkitAutoPollingEnabled";    
    public static final String c_REMOTE_ACCESS_RECORDING_ENABLED = "IsRemoteAccessRecordingEnabled";    

    public static final String c_SYSTEM_GUARD_JOB_PERIOD_IN_MIN = "SystemGuardJobPeriodInMin";
    public static final String c_IDLE_COMMUNICATION_LIMIT_IN_MIN = "IdleCommunicationLimitInMin";    

    /**
     * Security section names; the KeySize, KeyAlgorithm and SignatureAlgorithm values are plain
     * strings whose meaning depends on the code that feeds them to a key or certificate generator.
     */
    public static final String c_SSL = "SSL";
    public static final String c_FIPS = "FIPS";
    public static final String c_FIPS_PATH = "FipsPath";
    public static final String c_ENABLE_FIPS_COMPLIANCE = "EnableFipsCompliance";
    public static final String c_ENABLE_SSL_UPON_FIPS_COMPLIANCE_FAILURE = "EnableSSLUponFipsComplianceFailure";
    public static final String c_KEYSTORE = "Keystore";
    public static final String c_KEY_SIZE = "KeySize";
    public static final String c_KEY_ALGORITHM = "KeyAlgorithm";
    public static final String c_SIGNATURE_ALGORITHM = "SignatureAlgorithm";
    /**
     * The stored element name is CertificateValidationPeriodInMonths, so this constant matches
     * only elements spelled that way.
     */
    public static final String c_CERTIFICATE_VALIDATION_PERIOD_IN_YEARS = "CertificateValidationPeriodInMonths";  
    
	// JDBC params
	public static final String c_JDBC = "JDBC";
    /**
     * Element names for the JDBC connection URLs, grouped under the JDBC section tag declared just
     * above.
     */
    public static final String c_SISDB_URL = "SisDbURL";    
    public static final String c_THRESHOLDDB_URL = "ThresholdDbURL";    

    /**
     * VPN server names; the port values read under these tags are text in the XML, so any numeric
     * use needs conversion by the caller.
     */
    public static final String c_VPN = "VPN";
    public static final String c_VPN_SERVER_INTERNAL_NETWORK = "VPNServerInternalNetwork";
    public static final String c_VPN_SERVER_LOCAL_IP = "VPNServerLocalIP";
    public static final String c_VPN_SERVER_LOCAL_PORT = "VPNServerLocalPort";
    public static final String c_VPN_SERVER_INTERNAL_IP = "VPNServerInternalIP";
    public static final String c_VPN_SERVER_MANAGEMENT_IP = "VPNServerManagementIP";
    public static final String c_VPN_SERVER_MANAGEMENT_PORT = "VPNServerManagementPort";
    public static final String c_VPN_SERVER_ROUTE_DELAY_SEC = "VPNServerRouteDelaySec";
    public static final String c_VPN_SERVER_WAIT_FOR_UP_SEC = "VPNServerWaitForUpSec";

    /**
     * Msg and Toolkit are directory names rather than XML tags, sharing this interface with the
     * element names.
     */
    public static final String c_INCOMING_MESSAGES_NAME = "Msg";
    public static final String c_TOOLKIT_DIRECTORY_NAME = "Toolkit";
    public static final String c_IS_ENABLE_RESET_VSE = "EnableResetVSE";
    public static final String c_IS_ONLINE = "IsOnline";
    public static final String c_IGNORE_LAST_UPDATE = "IgnoreLastUpdate";    
    
    public static final String c_MAX_REPORT_NUMBER_TAG = "MaximumReports";
    
    /**
     * Direct, Http and Tcp are three transport names, and First, Second and Third are ordinal
     * names; these short values can match elements in more than one heartbeat subsection.
     */
    public static final String c_HEARTBEAT_PARAMS = "HeartBeatParams";
    public static final String c_DIRECT = "Direct";
    public static final String c_HTTP = "Http";
    public static final String c_TCP = "Tcp";
    public static final String c_HEARTBEAT_STATUS = "HeartBeatStatus";
    public static final String c_USER_HEARTBEAT_MIN_INTERVAL = "UserHBMinInterval";
    public static final String c_HEARTBEAT_RETRIES = "HeartBeatRetries";
    public static final String c_FIRST = "First";
    public static final String c_SECOND = "Second";
    public static final String c_THIRD = "Third";
    public static final String c_HEARTBEAT_CORRECTING_COF = "HeartBeatCorrectingCof";
    
    //begin send trapes core
    public static final String c_SNMP_NOTIFICATION = "SNMPNotification";
    /**
     * Names for SNMP trap destinations and the HTTP server connector; the destination list tag and
     * the single IP tag are separate elements.
     */
    public static final String c_DEST_IP_LIST_FOR_SNMP_TRAPS = "DestIPListForSNMPTraps";  
    public static final String c_HTTP_SERVER = "HTTPServer";
    public static final String c_HTTP_CONNECTOR= "HTTPConnector";
    public static final String c_DEST_IP_FOR_SNMP_TRAPS = "SNMPIP";
    public static final String c_SNMP_SEVERITY = "SNMPSeverity";
    public static final String c_SNMP_PORT = "SNMPPort";
    //end send trapes core
    
    public static final String c_HB_USR_DIRECT = "HBUD";
    /**
     * The twelve heartbeat codes from HBUD to HBAT pair each of the USR, COR, INIT and ACK
     * constant names with the Direct, Http and Tcp transports; all twelve values are distinct
     * four-character strings.
     */
    public static final String c_HB_USR_HTTP = "HBUH";
    public static final String c_HB_USR_TCP = "HBUT";
    public static final String c_HB_COR_DIRECT = "HBCD";
    public static final String c_HB_COR_HTTP = "HBCH";
    public static final String c_HB_COR_TCP = "HBCT";
    public static final String c_HB_INIT_DIRECT = "HBID";
    public static final String c_HB_INIT_HTTP = "HBIH";
    public static final String c_HB_INIT_TCP = "HBIT";
    public static final String c_HB_ACK_DIRECT = "HBAD";
    public static final String c_HB_ACK_HTTP = "HBAH";
    public static final String c_HB_ACK_TCP = "HBAT";
    /**
     * The element name is spelled exactly as this value, HBInitailTimeout, and a configuration
     * file must use that same spelling to be matched.
     */
    public static final String c_HEARTBEAT_INITIAL_TIMEOUT = "HBInitailTimeout";

    /**
     * Retry interval and acknowledgement timeout tags; the units in the first two names are
     * seconds, while CommAckTimeout states no unit in its value.
     */
    public static final String c_SEND_RETRY_INTERVAL_IN_SEC = "SendRetryIntervalInSec";
    public static final String c_GET_RETRY_INTERVAL_IN_SEC = "GetRetryIntervalInSec";
    public static final String c_COMM_ACK_TIMEOUT = "CommAckTimeout";
    /**
     * Standalone is a single yes-or-no style element name with no section prefix.
     */
    public static final String c_STANDALONE = "Standalone";
    
    //Periodic Report DB data
    public static final String c_PERIODIC_REPORT_DB_UPPER_LIMIT_SIZE_MB = "PeriodicReportDBUpperLimitSizeMb";
    /**
     * The stored value is DBMaxSizeMb, which has no periodic report wording, so it is matched only
     * by its place under the periodic report data.
     */
    public static final String c_PERIODIC_REPORT_DB_MAX_SIZE_MB = "DBMaxSizeMb";
    
    //RA Sessions DB data
    public static final String c_RA_SESSION_DB_TAG = "RASessionsDB";
    /**
     * Remote access session database names; the two size tags pair with the int defaults below,
     * which apply when no value is read.
     */
    public static final String c_RA_SESSION_DB_MAX_SIZE_MB = "RASessionsDBMaxSizeMb";
    public static final String c_RA_SESSION_DB_UPPER_LIMIT_SIZE_MB = "RASessionsDBUpperLimitSizeMb";
    public static final String c_RA_SESSION_DB_PATH = "RASessionDBPath";  
    /**
     * 100 * 1024 is folded by the compiler to 102400, which in MB is 100 GB when a GB counts 1024
     * MB; it fits easily in an int.
     */
    public static final int    c_RA_SESSIONS_DB_UPPER_LIMIT_MB_DEFAULT = 100*1024;//100*1024Mega //Default value for RA Sessions DB upper limit
    /**
     * 1024 MB is 1 GB in the same 1024 units; this default is one hundredth of the upper limit
     * default above, 1024 against 102400.
     */
    public static final int    c_RA_SESSIONS_DB_MAX_SIZE_MB_DEFAULT = 1024;//1*1024Mega       //Default value for RA Sessions DB max size
    
    //User authentication method 
    public static final String c_USER_AUTH_TAG = "UserAuth";
    /**
     * mode is lowercase, and because XML attribute names are case-sensitive an attribute written
     * as Mode would not match.
     */
    public static final String c_USER_AUTH_MODE_ATTR = "mode";
    public static final String c_USER_AUTH_MODE = "UserAuthMode";
    /**
     * The two mode values are lowercase words; matching them against what the file holds depends
     * on how the caller compares strings.
     */
    public static final String c_USER_AUTH_MODE_NATIVE = "native";
    public static final String c_USER_AUTH_MODE_LDAP = "ldap";
    
    //Collection Profile sort
    public static final String c_COLLECTION_PROFILE_SORT = "CollectionProfileSort";
    
    /**
     * Default settings applied to newly created reports: severity, whether to collect now, and
     * whether to attach data.
     */
    public static final String c_NEW_REPORT_DEFAULT_SEVERITY = "NewReportDefaultSeverity";
    public static final String c_NEW_REPORT_DEFAULT_COLLECT_NOW = "NewReportDefaultCollectNow";
    public static final String c_NEW_REPORT_DEFAULT_ATTACH_DATA = "NewReportDefaultAttachData";
    
    /**
     * UniqueIP and UniqueName are two separate switches, so device IP uniqueness and name
     * uniqueness are set independently.
     */
    public static final String c_UNIQUE_IP = "UniqueIP";
    public static final String c_UNIQUE_NAME = "UniqueName";
    public static final String c_DEVICE_ADDRESS_IP_RESTRICTED = "IsDeviceAddressIPRestricted";
    
    public static final String c_DEFAULT_DEVICE_CHARSET = "DefaultDeviceCharset";
    
    public static final String c_VIOLATION_MESSAGE_FORMAT = "ViolationMsgFormat";

    public static final String c_IGNORE_SAME_EVENT = "IgnoreSameEvent";

	public static final String c_DEFAULT_SCREEN = "DefaultScreen";
    
	//Clear outdated data from DB
	public static final String c_CLEAR_DB = "ClearDB";
	/**
	 * Limits for clearing outdated database rows: how many rows one delete may remove and how
	 * often the cleaning runs, in minutes.
	 */
	public static final String c_MAX_DB_ROWS_PER_DELETE = "MaxDBRowsPerDelete";
	public static final String c_CLEAN_DB_FREQUENCY_PERIOD_IN_MIN = "CleanDBFrequencyPeriodInMin";
	//Configure Active DBs cleaning
	public static final String c_CLEAR_ACTIVE_DB = "ClearActiveDB";

	 //-------------------------------------------------------    
    public static final String c_TELNET_SHELL_CONFIG = "TelnetDaemonShellConfig";
    /**
     * Windows and Unix are section names, with ShellName and ShellAttrib read under each, while
     * the four TelnetShell names below give flat per-platform alternatives.
     */
    public static final String c_WINDOWS = "Windows";
    public static final String c_UNIX = "Unix";
    public static final String c_SHELL_NAME = "ShellName";
    public static final String c_SHELL_ATTRIBUTE = "ShellAttrib";
    /**
     * Each platform has both a name tag and an attribute tag, so the four constants cover every
     * pairing of the two platforms with name and attribute.
     */
    public static final String c_TELNET_SHELL_NAME_WINDOWS = "TelnetShellNameWindows";
    public static final String c_TELNET_SHELL_NAME_UNIX = "TelnetShellNameUnix";
    public static final String c_TELNET_SHELL_ATTRIBUTE_WINDOWS = "TelnetShellAttributeWindows";
    public static final String c_TELNET_SHELL_ATTRIBUTE_UNIX = "TelnetShellAttributeUnix";
    //-------------------------------------------------------
    public static final String c_SUPPLEMENTARY_SITE = "SupplementarySite";
    //-------------------------------------------------------
    public static final String c_IS_PRINT_TO_CONSOLE_RA_SESSION = "IsPrintToConsoleRemoteAccessSession";
	
	/**
	 * Reverse remote access has a section tag, an enabled flag element, a generic Enabled
	 * attribute name and a port range tag.
	 */
	public static final String c_REVERSE_RA_TAG = "ReverseRemoteAccess";
	public static final String c_REVERSE_RA_ENABLED = "ReverseRemoteAccessEnabled";
	/**
	 * Enabled carries no section prefix, so the same attribute name can be looked up under any
	 * element.
	 */
	public static final String c_ENABLED_ATTR = "Enabled";
	/**
	 * The port range is one element name; how a range is written inside it is decided by the code
	 * that parses it.
	 */
	public static final String c_REVERSE_RA_PORT_RANGE_TAG = "ReverseRemoteAccessPortRange";	
	
}
