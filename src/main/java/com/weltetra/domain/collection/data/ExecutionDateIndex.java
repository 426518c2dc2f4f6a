/*
 * Indexes a device's data collections by execution date in a two-level file structure under the
 * device's collection DB path. A NodeIndex resolves which leaf index file covers a given ID or
 * date range, and a LeafIndex on that file holds and searches the entries. Each method builds new
 * NodeIndex and LeafIndex objects keyed on "ExcecutionDateInMilli". The only state kept between
 * calls is the device ID, the path resolved in the constructor and the static ID counter.
 * initializeDataCollectionIDCounter must run before createDataCollectionID, otherwise IDs start
 * from 0.
 */
package com.weltetra.domain.collection.data;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

public class ExecutionDateIndex
{
	private String _deviceID = null;
	private String _dbPath = null;
	/**
	 * Shared by all instances; seeded with the current time and advanced by one per created ID,
	 * both under the class lock.
	 */
	private static long _dataCollectionIDCounter;

	public ExecutionDateIndex(String device_ID)
	{
		this._deviceID 	= device_ID;
		try{
			// On failure the error is logged and construction fails with an unchecked
			// exception.
			this._dbPath 	= DataCollectionDB.getdataCollectionDBPath(_deviceID);
		}catch (Exception te)
		{
			Logger.ERROR("Failed to get collection DB path " ,te );
			throw new IllegalStateException("Failed to get collection DB path for device " + _deviceID, te);
		}

	}

	/**
	 * Initialize the _dataCollectionIDCounter static variable
	 */
	protected static synchronized void initializeDataCollectionIDCounter()
	{
		_dataCollectionIDCounter = System.currentTimeMillis();
	}



	public boolean addDataCollection(DataCollectionEntity entity) throws Exception
	{
		// The node level picks the leaf file for the entity from the parsed execution date. A null
		// file name means the entity was not placed, so the leaf is never touched and false is
		// returned.
		NodeIndex nodeindex = new NodeIndex(entity.getDeviceID(),_dbPath,"ExcecutionDateInMilli" );
		Date executionDate = DateParser.getInstance().toDate(entity.getExecutionDate()).getTime();
		String fileName = nodeindex.addDataCollection(entity, executionDate);
		if (fileName == null)
		{
			return false;
		}

		LeafIndex leaf = new LeafIndex(fileName, entity.getDeviceID(), _dbPath ,"ExcecutionDateInMilli");
		leaf.addDataCollection(entity);
		return true;
	}


	/** Create a new data collection ID using the internal long counter and return it as a String object
	 *  This function is thread safe
	 */
	public static synchronized String createDataCollectionID()
	{
		// Post-increment: with the counter at T the call returns "T" and leaves T+1 for the next
		// caller. Because the method is static synchronized, concurrent calls in this JVM each get
		// a different value.
		return String.valueOf(_dataCollectionIDCounter++);
	}

	/** Remove the oldest data collections from the index
	 *  @param minSizeToDelete The minimal size to remove
	 */
	public Vector removeOldestDataCollectionFromIndex(long minSizeToDelete)
	{
		NodeIndex index = new NodeIndex(_deviceID,_dbPath,"ExcecutionDateInMilli");
		return index.removeOldestCollectionsBySize(minSizeToDelete);
	}

	public Vector removeOldestFileEntriesFromIndex(long numOfFilesToDelete)
	{
		NodeIndex index = new NodeIndex(_deviceID,_dbPath,"ExcecutionDateInMilli");
		return index.removeOldestCollectionFiles(numOfFilesToDelete);
	}



	public Vector getVectorOfDataCollectionEntitySearch(Vector dataCollectionIDList)
	{
		Vector result = new Vector();
		NodeIndex nodes = new NodeIndex(_deviceID,_dbPath,"ExcecutionDateInMilli");
		// Copying the IDs through a TreeSet drops duplicates and sorts them before the node
		// lookup, so each ID is looked up once.
		Vector nodeList = nodes.getSearchResult(new Vector(new TreeSet(dataCollectionIDList)));
		if ((nodeList != null) && (nodeList.size() > 0))
		{
			for (Enumeration e = nodeList.elements(); e.hasMoreElements();)
			{
				NodeIndex.SearchResult r = (NodeIndex.SearchResult)e.nextElement();
				LeafIndex leaf = new LeafIndex(r.getIndexName(), _deviceID, _dbPath,"ExcecutionDateInMilli");
				// Each leaf appends its matches to the shared result vector, so results come out
				// grouped by leaf file in node order.
				leaf.searchCollections(r.getResultVector(),result);
			}
		}
		return result;
	}

	public int getListOfDataCollectionSearch(long fromDateInMill, long toDateInMill, int maximumItemsToSearch, StringBuffer listResult,String deviceID, short severity,Vector activationReasons)
	{
		int foundedItems = 0;
		// The node and leaf indexes use the deviceID argument, while the path is the one resolved
		// for the constructor's device.
		NodeIndex nodes = new NodeIndex(deviceID,_dbPath,"ExcecutionDateInMilli");
		Vector nodeList = nodes.getSearchResult(fromDateInMill,toDateInMill);
		if ((nodeList != null) && (nodeList.size() > 0))
		{
			listResult.append("<SSPCollectionList>");
			for (Enumeration e = nodeList.elements(); e.hasMoreElements();)
			{
				StringBuffer result = new StringBuffer();
				NodeIndex.SearchResult r = (NodeIndex.SearchResult)e.nextElement();
				LeafIndex leaf = new LeafIndex(r.getIndexName(), deviceID, _dbPath,"ExcecutionDateInMilli");
				// The leaf receives the remaining budget; a negative return falls back to the
				// entry count the node index recorded for that range.
				int count = leaf.searchCollections(r.getFromDate(), r.getToDate(), result, maximumItemsToSearch,new SeverityWrapper(severity), activationReasons);
				if (count < 0)
					count = r.getCount();

				// Budget accounting: with a limit of 100 and a first leaf reporting 60, the next
				// leaf gets 40. The loop stops once the remaining budget reaches zero or below.
				maximumItemsToSearch-=count;
				foundedItems += count;

				listResult.append(result);
				if (maximumItemsToSearch <= 0 )
					break;
			}
			listResult.append("</SSPCollectionList>");
		}
		// When nothing is found, the whole buffer is cleared, including the list tags and anything
		// the caller had appended before the call.
		if (foundedItems == 0)
			listResult.setLength(0);
		return foundedItems;
	}

	/** Return a vector of data collection entities
	 * @param fromDateInMill
	 * @param toDateInMill
	 */
	public Vector getVectorOfDataCollectionEntitySearch(long fromDateInMill, long toDateInMill,Vector dataCollectionTypes, short severity)
	{
		Vector result = new Vector();
		NodeIndex nodes = new NodeIndex(_deviceID,_dbPath,"ExcecutionDateInMilli");
		Vector nodeList = nodes.getSearchResult(fromDateInMill,toDateInMill);
		if ((nodeList != null) && (nodeList.size() > 0))
		{
			for (Enumeration e = nodeList.elements(); e.hasMoreElements();)
			{
				NodeIndex.SearchResult r = (NodeIndex.SearchResult)e.nextElement();
				LeafIndex leaf = new LeafIndex(r.getIndexName(), _deviceID, _dbPath,"ExcecutionDateInMilli");
				leaf.searchCollections(r.getFromDate(), r.getToDate(),result, new SeverityWrapper(severity),dataCollectionTypes);
			}
		}
		return result;
	}


	/** Removes a set of collection files from the index.
	 *  @param sortedSet A set of string representing the ID of the collection file
	 */
	public  Vector removeDataCollectionFromIndex(java.util.TreeSet sortedSet)
	{
		Vector list = new Vector();
		NodeIndex index = new NodeIndex(_deviceID,_dbPath,"ExcecutionDateInMilli");
		index.removeFromIndex(sortedSet,list);
		return list;
	}





	public int getListOfDataCollectionSearch(long fromDateInMill,long toDateInMill, int maximumItemsToSearch,String deviceID, CollectionProfilesData CollectionProfilesTable, short severity,Vector activationReasons)
	{
		int foundedItems = 0;
		NodeIndex nodes = new NodeIndex(deviceID,_dbPath,"ExcecutionDateInMilli");
		Vector nodeList = nodes.getSearchResult(fromDateInMill,toDateInMill);
		if ((nodeList != null) && (nodeList.size()>0))
		{
			for (Enumeration e = nodeList.elements(); e.hasMoreElements();)
			{
				NodeIndex.SearchResult r = (NodeIndex.SearchResult)e.nextElement();
				LeafIndex leaf = new LeafIndex(r.getIndexName(), deviceID, _dbPath,"ExcecutionDateInMilli");
				// Same budget accounting as the StringBuffer overload, but the leaf is handed
				// CollectionProfilesTable in place of a text buffer.
				int count = leaf.searchCollections(r.getFromDate(), r.getToDate(),CollectionProfilesTable, maximumItemsToSearch,new SeverityWrapper(severity),activationReasons);
				if (count < 0)
					count = r.getCount();

				maximumItemsToSearch-=count;
				foundedItems += count;

				if (maximumItemsToSearch <= 0 )
					break;
			}
		}
		return foundedItems;
	}


	public int getTotalNumOfCollections(String deviceID)
	{
		NodeIndex nodes = new NodeIndex(deviceID,_dbPath,"ExcecutionDateInMilli");
		return nodes.getTotalCountOfCollections();
	}

	/** Get latest indexed date
	 */
	protected long getLastDate()
	{
		NodeIndex nodeindex = new NodeIndex(_deviceID,_dbPath,"ExcecutionDateInMilli");
		String fileName =nodeindex.getLeafIndexFileName();

		if (fileName != null)
		{
			LeafIndex leaf = new LeafIndex(fileName, _deviceID, _dbPath ,"ExcecutionDateInMilli");
			return leaf.getLastDate();
		}
		// -1 signals that the node index has no leaf file for this device.
		return -1;
	}
}
