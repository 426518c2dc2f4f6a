package zenmeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.scheduler.QuartzSchedulerFacade;
import com.weltetra.common.scheduler.SchedulerFacade;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.management.ModuleGuardian;
import com.weltetra.domain.management.SystemGuard;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.test.SiteClient.Reply;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Licence page, logs, diagnostics and the small pages of SiteRef. */
class SiteRefJobsTest extends ManagementTestBase {

	@Test
	void licencePageRefusesText() throws Exception {
		Reply r = get("SiteRef_getAbout", admin);
		assertTrue(r.body.contains("Version: 1") && r.body.contains("ProActive") && r.body.contains("SiteRef_getTextDialog"),
		        r.body);
		assertTrue(get("SiteRef_getTextDialog", admin).body.contains("SiteRef_setLicense"));

		File licence = new File(System.getProperty("user.dir"), "License/license.dat");
		boolean existed = licence.exists();
		long proActive = SiteManagerFactory.getSiteManager().getProActive();
		r = post("SiteRef_setLicense", "license=not+a+licence", admin);
		assertTrue(r.body.contains("The licence is not valid"), r.body);
		r = post("SiteRef_setLicense", "license=", admin);
		assertTrue(r.body.contains("The licence is not valid"), r.body);
		assertEquals(existed, licence.exists(), "no licence file is written");
		assertEquals(proActive, SiteManagerFactory.getSiteManager().getProActive());

		String operator = addAndLogin("srjOperator", "Operator");
		r = post("SiteRef_setLicense", "license=x", operator);
		assertTrue(r.body.contains("You may not do this action."), r.body);
		assertTrue(get("SiteRef_getAbout", operator).body.contains("You may not do this action."));
		post("ManagementRef_removeUser", "UserName=srjOperator", admin);
	}

	/** Appends a record as the log actions write it (one Rec a line) to a live log file. */
	private static void record(String log, String text, int severity) throws Exception {
		String rec = "<Rec><Body><User T=\"Local\"><Name>admin</Name></User><MsgID>1</MsgID><MsgParams></MsgParams><Msg><![CDATA["
		        + text + "]]></Msg><SE>" + severity + "</SE><TimeGenerated><D V=\"20240101 10:00:00\" Z=\"0\"/><SD>1</SD>"
		        + "</TimeGenerated><Device><IP>127.0.0.1</IP><DN>srjDevice</DN></Device></Body></Rec>\n";
		Files.write(new File(System.getProperty("user.dir"), "log/" + log).toPath(), rec.getBytes(StandardCharsets.UTF_8),
		        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	@Test
	void logPages() throws Exception {
		record("audit/audit_log", "srj audit record", 3);
		Reply r = get("ManagementRef_getAuditLog", admin);
		assertTrue(r.body.contains("srj audit record") && r.body.contains("name=\"RequestedPage\""), r.body);
		record("operational/operational_log", "srj operational record", 3);
		r = get("ManagementRef_getOperationalLog", admin);
		assertTrue(r.body.contains("srj operational record"), r.body);

		record("alarms/alarms_log", "srj minor alarm", 1);
		record("alarms/alarms_log", "srj major alarm", 3);
		r = post("ManagementRef_getAlarmsLog", "filterSeverity=2&filterMessageContainsText=SRJ", admin);
		assertTrue(r.body.contains("srj major alarm") && !r.body.contains("srj minor alarm"), r.body);
		r = post("ManagementRef_getAlarmsLog", "filterDeviceContainsText=otherDevice", admin);
		assertFalse(r.body.contains("srj major alarm"), r.body);
		r = post("ManagementRef_getAlarmsLog", "filterMessageContainsText=no-such-alarm", admin);
		assertFalse(r.body.contains("srj major alarm"), r.body);

		String operator = addAndLogin("srjLogs", "Operator");
		assertTrue(get("ManagementRef_getAuditLog", operator).body.contains("You may not do this action."));
		post("ManagementRef_removeUser", "UserName=srjLogs", admin);

		r = get("SiteRef_getSiteLog", admin);
		assertTrue(r.body.contains("Site.log content") && r.body.length() > 200, r.body);
	}

	@Test
	void diagnostics() throws Exception {
		Reply r = get("SiteRef_getDiagnosticInfo?Pools=1", admin);
		assertTrue(r.body.contains("<CollectorPool>") && r.body.contains("<UIPool>"), r.body);
		r = get("SiteRef_getDiagnosticInfo?ThreadDump=1", admin);
		assertTrue(r.body.contains("Thread dump end."), r.body);
		assertTrue(get("SiteRef_getStatus", admin).body.contains("Online: "));
	}

	@Test
	void systemGuardJobRunsTheGuardians() throws Exception {
		CountDownLatch guarded = new CountDownLatch(1);
		ModuleGuardian guardian = new ModuleGuardian() {
			public void guard() {
				guarded.countDown();
			}

			public String info() {
				return "test guardian";
			}
		};
		SystemGuard.getInstance().registerModuleGuard(guardian);
		try {
			SchedulerFacade scheduler = QuartzSchedulerFacade.getSchedulerFacade();
			assertTrue(scheduler.isScheduled("SystemGuardJobName", "SystemGuardGroup"));
			scheduler.triggerJobNow("SystemGuardJobName", "SystemGuardGroup");
			assertTrue(guarded.await(20, TimeUnit.SECONDS), "guard() was called by the Quartz job");
		} finally {
			SystemGuard.getInstance().unregisterModuleGuard(guardian);
		}
	}

	@Test
	void pagesAndDialogs() throws Exception {
		Reply r = get("SiteRef_getMessagePage?Success=true&MessageText=srjHello%252C%2B%25281%2529_RM_NEW_LINE_srj&Header=About",
		        admin);
		assertTrue(r.body.contains("srjHello, (1)") && r.body.contains("<br>"), r.body);
		r = get("SiteRef_getMsgForUIDialog?dialogType=info&msgId=110&header=About", admin);
		assertTrue(r.body.startsWith("{\"type\":\"info\"") && r.body.contains("settings+were+saved"), r.body);
		r = get("SiteRef_getLogo", admin);
		assertTrue(r.body.contains("ManagementRef_getUsersList") && r.body.contains("SiteRef_Logout"), r.body);
		r = get("SiteRef_getImport", admin);
		assertTrue(r.body.contains("ImportRef_Import"), r.body);
		r = get("SiteRef_getPreHtml?HtmlName=srj.html", null);
		assertTrue(r.body.contains("window.location = \"srj.html\""), r.body);
		r = get("SiteRef_index?src=SiteRef_Main", admin);
		assertTrue(r.body.contains("SiteRef_Main"), r.body);
		assertFalse(get("SiteRef_getLogo", null).body.contains("ManagementRef_getUsersList"), "needs a session");
	}

	/** A parameter without a value keeps the ones after it; a posted URL with a query still reaches its handler. */
	@Test
	void requestParameters() throws Exception {
		Reply r = get("SiteRef_getMsgForUIDialog?refresh&dialogType=info&msgId=110&header=About", admin);
		assertTrue(r.body.startsWith("{\"type\":\"info\"") && r.body.contains("settings+were+saved"), r.body);
		r = post("SiteRef_getMsgForUIDialog?refresh=1", "dialogType=info&msgId=110&header=About", admin);
		assertTrue(r.body.startsWith("{\"type\":\"info\"") && r.body.contains("settings+were+saved"), r.body);
	}

	/** Each message ID that the code passes as a literal or an IMessageConstants constant has a text in Messages.xml. */
	@Test
	void everyRaisedMessageIdHasAText() throws Exception {
		String texts = siteFile("Data/Configuration/Messages.xml");
		Map<String, String> constants = new HashMap<String, String>();
		for (Field f : IMessageConstants.class.getFields())
			if (f.get(null) instanceof String && ((String) f.get(null)).matches("\\d+"))
				constants.put(f.getName(), (String) f.get(null));
		Pattern raised = Pattern.compile(
		        "(?:Message\\s*\\(\\s*\\w+\\s*,|Logger\\s*\\.\\s*[A-Z]+\\s*\\(|SiteException\\s*\\([^;]*?,)"
		        + "\\s*\"(\\d+)\"|\\b(c_\\w+)\\b");
		Set<String> missing = new TreeSet<String>();
		try (Stream<Path> files = Files.walk(new File(System.getProperty("basedir"), "src/main/java").toPath())) {
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				Matcher m = raised.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
				while (m.find()) {
					String id = m.group(1) != null ? m.group(1) : constants.get(m.group(2));
					if (id != null && !p.endsWith("IMessageConstants.java") && !texts.contains("<Message ID=\"" + id + "\" "))
						missing.add(id + " " + p.getFileName());
				}
			}
		}
		assertTrue(missing.isEmpty(), "no text for " + missing);
	}
}
