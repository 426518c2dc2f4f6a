package com.weltetra.domain.alarm.correlation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.SisDB;
import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.domain.collection.TelnetPeer;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.test.ChildJvm;
import com.weltetra.test.SiteClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * System alarms as the running Site Server raises them: correlated in SisDB, written by their
 * actions to the alarms/operational logs and shown by ManagementRef_getAlarmsLog.
 */
public class SystemAlarmsJobTest extends ManagementTestBase {

	static void waitFor(String what, ChildJvm.Condition condition) throws Exception {
		assertTrue(CentralFixture.await(condition), "timed out waiting for " + what);
	}

	static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	/** ALARM_STATUS of the stored alarm of this type and device, or null when there is none. */
	static Short storedStatus(int typeId, String deviceSN) {
		try (Connection c = SisDB.getInstance().getConnection();
		        PreparedStatement ps = c.prepareStatement(
		        "SELECT ALARM_STATUS FROM ALARMS_T WHERE ALARM_TYPE_ID = ? AND DEVICE_SN = ?")) {
			ps.setInt(1, typeId);
			ps.setString(2, deviceSN);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getShort(1) : null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void startUpAlarmIsLoggedAndShown() throws Exception {
		waitFor("the start-up alarm in the alarms log", () -> log("alarms").contains("<MsgID>2097166</MsgID>"));
		waitFor("the start-up alarm in the operational log", () -> log("operational").contains("<MsgID>2097166</MsgID>"));

		SiteClient.Reply r = client.get("ManagementRef_getAlarmsLog", admin);
		assertTrue(r.body.contains("Site Server started (OS "), r.body);
	}

	@Test
	void pairAlarmIsStoredSentOnceAndCleared() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("$device_sn", "h6-pair");
		params.put("$device_name", "h6-pair-device");
		params.put("$device_ip", "127.0.0.1");
		String set = "Failed to connect to device h6-pair-device (127.0.0.1) over SNMP.";
		String clear = "Connected to device h6-pair-device (127.0.0.1) over SNMP.";
		CorrelationHandler handler = CorrelationHandler.getInstance();

		handler.handleSystemAlarm(2228269, true, new HashMap<String, String>(params));
		waitFor("the set alarm", () -> log("alarms").contains(set));
		assertEquals(Short.valueOf((short) 1), storedStatus(2228269, "h6-pair"));

		// still violated: counted, not sent again
		handler.handleSystemAlarm(2228269, true, new HashMap<String, String>(params));
		handler.handleSystemAlarm(2228269, false, new HashMap<String, String>(params));
		waitFor("the clear alarm", () -> log("alarms").contains(clear));
		assertEquals(1, count(log("alarms"), set));
		assertEquals(null, storedStatus(2228269, "h6-pair"));

	}

	@Test
	void cleanerDeletesOnlyOldAlarms() throws Exception {
		long day = 24L * 60 * 60 * 1000;
		try (Connection c = SisDB.getInstance().getConnection();
		        PreparedStatement ps = c.prepareStatement(
		        "INSERT INTO ALARMS_T (ALARM_ID, ALARM_TYPE_ID, DEVICE_SN, START_TIME_FOR_SET) VALUES (?, ?, ?, ?)")) {
			ps.setString(1, "h6-old");
			ps.setInt(2, 2228291);
			ps.setString(3, "h6-clean");
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis() - 8 * day));
			ps.executeUpdate();
			ps.setString(1, "h6-new");
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis() - day));
			ps.executeUpdate();
			c.commit();
		}
		CorrelationDBCleaner.init().run();
		try (Connection c = SisDB.getInstance().getConnection();
		        PreparedStatement ps = c.prepareStatement("SELECT ALARM_ID FROM ALARMS_T WHERE DEVICE_SN = ?")) {
			ps.setString(1, "h6-clean");
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("h6-new", rs.getString(1));
			assertFalse(rs.next());
		}
	}

	@Test
	void deviceAddedAndCollectionFailureAlarmsAreLogged() throws Exception {
		int port;
		try (TelnetPeer gone = new TelnetPeer("dev> ")) {
			port = gone.port; // nothing listens there afterwards
		}
		CollectionFixture.start();
		CollectionFixture.importProductLine("4604", "PL4604", CollectionFixture.protocols(null, "<AgentPort>" + port
		        + "</AgentPort><ConnectionType>1</ConnectionType><Mode>1</Mode><WaitUntilPrompt>dev&gt;</WaitUntilPrompt>"
		        + "<LogInType>1</LogInType><LogOutType>1</LogOutType>", null, null, null, false, false), 2,
		        CollectionFixture.ONCE,
		        CollectionFixture.body(2, "<CR ID=\"1\" T=\"1\" N=\"cli\"><TCL><TCPL R=\"1\"><TCP T=\"1\">"
		        + "<V>show</V></TCP></TCPL></TCL>" + CollectionFixture.entry("(.*)") + "</CR>"));
		String sn = CollectionFixture.addDevice("DEV4604", "4604", "PL4604");
		waitFor("the device-added alarm", () -> log("alarms").contains("Device DEV4604 (127.0.0.1) was added by admin (Local)"));
		waitFor("the audit record", () -> log("audit").contains("Device DEV4604 (127.0.0.1) was added by admin"));

		String failed = "Failed to open a Telnet connection to device DEV4604 (127.0.0.1).";
		CollectionFixture.activate(sn, true);
		waitFor("the connection-failure alarm", () -> log("alarms").contains(failed));
		assertEquals(Short.valueOf((short) 1), storedStatus(2228282, sn));
		SiteClient.Reply r = client.post("ManagementRef_getAlarmsLog", "filterDeviceContainsText=dev4604", admin);
		assertTrue(r.body.contains(failed) && r.body.contains("Device DEV4604 (127.0.0.1) was added"), r.body);
		assertTrue(Pattern.compile("<td>\\d+</td><td>DEV4604&nbsp;127.0.0.1</td>").matcher(r.body).find(), r.body);
		assertFalse(r.body.contains("Site Server started"), r.body);
	}
}
