/*
 * Abstract base that runs a three-thread pipeline for one event source: a listener, a parser fed
 * by saveMessage, and a writer fed by addMessage that buffers text per device and writes it to
 * files. Subclasses create the threads in startListner, startParser and startWriter. _refCount
 * counts device registrations and trap-listen requests. A removal that brings it to zero calls
 * stop, which terminates the listener, parser and writer in that order and clears all three.
 * getEvents hands out a device's file from _path, named by its address, after moving it to a fresh
 * key path.
 */
package com.weltetra.protocol.listener;

import com.weltetra.common.tool.FileKey;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.TempFile;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class EventGateway {
	protected EventListner _msgListner;
	protected EventParser _msgParser;
	protected EventWriter _msgWriter;
	/**
	 * Quota passed to the writer. updateDBQuota triggers a recheck only when the new value is
	 * smaller than this one.
	 */
	protected int _iGlobalFileSize = 0;
	protected int _iPort;
	protected String _path;
	/**
	 * Number of registrations keeping the engine alive. Removals call stop when it reaches exactly
	 * zero.
	 */
	protected long _refCount;
	
	protected void updateData(int port, int quota) {
		_iPort = port;
		_iGlobalFileSize = quota;
	}
	
	/**
	 * Active while a writer exists with at least one reference, or while a listener exists
	 * whatever the count.
	 */
	public boolean isActive() {
		if (_msgWriter != null && _refCount > 0)
			return true;
		if (_msgListner != null)
			return true;
		else
			return  false;
	}	

	/**
	 * startWriter must run before the writer's addDevice so that _msgWriter is set. startLog then
	 * starts the parser and listener and reports whether a listener exists.
	 */
	public boolean addDevice(String DevIP) {
		_refCount++;
		startWriter();
		_msgWriter.addDevice(DevIP);
		return startLog();
	}

	/**
	 * A null or empty list returns false without starting anything. Null entries are skipped, and
	 * the count rises only for addresses the writer accepted without throwing.
	 */
	public boolean addDevices(List<String> devices) {
		if (devices == null || devices.size() == 0)
			return false;
		startWriter();

		for (String deviceAddressStr : devices) {
			if (deviceAddressStr == null)
				continue;
			try {
				_msgWriter.addDevice(deviceAddressStr);
				_refCount++;
			} catch (Exception e) {
				Logger.ERROR("failed to add device", e);
			}
		}
		return startLog();
	}

	protected void addMessage(String msgIP, String msgToRead) {
		if (_msgWriter != null)
			_msgWriter.addMessage(msgIP, msgToRead);
	}

	protected void clear(boolean bDelnStop) {
		if (_msgWriter != null)
			_msgWriter.clear(bDelnStop);
		if (bDelnStop)
			stop();
	}
	
	@Override
	protected void finalize() {
		// Stops all threads when the gateway is collected, then calls Object's finalizer and logs
		// anything it throws.
		stop();
		try {
			super.finalize();
		}
		catch (Throwable e) {
			Logger.LOG("message: " + e.toString());
		}
	}
	
	/**
	 * Maps each device address to its current file size, or returns an empty table when no writer
	 * exists.
	 */
	public Hashtable getBufferSizes() {
		if (_msgWriter != null) {
			return _msgWriter.getBuffers(); 
		}
		return new Hashtable(0);
	}	
	
	/**
	 * Setting _bRequest makes the writer's next flush stop after its first write and skip the
	 * quota check, and makes updateQuota return early until then. Under the writer's lock, which
	 * also excludes flush, the device file is renamed to a fresh key path so later writes start a
	 * new file. Returns null when no writer exists or the file is absent.
	 */
	public TempFile getEvents(String DevIP) {
		if (_msgWriter == null)
			return null;
		_msgWriter._bRequest = true;
		_msgWriter.flushDevice(DevIP);
		String pth = _path + File.separator + DevIP;
		FileKey fk = FileKeyFactory.getFileKey(this);
		String nName = fk.getFullPathKey();
		synchronized (_msgWriter) {
			if (!HandleFiles.isExists(pth))
				return null;
			HandleFiles.renameFile(pth, nName);
		}
		return new TempFile(nName);
	}
	
	protected int getQuotaSize() {
		return _iGlobalFileSize;
	}
	
	/**
	 * notify wakes the writer's 10-second wait so it flushes at once, and it is legal only while
	 * holding the writer's monitor. A null writer throws NullPointerException, which the catch
	 * logs.
	 */
	protected void notifyWriter() {
		try {
			synchronized(_msgWriter) {
				_msgWriter.notify();
			}
		}
		catch(Exception e) {
			Logger.LOG("Message: " + e.toString());
		}
	}	

	public void removeDevice(String DevIP) {
		// The count drops even when no writer exists, but stop runs only when a writer exists and
		// the count reaches exactly zero.
		_refCount--;
		if (_msgWriter != null) {
			_msgWriter.removeDevice(DevIP);
			if (_refCount == 0)
				stop();
		}
	}
	
	public void removeDevices(List<String> ipList) {
		for (String ip: ipList)
			removeDevice(ip);
	}	

	protected void saveMessage(String IP, Object msg) {
		if (_msgParser != null)
			_msgParser.addPureMessage(IP, msg);
	}

	/**
	 * Registers a trap-listen request by starting all three threads. The count rises only if a
	 * listener came up, and the result reports whether one did.
	 */
	public boolean startListenForSnmpTrapper() {
		startWriter();
		startParser();
		startListner();
		if (_msgListner != null)
			_refCount++;
		return (_msgListner != null);
	}

	protected abstract void startListner();

	// gateway start engine
	public boolean startLog() {
		// The writer is not started here, so callers that need one call startWriter first.
		startParser();
		startListner();
		return (_msgListner != null);
	}

	protected abstract void startParser();

	protected abstract void startWriter();

	/**
	 * Shuts down the listener, then the parser, then the writer, giving each up to 10 waits of 150
	 * ms (about 1.5 s) to exit. The parser and writer are also notified so that a thread blocked
	 * in wait sees its terminate flag. wait(150) needs the gateway's own monitor, which is why
	 * each wait sits inside synchronized(this).
	 */
	public void stop() {
		Logger.LOG("Terminating engine");
		int rCount = 10;
		int cnt=0;
		if (_msgListner != null) {
			try {
				_msgListner.terminate();
				while(cnt<rCount && _msgListner.isAlive()) {
					synchronized(this) {
						wait(150);
						cnt++;
					}
				}
			}
			catch(InterruptedException e) {
				Logger.LOG("Message: " + e.toString());
			}
		}
		cnt=0;
		if (_msgParser != null) {
			_msgParser.terminate();
			try {
				synchronized (_msgParser) {
					_msgParser.notify();
				}
			} catch (Exception e) {
				Logger.LOG("Message: " + e.toString());
			}
			try {
				while(cnt<rCount && _msgParser.isAlive()) {
					synchronized(this) {
						wait(150);
						cnt++;
					}
				}
			}catch(Exception e) {
				Logger.LOG("Message: " + e.toString());
			}
		}
		cnt=0;
		if (_msgWriter != null) {
			_msgWriter.terminate();
			try {
				synchronized (_msgWriter) {
					_msgWriter.notify();
				}
			} catch (Exception e) {
				Logger.LOG("Message: " + e.toString());
			}
			try {
				while(cnt<rCount && _msgWriter.isAlive()) {
					synchronized(this) {
						wait(150);
						cnt++;
					}
				}
			}catch(Exception e) {
				Logger.LOG("Message: " + e.toString());
			}
		}
		// References are cleared even if a thread has not exited in time, so isActive reports
		// false afterwards.
		_msgListner = null;
		_msgParser = null;
		_msgWriter = null;
	}

	public void stopListenForSnmpTrapper() {
		// Counts down only while a writer exists, and reaching zero stops every thread.
		if (_msgWriter != null) {
			_refCount--;
			if (_refCount == 0)
				stop();
		}
	}

	/**
	 * Stops the listener and parser in the same way as stop but leaves the writer running, so
	 * buffered text and device entries are kept.
	 */
	protected synchronized void stopLogEx() {
		if ((_msgListner != null) || (_msgParser != null))
			Logger.LOG("Terminating logger, due to internal error");
		int rCount = 10;
		int cnt=0;
		if (_msgListner != null) {
			try {
				_msgListner.terminate();
				while(cnt<rCount && _msgListner.isAlive()) {
					synchronized(this) {
						wait(150);
						cnt++;
					}
				}
			}
			catch(Exception e) {
				Logger.LOG("Message: " + e.toString());
			}
		}
		cnt=0;
		if (_msgParser != null) {
			_msgParser.terminate();
			try {
				synchronized (_msgParser) {
					_msgParser.notify();
				}
			} catch (Exception e) {
				Logger.LOG("Message: " + e.toString());
			}
			try {
				while(cnt<rCount && _msgParser.isAlive()) {
					synchronized(this) {
						wait(150);
						cnt++;
					}
				}
			}catch(Exception e) {
				Logger.LOG("Message: " + e.toString());
			}
		}
		_msgListner = null;
		_msgParser = null;
	}

	public void updateDBQuota(int new_quota) {
		// A recheck runs only when the quota shrinks, for example from 500 to 300, while raising
		// it to 800 just stores the value. updateQuota returns early if _bRequest is still set,
		// and the flag is cleared afterwards.
		boolean needUpdate = (_iGlobalFileSize>new_quota);
		_iGlobalFileSize = new_quota;
		if (needUpdate && _msgWriter != null) {
			_msgWriter.updateQuota();
			_msgWriter._bRequest = false;
		}
	}

	public void updateDevice(String oldIP, String newIP) {
		// Without a writer there is no entry to move, so the new address is registered as a fresh
		// device and the old address is ignored.
		if (_msgWriter == null) {
			startWriter();
			addDevice(newIP);
		} else
			_msgWriter.updateDevice(oldIP, newIP);
	}

	/**
	 * Replaces the writer's device set: current addresses are snapshotted, every new address is
	 * added and counted, then each snapshotted address is removed once. Adding before removing
	 * keeps the count from hitting zero partway through unless the new list is empty. An address
	 * in both lists keeps its writer count, because one add and one remove cancel out.
	 */
	public void updateDevices(List<String> devices) {
		if (_msgWriter == null) {
			addDevices(devices);
		} else {
			Iterator it = _msgWriter._svMessage.keySet().iterator();
			Vector oldV = new Vector();
			while (it.hasNext()) {
				String IP = it.next().toString();
				oldV.addElement(IP);
			}
			for (int i = devices.size() - 1; i >= 0; i--) {
				_msgWriter.addDevice(devices.get(i));
				_refCount++;
			}
			for (int i = 0; i < oldV.size(); i++)
				removeDevice((String) oldV.elementAt(i));
		}
	}

	/**
	 * A probe socket is bound to the new port and closed at once. If binding fails, the old port
	 * is restored and false is returned. Otherwise the listener is terminated with up to 10 waits
	 * of 150 ms and discarded, and the pipeline restarts only while the count is above zero.
	 */
	public boolean updatePort(int port) {
		int old_post = _iPort;
		if (_iPort == port)
			return true;
		_iPort = port;
		try {
			DatagramSocket s = new DatagramSocket(_iPort);
			s.close();
			s = null;
		} catch (IOException e) {
			_iPort = old_post;
			return false;
		}
		int cnt = 10;
		if (_msgListner != null) {
			try {
				_msgListner.terminate();
				while (cnt > 0 && _msgListner.isAlive()) {
					synchronized (this) {
						wait(150);
						cnt--;
					}
				}
			} catch (Exception e) {
				Logger.LOG("Message: " + e.toString());
			}
			_msgListner = null;
		}
		if (_refCount > 0) {
			startWriter();
			return startLog();
		} else
			return false;
	}
}
