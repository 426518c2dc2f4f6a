package com.weltetra.domain.collection;

import static com.weltetra.domain.collection.CollectionFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;

/**
 * One collection profile per collector kind, activated once on a device through the running
 * program against a local device peer; the collected value shows in the stored collection.
 */
class CollectorJobsTest {

	@BeforeAll
	static void startServer() throws Exception {
		start();
	}

	private static void assertValue(String collection, String value) {
		assertNotNull(collection, "a collection was stored");
		assertTrue(collection.contains("<PV><![CDATA[" + value + "]]></PV>"), collection);
	}

	@Test
	void snmpScalarIsReadFromTheAgent() throws Exception {
		try (SnmpPeer peer = new SnmpPeer()) {
			peer.values.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(100));
			peer.values.put(new OID("1.3.6.1.4.1.99.1.0"), new Integer32(42));
			String c = collectOnce("4101", protocols("<AgentPort>" + peer.port
					+ "</AgentPort><GetCommunityName>public</GetCommunityName><SNMPVersion>1</SNMPVersion>", null, null,
					null, null, false, false), 1, body(1, "<CR ID=\"1\" T=\"3\" N=\"scalar\"><E><EPRL>"
							+ "<EPR T=\"1\" PID=\"1\"><PR PN=\"0\"><V>1.3.6.1.4.1.99.1</V></PR></EPR></EPRL></E></CR>"));
			assertValue(c, "42");
		}
	}

	static final String LOGIN = "<LoginParameterList><SpecificData>0</SpecificData><LoginParameter><SeqNo>0</SeqNo>"
			+ "<Prompt>login:</Prompt><Value>user</Value></LoginParameter><LoginParameter><SeqNo>1</SeqNo>"
			+ "<Prompt>Password:</Prompt><Value>pw</Value></LoginParameter></LoginParameterList>";

	static String cli(String command, String regex) {
		return "<CR ID=\"1\" T=\"1\" N=\"cli\"><TCL><TCPL R=\"1\"><TCP T=\"1\"><V>\"" + command
				+ "\"</V></TCP></TCPL></TCL>" + entry(regex) + "</CR>";
	}

	/** The telnet settings of the peer: connection type 1 telnet, 2 SSH. */
	static String telnet(int port, int connectionType) {
		return "<AgentPort>" + port + "</AgentPort><ConnectionType>" + connectionType + "</ConnectionType><Mode>1</Mode>"
				+ "<WaitUntilPrompt>dev&gt;</WaitUntilPrompt><LogInType>1</LogInType><LogOutType>1</LogOutType>" + LOGIN;
	}

	@Test
	void telnetCommandIsRunOnTheDevice() throws Exception {
		try (TelnetPeer peer = new TelnetPeer("dev> ")) {
			peer.answers.put("show value", "value 43");
			String c = collectOnce("4102", protocols(null, telnet(peer.port, 1), null, null, null, false, false), 2,
					body(2, cli("show value", "value (\\d+)")));
			assertValue(c, "43");
			assertEquals("VT100", peer.lastTerminalType);
		}
	}

	@Test
	void sshCommandIsRunOnTheDevice() throws Exception {
		try (SshPeer peer = new SshPeer("dev> ", java.nio.file.Files.createTempDirectory("sftp"))) {
			peer.shell.answers.put("show value", "value 44");
			String c = collectOnce("4103", protocols(null, telnet(peer.port, 2), null, null, null, false, false), 2,
					body(2, cli("show value", "value (\\d+)")));
			assertValue(c, "44");
		}
	}

	static String ftp(int port, int connectionType) {
		return "<AgentPort>" + port + "</AgentPort><Login>user</Login><Password>"
				+ com.weltetra.common.tool.Encrypter.encryptString("pw") + "</Password><ConnectionType>"
				+ connectionType + "</ConnectionType><LogInType>1</LogInType><LogOutType>1</LogOutType>";
	}

	/** A routine that fetches the file; the file is the collected value (property 1). */
	static String ftpGet(String file) {
		return "<CR ID=\"1\" T=\"1\" N=\"get\"><TCL><TCPL R=\"1\"><TCP T=\"1\"><V>\"get " + file
				+ "\"</V></TCP></TCPL></TCL><H><EPRL><EPR T=\"1\" PID=\"1\" RV=\"1\"><PR PN=\"0\"><V>.*</V></PR></EPR>"
				+ "</EPRL></H></CR>";
	}

	@Test
	void ftpFileIsFetchedFromTheDevice() throws Exception {
		java.nio.file.Path home = java.nio.file.Files.createTempDirectory("ftp");
		java.nio.file.Files.writeString(home.resolve("value.txt"), "value 45\n");
		try (FtpPeer peer = new FtpPeer(home)) {
			String c = collectOnce("4104", protocols(null, null, null, ftp(peer.port, 1), null, false, false), 8,
					body(8, ftpGet("value.txt")));
			assertTrue(c != null && c.matches("(?s).*<PV><!\\[CDATA\\[N9\\d+_value.txt]]></PV>.*"), c);
		}
	}

	@Test
	void sftpFileIsFetchedFromTheDevice() throws Exception {
		java.nio.file.Path home = java.nio.file.Files.createTempDirectory("sftp");
		java.nio.file.Files.writeString(home.resolve("value.txt"), "value 46\n");
		try (SshPeer peer = new SshPeer("dev> ", home)) {
			String c = collectOnce("4105", protocols(null, null, null, ftp(peer.port, 3), null, false, false), 8,
					body(8, ftpGet("value.txt")));
			assertTrue(c != null && c.matches("(?s).*<PV><!\\[CDATA\\[N9\\d+_value.txt]]></PV>.*"), c);
		}
	}

	@Test
	void tl1CommandIsRunOnTheDevice() throws Exception {
		try (TelnetPeer peer = new TelnetPeer("dev> ")) {
			peer.answers.put("RTRV-VAL:::1;", "M 1 COMPLD value 47 ;");
			String c = collectOnce("4106", protocols(null, null, telnet(peer.port, 1), null, null, false, false), 16,
					body(16, cli("RTRV-VAL:::1;", "value (\\d+)")));
			assertValue(c, "47");
		}
	}

	@Test
	void perlScriptRunsCommandsThroughTheScriptApi() throws Exception {
		try (TelnetPeer peer = new TelnetPeer("dev> ")) {
			peer.answers.put("show value", "value 48");
			String script = "my ($pages, $status, $message) = telnetGetCommandResult(\"show value\");\n"
					+ "setResult($status == 0 ? join('', @$pages) : $message);\n";
			String c = collectOnce("4107", protocols(null, telnet(peer.port, 1), null, null, null, false, false), 2,
					body(2, "<CR ID=\"1\" T=\"2\" N=\"script\"><Scr TO=\"30\"><V>" + script + "</V></Scr>"
							+ entry("value (\\d+)") + "</CR>"));
			assertValue(c, "48");
		}
	}

	@Test
	void resultTooBigForMemoryIsParsedByThePerlParser() throws Exception {
		try (TelnetPeer peer = new TelnetPeer("dev> ")) {
			peer.answers.put("show log", "line of the log\r\n".repeat(2000) + "value 52");
			System.setProperty("siteParsingSize", "5000");
			com.weltetra.common.tool.SmartString.initialize();
			try {
				String c = collectOnce("4108", protocols(null, telnet(peer.port, 1), null, null, null, false, false), 2,
						body(2, cli("show log", "value (\\d+)")));
				assertValue(c, "52");
			} finally {
				System.clearProperty("siteParsingSize");
				com.weltetra.common.tool.SmartString.initialize();
			}
		}
	}
}
