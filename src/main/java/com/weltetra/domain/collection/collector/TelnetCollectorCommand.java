package com.weltetra.domain.collection.collector;

import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.XmlUtils;
import com.weltetra.domain.collection.collector.client.AbsConnector;
import com.weltetra.domain.collection.collector.client.SSHHandler;
import com.weltetra.domain.collection.collector.client.TelnetHandler;
import com.weltetra.domain.collection.collector.tool.ConnectionException;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.logger.Logger;

import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.regexp.RE;

public class TelnetCollectorCommand extends Thread implements IConstant {
	private static byte CR = 0x0D;
	private static byte LF = 0x0A;
	private static byte BS = 0x08;
	TelnetTl1Base _ttb;
	private String _prompt = null;
	private String _cmd;
	private String _nextPageKey = null;
	private boolean _notEndIndicator = false;
	private int _lineEndIndicator = -2;
	private String _endIndicator = null;
	private int _maxPages = 10;
	private String _exitKey = null;
	private boolean _enterReq = true;
	private int _timeOut = -1;
	private boolean _endOfExec = false;
	private AbsConnector _absConnector = null;
	private final String c_CMD = "nnCmd";
	private final String c_NEXTPAGEKEY = "NextPageKey";
	private final String c_ENDINDICATOR = "EndIndicator";
	private final String c_MAXPAGES = "MaxPages";
	private final String c_EXITKEY = "ExitKey";
	private final String c_ENTERREQ = "EnterReq";
	private final String c_TIMEOUT = "TimeOut";
	private final String c_PPROMPT = "Prompt";
	private final String c_NNS = "_nns_";
	private final String c_EQUAL = "=";
	private int _wrapLen = 1000;
	private final String c_LENAUTOWRAP = "LenWrap";
	private final String c_IGNORE_PPROMPT = "IgnorePrompt";
	private boolean _vendorIgnorePrompt, _ignorePrompt;
	private final int c_SPACE = 32;
	private int _openAttempt = 0;

	public TelnetCollectorCommand() {
		_timeOut = 20000;
	}

	public TelnetCollectorCommand(TelnetTl1Base ttb) {
		_ttb = ttb;
		_timeOut = _ttb.getSingleCommandTimeout();
	}

	// replaces every %%<code>%% in the command with the character of that code
	private String checkIfDollar(String command) {
		String specialExp, specialChr, newSpecialChr;
		try {

			// get special chars
			RE reCmd = new RE("(%%(\\d+)%%)", 2);

			while (reCmd.match(command)) {
				specialExp = reCmd.getParen(1);
				specialChr = reCmd.getParen(2);
				// set the equivalent char instead of the sub-string
				newSpecialChr = String.valueOf((char) Integer
						.parseInt(specialChr));
				command = command.replaceFirst(specialExp,
						Matcher.quoteReplacement(newSpecialChr));
			}
		} catch (Exception e) {
			Logger.WARNING("checkIfDollar failed", e);
		}
		return command;
	}

	private void checkIfFinish(String str) {
		try {
			int index;
			if (_lineEndIndicator == -1) {
				index = str.lastIndexOf("\n");

				try {
					if (_notEndIndicator ? str.substring(index + 1).indexOf(
							_endIndicator) == -1
							: str.substring(index + 1).indexOf(_endIndicator) != -1) {
						_endOfExec = true;
					}
				}

				catch (Exception e1)
				{
					Logger.ERROR("The result ends with LF. ", e1);
				}
			} else {
				index = -1;
				for (int i = _lineEndIndicator - 1; i > 0; i--) {
					index = str.indexOf('\n', index + 1);
				}
				String res = new String(str.substring(index + 1, str.indexOf(
						'\n', index + 1)));
				// checking the end indicator line
				if ((res.indexOf(_endIndicator) == -1) == _notEndIndicator) {
					_endOfExec = true;
				}
			}
		} catch (Exception e) {
			Logger.WARNING("Failure during telnet collector checkIfFinish", e);
		}
	}

	/**
	 * Removes non-XML and control characters from the data and applies
	 * backspaces.
	 * 
	 * @param smartStr
	 *            the raw data
	 * @return SmartString the clean data, or null on failure
	 */
	private SmartString clearBinaryData(SmartString smartStr) {
		SmartString result = new SmartString();
		byte b[] = null;
		byte newb[] = new byte[smartStr.length()];
		int j;
		try {

			smartStr.start();
			while (smartStr.hasNext()) {
				b = smartStr.getNextBuffer();
				j = 0;
				for (int i = 0; i < b.length; i++) {
					if (XmlUtils.isXmlChar(b[i]) && ((b[i] >= c_SPACE) || (b[i] == LF) || (b[i] == CR))) {
						newb[j] = b[i];
						j++;
					} else if (b[i] == BS) {
						if (j != 0)
							j--;
					}
				}
				result.append(newb, 0, j);
			}
		} catch (Exception e) {
			Logger.ERROR("Exception in getting buffer from smartString" + e);
			return null;
		}

		return result;
	}

	/**
	 * Close the session. Call this method every time you finish working with
	 * this object
	 */
	protected void closeSession() {
		try {
			_absConnector.disconnect();
			_absConnector = null;
		}

		catch (NullPointerException npe) {
			Logger
					.WARNING("Failed to close the session (probably we failed connect, so the session is already close).");
		} catch (Exception e) {
			Logger.ERROR("Failed to disconnect. Exception: " + e.getMessage()
					+ _ttb.stringForDebug);
		}
	}

	/**
	 * Connects to the remote host
	 */
	protected ConnectionStatus connect() {
		if (_ttb.loginScript != null) {
			ConnectionStatus connectionStatus = scriptConnect();
			if (connectionStatus.isSucceed()) {
				if (!isSessionOpen()) {
					connectionStatus
							.setStatus((short) 2);
				}
			}
			return connectionStatus;
		}

		return standardConnect();
	}

	/**
	 * Disconnects from the remote
	 */
	protected void disconnect() {
		if (_ttb.logoutScript != null) {
			boolean isSecured = _ttb.getConnectionType() == 2;
			_ttb.executeScriptForLogin(_ttb, _ttb.logoutScript.get_Value()
					.toString(), _ttb.logoutScript.get_TO(), _ttb.logoutType,
					isSecured);
		}
		closeSession();
	}

	protected Vector<SmartString> executeCommand(String i_command,
			String i_advancedCommandParams) throws IOException, Exception {
		boolean keepResult = true;
		setData();
		String command = new String();
		if (i_advancedCommandParams != null) {

			command += c_CMD + c_EQUAL + i_command + c_NNS
					+ i_advancedCommandParams;
		} else {
			command = i_command;
		}
		SmartString smartStr = new SmartString();
		Vector<SmartString> result = new Vector<SmartString>();

		// parse the command to parameters
		parseCommand(command);
		_absConnector.setWrap(_wrapLen);

		while (_ttb.isRunning()) {
			String parsedCommand = checkIfDollar(_cmd);
			boolean enterReq = _enterReq;
			if (!parsedCommand.equals(_cmd)) {
				_cmd = parsedCommand;
				enterReq = false;
			}
			_absConnector.send(_cmd, enterReq);
			if (_prompt != null && !_vendorIgnorePrompt && !_ignorePrompt) {
				smartStr = _absConnector.receiveUntil(_prompt, _timeOut);
			} else {
				smartStr = _absConnector.receiveData(_timeOut);
			}
			if (keepResult) {
				result.add(clearBinaryData(smartStr));
				if (_endIndicator != null) {
					checkIfFinish(smartStr.toString());
				}
			}
			if (_nextPageKey != null) {
				_cmd = String.valueOf(_nextPageKey);
				_enterReq = false;
			} else if (_exitKey != null) {
				_ignorePrompt = false;
				_cmd = String.valueOf(_exitKey);
				_enterReq = false;
				_exitKey = null;
				keepResult = false;
			} else {
				break;
			}
			if (_endOfExec) {
				if (_exitKey != null) {
					_ignorePrompt = false;
					_cmd = String.valueOf(_exitKey);
					_enterReq = false;
					_nextPageKey = null;
					keepResult = false;
				} else {
					break;
				}
			}
			if (_maxPages <= 1) {
				if (_exitKey != null) {
					_ignorePrompt = false;
					_cmd = String.valueOf(_exitKey);
					_enterReq = false;
					_nextPageKey = null;
					keepResult = false;
				} else {
					break;
				}
			}
			_maxPages--;
		}

		// debug log part
		if (TelnetTl1Base.debugCollectionRoutine) {
			_ttb.statusHandler.addStatus(_ttb.collectionObj.getID(),
					_ttb.crID, _ttb.crName,
					'\u0003', command);
			_ttb.statusHandler.addStatus(_ttb.collectionObj.getID(),
					_ttb.crID, _ttb.crName,
					'\u0003',
					getResult(result));
		}

		return result;
	}

	public Vector<SmartString> executeCommand(String command,
			String EnterReq,// Y or N
			String MaxPages, String NextPageKey, String ExitKey,
			String EndIndicator, String TimeOut, String Prompt,
			String AutoWrap, String LenWrap, String IgnorePrompt)
			throws IOException, Exception {
		String advanced = new String();
		if (!EnterReq.equals("")) {
			advanced += c_ENTERREQ + c_EQUAL + EnterReq + c_NNS;
		}
		if (!MaxPages.equals("")) {
			advanced += c_MAXPAGES + c_EQUAL + MaxPages + c_NNS;
		}
		if (!NextPageKey.equals("")) {
			advanced += c_NEXTPAGEKEY + c_EQUAL + NextPageKey + c_NNS;
		}
		if (!ExitKey.equals("")) {
			advanced += c_EXITKEY + c_EQUAL + ExitKey + c_NNS;
		}
		if (!EndIndicator.equals("")) {
			advanced += c_ENDINDICATOR + c_EQUAL + EndIndicator + c_NNS;
		}
		if (!TimeOut.equals("")) {
			advanced += c_TIMEOUT + c_EQUAL + TimeOut + c_NNS;
		}
		if (!Prompt.equals("")) {
			advanced += c_PPROMPT + c_EQUAL + Prompt + c_NNS;
		}
		if (!LenWrap.equals("")) {
			advanced += c_LENAUTOWRAP + c_EQUAL + LenWrap + c_NNS;
		}

		if (!IgnorePrompt.equals("")) {
			advanced += c_IGNORE_PPROMPT + c_EQUAL + IgnorePrompt;
		}

		return executeCommand(command, advanced);
	}

	private String getParam(String command, String param) {
		int i = 0;
		int j = 0;
		i = command.indexOf(param + c_EQUAL);
		// if there is no such parameter
		if (i == -1) {
			return null;
		}

		String temp = command.substring(i);
		i = temp.indexOf(c_EQUAL);
		j = temp.indexOf(c_NNS);
		if (j == -1) {
			j = temp.length();
		}
		temp = temp.substring(i + 1, j);
		// here we set the indicator part
		if (param.equalsIgnoreCase(c_ENDINDICATOR)) {
			i = 0;
			temp = temp.trim();
			if (temp.charAt(i) == '!') {
				i = 1;
				_notEndIndicator = true;
			}

			j = temp.indexOf(":");
			String temp1 = temp.substring(i, j);
			_lineEndIndicator = Integer.parseInt(temp1);

			i = temp.length();
			_endIndicator = temp.substring(j + 1, i);

		}

		return temp;
	}

	protected String getPromptFromDevice(String prompt) {
		if (TelnetTl1Base.debugCollectionRoutine) {
			_ttb.statusHandler.addStatus(
					'\u0003',
					"login params: " + "receive" + prompt);
		}
		String data = null;
		if (prompt == null) {
			data = _absConnector.receiveData(_timeOut).toString();
		} else {
			try {
				data = _absConnector.receiveUntil(prompt,
						_ttb.getSingleCommandTimeout()).toString();
			} catch (Exception e) {
				Logger.LOG("Failure during telent getPromptFromDevice");
			}
		}
		return data;
	}

	private String getResult(Vector<SmartString> result) {
		String res = new String();
		for (int i = 0; i < result.size(); i++) {
			res = res + "\n\nnew page\n\n" + result.get(i) + '\n';
		}
		return res;
	}

	protected String getStringFromAscii(String stringOfAscii) {
		int endindex = -1;
		String res = new String();
		while ((endindex = stringOfAscii.indexOf("_")) != -1) {
			String temp = stringOfAscii.substring(0, endindex);
			stringOfAscii = stringOfAscii.substring(endindex + 1);
			res = res + (char) Integer.parseInt(temp);
		}
		res = res + (char) Integer.parseInt(stringOfAscii);
		return res;
	}

	/**
	 * @return true if this object has a session already open and false if not
	 */
	protected boolean isSessionOpen() {
		return _absConnector != null;
	}

	/**
	 * Opens a session with the remote host.
	 * 
	 * @param numOfTimes
	 *            - the attempt number to start from.
	 */
	protected boolean openSession(Integer numOfTimes) {
		int i = numOfTimes.intValue();

		for (; i < _ttb.getConnectionRetry(); i++) {
			try {
				if (_ttb.getConnectionType() == 2) {
					_absConnector = new SSHHandler(_ttb.host.trim(),
							_ttb.port, _ttb);
				} else {
					_absConnector = new TelnetHandler(_ttb.host.trim(),
							_ttb.port, _ttb);
				}
				break;
			} catch (Exception e) {
				Logger.WARNING("Failed open session, maybe the port "
						+ _ttb.port + " is wrong" + _ttb.stringForDebug);
				closeSession();
			}

			_ttb.sleepPlease(i); // Sleep a bit before the
			// next attempt (i+1).
		}

		numOfTimes = new Integer(i);
		_openAttempt = i;

		if (i >= _ttb.getConnectionRetry()) {
			return false;
		}

		return true;
	}

	// parses the command
	private void parseCommand(String command) throws Exception {
		boolean bMaxPages = true;
		_vendorIgnorePrompt = false;
		
		_cmd = getParam(command, c_CMD);
		if (_cmd == null) { // there are no advanced parameters
			_cmd = command;
			return;
		}
		String temp = getParam(command, c_NEXTPAGEKEY);
		if (temp != null) {
			_nextPageKey = getStringFromAscii(temp);
		}
		temp = getParam(command, c_MAXPAGES);
		if (temp != null) {
			try {
				_maxPages = Integer.parseInt(temp);
				bMaxPages = false;
			} catch (Exception e) {
				_maxPages = 10;
			}
		}
		temp = getParam(command, c_ENDINDICATOR);
		if ((_nextPageKey != null) && (bMaxPages) && (_endIndicator == null)) {

			throw new Exception(
					"Next page key with out Max pages or End indicator");
		}

		temp = getParam(command, c_LENAUTOWRAP);
		if (temp != null) {
			_wrapLen = Integer.parseInt(temp);
		}

		temp = getParam(command, c_EXITKEY);
		if (temp != null) {
			_exitKey = getStringFromAscii(temp);
		}

		_enterReq = true;
		temp = getParam(command, c_ENTERREQ);
		if (temp != null) {
			if ((temp.charAt(0) == 'n') || (temp.charAt(0) == 'N')) {
				_enterReq = false;
			}
		}

		String timeout = getParam(command, c_TIMEOUT);

		if (timeout != null) {
			try {
				_timeOut = Integer.parseInt(timeout);
			} catch (Exception e) {
				_timeOut = _ttb.getSingleCommandTimeout();
			}
		} else {
			_timeOut = _ttb.getSingleCommandTimeout();
		}
		String prompt = getParam(command, c_PPROMPT);
		_prompt = prompt;

		if (prompt == null) {
			_prompt = _ttb.getPrompt();
		}
		
		temp = getParam(command, c_IGNORE_PPROMPT);
		if (temp != null){
			_vendorIgnorePrompt = true;
		}
		else
		{
			_vendorIgnorePrompt = (timeout != null) && (prompt == null); 
			_ignorePrompt = _exitKey != null || _nextPageKey != null; 
			
		}
		
		if(_maxPages == 1 && _nextPageKey == null)
		{
			_nextPageKey = "1";
		}
		
	}

	private ConnectionStatus scriptConnect() {
		boolean isSecured = _ttb.getConnectionType() == 2;
		return _ttb.executeScriptForLogin(_ttb, _ttb.loginScript.get_Value()
				.toString(), _ttb.loginScript.get_TO(), _ttb.loginType,
				isSecured);
	}

	private void setData() {
		_nextPageKey = null;
		_notEndIndicator = false;
		_lineEndIndicator = -2;
		_endIndicator = null;
		_maxPages = 10;
		_exitKey = null;
		_enterReq = true;
		_endOfExec = false;
		_ignorePrompt = false;
		_wrapLen = 1000;
		_timeOut = _ttb.getSingleCommandTimeout();
		_prompt = _ttb.getPrompt();
	}

	protected ConnectionStatus standardConnect() {
		Integer counter;
		ConnectionStatus connectionStatus = new ConnectionStatus(
				(short) 1);
		if (_ttb.getConnectionType() == 2) {
			connectionStatus.setSecured(true);
		}
		int i;
		for (i = 0; i < _ttb.getConnectionRetry(); i++) {
			if (!openSession(counter = new Integer(i))) {
				connectionStatus
						.setStatus((short) 19);
				return connectionStatus;
			}
			else
				i = _openAttempt;

			try {
				// Try to login using login-string.
				connectionStatus = _absConnector.login(_ttb.getMode(),
						_ttb.htOfTemplateParam, _ttb.getPrompt(),
						_ttb.getSingleCommandTimeout(), _ttb.statusHandler);
				if (connectionStatus.getStatus() == 1) {
					Logger.LOG("Finish connect successfuly. " + "port: "
							+ _ttb.port + _ttb.stringForDebug);
					return connectionStatus;
				}
			} catch (ConnectionException ce) {
				connectionStatus = ce.getConnectionStatus();
			} catch (Exception e) {
				connectionStatus = new ConnectionStatus(
						(short) 18, "", e.getMessage());
				if (_ttb.getConnectionType() == 2) {
					connectionStatus.setSecured(true);
				}
			}

			closeSession();

			_ttb.sleepPlease(i); // Sleep a bit before the next
			// attempt (i+1).
		}

		return connectionStatus;
	}

	public AbsConnector getConnector() {
		return _absConnector;
	}
}
