package com.weltetra.domain.management;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SisDB;
import com.weltetra.common.SiteException;
import com.weltetra.common.scheduler.QuartzSchedulerFacade;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.KeystoreManager;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.NNSecurityManager;
import com.weltetra.common.tool.NetworkInfo;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.SystemMessages;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.alarm.logfilter.AlarmLogFacadeImpl;
import com.weltetra.domain.collection.collector.TriggerOPC;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.collection.execution.ActiveCollectionDB;
import com.weltetra.domain.collection.execution.ActiveCollectionDBFactory;
import com.weltetra.domain.collection.execution.ExecuteActivatedCPs;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.filedistribution.filesharing.FileSharingFacadeFactory;
import com.weltetra.domain.management.policy.PolicyManagement;
import com.weltetra.domain.management.policy.PolicyManagementDB;
import com.weltetra.domain.productline.ProductLineFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.report.PeriodicReportFactory;
import com.weltetra.domain.report.ProblemReportHandler;
import com.weltetra.domain.report.ReportIndex;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.domain.task.TransferFileManager;
import com.weltetra.logger.Logger;
import com.weltetra.logger.MessageMngr;
import com.weltetra.protocol.opc.ClientFactory;
import com.weltetra.protocol.opc.ServerAuthenticationCriteria;
import com.weltetra.system.SystemInfoFactory;
import com.weltetra.watchdog.WatchDogWriter;

import java.io.File;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import zenmeren.HTTPConnectorSettings;
import zenmeren.InitializeStatus;
import zenmeren.TemplateRef;

public class GeneralFactory extends Thread {

	static final String c_REMOTE_SERVERS_IMPORT_FILE_NAME = "RemoteServers.xml";
	private static final String SCRIPT_FILE_NAME = "ScriptPrint.log";

	private static final String c_SYSTEM_INFO_FILE_PATH;

	// allowed java version range [min, max); versions are compared as strings
	private static final String C_JAVA_VERSION_MIN_REQUIREMENT = "1.6";
	private static final String C_JAVA_VERSION_MAX_ALLOWED = "99";
	private static final String C_JAVA_VERSION_MIN_REQUIREMENT_SCO = "1.3";
	private static final String C_JAVA_VERSION_MAX_ALLOWED_SCO = "1.4";

	private static final String c_NEW_LINE;

	private InitializeStatus _initStatus;

	private long _startedTime;

	private ArrayList _alarmStack = null;

	static {
		StringBuilder sb = new StringBuilder();
		// The factory call runs before the static path lookup. Its result is not kept.
		SiteManagerFactory.getSiteManager();
		c_SYSTEM_INFO_FILE_PATH = sb.append(SiteManager.getPathForConfiguration())
		        .append("SystemInfo.dat").toString();

		c_NEW_LINE = System.getProperty("line.separator");
	}

	public GeneralFactory() {
		super("GeneralFactory");
		_startedTime = System.currentTimeMillis();
		_initStatus = InitializeStatus.getInstance();
		// The waiting flag stays set from construction until run finishes the startup sequence.
		_initStatus.setIsWaiting(true);
	}

	@Override
	public void run() {
		// The waiting flag is cleared before a possible exit, whether or not startup succeeded.
		boolean rez = generalFactory();
		_initStatus.setIsWaiting(false);
		// A failed startup ends the process with exit status 0. On success a system alarm reports
		// the OS name and Java version.
		if (!rez)
			System.exit(0);
		else {
			HashMap alarmParams = new HashMap(3);
			alarmParams.put("$oper_sys", System
			        .getProperty("os.name"));
			alarmParams.put("$java_version", System
			        .getProperty("java.version"));
			CorrelationHandler.getInstance().handleSystemAlarm(
			        2097166, true, alarmParams);
		}
	}

	/**
	 * builds the log file header and puts the right value in the right place
	 * 
	 */
	private String buildLogHeader() {
		// {0} appears twice, once formatted as a date and once as a time, so the same Date fills
		// both. A literal single quote added here would need doubling for MessageFormat.
		String fileHeader = "*********************  Log File Created at {0,date,short }   {0,time,medium}   *********************"
		        + c_NEW_LINE
		        + "Java Runtime Environment version: {1}"
		        + c_NEW_LINE
		        + "Java installation directory: {2}"
		        + c_NEW_LINE
		        + "Operating System: {3}"
		        + c_NEW_LINE
		        + "Operating System Charset: {4}"
		        + c_NEW_LINE
		        + "Default Device Charset: {5}"
		        + c_NEW_LINE
		        + "VSE ID: {6} Build: {7}"
		        + c_NEW_LINE
		        + "***************************************************************************************"
		        + c_NEW_LINE;

		MessageFormat headerFormatter = new MessageFormat(fileHeader);
		return headerFormatter.format(getMessageParameters());
	}

	/**
	 * this function simply builds an array with the data that will be placed in
	 * the log file header
	 * 
	 */
	private Object[] getMessageParameters() {

		String javaVersion = System.getProperty("java.version");
		String installationDir = System.getProperty("java.home");
		String os = System.getProperty("os.name") + " "
		        + System.getProperty("os.arch");

		String osCharset = Charset.defaultCharset().name();
		String defaultDeviceCharset = ConfigurationParameters
		        .getInstance().getDefaultDeviceCharset();

		String vseId = ConfigurationParameters.getInstance().getSiteID();
		String vseBuild = ConfigurationParameters.getInstance().get_buildNo();

		// The timestamp comes from DateParser's calendar, so it depends on DateParser.initialize
		// having run.
		Date date = DateParser.getCalendar().getTime();

		return new Object[] {
		        date, javaVersion, installationDir, os, osCharset,
		        defaultDeviceCharset, vseId, vseBuild
		};
	}

	/**
	 * 
	 * @return true if all objects that were crated sucessfuly
	 */
	protected boolean majorFactory() {
		try {
			ConfigurationParameters configurationParameters = ConfigurationParameters
			        .getInstance();

			configurationParameters.loadConfigurationParams();
			SiteManager manager = SiteManagerFactory.getSiteManager();

			// initialize the Date Parser static class.
			DateParser.initialize(configurationParameters.getPerlPath(),
			        manager.getTimeZoneProperties());

			// mark in the watch dog that startup is in progress
			WatchDogWriter watchDogWriter = WatchDogWriter.getInstance();

			Properties properties = new Properties();
			properties.setProperty("StartUpIsInProgress", "1");
			properties.setProperty("StartUpInitialTime", watchDogWriter
			        .getCurrentTime());

			watchDogWriter.setSiteParameter(properties);

			// if we want to undo the checking for invalidity of the site
			// settings .xml file set the parameter to "false"
			boolean checkConfValidity = new Boolean(System.getProperty(
			        "siteServer.confValidity", "true")).booleanValue();
			// check for validity before the site settings are loaded
			if (checkConfValidity) {
				// The validity check runs before loadFromFile, on the files as they are on disk.
				_alarmStack = checkValidityOfXMLFile();
			}

			// load the site settings from file
			manager.loadFromFile();

			// The same Properties object is written again, so it still carries StartUpIsInProgress
			// and StartUpInitialTime along with the site values.
			properties.setProperty("SiteID", configurationParameters
			        .getSiteID());

			HTTPConnectorSettings connectorSettings = configurationParameters
			        .getAnyHTTPConnector();
			// If no HTTP connector exists, the HTTPS one is used. If neither exists, getPort
			// throws and the catch below returns false.
			if (connectorSettings == null) {
				connectorSettings = configurationParameters
				        .getAnyHTTPSConnector();
			}
			properties.setProperty("SitePort", Integer
			        .toString(connectorSettings.getPort()));

			properties.setProperty("SiteIsSSL", Boolean
			        .toString(connectorSettings.isSSLEnabled()));
			watchDogWriter.setSiteParameter(properties);

			// initialize log file(s)
			MessageMngr mn = MessageMngr.getInstance();
			// buildLogHeader is called here, after DateParser.initialize and
			// loadConfigurationParams, because it reads both.
			mn.initLogFiles(SiteManager.getSitePath()
			        + ISiteConstants.c_PTH_LOG, manager.getPathForPerlDebug(),
			        "site.log", SCRIPT_FILE_NAME,
			        configurationParameters.getLogFileMaxSize(),
			        configurationParameters.getScriptFileMaxSize(),
			        configurationParameters.getDebugLevel(),
			        buildLogHeader());

			// read message definitions in order to get messages according to
			// alarms system IDs
			SystemMessages.initDB(SiteManager.getPathForConfiguration());

			// set MAC address and host name
			String macAddress = NetworkInfo.getMacAddress();
			// Both properties are always set; the placeholder text is used when the lookup returns
			// null.
			if (macAddress != null)
				System.setProperty("weltetra.MAC", macAddress);
			else
				System.setProperty("weltetra.MAC", "UNKNOWN MAC");

			String hostname = NetworkInfo.getHostName();
			if (hostname != null)
				System.setProperty("weltetra.hostname", hostname);
			else
				System.setProperty("weltetra.hostname", "UNKNOWN HOSTNAME");

			SiteManagerFactory.getSiteManager().handleLicenseFile();

			// write to the VSE Monitor
			_initStatus.setStatus(new Message(true,
			        IMessageConstants.c_INSTALL_MSG_STARTING_SITE, new Object[0]).getText());
			return true;
		}
		catch (SiteException sx) {
			// the log file may not be initialized yet, so the messages are
			// written to the standard output
			Message message = new Message(false, sx.get_errorMsgID(), sx.get_msgParams());
			System.out.println(message.getText() + sx.getMessage());
			sx.printStackTrace(System.out);
			return false;
		} catch (Exception ex) {
			System.out.println("Main::majorFactory() --> failed to initialize.");
			ex.printStackTrace(System.out);
			return false;
		}
	}

	private boolean generalFactory() {
		try {
			// The percentage increments in this method add up to 98 over a full run. Changing one
			// step's share changes the total.
			_initStatus.incrementPercentage(11);

			_initStatus.setStatus(new Message(true,
			        IMessageConstants.c_INSTALL_MSG_CHECKING_CONF, new Object[0]).getText());

			// (1) get instanse of the Singalton class
			SiteManager manager = SiteManagerFactory.getSiteManager();
			ConfigurationParameters configurationParameters = ConfigurationParameters
			        .getInstance();
			Logger.LOG("The Site Manager was created.");

			// initialize the SmartString class
			SmartString.initialize();


			_initStatus.incrementPercentage(3);

			manager.createLogsDir();

			AlarmLogFacadeImpl.getInstance();

			_initStatus.setStatus(new Message(true,
			        IMessageConstants.c_INSTALL_MSG_INIT_DB, new Object[0]).getText());
			// (2) Create Database
			_initStatus.incrementPercentage(4);


			// Create/ Clear SisDB database
			boolean isSystemAlarmDBInitialized = manageInitializationOfAlarmsDB(configurationParameters.isClearAlarmsDB());
			// The alarms DB is set up before checkJavaVersion, whose failure path raises a system
			// alarm.
			if (!isSystemAlarmDBInitialized) return false; // no database to work with


			// (3) check java version
			if (!checkJavaVersion())
				return false;

			//  (3-a) initialize KeyStore
			KeystoreManager.init(
					configurationParameters.getSiteID(),
					configurationParameters.getSignatureAlgorithm(),
					configurationParameters.getKeyAlgorithm(),
					configurationParameters.getKeySize(),
					configurationParameters.getCertificateValidationPeriodInYears()
			);
			//  (3-b) initialize NNSecurityManager
			NNSecurityManager.init( configurationParameters.getFipsPath(),
			                        SiteManager.getPathForConfiguration(),
			                        configurationParameters.isEnableFipsCompliance(),
			                        configurationParameters.isEnableSSLUponFipsFailure());

			_initStatus.setStatus(new Message(true,
			        IMessageConstants.c_INSTALL_MSG_ACQUIRING_SYS_INFO, new Object[0]).getText());
			_initStatus.incrementPercentage(5);

			// (4) collect system info
			SystemInfoFactory.getSystemInfo();
			_initStatus.incrementPercentage(6);

			// Create Quartz Facade
			String quartzPropertiesFile = SiteManager.getPathForSiteData() + ISiteConstants.c_PTH_CONFIGURATION
					+ "quartz.properties";
			QuartzSchedulerFacade.createSchedulerFacade(quartzPropertiesFile);

			SystemGuard.getInstance().init();

			// Create Security Policy Module
			new PolicyManagement();


			// (4) Create Remoting module.
			_initStatus.setStatus(new Message(true,
			        IMessageConstants.c_INSTALL_MSG_INIT_COMM, new Object[0]).getText());

			RemoteServerFacade rs = RemoteServerFacadeFactory.createRemoteServers();
			// activate only if the site is set as ONLINE
			if (ConfigurationParameters.getInstance().is_online()) {
				rs.activate();
			}

			Logger.LOG("Remoting Module was created");
			_initStatus.incrementPercentage(11);

			// (5) Create Product Lines DB.
			ProductLineFacade.create();
			Logger.LOG("The Product Lines DB was created.");

			// create Devices DB
			DeviceFacadeFactory.getDeviceFacade(); // create factory of facades
			Logger.LOG("The Devices DB was created");
			_initStatus.incrementPercentage(4);

			// Create data collection database
			DataCollectionDBFactory.createDataCollectionDB();
			Logger.LOG("The Data Collection was created");
			// Clear/ set Problem Report Sequence
			new ProblemReportHandler();
			ReportIndex.initializeReportIDCounter();
			Logger.LOG("The Problem Report was created");

			PeriodicReportFactory.createPeriodicReport();


			_initStatus.setStatus(new Message(true,
			        IMessageConstants.c_INSTALL_MSG_EXCEUTING_CPS, new Object[0]).getText());
			_initStatus.incrementPercentage(9);

			// (6) init OPC
			ClientFactory.init( configurationParameters.getOpcBasePath(),
			                    "VSE" + ConfigurationParameters.getInstance().getSiteID(),
			                    configurationParameters.isOpcEnableCertificateRenewal(),
			                    configurationParameters.isOpcKeepSubscription(),
			                    new ServerAuthenticationCriteria(
			                            configurationParameters.isOpcAllowUntrustedCertificate(),
			                            configurationParameters.isOpcAllowSelfSignedCertificate(),
			                            configurationParameters.isOpcAllowInvalidCertificate(),
			                            configurationParameters.isOpcAllowUriMismatchCertificate(),
			                            configurationParameters.isOpcAllowNoSignatureCertificate()),
			                    configurationParameters.getOpcConnMaintenanceJobInterval(),
			                    configurationParameters.getTcpMaxThreadPoolSize());

			TriggerOPC.init(configurationParameters.getOpcNotificationMaxQueueSize(),
			                configurationParameters.getOpcNotificationLatencyInterval());
			// (7) if clearActiveDB is set, clear the active DB and execute the
			// CPs on default activation; otherwise execute the CPs in the
			// active DB
			ActiveCollectionDB activeCPDB = ActiveCollectionDBFactory
			        .createActiveCollectionDB();
			Logger
			        .LOG("Starting to execute all collection profiles in the active DB");
			// With clearActiveDB set, the active DB is removed and default activation runs in this
			// thread. Otherwise the stored profiles run in a separate ExecuteActivatedCPs thread
			// and startup continues.
			if (configurationParameters.isClearActiveDB()) {
				activeCPDB.removeDatabase();
				DeviceFacadeFactory.getDeviceFacade()
				        .executeCollectionProfileForDefaultActivationForAllDevices(
				                "SiteServer",
				                "Local");
			} else
				new ExecuteActivatedCPs(activeCPDB.getPath()).start();

			_initStatus.setStatus(new Message(true,
			        IMessageConstants.c_INSTALL_MSG_CHECKING_COMM, new Object[0]).getText());
			_initStatus.incrementPercentage(13);
			// Create the task manager
			TaskManager.getInstance();
			// try to create Product Lines by importing them from the install
			// dir
			Collection importedPLNames = importProductLines();
			// try to load the devices that should be added during the setup
			// program, must be after product lines loading
			createDevicesAfterInstall();

			// importedPLNames holds full paths, as built by the name-collecting helpers, so
			// deleteFile receives the complete path.
			if (manager.isLiteVSE()) {
				// files should be deleted after commands are imported
				Iterator it = importedPLNames.iterator();
				while (it.hasNext()) {
					String name = (String)it.next();
					HandleFiles.deleteFile(name);
				}
			}

			_initStatus.incrementPercentage(13);

			FileSharingFacadeFactory.getFileSharingFacade();
			_initStatus.incrementPercentage(4);

			// Alarms found during the XML validity check are held and raised only here, near the
			// end of startup. _alarmStack stays null when the check is disabled.
			if (_alarmStack != null) launchCollectedAlarms(_alarmStack);

			_initStatus.incrementPercentage(15);

			WatchDogWriter watchDogWriter = WatchDogWriter.getInstance();
			Properties properties = new Properties();
			// A fresh Properties object is used, so only StartUpIsInProgress is written, switched
			// back to "0".
			properties.setProperty("StartUpIsInProgress", "0");
			watchDogWriter.setSiteParameter(properties);

			TransferFileManager.getInstance().activate();

			detectUpgradeAndSendRegInfo();
			
			return true;

		}
		catch (SiteException sx) {
			String errMsgId = sx.get_errorMsgID();
			if (errMsgId == "124"
	                || errMsgId == "125")
			CorrelationHandler.getInstance().handleSystemAlarm(
			        2097190, true,
			        new HashMap(0));

			Object[] msgParams = sx.get_msgParams();
			// A null parameter array is replaced by a one-element array of null so the second
			// ERROR call always gets an array.
			if (msgParams == null) msgParams = new Object[1];
			Logger.ERROR("Failed to initialize ", sx);
			Logger.ERROR(sx.get_errorMsgID(), msgParams);
			return false;
		}
		catch (Throwable ex) {
			Logger.ERROR("Failed to initialize.", ex);
			return false;
		}
	}

	/**
	 *
	 * @param isClearDBNeeded force clear DB
	 * @return true if database exists and alive
	 */
	private boolean manageInitializationOfAlarmsDB(boolean isClearDBNeeded){

		// The DB is cleared only on request, and the config is reverted when the DB is missing. If
		// no instance is obtained, it clears, reverts and retries exactly once. A second null
		// returns false.
		if (isClearDBNeeded) {
			SisDB.clearDB();
			Logger.SYSTEM("SisDB was cleared as isClearDBNeeded=true");
		}

		if (!SisDB.isExist()){
			SisDB.revertConfig();
			Logger.SYSTEM("SisDB was reverted. isClearDBNeeded=" + isClearDBNeeded);
		}

		SisDB db = SisDB.getInstance();

		if (db == null){
			Logger.SYSTEM("SisDB connection failed. Attempting to survive. isClearDBNeeded=" + isClearDBNeeded);
			SisDB.clearDB();
			Logger.SYSTEM("SisDB cleared. isClearDBNeeded=" + isClearDBNeeded);
			SisDB.revertConfig();
			Logger.SYSTEM("SisDB reverted. isClearDBNeeded=" + isClearDBNeeded);

			db = SisDB.getInstance();
			if (db == null){
				Logger.SYSTEM("SisDB connection failed after clear. Giving up.");
				return false;
			}
		}

		Logger.SYSTEM("SisDB connection succeeded.");
		return true;
	}

	/**
	 * this method try to create Product Lines during the installation by
	 * importing PL files from the install dir
	 *
	 * @return a Collection that contains the paths of the imported files
	 */

	private Collection importProductLines() {

		_initStatus.setStatus(new Message(true,
		        IMessageConstants.c_INSTALL_MSG_IMPORTING_PLS, new Object[0]).getText());

		Collection PLsNameList = null;

		if (SiteManagerFactory.getSiteManager().isLiteVSE()) {
			PLsNameList = getPLFileNamesForLightImport();
		}
		else {
			PLsNameList = getPLsFileNamesForImport();
		}

		importDataConfiguration(PLsNameList);

		return PLsNameList;
	}

	/**
	 * get the paths of all PL*.nnz files from the install dir
	 *
	 * @return a Collection that contains the paths of the PL nnz files
	 */
	private Collection getPLsFileNamesForImport() {
		// The map is keyed by bare file name, and values() comes back in no defined order, so the
		// product lines are imported in an unspecified sequence.
		HashMap list = new HashMap();
		SiteManager manager = SiteManagerFactory.getSiteManager();
		getPLsFileNamesForImport(list, manager.getPathForInstall());
		return list.values();
	}

	/**
	 * get the path of the first LitePL_VSE*.nnz file from the install dir
	 *
	 * @return a Collection that contains the path of the light product line
	 *         nnz file, if found
	 */
	private Collection getPLFileNamesForLightImport() {
		HashMap list = new HashMap();
		SiteManager manager = SiteManagerFactory.getSiteManager();
		getPLFileNameForLightImport(list, manager.getPathForInstall());
		return list.values();
	}

	/**
	 * fill a HashMap with the PL*.nnz files of the given dir, keyed by file
	 * name with the full path as value
	 *
	 * @param list
	 *            a HashMap to fill
	 * @param path
	 *            a string that contains the path to the dir
	 */
	private void getPLsFileNamesForImport(HashMap list, String path) {
		// The directory path is concatenated with the file name without a separator, so the path
		// must already end with one, e.g. "inst/" + "PL_a.nnz". The prefix and extension matches
		// are case-sensitive.
		final String prefix = "PL";
		final String ext = ".nnz";

		File file = new File(path);
		String[] fileList = file.list();

		// File.list returns null when the path is not a readable directory; then nothing is added.
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++)
				if (fileList[i].startsWith(prefix) && fileList[i].endsWith(ext))
					list.put(fileList[i], path + fileList[i]);
		}
	}

	private void getPLFileNameForLightImport(HashMap list, String path) {
		final String prefix = "LitePL_VSE";
		final String ext = ".nnz";

		File file = new File(path);
		String[] fileList = file.list();

		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++)
				if (fileList[i].startsWith(prefix) && fileList[i].endsWith(ext)) {
					list.put(fileList[i], path + fileList[i]);
					// The method stops at the first match in File.list order, which is not sorted,
					// so with several LitePL_VSE files the chosen one is not fixed.
					return;
				}
		}
	}

	/**
	 * @return the full path of devices.xml in the install dir, or null if it
	 *         doesn't exist
	 */
	private String getInstallDevicesFilePath() {
		String fileName = "devices.xml";
		String fileFullPath = null;
		SiteManager manager = SiteManagerFactory.getSiteManager();

		// As with the product line files, the install path must end with a separator.
		File file = new File(manager.getPathForInstall()
		        + fileName);
		if (file.exists()) {
			fileFullPath = manager.getPathForInstall()
			        + fileName;
		}
		return fileFullPath;
	}

	/**
	 * import all devices that exist in the devices.xml file of the install
	 * dir
	 */
	private void createDevicesAfterInstall() {
		String importDevicesDBName = getInstallDevicesFilePath();
		if (importDevicesDBName != null) {
			File file = new File(importDevicesDBName);
			Logger.SYSTEM("Trying to import " + file.getName());
			try {
				DeviceFacadeFactory.getDeviceFacade().importDevices(file);
			} catch (Exception e) {
				Logger.ERROR("Failed to import devices from file ", e);
			}

			// The file is renamed even when the import above failed, so a failed devices.xml is
			// not retried on the next start. The new name is "devices_<millis>.xml" in the same
			// directory.
			String newFullFileName = file.getParent() + File.separator
			        + "devices_" + System.currentTimeMillis() + ".xml";
			// rename the imported file in order not to import it next time on
			// restart
			HandleFiles.renameFile(file, newFullFileName);
			Logger.SYSTEM("devices.xml file was renamed to "
			        + newFullFileName);
		}
	}

	/**
	 * try to create the product lines by importing them from the given files
	 *
	 * @param fileList
	 *            a Collection that contains the paths of the files to import
	 */
	private void importDataConfiguration(Collection fileList) {

		// A single try wraps the whole loop, so an exception on one file skips every file after
		// it. Files before it stay imported.
		try {
			TemplateRef templateRef = new TemplateRef();
			Iterator i = fileList.iterator();
			while (i.hasNext()) {

				String fileName = (String)i.next();

				TempFile request = new TempFile(fileName);

				Logger.SYSTEM("Trying to import PL from file " + fileName);
				Message singleImportMessage = templateRef.importProductLineVendorIndependent(request);
				Logger.LOG(singleImportMessage.getText());
			}
		} catch (Exception e) {
			Logger.ERROR(
			        "Failed to import Product Lines during the installation", e);
		}

	}

	/**
	 * Check if current active java version is greater or equals to the
	 * minimal version and lower than the maximal version.<br>
	 * Rule is:<br>
	 * - 1.5 < 1.6<br>
	 * - 1.6 = 1.6<br>
	 * - 1.7 > 1.6<br>
	 * - 1.7 = 1.7<br>
	 *
	 * @param currentVer
	 *            the current active java version number from: <br>
	 *            <code>System.getProperty("java.version")</code>
	 * @param minVer
	 *            minimal required java version
	 * @param maxVer
	 *            lowest java version that is not allowed
	 * @return true if minVer <= currentVer < maxVer
	 */
	private static boolean isMinJavaRequirement(String currentVer,
			String minVer, String maxVer) {
		boolean rc = false;

		// The comparison is lexicographic on the raw strings, not numeric. "1.6.0_45", "1.8.0_20"
		// and "17.0.15" pass against "1.6" and "99". "1.10" sorts before "1.6", so it fails.
		if ((currentVer.compareTo(minVer) >= 0)
		        && (currentVer.compareTo(maxVer) < 0)) rc = true;
		return rc;
	}

	/**
	 * This method checks the version of the Java against the supported range.
	 * For all systems the version must be 1.6 <= V < 99 in string order (Java 17 passes).<br>
	 * <p>
	 * On UnixWare the version must be 1.3 <= V < 1.4.
	 * </p>
	 *
	 * @return 	boolean - true when java version is supported
	 * 			false - when java version is NOT supported
	 */
	private boolean checkJavaVersion() {
		boolean minRequirement=false;
		String javaVersion=System.getProperty("java.version");
		String osName=System.getProperty("os.name");

		HashMap alarmParams = new HashMap(1);
		alarmParams.put("$java_version", javaVersion);
		// The OS name match is exact and case-sensitive. Only "UnixWare" gets the 1.3 to 1.4
		// range.
		if (osName.equals("UnixWare")) {
			minRequirement = isMinJavaRequirement(javaVersion,
			        C_JAVA_VERSION_MIN_REQUIREMENT_SCO,
			        C_JAVA_VERSION_MAX_ALLOWED_SCO);
		} else
			minRequirement = isMinJavaRequirement(javaVersion,
			        C_JAVA_VERSION_MIN_REQUIREMENT,
			        C_JAVA_VERSION_MAX_ALLOWED);
		if (!minRequirement) {
			CorrelationHandler.getInstance().handleSystemAlarm(
			        2097191, true,
			        alarmParams);
			Logger
			        .ERROR("The Site Server has detected an incompatible JRE version "
			                + javaVersion);
		}
		return minRequirement;
	}

	private ArrayList checkValidityOfXMLFile() {
		// Only two files are checked, so at most two alarms are queued.
		ArrayList alarmsStack = new ArrayList(6);
		String corruptedFileName=ConfigurationParameters.checkValidityOfXMLFile();
		prepareAlarms(alarmsStack, corruptedFileName, "Configuration Parameters", true);
		corruptedFileName=PolicyManagementDB.checkValidityOfXMLFile();
		prepareAlarms(alarmsStack, corruptedFileName, "Security Policy definition", false);
		return alarmsStack;
	}

	private void prepareAlarms(ArrayList alarmsStack, String corruptedFileName, String fileType, boolean hasDefault){
		// An empty name means the file passed the check and no alarm is queued.
		if (corruptedFileName.length()>0){
			// Each entry is a two-element list, [Integer alarm id, HashMap params].
			// launchCollectedAlarms reads it by position, so keep that order.
			ArrayList list = new ArrayList(2);
			HashMap alarmParams = new HashMap(3);
			// A name ending in ".bck" means the check fell back to a backup. The suffix is
			// stripped for the alarm, so "x.xml.bck" is reported as "x.xml".
			int pos=corruptedFileName.lastIndexOf(".bck");
			if (pos>=0) corruptedFileName = corruptedFileName.substring(0,pos);
			alarmParams.put("$file_name", corruptedFileName);
			alarmParams.put("$file_type", fileType);
			// The alarm is chosen as follows: no ".bck" gives 2097205; ".bck" with a default gives
			// 2097206; ".bck" without a default gives 2097207.
			if (pos<0) list.add(new Integer(2097205));
			else if (hasDefault) list.add(new Integer(2097206));
			else list.add(new Integer(2097207));
			list.add(alarmParams);
			alarmsStack.add(list);
		}
	}

	private void launchCollectedAlarms(ArrayList alarmsStack){
		CorrelationHandler corrHandler = CorrelationHandler.getInstance();
		Iterator iter = alarmsStack.iterator();
		while (iter.hasNext()){
			ArrayList alarm=(ArrayList)iter.next();
			Integer alarmID=(Integer)alarm.get(0);
			corrHandler.handleSystemAlarm(alarmID, true, (HashMap)alarm.get(1));
		}
	}
	
	private void detectUpgradeAndSendRegInfo() {
		// check if upgrade got installed
		String newBuildNoStr = ConfigurationParameters.getInstance().get_buildNo();
		String oldBuildNoStr = System.getProperty("siteServer.general.lastBuildNo");
	
		// When the property is unset, equals(null) is false, so registration is sent and the build
		// number stored. A run with no recorded build behaves like an upgrade.
		if(!newBuildNoStr.equals(oldBuildNoStr)) {
			
			// send the registration settings with the updated values
			SiteManagerFactory.getSiteManager().sendRegistrationSettings();
			
			//save new version in dynamic parameters:
			SiteManagerFactory.getSiteManager().storeGeneralDynamicParams();
		}
	
	}

}
