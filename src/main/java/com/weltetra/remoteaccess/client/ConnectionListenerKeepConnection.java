package com.weltetra.remoteaccess.client;

import com.weltetra.remoteaccess.gateway.ConnectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionListenerKeepConnection implements ConnectionListener, Runnable {
	private long connectionRetryIntervalInMilli = 0;
	private static Log log = LogFactory.getLog(ConnectionListenerKeepConnection.class);

	/**
	 * 
	 * @param connectionRetryIntervalInMilli the  time interval in milli seconds between the start of the connection retry attempts (must be positive)
	 * @throws IllegalArgumentException
	 */
	public ConnectionListenerKeepConnection(long connectionRetryIntervalInMilli) throws IllegalArgumentException{
		if (connectionRetryIntervalInMilli <= 0){
			throw new IllegalArgumentException("interval must be positive number");
		}
		this.connectionRetryIntervalInMilli = connectionRetryIntervalInMilli;
	}
	
	@Override
	public void connectionFailed() {
		//running a new thread to keep the client alive
		(new Thread(this)).start();
		
	}


	@Override
	public void run() {
		while (true){
			try {
				synchronized (this) {
					wait(connectionRetryIntervalInMilli);
				}

				SSHForwardingClient client = SSHForwardingClient
						.getInstance();
				log.info("terminate the client just in case...");
				client.terminate();
				log.info("running the client");
				client.dispatch();
			} catch (InterruptedException e) {
				log.error("interrupted!");
				continue; /*retry*/
			} catch (Exception e) {
				log.error("Failure while restoring connection", e);
				continue; /*retry*/
			}
			log
			.info("Thread completed running, this is a good indication that the connection was well established");
			break; /*stop when succeeded*/ 
	
		}
	}


}
