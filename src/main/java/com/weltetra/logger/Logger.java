/*
 * A static facade: each method builds a LogMessage with target LOG and a fixed severity and sends
 * it to MessageMngr. The plain-text overloads use the text as given. The messageID overloads
 * resolve the text first through Message with the given parameters. When no exception is supplied,
 * the shared stub is passed with printStack false, so only the calling location is recorded.
 */
package com.weltetra.logger;

import com.weltetra.common.tool.Message;

public class Logger {
	/**
	 * this exception is used as a stub. It never thrown. Classes in the logger package
	 * should not throw exceptions.
	 */
	private static Exception EXCEPTION = new Exception("Traced in:");

	private Logger() {
	}

	/**
	 * The comparison is by identity, so only this one instance counts as the stub.
	 */
	public static boolean isStubException(Throwable e) {
		return e == EXCEPTION;
	}

	// --------------------------------------------------------------------------------------------------
	public static void ERROR(String txt) {
		sendMessage(txt, LogMessage.LOG, LogMessage.ERROR, EXCEPTION, false);
	}

	public static void ERROR(String txt, Throwable e) {
		// ERROR with an exception prints the full stack trace.
		sendMessage(txt, LogMessage.LOG, LogMessage.ERROR, e, true);
	}

	public static void LOG(String txt) {
		sendMessage(txt, LogMessage.LOG, LogMessage.INFORMATION, EXCEPTION, false);
	}

	// --------------------------------------------------------------------------------------------------
	public static void WARNING(String txt) {
		sendMessage(txt, LogMessage.LOG, LogMessage.WARNING, EXCEPTION, false);
	}

	public static void WARNING(String txt, Throwable e) {
		// WARNING with an exception records only the throw point, not the trace.
		sendMessage(txt, LogMessage.LOG, LogMessage.WARNING, e, false);
	}

	// --------------------------------------------------------------------------------------------------
	public static void ERROR(String messageID, Object[] params) {
		sendMessage(messageID, params, LogMessage.LOG, LogMessage.ERROR, EXCEPTION, false);
	}

	public static void ERROR(String messageID, Object[] params, Throwable e) {
		sendMessage(messageID, params, LogMessage.LOG, LogMessage.ERROR, e, true);
	}

	public static void LOG(String messageID, Object[] params) {
		sendMessage(messageID, params, LogMessage.LOG, LogMessage.INFORMATION,
				EXCEPTION, false);
	}

	// --------------------------------------------------------------------------------------------------
	public static void sendMessage(String messageID, Object[] params, short level,
			short sevirity, Throwable e, boolean printStack) {
		// The resolved text goes through the same LogMessage path. A null result reaches
		// LogMessage's "No message text" fallback.
		Message message = new Message(true, messageID, params);
		new LogMessage(message.getText(), level, sevirity, e, printStack).send();
	}

	public static void sendMessage(String txt, short level, short sevirity,
			Throwable e, boolean printStack) {
		// ... no constructor for message when null
		if (null == txt) {
			// Because of this replacement, the text overloads never hand null text to LogMessage.
			txt = "Log Message was null";
		}
		new LogMessage(txt, level, sevirity, e, printStack).send();
	}

	// --------------------------------------------------------------------------------------------------
	public static void WARNING(String messageID, Object[] params) {
		sendMessage(messageID, params, LogMessage.LOG, LogMessage.WARNING, EXCEPTION,
				false);
	}

	public static void WARNING(String messageID, Object[] params, Throwable e) {
		sendMessage(messageID, params, LogMessage.LOG, LogMessage.WARNING, e, false);
	}

	public static void SYSTEM(String txt) {
		// SYS_INFO is -1, so with the default filter of 0 these messages still pass.
		sendMessage(txt, LogMessage.LOG, LogMessage.SYS_INFO, EXCEPTION, false);
	}

	public static void SYSTEM(String messageID, Object[] params) {
		sendMessage(messageID, params, LogMessage.LOG, LogMessage.SYS_INFO, EXCEPTION,
				false);
	}
}
