package com.weltetra.common.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The address checks of the tool class. */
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
}
