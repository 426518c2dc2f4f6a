/*
 * Lazily creates one shared ActionManager, using double-checked locking on a volatile field.
 */
package com.weltetra.domain.management;

import org.xml.sax.SAXException;

public class ActionManagerFactory {
	private static volatile ActionManager _actionManager = null;

	public ActionManagerFactory() throws SAXException {}

	public static ActionManager getActionManager()
	{
		// If construction throws, the field stays null and the next call tries again.
		if (_actionManager == null) {
			synchronized (ActionManager.class) {
				if (_actionManager == null) {
					_actionManager = new ActionManager();
				}
			}
		}
		return _actionManager;
	}
}
