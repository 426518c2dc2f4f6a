package com.weltetra.domain.management.policy;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

/**
 * Represents fieldMatching element.<br>
 *
 * A field matching would be any of the following:<br>
 * PLName<br>
 * DeviceName<br>
 * DeviceIP<br>
 * UserName<br>
 * UserPassword<br>
 * ProfileName<br>
 * OriginatorId<br>
 *
 * A FieldMatching contains two attributes: id and value.<br>
 * id - according to which one of the fields above it was taken.<br>
 * value - the value of it.
 */
public class FieldMatching extends AbsFieldMatching{
	private String _value;

	protected FieldMatching() {};
	
	protected FieldMatching(int id, String value) {
		super.setID(id);
		_value = value;
	}

	/**
	 * Reads the id and value from the FieldMatching tag's attributes. A missing value attribute
	 * leaves _value null.
	 */
	public void set(String name, Hashtable attrs)  {
		if (name.equals(c_TAG_FIELD_MATCHING)) {
			super.set(name, attrs);
			_value = (String)attrs.get(c_ATTR_FM_VALUE);
		}
	}

	/**
	 * Writes a single FieldMatching element with id and value attributes. Unlike the other toXml
	 * methods, it does not call close. A null value makes Hashtable.put throw
	 * NullPointerException.
	 */
	public String toXml() {
			XMLBuilder xb = new XMLBuilder();
			Hashtable ht = new Hashtable(2);
			ht.put(c_ATTR_ID,String.valueOf(getID()));
			ht.put(c_ATTR_FM_VALUE,_value);
			xb.addElement(c_TAG_FIELD_MATCHING, ht, true);
			return xb.toString();
	}
	
	protected String getValue() { return _value; }
}
