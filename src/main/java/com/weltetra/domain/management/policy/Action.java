/*
 * Carries an action ID with a short permission code, filled either by the constructor or from an
 * Action element's ID and permission attributes, and writes them back as a single Action element.
 */
package com.weltetra.domain.management.policy;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

/**
 * Represents action element.<br>
 *
 * An action contains as atributes: id, permission.<br>
 *
 * For details, see Actions.xml.
 *
 */

public class Action extends  AbsAction {

	private short _permission;

	protected Action() {};
	
	protected Action(int id, short permission) {
		setID(id);
		_permission = permission;
	}

	public void set(String name, Hashtable attrs)  {
		// Attributes of any other element are ignored, so both the ID and the permission stay
		// unchanged for them.
		if (name.equals(c_TAG_ACTION)) {
			super.set(name, attrs);
			_permission = Short.parseShort((String)attrs.get(c_ATTR_ACTION_PERMISSION));
		}
	}

	public String toXml() {
		XMLBuilder xb = new XMLBuilder();
		Hashtable ht = new Hashtable(2);
		ht.put(c_ATTR_ID, String.valueOf(getID()));
		ht.put(c_ATTR_ACTION_PERMISSION, String.valueOf(_permission));
		xb.addElement(c_TAG_ACTION, ht, false);
		xb.close();
		return xb.toString();
	}
	
	protected short getPermission() { return _permission; }
}
