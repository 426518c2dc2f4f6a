package com.weltetra.domain.productline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.tool.HexUtils;
import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.test.ChildJvm;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Product line import (UI and start-up), lists, settings and deletion. */
class ProductLineJobsTest extends ManagementTestBase {

	static File plFolder(String plId) {
		return new File(SiteManager.getPathForSiteData(), "Product_Lines/" + HexUtils.convert(plId.getBytes()));
	}

	static Calendar date(int year) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, Calendar.JANUARY, 1, 12, 0);
		return c;
	}

	private static File nnz(String plId, int year) throws Exception {
		return TestProductLine.write(File.createTempFile("h3pl", ".nnz"), "Site", plId, plId + "Name", date(year));
	}

	@Test
	void importShowsTheProductLineInListAndSettingsPages() throws Exception {
		SiteClient.Reply r = TestProductLine.importFile(client, admin, nnz("H3PLA", 2026), false);
		assertTrue(r.body.contains("was+imported"), r.body);
		File folder = plFolder("H3PLA");
		assertTrue(new File(folder, "ProductLineSettings.xml").isFile());
		assertTrue(new File(folder, "Collection_Profiles/i1.xml").isFile());
		assertTrue(new File(folder, "Collection_Profiles/1/cpbodyH3PLA.xml").isFile());
		assertTrue(new File(folder, "AnalysisRules/backup.xml").isFile());

		r = client.get("DeviceRef_ProductLinesList", admin);
		assertTrue(r.body.contains("H3PLAName") && r.body.contains("DeviceRef_getProductLineSettings?PLID=H3PLA"), r.body);
		r = client.get("DeviceRef_getProductLineSettings?PLID=H3PLA", admin);
		assertTrue(r.body.contains("GetCommunityName") && r.body.contains("public"), r.body);
		r = client.get("DeviceRef_getDeviceProductLineSettings?PLID=H3PLA", admin);
		assertTrue(r.body.contains("SNMPInformation"), r.body);
	}

	@Test
	void reimportNeedsANewerDateOrOverride() throws Exception {
		assertTrue(TestProductLine.importFile(client, admin, nnz("H3PLB", 2026), false).body.contains("was+imported"));
		SiteClient.Reply r = TestProductLine.importFile(client, admin, nnz("H3PLB", 2025), false);
		assertTrue(r.body.contains("is+not+newer"), r.body);
		String settings = new String(Files.readAllBytes(new File(plFolder("H3PLB"), "ProductLineSettings.xml").toPath()));
		assertTrue(settings.contains("V=\"20260101 12:00:00\""), settings);

		r = TestProductLine.importFile(client, admin, nnz("H3PLB", 2025), true);
		assertTrue(r.body.contains("was+imported"), r.body);
		settings = new String(Files.readAllBytes(new File(plFolder("H3PLB"), "ProductLineSettings.xml").toPath()));
		assertTrue(settings.contains("V=\"20250101 12:00:00\""), settings);
	}

	@Test
	void aProductLineWithoutProfilesFailsTheImport() throws Exception {
		File file = TestProductLine.write(File.createTempFile("h3pl", ".nnz"), "Site", "H3PLC", "H3PLCName", date(2026),
		        false);
		SiteClient.Reply r = TestProductLine.importFile(client, admin, file, false);
		assertTrue(r.body.contains("were+not+imported"), r.body);
	}

	/** A profile whose body is not in the file fails the import (2993). */
	@Test
	void aProfileWithoutItsBodyFailsTheImport() throws Exception {
		File file = File.createTempFile("h3pl", ".nnz");
		try (ZipFile in = new ZipFile(nnz("H3PLG", 2026));
		        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (ZipEntry e : Collections.list(in.entries()))
				if (!e.getName().equals("cpbodyH3PLG")) {
					out.putNextEntry(new ZipEntry(e.getName()));
					in.getInputStream(e).transferTo(out);
				}
		}
		SiteClient.Reply r = TestProductLine.importFile(client, admin, file, false);
		assertTrue(r.body.contains("were+not+imported"), r.body);
	}

	@Test
	void siteSettingsOverrideTheVendorDefaults() throws Exception {
		TestProductLine.importFile(client, admin, nnz("H3PLD", 2026), false);
		SiteClient.Reply r = client.post("DeviceRef_updateProductLineSettings",
		        "ID=H3PLD&RestoreDefault=false&GetCommunityName=%22site%22", admin);
		assertTrue(r.body.contains("settings were saved"), r.body);
		String site = new String(Files.readAllBytes(new File(plFolder("H3PLD"), "SitePLS.xml").toPath()));
		assertTrue(site.contains("<GetCommunityName>site</GetCommunityName>"), site);
		assertTrue(client.get("DeviceRef_getProductLineSettings?PLID=H3PLD", admin).body.contains(">site<"));
		assertTrue(client.get("DeviceRef_getDefaultProductLineSettings?ID=H3PLD", admin).body.contains(">public<"));
	}

	/** Timeouts are optional in the protocol sections: the settings page shows a product line without them. */
	@Test
	void settingsWithoutTimeoutsAreShown() throws Exception {
		String protocols = CollectionFixture.protocols("<GetCommunityName>public</GetCommunityName>", null, null,
		        "<Login>u</Login>", null, false, false).replaceAll("<Timeouts>.*?</Timeouts>", "");
		File file = TestProductLine.write(File.createTempFile("h3pl", ".nnz"), "Site", "H3PLT", "H3PLTName", date(2026),
		        protocols, "", "<CPBody><Model MID=\"1\"/></CPBody>", "CollectionProfileIndex",
		        TestProductLine.profile("H3PLT", "H3PLTName", date(2026), 1, "Basic", false, 1, CollectionFixture.ONCE));
		assertTrue(TestProductLine.importFile(client, admin, file, false).body.contains("was+imported"));
		SiteClient.Reply r = client.get("DeviceRef_getProductLineSettings?PLID=H3PLT", admin);
		assertTrue(r.body.contains("GetCommunityName") && r.body.contains("FTPInformation"), r.body);
	}

	@Test
	void deleteRemovesTheProductLineAndItsDevices() throws Exception {
		TestProductLine.importFile(client, admin, nnz("H3PLE", 2026), false);
		TestProductLine.addDevice(client, admin, "H3PLE", "H3PLEName", "H3E1", "h3e1", "127.0.0.1", "");
		File devices = new File(SiteManager.getPathForSiteData(), "DeviceDB/" + HexUtils.convert("H3PLE".getBytes()));
		assertTrue(devices.isDirectory());

		SiteClient.Reply r = client.post("DeviceRef_DeleteProductLine", "PLID=H3PLE&NAME=H3PLEName", admin);
		assertTrue(r.body.contains("was deleted"), r.body);
		assertFalse(plFolder("H3PLE").exists());
		File list = new File(devices, "devices.xml");
		assertFalse(list.exists() && new String(Files.readAllBytes(list.toPath())).contains("H3E1"));
		assertTrue(client.post("DeviceRef_DeleteProductLine", "PLID=H3PLE&NAME=H3PLEName", admin).body
		        .contains("was not found"));
	}

	/** PL*.nnz and devices.xml of the install folder are imported when the program starts, here in a site folder of its own. */
	@Test
	void startUpImportsTheInstallFolder(@TempDir Path run) throws Exception {
		File install = ChildJvm.copySite(run).resolve("Install").toFile();
		install.mkdirs();
		TestProductLine.write(new File(install, "PL_h3.nnz"), "Vendor", "H3PLF", "H3PLFName", date(2026));
		// the product line's own version (VeN "1") differs from the device's version name (V1)
		Files.write(new File(install, "devices.xml").toPath(), ("<Device ID=\"h3f\" SN=\"H3F1\"><PL ID=\"H3PLF\" "
		        + "Vn=\"TestVendor\" N=\"H3PLFName\" VeN=\"1\"/><Model MID=\"1\" MN=\"M1\"/><Version VeID=\"1\" VeN=\"V1\"/>"
		        + "<IP>127.0.3.1</IP><DN>h3f1</DN><In>false</In><Dsc>installed</Dsc><AutoMask>0</AutoMask>"
		        + "<ErrCount>0</ErrCount><Src>0</Src></Device>").getBytes());
		int port = ChildJvm.freePort();
		Process p = ChildJvm.startSite(run.toFile(), port);
		try {
			SiteClient site = new SiteClient(port);
			SiteClient.Reply r = site.get("DeviceRef_ProductLinesList", site.login("admin", "admin"));
			assertTrue(r.body.contains("H3PLFName"), r.body);
		} finally {
			p.destroyForcibly();
		}
		String hex = HexUtils.convert("H3PLF".getBytes());
		assertTrue(run.resolve("Data/Product_Lines/" + hex + "/ProductLineSettings.xml").toFile().isFile());
		File devices = run.resolve("Data/DeviceDB/" + hex + "/devices.xml").toFile();
		assertTrue(devices.isFile() && new String(Files.readAllBytes(devices.toPath())).contains("H3F1   H3PLF"));
		assertFalse(new File(install, "devices.xml").exists(), "devices.xml is renamed once imported");
	}

	/** A UserFile object goes to the vendor files folder. */
	@Test
	void distributedFilesLandInTheVendorFilesFolder() throws Exception {
		File message = TestProductLine.message(File.createTempFile("uf_", ".nnz"), "Site", Calendar.getInstance(),
		        new String[] {"UserFile", "h3user.txt"}, "h3user.txt", "distributed");
		SiteClient.Reply r = TestProductLine.importFile(client, admin, message, false);
		assertTrue(r.body.contains("were+imported"), r.body);
		File landed = new File(ConfigurationParameters.getInstance().getVendorServerFilesPath(), "h3user.txt");
		assertTrue(landed.isFile() && new String(Files.readAllBytes(landed.toPath())).contains("distributed"));
	}

	@Test
	void vendorProductLineFromAServerThatIsNotTheMasterIsRefused() throws Exception {
		CentralFixture.master(client, admin);
		File nnz = TestProductLine.write(File.createTempFile("h3pl", ".nnz"), "Vendor", "H3PLV", "H3PLVName", date(2026));
		SiteClient.Reply r = TestProductLine.importFile(client, admin, nnz, false);
		assertTrue(r.body.contains("The+import+from+1+was+refused%3A+it+is+not+the+master"), r.body);
		assertFalse(plFolder("H3PLV").exists());
	}
}
