package com.weltetra.domain.collection.handler;

import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.script.StdScript;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The pre-processing handler for stored files
 */
public class PerlParser {

	private final String	b_DATA_SEND = "0";
	private final String	b_HLOC_SEND = "1";
	private final String	b_HTIME_SEND = "2";
	private final String	b_HPRI_SEND = "3";
	private final String	b_HPRP_SEND = "4";
	private final String	b_ELOC_SEND = "5";
	private final String	b_EPRI_SEND = "7";
	private final String	b_EPRP_SEND = "8";
	private final String	b_FPRI_SEND = "9";
	private final String	b_FPRP_SEND = "A";
	private final String	b_FLOC_SEND = "F";
	private final String	b_GET_SEND = "B";
	private final String	b_NEXT_SEND = "C";
	private final String	b_HASN_SEND = "D";
	private final String	b_EXEC_SEND = "E";

	private final String	b_P_HDR = "H";
	private final String	b_P_FTR = "R";
	private final String	b_P_ETR = "P";

	private final byte[]	b_TERMINATE = new byte[3];
	
	private Process				_ScriptProc = null;
	private TempFile			_outFile = null;
	private BufferedInputStream	_inStream = null;
	private BufferedOutputStream	_outStream = null;
	private char				_lastReceive = '0';
	
	/**
	 * Constructor. Start the integrated Perl parser. Expects the file 
	 * "HugeParsing.pl" to be present in the configuration folder
	 */
	public PerlParser() {
		// Every command ends with backspace, carriage return and line feed (bytes 8, 13, 10);
		// send(null) writes only these three bytes.
		b_TERMINATE[0] = 8;
		b_TERMINATE[1] = 13;
		b_TERMINATE[2] = 10;

		try {
			String[] em2 = new String[2];
			em2[0] = ConfigurationParameters.getInstance().getPerlPath();
			em2[1] = SiteManagerFactory.getSiteManager().getPathForConfiguration() + "HugeParsing.pl";

			// A path holding a space after its first character is wrapped in double quotes before
			// launch.
			if (em2[0].indexOf(" ")>0)
				em2[0] = "\"" + em2[0] + "\"";
			if (em2[1].indexOf(" ")>0)
				em2[1] = "\"" + em2[1] + "\"";
				
			Runtime r = Runtime.getRuntime();
			if (SiteManagerFactory.getSiteManager().isUnix())
				_ScriptProc = StdScript.launchProcess(r, em2);
			else
				_ScriptProc = r.exec(em2, null);
			em2 = null;
			_outStream = new BufferedOutputStream(_ScriptProc.getOutputStream());
			_inStream = new BufferedInputStream(_ScriptProc.getInputStream());
		} catch (Exception e) {
			// Execution of the script went bad, set everything to null to prevent from further handling
			Logger.ERROR("Error in executing parsing script",e);
			// On launch failure both streams stay null and the start command is not sent.
			_outStream = null;
			_inStream = null;
			return;
		}

		try {
			if (_outStream != null) {
				// The start command is written once, right after launch and before any other
				// command.
				String StartCmd = "start \r\n";
				byte[] wtByte = StartCmd.getBytes();
				_outStream.write(wtByte, 0, wtByte.length);
				_outStream.flush();
				wtByte = null;
			}
		} catch (Exception ioe) { Logger.LOG("Message: " + ioe.getMessage()); }
	}

	/**
	 * Close communication with the Perl parser and stop the Perl parser.
	 */
	protected void close() {
		send(null);
		try {
			_outStream.close();
		} catch (Exception ioe) { Logger.LOG("Message: " + ioe.getMessage()); }
		try {
			_inStream.close();
		} catch (Exception ioe) { Logger.LOG("Message: " + ioe.getMessage()); }
		try {
			_ScriptProc.destroy();
		} catch (Exception e) { Logger.WARNING("Message: " + e.getMessage(), e); }
	}

	/**
	 * Return the index value
	 * @param index int
	 * @return SmartString
	 */
	protected SmartString getIndex(int index) {
		// The command is "B" + index + "2"; for index 4 this sends "B42". An empty reply becomes
		// null.
		SmartString ret = sendReceive(
			(b_GET_SEND+String.valueOf(index) + "2").getBytes()
		);
		if (ret.length() == 0)
			return null;
		return ret;
	}

	/**
	 * Return the property value
	 * @param prop int
	 * @return SmartString
	 */
	protected SmartString getProperty(int prop) {
		// Same as getIndex but ends in "1"; property 4 sends "B41".
		SmartString ret = sendReceive(
			(b_GET_SEND+String.valueOf(prop) + "1").getBytes()
		);
		if (ret.length() == 0)
			return null;
		return ret;
	}

	/**
	 * Return the auxilary time field for log retention (if available)
	 * @return SmartString - null if no time field information is available, otherwise the time field
	 */
	protected SmartString getTime() {
		SmartString ret = sendReceive(
			(b_GET_SEND+"3").getBytes()
		);
		if (ret.length() == 0)
			return null;
		return ret;
	}

	/**
	 * Ask if there are more entries in the file to extract
	 * @return boolean true if there are more entries to get
	 */
	protected boolean hasNext() {
		SmartString ret = sendReceive(
			b_HASN_SEND.getBytes()
		);
		// Only an exact "true" reply counts; an empty or partial reply gives false.
		return (ret.toString().compareTo("true") == 0);
	}

	/**
	 * Switch to the next entry
	 */
	protected void next() {
		sendReceive(b_NEXT_SEND.getBytes());
	}

	/**
	 * Parse the file, separating the entries, index and property values
	 * @return int (of a DomainCode) if the parsing of the file contents fail, otherwise 0
	 */
	protected int parse() {
		sendReceive(b_EXEC_SEND.getBytes());
		
		// A status of '0' from the execute command makes this return 9; any other status returns
		// 0.
		if (_lastReceive == '0')
			return 9;
		return 0;
	}

	/**
	 * Subfunction of sendReceive, do the peculiar parsing of the Perl send/receive
	 * @return SmartString
	 */
	private SmartString receive() {
		SmartString retStr = new SmartString();
		boolean B_GET_T = false;
		boolean B_GET_01 = false;

		byte[] rBuf = new byte[10240];
		int len = 0;
		int offset = 1;

		_lastReceive = '0'; // Set as a default, check for \x01
		
		try {
			// Explanation of the logic: while receiving data, two possibilities
			// exists for the "termination string" of the Perl-parser:
			//	1) \n (newline)
			//  2) \x01\x54 (two characters)
			// Special trouble is in the second case. If the string was >=2 characters
			// in the buffer, the termination sequence is very easy to recognize.
			// However, if the 1/2-znd character was in one buffer and the 2/1-st
			// character in the second buffer, some additional work is necessary to 
			// recognize the termination sequence.
			if (_inStream != null)
				len = _inStream.read(rBuf);
			// The second byte of the first read is kept as the reply status; it stays '0' when the
			// first read has fewer than two bytes or reading fails.
			if (len > 1)
				_lastReceive = (char)rBuf[1];
			for (; len > 0; len = _inStream.read(rBuf)) {
				// A reply ends when a read finishes with the byte 'T' followed by 0x01; both bytes
				// are left out of the appended text.
				if (len >= 2 && rBuf[len-2] == (byte)'T' && rBuf[len-1] == (byte)0x01 ) {
					B_GET_01 = true;
					B_GET_T = true;
					retStr.append(rBuf, offset, len-2);
				} else
					// If we didn't get both control characters
					if (rBuf[len-1] == (byte)'T') {
						B_GET_T = true;
						retStr.append(rBuf, offset, len);
					} else
						if (len == 1 && rBuf[0] == (byte)0x01 && B_GET_T) {
							B_GET_01 = true;
							retStr = retStr.subSmartString(0,retStr.length()-1);
						} else {
							// Any other read clears the pending 'T', which then stays as ordinary
							// data.
							B_GET_T = false;
							retStr.append(rBuf, offset, len);
						}
				// Only the first buffer of a reply skips its leading byte; later buffers are
				// appended from position 0.
				offset = 0;
				if (B_GET_T && B_GET_01)
					break;
			}
		} catch (IOException e) { 
			Logger.WARNING("parser input error", e);
			_lastReceive = '0';
		}
		// The reply is still returned when no terminator was seen, for example at end of stream,
		// so callers get partial data.
		if (!B_GET_T || !B_GET_01) {
			Logger.ERROR("NOT GOOD T=" + B_GET_T + " \\x01=" + B_GET_01 + " . Data received so far: " + retStr.toString());
		}

		return retStr;
	}
	
	/**
	 * Send the given bytes to the parser, followed by the termination sequence
	 * @param b byte[] to send to the parser, may be null to send only the termination sequence
	 */
	private void send(byte[] b) {
		if (_outStream == null)
			return;
		try {
			if (b != null)
				_outStream.write(b);
			_outStream.write(b_TERMINATE);
			_outStream.flush();
		} catch (IOException ioe) { Logger.LOG("Message: " + ioe.getMessage()); }
	}
	

	/**
	 * Send a command to the Perl parser and read its answer
	 * @param b byte[] to send to the parser
	 * @return SmartString, the result of the parser
	 */
	private SmartString sendReceive(byte[] b) {
		send(b);
		return receive();
	}

	protected void setData(SmartString source) {
		String fname = FileKeyFactory.getFileKey(this).getFullPathKey();
		// The content is first written to a temp file named by this object's file key, and the
		// parser is given that path with the "0" prefix.
		_outFile = new TempFile(fname);
		source.writeBytesToFile(_outFile);
		sendReceive((b_DATA_SEND+fname).getBytes());
	}

	protected void setData(TempFile source) {
		sendReceive((b_DATA_SEND+source.getAbsolutePath()).getBytes());
	}

	protected void setParsingRules(CollectionParsingRule hpr, CollectionParsingRule epr, CollectionParsingRule fpr) {
		String prout = null;
		Location loc;
		ParsingRule pr;
		ElementParsingRule pre;
		Vector pv;

		if (hpr != null) {
			loc = hpr.getLocation();
			pr = hpr.getParsingRule();
			if (pr != null) {
				// Fields are separated by char 2; a rule with _PN 3, value "abc" and 5 lines sends
				// "1" + "3", char 2, "abc", char 2, "5".
				prout = String.valueOf(pr._PN) + (char)2 + pr._Value +
							(char)2 + String.valueOf(loc._NumOfLines);
				sendReceive((b_HLOC_SEND + prout).getBytes());
			} else
				if (loc != null) {
					// With a location but no rule, _PN is sent as 0 with an empty value, as "0",
					// char 2, char 2, "5".
					prout = String.valueOf(0) + (char)2 + (char)2 +
							String.valueOf(loc._NumOfLines);
					sendReceive((b_HLOC_SEND + prout).getBytes());
				}
	
			// Header, entry and footer time rules all use the same "2" prefix.
			pre = hpr.getTimeParsingRule();
			if (pre != null) {
				pr = pre.getParsingRule();
				prout = String.valueOf(pr._PN) + (char)2 + pr._Value;
				sendReceive((b_HTIME_SEND + prout).getBytes());
			}
			pv = hpr.getIndexParsingRules();
			if (pv != null) {
				// Each rule is a separate send and receive; null entries in the list are skipped.
				for (int i=0; i<pv.size(); i++) {
					pre = (ElementParsingRule)pv.get(i);
					if (pre != null) {
						pr = pre.getParsingRule();
						prout = String.valueOf(pr._PN) + (char)2 + pr._Value;
						sendReceive((b_HPRI_SEND + prout).getBytes());
					}
				}
			}
			pv = hpr.getPropertyParsingRules();
			if (pv != null) {
				for (int i=0; i<pv.size(); i++) {
					pre = (ElementParsingRule)pv.get(i);
					if (pre != null) {
						pr = pre.getParsingRule();
						prout = String.valueOf(pr._PN) + (char)2 + pr._Value;
						sendReceive((b_HPRP_SEND + prout).getBytes());
					}
				}
			}
		}
		if (epr != null) {
			pr = epr.getParsingRule();
			if (pr != null) {
				// Entry location rules always send "-1" as the line count.
				prout = String.valueOf(pr._PN) + (char)2 + pr._Value + (char)2 + "-1";
				sendReceive((b_ELOC_SEND + prout).getBytes());
			}
			pre = epr.getTimeParsingRule();
			if (pre != null) {
				pr = pre.getParsingRule();
				prout = String.valueOf(pr._PN) + (char)2 + pr._Value;
				sendReceive((b_HTIME_SEND + prout).getBytes());
			}
			pv = epr.getIndexParsingRules();
			if (pv != null) {
				for (int i=0; i<pv.size(); i++) {
					pre = (ElementParsingRule)pv.get(i);
					if (pre != null) {
						pr = pre.getParsingRule();
						prout = String.valueOf(pr._PN) + (char)2 + pr._Value;
						sendReceive((b_EPRI_SEND + prout).getBytes());
					}
				}
			}
			pv = epr.getPropertyParsingRules();
			if (pv != null) {
				for (int i=0; i<pv.size(); i++) {
					pre = (ElementParsingRule)pv.get(i);
					if (pre != null) {
						pr = pre.getParsingRule();
						prout = String.valueOf(pr._PN) + (char)2 + pr._Value;
						sendReceive((b_EPRP_SEND + prout).getBytes());
					}
				}
			}
		}
		if (fpr != null) {
			loc = fpr.getLocation();
			pr = fpr.getParsingRule();
			if (pr != null) {
				prout = String.valueOf(pr._PN) + (char)2 + pr._Value +
						(char)2 + String.valueOf(loc._NumOfLines);
				sendReceive((b_FLOC_SEND + prout).getBytes());
			} else
				if (loc != null) {
					prout = String.valueOf(0) + (char)2 + (char)2 + String.valueOf(loc._NumOfLines);
					sendReceive((b_FLOC_SEND + prout).getBytes());
				}
	
			pre = fpr.getTimeParsingRule();
			if (pre != null) {
				pr = pre.getParsingRule();
				prout = String.valueOf(pr._PN) + (char)2 + pr._Value;
				sendReceive((b_HTIME_SEND + prout).getBytes());
			}
			pv = fpr.getIndexParsingRules();
			if (pv != null) {
				for (int i=0; i<pv.size(); i++) {
					pre = (ElementParsingRule)pv.get(i);
					if (pre != null) {
						pr = pre.getParsingRule();
						prout = String.valueOf(pr._PN) + (char)2 + pr._Value;
						sendReceive((b_FPRI_SEND + prout).getBytes());
					}
				}
			}
			pv = fpr.getPropertyParsingRules();
			if (pv != null) {
				for (int i=0; i<pv.size(); i++) {
					pre = (ElementParsingRule)pv.get(i);
					if (pre != null) {
						pr = pre.getParsingRule();
						prout = String.valueOf(pr._PN) + (char)2 + pr._Value;
						sendReceive((b_FPRP_SEND + prout).getBytes());
					}
				}
			}
		}
	}
	
	public boolean parseHeader() {
		SmartString res = sendReceive(b_P_HDR.getBytes());
		// True when the parser returns any non-empty reply.
		return res.length() > 0;
	}
	
	public boolean parseFooter() {
		SmartString res = sendReceive(b_P_FTR.getBytes());
		return res.length() > 0;
	}
	
	public boolean parseEntries() {
		SmartString res = sendReceive(b_P_ETR.getBytes());
		return res.length() > 0;
	}
	
}
