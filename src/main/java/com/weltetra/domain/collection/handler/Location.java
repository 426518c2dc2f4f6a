/*
 * Holds an optional line count and an optional ParsingRule. start creates the rule on a PR tag,
 * end drops a rule whose text is empty, and the getters answer 0 or null when no rule is kept.
 */
package com.weltetra.domain.collection.handler;

import java.util.Hashtable;

public class Location  implements IColectionProfileBase  {

	/**
	 * -1 means unset or unparsable; CollectionParsingRule.end discards a location that still has
	 * -1 and no rule.
	 */
	protected int _NumOfLines = -1;
    protected ParsingRule _pr = null;	
	
	public boolean end(String tagName) {
		if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_LOC) == 0) {
			if(_pr != null && "".equals(_pr._Value))
                _pr = null;
	        return true;
	    } 
		return false;
	}

	public int getNumberOfLines() {
		return _NumOfLines;
	}

	public int getParenthesesNumber() {
		 if(_pr == null)
			 return 0;
	     return _pr._PN;
	}

	public String getValue() {
		 if(_pr == null)
		   return null;
	     
		return _pr._Value;
	}

	public IColectionProfileBase set(String tagName, String value) {
		return  null;
	}
	
	public IColectionProfileBase set(String tag, Hashtable attr) {
		if(attr.containsKey(ITagConstants.c_TAG_L_NumberOfLines)) {
			final String s = (String)attr.get(ITagConstants.c_TAG_L_NumberOfLines);
			try {
				_NumOfLines = Integer.parseInt(s);
			} catch(Exception e) {
				_NumOfLines = ITagConstants.c_TAG_I_ERR;
			}
		}
		return null;
	}

	public IColectionProfileBase start(String tagName) {
		if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_ParsingRule) == 0) {
			_pr = new ParsingRule();
			return _pr;
		} else return null;
	}

	public void validate(String tagName) {
		
	}

}
