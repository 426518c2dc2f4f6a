package com.weltetra.domain.device;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.tool.HexUtils;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.productline.TestProductLine;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Devices of a product line: add, edit, delete (by unique ID and by address), lists and settings pages, discovery. */
class DeviceJobsTest extends ManagementTestBase {

	private static final String PL = "&ID=H3PLDEV&Vn=TestVendor&N=H3PLDEVName";

	@BeforeAll
	static void start() throws Exception {
		TestProductLine.writeAndImport(client, admin, "H3PLDEV");
	}

	private static String devices() throws Exception {
		File f = new File(SiteManager.getPathForSiteData(), "DeviceDB/" + HexUtils.convert("H3PLDEV".getBytes())
		        + "/devices.xml");
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	private static SiteClient.Reply add(String sn, String name, String ip) throws Exception {
		return TestProductLine.addDevice(client, admin, "H3PLDEV", "H3PLDEVName", sn, name, ip, "");
	}

	@Test
	void addEditAndDeleteADevice() throws Exception {
		SiteClient.Reply r = add("H3D1", "h3dev1", "127.0.0.1");
		assertTrue(r.body.contains("was added"), r.body);
		assertTrue(devices().contains("SN=\"H3D1   H3PLDEV\""), devices());

		r = client.post("DeviceRef_EditDevice", "SN=H3D1+++H3PLDEV&IP=127.0.0.3&DN=h3dev1b&MN=M1&VeN=V1" + PL
		        + "&Dsc=edited&IPStat=1", admin);
		assertTrue(r.body.contains("was+updated"), r.body);
		assertTrue(devices().contains("<IP>127.0.0.3</IP>") && devices().contains("h3dev1b"), devices());

		r = client.post("DeviceRef_DeleteDevice", "DeviceNumber=1&Dev1=H3D1+++H3PLDEV", admin);
		assertTrue(r.body.contains("Deleted") && r.body.contains("H3D1   H3PLDEV"), r.body);
		assertFalse(devices().contains("H3D1"), devices());
	}

	/** A user without the update right gets the message page, and the device stays as it was. */
	@Test
	void editWithoutTheUpdateRightIsRefused() throws Exception {
		add("H3D10", "h3dev10", "127.0.0.10");
		String operator = addAndLogin("h3devOperator", "Operator");
		SiteClient.Reply r = client.post("DeviceRef_EditDevice", "SN=H3D10+++H3PLDEV&IP=127.0.0.11&DN=h3dev10b&MN=M1&VeN=V1"
		        + PL + "&Dsc=&IPStat=1", operator);
		assertTrue(r.body.contains("class=\"Message\"") && r.body.contains("You may not do this action."), r.body);
		assertFalse(devices().contains("h3dev10b"), devices());
	}

	/** An empty property configuration file name, quoted as the form's OPC fields are, names no file. */
	@Test
	void emptyPropertyConfigurationFileNameAddsTheDevice() throws Exception {
		SiteClient.Reply r = TestProductLine.addDevice(client, admin, "H3PLDEV", "H3PLDEVName", "H3D20", "h3dev20",
		        "127.0.0.20", "&OPCPropertyConfigurationFile=%27%27");
		assertTrue(r.body.contains("was added"), r.body);
	}

	@Test
	void invalidOrDuplicateDevicesAreRefused() throws Exception {
		assertTrue(add("H3D2", "h3dev2", "127.0.0.1").body.contains("was added"));
		SiteClient.Reply r = add("H3D2", "h3dev2x", "127.0.0.1");
		assertTrue(r.body.contains("unique ID H3D2   H3PLDEV is in use"), r.body);
		r = add("H3D3", "h3dev3", "bad address!");
		assertTrue(r.body.contains("is not valid"), r.body);
		r = client.post("DeviceRef_AddDevice", "SN=H3D4&IP=127.0.0.1&DN=h3dev4&MN=M9&VeN=V1" + PL
		        + "&SNRadio=0&Dsc=&IPStat=1", admin);
		assertTrue(r.body.contains("is not in the product line"), r.body);
		assertFalse(devices().contains("H3D3") || devices().contains("H3D4") || devices().contains("h3dev2x"));
	}

	/** An external component deletes by address (or by unique ID and product line) with its own login. */
	@Test
	void externalDeleteByAddressReportsTheDeletedDevices() throws Exception {
		add("H3D5", "h3dev5", "127.0.0.55");
		add("H3D6", "h3dev6", "127.0.0.56");
		String login = "&LoginName=admin&LoginPassword=admin";
		SiteClient.Reply r = client.post("External_DeviceRef_DeleteDevice", "IP=127.0.0.55" + login, null);
		assertTrue(r.body.contains("<S>true</S>") && r.body.contains("Deleted: Device uniqe id: H3D5   H3PLDEV"), r.body);
		assertFalse(devices().contains("H3D5"));
		r = client.post("External_DeviceRef_DeleteDevice", "IP=127.0.0.199" + login, null);
		assertTrue(r.body.contains("<S>false</S>"), r.body);
		r = client.post("External_DeviceRef_DeleteDevice", "SN=H3D6" + PL + login, null);
		assertTrue(r.body.contains("Deleted: H3D6"), r.body);
		assertFalse(devices().contains("H3D6"));
	}

	/** A product-line ID the site does not have is refused as not found (message 2), as vendor and name are. */
	@Test
	void unknownProductLineIdIsRefused() throws Exception {
		SiteClient.Reply r = client.post("External_DeviceRef_AddDevice", "SN=H3D9&IP=127.0.0.9&DN=h3dev9&MN=M1&VeN=V1"
		        + "&ID=H3NOPL&Vn=TestVendor&N=H3NOPLName&SNRadio=0&Dsc=&IPStat=1&LoginName=admin&LoginPassword=admin", null);
		assertTrue(r.body.contains("<S>false</S>") && r.body.contains("<E EC=\"2\">"), r.body);
		assertFalse(new File(SiteManager.getPathForSiteData(), "DeviceDB/" + HexUtils.convert("H3NOPL".getBytes())).exists());
	}

	@Test
	void listAndSettingsPagesShowTheDevice() throws Exception {
		add("H3D7", "h3dev7", "127.0.0.7");
		assertTrue(client.get("DeviceRef_DeviceList", admin).body.contains("h3dev7"));
		assertTrue(client.get("DeviceRef_DeviceListLeftFrame", admin).body.contains("h3dev7"));
		assertTrue(client.get("DeviceRef_DeviceListByPLAnCP?PLID=H3PLDEV&CPRadio=1", admin).body.contains("h3dev7"));
		assertTrue(client.get("DeviceRef_DeviceListWrapper", admin).body.contains("H3PLDEVName"));
		assertTrue(client.get("DeviceRef_AddDeviceSettings", admin).body.contains("value=\"H3PLDEV\""));
		SiteClient.Reply r = client.get("DeviceRef_EditDeviceSettings?SN=H3D7+++H3PLDEV", admin);
		assertTrue(r.body.contains("action=\"DeviceRef_EditDevice\"") && r.body.contains("value=\"h3dev7\""), r.body);
		assertTrue(client.get("DeviceRef_getDeviceSettings?SN=H3D7+++H3PLDEV", admin).body.contains("GetCommunityName"));
		assertTrue(client.get("DeviceRef_EditDeviceManager?SN=H3D7+++H3PLDEV", admin).body
		        .contains("DeviceRef_EditDeviceSettings?SN=H3D7+++H3PLDEV"));
		assertTrue(client.get("DeviceRef_ViewDeviceManager?SN=H3D7+++H3PLDEV", admin).body
		        .contains("DeviceRef_ViewDeviceSettings?SN=H3D7+++H3PLDEV"));
		r = client.get("DeviceRef_DevicesFrameMain", admin);
		assertTrue(r.body.contains("REMOTE_CONSOLE") && r.body.contains("SSH"), r.body);
		assertTrue(client.get("DeviceRef_DeviceTabsForAll", admin).body.contains("DeviceRef_DeviceList"));
	}

	/** Runs Data/DeviceAutoDiscovery/DeviceAutoDiscovery.pl of the site template. */
	@Test
	void autoDiscoveryRunsTheScript() throws Exception {
		SiteClient.Reply r = client.post("DeviceRef_deviceAutoDiscovery", "", admin);
		assertTrue(r.body.contains("The device discovery ended."), r.body);
	}

	/** A device of the list that is no longer there is passed over; the others run their default profiles. */
	@Test
	void defaultProfilesOfAListWithAnUnknownDeviceRunOnTheOthers() throws Exception {
		add("H3D8", "h3dev8", "127.0.0.8");
		SiteClient.Reply r = client.post("TemplateRef_resumeAllAutoCPs", "DeviceNumber=2&Dev1=h3none&Dev2=H3D8+++H3PLDEV",
		        admin);
		assertTrue(r.body.contains("The profiles were run."), r.body);
	}

	@Test
	void settingsOfAnUnknownDeviceAnswerTheirMessage() throws Exception {
		for (String page : new String[] { "getDeviceSettings", "ViewDeviceSettings" })
			assertTrue(client.get("DeviceRef_" + page + "?SN=h3none", admin).body
			        .matches("(?s).*class=\"Message\"[^<]*The device does not exist.*"), page);
	}
}
