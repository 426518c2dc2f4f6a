package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.util.ReentrantReadWriteLockMap;
import com.weltetra.domain.collection.data.lastvalue.LastValueDB;
import com.weltetra.domain.collection.data.lastvalue.LastValueDBFactory;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This class represents a repository of properties where their knowledge is
 * stored. Access to the knowledge of each product line is guarded by a
 * read/write lock.
 * 
 *	Implementation of this interface is done using real time search from DB files.
 */

public class PropertyRepositoryNotCached implements PropertyRepository {
	protected final static String c_ARDB_DIR = "AnalysisRules" + File.separator;
	protected final static String BACK_UP_FILE = "backup.xml";
	private static final PropKnowledge c_EMPTY_LIST = new PropKnowledge();
	private ReentrantReadWriteLockMap<String> locks = new ReentrantReadWriteLockMap<String>();

	PropertyRepositoryNotCached() {
		// Do nothing.
	}
	
	// Returns the default path to where the XML files of a ProductLine
	// knowledge are located.
	@Override
	public String getPathToCurrentDB(String i_plId) {
		ProductLinesDB plDB = ProductLinesDBFactory.createProductLinesDB();

		// File names are appended without a separator, e.g. getPLPath result + "AnalysisRules/" +
		// "backup.xml".
		return plDB.getPLPath(i_plId) + c_ARDB_DIR;
	}

	private File getBackUpFile(String i_path) {
		return new File(i_path + BACK_UP_FILE);
	}

	/**
	 * returns true if the Analysis rules were updated, and false if left unchanged.
	 * @throws Throwable 
	 */
	@Override
	public boolean importAnalysisRules(String i_plId, TempFile i_file)
			throws Throwable {
		Logger.SYSTEM("Importing Analysis Rules, PL " + i_plId);
		boolean isUpdated = false;

		String path = getPathToCurrentDB(i_plId);
		DBHelper helper = null;
		File bckFile = null;
		
		// The write lock is taken before the date check and held through clearing, parsing and any
		// restore, so readers of this product line never see a half-built DB. The finally block
		// releases it on every exit path, Errors included.
		locks.lockWrite(i_plId);

		try {
			// Only an equal date skips the import. A received file older than the backup (-1)
			// still replaces the current knowledge, and a missing backup counts as newer.
			if (compareUpdateDates(path, i_file) == 0) {
				Logger.SYSTEM("There are no new updates in received knowledge file");
			} else {
				// Delete all old knowledge.
				clearDbDir(path);
				Logger.SYSTEM("Analysis Rule DB folder deleted except for backup file.");

				helper = new DBHelper(path);
				helper.parse(i_file);
				Logger.SYSTEM("Analysis Rules were parsed");

				// Handle LastValue DB
				Hashtable lvdbTable = helper.get_LVDBTable();
				LastValueDB lvdb = LastValueDBFactory.getDB(i_plId);
				lvdb.buildDB(i_plId, lvdbTable);

				// Backup XML copied to backup DB dir
				bckFile = getBackUpFile(path);
				// The backup is copied only after a successful parse. A failed copy is logged but
				// the import still returns true, and the next import compares against whatever
				// backup.xml then holds.
				if (!HandleFiles.copy(i_file
						.getAbsolutePath(), bckFile.getAbsolutePath(), true))
					Logger.ERROR("Failed to backup Analysis Rule SSPOBject for PL " + 
							i_plId + ", from: " + i_file.getAbsolutePath() + 
							" to: " + bckFile.getAbsolutePath());

				isUpdated = true;
			}
		} catch (SiteException sx) {
			// If the exception is invalid knowledge file, no need to
			// rebuild the DB.
			Logger.ERROR("Invalid knowledge file: " + sx.getMessage(), sx);
			// SiteException is rethrown as is and skips the restore below. This catch must stay
			// ahead of the Exception catch.
			throw sx;
		} catch (Exception e) {
			Logger.ERROR("Failure occured during importing Analysis rule for PL " + 
					i_plId, e);

			// restore the DB
			clearDbDir(path);
			// The restore rebuilds from backup.xml, which clearDbDir always keeps. With no backup
			// the DB stays empty. The failure is then wrapped in a SiteException either way.
			bckFile = getBackUpFile(path);

			if (bckFile.exists()) {
				helper = new DBHelper(path);

				try {
					helper.parse(bckFile);
				} catch (Exception ex) {
					Logger.ERROR("Failed to rebuild old DB", ex);
				}
			}

			String errStr = "Invalid knowledge file";
			if (e.getMessage() != null)
				errStr += ": " + e.getMessage();

			throw new SiteException(errStr);
		} finally {
			locks.unlockWrite(i_plId);
		}

		Logger.SYSTEM("Import Analysis Rules is done, PL " + i_plId);

		return isUpdated;
	}

	/** compare between update dates. Returns 1 if no backup file exists.
	 * Returns 1,0,-1 if i_inFile is later, equal or earlier than the backup file. */
	private int compareUpdateDates(String i_shPath, TempFile i_inFile)
			throws SiteException {
		// Stays 1 when there is no backup or its date cannot be read, so such imports always
		// proceed. Only a missing date in the received file is an error.
		int res = 1;
		SSPObjectWrapper wrapper = new SSPObjectWrapper();

		// Return the new version update date
		wrapper.set_tempFile(i_inFile);
		Date newUpdateDate = wrapper.findLastUpdateDate();

		if (newUpdateDate == null) {
			throw new SiteException(
					"Last update date cannot be resolved from the Analysis Rule SSPObject");
		}

		// Return the old version update date if exists
		File bckFile = getBackUpFile(i_shPath);
		if (bckFile.exists()) {
			wrapper.set_file(bckFile);
			Date lastUpdateDate = wrapper.findLastUpdateDate();
			if (lastUpdateDate != null)
				res = newUpdateDate.compareTo(lastUpdateDate);
		}

		return res;
	}

	// Deletes all the files placed in the directory, except for the
	// backup.xml.
	private void clearDbDir(String i_path) {
		try {
			File dir = new File(i_path);

			if (dir.isDirectory()) {
				// Entries are removed with File.delete, so a non-empty subfolder stays and is
				// logged. Every failure here is logged, never thrown.
				File[] list = dir.listFiles();
				for (int i = 0; i < list.length; i++) {
					// delete all files and folders except for the backup file
					if (!list[i].getName().equals(BACK_UP_FILE)) {
						if (!list[i].delete()) {
							Logger.ERROR("Failed to delete "
									+ list[i].getAbsolutePath());
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to delete the DB directory.", e);
		}
	}

	
	/**	get information of several properties by id */
	@Override
	public Hashtable<Integer, PropKnowledge> getPropsKnowledgeById(String i_plId, Vector<Integer> i_propsIds) {
		Hashtable<Integer, PropKnowledge> result = null;

		try {
			locks.lockRead(i_plId);
			String path = getPathToCurrentDB(i_plId);
			
			// sort and remove duplications
			TreeSet tree = new TreeSet(i_propsIds);
			// The caller's vector is rewritten in place, sorted and without duplicates, e.g.
			// [7,3,7] becomes [3,7]. getLeafFiles then removes every ID it finds, so afterwards it
			// holds only IDs outside all index ranges.
			i_propsIds.clear();
			i_propsIds.addAll(tree);
	
			// Fill empty lists for repeated properties
			int len = i_propsIds.size();
			result = new Hashtable(len + 7);
			for (int i = 0; i < len; i++) {
				// Every requested ID starts mapped to the one shared static empty PropKnowledge,
				// so IDs without knowledge still get an entry. Callers must not modify that
				// instance.
				result.put(i_propsIds.elementAt(i), c_EMPTY_LIST);
			}
	
			RootIndexNode root = new RootIndexNode(path);
	
			// get all leaf files that should be included in result
			Vector leafFileList = root.getLeafFiles(i_propsIds);
	
			int leafLen = (leafFileList != null) ? leafFileList.size() : 0;
			for (int i = 0; i < leafLen; i++) {
				RootIndexNode.SearchResult leafName = (RootIndexNode.SearchResult) leafFileList.elementAt(i);
				LeafIndex leaf = new LeafIndex(leafName.getIndexName(), path);
				leaf.getPropsKnowledge(leafName.getResultVector(), result);
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to retrieve the knowledge list", e);
			// After a failure a partly filled table is returned as is; an empty one only if it was
			// never created.
			if (result == null) {
				// handle bad case should not occur although for sure.
				result = new Hashtable(0);
			}
		} finally {
			locks.unlockRead(i_plId);
		}

		return result;
	}

	@Override
	public Map<Integer, PropKnowledge> getAllProperties(String i_plId) {
		try {
			locks.lockRead(i_plId);
			String path = getPathToCurrentDB(i_plId);
			Map<Integer, PropKnowledge> result = new HashMap<Integer, PropKnowledge>();
			
			RootIndexNode rootIndexNode = new RootIndexNode(path);
			Vector<LeafIndex> allLeafIndexes = rootIndexNode.getAllLeafFiles();
			for (LeafIndex leafIndex : allLeafIndexes) {
				// Leaves are merged in root index order, so a later leaf replaces an earlier entry
				// with the same ID.
				result.putAll(leafIndex.getAllPropsKnowledge());
			}
			
			return result;
		} finally {
			locks.unlockRead(i_plId);
		}
	}

	@Override
	public PropKnowledge getPropertyWithSingleAnalysisRule(String i_plId, int i_arId) {
		try {
			locks.lockRead(i_plId);
			String path = getPathToCurrentDB(i_plId);
			PropKnowledge result = null;
			
			RootIndexNode rootIndexNode = new RootIndexNode(path);
			Vector<LeafIndex> allLeafIndexes = rootIndexNode.getAllLeafFiles();
			for (LeafIndex leafIndex : allLeafIndexes) {
				// The first leaf in root index order that holds the rule wins; null when none
				// does.
				result = leafIndex.getPropKnowledgeWithSingleAnalysisRule(i_arId);
				if (result != null) {
					break;
				}
			}
			
			return result;
		} finally {
			locks.unlockRead(i_plId);
		}
	}

	@Override
	public void manageProductLineDeletion(String i_plId) {
		// do nothing
	}
}
// end of class
