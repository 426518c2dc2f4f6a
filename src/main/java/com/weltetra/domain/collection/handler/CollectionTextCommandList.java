/*
 * Holds one list of command parts plus an R flag read from its attributes. CollectionRoutine.start
 * creates it and assigns the empty part vector, start then adds a part per TCP tag, validate drops
 * the newest part if it is unusable, and end clears the whole list when R failed to parse.
 */
package com.weltetra.domain.collection.handler;

import java.util.Hashtable;
import java.util.Vector;

public class CollectionTextCommandList implements IColectionProfileBase {
   protected int _R = 0;
   protected Vector<CollectionTextCommandPart> _TCL = null;

    /* (non-Javadoc)
	 * @see com.weltetra.domain.collection.handler.IColectionProfileBase#end(java.lang.String)
	 */
	public boolean end(String tagName) {
	       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_TextCommandPartList) == 0) {
	    	   if(_R == ITagConstants.c_TAG_C_ERR) {
	    		   _TCL = null;
	    	   }
               return true;
           } else
       	              return false;
	 }

    public Vector<CollectionTextCommandPart> getCommandPartsList() {
        return _TCL;
     }
    public boolean hasReturnValue() { 
	  return (_R == 1);
    }

	public IColectionProfileBase set(String tagName, String value) {
		return null;
	}
	
	public IColectionProfileBase set(String tag, Hashtable attr) {
		if(tag.compareToIgnoreCase(ITagConstants.c_TAG_TextCommandPartList) == 0) {
		   if(attr.containsKey(ITagConstants.c_TAG_R)) {
			  final String s = attr.get(ITagConstants.c_TAG_R).toString();
		      try {
			      // A non-integer R stores '*' (42) instead, which end treats as an error and
			      // hasReturnValue as false.
			      _R = (char)Integer.parseInt(s);
		      } catch(Exception e) {
			    _R = ITagConstants.c_TAG_C_ERR;
		      }
		  }
		}
		return null;
	}
	
	
	@Override
	public IColectionProfileBase start(String tagName) {
       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_TextCommandPart) == 0) {
         final CollectionTextCommandPart ret = new CollectionTextCommandPart();
         // Needs _TCL to be non-null, which the owning routine sets before handing out this
         // handler.
         _TCL.addElement(ret);
         return ret;
      }
     else 
        return null;
   }

	@Override
	public void validate(String tagName) {
        if(_TCL != null && _TCL.size() > 0) {
           final CollectionTextCommandPart ctp = _TCL.lastElement();
           // A part is dropped when its command type failed to parse or it gathered no value text.
           if(ctp != null && ( (ctp._Cmd == ITagConstants.c_TAG_C_ERR) || "".equals(ctp._Value))) {
                 _TCL.remove(_TCL.size() - 1);
		   }
		}
	}

}
