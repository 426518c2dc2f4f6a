package com.weltetra.remoteaccess.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oaklandsw.http.ntlm.Ntlm;
import com.weltetra.domain.remoteaccess.BridgeStandIn;
import com.weltetra.domain.remoteaccess.SelfSignedTls;
import com.weltetra.remoteaccess.common.BridgeKit;
import com.weltetra.remoteaccess.common.ConnectProxy;
import com.weltetra.remoteaccess.common.SSLTunnelSocketFactory;
import com.weltetra.remoteaccess.gateway.TunnelingClient;
import com.weltetra.test.ChildJvm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-alone SSH forwarding client against the bridge stand-in (SSH-2 over TLS) and a test proxy. */
class SSHForwardingClientTest {
	@TempDir
	File dir;

	@Test
	void keepsLocalAndRemoteForwardingsThroughABasicProxyAndReconnects() throws Exception {
		SelfSignedTls tls = BridgeKit.tls(dir);
		BridgeStandIn bridge = BridgeKit.bridge(tls);
		int bridgePort = bridge.start(0);
		int local = ChildJvm.freePort(), remote = ChildJvm.freePort();
		Process client = null;
		try (ServerSocket echo = BridgeKit.echo(); ConnectProxy proxy = new ConnectProxy("bob:secret")) {
			BridgeKit.writeClientProxy(new File(dir, "proxy.properties"), proxy.port());
			BridgeKit.writeClientProperties(dir, bridgePort, "server.connection-retry-interval-ms=300"
			        + "\nclient.forwarding.0=local 127.0.0.1:" + local + " 127.0.0.1:" + echo.getLocalPort()
			        + "\nclient.forwarding.1=remote 127.0.0.1:" + remote + " 127.0.0.1:" + echo.getLocalPort()
			        + "\nproxy.properties=proxy.properties\n");
			client = ChildJvm.start(dir, SSHForwardingClient.class.getName());

			assertTrue(ChildJvm.waitFor(() -> "a".equals(BridgeKit.talk(local, "a")), 20000), ChildJvm.output(dir));
			assertTrue(ChildJvm.waitFor(() -> "b".equals(BridgeKit.talk(remote, "b")), 5000));
			// the bridge goes down and comes back on its port: the client connects again
			bridge.close();
			bridge = BridgeKit.bridge(tls);
			bridge.start(bridgePort);
			assertTrue(ChildJvm.waitFor(() -> "c".equals(BridgeKit.talk(local, "c")), 20000), ChildJvm.output(dir));
		} finally {
			if (client != null)
				client.destroy();
			bridge.close();
		}
	}

	@Test
	void forwardsThroughTheBridgeWithoutAProxy() throws Exception {
		BridgeStandIn bridge = BridgeKit.bridge(BridgeKit.tls(dir));
		int local = ChildJvm.freePort();
		Process client = null;
		try (ServerSocket echo = BridgeKit.echo()) {
			BridgeKit.writeClientProperties(dir, bridge.start(0), "client.forwarding.0=local 127.0.0.1:" + local + " 127.0.0.1:"
			        + echo.getLocalPort() + "\n");
			client = ChildJvm.start(dir, SSHForwardingClient.class.getName());
			assertTrue(ChildJvm.waitFor(() -> "a".equals(BridgeKit.talk(local, "a")), 20000), ChildJvm.output(dir));
		} finally {
			if (client != null)
				client.destroy();
			bridge.close();
		}
	}

	@Test
	void ntlmProxyTunnelSendsTheConfiguredResponses() throws Exception {
		Properties props = new Properties();
		try (ConnectProxy proxy = new ConnectProxy(null); ServerSocket target = new ServerSocket(0)) {
			props.setProperty("proxy.host", "127.0.0.1");
			props.setProperty("proxy.port", String.valueOf(proxy.port()));
			props.setProperty("proxy.authorization.schema", "NTLM");
			props.setProperty("proxy.username", "bob");
			props.setProperty("proxy.password", "secret");
			props.setProperty("proxy.domain", "LAB");
			props.setProperty("proxy.NTLM.ntRes", "0");
			Socket s = new SSLTunnelSocketFactory(BridgeKit.trusting(writeEmptyTruststore()), props)
			        .createSocket("127.0.0.1", target.getLocalPort());
			s.close();
			assertEquals("bob", proxy.type3.getUser());
			assertEquals("LAB", proxy.type3.getDomain());
			assertEquals(0, proxy.type3.getNTResponse().length);
			assertTrue(proxy.type3.getLMResponse().length > 0);
		} finally {
			Ntlm._authMessageNtResponse = 1;
		}
	}

	@Test
	void aProxyAnsweringOkOpensTheTunnel() throws Exception {
		Properties props = new Properties();
		try (ServerSocket proxy = new ServerSocket(0)) {
			props.setProperty("proxy.host", "127.0.0.1");
			props.setProperty("proxy.port", String.valueOf(proxy.getLocalPort()));
			Thread answer = new Thread(() -> {
				try (Socket c = proxy.accept()) {
					BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
					while (!r.readLine().isEmpty())
						;
					c.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
					c.getInputStream().read();
				} catch (Exception e) {
					// the client closed
				}
			});
			answer.start();
			new SSLTunnelSocketFactory(BridgeKit.trusting(writeEmptyTruststore()), props).createSocket("127.0.0.1", 1).close();
			answer.join(5000);
		}
	}

	private File writeEmptyTruststore() throws Exception {
		File f = new File(dir, "empty");
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, "changeit".toCharArray());
		}
		return f;
	}

	@Test
	void aRefusedLoginLeavesNoConnection() throws Exception {
		BridgeStandIn bridge = BridgeKit.bridge(BridgeKit.tls(dir));
		try {
			TunnelingClient client = TunnelingClient.getInstance();
			client.init("127.0.0.1:" + bridge.start(0), "12", "wrong", BridgeKit.trusting(new File(dir, "truststore")));
			assertFalse(client.openConnection());
			assertEquals(1, bridge.sessions(), "the login reached the bridge");
			assertTrue(ChildJvm.waitFor(() -> bridge.openSessions() == 0, 5000), "the refused login's session was closed");
		} finally {
			TunnelingClient.getInstance().terminate();
			bridge.close();
		}
	}
}
