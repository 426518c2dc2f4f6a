/*
 * Holds one log entry: its text, severity, target, thread name, timestamp, the location it was
 * logged from, and optionally a stack trace. All of these are captured in the constructor on the
 * caller's thread. The text is formatted later, through recoverFormat, on the queue thread that
 * writes it. When Logger passes its shared stub exception, the stub's stack is refilled, and the
 * calling location is read from the seventh line of the printed trace. Otherwise the top frame of
 * the real exception is used. A fatal exception type or message text stops the JVM before any of
 * this happens.
 */
package com.weltetra.logger;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.FatalExceptionsManager;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.tool.xml.XMLBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;

public class LogMessage {
	private static final String c_NEW_LINE_CONST = "_RM_NEW_LINE_";

	// see Logger.java
	public final static short SYS_INFO = -1;
	public final static short LOGGER_PROBLEM = -9;
	public final static short CRITICAL = 0;
	public final static short ERROR = 1;
	public final static short WARNING = 2;
	public final static short INFORMATION = 3;

	protected static final short LOG = 1;

	/**
	 * Arguments: 0 is the timestamp, 1 the thread name, 2 the text, 3 the severity (mapped to its
	 * label by the choice format), and 4 the calling location.
	 */
	private final static String AMESG_PATTERN_LOG = "{0,date,dd/MM/yy} {0,time,HH:mm:ss} {3,choice,-9#Internal Logger Problem|-1#SystemInfo|0#CRITICAL|1#ERROR|2#WARNING|3#INFORMATION} thread:{1} : {4}-{2} ";

	/**
	 * Used only when the text is null. It reports the original severity, which init then replaces
	 * with LOGGER_PROBLEM.
	 */
	private static final String AMESG_PATTERN_LOGGER_PROBLEM = "No message text! Message severity is : {0,choice,-1#SystemInfo|0#CRITICAL|1#ERROR|2#WARNING|3#INFORMATION}.";

	/**
	 * Formatting uses the static MessageFormat.format. This instance serves only as the lock in
	 * init and messageParser.
	 */
	private static MessageFormat aFORMATER = new MessageFormat(
			AMESG_PATTERN_LOG);

	private final static String THROW_POINT_NOT_AVAILABLE = "[throw point not available]";
	private final static String METHOD_NOT_AVAILABLE = "[method not available]";

	private Date timeStamp = null;
	private short target = -1;
	private short severity = 0;
	private String messageText = null;
	private String threadId = null;
	private String throwable = null;
	private String calledFrom;

	public LogMessage() {
	}

	// this is the real constructor
	public LogMessage(String txt, short level, short sevirity, Throwable ex,
			boolean printStack) {
		// Test if we in even worse sitatuation where we must shutdown the service
		if (FatalExceptionsManager.isFatalExceptionType(ex)
				|| FatalExceptionsManager.isFatalMessageSubString(txt)) {
			String msgToPrint = "*** " + new Date().toString() + " *** Got the message: "
					+ txt + " Exception: " + ex.getMessage() + "\r\n"
					+ "The Site Server going to shutdown!!!";
			System.out.println(msgToPrint);
			System.exit(0);
		}

		this.init(txt, level, sevirity, ex, printStack);
	}

	public short getTarget() {
		return target;
	}

	public short getSeverity() {
		return severity;
	}

	/**
	 * The stub exception is shared by all threads, and fillInStackTrace changes it. Locking on the
	 * exception keeps the refill and the print together, so the trace shows the current caller.
	 * The result starts with a tab.
	 */
	public String getThrowable(Throwable ex) {
		if (null == ex)
			return null;

		StringWriter trace = new StringWriter();
		PrintWriter tracePrinter = new PrintWriter(trace);
		StringBuilder text = new StringBuilder();
		synchronized (ex) {
			if (Logger.isStubException(ex)) {
				ex.fillInStackTrace();
			}
			text.append("\t");
			ex.printStackTrace(tracePrinter);
		}
		tracePrinter.close();
		text.append(trace.toString());
		return text.toString();
	}

	private void init(String txt, short level, short severity, Throwable ex,
			boolean printStack) {
		messageText = txt;
		threadId = Thread.currentThread().getName();
		timeStamp = DateParser.getCalendar().getTime();
		target = level;
		this.severity = severity;

		String temp = getThrowable(ex);
		// For the stub, only the parsed caller line matters. A real exception gets a leading
		// newline, so its trace starts below the message text.
		if (Logger.isStubException(ex)) {
			calledFrom = parseCalledFrom(temp);
		} else {
			calledFrom = getThrowPoint(ex);
			temp = '\n' + temp;
		}

		// With printStack false, throwable is empty, so recoverFormat appends nothing.
		if (printStack)
			throwable = temp;
		else
			throwable = "";

		if (null == messageText) {
			synchronized (aFORMATER) // Threads need to share the Format object
			{
				// Formatted while severity still holds the caller's value. Only after that is it
				// set to LOGGER_PROBLEM.
				Object[] args = { this.severity };
				messageText = MessageFormat.format(AMESG_PATTERN_LOGGER_PROBLEM, args);
				this.severity = LOGGER_PROBLEM;
			}
		}
	}

	private String getThrowPoint(Throwable ex) {
		StackTraceElement[] stackTrace = ex.getStackTrace();
		if (stackTrace.length == 0)
			return THROW_POINT_NOT_AVAILABLE;
		StackTraceElement firstTraceElement = stackTrace[0];
		StringBuilder builder = new StringBuilder("at ");
		builder.append(firstTraceElement.getClassName()).append('.');
		builder.append(firstTraceElement.getMethodName()).append('(').append(')');
		return builder.toString();
	}

	private String messageParser() {
		String parsed = "";
		synchronized (aFORMATER) // Threads need to share the Format object
		{
			Object[] args = { timeStamp, threadId, messageText, severity, calledFrom };
			if (target == LOG) {
				parsed = MessageFormat.format(AMESG_PATTERN_LOG, args);
			}
		}
		return parsed;
	}

	/**
	 * Collects the characters of the seventh line. For the stub, that follows getThrowable, init,
	 * the constructor, Logger.sendMessage and the public Logger method, so it is the frame of the
	 * code that called Logger. Returns METHOD_NOT_AVAILABLE if the text has fewer than seven
	 * lines, or if the seventh line has no terminating '\n'.
	 */
	private String parseCalledFrom(String throwable) {
		StringBuilder line = new StringBuilder();
		boolean crlf = false;
		int count = 1;
		for (int i = 0; i < throwable.length(); i++) {
			char ch = throwable.charAt(i);
			if (count == 7)
				line.append(ch);
			switch (ch) {
			case '\n':
				count++;
				if (count > 7)
					return StringUtils.subStringReverse(line.toString().trim(), '.', 4);

			case '\r':
				if (!crlf)
					crlf = true;
				break;

			default:
				crlf = false;
			}
		}

		return METHOD_NOT_AVAILABLE;
	}

	/**
	 * For LOG messages, placeholder line breaks are expanded, any stored trace is appended, and
	 * the pattern is applied. Other targets get the raw text back.
	 */
	protected String recoverFormat() {
		if (target == LOG) {
			messageText = removeNewLineConst(messageText, true);
			messageText = (throwable != null ? messageText + throwable : messageText);

			// keep the message text unchanged across the formatting call
			String save = messageText;
			String res = messageParser();
			messageText = save;
			return res;
		} else
			return messageText;
	}

	// util functions
	private String removeNewLineConst(String param, boolean newLine) {
		// With "a_RM_NEW_LINE_b", the result is "a", then XMLBuilder.c_NEW_LINE, then "b". When
		// newLine is false, a space is used instead. A null param fails inside the try, and the
		// method returns "".
		String new_txt = "";
		try {
			int pos, start = 0;
			do {
				// find a const string
				pos = param.indexOf(c_NEW_LINE_CONST, start);

				if (pos >= 0) {
					new_txt += param.substring(start, pos);
					if (newLine)
						new_txt += XMLBuilder.c_NEW_LINE;
					else
						new_txt += String.valueOf(' ');
				} else {
					new_txt += param.substring(start);
				}
				start = pos + c_NEW_LINE_CONST.length();
			} while (pos >= 0);

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return new_txt;
	}

	/**
	 * Exceptions from the manager are printed to stdout and never reach the caller.
	 */
	public void send() {
		// XXX:Use Logger.SendMessage instead; !!!

		MessageMngr myMessageMngr = MessageMngr.getInstance();
		try {
			myMessageMngr.writeMessage(this);
		} catch (Exception e) {
			System.out.println("Error in LogMessage::send ExceptionTrace = ");
			e.printStackTrace(System.out);
		}
	}
}
