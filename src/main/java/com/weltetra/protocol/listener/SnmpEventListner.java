package com.weltetra.protocol.listener;

import com.adventnet.snmp.beans.SnmpTrapReceiver;
import com.adventnet.snmp.beans.TrapEvent;
import com.adventnet.snmp.beans.TrapListener;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.util.HashMap;

/**
 * Trap listener.<br>
 * This class listens for traps and passes them to the gateway.<br> 
 *
 */
public class SnmpEventListner extends EventListner implements TrapListener {
	
	SnmpTrapReceiver _trapReceiver;		
	private int		   _port;	
	
	// used to handle traps storm
	private long 		_stormDetectedTime;
	private long		_startRateTime; 
	private int 		_numberOfTraps;
	private int 		_stormIntervalRateTime;
	private int 		_stormRateForSec;
	private	int			_stormTimeToWait; 
	
	protected SnmpEventListner(int i_port, EventGateway parent) 
	{
		
				
		super("SnmpEvent_Listner",parent);
		
		_port = i_port;						
		
		_trapReceiver = null;
		
		// set snmp trap storm data
		 _startRateTime = System.currentTimeMillis();
		_numberOfTraps = 0;
		_stormDetectedTime = 0;		
		try {
			ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
			_stormRateForSec = configurationParameters.getSnmpTrapsRateForSecond();
			_stormIntervalRateTime = configurationParameters.getSnmpTrapsIntervalRateTime();
			_stormTimeToWait = configurationParameters.getSnmpTrapsStormWaitTime();
			if(_stormRateForSec < 1 || _stormIntervalRateTime < 1 || _stormTimeToWait < 1)
			{
				Logger.ERROR("Failed to set SNMP traps storm rate from System Parameters.");
				_stormRateForSec = 100; // default values
				_stormIntervalRateTime = 30;
				_stormTimeToWait = 300;
			}
		} catch (NumberFormatException e) {
			Logger.ERROR("Failed to set SNMP traps storm rate from System Parameters.", e);
			_stormRateForSec = 100; // default values
			_stormIntervalRateTime = 30;
			_stormTimeToWait = 300;
		}
		
		try {	
			setPriority(Thread.MAX_PRIORITY);		     			
		}
		catch (Exception e) {
			Logger.ERROR("Fail set the priority to max priority ", e);			
		}
		
		try {
			connect();
		} catch (SnmpException e) {
			disconnect();
			Logger.ERROR("Got exception: ",e);
		}
	}
	
	private void connect() throws SnmpException 
	{			
		_trapReceiver = new SnmpTrapReceiver();	
		
		_trapReceiver.setPort(_port);
		_trapReceiver.setCommunityAuthEnable(false);
		_bActive = true;
		Logger.LOG("Waiting for traps in port " + _trapReceiver.getPort() + ".....");
		System.out.println("Waiting for traps in port " + _trapReceiver.getPort() + ".....");		
	}
	
	
	/**
	 * Disconnect 
	 */
	protected void disconnect() 
	{
		try {			
			if (_trapReceiver != null){					
					_trapReceiver.removeTrapListener(this);				
					_trapReceiver.stop();							
			}						
		}
		catch (Exception e){
			Logger.ERROR("SnmpEventGateway::close session error", e);
		}
		_bActive = false;
		_trapReceiver = null;
				
	}
	
	/* (non-Javadoc)
	 * @see com.weltetra.protocol.listener.EventListner#connectOn()
	 */
	protected boolean connectOn() 
	{
		if (!_bActive){ 
			_gateway.stopLogEx();			
		}
		return _bActive;		
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{		
		_trapReceiver.addTrapListener(this);		 		
	}

	/**
	 * Handle all traps that has received
	 * @param trapEvent TrapEvent
	 */
	public void receivedTrap(TrapEvent trapEvent)
	{		
		SnmpPDU pdu = trapEvent.getTrapPDU();
		try {
			if(pdu != null) // if this is an event
			{			
				UDPProtocolOptions pduProtocolOptions = (UDPProtocolOptions)pdu.getProtocolOptions();				
				Logger.LOG("Got Event from "+pduProtocolOptions.getRemoteAddress() + " Enterprise " + pdu.getEnterprise());
				
				_numberOfTraps++;
				if(isInTrapsStorm())
				{
					Logger.WARNING("The Site get into storm traps, going to sleep "+String.valueOf(_stormTimeToWait)+" seconds.");
						
					// notify the user about this
					CorrelationHandler corrHandler = CorrelationHandler.getInstance();
					HashMap msgParams = new HashMap(3);
					msgParams.put("$snmp_traps_rate", String.valueOf(_stormRateForSec));
					msgParams.put("$duration_of", String.valueOf(_stormIntervalRateTime));															
					corrHandler.handleSystemAlarm(2097208,true,msgParams);
					synchronized(this)			    						
					{
						disconnect();
						this.wait(_stormTimeToWait*1000);  // stop everything for _stormTimeToWait
						connect();
						run();
					}					
				}				
				else
				{
					boolean isSNMPInStartingListenOnly = ((System.currentTimeMillis() - _stormDetectedTime)/1000) <= _stormTimeToWait; // still within _stormTimeToWait of the traps storm 
					if (!isSNMPInStartingListenOnly) // if more than _stormTimeToWait in traps storm 
					{
						_gateway.saveMessage("",pdu);
						((SnmpEventGateway)(_gateway)).notifyParser();
						pdu = null;
					}
					
					
				}				
			}
			else
			{
				synchronized(this)			    						
				{
					this.wait(50);
				}
				
			}
		}
		catch(Exception te) {
			Logger.ERROR("SnmpEventListner::receivedTrap error", te);
			disconnect();			
		}
	}

	/** 
	 * Disconnect if active
	 */
	protected void terminate()
	{
		if(_bActive) {
			disconnect();
		}
	} 
	
	/*
	 * This function calculates the rate of traps for the allowed duration while taking into account 
	 * that the duration of listening to traps is not equals to the allowed time.
	 * if this rate is more then rateForSec in intervalRateTime seconds 
	 * it returns true - traps is  rule storm
	 * else it's return false.
	 * @return <code>false</code> if no storm was detected, otherwise <code>true</code> 
	 */
	private boolean isInTrapsStorm()
	{
		boolean inTrapStorm = false; 		
		float currentRateTime = (System.currentTimeMillis() - _startRateTime) / 1000; // how many seconds passed since the rate interval started.		
		
		if(_stormIntervalRateTime  < currentRateTime) // check storm
		{
			
			int definedRate = _stormIntervalRateTime  * _stormRateForSec;						
			double currentRate = _numberOfTraps / currentRateTime * _stormIntervalRateTime;
			
			if(definedRate < currentRate) 
			{
				inTrapStorm = true;
				_startRateTime = System.currentTimeMillis() + (_stormTimeToWait* 1000);  // only after storm time ends.
				_stormDetectedTime = _startRateTime;
			}
			else
				_startRateTime = System.currentTimeMillis();
			
			_numberOfTraps = 0;
		}
		
					
		
		
		return inTrapStorm;		
	}
	
	
	
}
