package com.weltetra.domain.management.policy;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * A DB of all actions.<br>
 *
 * The DB has an xml representation that contains a list
 * of all the actions (_vecOfActions).
 *
 * All the actions are unique, therefore, only one instance of
 * this class is needed.<br>
 * This class implements Singleton.
 */

public class ActionDB implements IClassHandler {

	private static String ACTION_FILE_NAME = "Actions.xml";

	/**
	 * Singleton
	 */
	private static volatile ActionDB _actionDB = null; 
	
	private IPolicyTags _current;
	private Vector _vecOfActions;
	
	/**
	 * Loads Actions.xml from the PolicyManagement directory under the site data path. A parse
	 * failure reaches the caller of getInstance as SAXException.
	 */
	private ActionDB() throws SAXException {
		_vecOfActions = new Vector(13);
		init(SiteManager.getPathForSiteData() + IPolicyConstant.c_POLICY_MANAGEMENT_DIR_NAME + ACTION_FILE_NAME);
	}

	/**
	 * Double-checked locking. The volatile field keeps other threads from seeing a partly built
	 * instance. If construction throws, the field stays null and the next call tries again.
	 */
	public static ActionDB getInstance() throws SAXException {
		if (_actionDB == null) {
			synchronized (ActionDB.class) {
				if (_actionDB == null) {
					_actionDB = new ActionDB();
				}
			}
		}
		return _actionDB;
	}

	/**
	 * Read the Actions.xml file into _vecOfActions.
	 *
	 * @param fileName full path of the file.
	 */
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

	/**
	 * Only an Action tag opens a new ActionName. Tags nested inside it are forwarded to the entry
	 * being built, and tags outside any Action are ignored.
	 */
	public void start(String name) throws SAXException {
		if (_current == null) {
			if (name.equals(IPolicyConstant.c_TAG_ACTION))
				_current = new ActionName();
		}
		if (_current != null)
			_current.start(name);
	}

	public void end(String name, boolean bFinished) throws SAXException {
		// The Action end tag stores the built entry and clears it, so that end event is never
		// forwarded to the entry itself.
		if (name.equals(IPolicyConstant.c_TAG_ACTION)) {
			_vecOfActions.add(_current);
			_current = null;
		}

		if (_current != null)
			_current.end(name, bFinished);
	}

	public void startDoc() throws SAXException {}

	public void endDoc() throws SAXException {}

	public Object getSearchResult() { return null; }

	public String getTagName() { return null; }

	/**
	 *
	 * @return xml representation of all the actions of the DB
	 */
	protected String toXml()  {
		XMLBuilder xb = new XMLBuilder();
		xb.addElement(IPolicyConstant.c_TAG_ACTION_ROOT, false);
		// Only the actions the site's license allows are listed, in the order they were read.
		Vector vecOfAllowedActions = applyLicenseOnActions();
		for (int i = 0; i < vecOfAllowedActions.size(); ++i) {
			xb.addNode(((ActionName)vecOfAllowedActions.get(i)).toXml());
		}
		xb.close();
		return xb.toString();
	}

	/**
	 * Filter actions to display according to licenses
	 * @return the actions allowed for the current site
	 */
	private Vector applyLicenseOnActions() {
		Vector result = new Vector();
		SiteManager manager = SiteManagerFactory.getSiteManager();
		// Lite sites see only this fixed subset of action IDs. All other sites get the full list.
		if (manager.isLiteVSE()) {
			for (int i = 0; i < _vecOfActions.size(); i++) {
				ActionName name = (ActionName)_vecOfActions.get(i);
				if ((name.getID() == IPolicyConstant.c_ACTION_GET_FILE)
						|| (name.getID() == IPolicyConstant.c_ACTION_REMOTE_ACCESS)
						|| (name.getID() == IPolicyConstant.c_ACTION_SW_DISTRIBUTION)
						|| (name.getID() == IPolicyConstant.c_ACTION_ANY)
						|| (name.getID() == IPolicyConstant.c_ACTION_SITE_UPGRADE)
						|| (name.getID() == IPolicyConstant.c_ACTION_SEND_FILE)) {
					result.add(name);
				}
			}
		}
		else {
			// This is the DB's own vector rather than a new one, so changes to the result would
			// change the DB.
			result = _vecOfActions;
		}
		return result;
	}

}
