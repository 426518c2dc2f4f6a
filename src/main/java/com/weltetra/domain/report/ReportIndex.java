package com.weltetra.domain.report;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.report.ReportNodeIndex.SearchResult;
import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

public class ReportIndex implements ISiteConstants {

    /**
     * Shared by all instances; seeded with the current time in milliseconds, and each new id takes
     * the next value, e.g. 5000, then 5001.
     */
    private static long _reportIDCounter;

    // The path to the problem reports database
    private String _dbPath = null;

    private int MAX_ITEMS_TO_FIND = 1000;

public ReportIndex() {
	super();
	// If the configuration or site path lookup fails, the error is logged and _dbPath stays null.
	try {
		MAX_ITEMS_TO_FIND = ConfigurationParameters.getInstance().getMaxItemsToFind();
		_dbPath =SiteManager.getPathForSiteData() + IProblemReportConstant.c_PTH_PROBLEM_REPORTS;
	}
	catch(Exception e) {
		Logger.ERROR("",e);
	}
}


public ReportIndex(int maxItem) {
	super();
	try {
		
		MAX_ITEMS_TO_FIND = maxItem;
		_dbPath =SiteManager.getPathForSiteData() + IProblemReportConstant.c_PTH_PROBLEM_REPORTS;
	}
	catch(Exception e) {
		Logger.ERROR("",e);
	}
}

boolean clear() {
	return HandleFiles.deleteDirContent(_dbPath);
}

public synchronized static void initializeReportIDCounter()
{
    _reportIDCounter = System.currentTimeMillis();
}

public synchronized boolean addReport(ReportEntity entity) throws Exception
{
    // The id is replaced before indexing so the node and leaf indexes hold the final id.
    replaceReportID(entity);

    ReportNodeIndex nodeindex = new ReportNodeIndex(_dbPath);

    Date creationDate = new Date(entity.getCreationDate());

    String fileName = nodeindex.addReport(entity,creationDate);

    // The node index picks the leaf file by creation date; null means the report was not added and
    // no leaf is written.
    if(fileName == null) {
	return false;
    }

    ReportLeafIndex leaf = new ReportLeafIndex(fileName,_dbPath);

    leaf.addReport(entity);

    return true;
}


private void replaceReportID(ReportEntity entity) {
	String reportID = createReportID();
	SmartString reportObjectXML = new SmartString(entity.toString());

	// XML without the placeholder is left as is, and the entity keeps its id and body.
	int index = reportObjectXML.indexOf("$DumRepID$");

	if(index!=-1) {
	    //new xml = the xml before the dummy id + the new report id
	    //+ the xml after the entity's current (dummy) report id
	    SmartString startXml = reportObjectXML.subSmartString(0,index);

	    startXml.append(reportID);

	    // Skips as many characters as the entity's current id, so that id must be the placeholder
	    // text itself, e.g. ID="$DumRepID$" with new id 1234 becomes ID="1234".
	    startXml.append(reportObjectXML.subSmartString(index + entity.getReportID().length()));

	    entity.setNewReportID(startXml ,reportID);
	}
}


private String createReportID() {
	synchronized (ReportIndex.class) {
		return String.valueOf(_reportIDCounter++);
	}
}


	/**
	 * Searches the problem reports created between the given dates that match the
	 * given filters, and appends an SSPReportList XML to listResult.
	 * If more items than requested are found, a header message is added.
	 * @return int the number of reports found; when none, listResult is emptied.
	 */
public synchronized int getListOfReportsSearch(long fromDateInMill,long toDateInMill, int maximumItemsToSearch,
	StringBuffer listResult, short severity, String i_troubleTicket, Vector<String> reportReasons,
	String i_serialNumber, String i_productLineID,  String localeId) {
	int foundedItems = 0;
	ReportNodeIndex nodes = new ReportNodeIndex(_dbPath);

	Vector<SearchResult> nodeList = nodes.getSearchResult(fromDateInMill, toDateInMill);

	Message msg = null;

	boolean bClosedBody = false;

	// If nodeList is not null, retrieve the problem reports from the files that have their names
	// in nodeList
	if ((nodeList != null) && (nodeList.size() > 0)) {
		listResult.append("<SSPReportList>");

		listResult.append("<Body>");

		Enumeration<SearchResult> e = nodeList.elements();
		while (e.hasMoreElements()) {
		    StringBuffer result = new StringBuffer();

		    SearchResult r = e.nextElement();

		    ReportLeafIndex leaf = new ReportLeafIndex(r.getIndexName(),_dbPath);

		    //Search the leaf index; a negative count means the node's count is used
		    int count = leaf.searchReports(r.getFromDate(),r.getToDate(), result,
		    		maximumItemsToSearch,
		    new SeverityWrapper(severity), reportReasons, i_troubleTicket, 
		    i_serialNumber, i_productLineID);
		    
		    // A negative leaf count is replaced by the count stored in the node index.
		    if(count<0) {
		    	count = r.getCount();
		    }
		    // The budget drops by each leaf's count, and once it goes below zero the loop stops
		    // and adds the 707 header.
		    maximumItemsToSearch-=count;
		    foundedItems +=count;
		    
		    listResult.append(result);

		    //If maximum items, then we need to add the header message
		    //Check if we found more items than we need to
		    if (maximumItemsToSearch < 0) {
		    	// The message shows MAX_ITEMS_TO_FIND, not the caller's maximumItemsToSearch.
		    	Object[] obj = {String.valueOf(MAX_ITEMS_TO_FIND),"Problem Reports"};
		    	msg = new Message(false,IMessageConstants.c_MSG_BIG_RESULT_LIST, obj);

		    	// Body is closed here so Header follows it, and bClosedBody keeps it from being
		    	// closed twice.
		    	listResult.append("</Body>");

		    	bClosedBody = true;

		    	listResult.append("<Header>" + msg.toXmlForUI(localeId) + "</Header>");

		    	break;
		    }
		}

		if (!bClosedBody) {
			listResult.append("</Body>");
		}

		listResult.append("<IsOnline>" + ConfigurationParameters.getInstance().is_online() + "</IsOnline>");
		listResult.append("</SSPReportList>");
	}

    if(foundedItems==0) {
		// With no hits the buffer is emptied, including anything it held before the call.
		listResult.setLength(0);
	}

	return foundedItems;
}

public synchronized Vector<ReportEntity> getVectorOfReportEntitySearch(Vector<String> reportIDList)
	{
		Vector<ReportEntity> result = new Vector<ReportEntity>();
		ReportNodeIndex nodes = new ReportNodeIndex(_dbPath);
		// The TreeSet drops duplicate ids and sorts them before the node lookup.
		Vector<SearchResult> nodeList = nodes.getSearchResult(new Vector<String>(new TreeSet<String>(reportIDList)));

        // If nodeList is not null, retrieve the problem reports from the files that have their names
	    // in nodeList
		if((nodeList!=null) && (nodeList.size() >0 )) {
			Enumeration<SearchResult> e = nodeList.elements();
			while( e.hasMoreElements() == true) {
				SearchResult r = e.nextElement();
				ReportLeafIndex leaf = new ReportLeafIndex(r.getIndexName(),_dbPath);
	            leaf.searchReports(r.getResultVector(),result);
			}
		}
		return result;
}

public synchronized Vector<String> removeOldestREportFromIndex(long minSizeToDelete) { 
	ReportNodeIndex index = new ReportNodeIndex(_dbPath);
	return index.removeOldestReports(minSizeToDelete);
}

public synchronized Vector<String> removeReportFromIndex(TreeSet<String> sortedSet) {
	Vector<String> list = new Vector<String>();
	ReportNodeIndex index = new ReportNodeIndex(_dbPath);
	index.removeFromIndex(sortedSet, list);
	return list;
	
}


protected synchronized long getCurrentNumOfReportsFromDB() {
	ReportNodeIndex index = new ReportNodeIndex(_dbPath);
	return index.getCurrentNumOfReports();
}
}
