package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.util.StringTokenizer;

/**
 * This class manages the wd.fatalExceptionTypeNames and wd.fatalExceptionMessageSubStrings
 * properties.
 * 
 *
 */
public class FatalExceptionsManager {
	private static final String
		TYPES_PROPERTY_NAME = "siteServer.wd.fatalExceptionTypeNames",
		STRINGS_PROPERTY_NAME = "siteServer.wd.fatalExceptionMessageSubStrings",
		CHECK_FATAL_EXCEPTION = "siteServer.wd.checkFatalExceptions",
		TOKEN_SEPARATOR = ";;",
		TRUE = "true";
	
	/**
	 * These are computed once at class load, so later property changes have no effect. The static
	 * arrays must stay declared first, because static fields initialise in textual order and the
	 * getters read them.
	 */
	private static final String[]
		STATIC_TYPES = { "OutOfMemoryError" },
		STATIC_SUB_STRINGS = { "OutOfMemoryError" },
		FATAL_TYPES = getFatalTypeNames(), // built from a ;; separated list of Exception class names
		FATAL_SUB_STRINGS = getFatalMessageSubStrings(); // built from a ;; separated list of strings in exception message
	
	/**
	 * true if the the exception is a fatal exception; else false
	 * To decide the exception type, the full class name is checked against the
	 * Fatal Exception type names
	 * 
	 * @param th
	 * @return true if the exception type is fatal
	 */
	public static boolean isFatalExceptionType(Throwable th) {
		// getClass().toString() gives "class " plus the full name, and matching is by substring,
		// so "OutOfMemoryError" matches java.lang.OutOfMemoryError.
		if (th != null) 
			return FatalExceptionsManager.isInside(FatalExceptionsManager.FATAL_TYPES, th.getClass().toString());
		return false;
	}
	/**
	 * true if the message contains one of the fatal message sub strings; else false
	 * 
	 * @param msg
	 * @return true if the message is fatal
	 */
	public static boolean isFatalMessageSubString(String msg) {
		return FatalExceptionsManager.isInside(FatalExceptionsManager.FATAL_SUB_STRINGS, msg);
	}
	
	private static String[] getFatalTypeNames() {
		// Checking is on by default; any value other than "true", in any case, leaves both lists
		// empty so nothing counts as fatal.
		String checkFatalExceptions = System.getProperty(CHECK_FATAL_EXCEPTION, "true");
		if (TRUE.equals(checkFatalExceptions.toLowerCase())) {
			String typesString = System.getProperty(TYPES_PROPERTY_NAME);
			if (typesString != null && !"".equals(typesString)) {
				String[] propertyTypesArray = FatalExceptionsManager.split(typesString, TOKEN_SEPARATOR);
				return FatalExceptionsManager.concArray(STATIC_TYPES, propertyTypesArray);
			}
			return STATIC_TYPES;
		}
		return new String[0];
	}
	private static String[] getFatalMessageSubStrings() {
		String checkFatalExceptions = System.getProperty(CHECK_FATAL_EXCEPTION, "true");
		if (TRUE.equals(checkFatalExceptions.toLowerCase())) {
			String typesString = System.getProperty(STRINGS_PROPERTY_NAME);
			if (typesString != null && typesString.length() > 0) {
				String[] propertySubStringsArray = FatalExceptionsManager.split(typesString, TOKEN_SEPARATOR);
				return FatalExceptionsManager.concArray(STATIC_SUB_STRINGS, propertySubStringsArray);
			}
			return STATIC_SUB_STRINGS;
		}
		return new String[0];
	}
	private static String[] split(String string, String token) {
		try {
			// Each character of ";;" is a delimiter and empty tokens are skipped, so "A;B" and
			// "A;;;B" both give A and B.
			StringTokenizer tokenizer = new StringTokenizer(string, token);
			String[] tokens = new String[tokenizer.countTokens()];
			int counter = 0;
			while (tokenizer.hasMoreTokens()) {
				String currentToken = tokenizer.nextToken();
				currentToken.trim();
				tokens[counter] = currentToken;
				++counter;
			} // end while
			return tokens;
		} catch (Exception e) {
			Logger.ERROR("Failed to split tokens from property.", e);
			return new String[0];
		}
	}
	private static boolean isInside(String[] array, String str) {
		if (str != null) {
			for (int i = 0; i < array.length; i++) {
				// This is a contains test; an entry that is blank after trimming matches every
				// string.
				if (str.trim().lastIndexOf(array[i].trim()) != -1) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * A null array is treated as empty.
	 */
	private static String[] concArray(String[] a, String[] b) {
		if (a != null && b != null) {
			String[] c = new String[a.length + b.length];
			System.arraycopy(a, 0, c, 0, a.length);
			System.arraycopy(b, 0, c, a.length, b.length);
			return c;
		}
		else if (a == null && b != null)
			return b;
		else if (a != null && b == null)
			return a;
		else 
			return new String[0];
	}
}
