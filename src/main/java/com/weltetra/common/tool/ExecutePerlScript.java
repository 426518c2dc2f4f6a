/*
 * Runs a RunPerlScript thread that is handed this object, blocks until notified on this object,
 * then waits up to the timeout on the script's monitor and copies its finish state, output,
 * failure flag and return value.
 */
package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

public class ExecutePerlScript 
{
	private RunPerlScript _script = null;
	private long _timeOut = 0;
	private boolean _isTimeOut = false;
	private boolean _isFail = false;
	private SmartString _returnString = new SmartString();

	public	ExecutePerlScript	(String [] i_params, long i_timeOut)
	{
		_script = new RunPerlScript(i_params, this);
		_timeOut = i_timeOut;
	}

	public    int	    runScript()
	{
		int res= 0;
		try
		{
		    synchronized (this)
		    	{
				_script.start();
				wait();
		    	}
			synchronized (_script)
			{
				// The timeout is in seconds; a value of 0 makes wait block until notified.
				_script.wait(_timeOut*1000);
			}
			_isTimeOut = !_script.isFinish();
			_returnString = _script.getReturnString();
			_isFail = _script.isFail();
			res = _script.getReturnValue();
			_script.terminate();
			_script = null;
	    }
		catch (Exception e)
		{
			// On an exception the result stays 0 and the status fields keep their earlier values.
			Logger.ERROR( "Failed when running Perl script message: " + e.getMessage(), e );
		}
		return	res;
	}


	public	SmartString	getReturnString()
	{
		return	_returnString;
	}

	public	boolean	isTimeOut()
	{
		return	_isTimeOut;
	}

	public	boolean	isFail()
	{
		return	_isFail;
	}
}
