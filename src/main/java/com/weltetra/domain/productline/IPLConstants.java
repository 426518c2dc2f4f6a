/*
 * Holds the shared vocabulary of the product-line settings code: XML element names,
 * parameter-table keys, numeric codes and bit flags. The FTP settings classes compare incoming
 * element names to these strings with equalsIgnoreCase, write the same names back through
 * XMLBuilder in toString, and read the *_UP keys from a Hashtable in update. Several constants
 * share one string value, such as "AgentPort", "Timeouts", "Password" and "Username", so a tag
 * alone does not tell which protocol it belongs to; the settings object that receives it does.
 */
package com.weltetra.domain.productline;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers here
 * add nothing, and callers refer to them qualified, as in IPLConstants.PLS_FTP_PORT.
 */
public interface IPLConstants
{
public static final String PLS_G_SSP_PL = "SSPProductLine";
public static final String PLS_G_PL ="PL";

public static final String PLS_G_MDLS_LIST = "ModelsList";
public static final String PLS_G_VERS_LIST = "VersionsList";
public static final String PLS_G_DESCRIPTION = "Dsc"; //description
/**
 * FTPPLSettings.toString writes this element first, with the value "1" when enabled and "0"
 * otherwise.
 */
public static final String PLS_G_ENABLED = "Enabled";
/**
 * FTPDeviceSettings.toString always writes the charset under this tag, even when it is null, while
 * update reads the charset from the PLS_FTP_CHARSET key instead.
 */
public static final String PLS_G_CHARSET = "Charset";

public static final String PLS_G_SN_TEMPLATE = "SerialNumberTemplate";
public static final String PLS_G_MASK_FOR_AUTO = "MaskForAuto";
public static final String PLS_G_PL_MIB_NAME = "PLMib";

public static final char VAL_DELIMITER = '$';

public static final String PLS_MDL_MODEL = "Model";
public static final String PLS_MDL_ID = "MID";
public static final String PLS_MDL_NAME = "MN";


public static final String PLS_VER_VERSION ="Version";
public static final String PLS_VER_ID = "VeID";
public static final String PLS_VER_NAME = "VeN";

public static final String PLS_E_VENDOR = "Vn";
public static final String PLS_E_NAME = "N";
public static final String PLS_E_ID = "ID";
/**
 * Has the same value as PLS_VER_NAME, so matching on the string cannot tell the two apart.
 */
public static final String PLS_E_VERSION_NAME = "VeN";
public static final String PLS_E_SN_Profile = "SNProfile";
// Login parameters structure
public static final String PLS_LP_LOGIN_PARAM = "LoginParameter";
public static final String PLS_LP_SEQ_NO = "SeqNo";
public static final String PLS_LP_PROMPT = "Prompt";
public static final String PLS_LP_VAL = "Value";
public static final String UI_LP_HID_VAL = "HiddenValue"; // for generation
public static final String UI_LP_HID_VAL_NEW = "HiddenValueNew"; // for get data
public static final String PLS_LP_HIDDEN = "Hidden";
/**
 * FTPPLSettings.set passes this value and the logout type to setLoginType and setLogoutType, and
 * toString writes both back as numbers before any script.
 */
public static final String PLS_LP_LOGIN_TYPE="LogInType";
public static final String PLS_LP_LOGOUT_TYPE="LogOutType";

/**
 * When the FTPInformation element ends, a login or logout script whose type equals this value is
 * set to null, so it is neither kept nor written by toString.
 */
public static final int LP_DEFAULT_SCRIPT=1;


// Timeouts parameters structure
public static final String PLS_TP_CON_RETRIES = "ConnectionRetries";
/**
 * The retry, delay and command-timeout names are forwarded by FTPPLSettings.set to the
 * TimeoutParams object, which start creates only when a Timeouts element opens; that element must
 * therefore come before them.
 */
public static final String PLS_TP_RETRY_DELAY = "RetryDelay";
public static final String PLS_TP_COMAND_TIMEOUT = "SingleCommandTimeout";

public static final String PLS_SNMP_CHARSET = "SNMPCharset";
/**
 * Key under which FTPDeviceSettings.update reads the charset from the members table; a missing key
 * gives setCharset a null.
 */
public static final String PLS_FTP_CHARSET = "FTPCharset";
public static final String PLS_TL1_CHARSET = "TL1Charset";
public static final String PLS_TELNET_CHARSET = "TelnetCharset";
public static final String PLS_WMI_CHARSET = "WMICharset";
public static final String PLS_DBI_CHARSET = "DBICharset";
public static final String PLS_CUSTOM_CHARSET = "CustomCharset";
public static final String PLS_OPC_CHARSET = "OPCCharset";

//SNMP
public static final String PLS_SNMP_PORT = "AgentPort";
public static final String PLS_SNMP_SET_COM_NA = "SetCommunityName";
public static final String PLS_SNMP_GET_COM_NA = "GetCommunityName";
public static final String PLS_SNMP_INFO = "SNMPInformation";
public static final String PLS_SNMP_TIMEOUTS = "Timeouts";
public static final String PLS_SNMP_VERSION = "SNMPVersion";

// WMI
public static final String PLS_WMI_DOAMIN = "Domain";
public static final String PLS_WMI_USER_NAME = "Username";
public static final String PLS_WMI_PASSWORD = "Password";
public static final String PLS_WMI_INFO = "WMIInformation";

// DBI
public static final String PLS_DBI_DATA_SOURCE = "DataSource";
public static final String PLS_DBI_USER_NAME = "Username";
public static final String PLS_DBI_PASSWORD = "Password";
public static final String PLS_DBI_INFO = "DBIInformation";
public static final String PLS_DBI_AUTO_COMMIT = "IsAutoCommit";

// CUSTOM
public static final String PLS_CUSTOM_INFO = "CustomInformation";

// TELNET
public static final String PLS_TLNT_PORT = "AgentPort";
public static final String PLS_TLNT_SPECIFIC = "SpecificData";
/**
 * Built by compile-time concatenation, giving "LoginParameterList".
 */
public static final String PLS_TLNT_PARAM_LIST = PLS_LP_LOGIN_PARAM+"List";

public static final String PLS_TLNT_CONNECTION_TYPE = "ConnectionType";
public static final String PLS_TLNT_INFO = "TelnetInformation";
public static final String PLS_TLNT_MODE = "Mode";

public static final String PLS_TLNT_PROMPT = "Prompt";
public static final String PLS_TLNT_WAIT_UNTIL = "WaitUntilPrompt";
public static final String PLS_TLNT_TIMEOUTS = "Timeouts";

// TL1
public static final String PLS_TL1_INFO = "TL1Information";
public static final String PLS_TL1_PORT = "AgentPort";
public static final String PLS_TL1_TIMEOUTS = "Timeouts";

//FTP
public static final String PLS_FTP_INFO = "FTPInformation";
/**
 * set_port keeps a non-negative number as given, turns null or blank into "0" and ignores a
 * negative one: "21" gives "21", "" gives "0", "-5" leaves the old port. Non-numeric text throws
 * NumberFormatException, which set wraps in a SAXException.
 */
public static final String PLS_FTP_PORT = "AgentPort";
/**
 * set_login appends each non-null value to the current login, so text delivered in two pieces,
 * "ad" then "min", ends as "admin".
 */
public static final String PLS_FTP_LOGIN = "Login";
/**
 * The start callback resets the password to "" for this element, and set stores the value without
 * encrypting it; get_password decrypts any non-empty value. Error messages show "***" in place of
 * the value.
 */
public static final String PLS_FTP_PASSWORD = "Password";

/**
 * start creates a new TimeoutParams for this element, and end returns timeouts.isValid(), so a
 * false result marks the parsed block as invalid.
 */
public static final String PLS_FTP_TIMEOUTS = "Timeouts";
/**
 * Parsed with Short.parseShort; 0 counts as unset and is left out of toString. The value is shared
 * with the Telnet connection-type tag.
 */
public static final String PLS_FTP_CONNECTION_TYPE = "ConnectionType";
// SYSLOG
public static final String PLS_SYSLOG_INFO = "SyslogInformation";
public static final String PLS_SYSLOG_DOES_EXIST = "DoesExist";

//SNMP traps
public static final String PLS_SNMP_TRAPS_INFO = "SNMPTrapInformation";
public static final String PLS_SNMP_TRAPS_DOES_EXIST = "DoesExist";

// OPC
public static final String PLS_OPC_PREFIX = "OPC";
public static final String PLS_OPC_INFO = "OPCInformation";
public static final String PLS_OPC_CONNECTION_INACTIVITY_TIMEOUT_IN_MIN =
                                                            "ConnectionInactivityTimeout";
public static final String PLS_OPC_SERVICE_CALL_TIMEOUT_IN_MILLI_SEC =
   "ServiceCallTimeout";
public static final String PLS_OPC_PRODUCT_URI = "ProductURI";
public static final String PLS_OPC_APPLICATION_URI = "ApplicationURI";
public static final String PLS_OPC_DEVICE_URI = "DeviceURI";
public static final String PLS_OPC_PROPERTY_CONFIGURATION_FILE_KEY =
   "PropertyConfigurationFile";
public static final String PLS_OPC_PROPERTY_CONFIGURATION_FILE_NAME =
   "PropertyConfigurationFile.xml";
public static final String PLS_OPC_ORGANIZATION_NAME = "OrganizationName";

public static final String PLS_OPC_SECURITY_MODE_TYPE =
                                                            "SecurityModeType";
public static final String PLS_OPC_USER_IDENTITY = "UserIdentity";
public static final String PLS_OPC_USER_IDENTITY_TYPE =
                                                            "UserIdentityType";
public static final String PLS_OPC_USERNAME = "Username";
public static final String PLS_OPC_PASSWORD = "Password";
public static final String PLS_OPC_CREDENTIALS = "Credentials";
public static final String PLS_OPC_TIMEOUTS = "Timeouts";

// states for last updated parameter;
public static final int STAT_MODELS = 1;
/**
 * Each STAT_ code is distinct, running from 1 to 14 without gaps.
 */
public static final int STAT_VERSIONS = 2;
public static final int STAT_SN_PROFILE = 3;
public static final int STAT_SNMP = 4;
public static final int STAT_TELNET = 5;
public static final int STAT_TL1 = 6;
public static final int STAT_SYSLOG = 7;
public static final int STAT_FTP = 8;
public static final int STAT_LASTUPDATE = 9;
public static final int STAT_SNMP_TRAPS = 10;
public static final int STAT_WMI = 11;
public static final int STAT_DBI = 12;
public static final int STAT_CUSTOM = 13;
public static final int STAT_OPC = 14;

/*
   This specific parameters will be used for updating profile data
   from parameter table.
*/
public static final String PLS_SNMP_PORT_UP = "AgentSNMPPort";
public static final String PLS_TLNT_PORT_UP = "AgentTelnetPort";
public static final String PLS_TLNT_CONNECTION_TYPE_UP = "TelnetConnectionType";
public static final String PLS_TL1_PORT_UP = "AgentTL1Port";
/**
 * update passes this value to set_port as it is, with no characters stripped.
 */
public static final String PLS_FTP_PORT_UP = "AgentFTPPort";
/**
 * update maps "true", in any case, to connection type 3 and any other non-empty value to 1.
 */
public static final String PLS_FTP_CONNECTION_TYPE_UP = "FTPConnectionType";
/**
 * update clears the login with set_login(null) before setting it, so the value replaces the old
 * one instead of being appended. The first and last characters are removed: "'bob'" becomes "bob".
 * A one-character value throws inside substring, and the error is rethrown as
 * InvalidPLSettingsException.
 */
public static final String PLS_FTP_LOGIN_UP = "FTPLogin";
/**
 * Stripped of its first and last characters like the login, then encrypted before it is stored; an
 * error message shows "***" for it.
 */
public static final String PLS_FTP_PASSWORD_UP = "FTPPassword";

public static final String UI_TOTAL_CHANGE = "TableTotalChange";

public static final String UI_UPDATED_IDS = "TableUpdatedPositions";



// G_CALLER_DEFAULT - called from table without any special options.
// G_CALLER_PL - called from product line before fill table.
// G_CALLER_COLLECTION_PROFILE - called from collection profile before fill table.
public static final int G_CALLER_DEFAULT = 0;
public static final int G_CALLER_PL = 1;
public static final int G_CALLER_COLLECTION_PROFILE = 2;

public static final String G_DEFAULT = "Default";
public static final String G_DEFAULT_LIST = "NonDefaultsList";

// file name list ;
public static final String c_PLS_LIST = "PLList";

public static final String PLS_E_DATE = "D";
// !!! allways use numeric date format.
// for exapmle: 20040521 12:00:01 (This is 21 of May, 2004 12:00:01 pm)
public static final String PLS_E_DATE_VALUE = "V";

public static final String PLS_LAST_UPDATE = "LastUpdateDate";

// Serial PL functionality.
public static final String PLS_SERIAL_OID = "OID";
public static final String PLS_SERIAL_PROTOCOL = "ProOpus";
public static final String PLS_SERIAL_PROTOCOL_TYPE = "T";
public static final String PLS_SERIAL_TELNET = "Command";
public static final String PLS_SERIAL_RE = "RE";
public static final String PLS_SERIAL_PARENTHESIS = "ParenthesisNumber";


// serial templates.  serial profile (INDEX template for exported serial PL)
public static final String SerialCollectionProfileBody_1 =
    "<CP ID=\"-1\" VSID=\"\"><CPH N=\"xxx\" SDCA=\"0\" UFCN=\"0\" DA=\"0\"><PL Vn=\"xxx\" N=\"xxx\" ID=\"xxx\"/>"+
    "<Model MID=\"-1\" MN=\"xxx\"/><Version VeID=\"-1\" VeN=\"xxx\"/><Ex T=\"1\" RN=\"1\" "+
    "IT=\"\" STH=\"\" STM=\"\" ETH=\"\" ETM=\"\" LOD=\"\"></Ex><ProM V=\"";
/**
 * Each template is a fragment: Body_1 ends inside an open V=" attribute and Body_2 starts by
 * closing that quote, so text placed between the two becomes the attribute value.
 */
public static final String SerialCollectionProfileBody_2 =
    "\"/></CPH><CPB><Pro T=\"";
public static final String SerialCollectionProfileBodySNMP_1 =
    "\"><Ob ID=\"-1\" T=\"1\"><CRL><CR ID=\"-1\" T=\"3\"><TCL/><Scr TO=\"\"><V></V></Scr><H>"+
    "<L><PR PN=\"\"><V/></PR></L><EPRL/></H><E><L><PR PN=\"\"><V/></PR></L><EPRL>" +
    "<EPR T=\"1\" PID=\"-1\" F=\"\" ON=\"\" RV=\"1\" VL=\"\"><PR PN=\"\"><V>";

public static final String SerialCollectionProfileBodySNMP_2 =
    "</V></PR></EPR></EPRL></E></CR></CRL></Ob></Pro></CPB></CP>";

public static final String SerialCollectionProfileBodyTelnet_1 =
    "\"><Ob ID=\"-1\" T=\"1\"><CRL><CR ID=\"-1\" T=\"1\"><TCL><TCPL R=\"1\">"+
    "<TCP T=\"1\"><V>";
public static final String SerialCollectionProfileBodyTelnet_2 =
    "</V></TCP></TCPL></TCL><Scr TO=\"\"><V></V></Scr><H><L><PR PN=\"0\"><V>"+
    "((.*\\n){1,})</V></PR></L><EPRL><EPR T=\"1\" PID=\"-1\" F=\"\" ON=\"\" RV=\"1\" VL=\"\">"+
    "<PR PN=\"";
/**
 * Telnet_2 ends inside an open PN=" attribute and Telnet_3 starts with </V>, so for well-formed
 * XML the text placed between them must close that attribute and open the V element.
 */
public static final String SerialCollectionProfileBodyTelnet_3 =
    "</V></PR></EPR></EPRL></H><E><L><PR PN=\"\"><V/></PR></L>"+
    "<EPRL/></E></CR></CRL></Ob></Pro></CPB></CP>";
public static final String SerialCollectionProfileIndex_1 =
    "<SSPObject FN=\"\" Type=\"CollectionProfileIndex\"><SSPObjectHeader><CreationDate><D V=\"20011104 13:02:22\" Z=\"2\"/></CreationDate>"+
    "<LastUpdateDate><D V=\"20011104 13:02:22\" Z=\"2\"/></LastUpdateDate>"+
    "<Author><FirstName></FirstName><LastName></LastName><Company></Company>"+
    "<WorkPhone>phone</WorkPhone><Email></Email></Author></SSPObjectHeader>"+
    "<SSPObjectBody><CP ID=\"-1\" VSID=\"\"><CPH N=\"serial\" SDCA=\"0\" UFCN=\"0\" DA=\"0\">"+
    "<PL Vn=\"xxx\" N=\"xxx\" ID=\"";
/**
 * The index pieces are joined the same way: Index_1 ends inside ID=", Index_2 ends inside V=", and
 * Index_3 closes the last attribute and the document.
 */
public static final String SerialCollectionProfileIndex_2 =
    "\"/><CPList><CPN N=\"serial\"><LastUpdateDate><D "+
    "V=\"20011104 13:02:22\" Z=\"2\"></D></LastUpdateDate>"+
    "<Model MID=\"-1\" MN=\"xxx\"></Model>"+
    "<Version VeID=\"-1\" VeN=\"xxx\"></Version><ProM V=\"";
public static final String SerialCollectionProfileIndex_3 =
    "\"></ProM></CPN></CPList><Ex T=\"1\" RN=\"1\" IT=\"\" STH=\"\" "+
    "STM=\"\" ETH=\"\" ETM=\"\" LOD=\"\"></Ex><Dsc>Description</Dsc></CPH></CP></SSPObjectBody></SSPObject>";


// parameters list for updating profile object after change their defaults.
public static final int PP_NO_UPDATE = 0x0000;
/**
 * Each flag is a separate bit, so flags can be combined with OR: SNMP and FTP together give
 * 0x0009, and PP_NO_UPDATE is the empty set.
 */
public static final int PP_SNMP_UPDATE = 0x0001;
public static final int PP_TELNET_UPDATE = 0x0002;
public static final int PP_TL1_UPDATE = 0x0004;
public static final int PP_FTP_UPDATE = 0x0008;



public static final int PLS_NO_DATE_CHANGE = 0x0000;
/**
 * These are bit flags too, so a date change together with a settings change is 0x0003.
 */
public static final int PLS_DATE_CHANGE = 0x0001;
public static final int PLS_SETS_CHANGE = 0x0002;


// Polling parameters
// autodetection properties
public static final int AUTO_PL = 0x0001;
public static final int AUTO_MDL = 0x0002;
public static final int AUTO_VER = 0x0004;
public static final int AUTO_SN = 0x0008;
public static final int AUTO_NAME = 0x0010;
/**
 * Equals the OR of the five flags above: 0x01 | 0x02 | 0x04 | 0x08 | 0x10 = 0x1F.
 */
public static final int AUTO_ALL = 0x001F;
}
