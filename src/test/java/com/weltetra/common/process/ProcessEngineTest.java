package com.weltetra.common.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The process engine the installer and the watchdog run their scripts with. */
class ProcessEngineTest {

	@Test
	void endsAProcessThatRunsPastItsTimeout() {
		long start = System.currentTimeMillis();
		ProcessEngine engine = new ProcessEngine(new String[] {"sleep", "30"}, 1500);
		engine.runProcess();
		assertTrue(engine.isTimeOut());
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
