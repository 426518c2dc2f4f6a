/*
 * Connects to a host over SSH with password authentication, opens a vt100 pseudo-terminal shell
 * and attaches its streams to the vt100 object inside a telnet instance, so reads and writes reuse
 * the same terminal code as plain telnet. The constructor builds the connector and socket
 * transport, and login must run next to connect, authenticate, start the shell and read the first
 * prompt. After login, send, receive, available and receiveUntil all go through telnet.vt100, and
 * receiveUntil keeps reading until the configured number of prompts has appeared. disconnect tears
 * down in reverse order: it sends exit, then closes the terminal, the session and the socket.
 */
package com.weltetra.domain.collection.collector.client;

import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh.HostKeyVerification;
import com.sshtools.ssh.PasswordAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshConnector;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.SshSession;
import com.sshtools.ssh.components.SshPublicKey;
import com.sshtools.ssh2.Ssh2Context;
import com.weltetra.common.ProtocolStatus;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.collection.collector.TelnetTl1Base;
import com.weltetra.domain.collection.collector.tool.ConnectionException;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.productline.LoginParam;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.telnet.TimedOutException;
import com.weltetra.protocol.telnet.telnet;
import com.sshtools.net.SocketTransport;

import java.io.IOException;
import java.util.Hashtable;

public class SSHHandler extends AbsConnector
{
	/**
	 * Read once when the class loads, so a non-numeric property value makes Integer.parseInt throw
	 * during class initialisation; it only becomes the active prompt count after a successful
	 * login.
	 */
	private static final int NUMBER_OF_PROMPT_TO_WAIT = Integer.parseInt(System.getProperty("siteServer.collector.ssh.numberOfPromptToWait", "1"));
	private telnet telnet;
	private SshConnector connector;
	private SshSession session;
	private SocketTransport socketTransport;
	private String hostname;
	private int port;
	/**
	 * Starts at 1 so the receiveUntil call inside the first login stops at the first prompt; login
	 * then replaces it with NUMBER_OF_PROMPT_TO_WAIT for later commands.
	 */
	private int numberOfPromptToWait = 1;

	public SSHHandler(String host, int newPort, TelnetTl1Base ttb)
			throws Exception
	{
		super(ttb);
		this.hostname = host;
		this.port = newPort;
		this.telnet = new telnet();
		// Builds the connector and the socket transport to host and port; the transport must exist
		// before login calls setSoTimeout on it.
		createSSHConnector(ttb.getTimeout());
	}

	public ConnectionStatus login(char mode, Hashtable<String, LoginParam> htOfTemplateParam, String prompt, int timeout, ProtocolStatus statusHandler) throws ConnectionException
	{
		String entireConnectionPrompt = "";
		ConnectionStatus connectionStatus = new ConnectionStatus((short)1);
		connectionStatus.setSecured(true);
		try {
			Logger.LOG("Start login." + telnetTl1Base.stringForDebug);
			String username = null;
			String password = null;
			
			// Username comes from key "0" and password from key "1"; a null table or a missing
			// entry leaves the value null and fails below with status 18 before any connect
			// attempt.
			if (htOfTemplateParam != null) {
				LoginParam profileParam = htOfTemplateParam.get("0");
				username = profileParam != null ? profileParam.get_value() : null;
				profileParam = htOfTemplateParam.get("1");
				password = profileParam != null ? profileParam.get_value() : null;
			}
			
			if ((username == null) || (password == null)) {
				connectionStatus.setStatus((short)18);
				connectionStatus.setEntirePrompt("username or password is not defined");
				throw new ConnectionException(connectionStatus);
			}
			
			if (TelnetTl1Base.debugCollectionRoutine) {
				statusHandler.addStatus('\003', "login params(SSH):	Use username:" + username + " 	Use password:****");
			}
			
			SshClient ssh = null;
			try {
				// The timeout is set on the socket before connect, so reads during the handshake
				// are bounded by the login timeout.
				this.socketTransport.setSoTimeout(timeout);
				ssh = this.connector.connect(this.socketTransport, username);
			} catch (SshException sshe) {
				Logger.ERROR("Failed to open ssh connection, error:" + sshe.getMessage());
				connectionStatus.setStatus((short)19);
				throw new ConnectionException(connectionStatus);
			}
			
			Logger.LOG("SHH Connection: The host " + this.hostname + " is an SSH2 server");
			
			try
			{
				PasswordAuthentication pwd = new PasswordAuthentication();
				pwd.setPassword(password);
				// Any result other than 1 ends the login with status 18 and no message, while a
				// thrown SshException also puts its message into the prompt text.
				if (ssh.authenticate(pwd) != 1) {
					connectionStatus.setStatus((short)18);
					throw new ConnectionException(connectionStatus);
				}
			}
			catch (SshException sshe) {
				Logger.ERROR("Failed on SSH authentication, error:" + sshe.getMessage());
				connectionStatus.setStatus((short)18);
				connectionStatus.setEntirePrompt(sshe.getMessage());
				throw new ConnectionException(connectionStatus);
			}
			
			if (ssh.isAuthenticated()) {
				this.session = ssh.openSessionChannel();
				// The shell starts only if the pseudo-terminal request succeeds, but the streams
				// are attached either way.
				if (this.session.requestPseudoTerminal("vt100", 80, 24, 0, 0)) {
					this.session.startShell();
				}
				this.telnet.vt100.setStreams(this.session.getInputStream(), 
						this.session.getOutputStream());
			}

			String currentPrompt;
			// With mode '\002' or no prompt, the first output is read with receiveData; otherwise
			// reading continues until the prompt appears, once on a first login because
			// numberOfPromptToWait is still 1.
			if ((mode == '\002') || (prompt == null)) {
				currentPrompt = receiveData(timeout).toString();
			} else {
				currentPrompt = receiveUntil(prompt, timeout).toString();
			}

			entireConnectionPrompt = entireConnectionPrompt + currentPrompt;
			this.numberOfPromptToWait = NUMBER_OF_PROMPT_TO_WAIT;
		} catch (TimedOutException toe) {
			entireConnectionPrompt = entireConnectionPrompt + toe.getMessage();
			connectionStatus.setStatus((short)18);
			connectionStatus.setEntirePrompt(entireConnectionPrompt);
			throw new ConnectionException(connectionStatus);
		} catch (IOException ioe) {
			connectionStatus.setStatus((short)18);
			connectionStatus.setEntirePrompt(entireConnectionPrompt);
			throw new ConnectionException(connectionStatus);
		} catch (SshException sshe) {
			entireConnectionPrompt = entireConnectionPrompt + sshe.getMessage();
			connectionStatus.setStatus((short)18);
			connectionStatus.setEntirePrompt(entireConnectionPrompt);
			throw new ConnectionException(connectionStatus);
		} catch (ChannelOpenException coe) {
			entireConnectionPrompt = entireConnectionPrompt + coe.getMessage();
			connectionStatus.setStatus((short)19);
			connectionStatus.setEntirePrompt(entireConnectionPrompt);
			throw new ConnectionException(connectionStatus);
		}

		Logger.LOG("Finish login." + this.telnetTl1Base.stringForDebug);
		// A fresh status is returned instead of connectionStatus, with an empty current prompt and
		// everything read during login.
		ConnectionStatus connStatus = new ConnectionStatus((short)1, 
				"", 
				entireConnectionPrompt);
		connStatus.setSecured(true);
		return connStatus;
	}

	/**
	 * Each teardown step has its own try block, so a failure in one still lets the later ones run;
	 * only the socket close is logged as an error.
	 */
	public void disconnect() throws IOException {
		try {
			send("exit", true);
		} catch (Exception e) {
			Logger.WARNING("Failed to send exit upon ssh disconnect" + e.toString());
		}
		try
		{
			this.telnet.vt100.disconnect();
		} catch (Exception e) {
			Logger.WARNING("Failed to vt100 disconnect upon ssh disconnect" + e.toString());
		}
		try
		{
			if (this.session != null)
				this.session.close();
		} catch (Exception e) {
			Logger.WARNING("Failed to close session upon ssh disconnect" + e.toString());
		}
		try
		{
			if (this.socketTransport != null)
				this.socketTransport.close();
		} catch (Exception e) {
			Logger.ERROR("Failed to close socket transport (may possible cause threads to stay up)", e);
		}
	}

	public int available() throws IOException {
		return this.telnet.vt100.available();
	}

	public SmartString receive() throws IOException {
		return this.telnet.vt100.receive();
	}

	public void setWrap(int wrapLen)
	{
		this.telnet.vt100.setWrap(wrapLen);
	}

	public void send(String cmd, boolean successiveEnter) throws IOException {
		String toSend = cmd;
		if (successiveEnter) {
			toSend = toSend + '\r';
		}
		this.telnet.vt100.sendcmd(toSend);
	}

	public telnet getTelnetObject() {
		return this.telnet;
	}

	/**
	 * Host keys are logged and always accepted, and ssh-dss is set as the preferred public key
	 * type.
	 */
	private void createSSHConnector(int timeout)
			throws Exception
	{
		this.connector = SshConnector.createInstance();
		HostKeyVerification hkv = new HostKeyVerification()
		{
			public boolean verifyHost(String hostname, SshPublicKey key)
			{
				try
				{
					Logger.LOG("SHH Connection: The connected host's key (" + key
							.getAlgorithm() + ") is " + key
							.getFingerprint());
				} catch (SshException e) {
					Logger.ERROR("SHH Connection: failed get connected host's key", e);
				}
				return true;
			}
		};

		this.connector.getContext().setHostKeyVerification(hkv);
		this.connector.getContext().setPreferredPublicKey("ssh-dss");
		this.socketTransport = new SocketTransport(this.hostname, this.port);
	}

	/**
	 * Returns all text read, which can include text before and after the prompt. A negative
	 * timeout skips both the deadline checks and the availability wait, so the loop polls receive
	 * directly.
	 */
	public SmartString receiveUntil(String prompt, int timeout)
			throws IOException, TimedOutException
	{
		SmartString buf = new SmartString();
		int fromIndex = 0;
		int numberOfFoundedPrompts = 0;
		long deadline = 0L;

		if (timeout >= 0) {
			deadline = System.currentTimeMillis() + timeout;
		}
		do
		{
			// While nothing is available and the collector is running, the loop polls every 100 ms
			// until the deadline; the TimedOutException carries the text read so far as its
			// message.
			if (timeout >= 0)
				while ((available() <= 0) && 
						(this.telnetTl1Base.isRunning())) {
					if (System.currentTimeMillis() > deadline) {
						throw new TimedOutException(buf.toString());
					}
					try {
						synchronized (this) {
							wait(100L);
						}
					}
					catch (InterruptedException ignored)
					{
						Logger.ERROR("Message: " + ignored.getMessage(), ignored);
					}
				}
			// An empty read waits 100 ms instead of spinning.
			SmartString tmpRes = receive();
			if ((tmpRes != null) && (tmpRes.length() != 0)) {
				buf.append(tmpRes);
			} else {
				try {
					synchronized (this) {
						wait(100L);
					}
				} catch (InterruptedException ignored) {
					Logger.ERROR("Message: " + ignored.getMessage(), ignored);
				}
			}

			// a negative timeout means no deadline
			if ((timeout >= 0) && (System.currentTimeMillis() > deadline))
			{
				throw new TimedOutException(buf.toString());
			}
			int idx;
			 // fromIndex persists across passes, so each prompt occurrence is counted once.
			 // Example: prompt ">" and buffer "a>b>" give matches at 1 and 3, leaving fromIndex 4
			 // and a count of 2, which ends the loop when two prompts are required.
			 for (idx = buf.indexOf(prompt, fromIndex); idx != -1; idx = buf.indexOf(prompt, fromIndex)) {
				 fromIndex = idx + prompt.length();
				 numberOfFoundedPrompts++;
			 }
		}
		while ((numberOfFoundedPrompts < this.numberOfPromptToWait) && (this.telnetTl1Base.isRunning()));
		return buf;
	}
}
