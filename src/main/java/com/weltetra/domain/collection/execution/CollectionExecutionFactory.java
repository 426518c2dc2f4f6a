/*
 * Lazily builds and returns one shared CollectionExecution under the class lock, so concurrent
 * first calls create only one.
 */
package com.weltetra.domain.collection.execution;

import com.weltetra.common.ICollectionExecution;
import com.weltetra.logger.Logger;

public class CollectionExecutionFactory
{
	private static CollectionExecution _collectionExecution = null;

	public static synchronized CollectionExecution createCollectionExecution()
	{
		try
		{
			if ( _collectionExecution == null )
				_collectionExecution = new CollectionExecution();
		}
		catch(Exception e )
		{
			Logger.ERROR("error while creating CollectionExecution ",e);
			return null;
		}

		return _collectionExecution;
	}

	public static ICollectionExecution createCollectionExecutionInterface()
	{
		return createCollectionExecution(); 
	}
}
