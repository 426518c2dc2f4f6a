package com.weltetra.domain.filedistribution.filesharing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * File sharing. The licence check stays in force, and the default licence values leave the feature off, so the
 * handlers are checked to refuse; the stores they rest on are driven through the program's facade.
 */
class FileSharingJobsTest extends ManagementTestBase {

	private static File upload(String content) throws Exception {
		File f = File.createTempFile("h3share", ".tmp");
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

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

	@Test
	void handlersNeedTheLicencedFeatureButTheEmailIsBuilt() throws Exception {
		assertTrue(client.get("ManagementRef_getFileSharing", admin).body.contains("licence does not allow"));
		assertTrue(client.post("ManagementRef_generatePassCode", "", admin).body.contains("licence does not allow"));
		SiteClient.Reply r = client.post("ManagementRef_generateFileSharingEmail", "passcode=H3CODE", admin);
		assertTrue(r.body.contains("\"subject\"") && r.body.contains("passcode H3CODE"), r.body);
	}

	@Test
	void publicFilesAreAddedListedAndDeleted() throws Exception {
		FileSharingFacade facade = FileSharingFacadeFactory.getFileSharingFacade();
		FileEntity added = facade.addPublicFile("h3public.txt", upload("public"));
		assertNotNull(added);
		File stored = new File(ConfigurationParameters.getInstance().getPublicFilesDir(), "h3public.txt");
		assertTrue(stored.isFile());
		boolean listed = false;
		for (FileEntity e : facade.getPublicFileList(SortField.NAME, SortOrder.ASC))
			listed |= e.getFileName().equals("h3public.txt") && e.getSize() == 6;
		assertTrue(listed);
		assertEquals(stored.getCanonicalFile(), facade.getPublicFile("h3public.txt").getFile().getCanonicalFile());
		assertEquals(List.of("h3public.txt"), facade.deletePublicFiles(new String[] { "h3public.txt" }));
		assertFalse(stored.exists());
	}

	@Test
	void privateFilesAreFoundByPasscodeAndDeleted() throws Exception {
		FileSharingFacade facade = FileSharingFacadeFactory.getFileSharingFacade();
		String passcode = facade.generatePasscode();
		assertEquals(9, passcode.length());
		facade.addPrivateFile("h3private.txt", passcode, upload("private"));
		assertEquals(1, rows(passcode));
		List<FileEntityWithPasscode> found = facade.getPrivateFiles(passcode);
		assertEquals(1, found.size());
		assertEquals(7, found.get(0).getSize());
		File stored = facade.getPrivateFile("h3private.txt", passcode).getFile();
		assertEquals("private", new String(Files.readAllBytes(stored.toPath())));
		facade.deletePrivateFile("h3private.txt", passcode);
		assertEquals(0, rows(passcode));
		assertFalse(stored.exists());
	}

	@Test
	void theCleanerRemovesPrivateFilesKeptTooLong() throws Exception {
		FileSharingFacade facade = FileSharingFacadeFactory.getFileSharingFacade();
		String old = facade.generatePasscode();
		String recent = facade.generatePasscode();
		facade.addPrivateFile("h3old.txt", old, upload("old"));
		facade.addPrivateFile("h3recent.txt", recent, upload("recent"));
		File oldFile = facade.getPrivateFile("h3old.txt", old).getFile();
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
		facade.deletePrivateFile("h3recent.txt", recent);
	}
}
