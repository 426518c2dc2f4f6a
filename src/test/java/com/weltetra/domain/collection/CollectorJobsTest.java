package com.weltetra.domain.collection;

import static com.weltetra.domain.collection.CollectionFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.collection.collector.tool.CollectorProtocolSettings;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
			assertValue(collectOnce("4101", snmp(peer, 42, false), 1, SNMP_SCALAR), "42");
		}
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

	/** A special-code marker (%%code%%) is sent as its character; the marked command goes without an Enter of its own. */
	@Test
	void telnetCommandWithADollarMarkerIsSentConverted() throws Exception {
		try (TelnetPeer peer = new TelnetPeer("dev> ")) {
			peer.answers.put("show $value", "value 53");
			String c = collectOnce("4109", protocols(null, telnet(peer.port, 1), null, null, null, false, false), 2,
			        body(2, cli("show %%36%%value%%13%%", "value (\\d+)")));
			assertValue(c, "53");
		}
	}

	/** A profile run every 30 days waits longer than a timer's int delay holds; it is still activated and run. */
	@Test
	void monthlyProfileIsActivatedAndRun() throws Exception {
		try (SnmpPeer peer = new SnmpPeer()) {
			String sn = snmpDevice("4110", peer, 54, "<Ex T=\"3\" RN=\"-1\" IT=\"43200\" STH=\"0\" STM=\"0\" ETH=\"0\""
			        + " ETM=\"0\" LOD=\"\"/>");
			String reply = activate(sn, false).body;
			assertTrue(reply.contains("<p id=\"Success\">true</p>"), reply);
			assertValue(firstCollection(sn), "54");
			post("TemplateRef_stopAllActiveCPs", "DeviceNumber=1&Dev1=" + SiteClient.enc(sn));
		}
	}

	@Test
	void sshCommandIsRunOnTheDevice() throws Exception {
		try (SshPeer peer = new SshPeer("dev> ", Files.createTempDirectory("sftp"))) {
			peer.shell.answers.put("show value", "value 44");
			String c = collectOnce("4103", protocols(null, telnet(peer.port, 2), null, null, null, false, false), 2,
			        body(2, cli("show value", "value (\\d+)")));
			assertValue(c, "44");
		}
	}

	@Test
	void ftpFileIsFetchedFromTheDevice() throws Exception {
		Path home = Files.createTempDirectory("ftp");
		Files.writeString(home.resolve("value.txt"), "value 45\n");
		try (FtpPeer peer = new FtpPeer(home)) {
			String c = collectOnce("4104", protocols(null, null, null, ftp(peer.port, 1), null, false, false), 8,
			        body(8, ftpGet("value.txt")));
			assertTrue(c != null && c.matches("(?s).*<PV><!\\[CDATA\\[N9\\d+_value.txt]]></PV>.*"), c);
		}
	}

	@Test
	void sftpFileIsFetchedFromTheDevice() throws Exception {
		Path home = Files.createTempDirectory("sftp");
		Files.writeString(home.resolve("value.txt"), "value 46\n");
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

	/** The script also keeps a device variable until it resets them; the last one stays in the device's file. */
	@Test
	void perlScriptRunsCommandsThroughTheScriptApi() throws Exception {
		try (TelnetPeer peer = new TelnetPeer("dev> ")) {
			peer.answers.put("show value", "value 48");
			String script = "API_setDeviceVariable('counter', '7');\nmy ($kept) = API_getDeviceVariable('counter');\n"
			        + "API_resetDeviceVariables();\nmy ($reset) = API_getDeviceVariable('counter');\n"
			        + "API_setDeviceVariable('last', 'kept');\n"
			        + "my ($pages, $status, $message) = telnetGetCommandResult(\"show value\");\n"
			        + "setResult(\"$kept/$reset\" ne '7/' ? \"variables $kept/$reset\"\n"
			        + ": $status == 0 ? join('', @$pages) : $message);\n";
			String c = collectOnce("4107", protocols(null, telnet(peer.port, 1), null, null, null, false, false), 2,
			        body(2, "<CR ID=\"1\" T=\"2\" N=\"script\"><Scr TO=\"30\"><V>" + script + "</V></Scr>"
			        + entry("value (\\d+)") + "</CR>"));
			assertValue(c, "48");
			File variables = new File(deviceFolder("DeviceDB", "4107"), HexUtils.convert("DEV4107   4107".getBytes()));
			assertTrue(variables.isFile() && Files.readString(variables.toPath()).contains("last"), variables.getPath());
		}
	}

	/** Much stderr text between two commands does not stall the script; its result still comes. */
	@Test
	void perlScriptWritingMuchToStderrStillSetsItsResult() throws Exception {
		try (TelnetPeer peer = new TelnetPeer("dev> ")) {
			String script = "print STDERR \"a warning of the script\\n\" x 20000;\nsetResult(\"value 55\");\n";
			String c = collectOnce("4111", protocols(null, telnet(peer.port, 1), null, null, null, false, false), 2,
			        body(2, "<CR ID=\"1\" T=\"2\" N=\"script\"><Scr TO=\"10\"><V>" + script + "</V></Scr>"
			        + entry("value (\\d+)") + "</CR>"));
			assertValue(c, "55");
		}
	}

	/** Syslog (4) and SNMP traps (32) keep no settings in a product line: their map is empty. */
	@Test
	void listenerProtocolsGiveEmptySettings() throws Exception {
		importProductLine("4112", "PL4112", protocols(null, telnet(1, 1), null, null, null, true, true), 2, ONCE,
		        body(2, cli("show value", "value (\\d+)")));
		File settings = new File(deviceFolder("Product_Lines", "4112"), "ProductLineSettings.xml");
		assertEquals(Map.of(), new CollectorProtocolSettings(settings, 4).toHashTable());
		assertEquals(Map.of(), new CollectorProtocolSettings(settings, 32).toHashTable());
	}

	@Test
	void resultTooBigForMemoryIsParsedByThePerlParser() throws Exception {
		try (TelnetPeer peer = new TelnetPeer("dev> ")) {
			peer.answers.put("show log", "line of the log\r\n".repeat(2000) + "value 52");
			System.setProperty("siteParsingSize", "5000");
			SmartString.initialize();
			try {
				String c = collectOnce("4108", protocols(null, telnet(peer.port, 1), null, null, null, false, false), 2,
				        body(2, cli("show log", "value (\\d+)")));
				assertValue(c, "52");
			} finally {
				System.clearProperty("siteParsingSize");
				SmartString.initialize();
			}
		}
	}

	/** An activation whose device settings can't be saved reports the failure; once they save, the device collects. */
	@Test
	void activationFailsWhenTheDeviceSettingsCannotBeSaved() throws Exception {
		try (SnmpPeer peer = new SnmpPeer()) {
			String sn = snmpDevice("4113", peer, 56, ONCE);
			File settings = new File(FileKeyFactory.get_path(), HexUtils.convert(sn.getBytes()));
			assertTrue(settings.mkdir(), "a folder where the settings file goes");
			String reply = activate(sn, true).body;
			settings.delete();
			assertTrue(reply.contains("<p id=\"Success\">false</p>"), reply);
			activate(sn, true);
			assertValue(firstCollection(sn), "56");
		}
	}
}
