package com.weltetra.domain.collection.handler;

import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Vector;

public class CollectionParsingRule  implements IColectionProfileBase, IConstant {

	protected Location _loc = null;

	 // Index, property or Time parsing rules:
	 protected Vector<ElementParsingRule> _parsingRulesIdx; //ID type 2
	 protected ElementParsingRule _Time; //ID type 3
	 protected Vector<ElementParsingRule> _parsingRulesProp; //// ID type 1
 
 
    public CollectionParsingRule() {
	   _loc = null;
       _parsingRulesIdx = null;
       _Time = null;
       _parsingRulesProp = null;
    	
    }
    
    /* (non-Javadoc)
	 * @see com.weltetra.domain.collection.handler.IColectionProfileBase#end(java.lang.String)
	 */
    public boolean end(String tagName) {
       if( tagName.compareToIgnoreCase(ITagConstants.c_TAG_Header) != 0 && tagName.compareToIgnoreCase(ITagConstants.c_TAG_Entry) != 0 && tagName.compareToIgnoreCase(ITagConstants.c_TAG_Footer) != 0) {
    	   	   return false;
       }
       if(_loc != null && _loc._pr == null && _loc._NumOfLines == -1)
           _loc = null;
       if(_parsingRulesIdx != null && _parsingRulesIdx.size() == 0)
	       _parsingRulesIdx = null;
       if(_Time != null && _Time._F == null)
	       _Time = null;
       if(_parsingRulesProp != null && _parsingRulesProp.size() == 0) 
	       _parsingRulesProp = null;
       
       return true;
    }

	public Vector<ElementParsingRule> getIndexParsingRules() {
		return _parsingRulesIdx;
	}

	public Location getLocation() {
		return _loc;
	}
	public ParsingRule getParsingRule() {
		if(_loc == null)
			return null;
		return _loc._pr;
	}

	public Vector<ElementParsingRule> getPropertyParsingRules() {
		return _parsingRulesProp;
	}
	public ElementParsingRule getTimeParsingRule() {
		return _Time;
	}

	public IColectionProfileBase set(String tagName, String value) {
		return null;
    }

	 
	  public IColectionProfileBase set(String tagName, Hashtable attr) {
       if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_ElementParsingRule) == 0) {
    	   String t = null;
              if(attr.containsKey(ITagConstants.c_TAG_T))
            	  t = attr.get(ITagConstants.c_TAG_T).toString();
              final ElementParsingRule pi = new ElementParsingRule();
              char id;
              try {
           	      id = (char)Integer.parseInt(t);
                  switch(id) {
                     case '\u0001':
                        if(_parsingRulesProp == null)
                    	   _parsingRulesProp = new Vector<ElementParsingRule>();
                        _parsingRulesProp.addElement(pi);
                        break;
                    case '\u0002':
                       if(_parsingRulesIdx == null)
    	            	   _parsingRulesIdx = new Vector<ElementParsingRule>();
                       _parsingRulesIdx.addElement(pi);
                       break;
                    case '\u0003':
    	                _Time = pi;
                        break;
                  }
              } catch(Exception e) {
                  Logger.WARNING("Error in setting Collection profile base",e);
              }
               pi.set(tagName, attr);
               return pi;
            } 
               return null;
		
	}
	  public IColectionProfileBase start(String tagName) {
		if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_LOC) == 0) {
             _loc = new Location();
             return _loc;
        } else 
             return null;
	}
	public void validate(String tagName) {
		  if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_ElementParsingRuleList) == 0) {
			  if(_parsingRulesIdx !=  null && _parsingRulesIdx.size() == 0)
	              _parsingRulesIdx = null;
	          if(_parsingRulesProp != null && _parsingRulesProp.size() == 0) 
	              _parsingRulesProp = null;
	          if(_Time != null && _Time._PN == null)
	              _Time = null;

		} else if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_ElementParsingRule) == 0) {
		  if(_parsingRulesIdx !=  null && _parsingRulesIdx.size() > 0) {
			 ElementParsingRule epr = _parsingRulesIdx.lastElement();
             if((epr != null && epr._T == ITagConstants.c_TAG_C_ERR) || epr == null)
                _parsingRulesIdx.removeElementAt(_parsingRulesIdx.size() - 1);
         }
         if(_parsingRulesProp != null && _parsingRulesProp.size() > 0) {
            ElementParsingRule epr = _parsingRulesProp.lastElement();
            if((epr != null && epr._T == ITagConstants.c_TAG_C_ERR) || epr == null)
            	_parsingRulesProp.removeElementAt(_parsingRulesProp.size() - 1);
         }

	  }
   }


}
