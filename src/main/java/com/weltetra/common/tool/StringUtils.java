package com.weltetra.common.tool;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Static string helpers: UTF-8 conversion, URL encoding, truncation and joining.
 */
public class StringUtils {
	private StringUtils() {
	}

	public static byte[] fromUTFString(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String toUTFString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	public static String toUTFString(byte[] b, String charset) {
		return new String(b, Charset.forName(charset));
	}

	public static String toUTFString(byte[] b, int off, int len, String charset) {
		return new String(b, off, len, Charset.forName(charset));
	}

	/** URL-encodes the text in UTF-8. */
	public static String encodeUTF(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** URL-decodes the text in UTF-8. */
	public static String decodeUTF(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8");
	}

	/** Cuts the text to at most max characters, without splitting a surrogate pair. */
	public static String truncateGracefully(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		int end = Character.isHighSurrogate(s.charAt(max - 1)) ? max - 1 : max;
		return s.substring(0, end);
	}

	/** The last n parts of s separated by sep (all of s when it has fewer separators). */
	public static String subStringReverse(String s, char sep, int n) {
		int pos = s.length();
		for (int i = 0; i < n; i++) {
			pos = s.lastIndexOf(sep, pos - 1);
			if (pos < 0)
				return s;
		}
		return s.substring(pos + 1);
	}

	/** Escapes the XML special characters of a message parameter. */
	public static String escape(String s) {
		return org.apache.commons.lang3.StringEscapeUtils.escapeXml10(s);
	}

	public static boolean containsIgnoreCase(List<String> list, String s) {
		for (String item : list) {
			if (item.equalsIgnoreCase(s))
				return true;
		}
		return false;
	}

	public static String collectionToDelimitedString(List<String> list, String delim) {
		return org.springframework.util.StringUtils.collectionToDelimitedString(list, delim);
	}

	public static String arrayToDelimitedString(String[] arr, String delim) {
		return org.springframework.util.StringUtils.arrayToDelimitedString(arr, delim);
	}
}
