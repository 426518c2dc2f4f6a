/*
 * Runs the site's HTTP front end as a process-wide singleton. init creates a shared thread pool, a
 * session manager and one HTTPConnector per configured connector. start starts them, and stop
 * closes them and waits a bounded time for running jobs. init must come before start, stop or
 * getThreadPoolStats, since those read the pool and connector list it creates.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.Stats;
import com.weltetra.common.tool.ThreadPool;
import com.weltetra.common.tool.ThreadPoolImpl;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

public class Server implements IMessageConstants, IZenmerenConstants
{

	/**
	 * Upper bound on how long stop waits for running jobs.
	 */
	private static final long STOP_DISPATCH_THREADS_TIME_OUT = 30*1000; //30 sec.
	private static ThreadPool threadPool;
    private static Server server = new Server();
    public SessionManager userTimeStampManager = null;
    /**
     * Set by start and stop; other code can poll it through isStopping.
     */
    private boolean isStopping;
    ArrayList<HTTPConnector> connectors;

    /**
     * Server Constructor
     *
     */
    private Server()
    {
    	
    }

    
    public void start() throws Exception
    {
	    isStopping = false;
	    
	    for (HTTPConnector connector : connectors)
        {
	    	connector.start();
        }
    }
 
    public boolean stop()
    {
    	boolean success = true;
    	isStopping = true;
    	
    	for (HTTPConnector connector : connectors)
        {
    		// The non-short-circuit &= closes every connector even after one fails, and the result
    		// is false if any close failed.
    		success &= connector.close();
        }

    	waitDispatchThreadsToStop();
    	
    	return success;
    }
    
    /**
     * Creates the thread pool, the session manager and the HTTP connectors.
     */
    public void init() throws Exception
    {
    	ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
    	String maxThreads = configurationParameters.getSessionMaxThreadPoolSize();
        Properties props = new Properties();
        props.setProperty("maxThreads", maxThreads);
        props.setProperty("minThreads", "1");
        props.setProperty("maxIdleTime", MAX_IDLE_TIME_VALUE);
        props.setProperty("highPriorety", "please");
        String debug = System.getProperty("UIthreadPool");
        
        if(debug != null)
        	props.setProperty("debug", "please debug...");
        
        threadPool = new ThreadPoolImpl(props);
        // Multiplied by 1000, e.g. a setting of 600 becomes 600000.
        long maxIdlePageTime = 1000L * configurationParameters.getMaxIdlePageTime();
        userTimeStampManager = new SessionManager (maxIdlePageTime);
				
        Vector<HTTPConnectorSettings> connectorSettingsList = configurationParameters.getHttpConnectorsList();
		connectors = new ArrayList<HTTPConnector>(connectorSettingsList.size());

        for (HTTPConnectorSettings connectorSettings : connectorSettingsList)
        {
        	// All connectors share the same pool and session manager.
        	HTTPConnector connector = new HTTPConnector(connectorSettings, threadPool, userTimeStampManager);
        	connector.init();
			connectors.add(connector);
        }
    }
    
    public static Stats getThreadPoolStats()
    {
    	return threadPool.getStats();
    }
    
    public static Server getInstance()
    {
        return server;
    }
    
    public boolean isStopping()
    {
    	return isStopping;
    }
    
    /**
     * Polls once a second until at most one job is in progress or the timeout passes; on timeout
     * it logs a warning and returns. An interrupt is logged and polling continues.
     */
    private void waitDispatchThreadsToStop()
    {
    	long time = System.currentTimeMillis();
    	while(true)
    	{
    		int jobs = threadPool.getStats().jobsInProgress;
    		if (jobs <= 1)
    		{
    			break;
    		}
    		try
    		{
    			if(System.currentTimeMillis() - time > STOP_DISPATCH_THREADS_TIME_OUT)
    			{
    				Logger.WARNING("not all dispatch threads were finished while stopping site server!!");
    				break;
    			}
    			Thread.sleep(1000);
			} 
    		catch (InterruptedException e)
			{
				Logger.WARNING(e.getMessage(), e);
			}
    	}
    }
}
