package com.weltetra.domain.collection;

import static com.weltetra.domain.collection.CollectionFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.collection.data.FileBasedCollectionDBCleaner;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The collected data pages: search, list, information, view, collected file download and
 * delete; the profile pages of a product line; the collector status; the file-based cleaner.
 */
class CollectedDataJobsTest {

	static String sn;
	static Path home;

	@BeforeAll
	static void collect() throws Exception {
		start();
		home = Files.createTempDirectory("ftp");
		Files.writeString(home.resolve("value.txt"), "value 45\n");
		try (FtpPeer peer = new FtpPeer(home)) {
			importProductLine("4501", "PL4501", protocols(null, null, null, ftp(peer.port, 1), null,
			        false, false), 8, ONCE, body(8, ftpGet("value.txt")));
			sn = addDevice("DEV4501", "4501", "PL4501");
			activate(sn, true);
			assertEquals(1, waitForCollections(sn, 30).length);
		}
	}

	private static SiteClient.Reply get(String requestTypeWithQuery) throws Exception {
		return client.get(requestTypeWithQuery, admin);
	}

	/** The collections listed for the device: the query strings of their view links. */
	private static String[] listed() throws Exception {
		SiteClient.Reply r = get("TemplateRef_getCollectionsList?Dev1=" + SiteClient.enc(sn)
		        + "&ResultSize=100&SE=0&SelectCollection=2&AcRm=on");
		Matcher m = Pattern.compile("class=\"View\" href=\"TemplateRef_viewDataCollection\\?([^\"]+)\"").matcher(r.body);
		List<String> l = new ArrayList<String>();
		while (m.find())
			l.add(m.group(1).replace("&amp;", "&"));
		return l.toArray(new String[0]);
	}

	@Test
	void collectionIsFoundViewedDownloadedAndDeleted() throws Exception {
		SiteClient.Reply form = get("TemplateRef_getCollections?DeviceID=" + deviceId(sn, "4501"));
		assertTrue(form.body.contains("selected>DEV4501</option>"), form.body);
		String[] views = listed();
		assertEquals(1, views.length);
		String query = views[0].replace(" ", "+");

		SiteClient.Reply info = get("TemplateRef_getDCInfo?" + query);
		assertTrue(info.body.contains("<td>Profile</td>") && info.body.contains("<td>7</td>"), info.body + query);

		SiteClient.Reply view = get("TemplateRef_viewDataCollection?" + query);
		Matcher file = Pattern.compile("href=\"(TemplateRef_downloadFtpFile\\?[^\"]+)\"").matcher(view.body);
		assertTrue(file.find(), view.body);
		SiteClient.Reply download = get(file.group(1).replace("&amp;", "&").replace(" ", "+"));
		assertEquals("value 45\n", new String(download.bytes, "UTF-8"));

		String colId = query.replaceAll(".*ColID=(\\d+).*", "$1");
		assertTrue(get("TemplateRef_getDCBody?DevID=" + SiteClient.enc(sn) + "&ColID=" + colId).body.contains("<CDB>"));

		SiteClient.Reply deleted = post("TemplateRef_CollectionAction", "Action=Delete&collectionList="
		        + SiteClient.enc("Dev1_" + sn + "_Col1_" + colId + "_"));
		assertTrue(deleted.body.contains("true"), deleted.body);
		assertEquals(0, listed().length);
		assertFalse(new File(deviceFolder("Data_Collection", sn), colId).exists());
	}

	/** A page opened before the first collection was deleted still lists it beside the second. */
	@Test
	void collectionIsDeletedBesideAnAlreadyDeletedOne() throws Exception {
		String dev = addDevice("DEV4503", "4501", "PL4501");
		String[] ids = { benchmark(dev, "78"), benchmark(dev, "78") };
		String first = "Dev1_" + dev + "_Col1_" + ids[0] + "_";
		post("TemplateRef_CollectionAction", "Action=Delete&collectionList=" + SiteClient.enc(first));
		post("TemplateRef_CollectionAction", "Action=Delete&collectionList="
		        + SiteClient.enc(first + "Dev2_" + dev + "_Col2_" + ids[1] + "_"));
		assertFalse(new File(deviceFolder("Data_Collection", dev), ids[1]).exists(), "the second is deleted");
	}

	@Test
	void productLineProfilesAreListedAndShown() throws Exception {
		SiteClient.Reply list = get("TemplateRef_getPLCollectionProfilesList?PLID=4501");
		assertTrue(list.body.contains("TemplateRef_getCpHeader?plId=4501&amp;cpId=1"), list.body);
		assertTrue(get("TemplateRef_getCpHeader?plId=4501&cpId=1").body.contains("<td>M1</td>"));
		assertTrue(get("TemplateRef_getPLCollectionProfilesListAjax?PLID=4501").body.contains("Profile"));
		SiteClient.Reply devices = get("TemplateRef_ActivateDeviceType?PLID=4501&CPRadio=1");
		assertTrue(devices.body.contains("value=\"" + sn + "\""), devices.body);
	}

	@Test
	void collectorStatusIsShownAndExported() throws Exception {
		assertTrue(get("CollectorRef_collectorList").body.contains("maxThreads="));
		SiteClient.Reply excel = get("CollectorRef_collectorListAsExcel");
		assertEquals((byte) 0xD0, excel.bytes[0], "an Excel (OLE2) file");
	}

	@Test
	void fileCleanerKeepsTheNewestCollectionsOfEachDevice() throws Exception {
		String other = addDevice("DEV4502", "4501", "PL4501");
		Files.writeString(home.resolve("value.txt"), "value 46\n");
		try (FtpPeer peer = new FtpPeer(home)) {
			// the next run is asked for once the last one is stored and has left the collector
			for (int i = 1, w = 0; i <= 3 && w < 60; w++) {
				if (waitForCollections(other, 1).length >= i) {
					i++;
				} else if (w % 5 == 0) {
					activate(other, true);
				}
				Thread.sleep(500);
			}
		}
		File[] before = waitForCollections(other, 1);
		assertEquals(3, before.length);
		String max = ConfigurationParameters.getInstance().getValue("MaxNumberOfDataCollectionFilesPerDevice");
		ConfigurationParameters.getInstance().set("MaxNumberOfDataCollectionFilesPerDevice", "3");
		try {
			new FileBasedCollectionDBCleaner(new Date()).dispatch();
		} finally {
			ConfigurationParameters.getInstance().set("MaxNumberOfDataCollectionFilesPerDevice", max);
		}
		Arrays.sort(before);
		File[] after = waitForCollections(other, 1);
		assertEquals(2, after.length);
		assertFalse(before[0].exists(), "the oldest is removed");
	}

	@Test
	void benchmarkCollectionIsStoredFromFiles() throws Exception {
		assertTrue(new File(deviceFolder("Data_Collection", sn), benchmark(sn, "77")).exists());
	}

	/** A caller with no user session and no user name stores no collection. */
	@Test
	void benchmarkCollectionWithoutAUserIsRefused() throws Exception {
		SiteClient.Reply r = benchmarkReply(sn, "78", null);
		assertFalse(r.body.contains("<CD ID="), r.body);
	}

	/** Stores a benchmark collection of one value through the handler; returns its collection ID. */
	private String benchmark(String dev, String value) throws Exception {
		SiteClient.Reply r = benchmarkReply(dev, value, admin);
		Matcher id = Pattern.compile("(\\d{10,})").matcher(r.body);
		assertTrue(id.find(), r.body);
		return id.group(1);
	}

	/** The handler's reply to a benchmark collection of one value of the device, sent with the cookie. */
	private static SiteClient.Reply benchmarkReply(String dev, String value, String cookie) throws Exception {
		File header = new File(deviceFolder("Product_Lines", "4501"), "Collection_Profiles/i1.xml");
		Path body = Files.createTempFile("cdb", ".xml");
		Files.writeString(body, "<CDB><PRL T=\"1\"><P PID=\"1\"><PV><![CDATA[" + value + "]]></PV></P></PRL></CDB>");
		return client.post("TemplateRef_ExternalAddCollectionBenchmark", "CPHeaherFileName="
		        + SiteClient.enc(header.getPath()) + "&DeviceIP=127.0.0.1&DeviceSN=" + SiteClient.enc(dev)
		        + "&ModelID=1&ModelName=M1&VersionID=1&VersionName=V1&Time=" + System.currentTimeMillis()
		        + "&CDBodyFileName=" + SiteClient.enc(body.toString()) + "&FtpDir=&FtpFilesNumber=0", cookie);
	}

	/** A device serial number that is not registered gets an error reply, not an empty answer. */
	@Test
	void benchmarkCollectionOfAnUnknownDeviceGetsAnErrorReply() throws Exception {
		File header = new File(deviceFolder("Product_Lines", "4501"), "Collection_Profiles/i1.xml");
		Path body = Files.createTempFile("cdb", ".xml");
		Files.writeString(body, "<CDB><PRL T=\"1\"><P PID=\"1\"><PV><![CDATA[77]]></PV></P></PRL></CDB>");
		SiteClient.Reply r = post("TemplateRef_ExternalAddCollectionBenchmark", "CPHeaherFileName="
		        + SiteClient.enc(header.getPath()) + "&DeviceIP=127.0.0.1&DeviceSN=NO-SUCH-SN&ModelID=1&ModelName=M1"
		        + "&VersionID=1&VersionName=V1&Time=" + System.currentTimeMillis()
		        + "&CDBodyFileName=" + SiteClient.enc(body.toString()) + "&FtpDir=&FtpFilesNumber=0");
		assertTrue(r.body.contains("Error while storing collection"), r.body);
	}
}
