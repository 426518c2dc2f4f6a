package com.weltetra.domain.remoteaccess;

import com.weltetra.common.SiteException;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton instance that returns unused port for Reverse Remote Access session on demand or reports failure
 * in case all ports are allocated. 
 */

public class ReverseRemoteAccessHelper
{
	private static volatile ReverseRemoteAccessHelper instance=null;
	private static final String PORT_SEPARATOR = "-";
	private final Integer MIN_PORT; 
	private final Integer MAX_PORT;
	/**
	 * Keys are ports in use; the value only marks presence.
	 */
	private Map<Integer, Object> allocatedPorts;
	private Object obj = new Object();
		
	//private constructor.
    private ReverseRemoteAccessHelper() throws SiteException
    {		
    	allocatedPorts = new HashMap<Integer, Object>();
    	// Expects "min-max", e.g. "5000-5010". Anything not splitting into two parts throws
    	// SiteException; a non-numeric part throws NumberFormatException.
    	String sysParamPortRangeStr = ConfigurationParameters.getInstance().getReverseRemoteAccessPortRange();
    	String[] portsArray = sysParamPortRangeStr.split(PORT_SEPARATOR);
    	
    	if (portsArray.length != 2)
    	{
    		throw new SiteException("Reverse Remote Access port range is invalid:" + sysParamPortRangeStr);
    	}
    	MIN_PORT = Integer.valueOf(portsArray[0]);
    	MAX_PORT = Integer.valueOf(portsArray[1]);
    }
 
    public static ReverseRemoteAccessHelper getInstance() throws SiteException
    {
        //Double check locking pattern
        if(instance == null) //Check for the first time
        {
        	synchronized (ReverseRemoteAccessHelper.class)   //Check for the second time.
            {
        		//if there is no instance available... create new one
        		if (instance == null)
                {
        			instance = new ReverseRemoteAccessHelper();
        		}
        	}
        }
 
        return instance;
    }
     
    // Return unused port on demand
    public synchronized int allocatePort() throws SiteException
    {
    	// Returns the lowest free port, both bounds inclusive: with 5000-5002 and 5000 taken, it
    	// returns 5001. Throws once every port is taken.
    	Integer port = MIN_PORT;
    	
    	while ((allocatedPorts.get(port) != null) && (port.intValue() <= MAX_PORT))
    	{
    		port ++;
    	}
    	
    	if (port.intValue() > MAX_PORT)
    	{
    		throw new SiteException("Reverse Remote Access port allocation failed, all ports dedicated for Reverse Remote Access already allocated");
    	}
    	else
    	{
    		allocatedPorts.put(port, obj);
    		Logger.LOG("Port allocated for Reverse Remote Access: " + port);
    	}
    	
    	return port;
    }
    
    /**
     * Removing a port that was never allocated changes nothing but is still logged.
     */
    public synchronized void deallocatePort(Integer port)
    {
    	allocatedPorts.remove(port);
    	Logger.LOG("Port deallocated for Reverse Remote Access: " + port);
    	
    }
  

}
