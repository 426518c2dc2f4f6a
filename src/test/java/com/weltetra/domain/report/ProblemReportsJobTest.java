package com.weltetra.domain.report;

import static com.weltetra.domain.collection.CollectionFixture.activate;
import static com.weltetra.domain.collection.CollectionFixture.snmpDevice;
import static com.weltetra.domain.collection.CollectionFixture.waitForCollections;
import static com.weltetra.domain.management.ManagementTestBase.log;
import static com.weltetra.domain.management.ManagementTestBase.quota;
import static com.weltetra.domain.remoteserver.CentralFixture.awaitReports;
import static com.weltetra.domain.remoteserver.CentralFixture.reports;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.domain.collection.SnmpPeer;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.test.SiteClient;
import com.weltetra.test.SiteClient.Reply;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Problem reports through ReportRef on the running Site Server: a device with one stored data
 * collection, the central server stand-in as the master service center.
 */
class ProblemReportsJobTest {

	private static SiteClient client;
	private static String admin;
	private static String sn;

	@BeforeAll
	static void deviceWithCollection() throws Exception {
		CollectionFixture.start();
		client = CollectionFixture.client;
		admin = CollectionFixture.admin;
		CentralFixture.master(client, admin);
		try (SnmpPeer peer = new SnmpPeer()) {
			sn = snmpDevice("4601", peer, 7, CollectionFixture.ONCE);
			activate(sn, true);
			assertEquals(1, waitForCollections(sn, 30).length);
		}
	}

	/** The NewProblemReport form as the page sends it: the device's collections of the last day. */
	static String newReport(String action, String ticket) {
		return "Action=" + action + "&DeviceListForSearch=" + SiteClient.enc("Dev1_" + sn + "_")
		        + "&RemoteVendorServerList=" + SiteClient.enc("RemoteVendorServer1_" + CentralFixture.MASTER + "_")
		        + "&AttachData=true&Last=24&SelectCollection=0&AcRa=on&AcRc=on&AcRm=on&AcRv=on&AcRt=on&SE=0"
		        + "&TroubleTicket=" + ticket + "&Dsc=h6+report";
	}

	static String history() throws Exception {
		return client.post("ReportRef_getReportHistory", "Dev1=Any+Device&TroubleTicket=&SE=0&Last=24&SelectCollection=0"
		        + "&ResultSize=100&Manual=1&AnalysisViolation=1&Daily=1&AutomaticByProfile=1&TaskExecution=1", admin).body;
	}

	static String reportId(String ticket) throws Exception {
		String h = history();
		Matcher m = Pattern.compile("ReportNumber=(\\d+)\">\\d+</a></td>(<td>[^<]*</td>){3}<td>" + ticket + "<").matcher(h);
		assertTrue(m.find(), h);
		return m.group(1);
	}

	static void assertZip(Reply r) {
		assertTrue(r.head.contains("Content-Disposition: attachment") && r.bytes.length > 2 && r.bytes[0] == 'P'
		        && r.bytes[1] == 'K', r.head);
	}

	@Test
	void newReportIsExportedSentListedViewedResentAndDeleted() throws Exception {
		Reply r = client.get("ReportRef_NewProblemReport", admin);
		assertTrue(r.body.contains("value=\"Dev1_" + sn + "_\"") && r.body.contains("RemoteVendorServer1_9000_"), r.body);

		assertZip(client.post("ReportRef_NewProblemReportSubmit", newReport("Export", "TT-H6-E"), admin));
		long sent = reports();
		r = client.post("ReportRef_NewProblemReportSubmit", newReport("Send", "TT-H6-S"), admin);
		assertTrue(r.body.contains("was sent to 9000."), r.body);
		awaitReports(sent + 1);

		String id = reportId("TT-H6-S");
		reportId("TT-H6-E");
		r = client.get("ReportRef_viewReport?ReportNumber=" + id, admin);
		assertTrue(r.body.contains("trouble ticket TT-H6-S") && r.body.contains("h6 report"), r.body);
		Matcher collection = Pattern.compile("<td>(\\d+) </td>").matcher(r.body);
		assertTrue(collection.find(), r.body);
		r = client.get("ReportRef_getCollectionForDevice?ReportID=" + id + "&SN=" + SiteClient.enc(sn), admin);
		assertTrue(r.body.contains("<td>" + collection.group(1) + "</td>"), r.body);
		assertTrue(Pattern.compile("<td>\\d{8} \\d\\d:\\d\\d:\\d\\d</td>").matcher(r.body).find(), r.body);

		r = client.get("ReportRef_getSendReport?ReportNumber=" + id, admin);
		assertTrue(r.body.contains("ReportRef_SendReportHistory") && r.body.contains("<option value=\"9000\">"), r.body);
		r = client.post("ReportRef_SendReportHistory", "ReportNumber=" + id + "&RemoteVendorServer1=9000", admin);
		assertTrue(r.body.contains("Problem report " + id + " was sent to 9000."), r.body);
		awaitReports(sent + 2);
		r = client.get("ReportRef_getExportReport?ReportNumber=" + id, admin);
		assertTrue(r.body.contains("ReportRef_exportReportHistory"), r.body);
		assertZip(client.post("ReportRef_exportReportHistory", "ReportNumber=" + id + "&RemoteVendorServer1=9000", admin));
		assertTrue(client.get("ReportRef_cancelFromSend?ReportNumber=" + id + "&View=1", admin).body
		        .contains("Problem report " + id));
		assertTrue(client.get("ReportRef_cancelFromExport?ReportNumber=" + id, admin).body
		        .contains("ReportRef_getReportHistory"));

		r = client.post("ReportRef_deleteReport", "ReportNumber=" + id, admin);
		assertTrue(r.body.contains("The problem report was deleted."), r.body);
		assertFalse(history().contains("TT-H6-S"));
		assertTrue(CentralFixture.await(() -> log("audit").contains("<MsgID>2359325</MsgID>")
		        && log("audit").contains("<MsgID>2359321</MsgID>")), log("audit"));
	}

	@Test
	void viewingAMissingReportSaysItIsNotFound() throws Exception {
		Reply r = client.get("ReportRef_viewReport?ReportNumber=999999", admin);
		assertTrue(r.body.contains("The+problem+report+was+not+found."), r.body);
	}

	@Test
	void searchAndDeviceListPagesLeadToTheReport() throws Exception {
		assertTrue(client.get("ReportRef_getReportHistorySearch", admin).body.contains("<option value=\"" + sn + "\">"));
		assertTrue(client.get("ReportRef_DeviceListForReport", admin).body.contains("<td>" + sn + "</td>"));
		assertTrue(client.get("ReportRef_getNewProblemReportCollection", admin).body
		        .contains("ReportRef_NewProblemReportCollections"));
		Reply r = client.post("ReportRef_NewProblemReportCollections", "DeviceListForSearch=" + SiteClient.enc("Dev1_" + sn + "_")
		        + "&Last=24&SelectCollection=0&SE=0&ResultSize=100&AcRa=on&AcRc=on&AcRm=on&AcRv=on&AcRt=on", admin);
		assertTrue(r.body.contains("name=\"CollectionList\" value=\"Col1_"), r.body);
		assertTrue(Pattern.compile("<td>\\d{8} \\d\\d:\\d\\d:\\d\\d</td>").matcher(r.body).find(), r.body);

		// from another program: the user's credentials and the device address open the new report
		r = client.post("ReportRef_ExternalNewProblemReport", "LoginName=admin&LoginPassword=admin&IP=127.0.0.1", null);
		assertTrue(r.body.contains("ReportRef_NewProblemReport") && r.body.contains("_" + sn + "_"), r.body);
		r = client.post("ReportRef_ExternalNewProblemReport", "LoginName=admin&LoginPassword=wrong&IP=127.0.0.1", null);
		assertFalse(r.body.contains("ReportRef_NewProblemReport"), r.body);
		r = client.post("ReportRef_DeviceListForReportForExternal", "LoginName=admin&LoginPassword=admin", null);
		assertTrue(r.body.contains("var ID = "), r.body);
	}

	@Test
	void benchmarkReportIsSentToTheMaster() throws Exception {
		long sent = reports();
		Reply r = client.post("TemplateRef_ExternalSendReportBenchmark", "LoginName=admin&DeleteReport=false&SendToVendor=true"
		        + "&SleepBeforeSend=0&AttachData=true&Last=24&SelectCollection=0&AcRm=on&AcRa=on&AcRc=on&AcRv=on&AcRt=on&SE=0"
		        + "&Dev1=" + SiteClient.enc(sn), null);
		assertEquals("Report was sent.", r.body);
		awaitReports(sent + 1);
	}

	@Test
	void quotaKeepsTheNewestReportsAndWarns() throws Exception {
		long before = QuotaHandler.getInstance().getCurrentNumOfReports();
		client.post("ManagementRef_updateAdvancedSiteServer", quota((int) before + 2, 0), admin);
		try {
			for (String ticket : new String[] {"TT-Q1", "TT-Q2", "TT-Q3"})
				assertZip(client.post("ReportRef_NewProblemReportSubmit", newReport("Export", ticket), admin));
			// at the maximum the oldest are deleted down to the notify level (0 %) before the new one is kept
			String h = history();
			assertTrue(h.contains("TT-Q3") && !h.contains("TT-Q2") && !h.contains("TT-Q1"), h);
			assertEquals(1, QuotaHandler.getInstance().getCurrentNumOfReports());
			assertTrue(CentralFixture.await(() -> log("alarms").contains("<MsgID>2228295</MsgID>")),
			        "the database-size warning alarm");
		} finally {
			client.post("ManagementRef_updateAdvancedSiteServer", quota(100, 80), admin);
		}
	}
}
