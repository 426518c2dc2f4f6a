/*
 * Asks the remote-server facade to retrieve a toolkit; a ClassCastException from that call becomes
 * ToolkitNotSupportedException stating that HTTP communication is required.
 */
package com.weltetra.domain.toolkit;

import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;

public class ToolkitService {

	public static void fetchToolkit() 
	  throws ToolkitNotSupportedException, Exception {
	  	try {
	  		RemoteServerFacadeFactory.getRemoteServers().retrieveToolkit();
	  	} catch ( ClassCastException cce ) {
	  		throw new ToolkitNotSupportedException ( "ToolkitIndexMessageProcessor requires http mode of communication" );
	  	}
  }
}
