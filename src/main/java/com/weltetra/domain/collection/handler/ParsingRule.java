/*
 * Leaf handler for one parsing rule: V values are concatenated into _Value with no separator, e.g.
 * "ab" then "cd" gives "abcd", and a PN attribute sets the parentheses number.
 */
package com.weltetra.domain.collection.handler;

import java.util.Hashtable;

 public class ParsingRule  implements IColectionProfileBase {
  protected  int  _PN;
  protected String _Value = "";
	
  public ParsingRule() {}
  
  public boolean end(String tagName) {
	if(tagName.compareToIgnoreCase(ITagConstants.c_TAG_ParsingRule) == 0)	
		return true;
	return false;
  }

  public int getParenthesesNumber()	{
	return _PN;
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
		 if(attr.containsKey(ITagConstants.c_TAG_PR_ParenthesesNumber)) {
			   final String s = (String)attr.get(ITagConstants.c_TAG_PR_ParenthesesNumber);
			   try {
				   _PN = Integer.parseInt(s);
			   } catch(Exception e) {
				   // A non-integer PN falls back to 0, the same value as when the attribute is
				   // absent.
				   _PN = 0;
			   }
		 }
		 return null;
	}


	

 
	public IColectionProfileBase start(String tagName) {
		return null;
	}

  public void validate(String tagName) { }

}
