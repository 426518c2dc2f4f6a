package com.weltetra.domain.collection.collector.tool;

import com.weltetra.common.IndexEntity;
import com.weltetra.common.InstanceEntity;
import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Contain a list of command constructors for the complex event .
 * it's most set of simple commands lines which are connected to each other for example:
 * alarms.list {0} cli-alarms = ["220.23"]
 */
public class ComplexCommand
{
	private boolean _hasNext = false;	
	private Vector<Object> _command = null;
	private Hashtable<Integer,IndexEntity> _currentIdxList = null;
	private Iterator<InstanceEntity> _iterator = null;
	
	/**
	 * The default Constructor
	 * @constructor
	 */
	public ComplexCommand()
	{	
		_command = new Vector<Object>();
	}
	
	/**
	 * Each object parsed to this method. 
	 * It can be String Or argument class.
	 */
	public void add(Object obj)
	{
		// The exact class is compared. Anything that is not an argument is cast to String, so
		// another type throws ClassCastException and null throws NullPointerException.
		if(obj.getClass().equals(argument.class))
		{
			_command.add((argument)obj);
		}
		else
		{
			String str = (String)obj;
			try
			{
				// The first and last characters are stripped, e.g. "\"show \"" becomes show
				// followed by a space. A string shorter than two characters throws, is logged and
				// is not added.
				_command.add(str.substring(1, str.length() - 1));
			}
			catch(Exception e)
			{
				Logger.ERROR("Failed add the command " + str);
			}
		}
		_hasNext = true;
	}
	
	
	/**
	 * Get the list of indexes for the current command.
	 * @return the list of indexies.
	 */
	public Hashtable<Integer,IndexEntity> getCurrentEntityIndexs()
	{
		return _currentIdxList;
	}
	
	
	/**
	 * Get the next command with it's arguments.
	 */
	public String getNext()
	{
		String command = new String();
		
		// setInstances must be called before this. Once the instances run out, the index table is
		// empty, so argument segments have no value to fill in.
		if(_iterator.hasNext())
		{
			InstanceEntity inste = _iterator.next();
			_currentIdxList = inste.get_indexList();
		}
		else
		{
			_currentIdxList = new Hashtable<Integer,IndexEntity>(1);
		}
		
		for (int i = 0; i < _command.size(); i++)
		{
			Object obj = _command.get(i);
			if(obj.getClass().equals(argument.class))
			{
				final argument arg = (argument)obj;
				final IndexEntity ie = _currentIdxList.get(arg._arg);
				if(ie != null)
					command = command + (ie.getValue().toString()); 
			}
			else
			{
				command = command + (String)obj;
			}
		}
		
		// After this, hasNext depends only on the iterator, so a command with no instances is
		// produced exactly once.
		_hasNext = false;
		return command;
	}
	
	
	/**
	 * Getting the next element if there is next element
	 * @return true there is next element otherwise false.
	 */
	public boolean hasNext()
	{
		return _iterator.hasNext() || _hasNext;
	}
	
	
	/**
	 * Setting the instances for the arguments.
	 * @param it The iterator to set.
	 */
	public void setInstances(final Iterator<InstanceEntity> it)
	{
		_iterator = it;
	}
	

	/**
	 * The argument is the index that changes in the event list
	 */
	public class argument
	{
		public Integer _arg;
		
		public argument(String arg)
		{
			// arg must be a decimal integer. It is the key into the current instance's index
			// table.
			_arg = new Integer(arg);
		}
	}
}
