/*
 * Drives a plain telnet session for the collector: the constructor opens the connection with the
 * collector's charset, and login scripts the sign-in as a chain of expected prompts and replies.
 * login walks the template entries under keys "0", "1" and so on in order, reading up to each
 * entry's prompt and sending its value, then reads the final prompt. All I/O goes through the
 * public telnet object's vt100, which callers can also reach through getTelnetObject.
 */
package com.weltetra.domain.collection.collector.client;

import com.weltetra.common.ProtocolStatus;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.collection.collector.TelnetTl1Base;
import com.weltetra.domain.collection.collector.tool.ConnectionException;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.productline.LoginParam;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.telnet.TimedOutException;
import com.weltetra.protocol.telnet.telnet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;

import org.apache.regexp.RE;

public class TelnetHandler extends AbsConnector
{
	public telnet telnet;

	public TelnetHandler(String host, int port, TelnetTl1Base ttb)
			throws Exception
	{
		super(ttb);
		// The host is trimmed so surrounding whitespace is not taken as part of the host name.
		this.telnet = new telnet(host.trim(), port, ttb.getCharset());
	}

	public int available() throws IOException {
		return this.telnet.vt100.available();
	}

	public void disconnect() throws IOException {
		this.telnet.vt100.disconnect();
	}

	public SmartString receive() throws IOException {
		return this.telnet.vt100.receive();
	}

	public void send(String cmd, boolean successiveEnter) throws IOException {
		String toSend = cmd;
		if (successiveEnter) {
			// Lines end with CR LF here, unlike the SSH handler, which adds a lone CR.
			toSend = toSend + "\r\n";
		}
		this.telnet.vt100.sendcmd(toSend);
	}

	public void setWrap(int wrapLen)
	{
		this.telnet.vt100.setWrap(wrapLen);
	}

	public telnet getTelnetObject() {
		return this.telnet;
	}

	public ConnectionStatus login(char mode, Hashtable htOfTemplateParam, String prompt, int timeout, ProtocolStatus statusHandler) throws ConnectionException {
		Logger.LOG("Start login." + this.telnetTl1Base.stringForDebug);

		int key = 0;
		String currentPrompt = new String();
		String entireConnectionPrompt = new String();
		ConnectionStatus connectionStatus = new ConnectionStatus((short)1);

		// With no template the method returns status 1 at once, without reading any prompt.
		if (htOfTemplateParam == null) {
			return connectionStatus;
		}

		// Entries are fetched by consecutive keys, so the first missing key ends the loop and
		// entries after a gap are never sent.
		LoginParam profileParam = (LoginParam)htOfTemplateParam.get(String.valueOf(key));
		try {
			while (profileParam != null) {
				String receive = profileParam.get_prompt();
				// Mode '\001' waits for this entry's prompt; any other mode reads with receiveData
				// and ignores the prompt.
				if (mode == '\001')
					currentPrompt = receiveUntil(receive, timeout).toString();
				else {
					currentPrompt = receiveData(timeout).toString();
				}
				entireConnectionPrompt = entireConnectionPrompt + currentPrompt;
				String send = profileParam.get_value();

				String parsedCommand = checkIfDollar(send);
				boolean enterReq = true;
				// If a %%N%% sequence was replaced, the value is sent without an added line end,
				// so the converted characters go out exactly as written.
				if (!parsedCommand.equals(send)) {
					send = parsedCommand;
					enterReq = false;
				}
				send(send, enterReq);

				key++;
				profileParam = (LoginParam)htOfTemplateParam.get(String.valueOf(key));

				if (TelnetTl1Base.debugCollectionRoutine)
					statusHandler.addStatus('\003', 
							new StringBuilder().append("login params:\tSend: (").append(send).append(")	")
							.append(" .Expected prompt: (").append(receive).append(") Actual prompt: (")
							.append(currentPrompt).append(")").toString());
			}
			// The final prompt is appended to the full text only after the try block, and it is
			// also returned as the current prompt.
			if ((mode == '\002') || (prompt == null))
				currentPrompt = receiveData(timeout).toString();
			else
				currentPrompt = receiveUntil(prompt, timeout).toString();
		}
		catch (TimedOutException toe)
		{
			entireConnectionPrompt = entireConnectionPrompt + toe.getMessage();
			connectionStatus.setStatus((short)18);
			connectionStatus.setEntirePrompt(entireConnectionPrompt);
			throw new ConnectionException(connectionStatus);
		} catch (IOException ioe) {
			connectionStatus.setStatus((short)18);
			connectionStatus.setEntirePrompt(entireConnectionPrompt);
			throw new ConnectionException(connectionStatus);
		}
		Logger.LOG("Finish login." + this.telnetTl1Base.stringForDebug);
		entireConnectionPrompt = entireConnectionPrompt + currentPrompt;
		connectionStatus = new ConnectionStatus((short)1, currentPrompt, entireConnectionPrompt);
		return connectionStatus;
	}

	// Replaces every %%N%% sequence with the character whose code is N
	private String checkIfDollar(String command)
	{
		// Matches are replaced one at a time with replaceFirst and a quoted replacement, and each
		// match search restarts from the start. Example: "a%%13%%" gives group 1 "%%13%%" and
		// group 2 "13", so the character with code 13, a carriage return, replaces it, and the
		// loop ends once no sequence is left. Any exception is logged, and the command is returned
		// as converted up to that point.
		try
		{
			RE reCmd = new RE("(%%(\\d+)%%)", 2);
			while (reCmd.match(command)) {
				String specialExp = reCmd.getParen(1);
				String specialChr = reCmd.getParen(2);
				String newSpecialChr = String.valueOf((char)Integer.parseInt(specialChr));
				command = command.replaceFirst(specialExp, Matcher.quoteReplacement(newSpecialChr));
			}
		} catch (Exception e) {
			Logger.LOG("Failure during checkIfDollar");
		}

		return command;
	}
}
