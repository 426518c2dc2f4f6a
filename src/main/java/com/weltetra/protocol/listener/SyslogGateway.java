/*
 * Wires the syslog pipeline under a "Syslog" folder appended to the site path: a UDP listener, a
 * parser thread and a file writer. Each of the three is created only when its field is null.
 */
package com.weltetra.protocol.listener;

import com.weltetra.logger.Logger;

import java.io.File;

public class SyslogGateway extends EventGateway
{
	
	public SyslogGateway()
	{
		super();
	}

	public SyslogGateway(String sPath,  int port , int queue_sizeInBytes)
	{
		_path = new String(sPath)+"Syslog";
		updateData(port, queue_sizeInBytes);

		_msgListner = null;
		_msgParser = null;
		_msgWriter = null;


		startWriter();
		File f = new File(_path);
		if(!f.isDirectory())
		{
			Logger.WARNING(f.toString()+" does not exist. Creating this entry...");
			if(!f.mkdir())
				Logger.ERROR("Failed creating Syslog data folder!!");
		}

	}

	@Override
	protected void startListner() {
		if(_msgListner ==null){
			_msgListner = new SyslogListener(_iPort,this);			//create the syslog listener here
			// If the port cannot be bound, the listener is dropped so that a later call builds a
			// new one.
			if(_msgListner.connectOn())								// if listning is on start this thread
				_msgListner.start();
			else
				_msgListner = null;
		}
	}

	@Override
	protected void startParser() {
		if(_msgParser == null){
			_msgParser = new SyslogParser(this);
		}
		// A parser thread that is not running is marked active before start, because its loop runs
		// only while _bActive is set.
		if(!_msgParser.isAlive()){
			_msgParser._bActive = true;
			_msgParser.start();
		}
	}

	@Override
	protected void startWriter() {
		if(_msgWriter == null){
			_msgWriter = new SyslogEventWriter(_path);
			_msgWriter.start();
		}
	}
}
