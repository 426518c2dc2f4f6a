/*
 * Loads FieldsMatching.xml from the policy management directory under the site data path and keeps
 * each FieldMatching element as a FieldMatchingName, writing them all back inside one
 * FieldMatchingList element. getInstance creates it lazily, and the constructor reads the whole
 * file before returning. The XML reader then drives start, set and end: start opens a new entry on
 * a FieldMatching tag, set forwards text and attributes to it while it is open, and end stores it
 * and clears the slot.
 */
package com.weltetra.domain.management.policy;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.management.SiteManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

public class FieldMatchingDB implements IClassHandler {
	private static String FIELD_MATCHING_FILE_NAME = "FieldsMatching.xml";

	/**
	 * Singleton
	 */
	private static volatile FieldMatchingDB _fieldMatchingDB = null;
	
	/**
	 * The entry being filled between its start and end tags; it is null outside one, so tags there
	 * are ignored.
	 */
	private IPolicyTags _current;
	private Vector _vecOfFieldMatching;

	public FieldMatchingDB() throws SAXException {
		_vecOfFieldMatching = new Vector(15);
		init(SiteManager.getPathForSiteData() + IPolicyConstant.c_POLICY_MANAGEMENT_DIR_NAME + FIELD_MATCHING_FILE_NAME);
	}

	public static FieldMatchingDB getInstance() throws SAXException {

		if (_fieldMatchingDB == null) {
			synchronized (FieldMatchingDB.class) {
				// The second null check inside the lock stops two threads that both saw null from
				// each building an instance.
				if (_fieldMatchingDB == null) {
					_fieldMatchingDB = new FieldMatchingDB();
				}
			}
		}
		return _fieldMatchingDB;
	}

	private void init(String fileName) throws SAXException {
		File file = new File(fileName);
		JDocument doc = new JDocument(file);
		doc.read(this);
	}

	public void set(String name, String value) throws SAXException {
		if (_current != null)
			_current.set(name, value);
	}

	public void set(String name, Hashtable attrs) throws SAXException {
		if (_current != null)
			_current.set(name, attrs);
	}

	public void start(String name) throws SAXException {
		if (_current == null) {
			if (name.equals(IPolicyConstant.c_TAG_FIELD_MATCHING))
				_current = new FieldMatchingName();
		}
		if (_current != null)
			_current.start(name);
	}

	public void end(String name, boolean bFinished) throws SAXException {
		// The finished entry is stored and then cleared, so the end of its own tag is never
		// forwarded to it.
		if (name.equals(IPolicyConstant.c_TAG_FIELD_MATCHING)) {
			_vecOfFieldMatching.add(_current);
			_current = null;
		}

		if (_current != null)
			_current.end(name, bFinished);
	}

	public void startDoc() throws SAXException {}

	public void endDoc() throws SAXException {}

	public Object getSearchResult() { return null; }

	public String getTagName() { return null; }

	public String toXml()  {
		XMLBuilder xb = new XMLBuilder();
		xb.addElement(IPolicyConstant.c_TAG_FIELD_MATCHING_ROOT, false);
		for (int i = 0; i < _vecOfFieldMatching.size(); ++i) {
			xb.addNode(((FieldMatchingName)_vecOfFieldMatching.get(i)).toXml());
		}
		xb.close();
		return xb.toString();
	}

}
