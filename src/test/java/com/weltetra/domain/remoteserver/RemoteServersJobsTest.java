package com.weltetra.domain.remoteserver;

import static com.weltetra.domain.remoteserver.CentralFixture.await;
import static com.weltetra.domain.remoteserver.CentralFixture.central;
import static com.weltetra.domain.remoteserver.CentralFixture.serverForm;
import static com.weltetra.domain.remoteserver.CentralFixture.siteId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.comsrv.CentralServerStandIn;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.remoteaccess.SelfSignedTls;
import com.weltetra.domain.management.TestLauncher;
import com.weltetra.domain.toolkit.ToolkitRepositoryImpl;
import com.weltetra.test.ChildJvm;
import com.weltetra.test.SiteClient.Reply;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Remote servers through ManagementRef against the central server stand-in: the lists and settings
 * pages, add/update/remove/set master, and each communication method (ping, send, mailbox,
 * heartbeat, Direct push).
 */
class RemoteServersJobsTest extends ManagementTestBase {

	@BeforeAll
	static void master() throws Exception {
		CentralFixture.master(client, admin);
	}

	private static String servers() throws Exception {
		return Encrypter.decryptFile(
		        new File(System.getProperty("user.dir"), "Data/Configuration/RemoteSupportServers.nne").getPath());
	}

	private static int inboxSize() throws Exception {
		return central().received().size();
	}

	private static List<File> newMessages(int before) throws Exception {
		List<File> all = central().received();
		return all.subList(Math.min(before, all.size()), all.size());
	}

	@Test
	void autoHttpServerAddListMailboxUpdateRemove() throws Exception {
		String form = serverForm("9001", "AutoHttp", "127.0.0.1:" + CentralFixture.httpPort, false);
		Reply r = post("ManagementRef_addRemoteServer", form, admin);
		assertTrue(r.body.contains("Remote+server+9001+was+added."), r.body);
		assertFalse(r.body.contains("could+not+be+reached"), "the stand-in answers the ping: " + r.body);
		assertTrue(servers().contains("ID=\"9001\"") && servers().contains("Method=\"AutoHttp\""), servers());

		r = get("ManagementRef_getServiceCenters", admin);
		assertTrue(r.body.contains("ManagementRef_getRemoteServerSettings?ID=9001") && r.body.contains("AutoHttp"), r.body);
		r = get("ManagementRef_getRemoteServerSettings?ID=9001", admin);
		assertTrue(r.body.contains("ManagementRef_updateRemoteServer")
		        && r.body.contains("value=\"127.0.0.1:" + CentralFixture.httpPort + "\""), r.body);
		assertTrue(r.body.contains("<option selected>AutoHttp</option>"), r.body);

		// the update restarts the getter, which fetches the mailbox at once
		File waiting = central().queueMessage(siteId(), "ComAck",
		        "<OriginalMessage ID=\"1\" Type=\"Report\"><D V=\"20260101 10:00:00\" Z=\"0\"/><Try>1</Try></OriginalMessage>");
		r = post("ManagementRef_updateRemoteServer", form.replace("HttpInterval=1", "HttpInterval=2"), admin);
		assertTrue(r.body.contains("Remote+server+9001+was+updated."), r.body);
		assertTrue(servers().contains("HttpInterval=\"2\""));
		assertTrue(await(() -> !waiting.exists()), "the mailbox was fetched");

		r = post("ManagementRef_checkRemoteAccess", "ID=9001", admin);
		assertTrue(r.body.contains("Remote access is not enabled"), r.body);

		r = post("ManagementRef_removeRemoteServer", "ID=9001", admin);
		assertTrue(r.body.contains("Remote server 9001 was deleted."), r.body);
		assertFalse(servers().contains("ID=\"9001\""));
		r = post("ManagementRef_removeRemoteServer", "ID=" + CentralFixture.MASTER, admin);
		assertTrue(r.body.contains("could not be deleted"), "the master stays: " + r.body);
	}

	@Test
	void setMasterAndMasterSettings() throws Exception {
		post("ManagementRef_addRemoteServer", serverForm("9002", "Manual", "", false), admin);
		try {
			Reply r = post("ManagementRef_setMaster", "ID=9002", admin);
			assertTrue(r.body.contains("Remote server 9002 is now the master."), r.body);
			assertEquals("9002", RemoteServerFacadeFactory.getRemoteServers().getMasterVendorID());
			assertTrue(get("ManagementRef_getRemoteServerMaster", admin).body.contains("ID=\"9002\""));
		} finally {
			post("ManagementRef_setMaster", "ID=" + CentralFixture.MASTER, admin);
			post("ManagementRef_removeRemoteServer", "ID=9002", admin);
		}
		assertTrue(get("ManagementRef_getRemoteServerMaster", admin).body.contains("ID=\"" + CentralFixture.MASTER + "\""));
		assertFalse(servers().contains("ID=\"9002\""));
	}

	@Test
	void masterTurnedOffByUpdateLeavesNoMasterAndUpdatesStillWork() throws Exception {
		post("ManagementRef_addRemoteServer", serverForm("9005", "Manual", "", true), admin);
		try {
			assertEquals("9005", RemoteServerFacadeFactory.getRemoteServers().getMasterVendorID());
			Reply r = post("ManagementRef_updateRemoteServer", serverForm("9005", "Manual", "", false), admin);
			assertTrue(r.body.contains("Remote+server+9005+was+updated."), r.body);
			assertEquals(null, RemoteServerFacadeFactory.getRemoteServers().getMasterVendorID());
			// with no master at all, an update still goes through
			r = post("ManagementRef_updateRemoteServer", serverForm("9005", "Manual", "", false), admin);
			assertTrue(r.body.contains("Remote+server+9005+was+updated."), r.body);
		} finally {
			post("ManagementRef_setMaster", "ID=" + CentralFixture.MASTER, admin);
			post("ManagementRef_removeRemoteServer", "ID=9005", admin);
		}
		assertEquals(CentralFixture.MASTER, RemoteServerFacadeFactory.getRemoteServers().getMasterVendorID());
	}

	@Test
	void heartbeatOfTheMasterIsAnsweredAndGoesUp() throws Exception {
		String advanced = "ShouldPingHTTP=false&ShouldPingSecured=false&ServerHost=&User=&Password=&DebugLevel=3"
		        + "&DBMaxSizeMb=100&RASessionsDBMaxSizeMb=100&MaximumReports=100&MaxNumberOfDataCollectionFilesPerDevice=10"
		        + "&MaximumCapacity=1048576&Notify=80&SyslogPort=0&SyslogDBCapacity=1000&SnmpEventPort=0"
		        + "&SnmpEventDBCapacity=1000&CommAckTimeoutHttp=60&CommAckTimeoutTcp=60&CommAckTimeoutDirect=60"
		        + "&SNMPSeverity=1&SNMPPort=162";
		int before = inboxSize();
		post("ManagementRef_updateAdvancedSiteServer", advanced
		        + "&HeartBeatStatus=on&UserHBMinIntervalDirect=60&UserHBMinIntervalHttp=60&UserHBMinIntervalTcp=60", admin);
		// (re)setting the master starts its heartbeat series with the setting in force
		post("ManagementRef_setMaster", "ID=" + CentralFixture.MASTER, admin);
		try {
			assertTrue(await(() -> newMessages(before).stream().anyMatch(f -> f.getName().startsWith("H"))),
			        "a heartbeat reached the central server");
			RemoteServerEntity master = RemoteServerFacadeFactory.getRemoteServers().getMasterServieCenter();
			assertTrue(await(() -> master.get_HbStatus() == HeartBeatStatus.UP), "the ComAck set the status up");
			assertTrue(get("ManagementRef_getServiceCenters", admin).body.contains("<td>3</td>"));
		} finally {
			post("ManagementRef_updateAdvancedSiteServer", advanced, admin);
		}
	}

	@Test
	void directServerPingSendAndPush() throws Exception {
		Reply r = post("ManagementRef_addRemoteServer",
		        serverForm("9003", "Direct", "127.0.0.1:" + CentralFixture.httpPort, false), admin);
		try {
			assertTrue(r.body.contains("Remote+server+9003+was+added."), r.body);
			assertFalse(r.body.contains("could+not+be+reached"), r.body);
			int before = inboxSize();
			r = post("ManagementRef_sendToSupport", "", admin);
			// the registration goes to each active service center, the Direct one by PUT /DirectConnection/
			assertTrue(await(() -> newMessages(before).stream().filter(f -> f.getName().startsWith("S")).count() >= 2),
			        "registration by AutoTcp and Direct: " + Arrays.toString(central().getInbox().list()));

			// the central side pushes by HTTP PUT to the site's own server
			File pushed = central().queueMessage(siteId(), "ComAck",
			        "<OriginalMessage ID=\"2\" Type=\"Report\"><D V=\"20260101 10:00:00\" Z=\"0\"/>"
			        + "<Try>1</Try></OriginalMessage>");
			assertEquals(1, central().pushDirect("127.0.0.1:" + TestLauncher.ensureStarted()));
			assertFalse(pushed.exists());
		} finally {
			post("ManagementRef_removeRemoteServer", "ID=9003", admin);
		}
	}
	@Test
	void toolkitFetchedFromTheMaster() throws Exception {
		Files.write(new File(central().getToolkits(), "probe.pl").toPath(), "print 1;".getBytes());
		Reply r = get("ManagementRef_fetchToolkit", admin);
		assertTrue(r.body.contains("The toolkit retrieval was started."), r.body);
		File tool = new File(ConfigurationParameters.getInstance().getToolkitFilesPath(), "probe.pl");
		assertTrue(await(tool::exists), "downloaded over AutoTcp: " + tool);
		assertEquals("print 1;", new String(Files.readAllBytes(tool.toPath())));
		// the store as the next start builds it from Toolkit/index.txt
		assertTrue(await(() -> new ToolkitRepositoryImpl().getToolkit("probe.pl") != null), "kept in the toolkit index");
	}

	@Test
	void importedCertificateIsLoggedWithItsAlarm() throws Exception {
		String[][] form = Arrays.stream(serverForm("9004", "AutoHttp", "127.0.0.1:" + ChildJvm.freePort(), false)
		        .replace("SSLConnection=false", "SSLConnection=true").split("&"))
		        .map(f -> f.split("=", 2)).toArray(String[][]::new);
		int alarms = log("alarms").split("<MsgID>2359331<").length;
		Reply r = client.upload("ManagementRef_addRemoteServer", form, "message", "central.cer",
		        new SelfSignedTls(new File(System.getProperty("user.dir"), "../rsj-tls")).certificateBytes(), admin);
		try {
			assertTrue(r.body.contains("Remote+server+9004+was+added.") && !r.body.contains("could+not+be+imported"), r.body);
			assertTrue(await(() -> log("alarms").split("<MsgID>2359331<").length > alarms), "certificate alarm");
		} finally {
			post("ManagementRef_removeRemoteServer", "ID=9004", admin);
		}
	}

	/** Adds an AutoHttp server over TLS with the stand-in's certificate, removes it again; returns the add reply. */
	private static String addOverTls(String id, String address, SelfSignedTls tls) throws Exception {
		String[][] form = Arrays.stream(serverForm(id, "AutoHttp", address, false)
		        .replace("SSLConnection=false", "SSLConnection=true").split("&"))
		        .map(f -> f.split("=", 2)).toArray(String[][]::new);
		try {
			return client.upload("ManagementRef_addRemoteServer", form, "message", "central.cer", tls.certificateBytes(),
			        admin).body;
		} finally {
			post("ManagementRef_removeRemoteServer", "ID=" + id, admin);
		}
	}

	@Test
	void httpsServerIsReachedOnlyByTheNameItsCertificateHolds() throws Exception {
		SelfSignedTls tls = new SelfSignedTls(new File(System.getProperty("user.dir"), "../rsj-tls"));
		CentralServerStandIn https = new CentralServerStandIn(new File(System.getProperty("user.dir"), "../rsj-https"), "9005");
		https.setSslContext(tls.serverContext);
		int port = https.startHttp(0);
		try {
			// the certificate names 127.0.0.1, not localhost
			String r = addOverTls("9005", "127.0.0.1:" + port, tls);
			assertTrue(r.contains("Remote+server+9005+was+added.") && !r.contains("could+not+be+reached"), r);
			r = addOverTls("9006", "localhost:" + port, tls);
			assertTrue(r.contains("Remote+server+9006+at+localhost%3A" + port + "+could+not+be+reached."), r);
		} finally {
			https.stop();
		}
	}

	private static boolean listed(String id) {
		return RemoteServerFacadeFactory.getRemoteServers().getAllServiceCenters().stream()
		        .anyMatch(e -> e.getServerId().equals(id));
	}

	@Test
	void unreadableServersFileFailsAddUpdateAndDeleteAndLeavesTheListAsTheFileHasIt() throws Exception {
		post("ManagementRef_addRemoteServer", serverForm("9007", "Manual", "", false), admin);
		String site = "ID=9210&MethodType=Manual&localId1=lab9210&destinationIds1=77&description1=Lab";
		post("ManagementRef_addRemoteVSE", site, admin);
		File file = new File(System.getProperty("user.dir"), "Data/Configuration/RemoteSupportServers.nne");
		byte[] saved = Files.readAllBytes(file.toPath());
		try {
			Files.write(file.toPath(), new byte[0]);
			Reply r = post("ManagementRef_addRemoteServer", serverForm("9008", "Manual", "", false), admin);
			assertTrue(r.body.contains("Remote+server+9008+could+not+be+saved"), r.body);
			assertFalse(listed("9008"), "a server the file does not hold is not listed");
			r = post("ManagementRef_removeRemoteServer", "ID=9007", admin);
			assertTrue(r.body.contains("Remote server 9007 could not be deleted."), r.body);
			assertTrue(listed("9007"), "a server the file still holds stays listed");
			r = post("ManagementRef_updateRemoteVSE", site, admin);
			assertTrue(r.body.contains("name=\"Success\" value=\"false\""), "a failed update is no success: " + r.body);
		} finally {
			Files.write(file.toPath(), saved);
			post("ManagementRef_removeRemoteServer", "ID=9007", admin);
			post("ManagementRef_removeRemoteVSE", "ID=9210", admin);
		}
		assertFalse(servers().contains("ID=\"9007\""));
	}
}
