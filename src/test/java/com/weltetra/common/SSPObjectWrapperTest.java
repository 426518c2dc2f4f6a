package com.weltetra.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.tool.DateParser;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/** SSP messages are read in JDocument's search mode: the header through the callbacks, the body as XML. */
class SSPObjectWrapperTest {

	@Test
	void headerAndBodyAreReadBySearch() throws Exception {
		SSPObjectWrapper message = new SSPObjectWrapper("<SSPObject Type=\"PL\">\n"
		        + "<SSPObjectHeader><Author><FirstName>Ann</FirstName><Company>A &amp; B</Company></Author></SSPObjectHeader>\n"
		        + "<SSPObjectBody><PL ID=\"7\"><Name>x &lt; y</Name></PL></SSPObjectBody>\n"
		        + "</SSPObject>");
		assertEquals("PL", message.get_objectType());
		assertTrue(message.getFirstName().endsWith("Ann"));
		assertTrue(message.getCompany().endsWith("A & B"));
		String body = message.get_bodyXML().toString();
		assertTrue(body.contains("<PL ID=\"7\"><Name>x &lt; y</Name></PL>"), body);
		assertFalse(body.contains("SSPObjectBody"), body);
	}

	@Test
	void messageHeaderKeepsItsCreationDate() {
		Calendar sent = new GregorianCalendar(2020, 0, 1, 10, 0);
		SSPMessageWrapper header = new SSPMessageWrapper("<SSPMessage ID=\"5\"><SSPMessageHeader>"
		        + DateParser.getInstance().toXml(sent) + "<Try>1</Try></SSPMessageHeader></SSPMessage>");
		assertEquals(sent.getTime(), header.get_creationTime().getTime());
	}
}
