package com.weltetra.common.process;

import java.io.IOException;

/**
 * Runs the program and arguments given as params.
 */
class ScriptProcess extends ProcessRunner {

	public ScriptProcess(String[] params) {
		super(params);
	}

	protected void createProcess() throws IOException {
		scriptProc = Runtime.getRuntime().exec(params);
	}
}
