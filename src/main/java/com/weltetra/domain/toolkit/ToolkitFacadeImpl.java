/*
 * Implements the toolkit facade by checking input and delegating storage to a ToolkitRepository,
 * which must be injected through setToolkitRepository before any other call. Creation rejects
 * names that fail the file-name check, wraps the arguments in a Tool and hands it to the
 * repository. Listing serializes the repository's collection with XStream.
 */
package com.weltetra.domain.toolkit;

import com.weltetra.common.validation.ValidationUtils;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.Collection;
import java.util.Date;

public class ToolkitFacadeImpl
  implements ToolkitFacade {

  private ToolkitRepository toolkitRepository;
  private XStream xStream = new XStream();

  public void
  createToolkit ( String toolkitName, File content, Date creationDate)
    throws ToolkitCreationException {
	  
	// verify toolkit name
	if ( !ValidationUtils.isFileName ( toolkitName ) ) {
		throw new ToolkitCreationException ( "Failed to create toolkit, Invalid file name: " + toolkitName );
	}

	Tool toolkit = new Tool(toolkitName, content, creationDate);
	toolkitRepository.addToolkit(toolkit);
  }

  public void deleteToolkit ( String toolkitName )
  	throws ToolkitNotFoundException {
	  toolkitRepository.deleteToolkit ( toolkitName );
  }
  
  public Tool getToolkit ( String toolkitName )
  	throws ToolkitNotFoundException {
	Tool toolkit = toolkitRepository.getToolkit(toolkitName);
	// The repository's getToolkit returns null for an unknown name, and this turns that into
	// ToolkitNotFoundException.
	if (toolkit == null) {
		throw new ToolkitNotFoundException ( toolkitName );
	}
	return toolkit;
  }

  public String getToolkitsAsXML() {
	  Collection toolkits = toolkitRepository.getAllToolkits();
	  return xStream.toXML(toolkits);
  }
  
  public void setToolkitRepository ( ToolkitRepository toolkitRepository ) {
    this.toolkitRepository = toolkitRepository;
  }
}
