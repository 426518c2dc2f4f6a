/*
 * Holds the site server's system settings as a map from setting name to value. The map is filled
 * while a JDocument parses SystemParameters.xml with this object as its callback handler, and it
 * is written back by rebuilding the whole XML from the map. Loading falls back to the .bck copy
 * when the main file is missing, empty or unparseable, and to the install-directory defaults when
 * the backup is missing or empty. Outside parsing, every change goes through a copy: the map is
 * duplicated, the copy is changed, the static reference is swapped to it, and the copy is saved.
 * Typed getters parse the stored text, and some of them substitute defaults or clamp when the text
 * is missing or out of range.
 */
package com.weltetra.domain.management;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.Tools;
import com.weltetra.common.tool.XmlUtils;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import zenmeren.HTTPConnectorSettings;

import org.xml.sax.SAXException;

/**
 * Implements IClassHandler so that JDocument.read(this) can push element starts, text, attributes
 * and ends into it. While parsing, grouped child values wait in the last* fields and the two list
 * fields until the enclosing element ends, and only then reach the map.
 */
public class ConfigurationParameters implements IConfigurationParameterConstants, IManagementConsts, IClassHandler {

	/**
	 * Created eagerly when the class loads, so the constructor's path lookups run at that moment.
	 * The update methods replace this reference rather than mutating the object, so a reference
	 * taken earlier from getInstance keeps the values it had then.
	 */
	private static ConfigurationParameters configurationParameters = new ConfigurationParameters();

	/**
	 * Fallbacks returned by getFirstName, getLastName and getPhone when the stored value is null
	 * or empty.
	 */
	private static final String c_DEFAULT_NAME_VALUE = "Unknown";
	private static final String c_DEFAULT_LAST_NAME_VALUE = "Unknown";
	private static final String c_DEFAULT_PHONE_NUM_VALUE = "Unknown";
	/**
	 * Fallbacks for the periodic report database limits. 200 is the upper bound used when
	 * PeriodicReportDBUpperLimitSizeMb cannot be parsed. 50 is the size used when DBMaxSizeMb is
	 * unparseable or above that bound.
	 */
	private static final int c_PERIODIC_REPORT_DEFAULT_DB_MAX_ALLOWED_SIZE_MB = 200;
	private static final int c_PERIODIC_REPORT_DEFAULT_DB_MAX_SIZE_MB = 50;

	private static final int VECTOR_INITIAL_CAPACITY = 5;

	/**
	 * Setting name to value. Values are Strings, except HTTPServer, which is a Vector of
	 * HTTPConnectorSettings, and DestIPListForSNMPTraps, which is a Vector of Strings.
	 * toXmlSmartString casts every other entry to String, and duplicateHashMap keeps only these
	 * three kinds of value.
	 */
	protected HashMap<String, Object> parametersMap = null;

	/**
	 * Main settings file. The backup is the same path with .bck appended, and getComponentFilePath
	 * returns this path.
	 */
	protected String parametersFile = null;

	/**
	 * Scratch list that set fills with each SNMPIP while the DestIPListForSNMPTraps element is
	 * open. It is created in start and handed to the map in end.
	 */
	private Vector<String> ipDestinationsForSnmpTraps = null;
	/**
	 * Scratch list that the HTTPConnector attribute callbacks fill while HTTPServer is open. It is
	 * created in start and moved into the map in end.
	 */
	private Vector<HTTPConnectorSettings> httpConnectorsList;
	/**
	 * Most recent Direct, Http and Tcp texts. They are copied into the map under four-letter keys
	 * when one of the four heart-beat parent elements ends. They are never reset, so a group that
	 * lacks a child reuses the previous group's value.
	 */
	private String lastDirectParam = null;
	private String lastHttpParam = null;
	private String lastTcpParam = null;
	/**
	 * Most recent ShellName and ShellAttrib, copied into the map when Windows or Unix ends.
	 */
	private String lastShellName = null;
	private String lastShellAttrib = null;
	/**
	 * Most recent StartTime and IntervalInHour, copied into the map when one of the three job
	 * elements ends. Like the other last* fields, they carry over to a later group that lacks
	 * them.
	 */
	private String lastStartTime = null;
	private String lastIntervalInHour = null;

	/**
	 * Starts with an empty map plus a VendorFilesPath under the site data directory. A
	 * VendorFilesPath element in the parsed file replaces this default through set's final branch.
	 */
	private ConfigurationParameters() {
		parametersMap = new HashMap<>();
		parametersFile = SiteManager.getPathForSiteData() + ISiteConstants.c_PTH_CONFIGURATION + "SystemParameters.xml";
		parametersMap.put("VendorFilesPath", SiteManager.getPathForSiteData() + "FilesFromVendor" + ISiteConstants.c_FILE_SEPERATOR);
	}

	/**
	 * Copy used by the update methods. The map is duplicated and the file path is shared, while
	 * the parse scratch fields stay null because a copy is never parsed into. A clone failure in
	 * duplicateHashMap is logged and rethrown unchecked.
	 */
	private ConfigurationParameters(ConfigurationParameters cp) {
		try {
			parametersMap = duplicateHashMap(cp.parametersMap);
			parametersFile = cp.parametersFile;
		} catch (CloneNotSupportedException e) {
			Logger.ERROR("Cloning failed", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns whatever instance the static field holds at the moment of the call. After an update,
	 * callers must call this again to see the new values.
	 */
	public static ConfigurationParameters getInstance() {
		return configurationParameters;
	}

	/**
	 * Pristine settings file in the install directory. setToDefault reads it when neither the main
	 * file nor the backup can be used.
	 */
	public static String getDefaultParametersFileNameFQ() {
		return SiteManagerFactory.getSiteManager().getPathForInstall() + "SystemParameters.xml";
	}

	@Override
	public void set(String name, String value) throws SAXException {
		value = value.trim();

		// SNMPIP only works inside DestIPListForSNMPTraps, because start creates the list when
		// that element opens and end sets the field back to null.
		if (name.equals("SNMPIP")) {
			ipDestinationsForSnmpTraps.add(value);
		} else if (name.equals("Direct")) {
			lastDirectParam = value;
		} else if (name.equals("Http")) {
			lastHttpParam = value;
		} else if (name.equals("Tcp")) {
			lastTcpParam = value;
		} else if (name.equals("ShellName")) {
			lastShellName = value;
		} else if (name.equals("ShellAttrib")) {
			lastShellAttrib = value;
		} else if (name.equals("ReverseRemoteAccessPortRange")) {
			// Stored directly, although it sits inside ReverseRemoteAccess, whose Enabled
			// attribute arrives separately through set(name, attrs).
			parametersMap.put("ReverseRemoteAccessPortRange", value);
		} else if (name.equals("StartTime")) {
			lastStartTime = value;
		} else if (name.equals("IntervalInHour")) {
			lastIntervalInHour = value;
		} else {
			parametersMap.put(name, value);
		}
	}

	@Override
	public void set(String name, Hashtable attrs) throws SAXException {
		if (name.equals("SiteServer")) {
			parametersMap.put("ID", attrs.get("ID"));
		} else if (name.equals("PeriodicReportOnlineActive")) {
			parametersMap.put("OnlineActive", attrs.get("Active"));
		} else if (name.equals("PeriodicReportOfflineActive")) {
			parametersMap.put("OfflineActive", attrs.get("Active"));
		} else if (name.equals("ReverseRemoteAccess")) {
			parametersMap.put("ReverseRemoteAccessEnabled", attrs.get("Enabled"));
		} else if (name.equals("HTTPConnector")) {
			// Like SNMPIP, HTTPConnector must appear inside HTTPServer, where start has created
			// the list.
			httpConnectorsList.add(new HTTPConnectorSettings(attrs));
		} else if (name.equals("UserAuth")) {
			parametersMap.put("UserAuthMode", attrs.get("mode"));
		}
	}

	@Override
	public void startDoc() throws SAXException {
	}

	@Override
	public void endDoc() throws SAXException {
	}

	/**
	 * Offers no tag name or search result; what the handler produces is the parameter map itself.
	 */
	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public Object getSearchResult() {
		return null;
	}

	@Override
	public void start(String name) throws SAXException {
		if (name.equals("DestIPListForSNMPTraps")) {
			// A new list is made each time the element opens, so a second DestIPListForSNMPTraps
			// element starts empty instead of appending to the first.
			ipDestinationsForSnmpTraps = new Vector<>(5);
		} else if (name.equals("HTTPServer")) {
			httpConnectorsList = new Vector<>(5);
		} else if (name.equals("FriendlyName")) {
			// The placeholder is built from the ID already in the map; for example, ID 17 gives
			// 17_Recovered. A later text callback for FriendlyName replaces it, so the placeholder
			// survives only if no such text arrives.
			String friendlyName = parametersMap.get("ID") + "_Recovered";
			parametersMap.put(name, friendlyName);
		}
	}

	@Override
	public void end(String name, boolean bFinished) throws SAXException {
		if (name.equals("UserHBMinInterval")) {
			parametersMap.put("HBUD", lastDirectParam);
			parametersMap.put("HBUH", lastHttpParam);
			parametersMap.put("HBUT", lastTcpParam);
		} else if (name.equals("HeartBeatCorrectingCof")) {
			parametersMap.put("HBCD", lastDirectParam);
			parametersMap.put("HBCH", lastHttpParam);
			parametersMap.put("HBCT", lastTcpParam);
		} else if (name.equals("HBInitailTimeout")) {
			parametersMap.put("HBID", lastDirectParam);
			parametersMap.put("HBIH", lastHttpParam);
			parametersMap.put("HBIT", lastTcpParam);
		} else if (name.equals("CommAckTimeout")) {
			parametersMap.put("HBAD", lastDirectParam);
			parametersMap.put("HBAH", lastHttpParam);
			parametersMap.put("HBAT", lastTcpParam);
		} else if (name.equals("DestIPListForSNMPTraps")) {
			// The finished list now belongs to the map. Setting the field to null stops later
			// SNMPIP callbacks from adding to the stored list.
			parametersMap.put(name, ipDestinationsForSnmpTraps);
			ipDestinationsForSnmpTraps = null;
		} else if (name.equals("HTTPServer")) {
			parametersMap.put(name, httpConnectorsList);
			httpConnectorsList = null;
		} else if (name.equals("Windows")) {
			parametersMap.put("TelnetShellNameWindows", lastShellName);
			parametersMap.put("TelnetShellAttributeWindows", lastShellAttrib);
		} else if (name.equals("Unix")) {
			parametersMap.put("TelnetShellNameUnix", lastShellName);
			parametersMap.put("TelnetShellAttributeUnix", lastShellAttrib);
		} else if (name.equals("DataCollectionCleanerJob")) {
			// The three jobs share the child names StartTime and IntervalInHour, so the job
			// element that ends decides which map keys receive them.
			parametersMap.put("DataCollectionCleanerStartTime", lastStartTime);
			parametersMap.put("IntervalToClearDataCollectionFilesInHour", lastIntervalInHour);
		} else if (name.equals("DeviceListSenderJob")) {
			parametersMap.put("DeviceListSenderStartTime", lastStartTime);
			parametersMap.put("DeviceListSenderIntervalInHour", lastIntervalInHour);
		} else if (name.equals("PrivateFilesCleanerJob")) {
			parametersMap.put("PrivateFilesCleanerStartTime", lastStartTime);
			parametersMap.put("PrivateFilesCleanerIntervalInHour", lastIntervalInHour);
		}

	}

	/**
	 * Startup entry point. It loads with fallbacks, then rewrites both the main and the backup
	 * file from the map, so both end up in the formatted layout that toXmlSmartString produces.
	 */
	public void loadConfigurationParams() throws SiteException {
		loadComponentsFromFiles();
		save(true);
	}

	/**
	 * Wraps loadData and turns an exception into a logged SiteException that names the file.
	 * loadData logs and swallows its own failures.
	 */
	private void loadComponentsFromFiles() throws SiteException {
		String filePath = null;
		try {
			// The path is fetched first so that the error message can name the file even when
			// loading fails.
			filePath = getComponentFilePath();
			loadData();
		} catch (Exception siteException) {
			Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_BUILD_DOCUMENT_FROM_FILE, new Object[] { filePath }, siteException);
			throw new SiteException("Can't build document from " + filePath);
		}
	}

	/**
	 * Rebuilds the complete document from the map in a fixed element order. Each addElement with
	 * false opens a container that a later close() ends, so closes must stay paired with their
	 * opens. Elements added with true get no close. The attr table is reused and cleared after
	 * each attributed element so attributes don't carry over. Hashtable rejects null values, so
	 * ID, UserAuthMode, OnlineActive, OfflineActive and ReverseRemoteAccessEnabled must be
	 * present, or this throws NullPointerException.
	 */
	protected SmartString toXmlSmartString(boolean toFormat) {
		XMLBuilder siteXMLBuilder = new XMLBuilder();
		Hashtable<String, String> attr = new Hashtable<>(1);

		// The DOCTYPE names SystemParameters.dtd, the same DTD that checkValidityOfXMLFile
		// validates against.
		siteXMLBuilder.addNode("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		siteXMLBuilder.addNode("<!DOCTYPE SiteServer SYSTEM \"SystemParameters.dtd\">");
		attr.put("ID", (String) parametersMap.get("ID"));
		siteXMLBuilder.addElement("SiteServer", attr, false);
		attr.clear();

		// Free-text fields are written as CDATA so that characters such as < or & in user-entered
		// text don't break the XML.
		siteXMLBuilder.addElement("FriendlyName", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("FriendlyName"));
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("Location", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("Location"));
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("HTTPServer", false);
		// The connector list is read through the static field, not necessarily from this instance.
		// The copy-and-swap methods swap the reference before saving, so the two match at that
		// point.
		Vector<HTTPConnectorSettings> connectors = (Vector<HTTPConnectorSettings>)(configurationParameters.parametersMap.get("HTTPServer"));
		// Each connector becomes one HTTPConnector element built from its attribute table, the
		// same shape that set(name, attrs) reads back through the HTTPConnectorSettings
		// constructor.
		for (HTTPConnectorSettings connector : connectors) {
			siteXMLBuilder.addElement("HTTPConnector", connector.getAsHashtable(), true);
		}
		siteXMLBuilder.close();

		attr.put("mode", (String) parametersMap.get("UserAuthMode"));
		siteXMLBuilder.addElement("UserAuth", attr, true);
		attr.clear();

		// Mail groups the server host with the User, Password and FromUser CDATA children. The
		// second close in a row, after FromUser, ends Mail.
		siteXMLBuilder.addElement("Mail", false);
		siteXMLBuilder.addElement("ServerHost", (String) parametersMap.get("ServerHost"));
		siteXMLBuilder.addElement("User", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("User"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("Password", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("Password"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("FromUser", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("FromUser"));
		siteXMLBuilder.close();
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("VendorFilesPath", (String) parametersMap.get("VendorFilesPath"));
		siteXMLBuilder.addElement("ScriptFilesDir", (String) parametersMap.get("ScriptFilesDir"));
		siteXMLBuilder.addElement("PerlPath", (String) parametersMap.get("PerlPath"));
		siteXMLBuilder.addElement("PerlDebug", (String) parametersMap.get("PerlDebug"));

		siteXMLBuilder.addElement("Quota", false);
		siteXMLBuilder.addElement("MaximumCapacity", (String) parametersMap.get("MaximumCapacity"));
		siteXMLBuilder.addElement("Notify", (String) parametersMap.get("Notify"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("SendExecutorMaxAmountOfMessages", (String) parametersMap.get("SendExecutorMaxAmountOfMessages"));
		siteXMLBuilder.addElement("SendExecutorMaxDiskSpaceInMb", (String) parametersMap.get("SendExecutorMaxDiskSpaceInMb"));

		siteXMLBuilder.addElement("DebugLevel", (String) parametersMap.get("DebugLevel"));
		siteXMLBuilder.addElement("LogFileMaxSize", (String) parametersMap.get("LogFileMaxSize"));
		siteXMLBuilder.addElement("UploadFileMaxSizeInKb", (String) parametersMap.get("UploadFileMaxSizeInKb"));
		siteXMLBuilder.addElement("ScriptFileMaxSizeKB", (String) parametersMap.get("ScriptFileMaxSizeKB"));
		siteXMLBuilder.addElement("MaxIdlePageTime", (String) parametersMap.get("MaxIdlePageTime"));
		siteXMLBuilder.addElement("SessionMaxThreadPoolSize", (String) parametersMap.get("SessionMaxThreadPoolSize"));
		siteXMLBuilder.addElement("CollectorMaxThreadPoolSize", (String) parametersMap.get("CollectorMaxThreadPoolSize"));
		// These three use String.valueOf instead of a cast. A missing key is therefore written as
		// the text null rather than passed as null, and non-String values are accepted.
		siteXMLBuilder.addElement("SendMessageTimeOutInMilli", String.valueOf(parametersMap.get("SendMessageTimeOutInMilli")));
		siteXMLBuilder.addElement("CollectNowTimeOutInMilli", String.valueOf(parametersMap.get("CollectNowTimeOutInMilli")));
		siteXMLBuilder.addElement("MachineInfoTimeoutInSec", String.valueOf(parametersMap.get("MachineInfoTimeoutInSec")));
		siteXMLBuilder.addElement("PingTimeOut", (String) parametersMap.get("PingTimeOut"));
		siteXMLBuilder.addElement("RemoteAccessConnectionRetries", (String) parametersMap.get("RemoteAccessConnectionRetries"));
		siteXMLBuilder.addElement("MaxNumberOfReports", (String) parametersMap.get("MaxNumberOfReports"));
		// DataCollectionCleanerJob holds the per-device file limit and a Scheduler child. end()
		// reads this Scheduler's StartTime and IntervalInHour back into the DataCollectionCleaner
		// keys.
		siteXMLBuilder.addElement("DataCollectionCleanerJob", false);
		siteXMLBuilder.addElement("MaxNumberOfDataCollectionFilesPerDevice", (String) parametersMap.get("MaxNumberOfDataCollectionFilesPerDevice"));
		siteXMLBuilder.addElement("Scheduler", false);
		siteXMLBuilder.addElement("StartTime", (String) parametersMap.get("DataCollectionCleanerStartTime"));
		siteXMLBuilder.addElement("IntervalInHour", (String) parametersMap.get("IntervalToClearDataCollectionFilesInHour"));
		siteXMLBuilder.close();
		siteXMLBuilder.close();

		attr.put("Active", (String) parametersMap.get("OnlineActive"));
		siteXMLBuilder.addElement("PeriodicReportOnlineActive", attr, true);
		attr.clear();
		attr.put("Active", (String) parametersMap.get("OfflineActive"));
		siteXMLBuilder.addElement("PeriodicReportOfflineActive", attr, true);
		attr.clear();

		siteXMLBuilder.addElement("TimeIntervalForSendPerRptInMin", (String) parametersMap.get("TimeIntervalForSendPerRptInMin"));
		siteXMLBuilder.addElement("TimeIntervalForSavePerRptInMin", (String) parametersMap.get("TimeIntervalForSavePerRptInMin"));
		siteXMLBuilder.addElement("MaxExecutionResultToBeSendInPeriodicReport", (String)parametersMap.get("MaxExecutionResultToBeSendInPeriodicReport"));
		siteXMLBuilder.addElement("TotalReportTimeOut", (String) parametersMap.get("TotalReportTimeOut"));
		siteXMLBuilder.addElement("MaxCommErrForDev", (String) parametersMap.get("MaxCommErrForDev"));
		siteXMLBuilder.addElement("BuildNo", (String) parametersMap.get("BuildNo"));
		siteXMLBuilder.addElement("ReleaseName", (String) parametersMap.get("ReleaseName"));
		siteXMLBuilder.addElement("SyslogGateway", false);
		siteXMLBuilder.addElement("SyslogPort", (String) parametersMap.get("SyslogPort"));
		siteXMLBuilder.addElement("SyslogDBCapacity", (String) parametersMap.get("SyslogDBCapacity"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("SnmpEventGateway", false);
		siteXMLBuilder.addElement("SnmpEventPort", (String) parametersMap.get("SnmpEventPort"));
		siteXMLBuilder.addElement("SnmpEventDBCapacity", (String) parametersMap.get("SnmpEventDBCapacity"));
		siteXMLBuilder.addElement("SnmpEventParserType", (String) parametersMap.get("SnmpEventParserType"));
		siteXMLBuilder.addElement("SnmpEventAction", (String) parametersMap.get("SnmpEventAction"));
		siteXMLBuilder.addElement("SnmpEventOriginator", (String) parametersMap.get("SnmpEventOriginator"));
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("MaxItemsToFind", (String) parametersMap.get("MaxItemsToFind"));
		siteXMLBuilder.addElement("MaxFileSizeTransferInKb", (String) parametersMap.get("MaxFileSizeTransferInKb"));
		siteXMLBuilder.addElement("MaxRecordsForAlarmMonitorDisplay", (String) parametersMap.get("MaxRecordsForAlarmMonitorDisplay"));
		siteXMLBuilder.addElement("MaxIndexEntityCount", (String) parametersMap.get("MaxIndexEntityCount"));
		siteXMLBuilder.addElement("CollectionProfileSort", (String) parametersMap.get("CollectionProfileSort"));

		siteXMLBuilder.addElement("NewReportDefaultSeverity", (String) parametersMap.get("NewReportDefaultSeverity"));
		siteXMLBuilder.addElement("NewReportDefaultCollectNow", (String) parametersMap.get("NewReportDefaultCollectNow"));
		siteXMLBuilder.addElement("NewReportDefaultAttachData", (String) parametersMap.get("NewReportDefaultAttachData"));
		siteXMLBuilder.addElement("UniqueIP", (String) parametersMap.get("UniqueIP"));
		siteXMLBuilder.addElement("UniqueName", (String) parametersMap.get("UniqueName"));
		siteXMLBuilder.addElement("IsDeviceAddressIPRestricted", (String) parametersMap.get("IsDeviceAddressIPRestricted"));
		siteXMLBuilder.addElement("DefaultDeviceCharset", (String) parametersMap.get("DefaultDeviceCharset"));

		siteXMLBuilder.addElement("AutoActivation", (String) parametersMap.get("AutoActivation"));
		siteXMLBuilder.addElement("AutoSelfSend", (String) parametersMap.get("AutoSelfSend"));
		siteXMLBuilder.addElement("EnableResetVSE", (String) parametersMap.get("EnableResetVSE"));
		siteXMLBuilder.addElement("IsOnline", (String) parametersMap.get("IsOnline"));
		siteXMLBuilder.addElement("IgnoreLastUpdate", (String) parametersMap.get("IgnoreLastUpdate"));
		siteXMLBuilder.addElement("ActiveCollectionDbCacheSize", (String) parametersMap.get("ActiveCollectionDbCacheSize"));
		// The heart-beat block reuses the child names Direct, Http and Tcp under four parents.
		// They must stay under those parents, because end() assigns them to keys by the parent
		// that closes.
		siteXMLBuilder.addElement("HeartBeatParams", false);
		siteXMLBuilder.addElement("HeartBeatStatus", (String) parametersMap.get("HeartBeatStatus"));
		siteXMLBuilder.addElement("UserHBMinInterval", false);
		siteXMLBuilder.addElement("Direct", (String) parametersMap.get("HBUD"));
		siteXMLBuilder.addElement("Http", (String) parametersMap.get("HBUH"));
		siteXMLBuilder.addElement("Tcp", (String) parametersMap.get("HBUT"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("HeartBeatRetries", false);
		siteXMLBuilder.addElement("First", (String) parametersMap.get("First"));
		siteXMLBuilder.addElement("Second", (String) parametersMap.get("Second"));
		siteXMLBuilder.addElement("Third", (String) parametersMap.get("Third"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("HeartBeatCorrectingCof", false);
		siteXMLBuilder.addElement("Direct", (String) parametersMap.get("HBCD"));
		siteXMLBuilder.addElement("Http", (String) parametersMap.get("HBCH"));
		siteXMLBuilder.addElement("Tcp", (String) parametersMap.get("HBCT"));
		siteXMLBuilder.close();
		
		siteXMLBuilder.addElement("HBInitailTimeout", false);
		siteXMLBuilder.addElement("Direct", (String) parametersMap.get("HBID"));
		siteXMLBuilder.addElement("Http", (String) parametersMap.get("HBIH"));
		siteXMLBuilder.addElement("Tcp", (String) parametersMap.get("HBIT"));
		siteXMLBuilder.close();
		
		siteXMLBuilder.addElement("SendRetryIntervalInSec", (String) parametersMap.get("SendRetryIntervalInSec"));
		siteXMLBuilder.addElement("GetRetryIntervalInSec", (String) parametersMap.get("GetRetryIntervalInSec"));
		siteXMLBuilder.addElement("CommAckTimeout", false);
		siteXMLBuilder.addElement("Direct", (String) parametersMap.get("HBAD"));
		siteXMLBuilder.addElement("Http", (String) parametersMap.get("HBAH"));
		siteXMLBuilder.addElement("Tcp", (String) parametersMap.get("HBAT"));
		siteXMLBuilder.close();
		// This close ends HeartBeatParams, which was opened before HeartBeatStatus.
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("ContactInformation", false);
		siteXMLBuilder.addElement("FirstName", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("FirstName"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("MiddleName", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("MiddleName"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("LastName", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("LastName"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("Company", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("Company"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("CustomerID", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("CustomerID"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("Phone", (String) parametersMap.get("Phone"));
		siteXMLBuilder.addElement("Email", false);
		siteXMLBuilder.addCDATAElement((String) parametersMap.get("Email"));
		siteXMLBuilder.close();
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("ViolationMsgFormat", (String) parametersMap.get("ViolationMsgFormat"));
		siteXMLBuilder.addElement("InstallScriptTimeoutInMinutes", (String) parametersMap.get("InstallScriptTimeoutInMinutes"));
		siteXMLBuilder.addElement("IgnoreSameEvent", (String) parametersMap.get("IgnoreSameEvent"));
		siteXMLBuilder.addElement("DaysToKeepFinishedTask", (String) parametersMap.get("DaysToKeepFinishedTask"));
		siteXMLBuilder.addElement("DaysToKeepOlderRules", (String) parametersMap.get("DaysToKeepOlderRules"));
		siteXMLBuilder.addElement("DefaultScreen", (String) parametersMap.get("DefaultScreen"));
		siteXMLBuilder.addElement("ClearDB", (String) parametersMap.get("ClearDB"));
		siteXMLBuilder.addElement("MaxDBRowsPerDelete", (String) parametersMap.get("MaxDBRowsPerDelete"));
		siteXMLBuilder.addElement("CleanDBFrequencyPeriodInMin", (String) parametersMap.get("CleanDBFrequencyPeriodInMin"));
		siteXMLBuilder.addElement("ClearActiveDB", (String) parametersMap.get("ClearActiveDB"));

		// Windows and Unix each hold ShellName and ShellAttrib. end() stores these by which of the
		// two elements closes, so moving a child out of its platform element would attach it to
		// the wrong keys.
		siteXMLBuilder.addElement("TelnetDaemonShellConfig", false);
		siteXMLBuilder.addElement("Windows", false);
		siteXMLBuilder.addElement("ShellName", (String)parametersMap.get("TelnetShellNameWindows"));
		siteXMLBuilder.addElement("ShellAttrib", (String)parametersMap.get("TelnetShellAttributeWindows"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("Unix", false);
		siteXMLBuilder.addElement("ShellName", (String)parametersMap.get("TelnetShellNameUnix"));
		siteXMLBuilder.addElement("ShellAttrib", (String)parametersMap.get("TelnetShellAttributeUnix"));
		siteXMLBuilder.close();
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("SupplementarySite", (String) parametersMap.get("SupplementarySite"));


		siteXMLBuilder.addElement("DynamicPolling", false);
		siteXMLBuilder.addElement("DynamicIntervalInSec", (String) parametersMap.get("DynamicIntervalInSec"));
		siteXMLBuilder.addElement("DynamicTimeoutInMin", (String) parametersMap.get("DynamicTimeoutInMin"));
		siteXMLBuilder.close();

		// Another Scheduler with StartTime and IntervalInHour, read back into the DeviceListSender
		// keys when DeviceListSenderJob ends.
		siteXMLBuilder.addElement("DeviceListSenderJob", false);
		siteXMLBuilder.addElement("Scheduler", false);
		siteXMLBuilder.addElement("StartTime", (String) parametersMap.get("DeviceListSenderStartTime"));
		siteXMLBuilder.addElement("IntervalInHour", (String) parametersMap.get("DeviceListSenderIntervalInHour"));
		siteXMLBuilder.close();
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("SNMPNotification", false);
		siteXMLBuilder.addElement("DestIPListForSNMPTraps", false);
		// The trap list is read from the static instance's map into the scratch field. A missing
		// or empty list produces an empty DestIPListForSNMPTraps element.
		ipDestinationsForSnmpTraps = (Vector<String>) (configurationParameters.parametersMap.get("DestIPListForSNMPTraps"));
		if (ipDestinationsForSnmpTraps != null && ipDestinationsForSnmpTraps.size() > 0) {
			for (String ipDestinationsForSnmpTrap : ipDestinationsForSnmpTraps) {
				siteXMLBuilder.addElement("SNMPIP", ipDestinationsForSnmpTrap);
			}
		}
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("SNMPSeverity", (String) parametersMap.get("SNMPSeverity"));
		siteXMLBuilder.addElement("SNMPPort", (String) parametersMap.get("SNMPPort"));
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("NSAEnterpriseOID", (String) parametersMap.get("NSAEnterpriseOID"));
		siteXMLBuilder.addElement("TaskMaxThreadPoolSize", (String) parametersMap.get("TaskMaxThreadPoolSize"));
		siteXMLBuilder.addElement("CommProxyMaxThreadPoolSize", (String) parametersMap.get("CommProxyMaxThreadPoolSize"));
		siteXMLBuilder.addElement("IsPrintToConsoleRemoteAccessSession", (String) parametersMap.get("IsPrintToConsoleRemoteAccessSession"));
		siteXMLBuilder.addElement("RemoteAccessViewAppletPort", (String) parametersMap.get("RemoteAccessViewAppletPort"));
		siteXMLBuilder.addElement("SNMPTrap", false);
		siteXMLBuilder.addElement("BufferSize", (String) parametersMap.get("BufferSize"));
		siteXMLBuilder.addElement("StormIntervalRateTime", (String) parametersMap.get("StormIntervalRateTime"));
		siteXMLBuilder.addElement("StormRateForSecond", (String) parametersMap.get("StormRateForSecond"));
		siteXMLBuilder.addElement("StormWaitTime", (String) parametersMap.get("StormWaitTime"));
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("Standalone", false);
		siteXMLBuilder.addElement("PeriodicReportDBUpperLimitSizeMb", (String) parametersMap.get("PeriodicReportDBUpperLimitSizeMb"));
		siteXMLBuilder.addElement("DBMaxSizeMb", (String) parametersMap.get("DBMaxSizeMb"));
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("ToolkitAutoPollingEnabled", (String) parametersMap.get("ToolkitAutoPollingEnabled"));

		siteXMLBuilder.addElement("FileTransfer", false);
		siteXMLBuilder.addElement("OutgoingDir", (String) parametersMap.get("OutgoingDir"));
		siteXMLBuilder.addElement("IncomingDir", (String) parametersMap.get("IncomingDir"));
		siteXMLBuilder.addElement("MaxFileSizeKb", (String) parametersMap.get("MaxFileSizeKb"));
		siteXMLBuilder.addElement("RegularSendModePeriodInMin", (String) parametersMap.get("RegularSendModePeriodInMin"));
		siteXMLBuilder.close();
		
		siteXMLBuilder.addElement("FileSharing", false);
		siteXMLBuilder.addElement("IsSecured", (String) parametersMap.get("IsSecured"));
		siteXMLBuilder.addElement("PublicFilesDir", (String) parametersMap.get("PublicFilesDir"));
		siteXMLBuilder.addElement("PrivateFilesDir", (String) parametersMap.get("PrivateFilesDir"));
		siteXMLBuilder.addElement("FileSharingUploadFileMaxSizeInKb", (String) parametersMap.get("FileSharingUploadFileMaxSizeInKb"));
		
		siteXMLBuilder.addElement("PrivateFilesCleanerJob", false);
		siteXMLBuilder.addElement("KeepPrivateFilesInHour", (String) parametersMap.get("KeepPrivateFilesInHour"));
		siteXMLBuilder.addElement("Scheduler", false);
		siteXMLBuilder.addElement("StartTime", (String) parametersMap.get("PrivateFilesCleanerStartTime"));
		siteXMLBuilder.addElement("IntervalInHour", (String) parametersMap.get("PrivateFilesCleanerIntervalInHour"));
		siteXMLBuilder.close();
		siteXMLBuilder.close();
		
		// This close ends FileSharing, which encloses PrivateFilesCleanerJob and its Scheduler.
		siteXMLBuilder.close();

		siteXMLBuilder.addElement("IsRemoteAccessRecordingEnabled", (String) parametersMap.get("IsRemoteAccessRecordingEnabled"));
		siteXMLBuilder.addElement("RASessionsDB", false);
		siteXMLBuilder.addElement("RASessionsDBUpperLimitSizeMb", (String) parametersMap.get("RASessionsDBUpperLimitSizeMb"));
		siteXMLBuilder.addElement("RASessionsDBMaxSizeMb", (String) parametersMap.get("RASessionsDBMaxSizeMb"));
		siteXMLBuilder.addElement("RASessionDBPath", (String) parametersMap.get("RASessionDBPath"));
		siteXMLBuilder.close();

		// ReverseRemoteAccess carries its Enabled attribute and also wraps
		// ReverseRemoteAccessPortRange; the close right after the port range ends it.
		attr.put("Enabled", (String) parametersMap.get("ReverseRemoteAccessEnabled"));
		siteXMLBuilder.addElement("ReverseRemoteAccess", attr, false);
		attr.clear();
		
		siteXMLBuilder.addElement("ReverseRemoteAccessPortRange", (String) parametersMap.get("ReverseRemoteAccessPortRange"));
		siteXMLBuilder.close();
		
		siteXMLBuilder.addElement("OPC", false);
		siteXMLBuilder.addElement("KeepSubscriptions", (String) parametersMap.get("KeepSubscriptions"));
		siteXMLBuilder.addElement("ConnectionMaintenanceJobIntervalInMin", (String) parametersMap.get("ConnectionMaintenanceJobIntervalInMin"));
		siteXMLBuilder.addElement("NotificationLatencyIntervalInSec", (String) parametersMap.get("NotificationLatencyIntervalInSec"));
		siteXMLBuilder.addElement("NotificationMaxQueueSize", (String) parametersMap.get("NotificationMaxQueueSize"));
		siteXMLBuilder.addElement("TcpMaxThreadPoolSize", (String) parametersMap.get("TcpMaxThreadPoolSize"));
		siteXMLBuilder.addElement("BasePath", (String) parametersMap.get("BasePath"));
		siteXMLBuilder.addElement("EnableCertificateRenewal", (String) parametersMap.get("EnableCertificateRenewal"));
		siteXMLBuilder.addElement("ServerAuthenticationCriteria", false);
		siteXMLBuilder.addElement("AllowUntrustedCertificate", (String) parametersMap.get("AllowUntrustedCertificate"));
		siteXMLBuilder.addElement("AllowInvalidCertificate", (String) parametersMap.get("AllowInvalidCertificate"));
		siteXMLBuilder.addElement("AllowUriMismatchCertificate", (String) parametersMap.get("AllowUriMismatchCertificate"));
		siteXMLBuilder.addElement("AllowSelfSignedCertificate", (String) parametersMap.get("AllowSelfSignedCertificate"));
		siteXMLBuilder.addElement("AllowNoSignatureCertificate", (String) parametersMap.get("AllowNoSignatureCertificate"));
		siteXMLBuilder.close();
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("SystemGuardJobPeriodInMin", (String) parametersMap.get("SystemGuardJobPeriodInMin"));
		siteXMLBuilder.addElement("IdleCommunicationLimitInMin", (String) parametersMap.get("IdleCommunicationLimitInMin"));

		siteXMLBuilder.addElement("SSL", false);
		siteXMLBuilder.addElement("FIPS", false);
		siteXMLBuilder.addElement("FipsPath", (String) parametersMap.get("FipsPath"));
		siteXMLBuilder.addElement("EnableFipsCompliance", (String) parametersMap.get("EnableFipsCompliance"));
		siteXMLBuilder.addElement("EnableSSLUponFipsComplianceFailure", (String) parametersMap.get("EnableSSLUponFipsComplianceFailure"));
		siteXMLBuilder.close();
		siteXMLBuilder.addElement("Keystore", false);
		siteXMLBuilder.addElement("KeySize", (String) parametersMap.get("KeySize"));
		siteXMLBuilder.addElement("KeyAlgorithm", (String) parametersMap.get("KeyAlgorithm"));
		siteXMLBuilder.addElement("SignatureAlgorithm", (String) parametersMap.get("SignatureAlgorithm"));
		siteXMLBuilder.addElement("CertificateValidationPeriodInMonths", (String) parametersMap.get("CertificateValidationPeriodInMonths"));
		siteXMLBuilder.close();
		siteXMLBuilder.close();
		
		siteXMLBuilder.addElement("JDBC", false);
		siteXMLBuilder.addElement("SisDbURL", (String) parametersMap.get("SisDbURL"));
		siteXMLBuilder.addElement("ThresholdDbURL", (String) parametersMap.get("ThresholdDbURL"));
		siteXMLBuilder.close();
		
		siteXMLBuilder.addElement("VPN", false);
		siteXMLBuilder.addElement("VPNServerInternalNetwork", 	(String) parametersMap.get("VPNServerInternalNetwork"));
		siteXMLBuilder.addElement("VPNServerInternalIP", 		(String) parametersMap.get("VPNServerInternalIP"));
		siteXMLBuilder.addElement("VPNServerLocalIP", 			(String) parametersMap.get("VPNServerLocalIP"));
		siteXMLBuilder.addElement("VPNServerLocalPort", 			(String) parametersMap.get("VPNServerLocalPort"));
		siteXMLBuilder.addElement("VPNServerManagementIP", 		(String) parametersMap.get("VPNServerManagementIP"));
		siteXMLBuilder.addElement("VPNServerManagementPort", 	(String) parametersMap.get("VPNServerManagementPort"));
		siteXMLBuilder.addElement("VPNServerRouteDelaySec",  	(String) parametersMap.get("VPNServerRouteDelaySec"));
		siteXMLBuilder.addElement("VPNServerWaitForUpSec", 	(String) parametersMap.get("VPNServerWaitForUpSec"));
		siteXMLBuilder.close();

		// After closeDoc, toFormat chooses between output formatted by XmlUtils and the raw
		// builder text. toMemSmartString slices the raw form.
		siteXMLBuilder.closeDoc();

		if (toFormat) {
			return new SmartString(XmlUtils.formatXml(siteXMLBuilder.toString()));
		} else {
			return siteXMLBuilder.toSmartString();
		}
	}

	/**
	 * Validates the main settings file against the DTD, and the .bck copy if the main file fails,
	 * deleting each file that fails. Returns the backup's name when both fail. Returns an empty
	 * string when the main file is valid, when the backup is valid, or when no DTD exists, in
	 * which case nothing is checked.
	 */
	public static String checkValidityOfXMLFile() {
		boolean isValid = true;
		String errStr = "";
		String corruptedFileName = "";
		String path = SiteManager.getPathForConfiguration();
		// lastIndexOf(".xml") is 16 here, so the first 16 characters, SystemParameters, become the
		// base name for the .dtd lookup.
		String fileName = "SystemParameters.xml".substring(0, "SystemParameters.xml".lastIndexOf(".xml"));
		if (HandleFiles.isExists(path + fileName + ".dtd")) {
			// Validation is given the directory, the DTD name and the root element SiteServer,
			// matching the DOCTYPE that toXmlSmartString writes.
			isValid = Tools.isValidXML(path + "SystemParameters.xml", path, fileName + ".dtd", "SiteServer");
			if (!isValid) {
				errStr = "The file SystemParameters.xml is corrupted or doesn't exist. The Site Server will attempt to recover settings from the backup file.";
				// Deleting the invalid main file makes readFromFile find nothing, so loadData
				// moves on to the backup.
				HandleFiles.deleteFile(path + "SystemParameters.xml");
				isValid = Tools.isValidXML(path + "SystemParameters.xml" + ".bck", path, fileName + ".dtd", "SiteServer");
				if (!isValid) {
					corruptedFileName = "SystemParameters.xml.bck";
					errStr = "The file " + corruptedFileName + " is corrupted or doesn't exist. The Site Server will attempt to recover settings from default settings backup file.";
					// With the bad backup deleted as well, readFromBackUpFile falls through to the
					// install defaults.
					HandleFiles.deleteFile(path + corruptedFileName);
				}
			}
		}
		// The message goes to standard output, not to the Logger.
		if (!isValid) {
			System.out.println(errStr);
		}
		return corruptedFileName;
	}

	/**
	 * Returns true only if the main file exists, is non-empty and parses. A parse failure is
	 * reported as false so that loadData tries the backup. The map is not cleared first, so keys
	 * set before a failure remain unless the next source sets them.
	 */
	private boolean readFromFile() {
		try {
			File selfFile = new File(parametersFile);
			// A zero-length file is treated like a missing one.
			if (selfFile.exists() && selfFile.length() > 0) {
				setToFile(parametersFile);
				return true;
			} else {
				return false;
			}
		} catch (SiteException se) {
			return false;
		}
	}

	/**
	 * Reads the backup if it exists and is non-empty; otherwise falls back to the install
	 * defaults. A parse failure of the backup propagates to loadData, which logs it, and the
	 * defaults are then not tried.
	 */
	private void readFromBackUpFile() throws SiteException {
		File selfFile = new File(parametersFile + ".bck");
		if (selfFile.exists() && selfFile.length() > 0) {
			setToFile(parametersFile + ".bck");
			// save(false) regenerates the main file from the backup's contents without rewriting
			// the backup itself.
			save(false);
		} else {
			setToDefault();
		}
	}

	/**
	 * Parses the install-directory defaults into this instance and writes both files from the
	 * result. A failure while parsing or building the XML is printed and rethrown as a
	 * SiteException.
	 */
	private void setToDefault() throws SiteException {
		JDocument doc = new JDocument(new File(getDefaultParametersFileNameFQ()));
		try {
			doc.read(this);
			// Both files are written here, so the next start reads the regenerated main file
			// instead of the defaults.
			save(toXmlSmartString(true), true);
		} catch (Exception e) {
			String msg = "fail parsing Management component";
			System.out.println("SystemParameters::setToDefault() --> " + msg + e.getMessage());
			throw new SiteException(msg);
		}
	}

	/**
	 * Parses with this object as the handler, so every callback writes into this instance's map.
	 * Parse errors become a SiteException that names the file.
	 */
	private void setToFile(String file) throws SiteException {
		JDocument doc = new JDocument(new File(file));
		try {
			doc.read(this);
		} catch (Exception e) {
			String msg = "fail parsing SystemParameters File: " + file;
			System.out.println("SystemParameters::setToFile() --> " + msg + e.getMessage());
			throw new SiteException(msg);
		}
	}

	/**
	 * Writes the main file only when HandleFiles reports it writable. The backup is written
	 * whenever makeBackupFile is set, whatever happened to the main write. Errors in either step
	 * are logged and never thrown, so callers cannot tell whether anything reached disk.
	 */
	private synchronized void save(SmartString xmlString, boolean makeBackupFile) {
		try {
			if (HandleFiles.isWritable(parametersFile) && !HandleFiles.writeToFile(parametersFile, xmlString.toString(), false, false)) {
				Logger.ERROR("Unable to save SystemParameters to file.");
			}
		} catch (Exception e) {
			Logger.ERROR("Unable to save SystemParameters to file.", e);
		}
		// Backup
		try {
			if (makeBackupFile && !HandleFiles.writeToFile(parametersFile + ".bck", xmlString.toString(), false, false)) {
				Logger.ERROR("Unable to save SystemParameters Component to backup file.");
			}
		} catch (Exception e) {
			Logger.ERROR("Unable to save SystemParameters Component to backup file.", e);
		}
	}

	/**
	 * Shorthand that always writes the formatted XML.
	 */
	private void save(boolean makeBackupFile) {
		save(toXmlSmartString(true), makeBackupFile);
	}

	/**
	 * Tries the main file and, if that is unusable, the backup or the defaults. Failures from
	 * those fallbacks are logged and swallowed, leaving the map with whatever it held at that
	 * point.
	 */
	public void loadData() {
		try {
			if (!readFromFile()) {
				readFromBackUpFile();
			}
		} catch (Exception e) {
			Logger.ERROR("Fail to load SystemParameters", e);
		}
	}

	// Returns the inner content of the SiteServer element, without the root tags.
	public SmartString toMemSmartString() {
		// Slices the unformatted XML. The start is one past the first > after "<SiteServer ", and
		// the end drops the 13 characters of </SiteServer>. For text ending in <SiteServer
		// ID="5"><A/></SiteServer>, the result is <A/>. This holds only while the raw output ends
		// exactly with the closing root tag; empty output returns null.
		int postLength;
		SmartString sysConfXml = toXmlSmartString(false);
		if (sysConfXml != null && sysConfXml.length() > 0) {
			postLength = sysConfXml.indexOf("<SiteServer ");
			postLength = sysConfXml.indexOf(">", postLength) + 1;					
			return sysConfXml.subSmartString(postLength, sysConfXml.length() - "</SiteServer>".length());
		}

		return null;
	}

	/**
	 * Copy-and-swap for a single key: this instance is copied, the value is set on the copy, and
	 * the copy becomes the shared instance. This instance keeps the old value, and the caller must
	 * save the new instance.
	 */
	private void setValue(String paramName, String value) {

		ConfigurationParameters newCP = new ConfigurationParameters(this);
		newCP.parametersMap.put(paramName, value);
		// Assigning the static field publishes the copy; later getInstance calls return it.
		configurationParameters = newCP;
	}

	/**
	 * Replaces eight contact and identity values from the form keys, for example ContactFirstName
	 * into FirstName, then swaps the copy in and saves both files. The copy is taken from the
	 * shared instance, not necessarily from this one. Every key is overwritten, so a key missing
	 * from paramsToSave is stored as null.
	 */
	public synchronized void setRegistrationInfo(HashMap<String,String> paramsToSave) {
		ConfigurationParameters configurationParameters = new ConfigurationParameters(ConfigurationParameters.configurationParameters);

		configurationParameters.parametersMap.put("FirstName", paramsToSave.get("ContactFirstName"));
		configurationParameters.parametersMap.put("MiddleName", paramsToSave.get("ContactMiddleName"));
		configurationParameters.parametersMap.put("LastName", paramsToSave.get("ContactLastName"));
		configurationParameters.parametersMap.put("Phone", paramsToSave.get("ContactPhone"));
		configurationParameters.parametersMap.put("Company", paramsToSave.get("ContactCompany"));
		configurationParameters.parametersMap.put("FriendlyName", paramsToSave.get("FriendlyName"));
		configurationParameters.parametersMap.put("Location", paramsToSave.get("Location"));
		configurationParameters.parametersMap.put("Email", paramsToSave.get("ContactEmail"));

	    // The copy becomes the shared instance before saving, because toXmlSmartString reads the
	    // connector and SNMP lists through the static field.
	    ConfigurationParameters.configurationParameters = configurationParameters;
	    ConfigurationParameters.configurationParameters.save(true);
	}

	/**
	 * Applies the advanced-settings form the same way. Keys written unconditionally become null
	 * when absent from paramsToSave. The Syslog, user heart-beat interval, HeartBeatStatus and
	 * mail keys are written only when present and otherwise keep their old values. Several form
	 * keys are renamed; for example, MaximumReports becomes MaxNumberOfReports and
	 * CommAckTimeoutHttp becomes HBAH.
	 */
	public synchronized void setAdvancedSettings(HashMap<String,Object> paramsToSave) {
		ConfigurationParameters configurationParameters = new ConfigurationParameters(ConfigurationParameters.configurationParameters);

		// Values arrive as Object, but all of them except DestIPListForSNMPTraps must be Strings.
		// duplicateHashMap turns other non-String values into null, and the serializer casts them
		// to String.
		configurationParameters.parametersMap.put("DebugLevel", paramsToSave.get("DebugLevel"));
		configurationParameters.parametersMap.put("AutoActivation", paramsToSave.get("AutoActivation"));
		configurationParameters.parametersMap.put("AutoSelfSend", paramsToSave.get("AutoSelfSend"));
		configurationParameters.parametersMap.put("ToolkitAutoPollingEnabled", paramsToSave.get("ToolkitAutoPollingEnabled"));
		configurationParameters.parametersMap.put("DBMaxSizeMb", paramsToSave.get("DBMaxSizeMb"));
		configurationParameters.parametersMap.put("RASessionsDBMaxSizeMb", paramsToSave.get("RASessionsDBMaxSizeMb"));

		configurationParameters.parametersMap.put("IgnoreLastUpdate", paramsToSave.get("IgnoreLastUpdate"));

		configurationParameters.parametersMap.put("OnlineActive", paramsToSave.get("PeriodicReportOnlineActive"));
		configurationParameters.parametersMap.put("OfflineActive", paramsToSave.get("PeriodicReportOfflineActive"));

		configurationParameters.parametersMap.put("MaxNumberOfReports", paramsToSave.get("MaximumReports"));
		configurationParameters.parametersMap.put("MaxNumberOfDataCollectionFilesPerDevice", paramsToSave.get("MaxNumberOfDataCollectionFilesPerDevice"));
		configurationParameters.parametersMap.put("MaximumCapacity", paramsToSave.get("MaximumCapacity"));
		configurationParameters.parametersMap.put("Notify", paramsToSave.get("Notify"));

		if(paramsToSave.containsKey("SyslogPort")){
		    configurationParameters.parametersMap.put("SyslogPort", paramsToSave.get("SyslogPort"));
		}
		if(paramsToSave.containsKey("SyslogDBCapacity")){
		    configurationParameters.parametersMap.put("SyslogDBCapacity", paramsToSave.get("SyslogDBCapacity"));
		}
		configurationParameters.parametersMap.put("SnmpEventPort", paramsToSave.get("SnmpEventPort"));
		configurationParameters.parametersMap.put("SnmpEventDBCapacity", paramsToSave.get("SnmpEventDBCapacity"));

		configurationParameters.parametersMap.put("HBAH", paramsToSave.get("CommAckTimeoutHttp"));
		configurationParameters.parametersMap.put("HBAD", paramsToSave.get("CommAckTimeoutDirect"));
		configurationParameters.parametersMap.put("HBAT", paramsToSave.get("CommAckTimeoutTcp"));

		if(paramsToSave.containsKey("UserHBMinIntervalDirect")){
		    configurationParameters.parametersMap.put("HBUD", paramsToSave.get("UserHBMinIntervalDirect"));
		}
		if(paramsToSave.containsKey("UserHBMinIntervalHttp")){
		    configurationParameters.parametersMap.put("HBUH", paramsToSave.get("UserHBMinIntervalHttp"));
		}
		if(paramsToSave.containsKey("UserHBMinIntervalTcp")){
		    configurationParameters.parametersMap.put("HBUT", paramsToSave.get("UserHBMinIntervalTcp"));
		}
		if(paramsToSave.containsKey("HeartBeatStatus")){
		    configurationParameters.parametersMap.put("HeartBeatStatus", paramsToSave.get("HeartBeatStatus"));
		}
		configurationParameters.parametersMap.put("SNMPSeverity", paramsToSave.get("SNMPSeverity"));
		configurationParameters.parametersMap.put("SNMPPort", paramsToSave.get("SNMPPort"));
		// This value must be a Vector of Strings, because toXmlSmartString and duplicateHashMap
		// both treat the DestIPListForSNMPTraps entry as one.
		configurationParameters.parametersMap.put("DestIPListForSNMPTraps", paramsToSave.get("DestIPListForSNMPTraps"));

		if(paramsToSave.containsKey("User")){
			configurationParameters.parametersMap.put("User", paramsToSave.get("User"));
		}

		if(paramsToSave.containsKey("Password")){
			configurationParameters.parametersMap.put("Password", paramsToSave.get("Password"));
		}

		if(paramsToSave.containsKey("ServerHost")){
			configurationParameters.parametersMap.put("ServerHost", paramsToSave.get("ServerHost"));
		}

		ConfigurationParameters.configurationParameters = configurationParameters;
	    ConfigurationParameters.configurationParameters.save(true);
	}

	/**
	 * Stores the three flags as the text true or false, which is what Boolean.valueOf reads back
	 * in the matching getters. Unlike setRegistrationInfo, it copies from this instance rather
	 * than from the static field.
	 */
	public synchronized void setLicenseRelatedParameters(boolean isAutoSelfSend, boolean isPeriodicReportOnlineActive, boolean isPeriodicReportOfflineActive) {
		ConfigurationParameters configurationParameters = new ConfigurationParameters(this);

		configurationParameters.parametersMap.put("AutoSelfSend", String.valueOf(isAutoSelfSend));
		configurationParameters.parametersMap.put("OnlineActive", String.valueOf(isPeriodicReportOnlineActive));
		configurationParameters.parametersMap.put("OfflineActive", String.valueOf(isPeriodicReportOfflineActive));

		ConfigurationParameters.configurationParameters = configurationParameters;
		configurationParameters.save(true);
	}
	
	
	/**
	 * Copies the map for the copy-and-swap updates. Strings are shared because they cannot change.
	 * The SNMP address Vector is rebuilt with the same Strings. The connector Vector gets a clone
	 * of each HTTPConnectorSettings, so editing a connector in one snapshot doesn't touch another.
	 * Under any other key, a non-String value, null included, becomes null in the copy.
	 */
	public HashMap<String,Object> duplicateHashMap(HashMap<String,Object> originHashMap) 
			throws CloneNotSupportedException {
		
		HashMap<String, Object> newHashMap = new HashMap<String, Object>();

		for (Map.Entry<String, Object> entry : originHashMap.entrySet()) {
			String key = entry.getKey();
			Object originValue = entry.getValue();
			Object targetValue = null;
			

			if (originValue instanceof String) {
				String targetString = (String)originValue;
				targetValue = targetString;
			}
			// Vector of String - copy elements to new Vector.
			else if (key.equals("DestIPListForSNMPTraps")) {
				Vector<String> targetVector = new Vector<>();
				for (Object o : (Vector<?>)originValue) {
					targetVector.add((String)o);
				}
				targetValue = targetVector;
			}
			// Vector of HTTPConnectorSettings - clone elements to new Vector.
			else if (key.equals("HTTPServer")) {
				Vector<HTTPConnectorSettings> targetVector = new Vector<>();
				for (Object o : (Vector<?>)originValue) {
					targetVector.add((HTTPConnectorSettings)(((HTTPConnectorSettings)o).clone()));
				}
				targetValue = targetVector;
			}
			
			newHashMap.put(key, targetValue);
		}		
		
		return newHashMap;
	}

	/**
	 * Copies with the new IsOnline text, swaps, then saves the new shared instance. This instance
	 * still answers is_online with the old value.
	 */
	public synchronized void set_online(boolean value) {
		setValue("IsOnline", String.valueOf(value));
		configurationParameters.save(true);
	}

	/**
	 * Trimmed because the ID comes from an attribute, which set(name, attrs) stores without
	 * trimming.
	 */
	public String getSiteID() {
		return (getValue("ID")).trim();
	}

	/**
	 * Casts the map entry to String, so calling this for HTTPServer or DestIPListForSNMPTraps
	 * throws ClassCastException; getObject returns those entries.
	 */
	public String getValue(String paramName) {
		return (String) parametersMap.get(paramName);
	}

	public Object getObject(String paramName) {
		return parametersMap.get(paramName);
	}


	/**
	 * Used by loadComponentsFromFiles for its error message.
	 */
	protected String getComponentFilePath() {
		return parametersFile;
	}

	/**
	 * Parses on every call. A missing or non-numeric value throws NumberFormatException, and the
	 * same holds for the other unguarded parse getters below.
	 */
	public int getSendExecutorMaxAmountOfMessages() {
		return Integer.parseInt(getValue("SendExecutorMaxAmountOfMessages"));
	}

	public long getSendExecutorMaxDiskSpaceInMb() {
		return Long.parseLong(getValue("SendExecutorMaxDiskSpaceInMb"));
	}

	/**
	 * Any parse failure, including a missing key, is logged as a warning and yields 0.
	 */
	public int getMaxExecutionResultToBeSendInPeriodicReport() {
		int ret = 0;
		try {
			ret = Integer.parseInt(getValue("MaxExecutionResultToBeSendInPeriodicReport"));
		} catch (Exception e) {
			Logger.WARNING(e.getMessage(), e);
		}
		
		return ret;
	}
	
	/**
	 * Boolean.valueOf gives true only for the text true, in any letter case, so a missing key
	 * reads as false; the other Boolean.valueOf getters follow the same rule.
	 */
	public boolean getPeriodicReportOnlineIsActive() {
		return Boolean.valueOf(getValue("OnlineActive")).booleanValue();
	}

	public boolean getPeriodicReportOfflineIsActive() {
		return Boolean.valueOf(getValue("OfflineActive")).booleanValue();
	}

	public String getFipsPath() {
		return getValue("FipsPath");
	}

	public String getPerlPath() {
		return getValue("PerlPath");
	}

	public String getLocation() {
		return getValue("Location");
	}

	/**
	 * Returns Unknown for a missing or empty phone, as getFirstName and getLastName do for names.
	 */
	public String getPhone() {
		String phone = getValue("Phone");
		if ((phone == null) || (phone.equals(""))) {
			return c_DEFAULT_PHONE_NUM_VALUE;
		} else {
			return phone;
		}
	}

	public int getPingTimeOut() {
		return Integer.parseInt(getValue("PingTimeOut"));
	}

	/**
	 * Clamps the retry count into 1 to 10; for example, 0 becomes 1 and 15 becomes 10. Non-numeric
	 * text throws before any clamping. This instance still holds the out-of-range text, so
	 * repeated calls through an old reference repeat the save and the log.
	 */
	public int getRemoteAccessConnectionRetries() {
		int connectionRetries = Integer.parseInt(getValue("RemoteAccessConnectionRetries"));
		if ((connectionRetries < 1) || (connectionRetries > 10)) {
			if (connectionRetries < 1) {
				connectionRetries = 1;
			} else {
				connectionRetries = 10;
			}
			// setValue swaps in a new shared instance, and save is called on that new instance so
			// the file gets the corrected value.
			setValue("RemoteAccessConnectionRetries", Integer.toString(connectionRetries));
			configurationParameters.save(true);
			Logger.ERROR("found invalid parameter value for RemoteAccessConnectionRetries resetting to "
					+ connectionRetries);
		}
		return connectionRetries;
	}

	/**
	 * True for any value except exactly 0; a missing key throws NullPointerException.
	 */
	public boolean getProfileCollectionSort() {
		String collectionProfileSort = getValue("CollectionProfileSort");
		return !collectionProfileSort.equals("0");
	}

	public int getReportTimeIntervalMin() {
		return Integer.parseInt(getValue("TimeIntervalForSendPerRptInMin"));
	}

	public int getReportTimeIntervalForSavingMin() {
		return Integer.parseInt(getValue("TimeIntervalForSavePerRptInMin"));
	}

	public String getScriptFilesDir() {
		return getValue("ScriptFilesDir");
	}

	public String getSessionMaxThreadPoolSize() {
		return getValue("SessionMaxThreadPoolSize");
	}

	/**
	 * Builds a sender made of the quoted friendly name and an address in angle brackets. The
	 * address is the site Email when FromUser is empty or missing; otherwise it is FromUser joined
	 * to the mail ServerHost with @.
	 */
	public String getSiteEmailFrom() {
		String account = getValue("FromUser");
		if (account == null || account.equals("")) {
			return "\"" + getFriendlyName() + "\" <" + getEmail() + ">";
		} else {
			return "\"" + getFriendlyName() + "\" <" + account + "@" + getMailServerHost() + ">";
		}
	}

	public String getInstallScriptTimeoutInMinutes() {
		return getValue("InstallScriptTimeoutInMinutes");
	}

	public int getSnmpEventPort() {
		return Integer.parseInt(getValue("SnmpEventPort"));
	}

	public int getSnmpEventsCapacity() {
		return Integer.parseInt(getValue("SnmpEventDBCapacity"));
	}

	public int getSnmpEventParserType() {
		return Integer.parseInt(getValue("SnmpEventParserType"));
	}

	public int getSnmpEventAction() {
		return Integer.parseInt(getValue("SnmpEventAction"));
	}

	public int getSnmpEventOriginator() {
		return Integer.parseInt(getValue("SnmpEventOriginator"));
	}

	public int getSyslogCapacity() {
		return Integer.parseInt(getValue("SyslogDBCapacity"));
	}

	public int getSyslogPort() {
		return Integer.parseInt(getValue("SyslogPort"));
	}

	public String getVendorServerFilesPath() {
		return getValue("VendorFilesPath");
	}

	/**
	 * Wraps Toolkit in File.separatorChar on both sides and appends it to the vendor files path.
	 */
	public String getToolkitFilesPath() {
		return getVendorServerFilesPath() + File.separatorChar + "Toolkit" + File.separatorChar;
	}

	public boolean isRemoteAccessRecordingEnabled() {
		return Boolean.valueOf(getValue("IsRemoteAccessRecordingEnabled"));
	}

	public String getEmail() {
		return getValue("Email");
	}

	public boolean is_autoActivation() {
		return Boolean.valueOf(getValue("AutoActivation"));
	}

	public boolean is_autoSelfSend() {
		return Boolean.valueOf(getValue("AutoSelfSend"));
	}

	public boolean isToolkitAutoPollingEnabled() {
		return Boolean.valueOf(getValue("ToolkitAutoPollingEnabled"));
	}

	public int getSystemGuardJobPeriodInMin() {
		return Integer.valueOf(getValue("SystemGuardJobPeriodInMin"));
	}

	public int getIdleCommunicationLimitInMin() {
		return Integer.valueOf(getValue("IdleCommunicationLimitInMin"));
	}

	public boolean isEnableFipsCompliance() {
		return Boolean.valueOf(getValue("EnableFipsCompliance"));
	}

	public boolean isEnableSSLUponFipsFailure() {
		return Boolean.valueOf(getValue("EnableSSLUponFipsComplianceFailure"));
	}

	public int getKeySize() {
		return Integer.valueOf(getValue("KeySize"));
	}

	public String getKeyAlgorithm() {
		return getValue("KeyAlgorithm");
	}

	public String getSignatureAlgorithm() {
		return getValue("SignatureAlgorithm");
	}

	/**
	 * Reads the value stored under CertificateValidationPeriodInMonths.
	 */
	public int getCertificateValidationPeriodInYears() {
		return Integer.valueOf(getValue("CertificateValidationPeriodInMonths"));
	}

	public boolean is_EnableResetVSE() {
		return Boolean.valueOf(getValue("EnableResetVSE"));
	}

	public boolean is_online() {
		return Boolean.valueOf(getValue("IsOnline"));
	}

	public boolean is_HbStatus() {
		return Boolean.valueOf(getValue("HeartBeatStatus"));
	}

	public boolean is_ignoreLastUpdate() {
		return Boolean.valueOf(getValue("IgnoreLastUpdate"));
	}

	public boolean isDebugPerl() {
		return Boolean.valueOf(getValue("PerlDebug"));
	}

	public boolean getAutoActivation() {
		return Boolean.valueOf(getValue("AutoActivation"));
	}

	/**
	 * Short.parseShort rejects values outside -32768 to 32767 with NumberFormatException.
	 */
	public short getMaxCommErr() {
		return Short.parseShort(getValue("MaxCommErrForDev"));
	}

	/**
	 * True only for exactly 1; a missing key throws NullPointerException. getUniqueIP and
	 * getUniqueName follow the same rule.
	 */
	public boolean isIgnoreSameEvent() {
		return getValue("IgnoreSameEvent").equals("1");
	}

	public int getNumOfDaysToKeepFinishedTask() {
		return Integer.parseInt(getValue("DaysToKeepFinishedTask"));
	}

	public int getNumOfDaysToKeepOlderRules() {
		return Integer.parseInt(getValue("DaysToKeepOlderRules"));
	}

	public long getUrgePollingInterval() {
		return Long.parseLong(getValue("DynamicIntervalInSec"));
	}

	public long getUrgePollingTimeout() {
		return Long.parseLong(getValue("DynamicTimeoutInMin"));
	}

	public int getDeviceListSenderInterval() {
		return Integer.parseInt(getValue("DeviceListSenderIntervalInHour"));
	}

	public String getDeviceListSenderStartTime() {
		return getValue("DeviceListSenderStartTime");
	}

	/**
	 * Adds a leading dot to an OID longer than five characters that lacks one; for example,
	 * 1.2.3.4.5.6 becomes .1.2.3.4.5.6. Shorter values, null and values that already start with a
	 * dot come back unchanged.
	 */
	public String getNSAEnterpriseOID() {
		String oid = getValue("NSAEnterpriseOID");
		if (oid != null && oid.length() > 5 && !oid.startsWith(".")) {
			oid = "." + oid;
		}
		return oid;
	}
	
	public String getDefaultScreen() {
		return getValue("DefaultScreen");
	}

	public boolean isClearAlarmsDB() {
		return Boolean.valueOf(getValue("ClearDB"));
	}

	public int getCleanDBFrequencyPeriodInMin() {
		return Integer.parseInt(getValue("CleanDBFrequencyPeriodInMin"));
	}
	
	public int getMaxDBRowsPerDelete() {
		return Integer.parseInt(getValue("MaxDBRowsPerDelete"));
	}

	public boolean isClearActiveDB() {
		return Boolean.valueOf(getValue("ClearActiveDB"));
	}

	public String getTelnetShellNameWindows() {
		return getValue("TelnetShellNameWindows");
	}

	public String getTelnetShellNameUnix() {
		return getValue("TelnetShellNameUnix");
	}

	public String getTelnetShellAttributeWindows() {
		return getValue("TelnetShellAttributeWindows");
	}

	public String getTelnetShellAttributeUnix() {
		return getValue("TelnetShellAttributeUnix");
	}

	public int getRemoteAccessViewAppletPort() {
		return Integer.parseInt(getValue("RemoteAccessViewAppletPort"));
	}

	/**
	 * A missing or non-numeric value falls back to 600 seconds with a warning, since
	 * Integer.parseInt reports both as NumberFormatException.
	 */
	public int getMachineInfoTimeoutInSec() {
		int timeout;
		try {
			timeout = Integer.parseInt(getValue("MachineInfoTimeoutInSec"));
		} catch (NumberFormatException e) {
			int defaultValue = 600;
			Logger.WARNING("Default value " + defaultValue + " used for " + "MachineInfoTimeoutInSec");
			timeout = defaultValue;
		}
		return timeout;
	}

	/**
	 * An empty or missing setting gives the default incoming directory under the site data path; a
	 * configured directory gets the file separator appended. getTransferFileOutgoingDir works the
	 * same way.
	 */
	public String getTransferFileIncomingDir() {
		String path = getValue("IncomingDir");
		if (path == null || "".equals(path)) {
			path = SiteManager.getPathForSiteData() + ISiteConstants.c_PTH_TRANSFER_FILE_INCOMING_DIR;
		} else {
			path = path + ISiteConstants.c_FILE_SEPERATOR;
		}
		return path;
	}

	public String getTransferFileOutgoingDir() {
		String path = getValue("OutgoingDir");
		if (path == null || "".equals(path)) {
			path = SiteManager.getPathForSiteData() + ISiteConstants.c_PTH_TRANSFER_FILE_OUTGOING_DIR;
		} else {
			path = path + ISiteConstants.c_FILE_SEPERATOR;
		}
		return path;
	}

	/**
	 * A missing or unparseable value falls back to 307200 KB, which is 300 times 1024, the same
	 * figure that getMaxFileSizeFTPTransfer and getUploadFileMaxSizeInKb compute.
	 */
	public long getTransferFileMaxFileSizeKb() {
		long result;
		try {
			result = Long.parseLong(getValue("MaxFileSizeKb"));

		} catch (NumberFormatException e) {
			Logger.ERROR("Failed to extract maximum allowed file size for Transferred files, default value 307200 Kb will be used: ", e);
			result = 307200;
		}
		return result;
	}

	/**
	 * Falls back to 60 minutes on a missing or unparseable value.
	 */
	public int getTransferFileRegularSendModePeriodInMin() {
		int result;
		try {
			result = Integer.parseInt(getValue("RegularSendModePeriodInMin"));

		} catch (NumberFormatException e) {
			Logger.ERROR("Failed to extract Regular Send Mode Period for Transfer File mechanism, default value 60 min will be used: ", e);
			result = 60;
		}
		return result;
	}

	/**
	 * Falls back to 307200 KB, like the transfer-file limit.
	 */
	public long getFileSharingMaxUploadSizeInKb() {
		long result;
		try {
			result = Long.parseLong(getValue("FileSharingUploadFileMaxSizeInKb"));
		} catch (NumberFormatException e) {
			Logger.ERROR("Failed to extract maximum allowed upload file size in File Sharing, default value 307200 Kb will be used: ", e);
			result = 307200;
		}
		return result;
	}

	public boolean isFileSharingSecured() {
		return Boolean.valueOf(getValue("IsSecured"));
	}

	public String getPublicFilesDir() {
		return getValue("PublicFilesDir");
	}

	public String getPrivateFilesDir() {
		return getValue("PrivateFilesDir");
	}

	public int getPrivateFilesCleanerHoursToKeep() {
		return Integer.parseInt(getValue("KeepPrivateFilesInHour"));
	}

	public int getPrivateFilesCleanerIntervalInHours() {
		return Integer.parseInt(getValue("PrivateFilesCleanerIntervalInHour"));
	}

	public String getPrivateFilesCleanerStartTime() {
		return getValue("PrivateFilesCleanerStartTime");
	}

	/**
	 * Falls back to 1024 MB both when the value won't parse and when it exceeds the upper limit;
	 * for example, 200000 against the default limit of 102400 gives 1024. The limit check throws
	 * into the same catch.
	 */
	public int getRASessionsMaxDBSizeMb() {
		int value;
		try {
			value = Integer.parseInt(getValue("RASessionsDBMaxSizeMb"));
			int upperLimit = getRASessionUpperLimitDBSizeMb();
			if (value > upperLimit) {
				throw new Exception("RA session DB max value: " + value + " greater than maximum allowed: " + upperLimit);
			}
		} catch (Exception e) {
			value = 1024;
			Logger.ERROR("RA session DB maximum value is incorrect, default value will be used. ", e);
		}
		return value;
	}
	
	/**
	 * Upper bound for getRASessionsMaxDBSizeMb, 102400 MB when missing or unparseable.
	 */
	public int getRASessionUpperLimitDBSizeMb() {
		int value;
		try {
			value = Integer.parseInt(getValue("RASessionsDBUpperLimitSizeMb"));
		} catch (Exception e) {
			value = 102400;
			Logger.ERROR("Remote Access recorded session  DB Max Allowed default value is incorrect, default value will be used. ", e);
		}
		return value;
	}
	
	/**
	 * getValue casts the map lookup, so the catch handles a non-String entry under this key.
	 */
	public String getRASessionDBPath() {
		String value = null; 
		try {
			value = getValue("RASessionDBPath");
		} catch (Exception e) {		
			Logger.ERROR("Failed to get Remote Access sessions DB from configuration file.", e);			
		}
		return value;
	}

	public boolean isSupplementarySite() {
		return Boolean.valueOf(getValue("SupplementarySite"));
	}
	
	public boolean isPrintToConsoleRemoteAccessSession() {
		boolean isPrintRA;
		try {
			isPrintRA = Boolean.valueOf(getValue("IsPrintToConsoleRemoteAccessSession"));
		} catch (NumberFormatException nfe) {
			Logger.ERROR("Failed to read Remote Access View Flavor, default value: IsPrintToConsoleRemoteAccessSession - Site Console will be used.");
			isPrintRA = false;
		}
		return isPrintRA;
	}

	/**
	 * Returns the stored Vector itself, not a copy, so changes to it affect the current snapshot;
	 * getHttpConnectorsList does the same.
	 */
	public Vector getSNMPNotificationIps() {
		return (Vector) getObject("DestIPListForSNMPTraps");
	}

	public int getSNMPNotificationPort() {
		return Integer.parseInt(getValue("SNMPPort"));
	}

	public short getSNMPNotificationSeverity() {
		return Short.parseShort(getValue("SNMPSeverity"));
	}

	public int getPeriodicReportUpperLimitDBSizeMbInDisconnectMode() {
		int value;
		try {
			value = Integer.parseInt(getValue("PeriodicReportDBUpperLimitSizeMb"));
		} catch (Exception e) {
			value = c_PERIODIC_REPORT_DEFAULT_DB_MAX_ALLOWED_SIZE_MB;
			Logger.ERROR("Periodic report Max Allowed default value is incorrect, default value will be used. ", e);
		}
		return value;
	}
	
	/**
	 * Same pattern as the RA session limit: 50 MB when DBMaxSizeMb is unparseable or above the
	 * upper limit; for example, 300 against the default upper limit of 200 gives 50.
	 */
	public int getPeriodicReportMaxDBSizeMbInDisconnectMode() {
		int value;
		try {
			value = Integer.parseInt(getValue("DBMaxSizeMb"));
			int upperLimit = getPeriodicReportUpperLimitDBSizeMbInDisconnectMode();
			if (value > upperLimit) {
				throw new Exception("DB max value: " + value + " greater than maximum allowed: " + upperLimit);
			}
		} catch (Exception e) {
			value = c_PERIODIC_REPORT_DEFAULT_DB_MAX_SIZE_MB;
			Logger.ERROR("Periodic report Maximum default value is incorrect, default value will be used. ", e);
		}
		return value;
	}

	public int getDefaultAttachDataForNewReport() {
		return Integer.parseInt(getValue("NewReportDefaultAttachData"));
	}

	public int getDefaultCollectNowForNewReport() {
		return Integer.parseInt(getValue("NewReportDefaultCollectNow"));

	}

	public int getDefaultSeverityForNewReport() {
		return Integer.parseInt(getValue("NewReportDefaultSeverity"));
	}

	public int getSnmpTrapsBufferSize() {
		return Integer.parseInt(getValue("BufferSize"));
	}

	public int getSnmpTrapsIntervalRateTime() {
		return Integer.parseInt(getValue("StormIntervalRateTime"));
	}

	public int getSnmpTrapsRateForSecond() {
		return Integer.parseInt(getValue("StormRateForSecond"));
	}

	public int getSnmpTrapsStormWaitTime() {
		return Integer.parseInt(getValue("StormWaitTime"));
	}

	/**
	 * Starts from the 307200 KB default and keeps it when parsing fails.
	 */
	public int getMaxFileSizeFTPTransfer() {
		int configurationSize = 300 * 1024;
		try {

			configurationSize = Integer.parseInt(getValue("MaxFileSizeTransferInKb"));
		} catch (NumberFormatException nfe) {
			Logger.ERROR("Failed to parse maximal allowed file size property. Set value to " + configurationSize + " " + nfe.toString());
		}
		return configurationSize;
	}

	/**
	 * Keeps 2000 when the value won't parse.
	 */
	public int getMaxRecordsForAlarmMonitorDisplay() {
		int defaultMax = 2000;
		try {

			defaultMax = Integer.parseInt(getValue("MaxRecordsForAlarmMonitorDisplay"));

		} catch (NumberFormatException nfe) {

			Logger.ERROR("Failed to parse maximal allowed Alarm Monitor result set size" + nfe.toString());
		}

		return defaultMax;
	}

	/**
	 * Any number other than 0 or 1 is treated as 1, and unparseable text also leaves 1, so only an
	 * exact 0 returns false; for example, 2 gives true.
	 */
	public boolean getDeviceAddressIpRestricted() {
		int configurationValue = 1;
		try {
			configurationValue = Integer.parseInt(getValue("IsDeviceAddressIPRestricted"));
			configurationValue = configurationValue != 1 && configurationValue != 0 ? 1 : configurationValue;
		} catch (NumberFormatException nfe) {
			Logger.ERROR("Failed to parse Device Address Ip Restricted property. Set value to true. " + nfe.toString());
		}

		return configurationValue == 1;
	}

	public String getDefaultDeviceCharset() {
		return getValue("DefaultDeviceCharset");
	}

	public String getTotalReportTimeout() {
		return getValue("TotalReportTimeOut");
	}

	public int getViolationMessageFormat() {
		return Integer.parseInt(getValue("ViolationMsgFormat"));
	}

	public String get_buildNo() {
		return getValue("BuildNo");
	}

	public String get_releaseName() {
		return getValue("ReleaseName");
	}

	public long get_collectNowTimeOut() {
		return Long.parseLong(getValue("CollectNowTimeOutInMilli"));
	}

	/**
	 * Float.parseFloat throws NullPointerException rather than NumberFormatException when the key
	 * is missing; the other coefficient getters behave the same.
	 */
	public float get_directCorrectingCof() {
		return Float.parseFloat(getValue("HBCD"));
	}

	/**
	 * Returns the first connector in stored order whose SSL is off, or null if every connector
	 * uses SSL. getAnyHTTPSConnector does the reverse.
	 */
	public HTTPConnectorSettings getAnyHTTPConnector() {
		for (HTTPConnectorSettings httpConnectorSettings : getHttpConnectorsList()) {
			if (!httpConnectorSettings.isSSLEnabled()) {
				return httpConnectorSettings;
			}
		}
		return null;
	}

	public HTTPConnectorSettings getAnyHTTPSConnector() {
		for (HTTPConnectorSettings httpConnectorSettings : getHttpConnectorsList()) {
			if (httpConnectorSettings.isSSLEnabled()) {
				return httpConnectorSettings;
			}
		}
		return null;
	}

	public Vector<HTTPConnectorSettings> getHttpConnectorsList() {
		return (Vector<HTTPConnectorSettings>) getObject("HTTPServer");
	}

	public int get_directHBMinimalInterval() {
		return Integer.parseInt(getValue("HBUD"));
	}

	public int get_directInitTimeoutInterval() {
		return Integer.parseInt(getValue("HBID"));
	}

	public int get_directMessageAckTimeout() {
		return Integer.parseInt(getValue("HBAD"));
	}

	public int get_firstRetryNumber() {
		return Integer.parseInt(getValue("First"));
	}

	public float get_httpCorrectingCof() {
		return Float.parseFloat(getValue("HBCH"));
	}

	public float get_tcpCorrectingCof() {
		return Float.parseFloat(getValue("HBCT"));
	}

	public int get_httpHBMinimalInterval() {
		return Integer.parseInt(getValue("HBUH"));
	}

	public int get_tcpHBMinimalInterval() {
		return Integer.parseInt(getValue("HBUT"));
	}

	public int get_httpInitTimeoutInterval() {
		return Integer.parseInt(getValue("HBIH"));
	}
	
	public int get_tcpInitTimeoutInterval() {
		return Integer.parseInt(getValue("HBIT"));
	}

	public int get_httpMessageAckTimeout() {
		return Integer.parseInt(getValue("HBAH"));
	}

	public int get_tcpMessageAckTimeout() {
		return Integer.parseInt(getValue("HBAT"));
	}

	public int get_maxIndexEntityCount() {
		return Integer.parseInt(getValue("MaxIndexEntityCount"));
	}

	public int get_secondRetryNum() {
		return Integer.parseInt(getValue("Second"));
	}

	public long getSendMessageTimeOut() {
		return Long.parseLong(getValue("SendMessageTimeOutInMilli"));
	}

	/**
	 * Converts the stored seconds to milliseconds; for example, 30 gives 30000. The multiplication
	 * is done in long, so large values don't overflow int.
	 */
	public long get_sendRetryIntervalInMilliSec() {
		return (Long.parseLong(getValue("SendRetryIntervalInSec"))) * 1000;
	}

	public long get_getRetryIntervalInMilliSec() {
		return (Long.parseLong(getValue("GetRetryIntervalInSec"))) * 1000;
	}

	public int get_thirdRetryNum() {
		return Integer.parseInt(getValue("Third"));
	}

	public String getCollectorMaxThreadPoolSize() {
		return getValue("CollectorMaxThreadPoolSize");
	}

	public String getTaskMaxThreadPoolSize() {
		return getValue("TaskMaxThreadPoolSize");
	}
	
	public String getCommProxyMaxThreadPoolSize() {
		return getValue("CommProxyMaxThreadPoolSize");
	}

	public String getCompany() {
		return getValue("Company");
	}

	public String getContactEmail() {
		return getValue("Email");
	}

	public short getDebugLevel() {
		return Short.parseShort(getValue("DebugLevel"));
	}

	public String getFirstName() {
		String firstName = getValue("FirstName");
		if ((firstName == null) || (firstName.equals(""))) {
			return c_DEFAULT_NAME_VALUE;
		} else {
			return firstName;
		}
	}

	public String getFriendlyName() {
		return getValue("FriendlyName");
	}

	public String getLastName() {
		String lastName = getValue("LastName");
		if ((lastName == null) || (lastName.equals(""))) {
			return c_DEFAULT_LAST_NAME_VALUE;
		} else {
			return lastName;
		}
	}

	public int getLogFileMaxSize() {
		return Integer.parseInt(getValue("LogFileMaxSize"));
	}

	/**
	 * Starts from 307200 KB and keeps it when parsing fails.
	 */
	public long getUploadFileMaxSizeInKb() {
		long uploadFileSize = 300 * 1024;
		try {
			uploadFileSize = Long.parseLong(getValue("UploadFileMaxSizeInKb"));
		} catch (NumberFormatException nfe) {
			Logger.ERROR("Failed to parse maximum allowed upload file size property. Set value to " + uploadFileSize + " " + nfe.toString());
		}
		return uploadFileSize;
	}

	public boolean getUniqueIP() {
		return getValue("UniqueIP").equals("1");
	}

	public boolean getUniqueName() {
		return getValue("UniqueName").equals("1");
	}

	public int getScriptFileMaxSize() {
		return Integer.parseInt(getValue("ScriptFileMaxSizeKB"));
	}

	public String getMailPassword() {
		return getValue("Password");
	}

	public String getMailServerHost() {
		return getValue("ServerHost");
	}

	public String getMailUser() {
		return getValue("User");
	}

	public int getMaxIdlePageTime() {
		return Integer.parseInt(getValue("MaxIdlePageTime"));
	}

	public long getMaximumCapacity() {
		return Long.parseLong(getValue("MaximumCapacity"));
	}

	public int getMaxItemsToFind() {
		return Integer.parseInt(getValue("MaxItemsToFind"));
	}

	public int getMaxNumberOfReports() {
		return Integer.parseInt(getValue("MaxNumberOfReports"));
	}

	public int getMaxNumberOfDBCollectionFilesPerDevice() {
		return Integer.parseInt(getValue("MaxNumberOfDataCollectionFilesPerDevice"));
	}

	public String getDataCollectionCleanerStartTime() {
		return getValue("DataCollectionCleanerStartTime");
	}

	public int getIntervalToClearDataCollectionFiles() {
		return Integer.parseInt(getValue("IntervalToClearDataCollectionFilesInHour"));
	}

	public String getMiddleName() {
		return getValue("MiddleName");
	}

	public long getNotify() {
		return Long.parseLong(getValue("Notify"));
	}

	/**
	 * Reads a JVM system property, not the settings map. When the property is unset,
	 * parseLong(null) fails, and 0 is returned after logging.
	 */
	public long getLastSendDateOfPeriodicReport() {
		long lastSendDateOfPeriodicReport = 0;
		try {
			lastSendDateOfPeriodicReport = Long.parseLong(System.getProperty("siteServer.general.lastSendDateOfPeriodicReport"));
		} catch (NumberFormatException nfe) {
			Logger.ERROR("failed to parse last last send date of periodic report. ERROR:" + nfe.toString());
		}
		return lastSendDateOfPeriodicReport;
	}

	
	public boolean isOpcKeepSubscription() {
		return Boolean.parseBoolean(getValue("KeepSubscriptions"));
	}

	
	public int getOpcConnMaintenanceJobInterval() {
		return Integer.parseInt(getValue("ConnectionMaintenanceJobIntervalInMin"));
	}
	

	public int getOpcNotificationMaxQueueSize() {
		return Integer.parseInt(getValue("NotificationMaxQueueSize"));
	}
	

	public int getTcpMaxThreadPoolSize() {
		return Integer.parseInt(getValue("TcpMaxThreadPoolSize"));
	}
	

	public String getOpcBasePath() {
		return getValue("BasePath");
	}
	
	public boolean isOpcEnableCertificateRenewal() {
		return Boolean.valueOf(getValue("EnableCertificateRenewal"));
	}
	
	public boolean isOpcAllowUntrustedCertificate() {
		return Boolean.valueOf(getValue("AllowUntrustedCertificate"));
	}

	public boolean isOpcAllowInvalidCertificate() {
		return Boolean.valueOf(getValue("AllowInvalidCertificate"));
	}

	public boolean isOpcAllowUriMismatchCertificate() {
		return Boolean.valueOf(getValue("AllowUriMismatchCertificate"));
	}

	public boolean isOpcAllowSelfSignedCertificate() {
		return Boolean.valueOf(getValue("AllowSelfSignedCertificate"));
	}

	public boolean isOpcAllowNoSignatureCertificate() {
		return Boolean.valueOf(getValue("AllowNoSignatureCertificate"));
	}
	
	public int getOpcNotificationLatencyInterval() {
		return Integer.parseInt(getValue("NotificationLatencyIntervalInSec"));
	}

	public String getReverseRemoteAccessPortRange() {
		return getValue("ReverseRemoteAccessPortRange");
	}

	public String getSisDbURL() {
		return getValue("SisDbURL");
	}
	
	public String getThresholdDbURL() {
		return getValue("ThresholdDbURL");
	}

	/**
	 * Enabled only when the ReverseRemoteAccess Enabled attribute was exactly 1; a missing value
	 * counts as disabled.
	 */
	public boolean isReverseRemoteAccessEnabled(){
		String val = getValue("ReverseRemoteAccessEnabled");
        return val != null && val.equals("1");
	}

	public String getUserAuthMode() {
		return getValue("UserAuthMode");
	}

	public String getVPNServerInternalNetwork() {
		return getValue("VPNServerInternalNetwork");
	}

	/**
	 * Unlike the defaulting getters, the VPN numeric getters log the raw text and rethrow as an
	 * unchecked exception, so an unparseable value stops the caller. The logged text is UNDEFINED
	 * only if the lookup itself failed.
	 */
	public int getVPNServerRouteDelaySec() {
		String paramValue="UNDEFINED";
		try {
			paramValue = getValue("VPNServerRouteDelaySec");
			return Integer.parseInt(paramValue);
		} catch(Exception e) {
			Logger.ERROR("Unparseable value of VPNServerRouteDelaySec:" + paramValue);
			throw new RuntimeException(e);
		}
	}

	public int getVPNServerWaitForUpSec() {
		String paramValue="UNDEFINED";
		try {
			paramValue = getValue("VPNServerWaitForUpSec");
			return Integer.parseInt(paramValue);
		} catch(Exception e) {
			Logger.ERROR("Unparseable value of VPNServerWaitForUpSec:" + paramValue);
			throw new RuntimeException(e);
		}
	}

	public String getVPNServerLocalIP() {
		return getValue("VPNServerLocalIP");
	}

	public int getVPNServerLocalPort() {
		String paramValue="UNDEFINED";
		try {
			paramValue = getValue("VPNServerLocalPort");
			return Integer.parseInt(paramValue);
		} catch(Exception e) {
			Logger.ERROR("Unparseable value of VPNServerLocalPort:" + paramValue);
			throw new RuntimeException(e);
		}
	}

	public String getVPNServerInternalIP() {
		return getValue("VPNServerInternalIP");
	}

	public String getVPNServerManagementIP() {
		return getValue("VPNServerManagementIP");
	}

	/**
	 * Same as the other VPN ports, except that the failure is logged as a warning.
	 */
	public int getVPNServerManagementPort() {
		String paramValue="UNDEFINED";
		try {
			paramValue = getValue("VPNServerManagementPort");
			return Integer.parseInt(paramValue);
		} catch(Exception e) {
			Logger.WARNING("Unparseable value of VPNServerManagementPort:" + paramValue);
			throw new RuntimeException(e);
		}
	}
}
