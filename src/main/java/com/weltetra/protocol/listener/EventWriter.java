/*
 * Writer thread base that buffers text per device address in a synchronized, key-sorted map of
 * DeviceContainer entries and writes each buffer to a file under _sPath named by the address. run
 * wakes every 10 seconds, or earlier when notified, and calls flush. terminate clears the loop
 * flag. addDevice raises an entry's reference count, and removeDevice lowers it, deleting the
 * entry and its file at zero. Subclasses decide in updateDeviceQuota whether a file exceeds its
 * quota, and _bRequest lets a caller cut a flush or quota pass short.
 */
package com.weltetra.protocol.listener;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class EventWriter extends Thread {
	protected String _sPath;
	protected boolean _bActive;
	/**
	 * Set by the gateway before taking a device's file. flush clears it after its next write and
	 * returns, and updateQuota returns early while it is set.
	 */
	protected boolean _bRequest;
	protected Map _svMessage;
	protected final String _msgDelimiter = "\n";

	protected EventWriter(String path) {
		super("Gateway_Writer");
		_sPath = new String(path);
		_bActive = true;
		_bRequest = false;
		// TreeMap keeps the addresses sorted, so flush and updateQuota visit devices in key order.
		// Iteration is guarded by the methods' own lock, not by the wrapper.
		_svMessage = Collections.synchronizedMap(new TreeMap());
	}

	protected EventWriter(String path, String name) {
		super(name);
		_sPath = new String(path);
		_bActive = true;
		_bRequest = false;
		_svMessage = Collections.synchronizedMap(new TreeMap());
	}

	/**
	 * A known address only gains a reference. A new one gets a container with count 1 and triggers
	 * a quota pass over all devices.
	 */
	protected synchronized void addDevice(String IP) {
		if (_svMessage.containsKey(IP)) {
			DeviceContainer dv = (DeviceContainer) _svMessage.get(IP);
			dv._RefCount++;
			Logger.LOG("add gateway device:" + IP + " ; count:" + dv._RefCount);
		} else {
			_svMessage.put(IP, new DeviceContainer());
			updateQuota();
			Logger.LOG("add new gateway device:" + IP);
		}
	}

	/**
	 * Messages for unknown addresses are dropped, and each stored message is made to end with a
	 * newline so lines stay separate in the file.
	 */
	protected synchronized void addMessage(String IP, String msg) {
		if (_svMessage.containsKey(IP)) {
			DeviceContainer dCtr = (DeviceContainer) _svMessage.get(IP);
			if (!msg.endsWith("\n"))
				msg = msg + "\n";
			if (dCtr != null) {
				dCtr._Msg.append(msg);
				_svMessage.put(IP, dCtr);
			} else {
				dCtr = new DeviceContainer();
				dCtr._Msg.append(msg);
				_svMessage.put(IP, dCtr);
			}
		}
	}

	/**
	 * With bDel false, counts drop but no entries or files are removed. With true, entries whose
	 * count reaches zero are removed together with their files.
	 */
	protected void clear(boolean bDel) {
		Set s = _svMessage.keySet();
		// iterate over a copy, removeDevice may drop entries from the map
		Iterator it = new ArrayList(s).iterator();
		while (it.hasNext()) {
			String IP = it.next().toString();
			removeDevice(IP, bDel);
		}
	}

	protected abstract boolean updateDeviceQuota(String path);

	/**
	 * Writes every non-empty buffer to its device file, then replaces it with an empty buffer.
	 * When _bRequest is set, the pass ends after the first device written and the flag is cleared,
	 * which skips that device's quota check and any later devices.
	 */
	protected synchronized void flush() {
		if (_svMessage.size() <= 0)
			return;
		Set s = _svMessage.keySet();
		Iterator it = s.iterator();
		while (it.hasNext()) {
			String IP = it.next().toString();
			DeviceContainer msg = (DeviceContainer) _svMessage.get(IP);
			String path = _sPath + File.separatorChar + IP;
			if ((msg != null) && (msg._Msg != null) && (msg._Msg.length() > 0)) {
				HandleFiles.writeToFile(path, msg._Msg.toString(), false, true);
				msg._Msg = new SmartString();
				_svMessage.put(IP, msg);
				if (_bRequest) {
					_bRequest = false;
					return;
				}
				if (updateDeviceQuota(path))
					Logger.WARNING("syslog quota exceeded for device:" + IP);
			}
		}
	}

	/**
	 * Writes one device's buffer regardless of _bRequest and then checks its quota. An unknown
	 * device or an empty buffer does nothing.
	 */
	protected synchronized void flushDevice(String IP) {
		if (_svMessage.size() <= 0)
			return;
		DeviceContainer msg = (DeviceContainer) _svMessage.get(IP);
		String path = _sPath + File.separatorChar + IP;
		if ((msg != null) && (msg._Msg != null) && (msg._Msg.length() > 0)) {
			HandleFiles.writeToFile(path, msg._Msg.toString(), false, true);
			msg._Msg = new SmartString();
			_svMessage.put(IP, msg);
			if (updateDeviceQuota(path))
				Logger.WARNING("syslog quota exceeded for device:" + IP);
		}
	}

	/**
	 * Unknown addresses are ignored. At a count of zero or below, the entry is dropped and its
	 * file deleted.
	 */
	protected synchronized void removeDevice(String IP) {
		DeviceContainer msg = (DeviceContainer) _svMessage.get(IP);
		if (msg != null) {
			msg._RefCount--;
			if (msg._RefCount <= 0) {
				_svMessage.remove(IP);
				if (HandleFiles.isExists(_sPath + File.separatorChar + IP)) {
					HandleFiles.deleteFile(_sPath + File.separatorChar + IP);
				}
			}
		}
	}

	/**
	 * The count always drops, but with bDel false the entry stays even at zero or below.
	 */
	protected synchronized void removeDevice(String IP, boolean bDel) {
		DeviceContainer msg = (DeviceContainer) _svMessage.get(IP);
		if (msg != null) {
			msg._RefCount--;
			if (bDel)
				if (msg._RefCount <= 0) {
					_svMessage.remove(IP);
					if (HandleFiles.isExists(_sPath + File.separatorChar + IP)) {
						HandleFiles.deleteFile(_sPath + File.separatorChar + IP);
					}
				}
		}
	}

	@Override
	public void run() {
		// The wait ends on a notify from the gateway or after 10 s, and a flush follows either
		// way. After terminate plus notify, one last flush writes the buffered text before the
		// loop exits.
		while (this._bActive) {
			try {
				synchronized (this) {
					super.wait(10000L);
				}
			} catch (InterruptedException e) {
				Logger.LOG(e.getMessage());
			}
			flush();
		}
	}

	protected void terminate() {
		_bActive = false;
	}

	/**
	 * The new entry gains a reference or is created with count 1. The old buffer is copied into it
	 * when the new entry is fresh or had an empty buffer. If the old count then reaches zero, the
	 * old file is renamed to the new address unless a new file exists, and the old entry and any
	 * leftover file are removed. For example, an old count of 2 becomes 1, both entries stay, and
	 * a quota pass runs.
	 */
	protected synchronized void updateDevice(String oldIP, String newIP) {
		DeviceContainer v = (DeviceContainer) _svMessage.get(oldIP);
		DeviceContainer nv = null;
		boolean olddb = false;
		boolean newdb = false;
		boolean newExist = false;
		newExist = _svMessage.containsKey(newIP);
		// File existence is sampled before any change, so the rename decision reflects the state
		// on entry.
		olddb = HandleFiles.isExists(_sPath + File.separatorChar + oldIP);
		newdb = HandleFiles.isExists(_sPath + File.separatorChar + newIP);
		if (newExist) {
			nv = (DeviceContainer) _svMessage.get(newIP);
			nv._RefCount += 1L;
		} else {
			nv = new DeviceContainer();
			_svMessage.put(newIP, nv);
		}
		if (v != null) {
			if (newExist) {
				if ((nv._Msg.length() == 0) && (v._Msg.length() > 0))
					nv._Msg.append(v._Msg);
			} else if (v._Msg.length() > 0)
				nv._Msg.append(v._Msg);
			v._RefCount -= 1L;
			if (v._RefCount <= 0L) {
				if ((olddb) && (!newdb))
					HandleFiles.renameFile(_sPath + File.separatorChar + oldIP,
							_sPath + File.separatorChar + newIP);
				_svMessage.remove(oldIP);
				if (HandleFiles.isExists(_sPath + File.separatorChar + oldIP)) {
					HandleFiles.deleteFile(_sPath + File.separatorChar + oldIP);
				}
			} else {
				updateQuota();
			}
		} else
			updateQuota();
	}

	/**
	 * Runs the subclass quota check on each device file in key order and stops as soon as
	 * _bRequest is set.
	 */
	protected synchronized void updateQuota() {
		if (_svMessage.size() <= 0)
			return;
		Set s = _svMessage.keySet();
		Iterator it = s.iterator();
		while (it.hasNext()) {
			String IP = it.next().toString();
			String path = _sPath + File.separatorChar + IP;
			if (_bRequest)
				return;
			if (updateDeviceQuota(path))
				Logger.WARNING("syslog quota exceeded for device:" + IP);
		}
	}

	/**
	 * Maps each address to the current size of its file as HandleFiles reports it, so text that
	 * has not been flushed yet is not counted.
	 */
	protected synchronized Hashtable getBuffers() {
		Hashtable hRet = new Hashtable(_svMessage.size());
		Set s = _svMessage.keySet();
		Iterator it = s.iterator();
		while (it.hasNext()) {
			String IP = it.next().toString();
			String path = _sPath + File.separatorChar + IP;
			long sz = HandleFiles.getFileSize(path);
			hRet.put(IP, new Long(sz));
		}
		return hRet;
	}
}
