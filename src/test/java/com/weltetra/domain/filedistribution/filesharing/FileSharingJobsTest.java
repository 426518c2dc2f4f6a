package com.weltetra.domain.filedistribution.filesharing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * File sharing, as the licence's add-on (set by the test launcher) allows it: public files and private files
 * kept under a pass code, through the handlers of the /filesharing page; then the cleaner of private files.
 */
class FileSharingJobsTest extends ManagementTestBase {

	private static Connection db() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(SiteManager.getPathForConfiguration() + "db_connection.properties")) {
			p.load(in);
		}
		return DriverManager.getConnection(ConfigurationParameters.getInstance().getThresholdDbURL(), p);
	}

	private static int rows(String passcode) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
		        "SELECT COUNT(*) FROM FILE_SHARING_PRIVATE_FILE_T WHERE PASSCODE = ?")) {
			ps.setString(1, passcode);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	private static SiteClient.Reply send(String requestType, String name, String content, String... fields) throws Exception {
		String[][] form = new String[fields.length / 2 + 1][];
		form[0] = new String[] { "name", name };
		for (int i = 0; i < fields.length; i += 2)
			form[i / 2 + 1] = new String[] { fields[i], fields[i + 1] };
		return client.upload(requestType, form, "file", name, content.getBytes(), admin);
	}

	@Test
	void publicFileIsUploadedListedOnTheFileSharingPageDownloadedAndDeleted() throws Exception {
		String content = "p".repeat(2048);
		SiteClient.Reply r = send("ManagementRef_uploadPublicFile", "h3public.txt", content);
		assertTrue(r.body.contains("\"status\":\"DONE\"") && r.body.contains("\"size\":\"2.0 KB\""), r.body);
		File stored = new File(ConfigurationParameters.getInstance().getPublicFilesDir(), "h3public.txt");
		assertEquals(content, Files.readString(stored.toPath()));
		assertTrue(client.get("/filesharing", null).body.contains("ManagementRef_getFileSharing"));
		r = get("ManagementRef_getFileSharing", admin);
		assertTrue(r.body.contains("ManagementRef_downloadPublicFile?fileName=h3public.txt") && r.body.contains("2.0 KB"),
		        r.body);
		assertEquals(content, get("ManagementRef_downloadPublicFile?fileName=h3public.txt", admin).body);
		r = post("ManagementRef_deletePublicFiles", "FileList=h3public.txt", admin);
		assertTrue(r.body.contains("\"FileList\":[\"h3public.txt\"]"), r.body);
		assertFalse(stored.exists());
	}

	@Test
	void privateFileIsKeptUnderItsPassCodeFoundDownloadedAndDeleted() throws Exception {
		SiteClient.Reply r = post("ManagementRef_generatePassCode", "", admin);
		String passcode = new JSONObject(r.body).getString("passcode");
		assertEquals(9, passcode.length());
		String content = "q".repeat(2048);
		r = send("ManagementRef_uploadPrivateFile", "h3private.txt", content, "passcode", passcode);
		assertEquals(200, r.status, r.body);
		assertEquals(1, rows(passcode));
		r = post("ManagementRef_findPrivateFiles", "passcode=" + passcode, admin);
		assertTrue(r.body.contains("\"fileName\":\"h3private.txt\"") && r.body.contains("\"size\":\"2.0 KB\""), r.body);
		assertEquals(content,
		        get("ManagementRef_downloadPrivateFile?passcode=" + passcode + "&fileName=h3private.txt", admin).body);
		r = post("ManagementRef_generateFileSharingEmail", "passcode=" + passcode, admin);
		assertTrue(r.body.contains("\"subject\"") && r.body.contains("passcode " + passcode), r.body);

		post("ManagementRef_deletePrivateFile", "passcode=" + passcode + "&fileName=h3private.txt", admin);
		assertEquals(0, rows(passcode));
		r = post("ManagementRef_findPrivateFiles", "passcode=" + passcode, admin);
		assertTrue(r.body.contains("No+files+were+found"), r.body);
	}

	@Test
	void theCleanerRemovesPrivateFilesKeptTooLong() throws Exception {
		String old = new JSONObject(post("ManagementRef_generatePassCode", "", admin).body).getString("passcode");
		String recent = new JSONObject(post("ManagementRef_generatePassCode", "", admin).body).getString("passcode");
		send("ManagementRef_uploadPrivateFile", "h3old.txt", "old", "passcode", old);
		send("ManagementRef_uploadPrivateFile", "h3recent.txt", "recent", "passcode", recent);
		File oldFile = FileSharingFacadeFactory.getFileSharingFacade().getPrivateFile("h3old.txt", old).getFile();
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
		        "UPDATE FILE_SHARING_PRIVATE_FILE_T SET UPLOAD_DATE = ? WHERE PASSCODE = ?")) {
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()
			        - (ConfigurationParameters.getInstance().getPrivateFilesCleanerHoursToKeep() + 1) * 3600000L));
			ps.setString(2, old);
			ps.executeUpdate();
		}
		new PrivateFileCleaner(new Date()).dispatch();
		assertEquals(0, rows(old));
		assertFalse(oldFile.exists());
		assertEquals(1, rows(recent));
	}
}
