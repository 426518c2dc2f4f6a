package com.weltetra.domain.collection;

import static com.weltetra.domain.collection.CollectionFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.collection.execution.ExecuteActivatedCPs;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Activating, listing, stopping and resuming the collection profiles of devices through the
 * profile pages, and the active profiles kept on disk.
 */
class ProfileActivationJobsTest {

	static final String EVERY_MINUTE = "<Ex T=\"3\" RN=\"-1\" IT=\"1\" STH=\"0\" STM=\"0\" ETH=\"0\" ETM=\"0\" LOD=\"\"/>";
	static TelnetPeer peer;

	@BeforeAll
	static void startServer() throws Exception {
		start();
		peer = new TelnetPeer("dev> ");
		peer.answers.put("show value", "value 43");
	}

	@AfterAll
	static void stopPeer() throws Exception {
		peer.close();
	}

	/** A device of its own product line with one periodic telnet profile. */
	private static String device(String plId, boolean automatic) throws Exception {
		importProductLine(plId, "PL" + plId, protocols(null, telnet(peer.port, 1), null, null, null,
		        false, false), 2, EVERY_MINUTE, body(2, cli("show value", "value (\\d+)")), automatic);
		return addDevice("DEV" + plId, plId, "PL" + plId);
	}

	private static String running(String sn, String plId) throws Exception {
		for (int i = 0; i < 50; i++) {
			String r = requests(sn, plId);
			if (!r.isEmpty())
				return r;
			Thread.sleep(100);
		}
		return "";
	}

	private static String form(String sn, String request) {
		return "&Dev1=" + SiteClient.enc(sn) + "&Tmp1=" + request + "&Cp1=1";
	}

	/** The IDs of the device's running requests, as the device's profile page lists them. */
	private static String requests(String sn, String plId) throws Exception {
		SiteClient.Reply r = client.get("TemplateRef_DeviceCollectionsExecution?DeviceID=" + deviceId(sn, plId), admin);
		Matcher m = Pattern.compile("class=\"Request\" name=\"Tmp1\" value=\"(\\d+)\"").matcher(r.body);
		StringBuilder ids = new StringBuilder();
		while (m.find())
			ids.append(m.group(1)).append(' ');
		return ids.toString().trim();
	}

	private static File activeProfiles(String sn) {
		return new File(deviceFolder("ActiveDB", sn), "ActiveProfilesPer.xml");
	}

	@Test
	void activatedProfileRunsIsKeptAndStopsOnDeactivation() throws Exception {
		String sn = device("4401", false);
		activate(sn, false);
		assertTrue(waitForCollections(sn, 30).length > 0, "the profile ran");
		String request = requests(sn, "4401");
		assertTrue(request.matches("\\d+"), "one running request: " + request);
		assertTrue(activeProfiles(sn).exists(), "kept in the active DB");

		SiteClient.Reply r = post("TemplateRef_DeviceActivationAction", "Action=Deactivate" + form(sn, request));
		assertTrue(r.body.contains("true") && r.body.contains("The requests were stopped."), r.body);
		assertTrue(requests(sn, "4401").isEmpty(), "no running request");
		assertTrue(CentralFixture.await(() -> post("ManagementRef_getAlarmsLog", "filterDeviceContainsText=DEV4401").body
		        .contains("Scripts were stopped on device DEV4401 (127.0.0.1)")), "the alarm log names the device");
		assertFalse(activeProfiles(sn).exists() && new String(Files.readAllBytes(
		        activeProfiles(sn).toPath())).contains("ID=\"1\""), "removed from the active DB");
	}

	/** An external caller names device and profile in one TemplateList and logs in with the request. */
	@Test
	void externalActivationStartsTheNamedProfile() throws Exception {
		String sn = device("4406", false);
		SiteClient.Reply r = client.post("External_TemplateRef_ActivateExternalDeviceTemplates", "TemplateList="
		        + SiteClient.enc("Dev1_" + sn + "_Tmp1_1_") + "&LoginName=admin&LoginPassword=admin", null);
		assertTrue(r.body.contains("<S>true</S>"), r.body);
		assertTrue(running(sn, "4406").matches("\\d+"), "the profile runs");
		assertTrue(activeProfiles(sn).exists(), "kept in the active DB");
		post("TemplateRef_stopAllActiveCPs", "DeviceNumber=1&Dev1=" + SiteClient.enc(sn));
	}

	@Test
	void abortEndsARunningExecutionWithoutStoringIt() throws Exception {
		importProductLine("4402", "PL4402", protocols(null, telnet(peer.port, 1), null, null, null,
		        false, false), 2, ONCE, body(2, cli("hang", "value (\\d+)")));
		String sn = addDevice("DEV4402", "4402", "PL4402");
		activate(sn, true);
		String request = running(sn, "4402");
		assertTrue(request.matches("\\d+"), request);
		assertTrue(post("TemplateRef_DeviceActivationAction", "Action=Abort" + form(sn, request)).body
		        .contains("The requests were aborted."));
		assertTrue(requests(sn, "4402").isEmpty());
		assertEquals(0, waitForCollections(sn, 8).length);
	}

	@Test
	void automaticProfilesAreStoppedAndResumed() throws Exception {
		String sn = device("4403", true);
		post("TemplateRef_resumeAllAutoCPs", "DeviceNumber=1&Dev1=" + SiteClient.enc(sn));
		assertFalse(running(sn, "4403").isEmpty(), "the automatic profile runs");
		assertTrue(post("TemplateRef_stopAllActiveCPs", "DeviceNumber=1&Dev1=" + SiteClient.enc(sn)).body
		        .contains("The collection profiles were stopped."));
		assertTrue(requests(sn, "4403").isEmpty(), "stopped");
		post("TemplateRef_resumeAllAutoCPs", "DeviceNumber=1&Dev1=" + SiteClient.enc(sn));
		assertFalse(running(sn, "4403").isEmpty(), "resumed");
		post("TemplateRef_stopCPForDevices", "CPRadio=1&DeviceNumber=1&Dev1=" + SiteClient.enc(sn));
		assertTrue(requests(sn, "4403").isEmpty(), "the profile is stopped on the device");
	}

	@Test
	void profileIsActivatedAndStoppedFromItsProductLine() throws Exception {
		String sn = device("4404", false);
		SiteClient.Reply page = client.get("TemplateRef_ActivateDeviceType?PLID=4404&CPRadio=1", admin);
		assertTrue(page.body.contains("value=\"Activate\""), page.body);
		post("TemplateRef_DeviceTypeTemplateActivationAction", "Action=Activate" + form(sn, "1"));
		String request = running(sn, "4404");
		assertTrue(request.matches("\\d+"), request);
		post("TemplateRef_DeviceTypeTemplateActivationAction", "Action=Deactivate" + form(sn, request));
		assertTrue(requests(sn, "4404").isEmpty());
	}

	@Test
	void activeProfilesOnDiskAreStartedAgainAtStartUp() throws Exception {
		String sn = device("4405", false);
		activate(sn, false);
		String request = running(sn, "4405");
		File dir = deviceFolder("ActiveDB", sn);
		Map<String, byte[]> saved = new HashMap<String, byte[]>();
		for (File f : dir.listFiles())
			saved.put(f.getName(), Files.readAllBytes(f.toPath()));
		post("TemplateRef_DeactivateDeviceRequests", form(sn, request).substring(1));
		assertTrue(requests(sn, "4405").isEmpty());

		// as after a restart: the profile is on disk and not in the collector
		dir.mkdirs();
		for (Map.Entry<String, byte[]> e : saved.entrySet())
			Files.write(new File(dir, e.getKey()).toPath(), e.getValue());
		new ExecuteActivatedCPs(dir.getParent()).run();
		assertFalse(running(sn, "4405").isEmpty(), "started again");
		post("TemplateRef_stopAllActiveCPs", "DeviceNumber=1&Dev1=" + SiteClient.enc(sn));
	}
}
