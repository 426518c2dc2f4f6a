/*
 * Checked exception raised when a toolkit name has no entry; it keeps that name for callers but
 * sets no message.
 */
package com.weltetra.domain.toolkit;

public class ToolkitNotFoundException
  extends Exception {

	private static final long serialVersionUID = 1L;
	private String toolkitName;
	
public ToolkitNotFoundException(String toolkitName) {
	super();
	this.toolkitName = toolkitName;
}

/**
 * @return the toolkitName
 */
public String getToolkitName() {
	return toolkitName;
}

}
