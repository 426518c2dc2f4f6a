package com.weltetra.domain.management.policy;

import java.util.Hashtable;

/**
 * Represents an object that is part of PolicyManagement xml,and that
 * we need to parse when importing,using it's value and attributes.
 */
public interface IPolicyTags {
	/**
	 * Parse callbacks forwarded by the DB handlers. The attribute form receives a tag's
	 * attributes, and the string form receives its text.
	 */
	public void set(String name, String value);
	public void set(String name, Hashtable attrs);
	public void start(String name);
	public void end(String name, boolean bFinished);
	public String toXml();
}
