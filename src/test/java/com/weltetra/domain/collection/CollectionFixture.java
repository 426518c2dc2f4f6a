package com.weltetra.domain.collection;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.productline.TestProductLine;
import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.TestLauncher;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server behind the licence check, the administrator's session, and product lines and
 * devices for the collection tests, made through the program's own import and device pages.
 * A product line here has one model "M1", one version "V1", the property 1 "Value" and one
 * collection profile (ID 1) whose body the test gives.
 */
public final class CollectionFixture {

	public static SiteClient client;
	public static String admin;

	private CollectionFixture() {
	}

	public static synchronized void start() throws Exception {
		if (client == null) {
			client = new SiteClient(TestLauncher.ensureStarted());
			admin = client.login("admin", "admin");
			assertNotNull(admin, "admin login");
		}
	}

	public static SiteClient.Reply post(String requestType, String body) throws Exception {
		return client.post(requestType, body, admin);
	}

	/** The protocol part of a product line: the given elements, every other protocol disabled. */
	public static String protocols(String snmp, String telnet, String tl1, String ftp, String custom, boolean syslog,
			boolean traps) {
		String timeouts = "<Timeouts><ConnectionRetries>1</ConnectionRetries><RetryDelay>1</RetryDelay>"
				+ "<SingleCommandTimeout>5000</SingleCommandTimeout></Timeouts>";
		return "<SNMPInformation>" + (snmp == null ? "<Enabled>0</Enabled>" + timeouts : "<Enabled>1</Enabled>" + snmp + timeouts)
				+ "</SNMPInformation><TelnetInformation>"
				+ (telnet == null ? "<Enabled>0</Enabled>" + timeouts : "<Enabled>1</Enabled>" + telnet + timeouts)
				+ "</TelnetInformation><TL1Information>"
				+ (tl1 == null ? "<Enabled>0</Enabled>" + timeouts : "<Enabled>1</Enabled>" + tl1 + timeouts)
				+ "</TL1Information><FTPInformation>"
				+ (ftp == null ? "<Enabled>0</Enabled>" + timeouts : "<Enabled>1</Enabled>" + ftp + timeouts)
				+ "</FTPInformation><WMIInformation><Enabled>0</Enabled>" + timeouts + "</WMIInformation>"
				+ "<DBIInformation><Enabled>0</Enabled>" + timeouts + "</DBIInformation><CustomInformation>"
				+ (custom == null ? "<Enabled>0</Enabled>" + timeouts : "<Enabled>1</Enabled>" + custom + timeouts)
				+ "</CustomInformation><SyslogInformation><DoesExist>" + (syslog ? 1 : 0)
				+ "</DoesExist></SyslogInformation><SNMPTrapInformation><DoesExist>" + (traps ? 1 : 0)
				+ "</DoesExist></SNMPTrapInformation>";
	}

	/**
	 * Imports the product line plId through ImportRef_Import.
	 * @param protocolMask the protocols of the profile (1 SNMP, 2 Telnet, 4 Syslog, 8 FTP, 16 TL1, 32 traps, 256 custom)
	 * @param execution the profile's &lt;Ex .../&gt; element
	 * @param body the profile body: &lt;Pro P="protocol"&gt;&lt;Ob ...&gt;...&lt;/Pro&gt;
	 */
	public static void importProductLine(String plId, String plName, String protocols, int protocolMask,
			String execution, String body) throws Exception {
		importProductLine(plId, plName, protocols, protocolMask, execution, body, false);
	}

	/** As above; an automatic profile is activated on every device of the product line when it is added. */
	public static void importProductLine(String plId, String plName, String protocols, int protocolMask,
			String execution, String body, boolean automatic) throws Exception {
		importProductLine(plId, plName, protocols, protocolMask, execution, body, automatic, RULES, 1);
	}

	/** The analysis rules of property 1 "Value" unless a test gives its own. */
	public static final String RULES = "<P PID=\"1\" PDT=\"2\" ObID=\"1\" Ct=\"1\" ON=\"1\"><PrN>Value</PrN><PrD>Collected value</PrD>"
			+ "<Ob SeqNo=\"1\" Pro=\"%d\"><N>System</N></Ob>"
			+ "<ARL><AR ID=\"1\" SE=\"2\"><N>High</N><O>1</O><C>8</C><A1 T=\"0\"><V>\"90\"</V></A1>"
			+ "<Dsc>Above limit</Dsc></AR></ARL></P>";

	/**
	 * As above, with the given analysis rules (the body of AnalysisRulesBody; %d stands for the protocol
	 * mask) and profiles 1 to the given count, all with the same body.
	 */
	public static void importProductLine(String plId, String plName, String protocols, int protocolMask,
			String execution, String body, boolean automatic, String rules, int profiles) throws Exception {
		Calendar now = Calendar.getInstance();
		String date = DateParser.getInstance().toXml(now);
		String pl = "<PL ID=\"" + plId + "\" Vn=\"TestVendor\" N=\"" + plName + "\" VeN=\"1\"/>";
		List<SSPObjectWrapper> objects = new ArrayList<SSPObjectWrapper>();
		objects.add(object("ProductLineSettings", now, "<SSPProductLine>" + pl
				+ "<ModelsList><Model MID=\"1\" MN=\"M1\"/></ModelsList>"
				+ "<VersionsList><Version VeID=\"1\" VeN=\"V1\"/></VersionsList>"
				+ "<Dsc>Collection test</Dsc><LastUpdateDate>" + date + "</LastUpdateDate>" + protocols
				+ "</SSPProductLine>"));
		objects.add(object("AnalysisRules", now, "<AnalysisRulesBody>" + String.format(rules, protocolMask)
				+ "</AnalysisRulesBody>"));
		for (int id = 1; id <= profiles; id++)
			objects.add(object("CollectionProfileIndex", now, "<CP ID=\"" + id + "\" VSID=\"1\" T=\"1\">"
				+ "<CPH N=\"Profile\" SDCA=\"0\" DA=\"" + (automatic ? 1 : 0) + "\" UFCN=\"1\"/>" + pl
				+ "<CPList><CPN N=\"cpbody" + plId + "\"><LastUpdateDate>" + date + "</LastUpdateDate>"
				+ "<Model MID=\"1\" MN=\"M1\"/><Version VeID=\"1\" VeN=\"V1\"/><ProM V=\"" + protocolMask
				+ "\"/></CPN></CPList>" + execution + "</CP>"));

		SSPMessageWrapper header = TestProductLine.header("Site", "TestVendor", now);
		header.setSSPObjects(objects);
		File bodyFile = new File(Files.createTempDirectory("pl").toFile(), "cpbody" + plId);
		new SmartString(body).writeToIndexZipFile(bodyFile);
		Map<String, File> entries = new HashMap<String, File>();
		entries.put(bodyFile.getName(), bodyFile);
		TempFile nnz = new SSPMessage(header).createMessage(entries);

		SiteClient.Reply r = importFile(nnz);
		assertTrue(new File(SiteManager.getPathForSiteData(), "Product_Lines/" + HexUtils.convert(plId.getBytes()))
				.isDirectory(), "product line imported: " + r.body);
	}

	/** Sends the product line file as the import form does, overriding, without validating the master. */
	public static SiteClient.Reply importFile(File nnz) throws Exception {
		return client.upload("ImportRef_Import", new String[][] { { "isOverRide", "true" }, { "isValidateMaster", "false" } }, "message",
				"pl.nnz", Files.readAllBytes(nnz.toPath()), admin);
	}

	/** An SSP object of the given type and body, created and updated at the given date. */
	public static SSPObjectWrapper object(String type, Calendar date, String body) {
		SSPObjectWrapper object = new SSPObjectWrapper();
		object.set_objectType(type);
		object.set_creationDate(date);
		object.set_lastUpdateDate(date);
		object.set_bodyXML(new SmartString(body));
		return object;
	}

	/**
	 * Adds the device sn (IP 127.0.0.1) of the product line through DeviceRef_AddDevice.
	 * @return the device's unique ID (serial number and product line)
	 */
	public static String addDevice(String sn, String plId, String plName) throws Exception {
		return addDevice(sn, plId, plName, "");
	}

	/** As above, with more fields of the form (each as "&amp;name=value"). */
	public static String addDevice(String sn, String plId, String plName, String moreFields) throws Exception {
		SiteClient.Reply r = post("DeviceRef_AddDevice", "SN=" + sn + "&IP=127.0.0.1&DN=" + sn
				+ "&MN=M1&VeN=V1&Src=0&ID=" + plId + "&Vn=TestVendor&N=" + plName + "&SNRadio=0&Dsc=&IPStat=1" + moreFields);
		File devices = new File(deviceFolder("DeviceDB", plId), "devices.xml");
		Matcher m = Pattern.compile("SN=\"(" + sn + " +" + plId + ")\"")
				.matcher(devices.exists() ? new String(Files.readAllBytes(devices.toPath())) : "");
		assertTrue(m.find(), "device added: " + r.body);
		return m.group(1);
	}

	/** The device's ID (the GUID the device pages take as DeviceID). */
	public static String deviceId(String sn, String plId) throws Exception {
		File devices = new File(deviceFolder("DeviceDB", plId), "devices.xml");
		Matcher m = Pattern.compile("SN=\"" + sn + "\" ID=\"([^\"]+)\"")
				.matcher(new String(Files.readAllBytes(devices.toPath())));
		assertTrue(m.find(), "device " + sn);
		return m.group(1);
	}

	public static File deviceFolder(String root, String id) {
		return new File(SiteManager.getPathForSiteData(), root + "/" + HexUtils.convert(id.getBytes()));
	}

	/** Activates profile 1 on the device: once, or by its schedule. */
	public static SiteClient.Reply activate(String sn, boolean once) throws Exception {
		return post("TemplateRef_ActivateDeviceTemplates", "Action=" + (once ? "ActivateOnce" : "Activate")
				+ "&Dev1=" + sn + "&Tmp1=1");
	}

	/**
	 * Imports a product line with one profile, adds a device, activates the profile once and
	 * returns the text of the collection it stores (null when none comes within 30 seconds).
	 */
	public static String collectOnce(String plId, String protocols, int protocolMask, String proBody)
			throws Exception {
		String name = "PL" + plId;
		importProductLine(plId, name, protocols, protocolMask, ONCE, proBody);
		String sn = addDevice("DEV" + plId, plId, name);
		activate(sn, true);
		return firstCollection(sn);
	}

	/** The descriptor of the device's first collection once its zip is whole, or null after 30 seconds. */
	public static String firstCollection(String sn) throws Exception {
		File[] files = waitForCollections(sn, 30);
		for (int i = 0; files.length > 0; i++) {
			try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(files[0])) {
				return new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), "UTF-8");
			} catch (java.util.zip.ZipException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100); // still being written
			}
		}
		return null;
	}

	public static final String ONCE = "<Ex T=\"1\" RN=\"1\" IT=\"1\" STH=\"0\" STM=\"0\" ETH=\"0\" ETM=\"0\" LOD=\"\"/>";

	/** A profile body: one object with the given collection routines. */
	public static String body(int protocol, String routines) {
		return "<Pro P=\"" + protocol + "\">\n<Ob ID=\"1\" T=\"1\"><CRL>" + routines + "</CRL></Ob>\n</Pro>\n";
	}

	/** An entry that is the whole text, with property 1 taken by the regular expression's group 1. */
	public static String entry(String regex) {
		return "<E><L><PR PN=\"0\"><V>((.*\\n){1,})</V></PR></L><EPRL><EPR T=\"1\" PID=\"1\" RV=\"1\"><PR PN=\"1\"><V>"
				+ regex + "</V></PR></EPR></EPRL></E>";
	}

	/** The data collection files of the device, waiting up to the given seconds for the first. */
	public static File[] waitForCollections(String sn, int seconds) throws Exception {
		File folder = deviceFolder("Data_Collection", sn);
		for (int i = 0; i < seconds * 10; i++) {
			File[] files = folder.listFiles(f -> f.isFile() && !f.getName().endsWith(".xml"));
			if (files != null && files.length > 0)
				return files;
			Thread.sleep(100);
		}
		return new File[0];
	}
}
