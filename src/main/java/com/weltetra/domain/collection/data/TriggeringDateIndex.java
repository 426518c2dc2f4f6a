package com.weltetra.domain.collection.data;

import com.weltetra.common.tool.DateParser;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.xml.sax.SAXException;

public class TriggeringDateIndex 
{
	private String _deviceID = null;
	private String _dbPath = null;
	public TriggeringDateIndex(String deviceID){
        
        _deviceID = deviceID;
        // Failure is logged and construction fails with an unchecked exception.
        try  {
            _dbPath = DataCollectionDB.getdataCollectionDBPath(_deviceID);
        }catch(Exception te) 
        {
	      	 Logger.ERROR("Failed to get collection DB path ",te);
	      	 throw new IllegalStateException("Failed to get collection DB path for device " + _deviceID, te);
        }        
    }
	
	public boolean addDataCollection(DataCollectionEntity entity) throws Exception
	{
		
		// Indexes live in a directory per profile (template ID). The node index picks the leaf
		// file, and the entity is written to that leaf only after a file name is returned.
		NodeIndex nodeindex = new NodeIndex(entity.getDeviceID(),getDBPath(String.valueOf(entity.getTemplateID())), "TriggeringDateInMilli");
		Date excecutionDate = DateParser.getInstance().toDate(entity.getExecutionDate()).getTime();
		String fileName = nodeindex.addDataCollection(entity,excecutionDate);
		// No file name from the node index means nothing is written to a leaf.
		if (fileName == null)
			return false;
		LeafIndex leaf = new LeafIndex(fileName,entity.getDeviceID(), getDBPath(String.valueOf(entity.getTemplateID())), "TriggeringDateInMilli");
		leaf.addDataCollection(entity);
		return true;
	}	
	
	/**
	 * Gets the list of Data Collection Response which are executed between the 
	 * sspDataFilter - From and To (sspDataTimeFilter) 
	 * 
	 * @param fromDateInMill
	 * 			Data collection Response From Date in Milli Second
	 * @param toDateInMill
	 * 			Data collection Response To Date in Milli Second
	 * @param maximumItemsToSearch
	 * @param listResult
	 * 			From Date collection Response list will be stored in this out parameter
	 *
	 * @param deviceID 		
	 * 			Device ID
	 * @return (int) total number of DataCollectionEntity in the List
	 */
	
	public int getListOfDataCollectionSearch(long fromDateInMill, long toDateInMill, int maximumItemsToSearch, StringBuffer listResult, String deviceID)
	{
		int foundedItems = 0;
		NodeIndex nodes = new NodeIndex(deviceID, _dbPath, "TriggeringDateInMilli");
		Vector nodeList = nodes.getSearchResult(fromDateInMill, toDateInMill);
		if (nodeList != null && nodeList.size() > 0)
		{
			listResult.append("<SSPCollectionList>");
			Enumeration e = nodeList.elements();
			while (e.hasMoreElements())
			{
				StringBuffer result = new StringBuffer();
				NodeIndex.SearchResult r = (NodeIndex.SearchResult) e.nextElement();
				int count = 0;
				if (count <= 0)
					count = r.getCount();
				maximumItemsToSearch -= count;
				foundedItems += count;
				listResult.append(result);
				if (maximumItemsToSearch <= 0)
					break;
			}
			listResult.append("</SSPCollectionList>");
		}
		// Clears the whole buffer, including any text the caller had put there before this call.
		if (foundedItems == 0)
			listResult.setLength(0);
		return foundedItems;
	}
	
	/**
	 * Gets the list of Data Collection Response which are executed on specified ID's
	 * 
	 * @param dataCollectionIDList
	 * 			list of data collection response(DataCollectionEntity) ID's
	 * 
	 * @return the found DataCollectionEntity objects
	 */
	
	public Vector getVectorOfDataCollectionEntitySearch(Vector dataCollectionIDList)
	{
		Vector result = new Vector();
		NodeIndex nodes = new NodeIndex(_deviceID, _dbPath, "TriggeringDateInMilli");
		// The TreeSet drops duplicate IDs and sorts them before the search, so the IDs must be
		// mutually comparable.
		Vector nodeList = nodes.getSearchResult(new Vector(new TreeSet(dataCollectionIDList)));
		// double check for array index because the result can be 0 size
		if (nodeList != null && nodeList.size() > 0)
		{
			Enumeration e = nodeList.elements();
			while (e.hasMoreElements())
			{	
			NodeIndex.SearchResult r = (NodeIndex.SearchResult) e.nextElement();
			// Each search result names one leaf file, and entities found in it are appended to
			// result.
			LeafIndex leaf = new LeafIndex(r.getIndexName(), _deviceID, _dbPath, "TriggeringDateInMilli");
			leaf.searchCollections(r.getResultVector(),result);
			}
		}
		return result;
	}	
	
	/**
	 * This method extracts the ProfileIds and then corresponding collectionIDs for each profileId 
	 * @param entityList DataCollectionEntity as String
	 * @return result in hashtable where key = profileID and value = set of collectionIDs
	 */
	
	
	public Hashtable getCollectionsByProfileID(Vector entityList)
	{
		Hashtable ht = new Hashtable();
		Enumeration e = entityList.elements();
		while (e.hasMoreElements())
		{
			// Every element must be a String. Lines that fail XML parsing are logged and skipped.
			String entityStr = (String) e.nextElement();
			DataCollectionEntity entity = null;
			try {
			    entity = new DataCollectionEntity(entityStr);
			} catch (SAXException sae)
			{
			    Logger.ERROR("Error in XML. The corrupted line is: " + entityStr, sae);
			    continue;
			}
			String profileId = String.valueOf(entity.getTemplateID());
			String collectionID = entity.getDataCollectionID();
			Object o = ht.get(profileId);
			if (o == null)
			{
				// The set keeps each profile's collection IDs unique and sorted.
				TreeSet set = new TreeSet();
				set.add(collectionID);
				ht.put(profileId, set);
			} else
			{
				TreeSet set = (TreeSet) o;
				set.add(collectionID);
			}
		}
		return ht;
	}	
	
	
	/**
	 * Gets the DB directory of the given profile
	 * @param profileID profile ID
	 * @return the profile directory path, ending with a separator
	 */
	
	public String getDBPath(String profileID)
	{
		// Example: _dbPath "db/" and profile "7" give "db/7/" where the separator is '/'.
		return _dbPath + profileID + File.separator;
	}
	
	public void removeDataCollectionFromIndex(Vector entityList)
	{
		Hashtable ht = getCollectionsByProfileID(entityList);
		Enumeration e = ht.keys();
		while (e.hasMoreElements())
		{
			String profileID = (String) e.nextElement();
			NodeIndex index = new NodeIndex(_deviceID,getDBPath(profileID),"TriggeringDateInMilli");
			long count = index.removeFromIndex((TreeSet)ht.get(profileID),new Vector());
			// remove the profile directory once its index is empty
			if (count == 0L)
			{
				File dir = new File(getDBPath(profileID)); 
				// File.delete removes a directory only when it is empty, so this fails while files
				// remain in it.
				if (!dir.delete())
				{
					Logger.ERROR("problem deleting " + profileID + " triggering index structure in device " + _deviceID);
				}
			}
		}
	}
}
