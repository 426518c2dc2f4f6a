/*
 * Connection listener whose failure callback ends the whole JVM with exit status 0, so no
 * reconnect is ever attempted.
 */
package com.weltetra.remoteaccess.client;

import com.weltetra.remoteaccess.gateway.ConnectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionListenerImpl implements ConnectionListener{
	static Log log = LogFactory.getLog(ConnectionListenerImpl.class);

	@Override
	public void connectionFailed() {
		//terminate the client
		System.exit(0);
		
	}


}
