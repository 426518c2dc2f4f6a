package com.weltetra.remoteaccessbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.domain.remoteaccess.BridgeStandIn;
import com.weltetra.domain.remoteaccess.SelfSignedTls;
import com.weltetra.remoteaccess.common.BridgeKit;
import com.weltetra.remoteaccess.common.ConnectProxy;
import com.weltetra.test.ChildJvm;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
		SelfSignedTls tls = new SelfSignedTls(dir);
		BridgeKit.writeTruststore(new File(dir, "truststore"), tls);
		BridgeStandIn bridge = BridgeKit.bridge(tls);
		int bridgePort = bridge.start(0);
		int remote = BridgeKit.freePort(), telnet = BridgeKit.freePort();
		Process backup = null;
		try (ConnectProxy proxy = new ConnectProxy("bob:secret")) {
			Files.write(new File(dir, "sshclient.properties").toPath(), ("server.address=127.0.0.1:" + bridgePort
			        + "\nts.authenticator=" + Encrypter.encryptString("changeit") + "\nclient.forwarding.0=remote 127.0.0.1:"
			        + remote + " 127.0.0.1:" + telnet + "\n").getBytes(StandardCharsets.UTF_8));
			// the site's proxy settings, user and password as the site stores them
			Files.write(new File(dir, "proxy.properties").toPath(), ("https.proxySet=true\nhttps.proxyHost=127.0.0.1\nhttps.proxyPort="
			        + proxy.port() + "\nsiteServer.ProxyAuthScheme=Basic\nsiteServer.ProxyAuthUser=" + Encrypter.encryptString("bob")
			        + "\nsiteServer.ProxyAuthPass=" + Encrypter.encryptString("secret") + "\nsiteServer.ProxyAuthDomain=\n")
			        .getBytes(StandardCharsets.UTF_8));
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
