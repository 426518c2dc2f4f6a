package com.weltetra.common.tool;

/**
 * Hex text of byte arrays (upper case; decoding takes either case). Folder names of devices and
 * product lines are made with convert(byte[]).
 */
public class HexUtils {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtils() {
	}

	public static String convert(byte[] b) {
		char[] out = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			out[2 * i] = DIGITS[(b[i] >> 4) & 0xF];
			out[2 * i + 1] = DIGITS[b[i] & 0xF];
		}
		return new String(out);
	}

	public static byte[] convert(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return out;
	}

	/** One char for each hex byte: the inverse of convert for text of single-byte chars. */
	public static char[] convert2CharArray(String hex) {
		byte[] b = convert(hex);
		char[] out = new char[b.length];
		for (int i = 0; i < b.length; i++)
			out[i] = (char) (b[i] & 0xFF);
		return out;
	}

	public static byte[] toByteArray(String hex) {
		return convert(hex);
	}

	public static String toHexString(byte[] b) {
		return convert(b);
	}

	public static String byteArrayToHexString(byte[] b) {
		return convert(b);
	}
}
