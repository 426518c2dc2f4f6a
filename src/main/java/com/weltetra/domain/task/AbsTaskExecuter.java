/*
 * Base for task executors that run as Runnables over a parameter map and a parameter list. The
 * outcome is collected in a Message that starts as success with severity 0. Subclasses supply run
 * and stop. updateQ reports the current message to the TaskManager for the TaskIdentifier stored
 * in the map.
 */
package com.weltetra.domain.task;

import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.SmartString;

import java.util.HashMap;
import java.util.Vector;

abstract public class AbsTaskExecuter implements ITaskConstant, Runnable{
	protected Vector _vecOfParameters;
	protected HashMap _params;
	protected Message _msg;
	
	protected AbsTaskExecuter(HashMap params, Vector vecOfParameters){
		_params = params;
		_vecOfParameters = vecOfParameters;
		_msg = new Message();			
		//by default the message is success
		_msg.setSeverity(new SeverityWrapper((short) 0));
	}
	
	public abstract boolean stop(short reason);
	
	protected void updateQ(){
		TaskManager tm = TaskManager.getInstance();
		tm.taskFinished(true,(TaskIdentifier)_params.get("TaskIdentifier"), _msg);
	}
	
	protected final Message getMessage()
	{
		return _msg;
	}
	
	protected final void setMessage(Message msg)
	{
		_msg = msg;
	}
	
	protected HashMap get_params() { return _params; }
	
	protected SmartString toSmartStringForUI(String plId)
	{
		return new SmartString();
	};
	
	/**
	 * Returns an empty string unless a subclass overrides it.
	 */
	protected String getStringForNotApprovedMsg() { return "" ;};
}
