/*
 * Base for action objects built from parsed XML callbacks; only set with attributes records
 * anything, parsing the ID attribute of an Action element, and subclasses supply toXml.
 */
package com.weltetra.domain.management.policy;

import java.util.Hashtable;

public abstract class AbsAction implements IPolicyTags,IPolicyConstant {
	private int _ID;

	public void set(String name, String value) {}

	public void set(String name, Hashtable attrs)  {
		if (name.equals(c_TAG_ACTION))
			_ID = Integer.parseInt((String)attrs.get(c_ATTR_ID));
	}

	public void start(String name) {}

	public void end(String name, boolean bFinished) {}

	public abstract String toXml();

	protected int getID()  { return _ID; }
	protected void setID(int id) { _ID = id; }
}
