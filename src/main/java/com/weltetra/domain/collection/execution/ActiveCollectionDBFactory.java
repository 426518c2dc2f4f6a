package com.weltetra.domain.collection.execution;

/**
 * ActiveCollectionDBFactory make sure that only 1 ActiveCollectionDB 
 * is running in the server
 *
 */
public class ActiveCollectionDBFactory
{
	private static ActiveCollectionDB _db = null;

	/**
	 * Synchronized so concurrent first callers still share one instance; later calls return the
	 * same object.
	 */
	public static synchronized ActiveCollectionDB createActiveCollectionDB()
	{
		if ( _db == null )
			_db = new ActiveCollectionDB();
		return _db;
	}
}
