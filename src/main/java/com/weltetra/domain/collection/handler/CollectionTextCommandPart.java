package com.weltetra.domain.collection.handler;

import com.weltetra.domain.collection.collector.tool.IConstant;

import java.util.Hashtable;

public class CollectionTextCommandPart  implements IColectionProfileBase, IConstant  {
   protected char _Cmd = '\u0001';
   protected String _Value = "";

   public boolean end(String tagName) {
	       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_TextCommandPart) == 0) {
	    	   if(_Cmd == ITagConstants.c_TAG_C_ERR) {
	    		   _Value = "";
	    	   }
               return true;
           }
	       return false;
    }
	
	public char getCommandType() {
     return _Cmd;
    }

    public String getValue() {
           return _Value;
    }

	public IColectionProfileBase set(String tagName, String value) {
		if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_VALUE) == 0) {
		  _Value = (new StringBuilder(String.valueOf(_Value))).append(value).toString();
		} 
		return null;
	}


    public IColectionProfileBase set(String tag, Hashtable attr) {
	   if(tag.compareToIgnoreCase(ITagConstants.c_TAG_TextCommandPart) == 0) {
         if(attr.containsKey(ITagConstants.c_TAG_T)) {
		    final String s = attr.get(ITagConstants.c_TAG_T).toString();
		    try {
			    _Cmd = (char)Integer.parseInt(s);
		    } catch(Exception e) {
			    _Cmd = ITagConstants.c_TAG_C_ERR;
                }
           }
     }
   return null;
  }
	
    public IColectionProfileBase start(String tagName) {
		return null;
	}

    public void validate(String tagName) {}

}
