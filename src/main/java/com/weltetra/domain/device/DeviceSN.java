/*
 * Holds a device serial number (SN) string that is compared and hashed without regard to case,
 * plus package-level helpers that clean it up. trimSN cuts the value to 250 characters, turns CR
 * and LF into spaces and trims it. replaceSpecialChars turns control, non-ASCII and listed
 * punctuation characters into underscores. Both log a warning when they change something.
 * trunkPLID and getSN strip a fixed-width tail from long strings, and toHex and HexToDeviceSN
 * convert the value to and from hex through HexUtils. A null or blank input leaves the value null,
 * and the instance methods check for that.
 */
package com.weltetra.domain.device;

import com.weltetra.common.tool.HexUtils;
import com.weltetra.logger.Logger;

/**
 * HE KEEPS THE SN OF THE DEVICE
 *
 *
 */
public final class DeviceSN implements Cloneable {

	/**
	 * CONSTANTS (STATIC FINAL) FOR THE CLASS
	 */
	private static final char c_LF = '\n';
	private static final char c_CR = '\r';
	private static final char c_SPACE = ' ';
	private static final char c_CHAR_TO_REPLACE_THE_SPECIAL = '_';
	// each char from 0 to here is a binary non-printable char
	private static final int c_MAX_BINARY_CHAR = 31;
	// each char from here to bigger is unicode
	private static final int c_MIN_UNICODE_LIMIT = 127;
	private static final int c_MAX_CHARS_FOR_SN = 250;
	/**
	 * These are the two tail lengths getSN cuts off: 39 normally, or 35 when the three characters
	 * before the last 32 are spaces.
	 */
	private static final int c_PL_ID_LEN_V1 = 32 + 7;
	private static final int c_PL_ID_LEN_V2 = 32 + 3;
	// here all the characters will be marked as special characters to replace
	private static final String c_SPECIAL_CHARS = "%&<>#\\^+\"'`";



	private String _sn;

	/**
	 * C'TOR is private to prevent empty construction
	 */
	private DeviceSN() {
		_sn = null;
	}

	/**
	 * C'TOR
	 */
	public DeviceSN(String devSN) {
		super();
		// Blank input only logs an error; the object is still built, with a null value.
		if (devSN == null || devSN.trim().equals("")) {
			String err = "null Unique ID for device.";
			Logger.ERROR(err);
		} else {
			_sn = devSN;
		}
	} // c_tor

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceSN)) {
			return false;
		}
		DeviceSN other = (DeviceSN) obj;
		// Two objects that both have no SN count as equal.
		if (_sn == null && other._sn == null) {
			return true;
		}
		if (_sn == null || other._sn == null) {
			return false;
		}
		return _sn.equalsIgnoreCase(other._sn);
	}

	@Override
	public int hashCode() {
		if (_sn != null) {
			// Lowercasing before hashing keeps strings that differ only in ASCII case in the same
			// bucket, which matches equalsIgnoreCase in equals.
			return _sn.toLowerCase().hashCode();
		}
		return 0;
	}

	@Override
	public String toString() {
		return _sn;
	}

	boolean replaceSpecialChars() {
		boolean bRez = false;
		if (_sn != null && _sn.length() != 0) {
			char snChars[] = _sn.toCharArray();
			int len = _sn.length();
			for (int i = 0; i < len; i++) {
				if (snChars[i] <= c_MAX_BINARY_CHAR || snChars[i] > c_MIN_UNICODE_LIMIT || c_SPECIAL_CHARS.indexOf(snChars[i]) != -1) {
					snChars[i] = c_CHAR_TO_REPLACE_THE_SPECIAL;
					bRez = true;
				}
			}
			_sn = String.valueOf(snChars);
		}
		if (bRez) {
			Logger.WARNING("Binary/Unicode/Special character was found in the Unique ID and was replaced.");
		}
		return bRez;
	}

	/**
	 * clone method
	 */
	@Override
	public Object clone() {
		DeviceSN dsn = null;
		try {
			// The class implements Cloneable, so this shallow copy succeeds and shares the same
			// immutable string.
			dsn = (DeviceSN) super.clone();
		} catch (CloneNotSupportedException e) {
			Logger.WARNING("Message: " + e.getMessage(), e);
		}
		return dsn;
	} // clone()

	void trimSN() {
		if (_sn == null) {
			return;
		}
		int len = _sn.length();
		if (len > c_MAX_CHARS_FOR_SN) {
			// A 300-character value keeps its first 250 characters.
			_sn = _sn.substring(0, c_MAX_CHARS_FOR_SN);
		}
		_sn = _sn.replace(c_LF, c_SPACE);
		_sn = _sn.replace(c_CR, c_SPACE);
		_sn = _sn.trim();
		// Compares against the length before truncation and trim. Swapping CR or LF for a space
		// keeps the length, so that swap alone logs nothing.
		if (len != _sn.length()) {
			Logger.WARNING("Unique ID: [" + _sn + "] was trimmed from " + len + " to " + _sn.length() + " characters.");
		}
	}

	String trunkPLID() {
		if (_sn == null) {
			return "";
		}
		int len = _sn.length();
		// Unlike the static overload, null or short input (35 characters or fewer) gives "" here
		// rather than the input itself.
		if (len <= c_PL_ID_LEN_V2) {
			return "";
		}
		return getSN(_sn);
	}

	public static final String trunkPLID(String strSN) {
		if (strSN == null) {
			return null;
		}
		int len = strSN.length();
		if (len <= c_PL_ID_LEN_V2) {
			return strSN;
		}
		return getSN(strSN);
	}

	static String getSN(String strSNID) {
		int len = strSNID.length();
		// This first substring only tests for three trailing spaces. With length 50, if characters
		// 15 to 17 are spaces the result keeps 15 characters; otherwise it keeps 11. Callers pass
		// more than 35 characters, so len - 32 is never negative.
		String result = strSNID.substring(0, len - 32);
		if (result.endsWith("   ")) {
			result = strSNID.substring(0, len - c_PL_ID_LEN_V2);
		} else {
			// Math.max clamps to an empty result for lengths 36 to 38, where len - 39 would be
			// negative.
			result = strSNID.substring(0, Math.max(0, len - c_PL_ID_LEN_V1));
		}
		return result;
	}

	public String toHex() {
		// getBytes uses the platform default charset, so the hex depends on it for non-ASCII
		// characters.
		return _sn == null ? "" : HexUtils.convert(_sn.getBytes());
	}

	public static final DeviceSN HexToDeviceSN(String hexCode) {
		try {
			String strSN = new String(HexUtils.convert(hexCode));
			// Any exception, such as malformed hex, yields null. Decoding to blank text gives an
			// object with a null value.
			return new DeviceSN(strSN);
		} catch (Exception ex) {
			return null;
		}
	}
} // class DeviceSN
