package com.weltetra.logger;

import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.StringUtils;

import java.util.Vector;

/**
 * Single writer thread draining messages in arrival order. Only the two add methods insert, so
 * every element is one of the two handled classes and gets removed.
 */
class MessageQueue extends Thread {
	private LogFileManager logFileManager;

	private Vector<Object> msgQueueVector = null;
	private boolean finish;

	public MessageQueue(LogFileManager logFileManager, String name) {
		super(name);
		// a daemon: after a failed start, main returns and the JVM must end
		setDaemon(true);
		msgQueueVector = new Vector<Object>();
		this.logFileManager = logFileManager;
	}

	private boolean isFinish() {
		return finish;
	}

	@Override
	public void run() {
		try {
			while (!isFinish()) {
				while (msgQueueVector.size() > 0) {
					Object obj = msgQueueVector.elementAt(0);
					if (obj.getClass() == LogMessage.class) {
						LogMessage msg = (LogMessage) obj;
						msgQueueVector.removeElementAt(0);
						// at this point we recover the format and send the final output
						String txt = msg.recoverFormat();
						logFileManager.writeln(txt);

					} else if (obj.getClass() == ScriptPrintMsg.class) {
						// object is ScriptPrintMsg
						ScriptPrintMsg msg = (ScriptPrintMsg) obj;

						msgQueueVector.removeElementAt(0);

						// returns a two element array of the format:
						// SmartString[0] - header line
						// SmartString[1] - message text
						SmartString[] txt = msg.getMessage();

						// The header is written as a line, then the body is streamed in chunks
						// without added newlines.
						logFileManager.writeln(txt[0].toString());

						// read the SmartString in increments
						try {
							txt[1].start();
							while (txt[1].hasNext()) {
								String str = StringUtils.toUTFString(txt[1].getNextBuffer());
								logFileManager.write(str);
							}
						} catch (Exception e) {
							System.out.println(
									"MessageQueue::run --> Exception while handle ScriptMsg.");
							e.printStackTrace(System.out);
						}
					}
				}

				if (!isFinish()) {
					synchronized (msgQueueVector) {
						try {
							if (msgQueueVector.isEmpty()) {
								msgQueueVector.wait();
							}
						} catch (InterruptedException e) {
							System.out.println(
									"MessageQueue::run --> Throwable in the MessageQueue thread, failed in wait(). ");
							e.printStackTrace(System.out);
						}
					}
				}
			}
		} catch (Exception te) {
			System.out.println("MessageQueue::run --> Throwable in the MessageQueue thread. ");
			te.printStackTrace(System.out);
		}

		// Once the thread ends, isAlive is false and every add throws.
		System.out.println(
				"MessageQueue::run --> The MessageQueue thread Finish!! It should never happen.");
	}

	/**
	 * Queues a log message and wakes the writer thread.
	 * 
	 * @param msg LogMessage
	 * @throws Exception if the queue thread is not alive
	 */
	public void add(LogMessage msg) throws Exception {
		// Messages added after the thread has ended would never be written, so they are refused.
		if (!isAlive()) {
			throw new Exception("The Queue thread is not alive");
		}
		msgQueueVector.add(msg);
		synchronized (msgQueueVector) {
			msgQueueVector.notify();
		}
	}

	/**
	 * Queues a script printout message and wakes the writer thread.
	 * 
	 * @param msg ScriptPrintMsg
	 * @throws Exception if the queue thread is not alive
	 */
	public void add(ScriptPrintMsg msg) throws Exception {
		if (!isAlive()) {
			throw new Exception("The Queue thread is not alive");
		}
		msgQueueVector.add(msg);
		synchronized (msgQueueVector) {
			msgQueueVector.notify();
		}
	}

}
