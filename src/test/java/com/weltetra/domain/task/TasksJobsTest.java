package com.weltetra.domain.task;

import static com.weltetra.domain.remoteserver.CentralFixture.await;
import static com.weltetra.domain.remoteserver.CentralFixture.central;
import static com.weltetra.domain.remoteserver.CentralFixture.siteId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.domain.collection.FtpPeer;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.test.SiteClient.Reply;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Activities from the central server (a Task object pushed by the AutoTcp master) through
 * ImportRef_Import, the security-policy states and TaskRef's approve, reject and abort; the site
 * upgrade and the software distribution hand their module to the watchdog folders, a file
 * distribution puts its file in the site's folder, and the licence's VPN mode bounds them.
 */
class TasksJobsTest extends ManagementTestBase {

	private static final String MASTER = CentralFixture.MASTER;

	@BeforeAll
	static void master() throws Exception {
		CentralFixture.master(client, admin);
	}

	/** A site upgrade (type 15) for the site itself, with its module as a UserFile. */
	static void sendSiteUpgrade(int id) throws Exception {
		sendTask(id, 15, "Upgrade" + id, "<Parameter><N>TASK_TIMEOUT</N><V>1</V></Parameter>", "upgrade" + id + ".zip", "module");
	}

	/** An activity of the given type for the site itself, with its file as a UserFile. */
	static void sendTask(int id, int type, String name, String parameters, String fileName, String content) throws Exception {
		sendTask(id, type, name, parameters, fileName, content, null);
	}

	/** As above, for the device with this unique ID when it is not null. */
	static void sendTask(int id, int type, String name, String parameters, String fileName, String content, String device)
	        throws Exception {
		String task = "<SSPTask ID=\"" + id + "\" VSID=\"" + MASTER + "\" Type=\"" + type + "\" N=\"" + name + "\">"
		        + "<ExecutionType>1</ExecutionType><ExecutionDate></ExecutionDate><Brief>" + name
		        + "</Brief><Dsc>" + name + "</Dsc>"
		        + "<DestinationType>" + (device == null ? 1 : 2) + "</DestinationType><RAPort>0</RAPort><RC>0</RC><SE>0</SE><RM></RM>"
		        + "<RPL/><SubTaskList>" + (device == null ? "" : "<SubTask ID=\"1\"><State>0</State><ChangedBy><Username>op</Username>"
		        + "<FirstName>Op</FirstName><LastName>Erator</LastName></ChangedBy><UpdateDate><D V=\"20260101 10:00:00\" Z=\"0\"/>"
		        + "</UpdateDate><Device SN=\"" + device + "\" ID=\"\"/><CP ID=\"\"><N></N></CP><RC>0</RC><RM></RM><SE>0</SE>"
		        + "<RPL/><FL/><Stage Code=\"\"><Dsc></Dsc></Stage></SubTask>") + "</SubTaskList>"
		        + "<ParameterList>" + parameters + "</ParameterList><CMDL/>"
		        + "<PL ID=\"\" N=\"\" Vn=\"\"/><PG ID=\"0\"><N></N></PG>"
		        + "<DueDate><D V=\"\" Z=\"0\"/></DueDate><RuleExpirationDate/>"
		        + "<Source Type=\"Vendor\" ID=\"" + MASTER + "\" Version=\"99.0\"/><CreatedBy ID=\"7\"><Username>op</Username>"
		        + "<FirstName>Op</FirstName><LastName>Erator</LastName></CreatedBy>"
		        + "<ArrivalDate><D V=\"20260101 10:00:00\" Z=\"0\"/></ArrivalDate><FN>" + fileName + "</FN></SSPTask>";
		central().queueMessage(siteId(), new String[][] {{"Task", task}, {"UserFile", fileName}},
		        Collections.singletonMap(fileName, content.getBytes(StandardCharsets.UTF_8)));
	}

	static TaskObject task(int id) {
		return TaskManager.getInstance().getTask(new TaskIdentifier(MASTER, id, 1));
	}

	static short state(int id) {
		TaskObject t = task(id);
		return t == null ? -1 : t.getCurrentState();
	}

	/** Policy rule 0 for site upgrades (action 11) from remote users: 0 forbidden, 2 needs approval. */
	private static void rule(int permission) throws Exception {
		post("PolicyManagementRef_updateRule",
		        "Order=-1&ActionID=11&PermissionValue=" + permission + "&Params=6_N9_Remote", admin);
	}

	@AfterEach
	void dropRule() throws Exception {
		String rules = siteFile("Data/PolicyManagement/policyManagement.xml");
		if (rules.contains("<Action ID=\"11\"")) {
			int count = rules.split("<Rule ").length - 1;
			StringBuilder order = new StringBuilder("0_-1");
			for (int i = 1; i < count; i++)
				order.append('_').append(i).append('_').append(i);
			post("PolicyManagementRef_updatePolicyManagementList", "NeedToSave=true&Params=" + order, admin);
		}
	}

	/** Whether a task-status message (T) that reached the central server mentions all the given texts. */
	private static boolean statusSent(String... texts) throws Exception {
		for (File f : central().received())
			if (f.getName().startsWith("T") && Arrays.stream(texts).allMatch(CentralFixture.messageText(f)::contains))
				return true;
		return false;
	}

	@Test
	void approvedSiteUpgradeIsHandedToTheWatchdogAndCanBeAborted() throws Exception {
		rule(2);
		File WATCHDOG = new File(SiteManagerFactory.getSiteManager().getSWDistributionRoot());
		WATCHDOG.mkdirs();
		File status = new File(WATCHDOG, "status.watchdog");
		Files.write(status.toPath(), "0".getBytes());
		sendSiteUpgrade(501);
		assertTrue(await(() -> state(501) == 4), "waiting for approval");
		Reply r = get("TaskRef_getTasks", admin);
		assertTrue(r.body.contains("Upgrade501") && r.body.contains("TaskRef_approveTask"), r.body);
		assertTrue(await(() -> statusSent("ID=\"501\"")), "the state went back to the master");

		r = post("TaskRef_approveTask", "TasksList=" + MASTER + "_501_1", admin);
		assertTrue(r.body.contains("The activities were approved."), r.body);
		assertTrue(await(() -> new String(Files.readAllBytes(status.toPath())).trim().equals("1")),
		        "the watchdog is asked to run");
		assertTrue(new File(WATCHDOG, "In/upgrade501.zip").exists(), "the module waits in the watchdog's In/");
		assertEquals(6, state(501), "executing until the watchdog is done");
		File[] saved = new File(WATCHDOG, "In/SiteServer").listFiles();
		assertNotNull(saved, "the activity is saved for the upgraded site");

		r = get("TaskRef_viewTask?TasksList=" + MASTER + "_501_1&WinTitle=Upgrade", admin);
		assertTrue(r.body.contains("PROGRESS") && r.body.contains("class=\"State\">6<"), r.body);

		r = post("TaskRef_abortTasks", "TasksList=" + MASTER + "_501_1", admin);
		assertTrue(r.body.contains("The activities were aborted."), r.body);
		assertEquals(7, state(501));
		r = get("TaskRef_viewTask?TasksList=" + MASTER + "_501_1&WinTitle=Upgrade", admin);
		assertTrue(r.body.contains("The activity was aborted by "), r.body);
		Files.write(status.toPath(), "0".getBytes());
	}

	@Test
	void rejectedAndForbiddenTasksAreFinishedAndReported() throws Exception {
		rule(2);
		sendSiteUpgrade(502);
		assertTrue(await(() -> state(502) == 4), "waiting for approval");
		Reply r = post("TaskRef_rejectTask", "TasksList=" + MASTER + "_502_1", admin);
		assertTrue(r.body.contains("The activities were rejected."), r.body);
		assertEquals(7, state(502));
		assertTrue(await(() -> statusSent("2030")), "the rejection went back to the master");
		r = post("TaskRef_rejectTask", "TasksList=" + MASTER + "_502_1", admin);
		assertTrue(r.body.contains("Not all activities were rejected."), "a finished task can't be rejected again: " + r.body);

		dropRule();
		rule(0);
		sendSiteUpgrade(503);
		assertTrue(await(() -> statusSent("2047")), "the refusal went back to the master");
		assertNull(task(503), "a forbidden activity is not kept");
	}

	@Test
	void rejectingAnUnknownActivityLeavesTheWaitingOneAlone() throws Exception {
		rule(2);
		sendSiteUpgrade(504);
		assertTrue(await(() -> state(504) == 4), "waiting for approval");
		Reply r = post("TaskRef_rejectTask", "TasksList=" + MASTER + "_599_1", admin);
		assertTrue(r.body.contains("Not all activities were rejected."), r.body);
		assertEquals(4, state(504), "the waiting activity is not the one rejected");
		post("TaskRef_rejectTask", "TasksList=" + MASTER + "_504_1", admin);
	}

	@Test
	void executingTaskExpiresAtItsTimeoutBeforeTheRuleEnd() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		Date arrival = new Date();
		params.put("RULE_EXPIRATION_DATE", new Date(arrival.getTime() + 3600000L));
		params.put("TASK_TIMEOUT", Long.valueOf(60000L));
		params.put("LAST_UPDATE_DATE", arrival);
		assertEquals(new Date(arrival.getTime() + 60000L), new StateExecuted().getDateToBeExecuted(params, null));
	}

	@Test
	void fileIsDistributedToTheSiteAndTheMasterGetsItsState() throws Exception {
		File distributed = new File(ConfigurationParameters.getInstance().getVendorServerFilesPath(), "h17file.txt");
		sendTask(511, 2, "File511", "", "h17file.txt", "for the site");
		assertTrue(await(() -> "for the site".equals(Files.readString(distributed.toPath()))), "the file in " + distributed);
		assertTrue(await(() -> statusSent("ID=\"511\"", "<State>7</State>", "<RC>0</RC><RM></RM><SE>0</SE>")),
		        "the finished state went back to the master");
	}

	@Test
	void fileIsDistributedToADeviceAndItsFtpSessionIsClosed() throws Exception {
		CollectionFixture.start();
		Path home = Files.createTempDirectory("ftp");
		try (FtpPeer peer = new FtpPeer(home)) {
			CollectionFixture.importProductLine("4531", "PL4531", CollectionFixture.protocols(null, null, null,
			        CollectionFixture.ftp(peer.port, 1), null, false, false), 8, CollectionFixture.ONCE,
			        CollectionFixture.body(8, CollectionFixture.ftpGet("h18file.txt")));
			String device = CollectionFixture.addDevice("DEV4531", "4531", "PL4531");
			sendTask(514, 2, "File514", "<Parameter><N>DESTINATION_DIRECTORY</N><V>/</V></Parameter>", "h18file.txt",
			        "for the device", device);
			assertTrue(await(() -> Files.exists(home.resolve("h18file.txt"))), "the file on the device");
			Field server = FtpPeer.class.getDeclaredField("server");
			server.setAccessible(true);
			FtpStatistics statistics = ((DefaultFtpServer) server.get(peer)).getServerContext().getFtpStatistics();
			assertTrue(await(() -> statistics.getCurrentConnectionNumber() == 0), "the FTP session is closed");
		}
	}

	@Test
	void softwareIsHandedToTheWatchdogAndTheMasterGetsItsState() throws Exception {
		File watchdog = new File(SiteManagerFactory.getSiteManager().getSWDistributionRoot());
		watchdog.mkdirs();
		File status = new File(watchdog, "status.watchdog");
		Files.write(status.toPath(), "0".getBytes());
		sendTask(512, 11, "Software512", "", "software512.zip", "package");
		try {
			assertTrue(await(() -> Files.readString(status.toPath()).trim().equals("1")), "the watchdog is asked to run");
			assertEquals("package", Files.readString(new File(watchdog, "In/software512.zip").toPath()));
			assertTrue(new File(watchdog, "In/SiteServer/" + TaskDBLayer.getInstance().getRelativeTasksDir() + MASTER
			        + "_512_1.xml")
			        .isFile(), "the activity is saved for the watchdog");
			assertTrue(await(() -> statusSent("ID=\"512\"", "<State>6</State>")), "the executing state went back to the master");
		} finally {
			post("TaskRef_abortTasks", "TasksList=" + MASTER + "_512_1", admin);
			Files.write(status.toPath(), "0".getBytes());
		}
	}

	@Test
	void activityAboveTheLicensedVpnModeIsRefused() throws Exception {
		sendTask(513, 2, "Vpn513", "<Parameter><N>DAEMON_TYPE</N><V>1</V><VPNMode>1</VPNMode></Parameter>", "vpn513.txt", "x");
		assertTrue(await(() -> statusSent("ID=\"513\"", "<RC>2058</RC>")), "the refusal went back to the master");
		assertNull(task(513), "a refused activity is not kept");
	}
}
