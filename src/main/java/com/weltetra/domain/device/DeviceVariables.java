/*
 * Reads and rewrites key/value records stored in a text file opened as a RandomAccessFile. A key
 * is text ending in chars 1,7 and a value is text ending in chars 2,7; either may span several
 * lines, which are rejoined with CRLF. getVariable scans forward from the current file pointer for
 * a matching key. setVariable rebuilds the whole content in a SmartString and writes it back to
 * the same path. Both close the file when the scan ends, so an instance serves only one call.
 */
package com.weltetra.domain.device;

import com.weltetra.common.tool.SmartString;
import com.weltetra.logger.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceVariables extends RandomAccessFile {

	private String c_KEY_DELIMITER = "" + (char )1 + (char )7;
	private String c_VALUE_DELIMITER = "" + (char )2 + (char )7;
	private String c_NO_VALUE = "";
	private String c_ENTER = "" + (char )13 + (char )10;

	private String _name;

	public DeviceVariables(String name, String mode) throws FileNotFoundException {
		super(name, mode);
		_name = name;
	}

	/**
	 * Get string variable
	 */
	protected String getVariable(String key) {
		String ret;
		try {
			while (true) {
				String currentKey = findKey();
				// readLine returns null at end of file, so an empty key means the records are
				// exhausted; a blank key line also stops the scan.
				if (currentKey.length() == 0) {
					ret = c_NO_VALUE;
					break;
				}
				// The value is read even when the key does not match, so the next findKey starts
				// at the next record.
				String value = findValue();
				if (currentKey.equals(key)) {
					ret = value;
					break;
				}
			}
			close();
			return ret;
		} catch (Exception e) {
			Logger.ERROR("Fail get variable '" + key + "' from file: " + _name + " " + e.toString());
			return c_NO_VALUE;
		}	
	}


	/**
	 * Set string variable
	 */
	protected boolean setVariable(String key, String value) {
		try {
			SmartString smartStr = new SmartString();
			String currentKey;
			String currentValue;
			boolean newKey = true;
			while (true) {
				currentKey = findKey();
				if (currentKey.length() == 0) {
					// The file is closed before writeToFile rewrites the same path.
					close();
					// append new key
					if (newKey) {
						// Setting a new key to a null or empty value writes nothing for it.
						if (value != null && value.length() > 0) {
							smartStr.append(key + c_KEY_DELIMITER + c_ENTER);
							smartStr.append(value + c_VALUE_DELIMITER + c_ENTER);
						}
					}
					smartStr.writeToFile(_name);
					return true;
				}
				currentValue = findValue();
				if (currentKey.equals(key)) {
					newKey = false;
					// An existing key is rewritten where it was, keeping record order; a null or
					// empty value drops it from the file.
					if (value != null && value.length() > 0) {
						smartStr.append(key + c_KEY_DELIMITER + c_ENTER);
						smartStr.append(value + c_VALUE_DELIMITER + c_ENTER);
					}
				} else {
					smartStr.append(currentKey + c_KEY_DELIMITER + c_ENTER);
					smartStr.append(currentValue + c_VALUE_DELIMITER + c_ENTER);
				}
			}
		} catch (Exception e) {
			Logger.ERROR("Fail set variable '" + key + "' to '" + value + "' in file: " + _name + " " + e.toString());
			return false;
		}
		
	}

	/**
	 * Find string value
	 */
	private String findValue() {
		return find(c_VALUE_DELIMITER);
	}

	/**
	 * Find string key
	 */
	private String findKey() {
		return find(c_KEY_DELIMITER);
	}

	/**
	 * Read lines up to the next line ending with the given delimiter
	 */
	private String find(String delimiter) {

		String temp = new String();

		try {
			while (true) {

				String line = readLine();
				if (line == null) { return temp; }
				if (line.endsWith(delimiter)) { 
					// Both delimiters are two characters long, so the key delimiter's length also
					// strips a value delimiter correctly.
					temp += line.substring(0, line.length() - c_KEY_DELIMITER.length());
					return temp; 
				}
				// readLine drops the line terminator, so CRLF is put back between the lines of a
				// multi-line key or value.
				temp += (line + c_ENTER);
			}
		} catch (IOException ioe) {
			Logger.ERROR("Fail find next delimiter '" + delimiter + "' in file: " + _name + " " + ioe.toString());
			// The unchecked wrapper reaches the catch blocks in getVariable and setVariable, which
			// return their failure values.
			throw new RuntimeException(ioe);
		}
	}

}
