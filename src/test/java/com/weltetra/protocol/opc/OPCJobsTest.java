package com.weltetra.protocol.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.productline.TestProductLine;
import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.test.ChildJvm;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opcfoundation.ua.builtintypes.NodeId;

import standin.OpcUaDevice;

/**
 * The OPC jobs through HTTP, as a browser asks for them, with an OPC product line imported and a
 * device stand-in on 127.0.0.1: property configuration upload and export, adding an OPC device,
 * collection by reading and collection on a data change.
 */
class OPCJobsTest {

	static final String PL_ID = "7001";
	static final String NODES = "<PropertyConfiguration><Property Id=\"1\" Name=\"Value\" NodeId=\"ns=2;s=Pressure\"/>"
	        + "</PropertyConfiguration>";

	/** Makes the device serial numbers of this run new to a site folder left by an earlier run. */
	static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	static OpcUaDevice device;
	static String deviceUri;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		CollectionFixture.start();
		int port = ChildJvm.freePort();
		device = new OpcUaDevice(port, "operator", "secret", dir.resolve("pki").toFile());
		device.start();
		deviceUri = "opc.tcp://127.0.0.1:" + port;
		SiteClient.Reply imported = TestProductLine.importFile(CollectionFixture.client, CollectionFixture.admin,
		        writeProductLine(dir.resolve("opc.nnz").toFile()), true);
		assertTrue(new File(CollectionFixture.deviceFolder("Product_Lines", PL_ID), "PropertyConfigurationFile.xml").exists(),
		        imported.body);
	}

	@AfterAll
	static void stop() throws Exception {
		device.stop();
	}

	@Test
	void exportsThePropertyConfigurationTemplateOfTheProductLine() throws Exception {
		SiteClient.Reply reply = CollectionFixture.client.get("DeviceRef_exportPropertyConfigurationTemplate?PLID=" + PL_ID,
		        CollectionFixture.admin);
		assertEquals(200, reply.status);
		assertTrue(reply.head.contains("PropertyConfigurationFile.xml"), reply.head);
		assertTrue(reply.body.contains("NodeId=\"ns=2;s=Pressure\""), reply.body);
	}

	@Test
	void uploadedPropertyConfigurationGoesWithTheNewOPCDevice() throws Exception {
		String sn = addOPCDevice("OPC1" + RUN);
		assertEquals(Collections.singleton(NodeId.parseNodeId("ns=2;s=Pressure")), new OPCRepositoryImpl().getNodeList(sn, 1));
	}

	@Test
	void profileReadsTheValueFromTheDevice() throws Exception {
		String sn = addOPCDevice("OPC2" + RUN);
		device.setValue("Pressure", 1013.25);
		CollectionFixture.activate(sn, true);
		assertTrue(waitForValue(sn, "1013.25"));
	}

	@Test
	void dataChangeOnTheDeviceTriggersACollection() throws Exception {
		String sn = addOPCDevice("OPC3" + RUN);
		device.setValue("Pressure", 1000.5);
		CollectionFixture.post("TemplateRef_ActivateDeviceTemplates", "Action=Activate&Dev1=" + sn + "&Tmp1=2");
		// the subscription's first notification carries the value it found
		assertTrue(waitForValue(sn, "1000.5"));
		device.setValue("Pressure", 1234.5);
		assertTrue(waitForValue(sn, "1234.5"));
	}

	@Test
	void anUnreadablePropertyConfigurationAddsNoDevice() throws Exception {
		String sn = "OPC4" + RUN;
		SiteClient.Reply r = CollectionFixture.post("DeviceRef_AddDevice", "SN=" + sn + "&IP=127.0.0.1&DN=" + sn + "&MN=M1&VeN=V1"
		        + "&Src=0&ID=" + PL_ID + "&Vn=TestVendor&N=OPCLine&SNRadio=0&Dsc=&IPStat=1"
		        + opcFields("<PropertyConfiguration><Property Id="));
		assertTrue(r.body.contains("not valid"), r.body);
		File devices = new File(CollectionFixture.deviceFolder("DeviceDB", PL_ID), "devices.xml");
		assertFalse(devices.exists() && new String(Files.readAllBytes(devices.toPath())).contains(sn));
	}

	/** Adds the device with the property configuration, the stand-in's address and user; returns the device's unique ID. */
	static String addOPCDevice(String sn) throws Exception {
		return CollectionFixture.addDevice(sn, PL_ID, "OPCLine", opcFields(NODES));
	}

	/**
	 * Uploads the property configuration as the device page does; returns the add form's OPC fields
	 * with the stored file's name and the stand-in's address and user.
	 */
	static String opcFields(String nodes) throws Exception {
		SiteClient.Reply uploaded = CollectionFixture.client.upload("DeviceRef_NewOPCPropertyConfigurationFiles", new String[0][],
		        "message", "nodes.xml", nodes.getBytes(), CollectionFixture.admin);
		Matcher name = Pattern.compile("<span id=\"FileName\">([^<]+)</span>").matcher(uploaded.body);
		assertTrue(name.find(), uploaded.body);
		return "&OPCDeviceURI=" + SiteClient.enc("'" + deviceUri + "'") + "&OPCUsername='operator'&OPCPassword='secret'"
		        + "&OPCPropertyConfigurationFile=" + SiteClient.enc("'" + name.group(1) + "'");
	}

	/** Whether a collection of the device holds the value within 30 seconds. */
	static boolean waitForValue(String sn, String value) throws Exception {
		for (int i = 0; i < 300; i++) {
			File[] files = CollectionFixture.deviceFolder("Data_Collection", sn)
			        .listFiles(f -> f.isFile() && !f.getName().endsWith(".xml"));
			for (File file : files == null ? new File[0] : files) {
				try (ZipFile zip = new ZipFile(file)) {
					if (new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), "UTF-8")
					        .contains("<PV><![CDATA[" + value + "]]></PV>"))
						return true;
				} catch (IOException e) {
					// still being written
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * An OPC product line: model M1, version V1, OPC enabled (security none, user name identity),
	 * the property configuration above, and two profiles reading Pressure (property 1): "OPCRead"
	 * run once and "OPCWatch" run on each data change.
	 */
	static File writeProductLine(File target) throws Exception {
		Calendar now = Calendar.getInstance();
		String opc = CollectionFixture.protocols(null, null, null, null, null, false, false)
		        + "<OPCInformation><Enabled>1</Enabled><ApplicationURI>urn:site-server:opc</ApplicationURI>"
		        + "<ConnectionInactivityTimeout>5</ConnectionInactivityTimeout><OrganizationName>Site</OrganizationName>"
		        + "<ProductURI>urn:site-server</ProductURI><SecurityModeType>6</SecurityModeType><ServiceCallTimeout>5000"
		        + "</ServiceCallTimeout><UserIdentity><UserIdentityType>0</UserIdentityType></UserIdentity>"
		        + "<Timeouts><ConnectionRetries>1</ConnectionRetries><RetryDelay>1</RetryDelay></Timeouts>"
		        + "<LogInType>1</LogInType><LogOutType>1</LogOutType></OPCInformation>";
		String rules = "<P PID=\"1\" PDT=\"2\" ObID=\"1\" Ct=\"1\" ON=\"1\"><PrN>Value</PrN><PrD>Pressure</PrD>"
		        + "<Ob SeqNo=\"1\" Pro=\"512\"><N>Plant</N></Ob><ARL><AR ID=\"1\" SE=\"2\"><N>High pressure</N><O>1</O><C>8</C>"
		        + "<A1 T=\"0\"><V>\"2000\"</V></A1><Dsc>Pressure above limit</Dsc></AR></ARL></P>";
		// both profiles read property 41 of object 1 by a DA read routine of the OPC protocol (512)
		String body = CollectionFixture.body(512, "<CR ID=\"1\" T=\"6\" N=\"read\"><E><EPRL>"
		        + "<EPR T=\"1\" PID=\"1\" RV=\"1\"/></EPRL></E></CR>");
		String onChange = "<Ex T=\"6\" RN=\"1\" IT=\"1\" STH=\"0\" STM=\"0\" ETH=\"0\" ETM=\"0\" LOD=\"\"/>"
		        + "<OPCS T=\"0\" ID=\"1\" PRT=\"1\"/>";
		return TestProductLine.write(target, "Site", PL_ID, "OPCLine", now, opc, rules, body, "OPCPropertyConfigurationFile",
		        NODES, "CollectionProfileIndex", TestProductLine.profile(PL_ID, "OPCLine", now, 1, "OPCRead", false, 512,
		        CollectionFixture.ONCE), "CollectionProfileIndex",
		        TestProductLine.profile(PL_ID, "OPCLine", now, 2, "OPCWatch", false, 512, onChange));
	}
}
