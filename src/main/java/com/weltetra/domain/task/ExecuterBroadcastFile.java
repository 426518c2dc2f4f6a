/*
 * Adds nothing to ExecuterBroadcast: run does nothing and stop returns false.
 */
package com.weltetra.domain.task;

import java.util.HashMap;
import java.util.Vector;

public class ExecuterBroadcastFile extends ExecuterBroadcast{	
	protected ExecuterBroadcastFile(HashMap params, Vector vecOfParameters)
	{
		super(params,vecOfParameters);					
	}	
}
