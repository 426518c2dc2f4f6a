package com.weltetra.domain.management.policy;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

/**
 * This class is the xml representation of the action tag
 * in action list tag of Actions.xml, it's used by ActionDB.
 */
public class ActionName extends AbsAction {
	private String _name;

	/**
	 * Only the text of the Name tag becomes the action's name. Any other text is ignored.
	 */
	public void set(String name, String value) {
		if (name.equals(c_TAG_ACTION_NAME))
			_name = value;
	}

	public void set(String name, Hashtable attrs) {
		super.set(name, attrs);
	}

	/**
	 * Writes the id as an attribute and the name as a child Name element.
	 */
	public String toXml() {
		XMLBuilder xb = new XMLBuilder();
		Hashtable ht = new Hashtable(1);
		ht.put(c_ATTR_ID, String.valueOf(getID()));
		xb.addElement(c_TAG_ACTION, ht, false);
		xb.addElement(c_TAG_ACTION_NAME, _name);
		xb.close();
		return xb.toString();
	}
}
