/*
 * Accumulates totals for one time slice: each updateData call adds a collection's size, keeps the
 * highest severity seen, counts the entry and appends collection and device tokens to two
 * underscore-joined strings. The caller passes newTimeSlice true on the first entry, which leaves
 * the count at 1 and adds no separator.
 */
package com.weltetra.domain.collection.data;

import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.Tools;

public class TimeSliceData
{
    public double TotalSize = 0;
    public SmartString CollectionsString;

    public SmartString DevicesString;

    private static final String c_COLLECTION_START = "Col";
	private static final String c_DEVICE_START = "Dev";

    protected int iTotalNumber;
    private SeverityWrapper _severity;
    
    public TimeSliceData()
    {
    	// Starts at 1 because the first entry is already counted; only later entries increment it.
    	iTotalNumber = 1;
        CollectionsString = new SmartString();
        DevicesString = new SmartString();
        _severity = new SeverityWrapper((short) 0);
    }

    public int getTotalNumber()
    {
        return iTotalNumber;
    }

    public void increaseTotalNumber()
    {
        iTotalNumber++;
    }
    
    public void setTotalNumber(int newTotalNumber)
    {
    	iTotalNumber = newTotalNumber;
    }
    /**
     * @return Returns the _severity.
     */
    public SeverityWrapper get_severity()
    {
        return _severity;
    }

    public void updateData(double size, int counter, String collectionID, String deviceID, boolean newTimeSlice, SeverityWrapper severity)
    {
    	if(severity.greaterThen(_severity)){
    	    // Copies the value instead of keeping the caller's wrapper, so later changes to the
    	    // argument don't alter this slice.
    	    _severity.set_severity(severity.get_severity());
    	}
        TotalSize += size;
        if (!newTimeSlice)
            increaseTotalNumber();
        if (!newTimeSlice)
            CollectionsString.append("_");
        CollectionsString.append(c_COLLECTION_START + (counter + 1) + "_" + collectionID);
        if (!newTimeSlice)
        	DevicesString.append("_");
        // Doubling underscores keeps ID text apart from single separators; device "a_b" at counter
        // 0 gives "Dev1_a__b".
        DevicesString.append(c_DEVICE_START + (counter + 1) + "_" + Tools.replaceString(deviceID, "_", "__"));
    }
}
