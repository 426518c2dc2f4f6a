/*
 * Stores the last collected values of each device's objects on disk, one directory per device
 * serial number under the product line's Last_Values path, each holding an index file that maps
 * object ids to the first instance of a linked chain in a data file. getAndSave and
 * getAndSaveEvents lock the device, find the matching instance by walking the chain from a cached
 * or indexed position, then rewrite it in place or append and link a new one. Events are held in
 * the per-connection cache and written later by finishEvent. Callers take a cache id from
 * openDBConnection and release it with closeDBConnection. buildDB blocks device operations through
 * _plLock and the _lockRef counter, moves each device's files aside and copies back only objects
 * still present in a freshly built template index.
 */
package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.LockTable;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IManagementConsts;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.logger.Logger;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * LastValueDB is responsible for creating and managing last values DB.
 * It is capable to create new directories, save an instance of an object,and
 * access the DB.
 */
public class LastValueDB {
	private static final String   c_LVDB_DIR     = "Last_Values" + File.separator;
	/**
	 * Holds the template index.nnd built from the import's object table; new device index files
	 * start as copies of it.
	 */
	private static final String   c_TEMPLATE_DIR = "TEMPLATES" + File.separator;

	private static final String   c_INDEX_FILE     = "index.nnd";
	private static final String   c_TMP_INDEX_FILE = "index.tmp";
	/**
	 * Appended to the device path as text, so the live data file is named "1" and the copy moved
	 * aside during import is named "0".
	 */
	private static final short    c_DATA_FILE      = 1;
	private static final short    c_TMP_DATA_FILE  = 0;
	/**
	 * With a limit of 3, handleIOFailure counts three failures for a device and deletes its
	 * directory on the fourth.
	 */
	private static final short    c_MAX_IO_FAILURES = 3;

    private static final int      c_CACHE_SIZE     = 31;
	private static final int      c_DEVICE_NUM     = 31;

	private static final int       c_SUCCESS  = 0;
	private static final int       c_FAILURE  = -1;

	/**
	 * Returned by updateDeviceData when a device's files can't be moved aside or rewritten;
	 * buildDB then deletes that device directory.
	 */
	private static final int		  c_ACCESS_DENIED_IMPORT = 820;

	private String        		 _path;
    private DBCache       		 _cache;
    private LockTable     		 _locks;
	private Lock		  		 _plLock;
	/**
	 * Number of device operations between lock and unLock; lockImport waits until it falls back to
	 * zero.
	 */
	private short		  		 _lockRef;
	private long					 _impStamp;
	/**
	 * Source of cache ids handed out by openDBConnection.
	 */
	private long				  _counter;
	/**
	 * True while an import holds _plLock; lock then makes new device operations queue on _plLock,
	 * and isInstantExists skips its full-chain retry.
	 */
	private boolean 			  _import;
	/**
	 * Open data files and index files, each keyed by serial number, so closing goes by the same
	 * key used to open.
	 */
	private FileTable 			  _fileTable;
	private FileTable 			  _indexTable;
	/**
	 * Per-device I/O failure counts, keyed by HexUtils.convert of the serial number's bytes.
	 */
	private Hashtable			  _excpCount;
	/**
	 * When set, import timings collect in _buf and setData writes them out at the end of buildDB.
	 */
	private boolean 				  _debug;
	private SmartString 		  _buf;

    /**
     * The DB root is the product line's path plus Last_Values/, and each device directory is built
     * from it by getDevPath.
     */
    public LastValueDB(String i_plid) {
    	super();

    	_path        = null;
        _cache       = null;
        _locks       = new LockTable();
    	_plLock 	 = new Lock();
    	_lockRef 	 = 0;
		_impStamp    = 0;
		_counter	 = 0;
		_import 	 = false;
		_fileTable	 = new FileTable(c_DEVICE_NUM);
		_indexTable	 = new FileTable(c_DEVICE_NUM);
		_excpCount	 = new Hashtable(c_DEVICE_NUM);
		_debug		 = false;
		_buf		 = new SmartString();

        ProductLinesDB plDB = ProductLinesDBFactory.createProductLinesDB();
   		_path     = plDB.getPLPath(i_plid) + c_LVDB_DIR;
        _cache    = new DBCache(c_CACHE_SIZE);

        Logger.LOG("Last Values DB was created for Product Line ID=" +
        		    i_plid + '.');
    }

    /**
     * Dropping the entry discards any event instance cached under this id that finishEvent did not
     * write.
     */
    public final void closeDBConnection(long i_cacheID) {
    	_cache.remove(i_cacheID);
    }

    /**
     * Synchronized, so each caller gets a distinct id: the current counter value is returned and
     * then incremented, giving 0, 1, 2 and so on.
     */
    public final synchronized long openDBConnection() {
    	try {
    		return _counter++;
    	}
    	catch (Exception ex) {
    		_counter = 0;
    		Logger.WARNING("counter was initialized (last value=" +
    				       --_counter + ").", ex);
    	}

    	return _counter;
    }

	/**
	 * Returns true only when handleEvents reports c_SUCCESS; a null instance or index, a failed
	 * device lock, or an event older than the cached session time gives false.
	 */
	public final boolean getAndSaveEvents(long i_cacheID, LVInstance i_lvInst) {
		int retCode = -1;
		boolean bSave = false;
		Lock snLock = null;
		String sn = null;
		String plid = null;

		if (null == i_lvInst || null == i_lvInst.get_dbIndex()) {
			return false;
		}

		try {
			sn = i_lvInst.get_dbIndex().get_sn();
			plid = i_lvInst.get_dbIndex().get_plid();
			snLock = lock(sn, plid);

			if (null == snLock) {
				return false;
			}
	        // Marking the instance as an event lets isInstantExists treat a missing index entry as
	        // a first instance rather than rejecting it.
	        i_lvInst.set_bEvent(true);

    		retCode = handleEvents(i_cacheID, i_lvInst);
			bSave = c_SUCCESS == retCode;
		} catch(Exception e) {
			/* I/O failure */
			retCode = ILVConstants.IO_EXCEPTION;
		} finally {
			// Only an I/O failure triggers handleIOFailure, and it runs while the device lock is
			// still held.
			if (retCode == ILVConstants.IO_EXCEPTION) {
				handleIOFailure(i_cacheID, i_lvInst);
			}

			unLock(plid, sn, snLock);
		}

		return bSave;
	}


    /**
     * Opens the device index, looks up the object id, caches the entry under the cache id and
     * returns its first-instance pointer; a missing object gives null.
     */
    private LVPointer  getDataFromIndexFile(long i_cacheID,
    										DBIndex i_index)
    																throws IOException {
    	LVPointer firstPos = null;
    	IndexFile indFile = null;

    	try {
			indFile = openIndexFile(i_index.get_sn());
	    	LVIndexFileEntity ife = indFile.findObject(i_index.get_objID());

	    	if (null != ife) {
		    	_cache.add(i_cacheID, ife);
	    		firstPos = ife.get_firstInst();
	    	}

		} finally {
			closeIndexFile(i_index.get_sn());
		}

		return firstPos;
    }

    /**
     * Returns the code from readAndWrite: c_SUCCESS, c_FAILURE, -3 when the object is not in the
     * index, or ILVConstants.IO_EXCEPTION.
     */
    public final int getAndSave(long i_cacheID, LVInstance i_lvInst) {
		Lock snLock = null;
		int retCode = c_FAILURE;
		String sn = null;
		String plid = null;

		if (null == i_lvInst || null == i_lvInst.get_dbIndex()) {
			return c_FAILURE;
		}

		try {
			sn = i_lvInst.get_dbIndex().get_sn();
			plid = i_lvInst.get_dbIndex().get_plid();
			snLock = lock(sn, plid);

			if (null == snLock) {
				return c_FAILURE;
			}

    		retCode = readAndWrite(i_cacheID, i_lvInst);
		} catch(Exception e) {
			// Returning from the catch still runs the finally block, so the device and
			// product-line counts are released.
			return ILVConstants.IO_EXCEPTION;
		} finally {
			if (retCode == ILVConstants.IO_EXCEPTION) {
				handleIOFailure(i_cacheID, i_lvInst);
			}

			unLock(plid, sn, snLock);
		}

    	return retCode;
    }

	/**
	 * Runs the import: takes the import lock, rebuilds the template index from objTable and then
	 * rebuilds each device directory under _path against that template.
	 */
	public final void buildDB(String plid, Hashtable objTable) throws IOException {

		int retCode = -1;

		try {
			Logger.SYSTEM("Importing of LV DB for PL ID="+plid);

			lockImport(plid);

			// A null table returns at once, but the finally block still clears the cache and
			// releases the import lock.
			if (null == objTable) {
				return;
			}

			/* build template index file */
			_impStamp = System.currentTimeMillis();

			// An IOException here ends the import before any device is touched.
			buildTemplateIndex(objTable);

    		if (_debug) {
	    		_buf.append("Build Template:\t" + (System.currentTimeMillis() -
	    				                                      _impStamp) + '\t');
    		}

    		File [ ] fileList = HandleFiles.getFileList(_path);

    		if (null == fileList) {
    			return;
    		}

			for (int index = 0, length = fileList.length; index < length; index++) {
				if ((null == fileList[index]) ||
					(!fileList[index].isDirectory())) {
					continue;
				}

				String devDir = fileList[index].getName();

				// A directory whose name is a prefix of the template directory string, such as
				// TEMPLATES, is skipped; every other directory is taken as a device.
				if (!c_TEMPLATE_DIR.startsWith(devDir)) {
					String fullPath = new StringBuilder(fileList[index].getPath()).
										append(File.separatorChar).toString();
					// Directory names are HexUtils.convert of the serial number's bytes, so
					// converting back yields the serial number getDevPath expects.
					String sn 		= new String(HexUtils.convert(devDir));

					retCode = updateDeviceData(fullPath, plid, sn);

					// A device that can't be rebuilt is deleted; if that deletion also fails the
					// whole import stops with an IOException.
					if (c_ACCESS_DENIED_IMPORT == retCode) {
						Logger.ERROR(String.valueOf(retCode), new Object[0]);

			    		if (!HandleFiles.deleteDir(fullPath)) {
			    			throw new IOException(new StringBuilder().
            				append("Failed to build LV DB for device: ").
            				append(sn).append("Access denied.").toString());
			    		}
					}
				}
			}

		    Logger.SYSTEM("Import of LV DB for PL ID=" + plid +
		    		      " succeeded.");
		} finally {
			// Cached positions point into files the import rewrote, so all connections' caches are
			// dropped.
			_cache.clear();

    		if (_debug) {
	    		_buf.append("Total Imp:\t" + (System.currentTimeMillis() -
	    				                                      _impStamp) + '\n');

	    		setData();
    		}

    		unLockImport(plid);
    	}
	}


    /**
     * Creates the device directory and copies the template index into it only when the directory
     * is missing; an existing directory returns false.
     */
    private boolean createDir(DBIndex dbInd) {
	    boolean bRet = false;
	    File dir  = null;

	    String sn = dbInd.get_sn();

	    try {
	    	String path  =  getDevPath(sn);
			dir = new File(path);

			if (!dir.isDirectory()) {
				if (dir.mkdir()) {
	    			bRet = copyTemplateIndex(new StringBuilder(path).
			    			append(c_INDEX_FILE).toString());
				} else {
					Logger.ERROR("Failed to create new directory for device " +
							     "Unique ID=" + sn + '.');
				}
			}
	    } catch (Exception ex) {
            Logger.ERROR("failed to create index file", ex);
            return false;
      	}

		dir = null;

		return bRet;
	}

 	/**
 	 * Closes through _fileTable by serial number, so every instance of the same device shares one
 	 * close.
 	 */
 	private void closeFile(LVInstance i_lvInst) {
 		if (null != i_lvInst) {
 			DBIndex dbIndex = i_lvInst.get_dbIndex();
 			String sn = dbIndex.get_sn();

 			_fileTable.close(sn);
 		}
 	}


    /**
     * Ensures the device directory and index exist, then attaches the live data file "1" from
     * _fileTable, shared by all instances of that serial number.
     */
    private void openFile(LVInstance i_lvInst) throws IOException {
    	DBIndex dbIndex = i_lvInst.get_dbIndex();
    	String sn = dbIndex.get_sn();
		String path = new StringBuilder(getDevPath(sn)).append(c_DATA_FILE).toString();

		createDir(dbIndex);

		i_lvInst.set_file(_fileTable.getFile(sn, path));
    }

	/**
	 * Appends i_lvInst at the end of the data file and links it into the object's chain, either
	 * from the index entry when isFirst or from i_prevInst's next pointer.
	 */
	private int addNewInstance(long i_cacheID,
							   LVInstance i_lvInst,
							   LVInstance i_prevInst,
							   boolean isFirst) {
		int retCode = c_FAILURE;
		IndexFile indFile = null;
		DBIndex dbInd = i_lvInst.get_dbIndex();

		try {
			i_lvInst.setFilePositionToEnd(getDevPath(dbInd.get_sn()), c_DATA_FILE);

			indFile = openIndexFile(dbInd.get_sn());
	    	LVIndexFileEntity ife = indFile.findObject(dbInd.get_objID());

			// Fills in properties the instance lacks from the object's index entry before writing.
			i_lvInst.addMissingProps(ife);

			retCode = i_lvInst.write();

			if (ILVConstants.IO_EXCEPTION == retCode) {
				return retCode;
			}

			Logger.LOG("New Instance was added to LV DB " + dbInd.toString());

			// A first instance becomes the chain head in the index, and the refreshed entry is
			// cached with the instance.
			if (isFirst) {
				ife = indFile.updateObject(i_lvInst);

				_cache.add(i_cacheID, ife, i_lvInst);
			} else {
				// Links the previous chain member to the new record and moves the cached position
				// to it.
				i_prevInst.set_nextInst(i_lvInst.get_instPos());
				i_prevInst.writeNextPtr();

				_cache.update(i_cacheID, i_lvInst.get_instPos());
			}

		} catch (Throwable ex) {
			Logger.ERROR("Failed to add the new instance: " + dbInd.toString(), ex);

			retCode = ILVConstants.IO_EXCEPTION;
		} finally {
			// The index file is closed only when it was opened, since openIndexFile may throw
			// first.
			if(indFile != null)closeIndexFile(dbInd.get_sn());
		}

		return retCode;
	}

	private void closeIndexFile(String sn) {
		_indexTable.close(sn);
	}


 	private void closeOldFile(LVInstance i_lvInst) {
 		if (null != i_lvInst) {
 			i_lvInst.get_file().close();
 		}
 	}


 	private void closeOldIndexFile(IndexFile indFile) {
		if (null != indFile) {
 			indFile.close();
 		}
 	}

	private LVInstance createPrevInst(DBIndex curIndex) throws SiteException {
		/* creating prev index with fake object id value since it is irrelevant */
		DBIndex newIndex = new DBIndex(curIndex.get_plid(),
										   curIndex.get_sn(),
										   (byte)-1,
										   null);

		LVInstance prev = new LVInstance(newIndex);

		return prev;
	}

	/**
	 * Returns c_SUCCESS with positions copied into i_lvInst when found, c_FAILURE when the chain
	 * lacks it (append), -2 for a first instance or index mismatch, -3 for a non-event object
	 * missing from the index, or IO_EXCEPTION.
	 */
	private int isInstantExists(long i_cacheID,
					   LVInstance i_lvInst,
					   LVInstance i_prevInst) {
		int 	   retCode    = c_FAILURE;
		LVPointer  instPos    = null;
		boolean    bFirstIst  = false;

		try {
       		instPos = _cache.getInstPos(i_cacheID,
       										i_lvInst.get_dbIndex());

			// No usable cached position, so the object's index entry supplies the chain head and
			// is cached for later calls.
			if (null == instPos  || instPos.isNull()) {
				/* fetch data from index file and populate cache */
				instPos = getDataFromIndexFile(i_cacheID, i_lvInst.get_dbIndex());

				if (null == instPos  && !i_lvInst.is_bEvent()) {
					/* object was not found and it's not an event */
					retCode = -3;
				} else if (null != instPos && !instPos.isNull()) {
					/* object was found in index file. need to search */
					i_prevInst.set_instPos(instPos);
					retCode   	= findInstance(i_lvInst, i_prevInst);
				}
				else {
					/* 1st instance of object */
					bFirstIst = true;
				}
			}
			else {
				i_prevInst.set_instPos(instPos);
				retCode   = findInstance(i_lvInst, i_prevInst);

				// The cached position may be partway through the chain, so outside an import the
				// search is repeated from the cached first position.
				if (c_FAILURE == retCode && !_import) {
					retCode = searchAllTheObject(i_cacheID,
			   								     instPos,
			   								     i_lvInst,
			   								     i_prevInst);
				}


			}

       		// An index mismatch is treated like an empty chain, so the caller writes a new first
       		// instance.
       		if (bFirstIst ||
       			 ILVConstants.IND_MISMATCH == retCode) {

       			retCode = -2;
       		}

		} catch (Exception ex) {
			Logger.ERROR("Failed to find the object in the index file due " +
					     "to IO problems.", ex);

			retCode = ILVConstants.IO_EXCEPTION;
		}

		return retCode;
	}


	/**
	 * Opens the moved-aside data file "0" directly, not through _fileTable, creating the directory
	 * and file if missing.
	 */
	private void openOldFile(LVInstance i_lvInst) throws IOException {
    	DBIndex dbIndex = i_lvInst.get_dbIndex();
		String fullPath = new StringBuilder(getDevPath(dbIndex.get_sn())).
												   		append(c_TMP_DATA_FILE).
												   		toString();

		File f = new File(fullPath);

		if (!f.exists()) {
		    HandleFiles.createDir(f.getParent());
		    f.createNewFile();
		}

		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		LVFile file = new LVFile(raf, fullPath);

    	i_lvInst.set_file(file);
	}


   /**
	 * Deletes a certain device directory.
	 *
	 * @param i_plid      product line id
	 * @param i_sn        device unique id
	 */
	public final void deleteDevice(String i_plid, String i_sn) {

		// The lock is taken before the try so that the finally block can release it.
		Lock	 snLock = lock(i_sn, i_plid);

		try {
			if (null == snLock) {
    			return;
    		}

			String dirPath = getDevPath(i_sn);

			if (HandleFiles.isExists(dirPath)) {
		    	if (HandleFiles.deleteDir(dirPath)) {
		        	Logger.LOG("Last values DB on device Unique ID= " +
		        			   i_sn + " was successfully deleted.");
		        }
				else {
				    Logger.ERROR("Failed to delete the directory of device" +
				                 " Unique ID=" + i_sn);
				}
			}
		}
		catch(Exception ex) {
			Logger.ERROR("Failed to delete the directory of device Unique ID=" +
						 i_sn, ex);
		} finally {
			unLock(i_plid, i_sn, snLock);
		}
	}


	/**
	 * Walks the chain from i_curInst's position, reading each header; a match copies its position,
	 * next pointer and file into i_master.
	 */
	private int findInstance(LVInstance i_master, LVInstance i_curInst) {
		int 	retCode = -1;

		try {
			if (i_curInst.get_instPos().isNull()) {
				return c_FAILURE;
			}

			do {
				if (!i_curInst.readHeader()) {
					return ILVConstants.IO_EXCEPTION;
				}

				// c_SUCCESS means a match and c_FAILURE means keep walking; any other code, such
				// as an index mismatch, stops the walk and is returned.
				retCode = i_master.equalByIndexes(i_curInst);

				if (c_SUCCESS == retCode) {
					i_master.setAllPositions(i_curInst.get_instPos(),
							                 i_curInst.get_nextInst(),
							                 i_curInst.get_file());

					return c_SUCCESS;
				}

				if (c_FAILURE != retCode) {
					return retCode;
				}

				i_curInst.set_instPos(i_curInst.get_nextInst());
				retCode = -1;
			} while (!i_curInst.get_instPos().isNull());
		} catch (Exception ex) {
			Logger.ERROR("Failed to iterate on the data file to find the " +
					     "instance", ex);

			retCode = ILVConstants.IO_EXCEPTION;
		}

		return retCode;
	}

	/**
	 * Opens the data file for the new instance and a placeholder previous instance, classifies the
	 * object through isInstantExists, then appends, rewrites in place or skips.
	 */
	private int readAndWrite(long i_cacheID, LVInstance i_lvInst) {
		int retCode = c_SUCCESS;

		if (null == i_lvInst) {
			return c_FAILURE;
		}

		LVInstance prevInst = null;
		boolean bFirstIst		  = false;

		try {
			/* find the object in last session */
			prevInst = createPrevInst(i_lvInst.get_dbIndex());

			// Both instances are given the same device data file, since openFile keys it by serial
			// number.
			openFile(i_lvInst);
			openFile(prevInst);

			retCode = isInstantExists(i_cacheID, i_lvInst, prevInst);

			switch (retCode) {
				// retCode stays -3, which the finally block treats as a skip rather than an error.
				case -3:{
					/* object is not in the index file */

					Logger.WARNING("Object (Id: " + i_lvInst.get_dbIndex().
							       get_objID()+") was not saved because it is" +
							       " not in the index file.");

					break;
				}
				// No break: control falls into the c_FAILURE case with bFirstIst set, so a first
				// instance is appended and becomes the index head.
				case -2: {
					/* 1st instance of object */
					bFirstIst = true;
				}
				case c_FAILURE: {
					/* add a new instance of the object */

					retCode = addNewInstance(i_cacheID, i_lvInst, prevInst, bFirstIst);
					break;
				}
				// The instance already exists, so it is updated at its found position and the
				// cache moves there.
				case c_SUCCESS: {
					retCode = i_lvInst.readAndWrite();

					_cache.update(i_cacheID, i_lvInst.get_instPos());

					break;
				}
				// Codes such as IO_EXCEPTION end here and are reported as I/O failures.
				default: {
					retCode = ILVConstants.IO_EXCEPTION;
				}
			} /* end switch */

		} catch (Exception ex) {
			String err = new StringBuilder("for this instance: ").
								append(i_lvInst.get_dbIndex().toString()).toString();

			// prevInst is still null only when createPrevInst threw; otherwise the failure came
			// from opening a file or later.
			if (null == prevInst) {
				err = new StringBuilder("Failed to create previous instance ").
						append(err).toString();
			} else {
				err = new StringBuilder("Failed to open data file ").
				   			append(err).toString();
			}

			Logger.ERROR(err, ex);

			retCode = ILVConstants.IO_EXCEPTION;
		} finally {
			closeFile(i_lvInst);
			closeFile(prevInst);

			// Only outcomes other than success and the -3 skip are logged as lost data.
			if (c_SUCCESS != retCode &&
				-3 != retCode &&
				null != i_lvInst) {

				Logger.ERROR("Data for " +
						i_lvInst.get_dbIndex().toString() +" wasn't save.");
			}
		}

		return retCode;
	}

	/**
	 * Searches again from the cached first position unless that is the position already searched,
	 * in which case c_FAILURE stands.
	 */
	private int searchAllTheObject(long i_cacheID, LVPointer instPos,
			 LVInstance i_lvInst, LVInstance i_prevInst) {

		int	retCode	= c_FAILURE;

		LVPointer firstInstPos = _cache.getFirstInstPos(i_cacheID, i_lvInst
				.get_dbIndex());

		if (!firstInstPos.equals(instPos)) {
			i_prevInst.set_instPos(firstInstPos);
			retCode = findInstance(i_lvInst, i_prevInst);
		}

		return retCode;
	}

    /**
     * Returns the device's lock after counting the operation in _lockRef, or null when locking
     * throws.
     */
    private Lock lock(String i_sn, String i_plid) {
    	Lock snLock = null;
    	boolean bImport = false;

    	try {
	    	synchronized (this) {
	    		// The lookup and creation happen under the object monitor, so concurrent callers
	    		// for one serial number get the same Lock.
	    		snLock = (Lock)_locks.getIfExits(i_sn);

	    		if (null == snLock) {
	    			snLock = (Lock)_locks.getElement(i_sn, new Lock());
				}

				// During import the increment waits for _plLock, which the import holds until
				// unLockImport. The wait happens outside the monitor.
				if (_import) {
					bImport = true;
				} else {
		    			_lockRef++;
				}
	    	}

			if (bImport) {
				_plLock.lock();

				synchronized (this) {
					_lockRef++;
				}

				_plLock.unlock();
			}

			// The device lock is taken outside the monitor so a wait for one device doesn't block
			// the others.
			snLock.lock();

	  	} catch(Exception ex) {
			_locks.stopElementLock(i_sn);

			Logger.ERROR("Failed to lock device Unique ID=" + i_sn);

			return null;
		}

	    return snLock;
    }

	/**
	 * Synchronized so that unLockPL's change to _lockRef and its notify run under the monitor.
	 */
	private synchronized void unLock(String plid, String sn, Lock snLock) {
		if ((null != sn)	&& null != snLock) {
			snLock.unlock();
			_locks.stopElementLock(sn);
		}

        // Runs even when the device lock was never obtained, as long as a product-line id was
        // given.
        unLockPL(plid);
	}

	private void unLockPL(String i_plid) {
		if (null == i_plid) {
			return;
		}

		_lockRef--;

		// Wakes lockImport so it can check whether _lockRef has reached zero.
		if (_import) {
			synchronized (this) {
	        	notify();
			}
    	}
 	}

	/**
	 * Builds _path plus HexUtils.convert of the serial number's bytes plus a separator, the layout
	 * buildDB converts back from directory names.
	 */
	private String getDevPath(String i_sn) {
		String sn = new StringBuilder(HexUtils.convert(i_sn.getBytes())).
											append(File.separator).
											toString();

		return new StringBuilder(_path).
				    append(sn).
				    toString();

	}

    /**
     * Opens index.nnd through _indexTable, so it must be closed with closeIndexFile under the same
     * serial number.
     */
    private IndexFile openIndexFile(String sn) throws IOException {
    	String fullPath = new StringBuilder(getDevPath(sn)).
    										append(c_INDEX_FILE).
    									    toString();
		IndexFile indFile = new IndexFile(_indexTable.getFile(sn, fullPath));

		return indFile;
    }

    /**
     * Opens the moved-aside index.tmp directly, outside _indexTable; closeOldIndexFile closes it.
     */
    private IndexFile openOldIndexFile(String sn) throws IOException {
    	final boolean DONT_OVERRIDE = false;

    	String fullPath = new StringBuilder(getDevPath(sn)).
    										append(c_TMP_INDEX_FILE).
    									    toString();
		IndexFile indFile = new IndexFile(fullPath, DONT_OVERRIDE);

		return indFile;
    }

	private String getPathForTemplate() {
		return new StringBuilder(_path).
			   append(c_TEMPLATE_DIR).
			   toString();
	}

	/**
	 * Closes the reader on the old data file, deletes that file "0", then closes the writer's new
	 * data file.
	 */
	private void impCloseDataFiles(LVInstance readerInst,
								   LVInstance writerInst,
								   String i_sn) {
		File oldF;

		try {
			closeOldFile(readerInst);

			oldF = new File(getDevPath(i_sn) + c_TMP_DATA_FILE);

			oldF.delete();
			oldF = null;

			closeFile(writerInst);
		} catch (Exception ex) {
			Logger.ERROR("Failed to close data files for device Unique ID=" +
					     i_sn + '.', ex);
		}
	}


    /**
     * Moves the live data file "1" to "0"; the result of renameTo is returned, and false also
     * covers any exception.
     */
    private boolean renameDataFile(String dirPath) throws IOException {
		File curDatF = null;
		File tmpDatF = null;
		boolean bRez = false;

		try {
			curDatF = new File(dirPath + c_DATA_FILE);
			tmpDatF = new File(dirPath + c_TMP_DATA_FILE);

			bRez = curDatF.renameTo(tmpDatF);

			curDatF = null;
			tmpDatF = null;
		} catch (Exception ex) {
			Logger.ERROR("Failed to rename Data file: '" + dirPath + "'.", ex);
			return false;
		}

		return bRez;
    }

    /**
     * Moves index.nnd to index.tmp so a new index can be built in its place.
     */
    private boolean renameIndexFile(String dirPath) throws IOException {
    	File curIndexF = null;
		File oldIndexF = null;
		final String c_INDEX_FILE     = "index.nnd";
		final String c_TMP_INDEX_FILE = "index.tmp";
		boolean bRez = false;

		try {
			curIndexF = new File(dirPath + c_INDEX_FILE);
			oldIndexF = new File(dirPath + c_TMP_INDEX_FILE);

			bRez = curIndexF.renameTo(oldIndexF);

			curIndexF = null;
			oldIndexF = null;
		} catch (Exception ex) {
			Logger.ERROR("Failed to rename Index file: '" + dirPath + "'.", ex);
			return false;
		}

		return bRez;
    }

	/**
	 * Rebuilds one device: moves index and data aside, starts a new index from the template,
	 * copies surviving objects and deletes index.tmp at the end.
	 */
	private int updateDeviceData(String path, String plid, String sn) {
		long start = System.currentTimeMillis();
		IndexFile newInd = null, oldInd = null;
		boolean bRNInd = false, bRNDat = false;
		int retCode = -1;

		try {
			bRNInd = renameIndexFile(path);
			bRNDat = renameDataFile(path);

			// Both renames must succeed; otherwise the device gets c_ACCESS_DENIED_IMPORT and
			// buildDB deletes its directory.
			if (bRNDat && bRNInd) {
    			if (!copyTemplateIndex(new StringBuilder(path).append(c_INDEX_FILE).toString())) {
    				Logger.ERROR(new StringBuilder().
	        			  	append("Failed to create index file for PLID=").
	        			  	append(plid).append(" ").
	        				append("Unique ID").append("=").append(sn).append('.').toString());

    				return c_FAILURE;
    			}

    			newInd = openIndexFile(sn);
    			Logger.WARNING(new StringBuilder("New Index file: ").append(null == newInd ? "Null" : "OK").toString());
    			oldInd = openOldIndexFile(sn);
    			Logger.WARNING(new StringBuilder("Old Index file: ").append(null == oldInd ? "Null" : "OK").toString());
    			if (_debug) {
    				_buf.append("Init:\t" + (System.currentTimeMillis() - start) + '\t');
    			}

    			DBIndex dbIndex = new DBIndex(plid, sn, (byte)-1, null);
    			// Reads go to old file "0" and writes to new file "1" through the usual save
    			// paths.
    			int objNum = impCopyToNew(oldInd, newInd, dbIndex);

    			Logger.LOG(new StringBuilder().
    					append("Last Values DB of Unique ID=").append(sn).
    					append(" /PL ID=").append(plid).append(" was updated successfully. ").
    					append("Out of all the objects that were imported ").
    					append(objNum).append(" were rewritten.").toString());

    			retCode = c_SUCCESS;
			}
			else {
				retCode = c_ACCESS_DENIED_IMPORT;
			}
		} catch (EOFException eofx) {
			retCode = c_SUCCESS;
		} catch (Exception ex) {
			Logger.ERROR(new StringBuilder().
						 append("Failed to move data to new file for PLID=").
						 append(plid).append(" ").
						 append("Unique ID").append("=").append(sn).append('.').toString(), ex);

			retCode = c_ACCESS_DENIED_IMPORT;
		} finally {
			closeIndexFile(sn);
			newInd = null;
			closeOldIndexFile(oldInd);
			// index.tmp is deleted on every path, including failures after the rename.
			File oldIndexF = new File(path + c_TMP_INDEX_FILE);
			oldIndexF.delete();
			oldIndexF = null;
			oldInd = null;
		}

		return retCode;
	}

	/**
	 * An empty table deletes the template directory, so new devices then get empty index files;
	 * otherwise TEMPLATES/index.nnd is built from the table.
	 */
	private void buildTemplateIndex(Hashtable i_objTable) throws IOException {
		IndexFile templateFile = null;
		try {
			String path = getPathForTemplate();

			if (i_objTable.isEmpty()) {
				HandleFiles.deleteDir(path);

				Logger.LOG("Template index file was deleted.");
			} else {
				path += c_INDEX_FILE;
				templateFile = new IndexFile(path, true);

				templateFile.buildTemplateFile(i_objTable);

				Logger.LOG("Template index file was created.");
			}
		} catch(IOException iox) {
			Logger.ERROR("Failed to build the template file for the Index file!", iox);
			// The IOException is rethrown so buildDB stops the import.
			throw iox;
		} finally {
			if(templateFile != null) templateFile.close();
		}
	}

	/**
	 * Copies the template index to i_dstPath when it exists; if absent or the copy fails, an empty
	 * index file is created instead.
	 */
	private boolean copyTemplateIndex(String i_dstPath) {
		String srcPath = getPathForTemplate() + c_INDEX_FILE;
		boolean bRez = false;
		if (HandleFiles.isExists(srcPath)) {
			bRez = HandleFiles.copyBinaryFile(srcPath, i_dstPath);
		}

		if (!bRez) {
	    	File newIndex = new File(i_dstPath);

			try {
				// createNewFile returns false when the file already exists, so an existing file
				// also yields false here.
				bRez = newIndex.createNewFile();
				if (bRez) {
					Logger.LOG("New index file was created.");
				}

			} catch (Exception ex) {
	            Logger.ERROR("Failed to create an index file", ex);
	            bRez = false;
	        }

			newIndex = null;
		}

		return bRez;
	}

    /**
     * Reads every entry of the old index and re-saves the chain of each object that is kept,
     * returning how many chains were copied.
     */
    private int impCopyToNew(IndexFile i_oldInd,
						   IndexFile i_newInd,
						   DBIndex i_dbInd) throws IOException {

		LVIndexFileEntity    indexEntity;
		LVInstance readerInst  	  = null;
		LVInstance writerInst  	  = null;
   		LVPointer  firstInst      = null;
    	boolean	   bEvent         = false;
		int 	   counter 	   	  = 0;

		try {
    		long startOpen = System.currentTimeMillis();

    		readerInst  = new LVInstance(i_dbInd);
			writerInst  = new LVInstance(i_dbInd);

    		openOldFile(readerInst);
    		openFile(writerInst);
    		if (_debug) {
	    		_buf.append("Open:\t" + (System.currentTimeMillis() - startOpen) + '\n');
    		}

			while (!i_oldInd.isEOF()) {
				indexEntity = i_oldInd.readObject();

				firstInst = indexEntity.get_firstInst();
				bEvent    = indexEntity.isEvent();

				// Non-event objects missing from the new template index are dropped; event objects
				// are always kept.
				if (!bEvent) {
		         	LVIndexFileEntity newObject = i_newInd.findObject(indexEntity.get_objID());

		         	if (null == newObject) {
		         		firstInst = null;
		         	}
				}

				if (null != firstInst && !firstInst.isNull()) {

					/* exists object data */
					firstInst.set_fileName(c_TMP_DATA_FILE);
					// Pointing the reader at file "0" makes it read from the moved-aside data, not
					// the new file.
					readerInst.set_instPos(firstInst);

					impRWObject(readerInst, writerInst, bEvent);

		    		counter++;
	     		}
			}
		} finally {
			impCloseDataFiles(readerInst, writerInst, i_dbInd.get_sn());
		}

		return counter;
	}


	/**
	 * Copies one object's chain record by record, saving each copy through getAndSave for events
	 * or readAndWrite otherwise, under cache id -1.
	 */
	private int impRWObject(LVInstance   	   instToRead,
							LVInstance   	   instToWrite,
							boolean	  	  	   bEvent
						   ) throws IOException {
		final long 	EMPTY_CACHE_ID = -1;
		LVPointer 	nextPos  = null;
		int counter	   = 0;

		do {
    		long startRead = System.currentTimeMillis();
			instToRead.read();
    		if (_debug) {
	    		_buf.append("Read:\t" + (System.currentTimeMillis() - startRead) + "\t(");
    		}
			instToWrite.copy(instToRead);

			if (bEvent) {
				instToWrite.set_bEvent(true);
				getAndSave(EMPTY_CACHE_ID, instToWrite);
			} else {
	    		long startWrite = System.currentTimeMillis();
				readAndWrite(EMPTY_CACHE_ID, instToWrite);
	    		if (_debug) {
	    			_buf.append(")Write:\t" + (System.currentTimeMillis() - startWrite) + '\n');
	    		}
			}

			counter++;

			nextPos = instToRead.get_nextInst();
			// Every next pointer is redirected to file "0" so the walk stays in the old data.
			nextPos.set_fileName(c_TMP_DATA_FILE);
			instToRead.set_instPos(nextPos);

		} while (!instToRead.get_instPos().isNull());

		return counter;
	}

	/**
	 * Deletes the device directory and reports whether it succeeded; both outcomes are logged at
	 * error level.
	 */
	private boolean destroyDev(String i_plid, String i_sn) {
		boolean bRez = false;

		try {
			String dirPath = getDevPath(i_sn);
	    	if ((bRez=HandleFiles.deleteDir(dirPath))) {
	        	Logger.ERROR("Last values DB on device Unique ID="+i_sn+
	        			" was successfully deleted.");
	        }
			else {
			    Logger.ERROR("Failed to delete the directory of device" +
			                 " Unique ID="+i_sn);
			}
	    }catch(Exception ex) {
	    	bRez = false;
			Logger.ERROR("Failed to delete the directory of device Unique ID="+
						 i_sn, ex);
		}

		return bRez;
	}

	/**
	 * Counts I/O failures per device; below the limit it clears the object's chain pointer in the
	 * index and drops the cache entry, otherwise it deletes the device directory.
	 */
	private void handleIOFailure(long i_cacheID, LVInstance i_lvInst) {
		IndexFile indFile = null;
		DBIndex dbInd = i_lvInst.get_dbIndex();
		boolean bDestroy = false;
		int iExcpCount = 0;
		String key = null;

		try {
			key = HexUtils.convert(dbInd.get_sn().getBytes());

			Object oCount = _excpCount.get(key);
			if(oCount != null)
				iExcpCount = ((Integer)oCount).intValue();

			// Example: counts 0, 1 and 2 each pass and are stored as 1, 2 and 3; a stored count of
			// 3 fails the test, so the fourth failure deletes the directory and resets the count.
			if (iExcpCount < c_MAX_IO_FAILURES) {
				/* clear the object's instance pointer in the index file */
				_excpCount.put(key, new Integer(++iExcpCount));

				// A null position written to the index entry cuts the object off from its chain,
				// so its next save starts a new one.
				i_lvInst.set_instPos(null);
		    	indFile = openIndexFile(dbInd.get_sn());
		    	indFile.updateObject(i_lvInst);

		    	_cache.remove(i_cacheID);
		    } else {
		    	_excpCount.remove(key);

				bDestroy = destroyDev(dbInd.get_plid(), dbInd.get_sn());
		    }

	    	if (null != indFile) {
				closeIndexFile(dbInd.get_sn());
			}

			Logger.ERROR("Last Value DB recorded I/O failure no. "+iExcpCount+" for device="+dbInd.get_sn());

		} catch(Exception ex) {
	    	if (null != indFile) {
				closeIndexFile(dbInd.get_sn());
			}

			_excpCount.remove(key);

			// Any error while handling the failure also deletes the device directory.
			bDestroy = destroyDev(dbInd.get_plid(), dbInd.get_sn());
		} finally {
			if (bDestroy) {
				    _cache.remove(i_cacheID);
			}
		}
	}

    /**
     * Writes the event instance cached under this id if it is not earlier than the cached last
     * session time, then drops the cache entry; an older event leaves the entry in place.
     */
    public final void finishEvent(long i_cacheID) {
        LVInstance inst = _cache.getInst(i_cacheID);

        if (null == inst || !inst.is_bEvent()) {
        	return;
        }

        try {
        	if (inst.isNotEarlier(_cache.getLastSessionTime(i_cacheID))) {
				openFile(inst);
	            inst.set_instPos(inst.get_instPos());
	            SiteManagerFactory.getSiteManager();
	            // With the ignore-same-event setting, the instance is prepared for the next
	            // collection before it is written.
	            if (ConfigurationParameters.getInstance().isIgnoreSameEvent()) {
	            	inst.setForNextCollection();
	            } 
				inst.writeEvent();

				_cache.remove(i_cacheID);
        	}
		} catch (Exception ex) {
			String err = new StringBuilder("Failed to open data file for this instance: ").
						 		append(inst.get_dbIndex().toString()).toString();

			Logger.ERROR(err, ex);

			return;
		} finally {
			closeFile(inst);
		}
    }

    /**
     * Keeps the latest event instance per object in the cache for finishEvent; only an object with
     * no existing chain is written to disk at once.
     */
    private int handleEvents(long i_cacheID, LVInstance i_lvInst) {
		int retCode = c_FAILURE;

		if (null == i_lvInst) {
			return c_FAILURE;
		}

		LVInstance prevInstance = null;

		try {
			prevInstance = _cache.getInst(i_cacheID, i_lvInst.get_dbIndex());

			boolean bNewObject = false;
			// With nothing cached, the chain head is read from disk and cached as the baseline, or
			// a missing or empty chain gets the new instance as its first record.
			if (null == prevInstance) {
				LVPointer instPos = getDataFromIndexFile(i_cacheID, i_lvInst.get_dbIndex());

				if (null != instPos && !instPos.isNull()) {
					prevInstance = createPrevInst(i_lvInst.get_dbIndex());
					openFile(prevInstance);

					prevInstance.set_instPos(instPos);
					prevInstance.read();
			        prevInstance.set_bEvent(true);
					_cache.add(i_cacheID, prevInstance);
				} else {
					openFile(i_lvInst);

					retCode = addNewInstance(i_cacheID, i_lvInst, null, true);

					bNewObject = true;
				}
			}

			if (!bNewObject) {
				// Success requires the event to be no earlier than the cached last session time;
				// otherwise c_FAILURE is returned.
				if (i_lvInst.isNotEarlier(_cache.getLastSessionTime(i_cacheID))) {
					retCode = c_SUCCESS;
				}

				// A newer event takes over the cached instance's position, so finishEvent writes
				// it over that record.
				if (i_lvInst.isNotEarlier(prevInstance)) {
					i_lvInst.set_instPos(prevInstance.get_instPos());

					_cache.updateInst(i_cacheID, i_lvInst);
				}
			}

		} catch (Exception ex) {
			String err = new StringBuilder("Failed to open data file for this instance: ").
						 		append(i_lvInst.get_dbIndex().toString()).toString();

			Logger.ERROR(err, ex);

			return ILVConstants.IO_EXCEPTION;
		} finally {
			closeFile(i_lvInst);
			closeFile(prevInstance);
		}

		return retCode;
	}
    /* Import stuff */
	private void lockImport(String plid) {
    	// Takes _plLock so new device operations queue behind the import, sets _import, then waits
    	// until _lockRef shows that all running operations have finished.
    	try {
			_plLock.lock();

			_import = true;

			synchronized (this) {
				// The loop checks the count again after each notify from unLockPL.
				while(0 != _lockRef) {
					wait();
				}
			}
    	} catch (Exception ex) {
			Logger.ERROR("Failed to lock unknown PL=" + plid, ex);
		}
	}

	/**
	 * Appends the collected debug timings to a file under the site temp path, then starts a new
	 * empty buffer.
	 */
	private void setData() {
		FileWriter fw = null;
		BufferedWriter bw = null;

		try {
			SiteManagerFactory.getSiteManager();
			fw = new FileWriter(new StringBuilder(SiteManager.getSitePath()).
				append(IManagementConsts.c_TEMP_PATH).
				append(File.separator).append("Import_Prfm\\LVPrfm.out").toString(), true);

			bw = new BufferedWriter(fw);

			_buf.start();

			while (_buf.hasNext()) {
				/* extract data from buffer */

				try {
					String str = new String(_buf.getNextBuffer());

					for (int i = 0; i < str.length(); i++) {
						// Newline characters in the buffer become the platform line separator.
						if (str.charAt(i) == '\n') {
							bw.newLine();
						} else {
							bw.write(str.charAt(i));
						}
					}

					bw.flush();
				} catch (Exception e) {
					Logger.ERROR("Message: " + e.getMessage(), e);
				}
			}

			bw.close();
			fw.close();
		} catch (Exception e) {
			Logger.ERROR("Message: " + e.getMessage(), e);
		}

		_buf = new SmartString();
	}

	/**
	 * Releases the import lock taken by lockImport and clears _import, but only when plid is not
	 * null.
	 */
	private void unLockImport(String plid) {
		if ((null != plid) && (null != _plLock)) {
			_plLock.unlock();
			_import = false;
		}
	}
 }
