package com.weltetra.domain.management;

import com.weltetra.common.ISiteConstants;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.NetworkInfo;
import com.weltetra.common.tool.SystemMessages;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.task.vpn.VPNMode;
import com.weltetra.logger.MessageMngr;
import com.weltetra.test.ChildJvm;
import com.weltetra.watchdog.WatchDogWriter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

import zenmeren.HTTPConnectorSettings;
import zenmeren.InitializeStatus;
import zenmeren.Server;

/**
 * Starts the Site Server behind the licence check, for tests and tries: the same steps as
 * Main, GeneralFactory.majorFactory and GeneralFactory.run/generalFactory, except the licence
 * step. In its place no licence is read or parsed: SiteManager's fields are set as a passed
 * SiteManager.handleLicense leaves them for a licence with the add-ons P1 M1 T1 F1 E1 and no V:
 * _proActive, _managementAddOns, _reverseRAEnabled, _fileTransferEnabled and fileSharingEnabled 1,
 * vpnMode NONE; the other licence values keep their defaults. What reads License/license.dat itself
 * (the bridge login password, the registration's LicenseProperties) stays refused.
 * The site folder is the working directory. The HTTP connector is put on a free (or the given)
 * 127.0.0.1 port first.
 *
 * Try: cp -r site target/run && cd target/run && java -cp ... com.weltetra.domain.management.TestLauncher [port]
 */
public final class TestLauncher {

	private static int port = -1;
	private static Throwable failure;
	private static Throwable startUpFailure;

	private TestLauncher() {
	}

	/**
	 * Starts the server once per JVM on a free 127.0.0.1 port; returns that port when start-up is done.
	 * A failed generalFactory (e.g. a part still out of the build) leaves the HTTP server up: see startUpFailure().
	 */
	public static synchronized int ensureStarted() {
		if (port < 0 && failure == null) {
			try {
				start(ChildJvm.freePort());
			} catch (Throwable t) {
				failure = t;
			}
		}
		if (failure != null)
			throw new IllegalStateException("The Site Server did not start (see log/site.log and SiteOutput.dat)", failure);
		return port;
	}

	private static void start(int httpPort) throws Throwable {
		setPort(httpPort);
		// Main
		System.setProperty("ssh.request.domain", "vendor.example");
		GeneralFactory gf = new GeneralFactory();
		majorFactoryWithoutLicence(gf);
		Server server = Server.getInstance();
		server.init();
		// gf.start(): run() without its System.exit(0); a failed generalFactory is kept in startUpFailure
		Method generalFactory = GeneralFactory.class.getDeclaredMethod("generalFactory");
		generalFactory.setAccessible(true);
		final boolean[] ok = new boolean[1];
		Thread t = new Thread("GeneralFactory") {
			public void run() {
				try {
					ok[0] = (Boolean) generalFactory.invoke(gf);
				} catch (Exception e) {
					startUpFailure = e;
				}
				InitializeStatus.getInstance().setIsWaiting(false);
				if (ok[0]) {
					HashMap alarmParams = new HashMap(3);
					alarmParams.put("$oper_sys", System.getProperty("os.name"));
					alarmParams.put("$java_version", System.getProperty("java.version"));
					CorrelationHandler.getInstance().handleSystemAlarm(2097166, true, alarmParams);
				}
			}
		};
		t.start();
		new ShutdownService().addShutdownHookToTheSystem();
		server.start();
		t.join(180000L);
		if (!ok[0])
			startUpFailure = new IllegalStateException("generalFactory failed or timed out (see log/site.log)", startUpFailure);
		port = httpPort;
	}

	/** null when generalFactory completed; else why it did not. */
	public static Throwable startUpFailure() {
		return startUpFailure;
	}

	/** GeneralFactory.majorFactory with the licensed values set in place of SiteManager.handleLicenseFile. */
	private static void majorFactoryWithoutLicence(GeneralFactory gf) throws Exception {
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		configurationParameters.loadConfigurationParams();
		SiteManager manager = SiteManagerFactory.getSiteManager();
		DateParser.initialize(configurationParameters.getPerlPath(), manager.getTimeZoneProperties());
		WatchDogWriter watchDogWriter = WatchDogWriter.getInstance();
		Properties properties = new Properties();
		properties.setProperty("StartUpIsInProgress", "1");
		properties.setProperty("StartUpInitialTime", watchDogWriter.getCurrentTime());
		watchDogWriter.setSiteParameter(properties);
		if (Boolean.parseBoolean(System.getProperty("siteServer.confValidity", "true"))) {
			Field alarmStack = GeneralFactory.class.getDeclaredField("_alarmStack");
			alarmStack.setAccessible(true);
			alarmStack.set(gf, call(gf, "checkValidityOfXMLFile"));
		}
		manager.loadFromFile();
		properties.setProperty("SiteID", configurationParameters.getSiteID());
		HTTPConnectorSettings connectorSettings = configurationParameters.getAnyHTTPConnector();
		if (connectorSettings == null)
			connectorSettings = configurationParameters.getAnyHTTPSConnector();
		properties.setProperty("SitePort", Integer.toString(connectorSettings.getPort()));
		properties.setProperty("SiteIsSSL", Boolean.toString(connectorSettings.isSSLEnabled()));
		watchDogWriter.setSiteParameter(properties);
		MessageMngr.getInstance().initLogFiles(SiteManager.getSitePath() + ISiteConstants.c_PTH_LOG,
		        manager.getPathForPerlDebug(), "site.log", "ScriptPrint.log",
		        configurationParameters.getLogFileMaxSize(), configurationParameters.getScriptFileMaxSize(),
		        configurationParameters.getDebugLevel(), (String) call(gf, "buildLogHeader"));
		SystemMessages.initDB(SiteManager.getPathForConfiguration());
		String macAddress = NetworkInfo.getMacAddress();
		System.setProperty("weltetra.MAC", macAddress != null ? macAddress : "UNKNOWN MAC");
		String hostname = NetworkInfo.getHostName();
		System.setProperty("weltetra.hostname", hostname != null ? hostname : "UNKNOWN HOSTNAME");
		// (licence step left out) the values a passed check of a licence with these add-ons leaves
		for (String flag : new String[] {"_proActive", "_reverseRAEnabled", "_fileTransferEnabled", "fileSharingEnabled"})
			field(flag).setInt(manager, 1);
		field("_managementAddOns").setShort(manager, (short) 1);
		field("vpnMode").set(manager, VPNMode.NONE);
		InitializeStatus.getInstance().setStatus(new Message(true, "1200", new Object[0]).getText());
	}

	private static Field field(String name) throws Exception {
		Field f = SiteManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object call(GeneralFactory gf, String name) throws Exception {
		Method m = GeneralFactory.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(gf);
	}

	/** Puts the HTTPConnector of the run folder's SystemParameters.xml (and .bck) on 127.0.0.1:port. */
	private static void setPort(int httpPort) throws Exception {
		for (String name : new String[] {"SystemParameters.xml", "SystemParameters.xml.bck"}) {
			File f = new File(System.getProperty("user.dir"), "Data/Configuration/" + name);
			if (!f.exists())
				continue;
			String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			xml = xml.replaceAll("(<HTTPConnector\\b[^>]*\\bPort=\")\\d*\"", "$1" + httpPort + "\"")
			        .replaceAll("(<HTTPConnector\\b[^>]*\\bAddress=\")[^\"]*\"", "$1127.0.0.1\"");
			Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Starts the server in the working directory (a copy of site/); args: [port] (default: a free one). */
	public static void main(String[] args) {
		try {
			if (args.length > 0)
				start(Integer.parseInt(args[0]));
			else
				ensureStarted();
		} catch (Throwable t) {
			SiteManager.revertStd();
			t.printStackTrace();
			System.exit(1);
		}
		SiteManager.revertStd();
		if (startUpFailure != null)
			startUpFailure.printStackTrace();
		System.out.println("Site Server (behind the licence check) listens on http://127.0.0.1:" + port
		        + "/siteserver");
	}
}
