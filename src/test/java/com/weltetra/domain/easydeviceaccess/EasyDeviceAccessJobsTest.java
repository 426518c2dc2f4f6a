package com.weltetra.domain.easydeviceaccess;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.productline.TestProductLine;
import com.weltetra.test.SiteClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Remote access scripts built from Data/Configuration/EasyDeviceRemoteAccessRepository.xml of the template. */
class EasyDeviceAccessJobsTest extends ManagementTestBase {

	private static String deviceId;

	@BeforeAll
	static void start() throws Exception {
		TestProductLine.writeAndImport(client, admin, "H3PLEDA");
		TestProductLine.addDevice(client, admin, "H3PLEDA", "H3PLEDAName", "H3E1", "h3eda1", "localhost", "");
		deviceId = DeviceFacadeFactory.getDeviceFacade().getDevice(new DeviceSN("H3E1   H3PLEDA")).get_id();
	}

	@Test
	void wizardListsTheEnabledApplications() throws Exception {
		SiteClient.Reply r = client.get("EasyDeviceAccessRef_openWizard?accessType=REMOTE_CONSOLE&deviceId=" + deviceId,
		        admin);
		assertTrue(r.body.contains("\"applicationName\":\"ssh\"") && r.body.contains("\"applicationName\":\"telnet\"")
		        && r.body.contains("h3eda1"), r.body);
		r = client.get("EasyDeviceAccessRef_openWizard?accessType=REMOTE_WEB&deviceId=" + deviceId, admin);
		assertTrue(r.body.contains("\"applicationName\":\"browser\""), r.body);
	}

	/** A device name with an ampersand is shown as it is. */
	@Test
	void wizardShowsANameWithAnAmpersand() throws Exception {
		TestProductLine.addDevice(client, admin, "H3PLEDA", "H3PLEDAName", "H3E2", "R%26D+lab", "localhost", "");
		String id = DeviceFacadeFactory.getDeviceFacade().getDevice(new DeviceSN("H3E2   H3PLEDA")).get_id();
		SiteClient.Reply r = client.get("EasyDeviceAccessRef_openWizard?accessType=REMOTE_CONSOLE&deviceId=" + id, admin);
		assertTrue(r.body.contains("<h1>R&amp;D lab (localhost)</h1>"), r.body);
	}

	@Test
	void theScriptFillsAddressAndParameters() throws Exception {
		String form = "downloadAccessType=REMOTE_CONSOLE&downloadDeviceId=" + deviceId + "&applicationOrder=0&parameters=";
		SiteClient.Reply r = client.post("EasyDeviceAccessRef_openEasyRemoteAccessToDevice", form, admin);
		assertTrue(r.body.startsWith("ssh admin@") && r.head.contains("_ssh.sh"), r.head + "\n" + r.body);
		r = client.post("EasyDeviceAccessRef_openEasyRemoteAccessToDevice", form + "1%3A%3A_IND_SEP_%3A%3Aroot", admin);
		assertTrue(r.body.startsWith("ssh root@"), r.body);
		r = client.post("EasyDeviceAccessRef_openEasyRemoteAccessToDevice",
		        form.replace("applicationOrder=0", "applicationOrder=1"), admin);
		assertTrue(r.body.startsWith("telnet "), r.body);
	}
}
