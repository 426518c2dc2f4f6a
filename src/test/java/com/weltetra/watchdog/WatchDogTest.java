package com.weltetra.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.test.ChildJvm;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The watchdog program through its main, in its own folder, on an update the site left in In/. */
class WatchDogTest {
	@TempDir
	File dir;
	private Process watchdog;

	@AfterEach
	void stop() {
		if (watchdog != null)
			watchdog.destroy();
	}

	private void write(String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) {
		try {
			return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** Starts the watchdog with an update pending (status 1); returns the port set in watchdog.properties. */
	private int startWithUpdate() throws IOException {
		int port = ChildJvm.freePort();
		write("watchdog.properties", "watchdog.port=" + port + "\nwatchdog.intervalTime=1\n");
		write("log4j.properties", "log4j.rootLogger=INFO, F\nlog4j.appender.F=org.apache.log4j.FileAppender\n"
		        + "log4j.appender.F.File=logs/watchdog.log\nlog4j.appender.F.layout=org.apache.log4j.PatternLayout\n"
		        + "log4j.appender.F.layout.ConversionPattern=%m%n\n");
		write("status.watchdog", "1");
		watchdog = ChildJvm.start(dir, WatchDog.class.getName());
		return port;
	}

	@Test
	void runsTheSiteInstallerFromInAndReloadsItsProperties() throws Exception {
		write("In/SiteServer_setup.bin", "echo \"$@\" > ran.txt\nmkdir -p Out\necho '<Action EC=\"0\"/>' > Out/result.xml\n");
		write("restart.watchdog", "");
		int port = startWithUpdate();

		assertTrue(ChildJvm.waitFor(() -> read("status.watchdog").trim().equals("0") && !new File(dir, "In").exists()
		        && !new File(dir, "restart.watchdog").exists(), 30000), ChildJvm.output(dir) + read("logs/watchdog.log"));
		assertEquals("-i silent -DWATCHDOG_DIR=" + dir.getAbsolutePath() + File.separator, read("ran.txt").trim());
		assertTrue(read("Out/result.xml").contains("EC=\"0\""));
		// the port of watchdog.properties is the one held
		new Socket("127.0.0.1", port).close();
		// the reload gives the same intervals as the start (the missing upgradeTimeout is not converted twice)
		String log = read("logs/watchdog.log");
		assertEquals(2, log.split("Set the update timeout to \\(minutes\\) 30\n", -1).length - 1, log);
	}

	@Test
	void softwareWithoutSiteInstallerIsRefused() throws Exception {
		write("In/readme.txt", "not an installer");
		startWithUpdate();

		assertTrue(ChildJvm.waitFor(() -> read("status.watchdog").trim().equals("0") && read("Out/result.xml").length() > 0,
		        30000), ChildJvm.output(dir));
		assertTrue(read("Out/result.xml").contains("EC=\"1\""), read("Out/result.xml"));
		assertTrue(read("Out/result.xml").contains("not recognized as Site related Software"));
		assertFalse(new File(dir, "In").exists());
	}
}
