/*
 * A Hashtable subclass that adds only a serialVersionUID.
 */
package com.weltetra.domain.collection.execution;

import java.util.Hashtable;

public class SyncSessionManager extends Hashtable 
{
	private static final long serialVersionUID = 8707787669960132952L;
}
