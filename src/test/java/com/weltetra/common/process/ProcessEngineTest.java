package com.weltetra.common.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The process engine the installer and the watchdog run their scripts with. */
class ProcessEngineTest {

	@Test
	void collectsOutputAndExitValueAndSendsTheStartString() {
		ProcessEngine engine = new ProcessEngine(new String[] {"sh", "-c", "read w; echo got $w; exit 3"}, 20000);
		engine.setStartString("start\n");
		engine.runProcess();
		assertFalse(engine.isTimeOut());
		assertEquals(3, engine.getReturnValue());
		assertEquals("got start", engine.getReturnString().toString().trim());
	}

	@Test
	void endsAProcessThatRunsPastItsTimeout() {
		long start = System.currentTimeMillis();
		ProcessEngine engine = new ProcessEngine(new String[] {"sleep", "30"}, 1500);
		engine.runProcess();
		assertTrue(engine.isTimeOut());
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
