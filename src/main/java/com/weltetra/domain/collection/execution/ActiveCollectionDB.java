/*
 * Tracks which collection requests are active on each device. Entities are held in an in-memory
 * cache keyed by device serial number and are written to per-device XML files under the site data
 * path when the cache is flushed. Each cached device has six 1-based slots of entities, picked by
 * the entity's type. A flush maps those slots onto trap, periodic and schedule files in a
 * directory named by the hex form of the serial number. Queries scan the cache and then the files,
 * while removals and pauses act on the cache first and send the IDs not found there on to rewrite
 * the files. Per-device locks from the lock table guard each update, and a working flag set around
 * a backup makes removals record their profile IDs so checkIfDea can report them.
 */
package com.weltetra.domain.collection.execution;

import com.weltetra.common.SubRequest;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.LockTable;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.UTFFileReader;
import com.weltetra.common.tool.UTFFileWriter;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.management.IManagementConsts;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ActiveCollectionDB {

	/**
	 * Directory name under the site data path; it ends in the separator so device directory names
	 * can be appended straight after it.
	 */
	private static String c_ACTIVE_PATH_NAME = "ActiveDB" + File.separator;

	/**
	 * Slots 2 and 6 are flushed into this file, slots 1 and 3 into the periodic file and slot 4
	 * into the schedule file.
	 */
	private static String c_TRAP_ACTIVE_FILE_NAME = "ActiveProfileTrap.xml";

	private static String c_SCHEDULE_ACTIVE_FILE_NAME = "ActiveProfilesSch.xml";

	private static String c_PERIODIC_ACTIVE_FILE_NAME = "ActiveProfilesPer.xml";

	/**
	 * Prefix that turns an active file name into its backup name, e.g. BackActiveProfileTrap.xml;
	 * every file scan and rewrite skips names that start with it.
	 */
	private static String c_BACKUP = "Back";

	/**
	 * Root and child element names of the document built by toActiveDevicesXML.
	 */
	private static String c_ACTIVE_LIST = "ActiveList";

	private static String c_DEVICE_SN = "DeviceSN";

	/**
	 * Root directory of the DB, ending in the separator; stays null if the site data path cannot
	 * be resolved in the constructor.
	 */
	private String _path = null;

	/**
	 * Device serial number to its six slots of active entities; flush writes every entry to disk
	 * and then empties the map.
	 */
	private Hashtable<String, CollectionType> _cache;

	/**
	 * While true, every removal in the cache or in the files records the removed profile ID in
	 * _listOfdeactivate.
	 */
	private boolean _isWorking = false;

	/**
	 * Device serial number to the profile IDs, kept as decimal strings, that were removed while
	 * the working flag was set; duplicates are kept.
	 */
	private Hashtable<String, Vector<String>> _listOfdeactivate = null;

	/**
	 * Per-device locks, fetched by serial number before a device's slots or files are touched and
	 * released in a finally block afterwards.
	 */
	private LockTable _locks;

	/**
	 * Ordered entities sharing one slot; removeEntity goes through Vector.remove(Object), so it
	 * drops the first element equal to the given entity.
	 */
	private class EntityList {

		private Vector _list = null;

		public EntityList() {
			_list = new Vector();
		}

		protected void addEntity(ActiveCollectionEntity entity) {
			_list.add(entity);
		}

		protected ActiveCollectionEntity getEntity(int index) {
			return (ActiveCollectionEntity) _list.get(index);
		}

		protected void removeEntity(ActiveCollectionEntity entity) {
			_list.remove(entity);
		}

		protected int getLength() {
			return _list.size();
		}

	}

	/**
	 * Fixed array of entity lists addressed by a 1-based slot number, so slot 1 is _types[0]; with
	 * the length 6 used throughout, valid slots are 1 to 6 and any other value throws
	 * ArrayIndexOutOfBoundsException. Each slot stays null until a list is set.
	 */
	private class CollectionType {

		private EntityList[] _types = null;

		private int _length = 0;

		public CollectionType(int length) {
			_types = new EntityList[length];
			_length = length;
		}

		protected EntityList getListOfEntities(int index) {
			return _types[index - 1];
		}

		protected void setListOfEntities(int index, EntityList vec) {
			_types[index - 1] = vec;
		}

		protected int getLength() {
			return _length;
		}

	}

	/**
	 * The cache and the deactivation map start empty; only the root path and its directory come
	 * from outside.
	 */
	public ActiveCollectionDB() {
		_path = null;
		_cache = new Hashtable<String, CollectionType>(24);
		_listOfdeactivate = new Hashtable<String, Vector<String>>();
		_locks = new LockTable();

		try {
			// If the site data path lookup throws, the error is only logged and _path stays null;
			// a failure in createDir leaves _path set.
			_path = SiteManager.getPathForSiteData() + c_ACTIVE_PATH_NAME;
			HandleFiles.createDir(_path);
		} catch (Exception e) {
			Logger.ERROR("", e);
		}
	}

	/**
	 * Adds a new entity built from the sub request to the cache slot given by the entity's type,
	 * creating the device's slots when missing. The slots are created under the _cache monitor, so
	 * two callers for the same new device share one CollectionType; the entity list itself is
	 * changed under the device lock. A type outside 1 to 6 throws inside the try and is only
	 * logged.
	 */
	protected void addActiveCollection(SubRequest sr, boolean paused) {

		ActiveCollectionEntity entity;

		Lock lock = null;

		CollectionType listOfTypes;
		synchronized (_cache) {
			listOfTypes = _cache.get(sr.getDeviceSN());
			if (listOfTypes == null) {
				listOfTypes = new CollectionType(6);
				_cache.put(sr.getDeviceSN(), listOfTypes);
			}
		}

		try {
			Logger.LOG("Add request to the active profile DB; request ID: " + String.valueOf(sr.getRequestID()));

			entity = new ActiveCollectionEntity(sr, paused);

			// The device lock is taken only after the entity is built, so the list change below is
			// the only step done under it.
			lock = (Lock) _locks.getElement(sr.getDeviceSN(), new Lock());

			lock.lock();

			if (listOfTypes == null) {
				listOfTypes = new CollectionType(6);
			}

			// The entity's type is the 1-based slot number, e.g. type 4 lands in _types[3] and is
			// later flushed to the schedule file.
			EntityList entities = listOfTypes.getListOfEntities(entity.get_type());
			if (entities == null) {
				entities = new EntityList();
			}
			entities.addEntity(entity);
			// Set back because the list may have just been created for an empty slot.
			listOfTypes.setListOfEntities(entity.get_type(), entities);
		} catch (Exception te) {
			Logger.ERROR("Fail add sub request to the activeDB." + sr.toString(), te);
		} finally {
			lock.unlock();
			_locks.deleteAndCancelLock(sr.getDeviceSN());
		}
		// Stored again after the lock is released; this is the same object already put in the
		// cache above.
		_cache.put(sr.getDeviceSN(), listOfTypes);
	}

	/**
	 * Adds an already built entity, always into slot 3 whatever its own type, so it is flushed to
	 * the periodic file. The cache lookup here is not under the _cache monitor, and a device
	 * without slots gets a new CollectionType that is stored only after the lock is released.
	 */
	protected void addActiveCollection(ActiveCollectionEntity entity) {

		Lock lock = null;

		CollectionType listOfTypes = _cache.get(entity.get_deviceID());

		try {

			lock = (Lock) _locks.getElement(entity.get_deviceID(), new Lock());

			lock.lock();

			if (listOfTypes == null) {
				listOfTypes = new CollectionType(6);
			}

			EntityList entities = listOfTypes.getListOfEntities(3);
			if (entities == null) {
				entities = new EntityList();
			}
			entities.addEntity(entity);
			listOfTypes.setListOfEntities(3, entities);
		} catch (Exception te) {
			Logger.ERROR("Fail add ActiveCollectionEntity to the activeDB.");
		} finally {
			lock.unlock();
			_locks.deleteAndCancelLock(entity.get_deviceID());
		}
		_cache.put(entity.get_deviceID(), listOfTypes);
	}

	/*
	 * moves the active files of every device to their backup names, replacing older backups
	 */
	protected void createBackupDB() {

		// Each entry under the root is taken as a device directory; a null listing means there is
		// nothing to back up.
		File[] listOfDirs = HandleFiles.getFileList(_path);
		if (listOfDirs == null) {
			return;
		}
		for (int i = 0; i < listOfDirs.length; i++) {

			// Only files that exist are moved; the old backup is deleted first so that the new one
			// replaces it.
			if (HandleFiles.isExists(listOfDirs[i].getAbsolutePath() + File.separator + c_TRAP_ACTIVE_FILE_NAME)) {
				HandleFiles.deleteFile(listOfDirs[i].getAbsolutePath() + File.separator + c_BACKUP + c_TRAP_ACTIVE_FILE_NAME);
				HandleFiles.moveFile(listOfDirs[i].getAbsolutePath() + File.separator + c_TRAP_ACTIVE_FILE_NAME, listOfDirs[i]
						.getAbsolutePath()
						+ File.separator + c_BACKUP + c_TRAP_ACTIVE_FILE_NAME);
			}

			if (HandleFiles.isExists(listOfDirs[i].getAbsolutePath() + File.separator + c_SCHEDULE_ACTIVE_FILE_NAME)) {
				HandleFiles.deleteFile(listOfDirs[i].getAbsolutePath() + File.separator + c_BACKUP + c_SCHEDULE_ACTIVE_FILE_NAME);
				HandleFiles
						.moveFile(listOfDirs[i].getAbsolutePath() + File.separator + c_SCHEDULE_ACTIVE_FILE_NAME, listOfDirs[i]
								.getAbsolutePath()
								+ File.separator + c_BACKUP + c_SCHEDULE_ACTIVE_FILE_NAME);
			}

			if (HandleFiles.isExists(listOfDirs[i].getAbsolutePath() + File.separator + c_PERIODIC_ACTIVE_FILE_NAME)) {
				HandleFiles.deleteFile(listOfDirs[i].getAbsolutePath() + File.separator + c_BACKUP + c_PERIODIC_ACTIVE_FILE_NAME);
				HandleFiles
						.moveFile(listOfDirs[i].getAbsolutePath() + File.separator + c_PERIODIC_ACTIVE_FILE_NAME, listOfDirs[i]
								.getAbsolutePath()
								+ File.separator + c_BACKUP + c_PERIODIC_ACTIVE_FILE_NAME);
			}
		}
	}

	/**
	 * type is one of the active file names, to which the Back prefix is added here; deviceSN is
	 * joined to the path as given.
	 */
	protected void deleteBackupDB(String deviceSN, String type) {
		HandleFiles.deleteFile(_path + deviceSN + File.separator + c_BACKUP + type);
	}

	/*
	 * reads the entities stored in the backup file of the given device and file type.
	 */
	protected Vector<ActiveCollectionEntity> getProfileToActivate(String deviceSN, String typeOfFile) {

		UTFFileReader reader = null;

		Vector<ActiveCollectionEntity> result = new Vector<ActiveCollectionEntity>();

		try {
			// The directory is deviceSN as given, not the hex form used by flushes and rewrites,
			// so the caller has to pass the directory name.
			File index = new File(_path + deviceSN + File.separator + c_BACKUP + typeOfFile);
			if (index.exists()) {
				reader = new UTFFileReader(index);
				String line;
				while ((line = reader.readLine()) != null) {
					// Blank lines are skipped and lines that initEntity rejects are dropped. An
					// IOException ends the reading and returns the entities read so far.
					if (line.trim().length() < 1) {
						continue;
					}
					ActiveCollectionEntity entity = new ActiveCollectionEntity();
					if (entity.initEntity(line)) {
						result.addElement(entity);
					}
				}
			}

		} catch (IOException ioe) {
			Logger.ERROR("error occured when getProfileToActivate  DeviceSN: " + deviceSN, ioe);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				Logger.LOG("Message: " + ioe.getMessage());
			}
		}

		return result;
	}

	/**
	 * Collects the serial numbers of devices that have an unpaused entity for the PL, or for any
	 * PL when PLID is null. In the cache only the first entity of each non-empty slot is checked,
	 * e.g. a slot holding a paused entity followed by a running one does not mark the device.
	 * Devices found in the files go into the same set, so a device found in both appears once.
	 */
	protected Vector<String> getRunningDevice(String PLID) {

		HashSet<String> devices = new HashSet<String>();

		// The size check runs outside the monitor and only skips the cache scan when the map is
		// empty.
		if (_cache.size() > 0) {

			synchronized (_cache) {
				Set<String> set = _cache.keySet();
				Iterator<String> it = set.iterator();

				while (it.hasNext()) {
					String deviceSN = it.next();
					CollectionType listOfType = _cache.get(deviceSN);

					for (int i = 1; i <= listOfType.getLength(); i++) {

						EntityList entities = listOfType.getListOfEntities(i);

						if (entities != null && entities.getLength() != 0) {

							ActiveCollectionEntity entity = entities.getEntity(0);

							if (PLID == null || PLID.equals(entity.get_PLID())) {
								if (!entity.isPaused()) {
									devices.add(entity.get_deviceID());
									// The device is already known to be running, so its remaining
									// slots are not checked.
									break;
								}
							}

						}
					}
				}
			}
		}

		// add the running devices found in the files
		_getRunningDevice(PLID, devices);

		// Built from the set, so the order follows HashSet iteration, not the order of discovery.
		return new Vector(devices);
	}

	/**
	 * Maps each running device to the activation reason of its first matching entity, looking
	 * first in the cache and then in the files. As in getRunningDevice, only the first entity of
	 * each cached slot is checked.
	 */
	protected Map<String, ActivationReason> getRunningDevicesByPlAndCp(String plId, int cpId) {

		Map<String, ActivationReason> devices = new HashMap();

		if (_cache.size() > 0) {

			synchronized (_cache) {
				Set<String> set = _cache.keySet();
				Iterator<String> it = set.iterator();

				while (it.hasNext()) {
					String deviceSN = it.next();
					CollectionType listOfType = _cache.get(deviceSN);

					for (int i = 1; i <= listOfType.getLength(); i++) {

						EntityList entities = listOfType.getListOfEntities(i);

						if (entities != null && entities.getLength() != 0) {

							ActiveCollectionEntity entity = entities.getEntity(0);

							// && binds tighter than ||, so an unpaused entity matches when plId is
							// null, or cpId is -1, or both the PL and the profile ID are equal;
							// e.g. plId "A" with cpId -1 matches an unpaused entity of any PL.
							if (!entity.isPaused()//
									&& (plId == null || cpId == -1 || plId.equals(entity.get_PLID()) && cpId == entity.get_profileID())) {
								devices.put(entity.get_deviceID(), entity.get_reason());
								break;
							}

						}
					}
				}
			}
		}

		// File results are put into the same map, so a device found in both sources ends up with
		// the reason read from the file.
		_getRunningDevicesByPlAndCp(plId, cpId, devices);

		return devices;
	}

	/*
	 * this method is used for removing SubRequests from the DB (which means that they are not running anymore)
	 */
	protected void removeActiveCollection(long requestID, String deviceSN) {
		// Wrapped in a one-element vector so that single and batch removals share the same
		// cache-then-files path.
		Vector<Long> v = new Vector<Long>(1);
		v.addElement(new Long(requestID));
		removeActiveCollection(v, deviceSN);
	}

	/**
	 * requestPerDevice maps serial numbers to vectors of Long request IDs; each device is handled
	 * on its own, under its own lock.
	 */
	protected void removeActiveCollection(Hashtable requestPerDevice) {

		Enumeration devices = requestPerDevice.keys();
		while (devices.hasMoreElements()) {
			String deviceSN = (String) devices.nextElement();

			removeActiveCollection((Vector) requestPerDevice.get(deviceSN), deviceSN);
		}
	}

	/**
	 * Removes the given request IDs for one device, first from the cached slots and then, for the
	 * IDs not found there, from the device's files, all while the device lock is held. When the
	 * working flag is set, the profile ID of each removed entity is recorded for checkIfDea.
	 */
	private void removeActiveCollection(Vector<Long> requestIdsPerDevice, String deviceSN) {

		Lock lock = null;

		try {
			boolean found = false;
			StringBuilder log = new StringBuilder();
			// Read before locking; if the device has no cache entry, every ID falls through to the
			// file rewrite.
			CollectionType listOfType = _cache.get(deviceSN);

			lock = (Lock) _locks.getElement(deviceSN, new Lock());

			lock.lock();

			// remove the requests from the cache.
			Vector<Long> localRequestIdsPerDevice = (Vector<Long>) requestIdsPerDevice.clone();
			// The clones leave the caller's vector unchanged; the second copy keeps only the IDs
			// still not found in the cache.
			Vector<Long> tmpRequestIdsPerDevice = (Vector<Long>) localRequestIdsPerDevice.clone();

			if (listOfType != null) {
				for (int j = 0; j < localRequestIdsPerDevice.size(); j++) {
					found = false;
					long reqID = localRequestIdsPerDevice.get(j).longValue();
					log.append("trying to remove request ID: " + String.valueOf(reqID)
							+ "the following requestID are check in the cache before remove: ");
					for (int k = 1; k <= listOfType.getLength(); k++) {
						// Once the ID has matched, the remaining slots are not scanned.
						if (found) {
							break;
						}

						EntityList entities = listOfType.getListOfEntities(k);

						if (entities == null) {
							continue;
						}

						for (int i = 0; i < entities.getLength(); i++) {

							ActiveCollectionEntity entity = entities.getEntity(i);

							log.append(String.valueOf(entity.get_requestID()) + "; ");

							if (entity.get_requestID() == reqID) // the request is running

							{
								// while a backup is running, remember the profile to deactivate
								if (isWorking()) {
									addToListOfDea(deviceSN, String.valueOf(entity.get_profileID()));
								}

								// Removing the entity and breaking right after keeps the index
								// loop from reading past the shortened list.
								entities.removeEntity(entity);
								// Long.valueOf makes this Vector.remove(Object), so the ID is
								// removed by value and not by index.
								tmpRequestIdsPerDevice.remove(Long.valueOf(reqID));

								log.append("The request ID:" + String.valueOf(reqID) + " has removed. \n");
								found = true;
								break;
							}

						}

					}

				}
				Logger.LOG(log.toString());
			}
			// Only the IDs missing from the cache remain, e.g. IDs [5, 7] with only 5 cached leave
			// [7] for the files.
			localRequestIdsPerDevice = new Vector<Long>(tmpRequestIdsPerDevice);

			// the requests not found in the cache are removed from the files
			if (localRequestIdsPerDevice.size() > 0) {
				_removeActiveCollection(localRequestIdsPerDevice, deviceSN);
			}

		} catch (Exception e) {
			Logger.ERROR("Error in removeActiveCollection. Message: " + e.getMessage(), e);
		} finally {
			lock.unlock();
			_locks.deleteAndCancelLock(deviceSN);
		}

	}

	/**
	 * flushes all current active profiles to the files and clears the cache.
	 */
	private void _flushActiveCollection() {

		// write each device to file and drop it from the cache
		try {
			// Each device is written with Remove false and then dropped through the iterator,
			// because removing it from the map directly during the iteration would break the
			// iterator. The whole loop holds the _cache monitor.
			synchronized (_cache) {

				Set<String> setForSN = _cache.keySet();
				Iterator<String> it = setForSN.iterator();

				while (it.hasNext()) {
					String uniqID = it.next();

					_flushDevice(uniqID, false);
					it.remove();
				}
			}
		} catch (Exception e) {
			Logger.ERROR("Error while flushing active DB ", e);
		}
	}

	/**
	 * Writes every slot of one cached device to its files under the device lock, then drops the
	 * device from the cache when Remove is true.
	 */
	private void _flushDevice(String uniqID, boolean Remove) {

		Lock lock = null;

		try {

			// A device that is not cached yields null, so the slot loop throws; the error is
			// caught and logged and nothing is written.
			CollectionType listOfTypes = _cache.get(uniqID);

			lock = (Lock) _locks.getElement(uniqID, new Lock());

			lock.lock();

			// The directory name is the hex form of the serial number's bytes, taken with the
			// platform default charset.
			HandleFiles.createDir(_path + HexUtils.convert(uniqID.getBytes()));

			for (int k = 1; k <= listOfTypes.getLength(); k++) {

				// A fresh buffer for each slot holds the XML of all that slot's entities, joined
				// in list order.
				SmartString str = new SmartString();

				EntityList entities = listOfTypes.getListOfEntities(k);

				if (entities == null) {
					continue;
				}

				for (int i = 0; i < entities.getLength(); i++) {
					ActiveCollectionEntity entity = entities.getEntity(i);
					str.append(entity.toXML());
				}

				// write the XML to file
				// check which file is needed to write to (three possibilities: trap/schedule/periodic)
				if (k == 2 || k == 6) {
					HandleFiles.writeToFile(_path + File.separator + HexUtils.convert(uniqID.getBytes()) + File.separator
							+ c_TRAP_ACTIVE_FILE_NAME, str.toString(), false, true);
				} else if (k == 3 || k == 1) {
					HandleFiles.writeToFile(_path + File.separator + HexUtils.convert(uniqID.getBytes()) + File.separator
							+ c_PERIODIC_ACTIVE_FILE_NAME, str.toString(), false, true);
				} else if (k == 4) {
					HandleFiles.writeToFile(_path + File.separator + HexUtils.convert(uniqID.getBytes()) + File.separator
							+ c_SCHEDULE_ACTIVE_FILE_NAME, str.toString(), false, true);
				}

			}

		} catch (Exception te) {
			Logger.ERROR("Failure while flushing device: " + uniqID, te);
		} finally {
			lock.unlock();
			_locks.deleteAndCancelLock(uniqID);
		}

		// The cache entry is dropped only after the lock has been released.
		if (Remove) {
			_cache.remove(uniqID);
		}
	}

	/**
	 * File counterpart of the cache scan in getRunningDevice. It adds the serial number, taken
	 * from the entity and not from the directory name, of each device directory whose non-backup
	 * files hold an unpaused line for the PL. Scanning a device stops at its first match.
	 */
	private Vector<String> _getRunningDevice(String PLID, HashSet<String> devices) {

		UTFFileReader reader = null;

		boolean findOneRunningDevice = false;

		File index = null;

		try {

			File[] listOfDevices = HandleFiles.getFileList(_path);

			if (listOfDevices.length == 0) {
				return new Vector(devices);
			}

			for (int i = 0; i < listOfDevices.length; i++) {

				File[] listOfFiles = HandleFiles.getFileList(listOfDevices[i].getAbsolutePath());

				if (listOfFiles.length == 0) {
					continue;
				}
				String line;

				for (int l = 0; l < listOfFiles.length; l++) {
					index = new File(listOfFiles[l].getAbsolutePath());

					if (index.exists() && !index.getName().startsWith(c_BACKUP)) {
						// One entity is reused for every line of the file, and only the fields
						// from the line being read are used.
						ActiveCollectionEntity entity = new ActiveCollectionEntity();
						reader = new UTFFileReader(index);
						while ((line = reader.readLine()) != null) {
							if (line.length() < 1) {
								continue;
							}
							entity.initEntity(line);

							String currentPLID = entity.get_PLID();

							// a null PLID matches the lines of every profile
							if (PLID == null || PLID.equals(currentPLID)) {
								if (!entity.isPaused()) {
									String deviceSN = entity.get_deviceID();
									devices.add(deviceSN);
									findOneRunningDevice = true;
									break;
								}
							}
						}
						reader.close();
						reader = null;
						// The flag is reset for the next device, and the break skips this device's
						// remaining files.
						if (findOneRunningDevice) {
							findOneRunningDevice = false;
							break;
						}
					}
				}
			}
		} catch (IOException ioe) {
			Logger.ERROR("error occured when getRunningDevice PL: " + PLID, ioe);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				Logger.ERROR("Failed to close file reader: " + index, ioe);
			}
		}
		return new Vector(devices);
	}

	/**
	 * File counterpart of getRunningDevicesByPlAndCp. It uses the same match rule and stops each
	 * device at its first matching line; put replaces any reason already stored for that device.
	 */
	private void _getRunningDevicesByPlAndCp(String plId, int cpID, Map<String, ActivationReason> devices) {

		UTFFileReader reader = null;

		boolean findOneRunningDevice = false;

		File index = null;

		try {

			File[] listOfDevices = HandleFiles.getFileList(_path);

			if (listOfDevices.length == 0) {
				return;
			}

			for (int i = 0; i < listOfDevices.length; i++) {

				File[] listOfFiles = HandleFiles.getFileList(listOfDevices[i].getAbsolutePath());

				if (listOfFiles.length == 0) {
					continue;
				}
				String line;

				for (int l = 0; l < listOfFiles.length; l++) {
					index = new File(listOfFiles[l].getAbsolutePath());

					if (index.exists() && !index.getName().startsWith(c_BACKUP)) {
						ActiveCollectionEntity entity = new ActiveCollectionEntity();
						reader = new UTFFileReader(index);
						while ((line = reader.readLine()) != null) {
							if (line.length() < 1) {
								continue;
							}
							entity.initEntity(line);

							String currentPLID = entity.get_PLID();

							// a null PL or a profile ID of -1 matches the lines of every profile
							if (!entity.isPaused()//
									&& (plId == null || cpID == -1 || plId.equals(currentPLID) && cpID == entity.get_profileID())) {

								String deviceSN = entity.get_deviceID();
								devices.put(deviceSN, entity.get_reason());
								findOneRunningDevice = true;
								break;
							}
						}
						reader.close();
						reader = null;
						if (findOneRunningDevice) {
							findOneRunningDevice = false;
							break;
						}
					}
				}
			}
		} catch (IOException ioe) {
			Logger.ERROR("error occured when getRunningDevice PL: " + plId, ioe);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				Logger.ERROR("Failed to close file reader: " + index, ioe);
			}
		}
	}

	/**
	 * removes any active device which has Profile ID as given from devices.
	 */
	private void _isRunning(int profileID, Vector deviceIDs, Vector reasons, boolean inPauseMode) {

		UTFFileReader reader = null;

		File index = null;
		try {

			// A device is taken out of deviceIDs through the iterator once any of its non-backup
			// files holds an entity with this profile ID, one of the reasons and the wanted pause
			// state.
			Iterator it = deviceIDs.iterator();

			while (it.hasNext()) {
				String deviceSN = it.next().toString();
				boolean removed = false;

				// The device directory is created before the listing, so a device with no data is
				// left with an empty directory.
				HandleFiles.createDir(_path + File.separator + HexUtils.convert(deviceSN.getBytes()));

				File[] listOfFiles = HandleFiles.getFileList(_path + File.separator + HexUtils.convert(deviceSN.getBytes()));

				if (listOfFiles.length == 0) {
					continue;
				}
				String line;

				for (int l = 0; l < listOfFiles.length; l++) {

					index = new File(listOfFiles[l].getAbsolutePath());

					if (index.exists() && !index.getName().startsWith(c_BACKUP)) {
						ActiveCollectionEntity entity = new ActiveCollectionEntity();
						reader = new UTFFileReader(index);
						while ((line = reader.readLine()) != null) {
							if (line.length() < 1) {
								continue;
							}
							entity.initEntity(line);
							// The removed flag keeps it.remove() to one call per device, because
							// calling Iterator.remove() a second time for the same element throws
							// IllegalStateException.
							if (!removed && profileID == entity.get_profileID() && reasons.contains(entity.get_reason()) && entity.isPaused() == inPauseMode) {
								it.remove();
								removed = true;
							}
						}

						Logger.WARNING("no CPID: " + String.valueOf(profileID) + " were found for device " + "Unique ID" + ": "
								+ deviceSN);
						reader.close();
						reader = null;
					}
				}
			}

		} catch (IOException ioe) {
			Logger.ERROR("error occured when _isRunning for profile ID: " + profileID, ioe);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				Logger.ERROR("Failed to close file reader: " + index, ioe);
			}
		}

	}

	/**
	 * File counterpart of the single-device isRunning. It removes from profileIDs every profile ID
	 * that a non-backup file shows with one of the reasons and the wanted pause state.
	 */
	private void _isRunning(String deviceSN, Collection<Integer> profileIDs, Vector reasons, boolean inPauseMode) {

		UTFFileReader reader = null;

		File index = null;
		try {

			HandleFiles.createDir(_path + File.separator + HexUtils.convert(deviceSN.getBytes()));

			File[] listOfFiles = HandleFiles.getFileList(_path + File.separator + HexUtils.convert(deviceSN.getBytes()));

			if (listOfFiles == null) {
				return;
			}

			String line;

			// Stops reading files as soon as every profile ID has been found.
			for (int l = 0; l < listOfFiles.length && !profileIDs.isEmpty(); l++) {

				index = new File(listOfFiles[l].getAbsolutePath());

				// missing and backup files are skipped
				if (!index.exists() || index.getName().startsWith(c_BACKUP)) {
					continue;
				}

				ActiveCollectionEntity entity = new ActiveCollectionEntity();
				reader = new UTFFileReader(index);
				while ((line = reader.readLine()) != null) {
					if (line.length() < 1) {
						continue;
					}
					entity.initEntity(line);
					if (profileIDs.contains(entity.get_profileID()) && reasons.contains(entity.get_reason()) && entity.isPaused() == inPauseMode) {
						// profileIDs is typed Collection, so the int is boxed and remove(Object)
						// drops that value, even when the collection is a List.
						profileIDs.remove(entity.get_profileID());
					}
				}

				reader.close();
				reader = null;
			}

		} catch (IOException ioe) {
			Logger.ERROR("IOError occured when checking _isRunning for device : " + deviceSN, ioe);
		} catch (Exception te) {
			Logger.ERROR("Error occured when checking _isRunning for device : " + deviceSN, te);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				Logger.ERROR("Failed to close file reader: " + index, ioe);
			}
		}

	}

	/**
	 * Removes the given request IDs from the files of the device (except for the backup files).
	 */
	private void _removeActiveCollection(Vector list, String deviceSN) {

		if (list == null || list.isEmpty()) {
			return;
		}

		UTFFileReader reader = null;
		UTFFileWriter writer = null;
		boolean isEmpty = true;

		File index = null;
		File tmp = null;
		try {
			ActiveCollectionEntity entity = new ActiveCollectionEntity();
			File[] listOfFiles = HandleFiles.getFileList(_path + HexUtils.convert(deviceSN.getBytes()));

			if (listOfFiles == null || listOfFiles.length == 0) {
				return;
			}

			// Files are processed until every ID has matched. Each non-backup file is copied line
			// by line to a temp file in the site temp directory, leaving out the lines whose
			// request ID is in the list; e.g. a file holding requests 10 and 11 with list [10]
			// becomes a file with only the 11 line, and the list empties so later files are left
			// alone.
			for (int k = 0; k < listOfFiles.length && !list.isEmpty(); k++) {

				boolean processed = false;

				try {
					index = new File(listOfFiles[k].getAbsolutePath());
					if (index.exists() && !index.getName().startsWith(c_BACKUP)) {

						String line;

						reader = new UTFFileReader(index);
						tmp = File.createTempFile(String.valueOf(System.currentTimeMillis()), "tmp", new File(SiteManagerFactory
								.getSiteManager().getSitePath()
								+ IManagementConsts.c_TEMP_PATH));
						writer = new UTFFileWriter(tmp, true);

						while ((line = reader.readLine()) != null) {
							if (line.length() < 1) {
								continue;
							}

							entity.initEntity(line);

							// Each match removes its ID from the list, so a second line with the
							// same request ID is kept. Blank lines were skipped above and are not
							// copied either.
							if (!list.remove(Long.valueOf(String.valueOf(entity.get_requestID())))) {
								writer.write(line);
								writer.newLine();
								// Any copied line means the temp file replaces the original; if
								// nothing is copied, the original is deleted and not replaced.
								isEmpty = false;
							} else {

								// while a backup is running, remember the profile to deactivate
								if (isWorking()) {
									addToListOfDea(deviceSN, String.valueOf(entity.get_profileID()));
								}

							}
						}
						processed = true;
					}
				} catch (IOException ioe) {
					Logger.ERROR("IOError occured when trying to remove requests for device : " + deviceSN + ". from file "
							+ index.getAbsolutePath(), ioe);
					// On an IOException the file is not replaced and the next file is tried.
					processed = false;
					isEmpty = true;
				} finally {
					try {
						if (reader != null) {
							reader.close();
						}
					} catch (IOException ioe) {
						Logger.ERROR("Fail close reader of file " + index.getAbsolutePath());
					}

					try {
						if (writer != null) {
							writer.flush();
							writer.close();
						}
					} catch (Exception te) {
						Logger.ERROR("Fail flush\\close writer of file " + tmp.getAbsolutePath(), te);
					}
				}

				// missing and backup files are left as they are
				if (!processed) {
					continue;
				}

				String fileName = index.getAbsolutePath();
				// The original is deleted before the rename so that the temp file can take its
				// name.
				if (!index.delete()) {
					Logger.ERROR("fail to delete file " + fileName);
				}
				if (!isEmpty) // there are lines left
				{
					// Reset for the next file.
					isEmpty = true;
					if (!tmp.renameTo(new File(fileName))) {
						Logger.ERROR("fail to rename Active Collection file " + tmp.getAbsolutePath() + " to: " + fileName);
					}
				} else {
					tmp.delete();
				}
			}

		} catch (Exception te) {
			Logger.ERROR("Error occured when trying to remove requests for device : " + deviceSN, te);
		}

		// removes the directory in case there are no active collections
		try {
			// IDs left in the list were found neither in the cache nor in any file.
			if (!list.isEmpty()) {
				Logger.ERROR("The following requests has not been deleted for device " + deviceSN + " :\r\n" + list.toString());
			}

			File[] logFiles = HandleFiles.getFileList(_path + File.separator + HexUtils.convert(deviceSN.getBytes()));
			// The device directory is removed once no files remain in it.
			if (logFiles.length == 0) {
				HandleFiles.deleteDir(_path + File.separator + HexUtils.convert(deviceSN.getBytes()));
			}
		} catch (Exception te) {
			Logger.ERROR("Error remove active collections for device : " + deviceSN, te);
		}
	}

	public boolean isWorking() {
		return _isWorking;
	}

	/**
	 * Set around a backup; while true, removals record the profile IDs they remove for checkIfDea.
	 */
	public void setWorking(boolean value) {
		_isWorking = value;
	}

	/**
	 * Writes every cached device to disk and empties the cache; nothing happens when the cache is
	 * already empty.
	 */
	public void flush() {
		if (_cache.size() > 0) {
			_flushActiveCollection();
		}
	}

	/**
	 * Writes one device and drops it from the cache; a device that is not cached is ignored.
	 */
	public void flushDevice(String deviceSN) {
		if (_cache.get(deviceSN) != null) {
			_flushDevice(deviceSN, true);
		}
	}

	/*
	 * removes from deviceIDs every device that runs the given profile
	 */
	protected void isRunning(int profileID, Vector deviceIDs, Vector reasons, boolean inPauseMode) {
		// Each device is checked in the cache under its own lock; the devices left are checked in
		// the files after every lock has been released.
		Iterator it = deviceIDs.iterator();

		while (it.hasNext()) {
			String deviceSN = it.next().toString();

			Lock lock = null;

			try {
				CollectionType listOfTypes = _cache.get(deviceSN);

				lock = (Lock) _locks.getElement(deviceSN, new Lock());

				lock.lock();

				if (listOfTypes != null) {

					for (int k = 1; k <= listOfTypes.getLength(); k++) {

						EntityList entities = listOfTypes.getListOfEntities(k);

						if (entities == null) {
							continue;
						}

						for (int i = 0; i < entities.getLength(); i++) {
							ActiveCollectionEntity entity = entities.getEntity(i);
							// A match needs the same profile ID, a reason contained in reasons and
							// the same pause state as inPauseMode.
							if (entity != null && profileID == entity.get_profileID() && reasons.contains(entity.get_reason())
									&& entity.isPaused() == inPauseMode) {
								it.remove();
							}
						}
					}
				}
			} catch (Exception te) {
				Logger.ERROR("Fail Get data regarding running profile for device: " + deviceSN + ". Profile ID= " + profileID);
			} finally {
				// PERFORM UNLOCK
				lock.unlock();
				_locks.deleteAndCancelLock(deviceSN);
			}
		}
		// Only the devices not matched in the cache are looked up in the files.
		if (deviceIDs.size() > 0) {
			_isRunning(profileID, deviceIDs, reasons, inPauseMode);
		}
	}

	/*
	 * removes from profileIDs every profile that runs on the device
	 */
	protected void isRunning(String deviceSN, Collection<Integer> profileIDs, Vector reasons, boolean inPauseMode) {

		Lock lock = null;
		try {
			// Unlike the device-list variant, this one runs the file check below while the device
			// lock is still held.
			CollectionType listOfTypes = _cache.get(deviceSN);

			lock = (Lock) _locks.getElement(deviceSN, new Lock());

			lock.lock();

			if (listOfTypes != null && listOfTypes.getLength() != 0) {
				for (int k = 1; k <= listOfTypes.getLength(); k++) {

					// Stops scanning slots once every profile ID has been found.
					if (profileIDs.isEmpty()) {
						break;
					}

					EntityList entities = listOfTypes.getListOfEntities(k);

					if (entities == null) {
						continue;
					}

					for (int i = 0; i < entities.getLength(); i++) {
						ActiveCollectionEntity entity = entities.getEntity(i);
						if (profileIDs.contains(entity.get_profileID()) && reasons.contains(entity.get_reason())
								&& entity.isPaused() == inPauseMode) {
							// Boxed int, so the Collection.remove(Object) overload drops the value
							// and does not remove by index.
							profileIDs.remove(entity.get_profileID());
						}
					}
				}
			}

			if (profileIDs.size() > 0) {
				_isRunning(deviceSN, profileIDs, reasons, inPauseMode);

			}
		} catch (Exception te) {
			Logger.ERROR("Fail Get data regarding running profile for device: " + deviceSN);
		} finally {
			// PERFORM UNLOCK
			lock.unlock();
			_locks.deleteAndCancelLock(deviceSN);
		}
	}

	/**
	 * Builds an ActiveList document with one DeviceSN element for each device that runs an
	 * unpaused profile; returns null if building fails.
	 */
	public StringBuffer toActiveDevicesXML() {
		try {

			XMLBuilder builder = new XMLBuilder();
			builder.createDoc(c_ACTIVE_LIST, null);

			// A null PLID matches every PL, so every running device is listed.
			Vector activeDevices = getRunningDevice(null);

			for (int i = 0; i < activeDevices.size(); i++) {
				builder.addElement(c_DEVICE_SN, (String) activeDevices.get(i));
			}

			builder.closeDoc();

			return builder.toStringBuffer();

		} catch (Exception ex) {
			Logger.ERROR("error to create active devices list ", ex);
		}
		return null;
	}

	public Vector getRunningDevice() {
		return getRunningDevice(null);
	}

	/**
	 * CPID is compared as a string, in the decimal form stored by addToListOfDea; a device with
	 * nothing recorded returns false.
	 */
	public boolean checkIfDea(String deviceSN, String CPID) {
		Vector<String> list = _listOfdeactivate.get(deviceSN);

		if (list == null) {
			return false;
		}

		return list.contains(CPID);

	}

	/**
	 * Duplicates are allowed; the put is needed when the list has just been created.
	 */
	private void addToListOfDea(String deviceSN, String CPID) {
		Vector<String> list = _listOfdeactivate.get(deviceSN);
		if (list == null) {
			list = new Vector<String>(1);
		}
		list.add(CPID);
		_listOfdeactivate.put(deviceSN, list);
	}

	/**
	 * Maps device serial numbers to their paused entities. Unlike the running-device scans, every
	 * entity in every cached slot is checked, and each cached device gets an entry even when none
	 * of its entities is paused; results from the files are then merged in.
	 */
	protected HashMap<String, Vector<ActiveCollectionEntity>> getPausedProfileState() {
		HashMap<String, Vector<ActiveCollectionEntity>> pausedProfiles = new HashMap<String, Vector<ActiveCollectionEntity>>(10);
		if (_cache.size() > 0) {
			synchronized (_cache) {
				Set<String> set = _cache.keySet();
				Iterator<String> it = set.iterator();

				while (it.hasNext()) {
					Vector<ActiveCollectionEntity> pausedEntitiesForDevice = new Vector<ActiveCollectionEntity>();
					String deviceSN = it.next();
					CollectionType listOfType = _cache.get(deviceSN);

					for (int i = 1; i <= listOfType.getLength(); i++) {

						EntityList entities = listOfType.getListOfEntities(i);

						if (entities != null && entities.getLength() != 0) {

							for (int j = 0; j < entities.getLength(); j++) {
								ActiveCollectionEntity entity = entities.getEntity(j);

								if (entity.isPaused()) {
									pausedEntitiesForDevice.add(entity);
								}
							}
						}
					}
					pausedProfiles.put(deviceSN, pausedEntitiesForDevice);
				}
			}
		}

		_getPausedProfileState(pausedProfiles);
		return pausedProfiles;
	}

	/**
	 * For each device directory, collects the paused entities from its non-backup files and
	 * appends them to that device's existing entry, or adds a new entry. The key is the device ID
	 * of the last paused entity read, so a directory with no paused entities adds nothing.
	 */
	private void _getPausedProfileState(HashMap<String, Vector<ActiveCollectionEntity>> pausedProfiles) {
		UTFFileReader reader = null;

		File index = null;

		try {

			File[] listOfDevices = HandleFiles.getFileList(_path);

			if (listOfDevices.length == 0) {
				return;
			}

			for (int i = 0; i < listOfDevices.length; i++) {

				File[] listOfFiles = HandleFiles.getFileList(listOfDevices[i].getAbsolutePath());

				if (listOfFiles.length == 0) {
					continue;
				}
				String line;
				String deviceSN = "";

				Vector<ActiveCollectionEntity> pausedEntitiesForDevice = new Vector<ActiveCollectionEntity>();
				for (int l = 0; l < listOfFiles.length; l++) {
					index = new File(listOfFiles[l].getAbsolutePath());

					if (index.exists() && !index.getName().startsWith(c_BACKUP)) {

						reader = new UTFFileReader(index);
						while ((line = reader.readLine()) != null) {
							if (line.length() < 1) {
								continue;
							}
							// A new entity for each line, because each paused one is stored;
							// reusing a single object would make every stored entry the same
							// object.
							ActiveCollectionEntity entity = new ActiveCollectionEntity();
							entity.initEntity(line);
							if (entity.isPaused()) {
								pausedEntitiesForDevice.add(entity);
								deviceSN = entity.get_deviceID();
							}
						}
						reader.close();
						reader = null;
					}
				}
				if (pausedEntitiesForDevice.size() > 0) {
					Vector<ActiveCollectionEntity> pausedEntities = pausedProfiles.get(deviceSN);
					if (pausedEntities != null) {
						pausedEntities.addAll(pausedEntitiesForDevice);
					} else {
						pausedProfiles.put(deviceSN, pausedEntitiesForDevice);
					}
				}
			}
		} catch (IOException ioe) {
			Logger.ERROR("error occured when _getPausedProfileState", ioe);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				Logger.ERROR("Failed to close file reader: " + index, ioe);
			}
		}
	}

	/**
	 * requestPerDevice maps serial numbers to vectors of Long request IDs; each device is paused
	 * on its own, under its own lock.
	 */
	protected void pauseActiveCollection(HashMap requestPerDevice) {

		Set devices = requestPerDevice.keySet();
		Iterator iter = devices.iterator();
		while (iter.hasNext()) {
			String deviceSN = (String) iter.next();
			pauseActiveCollection((Vector) requestPerDevice.get(deviceSN), deviceSN);
		}

	}

	/**
	 * Marks the matching cached entities as paused in place, then rewrites the files for the IDs
	 * that were not cached, all under the device lock. Unlike removal, the log is written even
	 * when the device has no cache entry, and the working flag is not consulted.
	 */
	private void pauseActiveCollection(Vector requestIdsPerDevice, String deviceSN) {

		Lock lock = null;

		try {
			boolean found = false;
			StringBuffer log = new StringBuffer();
			CollectionType listOfType = _cache.get(deviceSN);

			lock = (Lock) _locks.getElement(deviceSN, new Lock());

			lock.lock();

			// pause the requests in the cache.
			Vector localRequestIdsPerDevice = (Vector) requestIdsPerDevice.clone();
			Vector tmpRequestIdsPerDevice = (Vector) localRequestIdsPerDevice.clone();

			if (listOfType != null) {
				for (int j = 0; j < localRequestIdsPerDevice.size(); j++) {
					found = false;
					long reqID = ((Long) localRequestIdsPerDevice.get(j)).longValue();
					log.append("trying to pause request ID: " + String.valueOf(reqID)
							+ "the following requestID are check in the cache before remove: ");
					for (int k = 1; k <= listOfType.getLength(); k++) {
						if (found) {
							break;
						}

						EntityList entities = listOfType.getListOfEntities(k);

						if (entities == null) {
							continue;
						}

						for (int i = 0; i < entities.getLength(); i++) {

							ActiveCollectionEntity entity = entities.getEntity(i);

							log.append(String.valueOf(entity.get_requestID()) + "; ");

							if (entity.get_requestID() == reqID) // the request is running

							{
								entity.setPaused(true);

								log.append("The request ID:" + String.valueOf(reqID) + " has paused. \n");

								// Long.valueOf selects remove(Object), so the ID is removed by
								// value.
								tmpRequestIdsPerDevice.remove(Long.valueOf(reqID));

								found = true;
								break;
							}

						}

					}

				}
			}
			Logger.LOG(log.toString());

			localRequestIdsPerDevice = new Vector(tmpRequestIdsPerDevice);

			// the requests not found in the cache are paused in the files
			if (tmpRequestIdsPerDevice.size() > 0) {
				_pauseActiveCollection(localRequestIdsPerDevice, deviceSN);
			}

		} catch (Exception e) {
			Logger.WARNING("Error in pause Active Collection. Message: " + e.getMessage(), e);
		} finally {
			lock.unlock();
			_locks.deleteAndCancelLock(deviceSN);
		}

	}

	/**
	 * Rewrites each non-backup file, keeping every line but replacing the lines whose request ID
	 * is in the list with the entity's XML after it is set paused; e.g. list [7] turns only the
	 * line for request 7 into its paused form.
	 */
	private void _pauseActiveCollection(Vector list, String deviceSN) {

		if (list == null || list.isEmpty()) {
			return;
		}

		UTFFileReader reader = null;
		UTFFileWriter writer = null;
		boolean isEmpty = true;

		File index = null;
		File tmp = null;
		try {
			ActiveCollectionEntity entity = new ActiveCollectionEntity();

			File[] listOfFiles = HandleFiles.getFileList(_path + HexUtils.convert(deviceSN.getBytes()));
			if (listOfFiles == null || listOfFiles.length == 0) {
				return;
			}

			for (int k = 0; k < listOfFiles.length && !list.isEmpty(); k++) {

				boolean processed = false;

				try {
					index = new File(listOfFiles[k].getAbsolutePath());
					if (index.exists() && !index.getName().startsWith(c_BACKUP)) {

						String line;

						reader = new UTFFileReader(index);
						tmp = File.createTempFile(String.valueOf(System.currentTimeMillis()), "tmp", new File(SiteManagerFactory
								.getSiteManager().getSitePath()
								+ IManagementConsts.c_TEMP_PATH));
						writer = new UTFFileWriter(tmp, true);

						while ((line = reader.readLine()) != null) {
							if (line.length() < 1) {
								continue;
							}

							entity.initEntity(line);

							// new Long selects remove(Object); each ID is removed at its first
							// match, so a later line with the same request ID is copied unchanged.
							if (list.remove(new Long(entity.get_requestID()))) {
								entity.setPaused(true);
								line = entity.toXML().toString();
							}
							writer.write(line);
							writer.newLine();
							// Every non-blank line is copied, so any line read means the temp file
							// replaces the original.
							isEmpty = false;

						}
						processed = true;
					}
				} catch (IOException ioe) {
					Logger.ERROR("IOError occured when trying to pause requests for device : " + deviceSN + ". from file "
							+ index.getAbsolutePath(), ioe);
					processed = false;
					isEmpty = true;
				} finally {
					try {
						if (reader != null) {
							reader.close();
						}
					} catch (IOException ioe) {
						Logger.ERROR("Fail close reader of file " + index.getAbsolutePath());
					}

					try {
						if (writer != null) {
							writer.flush();
							writer.close();
						}
					} catch (Exception te) {
						Logger.ERROR("Fail flush\\close writer of file " + tmp.getAbsolutePath(), te);
					}
				}

				// missing and backup files are left as they are
				if (!processed) {
					continue;
				}

				String fileName = index.getAbsolutePath();
				// The original is deleted before the rename so that the temp file can take its
				// name.
				if (!index.delete()) {
					Logger.ERROR("fail to delete file " + fileName);
				}
				if (!isEmpty) // there are lines left
				{
					isEmpty = true;
					if (!tmp.renameTo(new File(fileName))) {
						Logger.ERROR("fail to rename Active Collection file " + tmp.getAbsolutePath() + " to: " + fileName);
					}
				} else {
					tmp.delete();
				}
			}

		} catch (Exception te) {
			Logger.ERROR("Error occured when trying to remove requests for device : " + deviceSN, te);
		}

		// removes the directory in case there are no active collections
		try {
			if (!list.isEmpty()) {
				Logger.ERROR("The following requests has not been paused for device " + deviceSN + " :\r\n" + list.toString());
			}

			// The device directory is removed only when no files remain in it.
			File[] logFiles = HandleFiles.getFileList(_path + File.separator + HexUtils.convert(deviceSN.getBytes()));
			if (logFiles.length == 0) {
				HandleFiles.deleteDir(_path + File.separator + HexUtils.convert(deviceSN.getBytes()));
			}
		} catch (Exception te) {
			Logger.ERROR("Error remove active collections for device : " + deviceSN, te);
		}

	}

	/**
	 * Deletes the DB root directory; the log line is written only when deleteDir reports success.
	 */
	public void removeDatabase() {
		if (HandleFiles.deleteDir(_path)) {
			Logger.LOG("The active DB has removed.");
		}

	}

	/**
	 * Root path ending in the separator, or null if the constructor could not resolve the site
	 * data path.
	 */
	public String getPath() {
		return _path;
	}

}
