package com.weltetra.common.process;

import com.weltetra.common.tool.SmartString;

/**
 * This runs a ScriptProcess on its own thread, optionally bounded by a timeout.
 */
public class ProcessEngine extends Thread {
	private ProcessRunner process = null;
	private long timeOut = 0;
	private boolean isTimeOut = false;
	private boolean isFailed = false;
	private SmartString returnString = new SmartString();
	private int returnValue;

	public static void main(String[] args) {
		// execute the test script
		String param[] = {
			"perl.exe",
			"c:\\test.pl"
		};
		
		// 300 * 1000 is 300000 ms, five minutes.
		ProcessEngine processEngine = new ProcessEngine(param, 300 * 1000);
		processEngine.runProcess();
	}

	public ProcessEngine(String param[], long timeOutInMilli) {
		process = new ScriptProcess(param);
		timeOut = timeOutInMilli;
	}
	
	public ProcessEngine(String param[]) {
		process = new ScriptProcess(param);
		// A timeout of -1 means runProcess starts the process and returns without waiting, so the
		// getters keep their defaults.
		timeOut = -1;
	}
	
	public void run(){
		runProcess();
	}
	
	public void runProcess() {
		// start the process
		process.start();
		try {
			if (timeOut == -1) {
				return;
			}
			
			// wait for the process to finished or time out
			synchronized (process) {
				// This returns when the timeout expires or when the runner thread ends, since a
				// terminating Thread calls notifyAll on itself.
				if (!process.isFinished()) {
					process.wait(timeOut);
				}
			}
			
			// read the return value and the return content
			isTimeOut = !process.isFinished();
			returnString = process.getReturnString();
			returnValue = process.getReturnValue();
			// These are read after the wait, so a timed-out run reports whatever output was
			// gathered so far.
			isFailed = process.isFailed();
			
			// terminate the process
			process.terminate();

		} catch (Throwable e) {
			// process engine is caught in an exceptional state
			return;
		}
	}
	
	// return the contents the process has generated
	public SmartString getReturnString() {
		return returnString;
	}
	
	// return the return value 
	public int getReturnValue() {
		return returnValue;
	}
	
	// is the engine ever timed out
	public boolean isTimeOut() {
		return isTimeOut;
	}
	
	// is the process ever failed
	public boolean isFail() {
		return isFailed;
	}
	
	// send the start string to the process
	public void setStartString(String string) {
		process.setStartString(string);
	}
	
	// terminate the process
	public void terminate() {
		process.terminate();
	}
}
