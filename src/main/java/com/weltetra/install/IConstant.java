/*
 * Shared install and upgrade constants: property keys, relative directory and file names, file
 * extensions, a system-user XML template, message ids and MessageFormat templates for status text.
 * At run time, nothing here does more than concatenate strings with File.separator and build the
 * formatters.
 */
package com.weltetra.install;

import java.io.File;
import java.text.MessageFormat;

public interface IConstant {
  // Constants
  
  public static final String INSTALL = "Install";
  /**
   * Interface fields are implicitly public, static and final, so none of these can be reassigned.
   * UPGRADE and PROPERTY_UPGRADE hold the same text but are separate constants, so changing one
   * does not change the other.
   */
  public static final String UPGRADE = "Upgrade";
  
  /**
   * PROPERTY_FILE_FROM_INSTALL is a file name, while the PROPERTY_ values after it are key
   * strings, not file names.
   */
  public static final String PROPERTY_FILE_FROM_INSTALL = "site.properties";
  public static final String PROPERTY_LICENSE = "SiteServerID";
  public static final String PROPERTY_UPGRADE = "Upgrade";
  public static final String PROPERTY_VERSION = "Version";
  public static final String PROPERTY_OLD_SITE = "site.oldpath";
  public static final String PROPERTY_NEW_SITE = "site.newpath";
  public static final String PROPERTY_WATCHDOG_PATH = "watchdog.path";
  public static final String PROPERTY_MONITORING = "site.monitoring";
	
  /**
   * Declared short, so it can be assigned to short fields without a cast.
   */
  public static final short DEFAULT_SITE_LIGHT_VALUE = 0;
  
  /**
   * Every DIR_ value except DIR_DATA_DEBUG ends with File.separator, so names chain by plain
   * concatenation; for example, DIR_DATA + "x.xml" gives "Data/x.xml" where the separator is '/'.
   */
  public static final String DIR_DATA = "Data" + File.separator;
  /**
   * Lacks the trailing separator the other DIR_ values have, so add one before appending a name.
   */
  public static final String DIR_DATA_DEBUG = "Data.Debug";
  public static final String DIR_CONFIGURATION = "Configuration" + File.separator;
  public static final String DIR_POLICY = "PolicyManagement" + File.separator;
  public static final String DIR_DEVICES_DB = "DeviceDB" + File.separator;
  public static final String DIR_FILES_FROM_VENDOR = "FilesFromVendor" + File.separator;
  public static final String DIR_SCRIPT_FILES = "ScriptFilesDir" + File.separator;
  public static final String DIR_PL = "Product_Lines" + File.separator;
  public static final String DIR_MIBS = "Mibs" + File.separator;
  public static final String DIR_LICENSE ="License" + File.separator;
  public static final String DIR_CUSTOM_ACTIONS ="CustomActions" + File.separator;
  /**
   * CopierHandler builds newSitePath + DIR_INSTALL + FILE_SYSTEM_PARAMETERS_XML; for example,
   * "/s/" gives "/s/Install/SystemParameters.xml" where the separator is '/'.
   */
  public static final String DIR_INSTALL ="Install" + File.separator;
  public static final String DIR_SPECIFIC ="Specific" + File.separator;
  public static final String DIR_GENERIC ="Generic" + File.separator;
  public static final String DIR_SITESERVER ="SiteServer" + File.separator;
  public static final String DIR_WD_SCRIPT ="SiteStatus" + File.separator;
  public static final String DIR_ACTIVE_DB = "ActiveDB" + File.separator;
  public static final String DIR_SERVICE = "Service" + File.separator;
  public static final String DIR_UI_PIC_CUSTOM ="UI" + File.separator + "Pictures" + File.separator + "Custom" + File.separator;
  public static final String DIR_UI_PIC_SITE ="UI" + File.separator + "Pictures" + File.separator + "Site" + File.separator;
  /**
   * Same text as DIR_UI_PIC_SITE followed by "Initialization" and a separator, but written out in
   * full rather than built from it.
   */
  public static final String DIR_UI_PIC_SITE_INITIALIZATION ="UI" + File.separator + "Pictures" + File.separator + "Site" + File.separator  + "Initialization" + File.separator;
  public static final String DIR_UI_APPLICATIONS = "UI" + File.separator + "Applications" + File.separator;
  public static final String DIR_JAVA = "Java" + File.separator;
  public static final String DIR_JRE = "jre1.6.0_06" + File.separator;
  public static final String DIR_FILETRANSFEROUTGOING= "TransferFileOutgoingDir" + File.separator;
  public static final String DIR_FILETRANSFERINCOMING = "TransferFileIncomingDir" + File.separator;
  /**
   * Its literal differs from DIR_FILETRANSFERINCOMING's, so the two name different directories and
   * cannot be swapped.
   */
  public static final String DIR_FILETRANSFERINCOMING43= "TransferFileIcomingDir" + File.separator;
  public static final String DIR_TASKS ="Tasks" + File.separator;
  public static final String DIR_THRESHOLDDB = "ThresholdDB" + File.separator;
  /**
   * DB_NAME_ values are bare names, while the matching DIR_ values add a trailing separator:
   * "ThresholdDB" versus "ThresholdDB/" where the separator is '/'.
   */
  public static final String DB_NAME_THRESHOLDDB = "ThresholdDB";
  public static final String DIR_SESSIONDB = "SessionDB" + File.separator;
  public static final String DIR_LOG = "log" + File.separator;
  public static final String DIR_ALARM_LOG = "alarms" + File.separator;
  public static final String DIR_OPERATIONAL_LOG = "operational" + File.separator;
  public static final String DIR_AUDIT_LOG = "audit" + File.separator;
  public static final String DIR_SISDB = "SisDB" + File.separator;
  public static final String DB_NAME_SISDB = "SisDB";
  public static final String DIR_DATA_COLLECTION = "Data_Collection" + File.separator;
  public static final String DIR_PROBLEM_REPORTS = "Problem_Reports" + File.separator;
  public static final String DIR_SNMPEVENTS = "SnmpEvents" + File.separator;
  public static final String DIR_SYSLOG = "Syslog" + File.separator;
  public static final String DIR_PERIODICREPORTSDB = "PeriodicReportsDB" + File.separator;
  public static final String DIR_OPC = "OPC" + File.separator;
  public static final String DIR_PKI = "PKI" + File.separator;
  public static final String DIR_CUSTOM = "Custom" + File.separator;
  public static final String DIR_FILE_SHARING_PUBLIC = "FileSharingPublic" + File.separator;
  public static final String DIR_FILE_SHARING_PRIVATE = "FileSharingPrivate" + File.separator;


  public static final String FILE_POST_INSTALL_LOG = "PostInstall.log";
	/**
	 * Size in kilobytes: 1024 here is 1,048,576 bytes at 1024 bytes per kilobyte.
	 */
	public static final int POST_INSTALL_LOG_SIZE_KB = 1024;
	public static final short POST_INSTALL_LOG_LEVEL = 3;
  public static final String FILE_USER_LIST = "UsersList.nne";
  public static final String FILE_VENDOR_CERT = "vendorscert";
  public static final String FILE_SUPPORT_SERVER_PRE = "RemoteSupportServers";
  public static final String FILE_SUPPORT_SERVER_ROOT = "RemoteVendorServerList";
  public static final String FILE_MANAGEMENT_XML = "management.xml";
  /**
   * CopierHandler.preCopy compares file names to this value ignoring case, so
   * "systemparameters.XML" is diverted too.
   */
  public static final String FILE_SYSTEM_PARAMETERS_XML = "SystemParameters.xml";
  /**
   * FILE_SYSTEM_PARAMETERS_PRE + XML_FILE_TYPE equals FILE_SYSTEM_PARAMETERS_XML
   * ("SystemParameters" + ".xml"), and FILE_POLICY_MANAGEMENT_PRE relates to
   * FILE_POLICY_MANAGEMENT the same way. The _ROOT values are separate literals, not derived from
   * their _PRE partners.
   */
  public static final String FILE_SYSTEM_PARAMETERS_PRE = "SystemParameters";
  public static final String FILE_SYSTEM_PARAMETERS_ROOT = "SiteServer";
  public static final String FILE_SYSTEM_XML = "systemConfiguration.xml";
  public static final String FILE_USER_XML = "userConfiguration.xml";
  public static final String FILE_CUSTOM_XML = "customConfiguration.xml";
  public static final String FILE_POLICY_MANAGEMENT = "policyManagement.xml";
  public static final String FILE_POLICY_MANAGEMENT_PRE = "policyManagement";
  public static final String FILE_POLICY_MANAGEMENT_ROOT = "PolicyManagementList";
  public static final String FILE_NSA_MIB = "NSA-NOTIFICATIONS-MIB.mib";
  public static final String FILE_LICENSE = "license.dat";
  public static final String FILE_LOGIN_PAGE_LOGO = "CustomerLogo_LoginPage.gif";
  public static final String FILE_SNMP_PARSING = "NNSnmpEventsParsing.pl";
  public static final String FILE_SYSLOG_PARSING = "NNSyslogParsing.pl";
  public static final String FILE_PROXY_PROP = "proxy.properties";
  public static final String FILE_WATCHDOG_SCRIPT_PROP = "wd_script.properties";
  public static final String FILE_WATCHDOG_SCRIPT_PERL = "sitewatchdog_v4.6.pl";
  public static final String FILE_WATCHDOG_PROPERTIES = "watchdog.properties";
  public static final String FILE_VNC_PLAYER = "installNNVNCPlayer.exe";
  public static final String FILE_SERVICE = "jsl.ini";
  public static final String FILE_STARTSITE = "startsite.bat";
  public static final String FILE_STARTSITE_UNIX = "startsite";
  /**
   * Extension constants include the leading dot, so they can be appended straight to a stem
   * without adding one.
   */
  public static final String CERText = ".cer";
  public static final String XML_FILE_TYPE = ".xml";
  public static final String DTD_FILE_TYPE = ".dtd";
  public static final String NNE_FILE_TYPE = ".nne";
  
  public static final String FILE_REMOTE_SERVER_FROM_INSTALL = "RemoteServers.xml";
  public static final String FILE_POLICY_FROM_INSTALL = "SecurityPolicy.xml";
  
  
  /**
   * The customer header and footer script names each come in a Perl (.pl) form and a VBScript
   * (.vbs) form with the same stem.
   */
  public static final String FILE_CUSTOMER_SCRIPT_FTR_PERL = "CustomerScriptFtr.pl";
  public static final String FILE_CUSTOMER_SCRIPT_HDR_PERL = "CustomerScriptHdr.pl";
  public static final String FILE_CUSTOMER_SCRIPT_FTR_VB = "CustomerScriptFtr.vbs";
  public static final String FILE_CUSTOMER_SCRIPT_HDR_VB = "CustomerScriptHdr.vbs";
  public static final String FILE_ALARMS_XML = "Alarms.xml";
  
  /**
   * Each SisDB file name is DB_NAME_SISDB plus a suffix, as in "SisDB" + ".script". The
   * ThresholdDB set below follows the same rule, with backup, data and log names only.
   */
  public static final String FILE_SISDB_BACKUP = "SisDB.backup";
  public static final String FILE_SISDB_DATA = "SisDB.data";
  public static final String FILE_SISDB_LOG = "SisDB.log";
  public static final String FILE_SISDB_PROPERTIES = "SisDB.properties";
  public static final String FILE_SISDB_SCRIPT = "SisDB.script";

  public static final String FILE_KEYSTORE = "keystore";
  
  public static final String FILE_THRESHOLDDB_BACKUP = "ThresholdDB.backup";
  public static final String FILE_THRESHOLDDB_DATA = "ThresholdDB.data";
  public static final String FILE_THRESHOLDDB_LOG = "ThresholdDB.log";

  public static final String FILE_LOGIN_SCREEN_PIC = "loginScreen.png";
  public static final String FILE_ABOUT_PIC = "aboutBackground-VSE.png";
  public static final String FILE_INITIALIZING_PIC = "initializing.png";
  public static final String FILE_UPPER_BANNER_RIGHT_PIC = "upperBanner-right.gif";
  
  /**
   * A single User element written as one string with embedded newlines. It contains no {0}-style
   * placeholders to fill, and its CDATA sections keep the name text from being parsed as markup.
   */
  public static final String SYSTEM_USER_TEMPLATE =
          "<User Name=\"System\" Password=\"System\" Type=\"System\">\n"
          + "<FirstName><![CDATA[System]]></FirstName>\n"
          + "<MiddleName/>\n"
          + "<LastName><![CDATA[System]]></LastName>\n"
          + "<Email/>\n"
          + "<PhoneNumber/>\n"
          + "<LastLoginTime></LastLoginTime>\n"
          + "</User>";
  
  /**
   * Ids run from 1 to 8 with no gaps, and each corresponds by name to a formatter_ template below,
   * such as MSG_ID_FAILED_TO_SAVE_FILE with formatter_failed_save_file; formatter_success has no
   * id.
   */
  public static final short MSG_ID_FILE_CORRUPTED_OR_MISSING = 1;
  public static final short MSG_ID_INVALID_LICENSE = 2;
  public static final short MSG_ID_FAILED_TO_GENERATE_LICENSE = 3;
  public static final short MSG_ID_FAILED_TO_IMPORT_CERT = 4;
  public static final short MSG_ID_FAILED_TO_SAVE_FILE = 5;
  public static final short MSG_ID_FAILED_TO_ADD_USER = 6;
  public static final short MSG_ID_FAILED_UPDATE_DEVICE_ID = 7;
  public static final short MSG_ID_FAILED_UPDATE_STARTUP_FILES = 8;    
  
  /**
   * MessageFormat is not synchronized, so callers must serialize concurrent format calls on these
   * shared instances. {0} takes the first argument: formatter_success.format(new
   * Object[]{"Upgrade"}) gives "Upgrade finished successfully."
   */
  public static MessageFormat formatter_success = new MessageFormat("{0} finished successfully.");
  /**
   * Every template after formatter_success starts with a space. Formatting this one with new
   * Object[]{"x"} gives " Configuration file x is corrupted or missing."
   */
  public static MessageFormat formatter_corrupted_file = new MessageFormat(" Configuration file {0} is corrupted or missing.");
  /**
   * Has no placeholder, so format returns this same text and ignores any arguments passed.
   */
  public static MessageFormat formatter_invalid_license = new MessageFormat(" Invalid license");
  public static MessageFormat formatter_failed_generate_license = new MessageFormat(" Failed to generate a license");
  public static MessageFormat formatter_failed_import_cert = new MessageFormat(" Failed to import certificate");
  /**
   * Formatting with new Object[]{"a.xml"} gives " Failed to save file a.xml".
   */
  public static MessageFormat formatter_failed_save_file = new MessageFormat(" Failed to save file {0}");
  public static MessageFormat formatter_failed_add_user = new MessageFormat(" Failed to add user {0}");
  public static MessageFormat formatter_failed_update_device_id = new MessageFormat(" Failed to update device id {0}");
  /**
   * The implicit final keeps these fields from being reassigned, but each MessageFormat can still
   * be changed through applyPattern. In a pattern, a single quote starts quoted text, so an
   * apostrophe in the message must be written twice.
   */
  public static MessageFormat formatter_failed_update_startup_files = new MessageFormat(" Failed to update startup files {0}");
	
}
