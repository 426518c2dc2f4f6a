package com.weltetra.domain.collection.collector;

import com.weltetra.common.ICollectionExecution;
import com.weltetra.common.SiteException;
import com.weltetra.logger.Logger;

public class CollectorFactory
{
	private static Collector _collector = null;	

	/**
	 * Create singleton Collector
	 * 
	 * @param colExecution
	 * @param i_threadSize
	 * @return Collector, or null if creation failed
	 */
	public static synchronized Collector createCollector(ICollectionExecution colExecution, String i_threadSize)
	{	
		try
		{
			// Only the first successful call builds the collector, and arguments of later calls
			// are ignored.
			if (_collector == null)
			{
				_collector = new Collector(colExecution, i_threadSize);
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("CollectorFactory::createCollector: error", e);
			// A failed creation leaves no instance, so a later call tries again.
			return null;
		}
		return _collector;
	}

	/**
	 * Get singleton Collector
	 * 
	 * @return Collector
	 * @throws SiteException
	 */
	public static synchronized Collector getCollector() throws SiteException
	{
		if (_collector == null)
			throw new SiteException("The Collector not created yet....");
		return _collector;
	}
}
