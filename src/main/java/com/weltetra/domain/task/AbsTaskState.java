/*
 * Base for task states, which execute a task executor, return the next state, and work out from
 * task parameters when a task is due.
 */
package com.weltetra.domain.task;

import com.weltetra.logger.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

abstract public class AbsTaskState implements ITaskConstant {
	protected short _state;
	
	public abstract AbsTaskState execute (AbsTaskExecuter te);	
	public abstract Date getDateToBeExecuted (HashMap params,Vector vecOfParameters);
	
	public Date calculate(String d){
		try{
			SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			return simple.parse(d);
		}catch(ParseException x){
			Logger.WARNING("Failed to calculate date", x);
		}
		// Text that does not match the pattern is logged as a warning and gives null, so callers
		// must handle a null date.
		return null;
	}

	protected short getState(){
		return _state;
	}	
}
