/*
 * Holds one shared instance that routes log messages and script printouts to two background
 * queues, each with its own rotating file. initLogFiles creates the file managers, sets the
 * severity filter, and starts both queue threads. Until it runs, log messages are only printed to
 * stdout. Writes are serialized by the inherited lock.
 */
package com.weltetra.logger;

import com.weltetra.common.tool.Lock;

public class MessageMngr extends Lock {
	private static MessageMngr messageMngr = new MessageMngr();

	private short filterLevel = 0;
	private MessageQueue messageQueueLog = null;
	private MessageQueue messageQueueScript = null;

	private MessageMngr() {
	}

	public static MessageMngr getInstance() {
		return messageMngr;
	}

	public short getFilterLevel() {
		return filterLevel;
	}

	public void initLogFiles(String logPath, String scriptPath, String logFileName,
			String scriptFileName, int logSize, int scriptSize, short level,
			String header) {
		LogFileManager siteLogFileManager = new LogFileManager(logPath, logFileName,
				logSize, header);
		LogFileManager scriptLogFileManager = new LogFileManager(scriptPath,
				scriptFileName, scriptSize, header);
		filterLevel = level;
		// Each file gets its own daemon thread, so slow script output does not delay the main log.
		messageQueueLog = new MessageQueue(siteLogFileManager, "LoggerThread");
		messageQueueLog.start();
		messageQueueScript = new MessageQueue(scriptLogFileManager, "ScriptPrintDbgThread");
		messageQueueScript.start();
	}

	public void setFilterLevel(short newM_appLevel) {
		filterLevel = newM_appLevel;
	}

	public void writeMessage(LogMessage msg) {
		try {
			// level of logging --> don't write messages which are not relevant
			if (msg.getSeverity() > filterLevel && msg.getTarget() == LogMessage.LOG) {
				return;
			}

			lock(); // ensure the write of the message on the axtive LogMessage
			// target is synchronized
			if (msg.getTarget() == LogMessage.LOG) {
				if (messageQueueLog == null) {
					// Before initLogFiles, the formatted text goes to stdout instead of a file.
					System.out.println(
							"NOTE: Logger is not initialized.\n" + msg.recoverFormat());
				} else {
					messageQueueLog.add(msg);
				}
			}
		} catch (Exception e) {
			System.out.println(
					"MessageMngr::writeMessage --> Failed to write Log\\Notification\\Violation message.");
			e.printStackTrace(System.out);
		} finally {
			unlock();
		}
	}

	public void writeMessage(ScriptPrintMsg msg) {
		
		try {
			lock();
			// Before initLogFiles, the queue is null. The resulting exception is caught and
			// printed.
			messageQueueScript.add(msg);
		} catch (Exception e) {
			System.out.println("MessageMngr::writeMessage --> Fail write ScriptPrintMsg");
			e.printStackTrace(System.out);
		} finally {
			unlock();
		}
	}

	/**
	 * This matches writeMessage's rule: a level is enabled when it is not greater than the filter.
	 */
	public static boolean isLevelEnabled(short level) {
		return (messageMngr.filterLevel >= level);
	}

	public static boolean isInfoEnabled() {
		return (messageMngr.filterLevel >= LogMessage.INFORMATION);
	}
}
