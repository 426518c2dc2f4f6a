/*
 * Hands out one shared RemotingFacadeImpl, created lazily on the first request.
 */
package com.weltetra.common.remoting;

public class RemotingFacadeFactory {
	
	private static volatile RemotingFacade remotingFacade = null;
	
	public static RemotingFacade getRemotingFacade() {
		// Uses double-checked locking: the volatile field lets later callers skip the lock, and
		// the second check stops two racing threads from each creating an instance.
		if (remotingFacade == null) {
			synchronized (RemotingFacade.class) {
				if (remotingFacade == null)
					remotingFacade = new RemotingFacadeImpl();
			}
		}
		return remotingFacade;
	}

}
