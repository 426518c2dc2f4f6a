package com.weltetra.domain.collection.handler;

import com.weltetra.domain.collection.collector.tool.IConstant;

import java.util.Hashtable;
import java.util.Vector;

public class CollectionRoutine implements IColectionProfileBase, IConstant {

	protected int _ID = ITagConstants.c_TAG_I_ERR;
	protected int _IL = 0;
	protected char _T = '\u0001';
	protected String _N = "";
	protected CollectionRoutineScript _Scr = null;
    protected Vector<CollectionTextCommandList> _TCL = null;
    protected CollectionParsingRule _Header = null;
    protected CollectionParsingRule _Entry = null;
    protected CollectionParsingRule _Footer = null;
    
    /* (non-Javadoc)
	 * @see com.weltetra.domain.collection.handler.IColectionProfileBase#end(java.lang.String)
	 */
	public boolean end(String tagName) {
	       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_CollectionRoutine) == 0) {
	    	   if(_T == ITagConstants.c_TAG_C_ERR) {
	    		   _TCL = null;
	    		   _Scr = null;
	    	       _Entry = null;
	    	       _Header = null;
	    	   }
               if(_Scr != null && _Scr._Value == null)
	               _Scr = null;
	           return true;
	    	}
	       return false;
	}


	public Vector<CollectionTextCommandList> getCommandList()
    {
       return _TCL;
    }

	public int getID() {
         return _ID;
	}
    public CollectionParsingRule getParsingRulesEntry() {
       return _Entry;
    }
    public CollectionParsingRule getParsingRulesFooter() {
       return _Footer;
    }
    public CollectionParsingRule getParsingRulesHeader()	{
       return _Header;
    }
      public int getTimeout() {
         if(_Scr != null)
           return _Scr.get_TO();
         else
        	return 0;
    }
      public char getType() {
    	return _T;
      }
      public boolean getIL() {
  	    if(_IL == 1)
		       return true;
  	      else 
		       return false;	
    }

      public String getName() {
	     return _N;
      }
	public IColectionProfileBase set(String tagName, String value) {
		return null;
    }

	  public IColectionProfileBase set(String tag, Hashtable attr) {
		if(attr.containsKey(ITagConstants.c_TAG_T)) {
		   final String s = (String)attr.get(ITagConstants.c_TAG_T);
		   try {
			  _T = (char)Integer.parseInt(s);
		   } catch(Exception e) {
			  _T = ITagConstants.c_TAG_C_ERR;
		   }
		}
		if(attr.containsKey(ITagConstants.c_TAG_ID)) {
	      final String t = attr.get(ITagConstants.c_TAG_ID).toString();
	      try {
		       _ID = Integer.parseInt(t);
	      } catch(Exception e) 	{
		      _ID = ITagConstants.c_TAG_I_ERR;
	          _T = ITagConstants.c_TAG_C_ERR; // by default id is necessary 
	      }
         }
	       if(attr.containsKey(ITagConstants.c_TAG_IGNORE_LOGIN)) {
	           final String t = attr.get(ITagConstants.c_TAG_IGNORE_LOGIN).toString();
	           try {
		          _IL = Integer.parseInt(t);
	          } catch(Exception e) {
		          _IL = 0; // By default log in
	          }
	       }
	       if(attr.containsKey(ITagConstants.c_TAG_NAME))
	             _N = attr.get(ITagConstants.c_TAG_NAME).toString();
           return null;
    }

	
	   public IColectionProfileBase start(String tagName) {
	       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_TextCommandList) == 0)
              {
                  _TCL = new Vector<CollectionTextCommandList>();
                  return null;
              }
               if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_TextCommandPartList) == 0)
              {
                  CollectionTextCommandList cmdl = new CollectionTextCommandList();
                  _TCL.addElement(cmdl);
		          cmdl._TCL = new Vector<CollectionTextCommandPart>();
                  return cmdl;
              }

               if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_Header) == 0) {
                  _Header = new CollectionParsingRule();
                  return _Header;
              }
              if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_Entry) == 0) {
                  _Entry = new CollectionParsingRule();
                  return _Entry;
              }
              if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_Footer) == 0) {
                  _Footer = new CollectionParsingRule();
                  return _Footer;
              }
               if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_SCRIPT) == 0)
              {
                  _Scr = new CollectionRoutineScript();
	          return _Scr;
              }
              return null;
    }

   public void validate(String tagName)
   {
       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_TextCommandList) == 0) {
		  if(_TCL != null && _TCL.size() == 0)
              _TCL = null;
       }
       else 
       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_TextCommandPartList) == 0) {
		  if(_TCL != null && _TCL.size() > 0) {
			  CollectionTextCommandList cmdl = _TCL.get(_TCL.size() - 1);
              if(cmdl._TCL == null || cmdl._TCL != null && cmdl._TCL.size() == 0)
                   _TCL.removeElementAt(_TCL.size() - 1);
         }
       }
       else 
       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_Header) == 0) {
		  if(_Header._loc == null  && _Header._parsingRulesIdx == null && _Header._parsingRulesProp == null  && _Header._Time == null)
                _Header = null;
       }
       else 
       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_Entry) == 0) {
		  if(_Entry._loc == null  && _Entry._parsingRulesIdx == null && _Entry._parsingRulesProp == null  && _Entry._Time == null)
			   _Entry = null;
               else
			if(_Header != null && _Header._Time != null)
                 _Entry._Time = null;
       }
       else 
       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_Footer) == 0) {
		     if(_Footer._loc == null  && _Footer._parsingRulesIdx == null && _Footer._parsingRulesProp == null  && _Footer._Time == null) 
                _Footer = null;
       }
       else
       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_SCRIPT) == 0)
       {
	        if(_Scr != null && (_Scr._Value == null || _Scr._TO == -1))
              _Scr = null;
       }
   }


	public String getValue() {
		return _Scr._Value.toString();
	}


}
