package com.weltetra.domain.report;

/**
 * QuotaHandler
 * 
 * This class handles the quota for the number of reports on the system.<br> 
 * There is only one instance of this class running on the system.
 * 
 */
public class QuotaHandler {

    /**
     * volatile makes the fully built instance visible to threads that pass the unsynchronized null
     * check in getInstance.
     */
    private static volatile QuotaHandler _quotaHandler = null;

    private long _currentNumOfReports = 0;

    /**
     * The report count the customer was last notified at, kept so the same count is not notified
     * twice.
     */
    private int _notifiedAt = 0;
    
    /**
     * QuotaHandler
     * 
     * Private constructor
     */
    private QuotaHandler() {
        // The count is read from the report store once, when the singleton is created; after that
        // it changes only through refresh, add and remove.
        refresh();
    }

    /**
     * @return The singleton of QuotaHandler.
     */
    public static QuotaHandler getInstance() {
    	//since there is never deleting of this object, we can solve it with simple checking
    	//but to be on the safe side i am adding double checking lock
    	if(_quotaHandler == null){
    		synchronized(QuotaHandler.class){
    			// The second check stops two threads that both saw null from each creating an
    			// instance.
    			if(_quotaHandler == null){
    				_quotaHandler = new QuotaHandler();
    			}
    		}
    	}
        return _quotaHandler;
    }

    /**
     * Refreshes the number of the reports that are stored 
     *  
     */
    synchronized void refresh(){
        // Replaces the cached count with the stored count, for example after all reports are
        // deleted.
        _currentNumOfReports = getCurrentNumOfReportsFromDB();
    }
    
    /**
     * Checks how many reports are on the system 
     * @return number of stored reports
     */
    private long getCurrentNumOfReportsFromDB(){
        ReportIndex ri = new ReportIndex();
        return ri.getCurrentNumOfReportsFromDB();
    }

    /**
     * Gets the current number of reports 
     * @return current number of reports
     */
    protected synchronized long getCurrentNumOfReports() {
        return _currentNumOfReports;
    }

    /**
     * Adds number added reports to the current number
     * @param numOfReports
     * @return updated number of reports
     */
    protected synchronized long addNumOfReports(long numOfReports) {
        // synchronized so concurrent adds and removes do not lose updates to the shared count.
        _currentNumOfReports += numOfReports;
        return _currentNumOfReports;
    }

    
    /**
     * Removes number of deleted reports from the current number of reports 
     * @param numOfReports
     * @return updated number of reports
     */
    protected synchronized long removeNumOfReports(long numOfReports) {
        _currentNumOfReports -= numOfReports;
        return _currentNumOfReports;
    }
       
    
    /**
     * Gets the number of report that we already notified customer about 
     * @return number already notified about
     */
    protected int getNotifiedAt() {
        return _notifiedAt;
    }
    
    /**
     * Sets the number that we have notified about so we will not notify 
     * again for the same number.
     * @param value
     */
    protected void setNotifiedAt(int value) {
        _notifiedAt = value;
    }
}
