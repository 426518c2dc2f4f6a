/*
 * Sets up the SNMP event pipeline under the site data path. The constructor stores the parser
 * settings, applies port and queue size through updateData, starts the writer thread and creates
 * the events folder if it is missing. startListner builds a trap listener on the port and keeps it
 * only while it connects and stays active. startParser picks a parser by parserType and starts its
 * thread. notifyParser wakes a thread waiting on the parser's _msgVec monitor.
 */
package com.weltetra.protocol.listener;

import com.weltetra.logger.Logger;

import java.io.File;

/**
 * Provides access to generated Snmp events
 */
public class SnmpEventGateway extends EventGateway
{		
	private static final int	c_PARSER_TYPE_PERL = 1;
	
	private int action;
	private int parserType;
	private int originator;
	
	protected SnmpEventGateway()
	{
		
	}
	
	protected SnmpEventGateway(String sPath, int port, int queue_sizeInBytes,int parserType,int action,int originator) 
	{
		// "SnmpEvents" is appended with no separator, so sPath must already end with one.
		_path = new String(sPath)+"SnmpEvents";
		this.parserType = parserType;
		this.action = action;
		this.originator = originator;
		updateData(port, queue_sizeInBytes);
		_msgListner = null;
		_msgParser = null;
		_msgWriter = null;
			
		startWriter();

		File f = new File(_path);
		if(!f.isDirectory()){
			Logger.WARNING(f.toString()+" does not exist. Creating this entry...");
			if(!f.mkdir()) {
				Logger.ERROR("Failed creating Snmp Events data folder!!");
			}
		}
	}
	
	

	/*
	 * (non-Javadoc)
	 * @see com.weltetra.protocol.listener.EventGateway#startListner()
	 */
	protected void startListner() 
	{							              	        
		if (_msgListner == null){	
					_msgListner = new SnmpEventListner(_iPort, this);
					if(_msgListner.connectOn() ){
						_msgListner.start();
					}
					else{
						_msgListner = null;		
					}
		}	
		// A listener that has gone inactive is dropped so that the next call builds a new one.
		if(_msgListner != null && !_msgListner._bActive)
			_msgListner = null;
	}
	

	protected void startParser() {
		if (_msgParser == null){	
			// A parserType of 1 selects SnmpEventParser; any other value selects
			// SnmpEventParserNaive, which also takes action and originator.
			if(parserType == c_PARSER_TYPE_PERL)
				_msgParser = new SnmpEventParser(this);	
			else 
				_msgParser = new SnmpEventParserNaive(this,action,originator);	
		}
		if(!_msgParser.isAlive()) {
			_msgParser._bActive = true;
			_msgParser.start();
		}
	}
	
	protected void notifyParser() {
		try {
			synchronized(_msgParser._msgVec) {
				_msgParser._msgVec.notify();
			}
		}
		catch (Exception e) {
			Logger.LOG(e.getMessage());
		}
	}
	
	protected void startWriter()
	{
		if (_msgWriter == null){	
			_msgWriter = new SnmpEventWriter(_path);
			_msgWriter.start();
		}
	}
}
