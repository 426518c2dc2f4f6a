package com.weltetra.domain.productline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.TestLauncher;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product line files (.nnz) and other SSP messages to this site, for tests and tries, written with the program's own
 * SSP classes. A product line here has the vendor "TestVendor", one model "M1" and one version "V1"; its collection
 * profiles share one body, the entry "cpbody" + its ID. Needs a started server (temp folders, build number).
 */
public final class TestProductLine {

	/** The analysis rules of write's product line: property 1 "CPU", rule 1 value greater than 90. */
	private static final String RULES = "<P PID=\"1\" PDT=\"2\" ObID=\"1\" Ct=\"1\" ON=\"1\"><PrN>CPU</PrN><PrD>CPU load</PrD>"
	        + "<Ob SeqNo=\"1\" Pro=\"1\"><N>System</N></Ob>"
	        + "<ARL><AR ID=\"1\" SE=\"2\"><N>High CPU</N><O>1</O><C>8</C><A1 T=\"0\"><V>\"90\"</V></A1>"
	        + "<A2 T=\"0\"><V>\"\"</V></A2><Dsc>CPU above limit</Dsc><Am T=\"1\"/><SA><PI>1</PI><C>9</C><A1/><V>\"1\"</V>"
	        + "<DT>CPU above limit</DT></SA><AL/></AR></ARL></P>";

	private TestProductLine() {
	}

	/**
	 * Writes the product line plId (SNMP only, the rules above, the profile "Basic") as target, dated lastUpdate,
	 * from a source of the given type: "Vendor" (checked against the master service center when imported from
	 * the UI) or "Site" (another site).
	 */
	public static File write(File target, String sourceType, String plId, String plName, Calendar lastUpdate)
	        throws Exception {
		return write(target, sourceType, plId, plName, lastUpdate, true);
	}

	/** As above; without the collection profile when withProfile is false. */
	public static File write(File target, String sourceType, String plId, String plName, Calendar lastUpdate,
	        boolean withProfile) throws Exception {
		String snmp = CollectionFixture.protocols("<GetCommunityName>public</GetCommunityName>"
		        + "<SetCommunityName>private</SetCommunityName><AgentSNMPPort>161</AgentSNMPPort>", null, null, null, null, false,
		        false);
		if (!withProfile)
			return write(target, sourceType, plId, plName, lastUpdate, snmp, RULES, null);
		return write(target, sourceType, plId, plName, lastUpdate, snmp, RULES, "<CPBody><Model MID=\"1\"/></CPBody>",
		        "CollectionProfileIndex", profile(plId, plName, lastUpdate, 1, "Basic", false, 1, CollectionFixture.ONCE));
	}

	/**
	 * Writes the product line plId as target, dated date, from a source of the given type: the protocol elements of its
	 * settings, the body of its AnalysisRulesBody, its profiles' body (none when null) and further objects, each a type
	 * and its body (a collection profile as profile gives it).
	 */
	public static File write(File target, String sourceType, String plId, String plName, Calendar date, String protocols,
	        String rules, String body, String... objects) throws Exception {
		String[] all = new String[objects.length + 4];
		all[0] = "ProductLineSettings";
		all[1] = "<SSPProductLine>" + pl(plId, plName) + "<ModelsList><Model MID=\"1\" MN=\"M1\"/></ModelsList>"
		        + "<VersionsList><Version VeID=\"1\" VeN=\"V1\"/></VersionsList><Dsc>Test product line</Dsc><LastUpdateDate>"
		        + DateParser.getInstance().toXml(date) + "</LastUpdateDate>" + protocols + "</SSPProductLine>";
		all[2] = "AnalysisRules";
		all[3] = "<AnalysisRulesBody>" + rules + "</AnalysisRulesBody>";
		System.arraycopy(objects, 0, all, 4, objects.length);
		return message(target, sourceType, date, all, body == null ? new String[0] : new String[] {"cpbody" + plId, body});
	}

	/**
	 * A collection profile (CollectionProfileIndex) of the product line: run on each device as it is added when
	 * automatic, for the protocols of the mask, by the execution element (&lt;Ex .../&gt; and what follows it).
	 */
	public static String profile(String plId, String plName, Calendar date, int id, String name, boolean automatic,
	        int protocolMask, String execution) {
		return "<CP ID=\"" + id + "\" VSID=\"1\" T=\"1\"><CPH N=\"" + name + "\" SDCA=\"0\" DA=\"" + (automatic ? 1 : 0)
		        + "\" UFCN=\"1\"/>" + pl(plId, plName) + "<CPList><CPN N=\"cpbody" + plId + "\"><LastUpdateDate>"
		        + DateParser.getInstance().toXml(date) + "</LastUpdateDate><Model MID=\"1\" MN=\"M1\"/>"
		        + "<Version VeID=\"1\" VeN=\"V1\"/><ProM V=\"" + protocolMask + "\"/></CPN></CPList>" + execution + "</CP>";
	}

	private static String pl(String plId, String plName) {
		return "<PL ID=\"" + plId + "\" Vn=\"TestVendor\" N=\"" + plName + "\" VeN=\"1\"/>";
	}

	/**
	 * Writes an SSP message to this site as target, from a source of the given type: the objects, each a type and its
	 * body, dated date, and the further zip entries, each a name and its text.
	 */
	public static File message(File target, String sourceType, Calendar date, String[] objects, String... entries)
	        throws Exception {
		List<SSPObjectWrapper> list = new ArrayList<SSPObjectWrapper>();
		for (int i = 0; i < objects.length; i += 2) {
			SSPObjectWrapper object = new SSPObjectWrapper();
			object.set_objectType(objects[i]);
			object.set_creationDate(date);
			object.set_lastUpdateDate(date);
			object.set_bodyXML(new SmartString(objects[i + 1]));
			list.add(object);
		}
		SSPMessageWrapper header = new SSPMessageWrapper();
		header.set_messageID("1");
		header.set_sourceId("1");
		header.set_sourceType(sourceType);
		header.set_sourceName("TestVendor");
		header.set_version(ConfigurationParameters.getInstance().get_buildNo());
		header.set_fileVersion("1.0");
		header.set_destinationId(ConfigurationParameters.getInstance().getSiteID());
		header.set_destinationType("Site");
		header.set_creationTime(Calendar.getInstance());
		header.setSSPObjects(list);
		Map<String, File> files = new HashMap<String, File>();
		File dir = Files.createTempDirectory("ssp").toFile();
		for (int i = 0; i < entries.length; i += 2) {
			files.put(entries[i], new File(dir, entries[i]));
			new SmartString(entries[i + 1]).writeToIndexZipFile(files.get(entries[i]));
		}
		Files.copy(new SSPMessage(header).createMessage(files).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	/**
	 * Try: writes a vendor product line file (args: target file [product line ID]). Run in a copy of the site
	 * folder: it starts the server behind the licence check for its folders, then ends.
	 */
	public static void main(String[] args) throws Exception {
		TestLauncher.ensureStarted();
		write(new File(args[0]), "Vendor", args.length > 1 ? args[1] : "TRYPL", "TryLine", Calendar.getInstance());
		System.exit(0);
	}

	/** Writes the product line plId (name plId + "Name", dated now) from another site and imports it with override. */
	public static void writeAndImport(SiteClient client, String cookie, String plId) throws Exception {
		File pl = write(File.createTempFile("h3pl", ".nnz"), "Site", plId, plId + "Name", Calendar.getInstance());
		SiteClient.Reply r = importFile(client, cookie, pl, true);
		assertTrue(r.body.contains("was+imported"), r.body);
	}

	/** Adds the device sn (model M1, version V1) of the product line as the add form does, with more fields ("&name=value"). */
	public static SiteClient.Reply addDevice(SiteClient client, String cookie, String plId, String plName, String sn, String name,
	        String ip, String more) throws Exception {
		return client.post("DeviceRef_AddDevice", "SN=" + sn + "&IP=" + ip + "&DN=" + name + "&MN=M1&VeN=V1&Src=0&ID=" + plId
		        + "&Vn=TestVendor&N=" + plName + "&SNRadio=0&Dsc=&IPStat=1" + more, cookie);
	}

	/** Sends the file as the import form does (ImportRef_Import, field "message"). */
	public static SiteClient.Reply importFile(SiteClient client, String cookie, File nnz, boolean override)
	        throws Exception {
		String[][] fields = override ? new String[][] { { "isOverRide", "true" } } : new String[0][];
		return client.upload("ImportRef_Import", fields, "message", nnz.getName(), Files.readAllBytes(nnz.toPath()), cookie);
	}
}
