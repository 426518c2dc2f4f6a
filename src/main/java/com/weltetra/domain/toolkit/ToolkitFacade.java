/*
 * Contract for toolkit operations: list all toolkits as XML, create one from a file, delete one by
 * name, or look one up by name.
 */
package com.weltetra.domain.toolkit;

import java.io.File;
import java.util.Date;

public interface ToolkitFacade {

	public String getToolkitsAsXML();
	
	public void createToolkit(String toolkitName, File content, Date creationDate)
	  throws ToolkitCreationException;
	
	public void deleteToolkit(String toolkitName)
		throws ToolkitNotFoundException;
	
	public Tool getToolkit(String toolkitName) 
		throws ToolkitNotFoundException;
}
