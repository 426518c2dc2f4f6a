package com.weltetra.domain.productline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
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
 * Writes a small product line file (.nnz) for tests and tries with the program's own SSP classes:
 * one model "M1", one version "V1", SNMP only, one analysis rule (property 1, rule 1: value
 * greater than 90) and one collection profile "Basic" with its body. Needs a started server (temp
 * folders, build number).
 */
public final class TestProductLine {

	private TestProductLine() {
	}

	/**
	 * Writes the product line plId (vendor "TestVendor", name plName) as target, dated lastUpdate,
	 * from a source of the given type: "Vendor" (checked against the master service center when
	 * imported from the UI) or "Site" (another site).
	 */
	public static File write(File target, String sourceType, String plId, String plName, Calendar lastUpdate)
			throws Exception {
		return write(target, sourceType, plId, plName, lastUpdate, true);
	}

	/** As above; without the collection profile when withProfile is false. */
	public static File write(File target, String sourceType, String plId, String plName, Calendar lastUpdate,
			boolean withProfile) throws Exception {
		String date = DateParser.getInstance().toXml(lastUpdate);
		String t = "<Timeouts><ConnectionRetries>1</ConnectionRetries><RetryDelay>1</RetryDelay>"
				+ "<SingleCommandTimeout>5000</SingleCommandTimeout></Timeouts>";
		String pl = "<PL ID=\"" + plId + "\" Vn=\"TestVendor\" N=\"" + plName + "\" VeN=\"1\"/>";

		List<SSPObjectWrapper> objects = new ArrayList<SSPObjectWrapper>();
		objects.add(CollectionFixture.object("ProductLineSettings", lastUpdate, "<SSPProductLine>" + pl
				+ "<ModelsList><Model MID=\"1\" MN=\"M1\"/></ModelsList>"
				+ "<VersionsList><Version VeID=\"1\" VeN=\"V1\"/></VersionsList>"
				+ "<Dsc>Test product line</Dsc><LastUpdateDate>" + date + "</LastUpdateDate>"
				+ "<SNMPInformation><Enabled>1</Enabled><GetCommunityName>public</GetCommunityName>"
				+ "<SetCommunityName>private</SetCommunityName><AgentSNMPPort>161</AgentSNMPPort>" + t + "</SNMPInformation>"
				+ "<TelnetInformation><Enabled>0</Enabled>" + t + "</TelnetInformation><TL1Information><Enabled>0</Enabled>" + t
				+ "</TL1Information><FTPInformation><Enabled>0</Enabled>" + t + "</FTPInformation><WMIInformation><Enabled>0</Enabled>"
				+ t + "</WMIInformation><DBIInformation><Enabled>0</Enabled>" + t + "</DBIInformation><CustomInformation>"
				+ "<Enabled>0</Enabled>" + t + "</CustomInformation>"
				+ "<SyslogInformation><DoesExist>0</DoesExist></SyslogInformation>"
				+ "<SNMPTrapInformation><DoesExist>0</DoesExist></SNMPTrapInformation></SSPProductLine>"));
		objects.add(CollectionFixture.object("AnalysisRules", lastUpdate, "<AnalysisRulesBody>"
				+ "<P PID=\"1\" PDT=\"2\" ObID=\"1\" Ct=\"1\" ON=\"1\"><PrN>CPU</PrN><PrD>CPU load</PrD>"
				+ "<Ob SeqNo=\"1\" Pro=\"1\"><N>System</N></Ob>"
				+ "<ARL><AR ID=\"1\" SE=\"2\"><N>High CPU</N><O>1</O><C>8</C><A1 T=\"0\"><V>\"90\"</V></A1><A2 T=\"0\"><V>\"\"</V></A2>"
				+ "<Dsc>CPU above limit</Dsc><Am T=\"1\"/><SA><PI>1</PI><C>9</C><A1/><V>\"1\"</V>"
				+ "<DT>CPU above limit</DT></SA><AL/></AR></ARL></P></AnalysisRulesBody>"));
		if (withProfile)
			objects.add(CollectionFixture.object("CollectionProfileIndex", lastUpdate, "<CP ID=\"1\" VSID=\"1\" T=\"1\">"
				+ "<CPH N=\"Basic\" SDCA=\"0\" DA=\"0\" UFCN=\"1\"/>" + pl
				+ "<CPList><CPN N=\"cpbody1\"><LastUpdateDate>" + date + "</LastUpdateDate>"
				+ "<Model MID=\"1\" MN=\"M1\"/><Version VeID=\"1\" VeN=\"V1\"/><ProM V=\"1\"/></CPN></CPList>"
				+ "<Ex T=\"1\" RN=\"1\" IT=\"1\" STH=\"0\" STM=\"0\" ETH=\"0\" ETM=\"0\" LOD=\"\"/></CP>"));

		SSPMessageWrapper header = header(sourceType, "TestVendor", Calendar.getInstance());
		header.setSSPObjects(objects);

		// the collection profile body is one more entry, zipped like the objects
		Map<String, File> entries = new HashMap<String, File>();
		if (withProfile) {
			File body = new File(Files.createTempDirectory("pl").toFile(), "cpbody1");
			new SmartString("<CPBody><Model MID=\"1\"/></CPBody>").writeToIndexZipFile(body);
			entries.put("cpbody1", body);
		}
		TempFile nnz = new SSPMessage(header).createMessage(entries);
		Files.copy(nnz.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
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

	/** Adds the device sn (model M1, version V1) of the product line plId as the add form does. */
	public static SiteClient.Reply addDevice(SiteClient client, String cookie, String plId, String sn, String name,
			String ip) throws Exception {
		return client.post("DeviceRef_AddDevice", "SN=" + sn + "&IP=" + ip + "&DN=" + name + "&MN=M1&VeN=V1&ID=" + plId
				+ "&Vn=TestVendor&N=" + plId + "Name&SNRadio=0&Dsc=&IPStat=1", cookie);
	}

	/** Sends the file as the import form does (ImportRef_Import, field "message"). */
	public static SiteClient.Reply importFile(SiteClient client, String cookie, File nnz, boolean override)
			throws Exception {
		String[][] fields = override ? new String[][] { { "isOverRide", "true" } } : new String[0][];
		return client.upload("ImportRef_Import", fields, "message", nnz.getName(), Files.readAllBytes(nnz.toPath()), cookie);
	}

	/** The message header of an SSP message to this site. */
	public static SSPMessageWrapper header(String sourceType, String sourceName, Calendar created) {
		SSPMessageWrapper header = new SSPMessageWrapper();
		header.set_messageID("1");
		header.set_sourceId("1");
		header.set_sourceType(sourceType);
		header.set_sourceName(sourceName);
		header.set_version(ConfigurationParameters.getInstance().get_buildNo());
		header.set_fileVersion("1.0");
		header.set_destinationId(ConfigurationParameters.getInstance().getSiteID());
		header.set_destinationType("Site");
		header.set_creationTime(created);
		return header;
	}
}
