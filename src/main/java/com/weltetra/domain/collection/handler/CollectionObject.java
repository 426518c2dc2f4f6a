package com.weltetra.domain.collection.handler;

import com.weltetra.domain.collection.collector.tool.IConstant;

import java.util.Hashtable;
import java.util.Vector;

public class CollectionObject implements IColectionProfileBase, IConstant {
	
	 protected char _Type = '\u0001';
	 protected int _Pro = 2;
	 protected int _ID = ITagConstants.c_TAG_I_ERR;
	 protected Vector<CollectionRoutine> _CollectionRoutineList;

	 public boolean end(String tagName) {
		if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_OBJECT) == 0) {
			return true;
		}
	    return false;
	}

	public Vector<CollectionRoutine> getCRs() {
		return _CollectionRoutineList;
	}
	public int getID() {
		return _ID;
	}
	public char getType() {
		return _Type;
	}

	
	public IColectionProfileBase set(String tagName, String value) {
		return null;
	}

	public IColectionProfileBase set(String tag, Hashtable attr) {
		String s = null;
		if(attr.containsKey(ITagConstants.c_TAG_T)) {
			s = attr.get(ITagConstants.c_TAG_T).toString();	
		}
		try {
			_Type = (char)Integer.parseInt(s); 
		} catch(Exception e) {
			_Type = '\u0001';
		}
		if(attr.containsKey(ITagConstants.c_TAG_ID)) {
			s = (String)attr.get(ITagConstants.c_TAG_ID);
			try {
				_ID = Integer.parseInt(s); 
			} catch(Exception e) {
				_ID = ITagConstants.c_TAG_I_ERR;
			}
		}
		return null;
	}
	
	
	 public IColectionProfileBase start(String tagName) {
		if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_CollectionRoutineList) == 0) {
			_CollectionRoutineList = new Vector<CollectionRoutine>(); 
			return null;
		} else if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_CollectionRoutine) == 0) {
			CollectionRoutine ret = new CollectionRoutine();
			_CollectionRoutineList.addElement(ret);
			return ret;
		}
		return null;
	}
	
	 public void validate(String tagName) {
	     if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_CollectionRoutineList) == 0) {
		       if(_CollectionRoutineList != null && _CollectionRoutineList.size() == 0)
	                _CollectionRoutineList = null;
	     }
	     if(_CollectionRoutineList != null) {
	        if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_CollectionRoutine) == 0) {
		       if(_CollectionRoutineList.size() > 0) {
			      CollectionRoutine cr = _CollectionRoutineList.get(_CollectionRoutineList.size() - 1);
			      if((cr._Entry == null && cr._Header == null && cr._Scr == null && cr._TCL == null)) {
				     _CollectionRoutineList.removeElementAt(_CollectionRoutineList.size() - 1);
			      }
		       }
		    }
	    }
	}
	 

}
