package com.weltetra.domain.action;

import static com.weltetra.domain.collection.CollectionFixture.activate;
import static com.weltetra.domain.collection.CollectionFixture.addDevice;
import static com.weltetra.domain.collection.CollectionFixture.body;
import static com.weltetra.domain.collection.CollectionFixture.importProductLine;
import static com.weltetra.domain.collection.CollectionFixture.protocols;
import static com.weltetra.domain.collection.CollectionFixture.waitForCollections;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.domain.collection.SnmpPeer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;

/** The actions of an analysis rule that a collected value violates. */
class ViolationActionsJobTest {

	/** Property 1 (a number) above 90 sets an alarm at once whose action runs profile 2; the rule itself has no actions. */
	static final String RULE = CollectionFixture.RULES.replace("PDT=\"2\"", "PDT=\"4\"").replace("</Dsc>",
	        "</Dsc><Am T=\"1\"><SA><PI>1</PI><C>9</C><A1 T=\"0\"><V>\"1\"</V></A1><TF>0</TF><CT>1</CT><DT>High value</DT>"
	                + "<AL><ATC V=\"2\" II=\"0\"/></AL></SA></Am><AL/>");

	@Test
	void violatedRuleActivatesItsCollectionProfile() throws Exception {
		CollectionFixture.start();
		try (SnmpPeer peer = new SnmpPeer()) {
			peer.values.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(100));
			peer.values.put(new OID("1.3.6.1.4.1.99.1.0"), new Integer32(95));
			importProductLine("4901", "PL4901", protocols("<AgentPort>" + peer.port
			        + "</AgentPort><GetCommunityName>public</GetCommunityName><SNMPVersion>1</SNMPVersion>", null, null,
			        null, null, false, false), 1, CollectionFixture.ONCE, body(1, "<CR ID=\"1\" T=\"3\" N=\"scalar\"><E><EPRL>"
			                + "<EPR T=\"1\" PID=\"1\"><PR PN=\"0\"><V>1.3.6.1.4.1.99.1</V></PR></EPR></EPRL></E></CR>"),
			        false, RULE, 2);
			String sn = addDevice("DEV4901", "4901", "PL4901");
			activate(sn, true);
			waitForCollections(sn, 30);
			// 95 is above the rule's 90: the alarm's action runs profile 2
			File[] files = new File[0];
			for (int i = 0; i < 300 && files.length < 2; i++, Thread.sleep(100))
				files = waitForCollections(sn, 1);
			assertTrue(files.length >= 2, "collections after the violation: " + files.length);
		}
	}
}
