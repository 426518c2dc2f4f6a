/*
 * Holds one collection profile's name, interval, vendor ID, last-update text and execution type,
 * plus a table of time slices keyed by execution date. Callers add slices through
 * createNewTimeSlice, which wraps each slice's size, counter, IDs and severity in a TimeSliceData.
 */
package com.weltetra.domain.collection.data;

import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.domain.productline.collectionprofile.ExecutionType;

import java.util.Hashtable;

public class CollectionProfileData {
	
	 protected String sInterval;
	 protected String sProfileName;
	 /**
	  * Maps a Long execution date to its TimeSliceData. Only the five-argument constructor creates
	  * it, so after the no-argument constructor it stays null.
	  */
	 public Hashtable TimeSlicesTable;
	 protected String sVendorID;
	 protected String sLastUpdate;
     protected ExecutionType _execType;

	 public CollectionProfileData() {
	 }

	 public CollectionProfileData(String newProfileName, String newInterval, ExecutionType newType, 
                                 String newVendorID, String newLastUpdate) {
		sInterval = newInterval;
		sProfileName = newProfileName;
		sVendorID = newVendorID;
        _execType = newType;
		TimeSlicesTable = new Hashtable();
		sLastUpdate = newLastUpdate;
	}
	 
	 

	 public String getInterval() {
		 return(sInterval);
	 }

	 public String getLastUpdate() {
		return(sLastUpdate);
	 }

	 public String getProfileName() {
		 return(sProfileName);
	 }

	 public String getVendorID() {
		 return(sVendorID);
	 }

	 public void setInterval(String newInterval) {
		  sInterval = newInterval;
	 }

	 public void setLastUpdate(String newLastUpdate) {
		 sLastUpdate = newLastUpdate;
	 }

	 public void setProfileName(String newProfileName) {
		 sProfileName = newProfileName;
	 }

	 public void  setVendorID(String newVendorID) {
		 sVendorID = newVendorID;
	 }

	 public void createNewTimeSlice(int counter, long executionDate, double size, String collectionID, String deviceID, SeverityWrapper severity) {

		 // The key is the execution date, so a second slice with the same date replaces the first.
		 // This needs the table from the five-argument constructor.
		 Long TimeSliceKey = new Long(executionDate);
		 TimeSliceData TSData = new TimeSliceData();
		 TSData.updateData(size, counter, collectionID, deviceID, true, severity);
		 TimeSlicesTable.put(TimeSliceKey, TSData);
		 
	 }
    /*
     * gets the execution type of the collection profile
     */
    public ExecutionType get_execType() {
        return _execType;
    }

    public void set_execType(ExecutionType new_execType) {
        _execType = new_execType;
    }
}
