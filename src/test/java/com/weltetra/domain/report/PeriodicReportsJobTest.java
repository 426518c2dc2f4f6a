package com.weltetra.domain.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.domain.collection.SnmpPeer;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.remoteserver.CentralFixture;

import java.io.File;
import java.util.Arrays;
import java.util.Date;


import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;

/** The periodic report thread of the running Site Server: online to the master, offline into PeriodicReportsDB. */
class PeriodicReportsJobTest {

	@Test
	void automaticCollectionsOfThePeriodGoToTheMaster() throws Exception {
		CollectionFixture.start();
		CentralFixture.master(CollectionFixture.client, CollectionFixture.admin);
		// the periodic report is on and the site sends by itself
		CollectionFixture.post("ManagementRef_updateAdvancedSiteServer", ProblemReportsJobTest.quota(100, 80)
		        + "&AutoSelfSend=on&PeriodicReportOnlineActive=on");
		try (SnmpPeer peer = new SnmpPeer()) {
			PeriodicReport periodic = PeriodicReportFactory.createPeriodicReport();
			assertTrue(periodic instanceof PeriodicReportRegular, "online: " + periodic);
			peer.values.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(100));
			peer.values.put(new OID("1.3.6.1.4.1.99.1.0"), new Integer32(7));
			// after the schedule, the profile's header once more: its collections are sent (SDCA)
			CollectionFixture.importProductLine("4602", "PL4602", CollectionFixture.protocols("<AgentPort>" + peer.port
			        + "</AgentPort><GetCommunityName>public</GetCommunityName><SNMPVersion>1</SNMPVersion>", null, null,
			        null, null, false, false), 1, CollectionFixture.ONCE + "<CPH N=\"Profile\" SDCA=\"1\" DA=\"0\" UFCN=\"1\"/>",
			        CollectionFixture.body(1, "<CR ID=\"1\" T=\"3\" N=\"scalar\"><E><EPRL>"
			                + "<EPR T=\"1\" PID=\"1\"><PR PN=\"0\"><V>1.3.6.1.4.1.99.1</V></PR></EPR></EPRL></E></CR>"));
			String sn = CollectionFixture.addDevice("DEV4602", "4602", "PL4602");
			long sent = ProblemReportsJobTest.reports();
			CollectionFixture.activate(sn, true);
			assertEquals(1, CollectionFixture.waitForCollections(sn, 30).length);
			Thread.sleep(1000);
			// kept for the periodic report, not sent alone; the period ends
			assertEquals(sent, ProblemReportsJobTest.reports());
			periodic.sendNow();
			ProblemReportsJobTest.awaitReports(sent + 1);
		} finally {
			CollectionFixture.post("ManagementRef_updateAdvancedSiteServer", ProblemReportsJobTest.quota(100, 80));
		}
	}

	@Test
	void automaticCollectionsOfThePeriodAreSavedOffline() throws Exception {
		CollectionFixture.start();
		CentralFixture.master(CollectionFixture.client, CollectionFixture.admin);
		CollectionFixture.post("ManagementRef_updateAdvancedSiteServer", ProblemReportsJobTest.quota(100, 80)
		        + "&AutoSelfSend=on&PeriodicReportOfflineActive=on");
		if (ConfigurationParameters.getInstance().is_online())
			CollectionFixture.client.get("ManagementRef_changeOnlineOfflineMode", CollectionFixture.admin);
		File db = new File(SiteManager.getPathForSiteData(), "PeriodicReportsDB");
		try (SnmpPeer peer = new SnmpPeer()) {
			PeriodicReport periodic = PeriodicReportFactory.createPeriodicReport();
			assertTrue(periodic instanceof PeriodicReportDisconnected, "offline: " + periodic);
			peer.values.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(100));
			peer.values.put(new OID("1.3.6.1.4.1.99.1.0"), new Integer32(8));
			CollectionFixture.importProductLine("4603", "PL4603", CollectionFixture.protocols("<AgentPort>" + peer.port
			        + "</AgentPort><GetCommunityName>public</GetCommunityName><SNMPVersion>1</SNMPVersion>", null, null,
			        null, null, false, false), 1, CollectionFixture.ONCE + "<CPH N=\"Profile\" SDCA=\"1\" DA=\"0\" UFCN=\"1\"/>",
			        CollectionFixture.body(1, "<CR ID=\"1\" T=\"3\" N=\"scalar\"><E><EPRL>"
			                + "<EPR T=\"1\" PID=\"1\"><PR PN=\"0\"><V>1.3.6.1.4.1.99.1</V></PR></EPR></EPRL></E></CR>"));
			String sn = CollectionFixture.addDevice("DEV4603", "4603", "PL4603");
			periodic.from = new Date(System.currentTimeMillis() - 60000);
			CollectionFixture.activate(sn, true);
			assertEquals(1, CollectionFixture.waitForCollections(sn, 30).length);
			// the end of the saving interval, as the thread runs it
			periodic.to = new Date();
			periodic.dispatch();
			String[] saved = db.list();
			assertTrue(saved != null && saved.length == 1 && saved[0].startsWith("PeriodicReport_") && saved[0].endsWith(".nnz"),
			        Arrays.toString(saved));
		} finally {
			CollectionFixture.post("ManagementRef_updateAdvancedSiteServer", ProblemReportsJobTest.quota(100, 80));
			CentralFixture.online(CollectionFixture.client, CollectionFixture.admin);
		}
	}
}
