package com.weltetra.remoteaccess.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.test.ChildJvm;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KillerTest {
	@TempDir
	File dir;

	@Test
	void printsStartAndEndsTheJvm() throws Exception {
		Process p = ChildJvm.start(dir, Killer.class.getName());
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertEquals("start", ChildJvm.output(dir).trim());
	}
}
