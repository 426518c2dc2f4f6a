package com.weltetra.domain.management.policy;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is the xml representation of the fieldMatching tag
 * in fieldMatching list tag of FieldsMatching.xml, it's used by FieldMatchingDB.
 */
public class FieldMatchingName extends AbsFieldMatching {
	private String _name;
	/**
	 * Stays null until the first value tag arrives. While null, toXml writes an element with no
	 * children.
	 */
	private Vector _values = null;

	/**
	 * Each value tag's text is appended, so repeated values keep both their order and any
	 * duplicates.
	 */
	public void set(String name, String value) {
		if (name.equals(c_TAG_FM_VALUE)) {
			if (_values == null)
				_values = new Vector(3);
			
			_values.add(value);
		}
	}

	public void set(String name, Hashtable attrs) {
		// The id and name are taken only from the FieldMatching tag's attributes.
		if (name.equals(c_TAG_FIELD_MATCHING)) {
			super.set(name, attrs);
			_name = (String)attrs.get(c_ATTR_NAME);
		}
	}

	public String toXml() {
		XMLBuilder xb = new XMLBuilder();
		Hashtable ht = new Hashtable(2);
		ht.put(c_ATTR_ID, String.valueOf(getID()));
		ht.put(c_ATTR_NAME, _name);
		
		// add value tags without ids
		if (_values == null) {
			xb.addElement(c_TAG_FIELD_MATCHING, ht, true);			
		}
		else {
			xb.addElement(c_TAG_FIELD_MATCHING, ht, false);
			Iterator iter = _values.iterator();
			while (iter.hasNext()) {
				String value = (String) iter.next();
				xb.addElement(c_TAG_FM_VALUE, value);
			}
			xb.close();
		}
		return xb.toString();
	}
}
