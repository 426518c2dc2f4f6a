package com.weltetra.domain.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.test.ChildJvm;
import com.weltetra.test.SiteClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program as users start it, each run in its own JVM and its own copy of the site template. */
class MainTest {

	@TempDir
	Path run;

	/** The configuration, here a SystemParameters.xml written by the test, is loaded before the licence check. */
	@Test
	void mainStopsAtTheLicenceCheckAndEnds() throws Exception {
		Path parameters = ChildJvm.copySite(run).resolve("Data/Configuration/SystemParameters.xml");
		Files.writeString(parameters, Files.readString(parameters).replace("<ScriptFilesDir>Data/script_files/<",
		        "<ScriptFilesDir>Data/scripts_of_test/<"));
		Process p = ChildJvm.start(run.toFile(), Main.class.getName());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "Main must end after the failed licence check");
		String out = Files.readString(run.resolve("SiteOutput.dat"));
		assertTrue(out.contains("No valid licence file was found"), out);
		assertFalse(out.contains("Opened connector"), out);
		assertTrue(Files.isDirectory(run.resolve("Data/scripts_of_test")), "the configured script folder is made");
		assertTrue(Files.readString(Paths.get(parameters + ".bck")).contains("Data/scripts_of_test/"));
	}

	@Test
	void stopSiteServerEndsTheServer() throws Exception {
		int port = ChildJvm.freePort();
		Process p = ChildJvm.startSite(ChildJvm.copySite(run).toFile(), port);
		try {
			SiteClient.Reply r = new SiteClient(port).get("/stopsiteserver", null);
			assertEquals(200, r.status);
			assertTrue(r.body.contains("Goodbye"), r.body);
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the server must end after /stopsiteserver");
		} finally {
			p.destroyForcibly();
		}
	}
}
