package com.weltetra.panels.vsecustomerinformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.test.ChildJvm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The customer-information panel shown by the stand-in installer host on an X display of its own
 * (Xvfb, started here; the test is skipped where Xvfb is not installed).
 */
class VSECustomerInformationTest {
	@TempDir
	File dir;

	@Test
	void nextStaysDisabledOnWrongInput() throws Exception {
		Process xvfb;
		try {
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp")
			        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			Assumptions.abort("Xvfb is not installed");
			return;
		}
		try (ServerSocket busy = new ServerSocket(0)) {
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			Process host = ChildJvm.start(dir, new String[] {"DISPLAY=:" + display}, "com.zerog.ia.api.pub.StandInHost",
			        VSECustomerInformation.class.getName(), "-next", "SITEPORT=" + busy.getLocalPort(), "SITENAME=Lab_1",
			        "SITE_LICENSE=not a licence");
			assertTrue(host.waitFor(60, TimeUnit.SECONDS));
			String out = ChildJvm.output(dir);
			assertEquals(1, host.exitValue(), out);
			assertTrue(out.contains("Next enabled: false\nSITENAME=Lab_1\n"), out);
		} finally {
			xvfb.destroy();
		}
	}
}
