/*
 * Storage contract for Tool objects keyed by name; callers treat a null from getToolkit as not
 * found.
 */
package com.weltetra.domain.toolkit;

import java.util.Collection;

public interface ToolkitRepository {
	
	public void addToolkit(Tool toolkit);
	public void deleteToolkit(String toolkitName)
		throws ToolkitNotFoundException;
	public Collection getAllToolkits();
	public Tool getToolkit(String toolkitName);
}
