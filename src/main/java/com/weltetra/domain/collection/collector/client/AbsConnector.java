package com.weltetra.domain.collection.collector.client;

import com.weltetra.common.ProtocolStatus;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.collection.collector.TelnetTl1Base;
import com.weltetra.domain.collection.collector.tool.ConnectionException;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.domain.productline.LoginParam;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.telnet.TimedOutException;
import com.weltetra.protocol.telnet.telnet;

import java.io.IOException;
import java.util.Hashtable;

public abstract class AbsConnector implements IConstant {

	protected TelnetTl1Base telnetTl1Base;

	public AbsConnector(TelnetTl1Base newTelnetTl1Base) throws Exception {
		telnetTl1Base = newTelnetTl1Base;

	}
	
	public abstract ConnectionStatus login(char connectType,
			Hashtable<String, LoginParam> loginPrompts, String host, int port,
			ProtocolStatus protocolStatus) throws ConnectionException;

	public abstract void disconnect() throws IOException;

	public abstract int available() throws IOException;

	public abstract SmartString receive() throws IOException;

	public abstract void setWrap(int wrap);

	public abstract void send(String command, boolean isAddNewLine)
			throws IOException;

	public abstract telnet getTelnetObject();
	
	/**
	 * Receive data from the session until either
	 * 
	 * <ul>
	 * <li>Reading the specified string
	 * <li>Reaching a timeout (if set)
	 * <li>The owning collector stops running
	 * </ul>
	 * 
	 * @param matchString
	 *            the string to wait for during the receive
	 * @param timeout
	 *            the maximum number of milliseconds to wait to find this
	 *            string; a negative value means no timeout
	 * @return received data
	 * @exception TimedOutException
	 *                timed out waiting for <code>matchString</code>
	 * @exception IOException
	 *                an I/O error occurred
	 */
	public SmartString receiveUntil(String matchString, int timeout)
			throws IOException, TimedOutException {

		SmartString buf = new SmartString(), tmpRes;

		long deadline = 0;
		if (timeout >= 0) {
			deadline = System.currentTimeMillis() + timeout;
		}

		do {
			// first do a check for available data since receive() doesnt
			// block and we dont want to thrash the CPU
			if (timeout >= 0) {
				while ((available() <= 0) && telnetTl1Base.isRunning()) {
					if (System.currentTimeMillis() > deadline) {
						throw new TimedOutException(buf.toString());
					}
					try {						
						synchronized (this) {
							this.wait(100L);
						}
					} catch (InterruptedException e) {
						Logger.ERROR("Message: " + e.getMessage(), e);

					}
				}
			}

			tmpRes = receive();
			if (tmpRes == null || tmpRes.length() == 0) { // slow it down a bit
				try {					
					synchronized (this) {
						this.wait(100L);
					}
				} catch (InterruptedException e) {
					Logger.ERROR("Message: " + e.getMessage(), e);

				}
			} else {
				buf.append(tmpRes);
			}

			if (timeout >= 0 && System.currentTimeMillis() > deadline) {
				throw new TimedOutException(buf.toString());
			}
		} while ((buf.indexOf(matchString) == -1) && telnetTl1Base.isRunning());
		return buf;
	}

	/**
	 * 
	 * Receive data from the session until the specified timeout is reached.
	 * 
	 * 
	 * @param timeOut
	 *            the maximum number of milliseconds to wait for data
	 * @return received data as a string
	 */
	public SmartString receiveData(long timeOut) {
		SmartString buf = new SmartString(), tmpRes = new SmartString();

		long deadline = 0;
		if (timeOut >= 0) {
			deadline = System.currentTimeMillis() + timeOut;
		}

		try {
			do {
				// first do a check for available data since receive() doesnt
				// block and we dont want to thrash the CPU
				if (timeOut >= 0) {
					while (available() <= 0
							&& !(System.currentTimeMillis() > deadline)
							&& this.telnetTl1Base.isRunning()) {						
						synchronized (this) {
							this.wait(100L);
						}
					}
				}

				tmpRes = receive();
				if ((tmpRes == null) || (tmpRes.length() == 0)) { // slow it
															// down a bit
					synchronized (this) {
						this.wait(100L);
					}
				} else {
					if (!getTelnetObject().vt100.getClearOnce()) {
						buf.append(tmpRes);
					} else {
						buf = new SmartString();
						buf.append(tmpRes);
					}
				}
			} while (!(System.currentTimeMillis() > deadline) && this.telnetTl1Base.isRunning());
		} catch (Exception toe) {
			if (toe instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			Logger.ERROR("Message: " + toe.getMessage(), toe);
		}

		return buf;
	}
}
