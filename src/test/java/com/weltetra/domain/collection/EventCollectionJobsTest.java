package com.weltetra.domain.collection;

import static com.weltetra.domain.collection.CollectionFixture.*;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.test.ChildJvm;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Events from devices through the listeners: syslog messages and SNMP traps stored for the
 * device and collected by its profiles, and a trap that triggers a trap-activated profile.
 */
class EventCollectionJobsTest {

	static int syslogPort;
	static int trapPort;

	@BeforeAll
	static void startServer() throws Exception {
		start();
		try (DatagramSocket a = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		        DatagramSocket b = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			syslogPort = a.getLocalPort();
			trapPort = b.getLocalPort();
		}
		ConfigurationParameters.getInstance().set("SyslogPort", String.valueOf(syslogPort));
		ConfigurationParameters.getInstance().set("SnmpEventPort", String.valueOf(trapPort));
	}

	static final String EVENTS = "<CR ID=\"1\" T=\"1\" N=\"events\">" + entry("value (\\d+)") + "</CR>";

	/** Waits until the events file of 127.0.0.1 in the given buffer folder holds the text. */
	private static void waitForBuffer(String folder, String text) throws Exception {
		File f = new File(SiteManager.getPathForSiteData(), folder + "/127.0.0.1");
		if (!ChildJvm.waitFor(() -> new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(text), 30000))
			throw new AssertionError(text + " not stored in " + f);
	}

	@Test
	void syslogMessagesAreStoredAndCollected() throws Exception {
		importProductLine("4201", "PL4201", protocols(null, null, null, null, null, true, false), 4, ONCE,
		        body(4, EVENTS));
		String sn = addDevice("DEV4201", "4201", "PL4201");
		byte[] msg = "<13>Dec 17 03:00:00 dev test: value 49".getBytes(StandardCharsets.US_ASCII);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), syslogPort));
		}
		waitForBuffer("Syslog", "value 49");
		activate(sn, true);
		String c = firstCollection(sn);
		assertNotNull(c, "a collection was stored");
		assertTrue(c.contains("<PV><![CDATA[49]]></PV>"), c);
	}

	@Test
	void trapsAreStoredAndTriggerTheirProfile() throws Exception {
		try (SnmpPeer peer = new SnmpPeer()) {
			importProductLine("4202", "PL4202", snmp(peer, 51, true), 1, "<Ex T=\"2\" RN=\"-1\" IT=\"1\" STH=\"0\" STM=\"0\""
			        + " ETH=\"0\" ETM=\"0\" LOD=\"\"/><STL><ST NT=\"1\" MIBMN=\"TEST-MIB\"><OID>.1.3.6.1.4.1.99.0.1</OID></ST>"
			        + "</STL>", SNMP_SCALAR);
			String sn = addDevice("DEV4202", "4202", "PL4202");
			activate(sn, false);
			peer.sendV2Trap(trapPort, "1.3.6.1.4.1.99.0.1",
			        new VariableBinding(new OID("1.3.6.1.4.1.99.2"), new OctetString("value 50")));
			waitForBuffer("SnmpEvents", "value 50");
			String c = firstCollection(sn);
			assertNotNull(c, "the trap started the profile");
			assertTrue(c.contains("<PV><![CDATA[51]]></PV>"), c);
		}
	}
}
