/*
 * Lazily creates one RemoteServerFacadeImpl, loads its remote VSEs, and only then publishes it
 * through a volatile static field. Creation uses double-checked locking on
 * RemoteServerFacade.class, so concurrent first calls build at most one instance.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.logger.Logger;

/**
 *  Creates and holds the single RemoteServerFacade instance
 */

public class RemoteServerFacadeFactory 
{
	
	protected static volatile RemoteServerFacade remoteServerFacade = null;
	
	
	/**
	 * Returns null if creation throws. The field stays null, so a later call tries again.
	 */
	public static RemoteServerFacade createRemoteServers()
	{
		if (remoteServerFacade == null)
		{
			synchronized(RemoteServerFacade.class)
			{
				if (remoteServerFacade == null)
				{
					try
					{
						//Init the RemoteServers manager.
						//First check again and after init if needed
						if (remoteServerFacade == null)
						{
							RemoteServerFacadeImpl facade = new RemoteServerFacadeImpl();
							facade.initRemoteVSEs();
							// Assigned only after initRemoteVSEs finishes, so other threads never
							// see a facade whose VSEs are not loaded.
							remoteServerFacade = facade;
						}
					}catch(Exception e)
					{
						Logger.ERROR("error while creating RemoteServers",e);
						return null;
					}	
				}
			}
			
		}
		return remoteServerFacade;
	}
	
	
	/**
	 * Never creates the facade. Returns null until createRemoteServers has succeeded.
	 */
	public static RemoteServerFacade getRemoteServers()
	{	
		synchronized(RemoteServerFacade.class){
			return remoteServerFacade;
		}
	}	
	
}
