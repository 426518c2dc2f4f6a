/*
 * Base for broadcast executors whose run does nothing and whose stop always returns false.
 */
package com.weltetra.domain.task;

import java.util.HashMap;
import java.util.Vector;

abstract public class ExecuterBroadcast extends AbsTaskExecuter{
	protected ExecuterBroadcast(HashMap params, Vector vecOfParameters){
		super(params,vecOfParameters);
	}
	
	public void run()
	{
		
	}

	public boolean stop(short i_reason)
	{
		return false;
	}
}
