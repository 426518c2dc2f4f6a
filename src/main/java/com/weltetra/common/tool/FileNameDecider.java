package com.weltetra.common.tool;

/**
 * Use this to provide the name for the file that is being zipped.
 */
public interface FileNameDecider {
	
	/**
	 * Decides the name of the file that is being zipped.
	 */
	public String decide();
}
