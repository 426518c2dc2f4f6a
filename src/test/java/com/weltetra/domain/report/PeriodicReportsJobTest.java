package com.weltetra.domain.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.domain.collection.SnmpPeer;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.domain.report.periodic.PeriodicReportFileNameDecider;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/** The periodic report thread of the running Site Server: online to the master, offline into PeriodicReportsDB. */
class PeriodicReportsJobTest {

	/** The profile runs once; after the schedule, its header once more: its collections are sent (SDCA). */
	private static final String ONCE_SENT = CollectionFixture.ONCE + "<CPH N=\"Profile\" SDCA=\"1\" DA=\"0\" UFCN=\"1\"/>";

	@Test
	void automaticCollectionsOfThePeriodGoToTheMaster() throws Exception {
		CollectionFixture.start();
		CentralFixture.master(CollectionFixture.client, CollectionFixture.admin);
		// the periodic report is on and the site sends by itself
		CollectionFixture.post("ManagementRef_updateAdvancedSiteServer", ManagementTestBase.quota(100, 80)
		        + "&AutoSelfSend=on&PeriodicReportOnlineActive=on");
		try (SnmpPeer peer = new SnmpPeer()) {
			PeriodicReport periodic = PeriodicReportFactory.createPeriodicReport();
			assertTrue(periodic instanceof PeriodicReportRegular, "online: " + periodic);
			String sn = CollectionFixture.snmpDevice("4602", peer, 7, ONCE_SENT);
			long sent = CentralFixture.reports();
			CollectionFixture.activate(sn, true);
			assertEquals(1, CollectionFixture.waitForCollections(sn, 30).length);
			Thread.sleep(1000);
			// kept for the periodic report, not sent alone; the period ends
			assertEquals(sent, CentralFixture.reports());
			periodic.sendNow();
			CentralFixture.awaitReports(sent + 1);
		} finally {
			CollectionFixture.post("ManagementRef_updateAdvancedSiteServer", ManagementTestBase.quota(100, 80));
		}
	}

	@Test
	void automaticCollectionsOfThePeriodAreSavedOffline() throws Exception {
		CollectionFixture.start();
		CentralFixture.master(CollectionFixture.client, CollectionFixture.admin);
		CollectionFixture.post("ManagementRef_updateAdvancedSiteServer", ManagementTestBase.quota(100, 80)
		        + "&AutoSelfSend=on&PeriodicReportOfflineActive=on");
		if (ConfigurationParameters.getInstance().is_online())
			CollectionFixture.client.get("ManagementRef_changeOnlineOfflineMode", CollectionFixture.admin);
		File db = new File(SiteManager.getPathForSiteData(), "PeriodicReportsDB");
		try (SnmpPeer peer = new SnmpPeer()) {
			PeriodicReport periodic = PeriodicReportFactory.createPeriodicReport();
			assertTrue(periodic instanceof PeriodicReportDisconnected, "offline: " + periodic);
			String sn = CollectionFixture.snmpDevice("4603", peer, 8, ONCE_SENT);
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
			CollectionFixture.post("ManagementRef_updateAdvancedSiteServer", ManagementTestBase.quota(100, 80));
			CentralFixture.online(CollectionFixture.client, CollectionFixture.admin);
		}
	}

	@Test
	void reportsTwelveHoursApartGetTheirOwnFileNames() {
		long hour = 3600000L, from = new GregorianCalendar(2026, Calendar.JUNE, 15, 1, 0).getTimeInMillis();
		String morning = new PeriodicReportFileNameDecider(new Date(from), new Date(from + hour), 1).decide();
		String evening = new PeriodicReportFileNameDecider(new Date(from + 12 * hour), new Date(from + 13 * hour), 1).decide();
		assertNotEquals(morning, evening);
	}
}
