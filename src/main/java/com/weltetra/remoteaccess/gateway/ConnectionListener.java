package com.weltetra.remoteaccess.gateway;

/**
 * <code>ConnectionListener</code> The listener get notified if connection
 * with the remote end is broken unexpectedly.
 */
public interface ConnectionListener {

   public void connectionFailed();

}
