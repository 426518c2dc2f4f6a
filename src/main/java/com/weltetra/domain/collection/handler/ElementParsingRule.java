package com.weltetra.domain.collection.handler;

import com.weltetra.domain.collection.collector.tool.IConstant;

import java.util.Hashtable;

public class ElementParsingRule   implements IColectionProfileBase, IConstant  {
	protected String _F = null;
    protected int _PID = -1; 
    protected char _T;
    protected int _RV = 0; 
    protected String _ON = null; 
    protected int _VL = 0;
    protected  ParsingRule _PN;
    
    public ElementParsingRule() {}

	public boolean end(String tagName) {
		if( tagName.compareToIgnoreCase(ITagConstants.c_TAG_ElementParsingRule) == 0) {
			if(_T == ITagConstants.c_TAG_C_ERR) {
				 _PN = null;
			}
	        return true;
		}
		return false;
	}
	
	public String getFormat() {
          return _F;
    }
    public int getID()	{
         return _PID;
    }
    public String getOrderNumber() {
        return _ON;
	}  

	public ParsingRule getParsingRule() {
	    return _PN;
	}
	public char getType() {
          return _T;
	}
	public int getValueLength() {
	    return _VL;
   }  
	public boolean hasReturnValue() {
         return (_RV == 1);
	}

	public IColectionProfileBase set(String tagName, String value) {
		return null;
	}

	
	public IColectionProfileBase set(String tag, Hashtable attr) {
		 if(attr.containsKey(ITagConstants.c_TAG_T)) {
			   final String s = attr.get(ITagConstants.c_TAG_T).toString();
			   try {
			      _T = (char)Integer.parseInt(s);
			    } catch(Exception e) {
			     _T = ITagConstants.c_TAG_C_ERR;
              }
		 }
	     if(attr.containsKey(ITagConstants.c_TAG_EPR_Format))
	            _F = attr.get(ITagConstants.c_TAG_EPR_Format).toString();
	     if(attr.containsKey(ITagConstants.c_TAG_PropertyID)) {
		    final String s = (String)attr.get(ITagConstants.c_TAG_PropertyID);
	        try {
			   _PID = Integer.parseInt(s);
	        } catch(Exception e) {
			   _PID = -1;
			   if(_T != '\u0003')
				   _T = ITagConstants.c_TAG_C_ERR;
	        }
	    }
	    if(attr.containsKey(ITagConstants.c_TAG_EPR_OrderNumber))
	           _ON = attr.get(ITagConstants.c_TAG_EPR_OrderNumber).toString();
	    if(attr.containsKey(ITagConstants.c_TAG_ReturnValue)) {
		   final String s = (String)attr.get(ITagConstants.c_TAG_ReturnValue);
		   try {
			   _RV = Integer.parseInt(s);
		   } catch(Exception e) {
			  _RV = 0;
		   }
	    }
	    if(attr.containsKey(ITagConstants.c_TAG_EPR_ValueLength)) {
		     final String s = (String)attr.get(ITagConstants.c_TAG_EPR_ValueLength);
		     try {
		        _VL = Integer.parseInt(s);
		    } catch(Exception e) {
			    _VL = 0;
		    }
		}
		
		return null;
	}
	
	public IColectionProfileBase start(String tagName) {
		  if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_ParsingRule) == 0) {
			  _PN = new ParsingRule();
			  return _PN;
		  } else return null;
	}

	public void validate(String tagName) {
		if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_ParsingRule) == 0)
		   if(_PN != null && (_PN._Value == null || _PN._Value.length() == 0))
               _PN = null;

	}


	
}
