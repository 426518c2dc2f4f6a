package com.weltetra.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.management.TestLauncher;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs a program's main in a JVM of its own (the test classpath, the given working directory,
 * output to child.out there), for programs that exit, loop forever or set global state; the
 * Site Server so in a copy of the site template; free ports for the tests' servers.
 */
public final class ChildJvm {
	private ChildJvm() {
	}

	public static Process start(File dir, String mainClass, String... args) throws IOException {
		return start(dir, new String[0], mainClass, args);
	}

	/** env: NAME=value pairs added to the child's environment. */
	public static Process start(File dir, String[] env, String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
		        .redirectOutput(new File(dir, "child.out"));
		for (String e : env)
			pb.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
		return pb.start();
	}

	/** Copies the site template (site/ of the project) into dir; returns dir. */
	public static Path copySite(Path dir) throws IOException {
		Path template = Paths.get(System.getProperty("basedir", "../.."), "site");
		try (Stream<Path> files = Files.walk(template)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = dir.resolve(template.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(to);
				else
					Files.copy(f, to);
			}
		}
		return dir;
	}

	/** Starts the server behind the licence check (TestLauncher) on the port in dir, a site folder, until it listens. */
	public static Process startSite(File dir, int port) throws Exception {
		Process p = start(dir, TestLauncher.class.getName(), String.valueOf(port));
		for (int i = 0; i < 600 && !output(dir).contains("listens on"); i++) {
			assertTrue(p.isAlive(), output(dir));
			Thread.sleep(100);
		}
		return p;
	}

	/** A free port on 127.0.0.1, closed again for the caller's server to take. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	public static String output(File dir) throws IOException {
		File f = new File(dir, "child.out");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** A condition to wait for; one that throws counts as not true yet. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to timeoutMs for the condition; returns whether it came true. */
	public static boolean waitFor(Condition condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(100);
		}
		return true;
	}

	private static boolean holds(Condition condition) {
		try {
			return condition.holds();
		} catch (Exception e) {
			return false;
		}
	}
}
