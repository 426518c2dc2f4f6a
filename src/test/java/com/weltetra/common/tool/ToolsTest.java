package com.weltetra.common.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.DateFormat;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The address and time checks of the tool class. */
class ToolsTest {

	@Test
	void isIPWantsFourNumbers() {
		assertTrue(Tools.isIP("192.168.1.20"));
		assertFalse(Tools.isIP("router"));
		assertFalse(Tools.isIP("192.168.1"));
	}

	@Test
	void checkIPRangeValidityRefusesHostNames() throws Exception {
		assertEquals("10.0.0.20", Tools.checkIPRangeValidity("10.0.0.20").getHostAddress());
		assertThrows(Exception.class, () -> Tools.checkIPRangeValidity("localhost"));
	}

	@Test
	void getGMTTimeShowsGmtOnAServerInAnotherZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			DateFormat gmt = DateFormat.getDateTimeInstance();
			gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			long shown = gmt.parse(Tools.getGMTTime()).getTime();
			assertTrue(Math.abs(System.currentTimeMillis() - shown) < 60000, Tools.getGMTTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
