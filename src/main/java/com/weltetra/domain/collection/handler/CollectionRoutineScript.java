/*
 * Collects a routine's script text and timeout: each V value becomes one line of _Value and a TO
 * attribute sets _TO. It has no child elements, and CollectionRoutine decides whether to keep it
 * by checking _Value and _TO when the script tag closes.
 */
package com.weltetra.domain.collection.handler;

import java.util.Hashtable;

public class CollectionRoutineScript implements IColectionProfileBase {

	/**
	 * Stays 0 when TO is absent and becomes -1 when it isn't an integer, which makes
	 * CollectionRoutine.validate drop the script.
	 */
	protected int _TO = 0;
	protected StringBuffer _Value = new StringBuffer();

	 public CollectionRoutineScript() {
	}
	 
   public boolean end(String tagName) {
	if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_SCRIPT) == 0) 
		return true;
	return false;
   }

	public IColectionProfileBase set(String tagName, String value) {
		if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_VALUE) == 0) {
			  // Every value gets a CR LF pair after it, e.g. values "a" then "b" give
			  // "a\r\nb\r\n".
			  _Value.append((new StringBuilder(String.valueOf((new StringBuilder(String.valueOf(value))).append("\r").toString()))).append("\n").toString());
            }
		return null;
	}
	  public IColectionProfileBase set(String tag, Hashtable attr) {
		     if(attr.containsKey(ITagConstants.c_TAG_SCRIPT_TIMEOUT)) {
			   final String s = (String)attr.get(ITagConstants.c_TAG_SCRIPT_TIMEOUT);
			   try {
				   _TO = Integer.parseInt(s);
			   } catch(Exception e) {
				    _TO = ITagConstants.c_TAG_I_ERR;
				    
			   }
		  }
		   return null;
    }

	
	 public IColectionProfileBase start(String tagName) {
         
		   return null;
	}

	  public void validate(String tagName) {
	  }
	  
	public int get_TO() {
		return _TO;
	 }
	public StringBuffer get_Value() {
		return _Value;
   }

	/**
	 * Equal when the timeouts match and both buffers hold the same characters; the same buffer
	 * object short-circuits to true.
	 */
	public boolean equals(CollectionRoutineScript other) {
		if(other == null)
			return false;
		if(_TO != other._TO)
			return false;
		if(_Value == other._Value)
			return true;
		if((_Value == null && other._Value != null) ||  (other._Value == null && _Value != null))
			return false;
	    return  _Value.toString().equals(other._Value.toString());	
		
	}

}
