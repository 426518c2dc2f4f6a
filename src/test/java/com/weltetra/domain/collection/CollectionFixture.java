package com.weltetra.domain.collection;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.domain.productline.TestProductLine;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.TestLauncher;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;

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
	public static final String RULES =
	        "<P PID=\"1\" PDT=\"2\" ObID=\"1\" Ct=\"1\" ON=\"1\"><PrN>Value</PrN><PrD>Collected value</PrD>"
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
		String[] objects = new String[2 * profiles];
		for (int id = 1; id <= profiles; id++) {
			objects[2 * id - 2] = "CollectionProfileIndex";
			objects[2 * id - 1] = TestProductLine.profile(plId, plName, now, id, "Profile", automatic, protocolMask, execution);
		}
		File nnz = TestProductLine.write(File.createTempFile("pl_", ".nnz"), "Site", plId, plName, now, protocols,
		        String.format(rules, protocolMask), body, objects);
		SiteClient.Reply r = TestProductLine.importFile(client, admin, nnz, true);
		assertTrue(deviceFolder("Product_Lines", plId).isDirectory(), "product line imported: " + r.body);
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
		SiteClient.Reply r = TestProductLine.addDevice(client, admin, plId, plName, sn, sn, "127.0.0.1", moreFields);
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
			try (ZipFile zip = new ZipFile(files[0])) {
				return new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), "UTF-8");
			} catch (ZipException e) {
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

	/** A profile body that reads the SNMP scalar 1.3.6.1.4.1.99.1.0 as property 1. */
	public static final String SNMP_SCALAR = body(1, "<CR ID=\"1\" T=\"3\" N=\"scalar\"><E><EPRL><EPR T=\"1\" PID=\"1\">"
	        + "<PR PN=\"0\"><V>1.3.6.1.4.1.99.1</V></PR></EPR></EPRL></E></CR>");

	/**
	 * Gives the peer the value as 1.3.6.1.4.1.99.1.0 (with a sysUpTime); returns the protocols of a product line that
	 * reads it over SNMP v1, with SNMP traps when traps is true.
	 */
	public static String snmp(SnmpPeer peer, int value, boolean traps) {
		peer.values.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(100));
		peer.values.put(new OID("1.3.6.1.4.1.99.1.0"), new Integer32(value));
		return protocols("<AgentPort>" + peer.port + "</AgentPort><GetCommunityName>public</GetCommunityName>"
		        + "<SNMPVersion>1</SNMPVersion>", null, null, null, null, false, traps);
	}

	/**
	 * Adds the device DEV&lt;plId&gt; of a new product line PL&lt;plId&gt; whose profile (run as execution gives)
	 * reads the peer's scalar, here the given value; returns its unique ID.
	 */
	public static String snmpDevice(String plId, SnmpPeer peer, int value, String execution) throws Exception {
		importProductLine(plId, "PL" + plId, snmp(peer, value, false), 1, execution, SNMP_SCALAR);
		return addDevice("DEV" + plId, plId, "PL" + plId);
	}

	public static final String LOGIN = "<LoginParameterList><SpecificData>0</SpecificData><LoginParameter><SeqNo>0</SeqNo>"
	        + "<Prompt>login:</Prompt><Value>user</Value></LoginParameter><LoginParameter><SeqNo>1</SeqNo>"
	        + "<Prompt>Password:</Prompt><Value>pw</Value></LoginParameter></LoginParameterList>";

	public static String cli(String command, String regex) {
		return "<CR ID=\"1\" T=\"1\" N=\"cli\"><TCL><TCPL R=\"1\"><TCP T=\"1\"><V>\"" + command
		        + "\"</V></TCP></TCPL></TCL>" + entry(regex) + "</CR>";
	}

	/** The telnet settings of the peer: connection type 1 telnet, 2 SSH. */
	public static String telnet(int port, int connectionType) {
		return "<AgentPort>" + port + "</AgentPort><ConnectionType>" + connectionType + "</ConnectionType><Mode>1</Mode>"
		        + "<WaitUntilPrompt>dev&gt;</WaitUntilPrompt><LogInType>1</LogInType><LogOutType>1</LogOutType>" + LOGIN;
	}

	public static String ftp(int port, int connectionType) {
		return "<AgentPort>" + port + "</AgentPort><Login>user</Login><Password>"
		        + Encrypter.encryptString("pw") + "</Password><ConnectionType>"
		        + connectionType + "</ConnectionType><LogInType>1</LogInType><LogOutType>1</LogOutType>";
	}

	/** A routine that fetches the file; the file is the collected value (property 1). */
	public static String ftpGet(String file) {
		return "<CR ID=\"1\" T=\"1\" N=\"get\"><TCL><TCPL R=\"1\"><TCP T=\"1\"><V>\"get " + file
		        + "\"</V></TCP></TCPL></TCL><H><EPRL><EPR T=\"1\" PID=\"1\" RV=\"1\"><PR PN=\"0\"><V>.*</V></PR></EPR>"
		        + "</EPRL></H></CR>";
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
