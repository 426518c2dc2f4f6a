package com.weltetra.domain.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.test.SiteClient;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program as users start it, each run in its own JVM and its own copy of the site template. */
class MainTest {

	@TempDir
	Path run;

	/** The configuration, here a SystemParameters.xml written by the test, is loaded before the licence check. */
	@Test
	void mainStopsAtTheLicenceCheckAndEnds() throws Exception {
		Path parameters = copyTemplate().resolve("Data/Configuration/SystemParameters.xml");
		Files.writeString(parameters, Files.readString(parameters).replace("<ScriptFilesDir>Data/script_files/<",
				"<ScriptFilesDir>Data/scripts_of_test/<"));
		Process p = startIn(run, Main.class.getName());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "Main must end after the failed licence check");
		String out = Files.readString(run.resolve("SiteOutput.dat"));
		assertTrue(out.contains("No valid licence file was found"), out);
		assertFalse(out.contains("Opened connector"), out);
		assertTrue(Files.isDirectory(run.resolve("Data/scripts_of_test")), "the configured script folder is made");
		assertTrue(Files.readString(Paths.get(parameters + ".bck")).contains("Data/scripts_of_test/"));
	}

	@Test
	void stopSiteServerEndsTheServer() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Process p = startIn(copyTemplate(), TestLauncher.class.getName(), String.valueOf(port));
		try {
			Path out = run.resolve("launcher.out");
			for (int i = 0; i < 600 && !Files.readString(out).contains("listens on"); i++) {
				assertTrue(p.isAlive(), Files.readString(out));
				Thread.sleep(100);
			}
			SiteClient.Reply r = new SiteClient(port).get("/stopsiteserver", null);
			assertEquals(200, r.status);
			assertTrue(r.body.contains("Goodbye"), r.body);
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the server must end after /stopsiteserver");
		} finally {
			p.destroyForcibly();
		}
	}

	private Path copyTemplate() throws Exception {
		Path template = Paths.get(System.getProperty("basedir", "../.."), "site");
		try (Stream<Path> files = Files.walk(template)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = run.resolve(template.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(to);
				else
					Files.copy(f, to);
			}
		}
		return run;
	}

	private Process startIn(Path dir, String... mainAndArgs) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String[] cmd = new String[mainAndArgs.length + 3];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(mainAndArgs, 0, cmd, 3, mainAndArgs.length);
		File out = dir.resolve("launcher.out").toFile();
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
	}
}
