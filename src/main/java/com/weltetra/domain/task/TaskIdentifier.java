/*
 * Identifies a task or one of its subtasks by service center id, task number and subtask number,
 * and builds two delimiter-joined keys from them once at construction. A subtask number of -1
 * stands for the whole task and acts as a wildcard in equals. hashCode ignores the subtask, so
 * identifiers that match through the wildcard share a hash value. isIdentifierValid checks the
 * shape of a key with an Apache regexp.
 */
package com.weltetra.domain.task;

import com.weltetra.logger.Logger;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class TaskIdentifier implements Cloneable
{
	/**
	 * Public and not final: changing it affects keys built afterwards and validation, but not keys
	 * already built.
	 */
	public static String DELIMITER    = "_";
	
	private String        _VSID;            // Vendor Service Center Id  
	private int           _taskID;      // TaskId
	private int			  _subTaskID;
	
	private String        _taskUniqueID  = null;
	private String        _taskSubUniqueID = null;
	
	TaskIdentifier(String VSID, int taskID, int subTaskID)
	{
		_VSID   	    = VSID;
		_taskID     	= taskID;
		_subTaskID  	= subTaskID;
		
		// Example: VSID "VS1", task 7 and subtask 2 give "VS1_7_2" here and "VS1_7" below.
		_taskUniqueID           = _VSID      + DELIMITER + 
		 						  String.valueOf(_taskID )    + DELIMITER + 
								  String.valueOf(_subTaskID);
		_taskSubUniqueID        = _VSID      + DELIMITER + 
		 						  String.valueOf(_taskID );
	}
	
	TaskIdentifier(String VSID, int taskID)
	{
		// The key built for a whole task ends in "_-1", e.g. "VS1_7_-1".
		this(VSID, taskID, -1); 
	}
	
	public static boolean isIdentifierValid(String taskUniqueID)
	{
		try 
		{
		
        	// The match is unanchored and multiline, so any text containing text_digits_digits
        	// passes, e.g. "VS1_7_2"; "VS1_7_-1" fails because of the minus sign. Any exception is
        	// logged and reported as false.
        	final  String    regExp       =  "(\\S+" + DELIMITER + "\\d+" +
        								      DELIMITER + "\\d+)";
		 	return parse(taskUniqueID, regExp);
			
		} 
		catch (Exception e) 
		{
			Logger.LOG(e.getMessage());					
		}
	
		return false; 
		
	}

	
	/* @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return _taskID + _VSID.hashCode();
	}
	
	/* @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof TaskIdentifier))
			return false;
		
		TaskIdentifier other =(TaskIdentifier)obj;			
		
		// Example: (VS1,7) equals (VS1,7,3); (VS1,7,3) equals (VS1,7) and (VS1,7,3) but not
		// (VS1,7,4).
		if(_subTaskID == -1)
		{
			if((_taskID == other._taskID) &&
			   (_VSID.equals(other._VSID)))	
			{
				return true;
			}
		}
		else
		{
			if((_taskID == other._taskID) &&
			   ((_subTaskID == other._subTaskID) || (other._subTaskID == -1)) &&
			   (_VSID.equals(other._VSID)))			
			{
				return true;
			}
		}
		return false;
	}
	
	/* @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return " TaskID: " 		+ _taskID + 
			   " SubTaskID: " 	+ _subTaskID +
               " VendorID: "    + _VSID;			   
	}

	
	public String getTaskUniqueID()
	{
		return _taskUniqueID;
	} 	
	
	public String getTaskSubUniqueID()
	{
		return _taskSubUniqueID;
	} 	
	
	public String getServiceCenterID()
	{
		return _VSID;
	} 	
	
	public Object clone() throws CloneNotSupportedException
	{
		// All fields are Strings or ints, so the shallow copy is enough.
		TaskIdentifier taskIdentifier = (TaskIdentifier)super.clone();
		
		return taskIdentifier;
	}
	
    private static boolean parse(String string, String RegExp)
    {
            RE reCmd;
                                                 
         	try
			{
		         reCmd = new RE(RegExp, 
		              RE.MATCH_MULTILINE);
		          return reCmd.match(string);
			}
         	catch(RESyntaxException e)
    	 	{
         		Logger.WARNING("Regular expression syntax error " + e.getMessage(), e);
             	
         		return false;
             }
    }
	
}
