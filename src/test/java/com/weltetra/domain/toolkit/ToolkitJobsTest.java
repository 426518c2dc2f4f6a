package com.weltetra.domain.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The local toolkit store (Toolkit/index.txt and one file a toolkit) and the fetch handler. */
class ToolkitJobsTest extends ManagementTestBase {

	@Test
	void storedToolkitsSurviveARestartOfTheStore() throws Exception {
		File content = File.createTempFile("h3kit", ".tmp");
		Files.write(content.toPath(), "toolkit".getBytes());
		Date created = new Date(1700000000000L);
		ToolkitFacadeFactory.getToolkitFacade().createToolkit("h3kit.zip", content, created);
		File stored = new File(ConfigurationParameters.getInstance().getToolkitFilesPath(), "h3kit.zip");
		assertTrue(stored.isFile());
		String index = new String(Files.readAllBytes(
				new File(ConfigurationParameters.getInstance().getToolkitFilesPath(), "index.txt").toPath()));
		assertTrue(index.contains("<com.weltetra.domain.toolkit.Tool>") && index.contains("h3kit.zip"), index);

		// the store as the next start builds it from the index
		ToolkitRepository reloaded = new ToolkitRepositoryImpl();
		Tool tool = reloaded.getToolkit("h3kit.zip");
		assertNotNull(tool, index);
		assertEquals(created, tool.getCreationDate());
		assertEquals(7, tool.getSize());
		assertTrue(stored.isFile());

		ToolkitFacadeFactory.getToolkitFacade().deleteToolkit("h3kit.zip");
		assertFalse(stored.exists());
	}

	@Test
	void fetchingNeedsTheOnlineMode() throws Exception {
		boolean online = ConfigurationParameters.getInstance().is_online();
		if (online)
			client.post("ManagementRef_changeOnlineOfflineMode", "", admin);
		try {
			SiteClient.Reply r = client.post("ManagementRef_fetchToolkit", "", admin);
			assertTrue(r.body.contains("cannot be retrieved offline"), r.body);
		} finally {
			if (online)
				client.post("ManagementRef_changeOnlineOfflineMode", "", admin);
		}
	}
}
