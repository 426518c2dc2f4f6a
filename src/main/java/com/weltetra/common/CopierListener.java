package com.weltetra.common;

import java.io.File;

/**
 * Listener for Copier.
 * Call preCopy() callback before a item is about to copy.
 * Call onCopy() callback after a item copy is completed.
 * If preCopy() returns false, this specific item not copied.
 * otherwise the item is copied.
 * onCopy() can be used for notify user of some action after copy is finished.
 * For example Log copy or Update some table.
 * 
 *
 */
public interface CopierListener {
	/**
	 * Called before a item is about to copy.
	 * @param from Name of item, complete path.
	 * @param to Destination of item.
	 */
	public boolean preCopy(File from, String to);
	/**
	 * Called after a item copy is completed.
	 * @param from Name of item, complete path.
	 * @param result Result of operation.
	 */
	public void onCopy(File from, boolean result);
}
