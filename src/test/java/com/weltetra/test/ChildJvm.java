package com.weltetra.test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program's main in a JVM of its own (the test classpath, the given working directory,
 * output to child.out there), for programs that exit, loop forever or set global state.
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
