package com.weltetra.domain.remoteaccess;

import static com.weltetra.domain.remoteserver.CentralFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maverick.ssh.custom.CustomForwardingClient;
import com.maverick.ssh.custom.CustomSocketTransport;
import com.sshtools.ssh.PasswordAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshConnector;
import com.sshtools.ssh2.Ssh2Client;
import com.weltetra.comsrv.CentralServerStandIn;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.remoteaccess.common.BridgeKit;
import com.weltetra.test.ChildJvm;
import com.weltetra.test.SiteClient.Reply;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Remote access against the bridge stand-in (SSH-2 over TLS): the master "9100" speaks AutoTcp
 * over TLS and names the bridge; its certificate is uploaded with it. The site logs in to the
 * bridge with the text of License/license.dat, which does not exist behind the licence check, so the
 * activities stop at the bridge login; the forwardings themselves are checked with the site's
 * forwarding client.
 */
class RemoteAccessJobsTest extends ManagementTestBase {

	private static SelfSignedTls tls;
	private static BridgeStandIn bridge;
	private static CentralServerStandIn tlsCentral;
	private static int bridgePort;
	private static ServerSocket echo;

	@BeforeAll
	static void bridgeAndMaster() throws Exception {
		CentralFixture.master(client, admin);
		File dir = new File(System.getProperty("user.dir"), "../bridge");
		tls = new SelfSignedTls(dir);
		bridge = new BridgeStandIn(CentralFixture.siteId(), null, tls.serverContext);
		bridgePort = bridge.start(0);
		tlsCentral = new CentralServerStandIn(new File(dir, "central"), "9100");
		tlsCentral.setSslContext(tls.serverContext);
		int tcpPort = tlsCentral.startTcp(0);
		String[][] form = {{"ID", "9100"}, {"FriendlyName", "Bridged"}, {"Description", "TLS"}, {"Master", "true"},
		        {"isSubscriber", "false"}, {"MethodType", "AutoTcp"}, {"HttpUrl", "127.0.0.1:" + tcpPort}, {"HttpInterval", "1"},
		        {"SSLConnection", "true"}, {"EnableRemoteAccess", "true"}, {"RemoteAccessServer", "127.0.0.1:" + bridgePort}};
		Reply r = client.upload("ManagementRef_addRemoteServer", form, "message", "bridge.cer", tls.certificateBytes(), admin);
		assertTrue(r.body.contains("Remote+server+9100+was+added+as+the+master"), r.body);
		assertFalse(r.body.contains("could+not+be+reached"), "TLS ping with the uploaded certificate: " + r.body);
		echo = BridgeKit.echo();
	}

	@AfterAll
	static void back() throws Exception {
		post("ManagementRef_setMaster", "ID=" + CentralFixture.MASTER, admin);
		post("ManagementRef_removeRemoteServer", "ID=9100", admin);
		tlsCentral.stop();
		bridge.close();
		echo.close();
	}

	@Test
	void checkRemoteAccessAndTheRemoteAccessPages() throws Exception {
		Reply r = post("ManagementRef_checkRemoteAccess", "ID=9100", admin);
		assertTrue(r.body.contains("The remote access bridge can be reached."), r.body);
		r = get("TaskRef_getRemoteAccess", admin);
		assertTrue(r.body.contains("Master: Bridged(9100)"), r.body);
		// reverse remote access: the licence's add-on (test launcher) and the site's own switch, which the start reads
		// from SystemParameters.xml (<ReverseRemoteAccess Enabled="1">; no page sets it)
		ConfigurationParameters.getInstance().set("ReverseRemoteAccess", new Hashtable<String, String>(Map.of("Enabled", "1")));
		try {
			r = get("TaskRef_getRemoteAccess", admin);
			assertTrue(r.body.contains("Central console") && r.body.contains("TaskRef_createReverseTunnel"), r.body);
		} finally {
			ConfigurationParameters.getInstance().set("ReverseRemoteAccess",
			        new Hashtable<String, String>(Map.of("Enabled", "0")));
		}
		r = get("TaskRef_getRemoteConnections", admin);
		assertTrue(r.body.contains("TaskRef_getRemoteAccess"), r.body);
		r = get("TaskRef_RemoteAccessConnectionFailure?errorCode=2", admin);
		assertTrue(r.body.contains("class=\"MessageId\">1601<"), r.body);
	}

	@Test
	void reverseTunnelActivityReachesTheBridgeButNeedsTheLicenceToLogIn() throws Exception {
		int sessions = bridge.sessions();
		int localPort = ChildJvm.freePort();
		Reply r = post("TaskRef_createReverseTunnel", "serviceID=1&LocalPort=" + localPort + "&SilentTimeout=1", admin);
		assertTrue(r.body.contains("title=\"2063\"") && r.body.contains("could not be reached."), r.body);
		assertTrue(bridge.sessions() > sessions, "the site opened SSH sessions over TLS to the bridge");
		String raPort = "<RAPort>" + localPort + "</RAPort>";
		assertTrue(await(() -> TaskManager.getInstance().getTaskList(filter()).toString().contains(raPort)),
		        "the activity (type 17) for the local port was made and finished");
		String list = TaskManager.getInstance().getTaskList(filter()).toString();
		String task = list.substring(list.indexOf(raPort), list.indexOf("</SSPTask>", list.indexOf(raPort)));
		assertTrue(task.contains("<N>SERVICE_ID</N><V>1</V><ParentSelectionValue>telnet</ParentSelectionValue>"
		        + "<ParentValue>Central console</ParentValue>"), task);
	}

	private static HashMap<String, Object> filter() {
		HashMap<String, Object> f = new HashMap<String, Object>();
		f.put("Device", "Any Device");
		f.put("State", "7");
		f.put("Type", Arrays.asList((short) 17));
		f.put("From", new Date(0));
		f.put("LastValue", "7");
		f.put("LastType", "1440");
		return f;
	}

	@Test
	void forwardingClientOverTlsKeepsTunnelsWhenOnlyItsListenerStops() throws Exception {
		File truststore = new File(tls.certificate.getParentFile(), "truststore");
		BridgeKit.writeTruststore(truststore, tls);
		SshClient ssh = SshConnector.createInstance().connect(
		        new CustomSocketTransport(BridgeKit.trusting(truststore), "127.0.0.1", bridgePort),
		        CentralFixture.siteId(), true);
		PasswordAuthentication password = new PasswordAuthentication();
		password.setPassword("any");
		ssh.authenticate(password);
		CustomForwardingClient fwd = new CustomForwardingClient((Ssh2Client) ssh, true);
		try {
			// remote forwarding: the bridge's port reaches the device behind the site
			int raPort = ChildJvm.freePort();
			assertTrue(fwd.requestRemoteForwarding("127.0.0.1", raPort, "127.0.0.1", echo.getLocalPort()));
			assertEquals("hi", roundTrip(new Socket("127.0.0.1", raPort), "hi"));

			// local forwarding: after the listener stops, the open tunnel still works, new ones are refused
			int local = ChildJvm.freePort();
			fwd.startLocalForwarding("127.0.0.1", local, "127.0.0.1", echo.getLocalPort());
			Socket open = new Socket("127.0.0.1", local);
			assertEquals("a", roundTrip(open, "a"));
			fwd.stopLocalForwardingListener("127.0.0.1", local);
			assertEquals("b", roundTrip(open, "b"));
			assertTrue(refused(local), "no new connections");
			fwd.cancelLocalForwarding("127.0.0.1", local, true);
			assertTrue(await(() -> {
				try {
					return open.getInputStream().read() == -1;
				} catch (IOException e) {
					return true;
				}
			}), "the tunnel was closed");
		} finally {
			ssh.disconnect();
		}
	}

	private static String roundTrip(Socket s, String text) throws IOException {
		s.getOutputStream().write(text.getBytes());
		byte[] b = new byte[text.length()];
		new DataInputStream(s.getInputStream()).readFully(b);
		return new String(b);
	}

	private static boolean refused(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
