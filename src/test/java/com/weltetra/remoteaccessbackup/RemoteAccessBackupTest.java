package com.weltetra.remoteaccessbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.remoteaccess.BridgeStandIn;
import com.weltetra.remoteaccess.common.BridgeKit;
import com.weltetra.remoteaccess.common.ConnectProxy;
import com.weltetra.test.ChildJvm;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backup remote access through its main: its telnet server behind a remote forwarding of the
 * bridge stand-in, reached through the site's proxy settings, and ended on its termination port.
 */
class RemoteAccessBackupTest {
	@TempDir
	File dir;

	@Test
	void servesAShellThroughTheBridgeUntilTerminated() throws Exception {
		BridgeStandIn bridge = BridgeKit.bridge(BridgeKit.tls(dir));
		int bridgePort = bridge.start(0);
		int remote = ChildJvm.freePort(), telnet = ChildJvm.freePort();
		Process backup = null;
		try (ConnectProxy proxy = new ConnectProxy("bob:secret")) {
			BridgeKit.writeClientProperties(dir, bridgePort,
			        "client.forwarding.0=remote 127.0.0.1:" + remote + " 127.0.0.1:" + telnet + "\n");
			// the site's proxy settings
			BridgeKit.writeSiteProxy(new File(dir, "proxy.properties"), proxy.port());
			// four arguments: the telnet shell without attribute
			backup = ChildJvm.start(dir, RemoteAccessBackup.class.getName(), "sshclient.properties", "proxy.properties",
			        "127.0.0.1:" + telnet, "/bin/sh");

			assertTrue(ChildJvm.waitFor(() -> "hello-2".equals(BridgeKit.talk(remote, "echo hello-$((1+1))")), 20000),
			        ChildJvm.output(dir));
			new Socket("127.0.0.1", 8451).close();
			assertTrue(backup.waitFor(10, TimeUnit.SECONDS));
			assertEquals(null, BridgeKit.talk(telnet, "x"));
		} finally {
			if (backup != null)
				backup.destroy();
			bridge.close();
		}
	}
}
