package com.weltetra.domain.action;

import static com.weltetra.domain.collection.CollectionFixture.activate;
import static com.weltetra.domain.collection.CollectionFixture.addDevice;
import static com.weltetra.domain.collection.CollectionFixture.importProductLine;
import static com.weltetra.domain.collection.CollectionFixture.waitForCollections;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.domain.collection.SnmpPeer;

import java.io.File;

import org.junit.jupiter.api.Test;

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
			importProductLine("4901", "PL4901", CollectionFixture.snmp(peer, 95, false), 1, CollectionFixture.ONCE,
			        CollectionFixture.SNMP_SCALAR, false, RULE, 2);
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
