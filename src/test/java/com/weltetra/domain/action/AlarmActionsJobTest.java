package com.weltetra.domain.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.weltetra.common.SisDB;
import com.weltetra.domain.alarm.SetAlarmEntity;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.SnmpPeer;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import zenmeren.LocaleManager;

/** The actions of the system alarms that the running Site Server raises (the SNMP trap as the licence's add-on allows it). */
public class AlarmActionsJobTest extends ManagementTestBase {

	/** The advanced settings form as the site template has them (mail server 127.0.0.1). */
	public static final String SETTINGS = advancedSettings("127.0.0.1", "80");

	static String addUser(String name, int systemSeverity) throws Exception {
		return client.post("ManagementRef_addNewUser", "UserName=" + name + "&UserPassword=pw-" + name
		        + "&UserType=Administrator&DisplayName=" + SiteClient.enc(LocaleManager.getInstance().getDisplayName("en_US"))
		        + "&UserFirstName=F&UserMiddleName=&UserLastName=L&UserEmail=" + name + "@site.test&UserPhoneNumber=1"
		        + "&SystemActive=on&SystemSeverity=" + systemSeverity + "&KnowledgeSeverity=4", admin).body;
	}

	static String mailsTo(GreenMail smtp, String address) throws Exception {
		StringBuilder b = new StringBuilder();
		for (MimeMessage m : smtp.getReceivedMessages())
			if (m.getAllRecipients()[0].toString().equals(address))
				b.append(m.getSubject()).append('\n').append(GreenMailUtil.getBody(m)).append('\n');
		return b.toString();
	}

	@Test
	void userAddedAlarmIsMailedByPolicyAndAudited() throws Exception {
		// the mail action uses the configured host on the SMTP port the code uses (25)
		GreenMail smtp = smtpOnPort25();
		smtp.start();
		try {
			// the mail server is checked when saved, so it is set while the SMTP server answers
			client.post("ManagementRef_updateAdvancedSiteServer", SETTINGS, admin);
			addUser("h6info", 1);
			addUser("h6major", 3);
			addUser("h6third", 1);
			String added = "User h6third was added by admin (Local).";
			assertTrue(CentralFixture.await(() -> mailsTo(smtp, "h6info@site.test").contains(added)),
			        "no alarm mail to h6info: " + mailsTo(smtp, "h6info@site.test"));
			Thread.sleep(500);
			// the severity-1 alarm is below the policy of h6major (3); other tests' later alarms may reach h6major
			assertFalse(mailsTo(smtp, "h6major@site.test").contains(added), mailsTo(smtp, "h6major@site.test"));
			assertTrue(mailsTo(smtp, "h6info@site.test").contains(": alarm\n"), mailsTo(smtp, "h6info@site.test"));
		} finally {
			smtp.stop();
			for (String u : new String[] {"h6info", "h6major", "h6third"})
				client.post("ManagementRef_removeUser", "UserName=" + u, admin);
		}
		assertTrue(CentralFixture.await(() -> log("audit")
		        .contains("<User T=\"Local\"><Name>admin</Name></User><MsgID>2359327</MsgID>")), log("audit"));
	}

	@Test
	void alarmWithTheSnmpTrapActionIsSentToTheManager() throws Exception {
		try (SnmpPeer manager = new SnmpPeer()) {
			client.post("ManagementRef_updateAdvancedSiteServer",
			        SETTINGS.replace("&SNMPPort=162", "&SNMPPort=" + manager.port) + "&SNMPIP0=127.0.0.1", admin);
			// the user-added alarm (Alarms.xml) has the SNMP trap action
			addUser("h6trap", 1);
			// the message is the second variable under the enterprise OID (".1.3.6.1.4.1.99999")
			String message = ConfigurationParameters.getInstance().getNSAEnterpriseOID().substring(1)
			        + ".2.2 = User h6trap was added by admin (Local).";
			assertTrue(CentralFixture.await(() -> manager.traps.stream().anyMatch(t -> t.toString().contains(message))),
			        "the trap at the manager: " + manager.traps);
		} finally {
			client.post("ManagementRef_updateAdvancedSiteServer", SETTINGS, admin);
			client.post("ManagementRef_removeUser", "UserName=h6trap", admin);
		}
	}

	@Test
	void storedAlarmListGoesToTheServiceCenters() throws Exception {
		CentralFixture.master(client, admin);
		// the site may send by itself
		client.post("ManagementRef_updateAdvancedSiteServer", SETTINGS + "&AutoSelfSend=on", admin);
		Map<String, String> params = new HashMap<String, String>();
		params.put("$device_sn", "h6-list");
		params.put("$device_name", "h6-list-device");
		params.put("$device_ip", "127.0.0.1");
		try {
			CorrelationHandler.getInstance().handleSystemAlarm(2228270, true, new HashMap<String, String>(params));
			SetAlarmEntity alarm = null;
			for (int i = 0; i < 100 && alarm == null; i++, Thread.sleep(100))
				try (Connection c = SisDB.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(
				        "SELECT * FROM ALARMS_T WHERE ALARM_TYPE_ID = ? AND DEVICE_SN = ? AND ALARM_STATUS = 1")) {
					ps.setInt(1, 2228270);
					ps.setString(2, "h6-list");
					ResultSet rs = ps.executeQuery();
					if (rs.next())
						alarm = new SetAlarmEntity(rs, 1);
				}
			assertNotNull(alarm, "the stored alarm");
			List<File> before = CentralFixture.central().received();
			// the alarm list action, as the alarm's actions queue it (a minute later)
			new ActionSendAlarmList(new Date(), alarm).execute();
			assertTrue(CentralFixture.await(() -> CentralFixture.central().received().stream().anyMatch(f -> !before.contains(f)
			        && f.getName().startsWith("L") && CentralFixture.messageText(f)
			        .contains("Failed to connect to device h6-list-device (127.0.0.1) over Telnet."))),
			        "the alarm list at the central server");
		} finally {
			CorrelationHandler.getInstance().handleSystemAlarm(2228270, false, params);
			client.post("ManagementRef_updateAdvancedSiteServer", SETTINGS, admin);
		}
	}
}
