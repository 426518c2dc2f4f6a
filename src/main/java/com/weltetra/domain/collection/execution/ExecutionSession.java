package com.weltetra.domain.collection.execution;

import com.weltetra.common.DataCollectionBodyResult;
import com.weltetra.domain.collection.data.DataCollectionEntity;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The ExecutionSession class is responsible for holding all the data which will be returned
 * as a result of a direct execution of collection profiles.
 * 
 * The caller waits on the session until all the pending requests have been answered
 * or the timeout has passed.
 *
 */
public class ExecutionSession
{
	private long _requestID;
	private Hashtable _devicesCollectionsTable = new Hashtable(); //<sn ,Vector<DataCollectionEntity>>
	private int _referenceCount = 0;
	private boolean _sendAllRequests = false; 
	private boolean _forAuto = false;
	private boolean _cancleCPOccurs = false;
	private long _timeOut ;
	private DataCollectionBodyResult _result;
	
	
	/**
	 * The configured collect-now timeout applies per outstanding request.
	 */
	public ExecutionSession(long requestID, boolean isForAuto)
	{
		_requestID = requestID; 
		_forAuto = isForAuto; 
		_timeOut = ConfigurationParameters.getInstance().get_collectNowTimeOut();
	}

	/**
	 * Each arriving result counts as one answered request.
	 */
	public void addDataCollectionEntity(DataCollectionEntity dce)
	{
		synchronized (this)
		{
			Vector collectionList = null;
			String deviceID = dce.getDeviceID();
			//update the devices table
			collectionList = (Vector)_devicesCollectionsTable.get(deviceID);
			if (collectionList==null)
			{
				collectionList = new Vector();
				_devicesCollectionsTable.put(deviceID, collectionList);
			}
			collectionList.addElement(dce);
			
			removeReferenceCount();
		}
	}

	/**
	 * Call once per request before it is sent, so an early answer cannot drive the count below the
	 * number still pending.
	 */
	public synchronized void addReferenceCount()
	{
		_referenceCount++;
	}

	public Hashtable get_devicesCollectionsTable() 	{ return _devicesCollectionsTable;	}
	public int get_referenceCount() 				{ return _referenceCount;	}
	public long get_requestID() 					{ return _requestID;	}
	public DataCollectionBodyResult get_result()	{ return _result;	}
	public boolean is_cancleCPOccurs() 				{ return _cancleCPOccurs;	}
	public boolean is_forAuto() 					{ return _forAuto;	}
	public boolean is_sendAllRequests() 			{ return _sendAllRequests;	}

	/**
	 * A cancelled collection counts as an answered request.
	 */
	public void recivedStatusFromCancledCollecton()
	{
		_cancleCPOccurs = true;
		removeReferenceCount();
	}
	
	/**
	 * wakes the waiting caller once all the requests were sent and answered
	 */
	private synchronized void removeReferenceCount()
	{
		_referenceCount--;
		// Nothing wakes the waiter while _sendAllRequests is false, even when the count reaches
		// zero.
		if (is_sendAllRequests() && (_referenceCount == 0))
		{
			notify();
		}
	}
	
	public void sessionWait()
	{
		sessionWait(_timeOut);
	}
	public void sessionWaitNoTimeout()
	{
		sessionWait(0L);
	}
	
	/**
	 * Waits once, scaled by the requests still pending: a timeout of 30000 ms with 3 pending waits
	 * up to 90000 ms. A timeout of 0 waits until notified. Returns on the first notify, on
	 * freeSession, or on interrupt, which is treated as a notification.
	 */
	private void sessionWait(long timeOut)
	{
		synchronized (this)
		{
			if (_referenceCount > 0 )
			{
				try
				{
					wait(timeOut*_referenceCount);
				}
				catch (InterruptedException e)
				{
					//assume notification
					Logger.LOG("Message: "+e.getMessage());
				}
			}
		}
	}
	

	public void set_devicesCollectionsTable(Hashtable new_devicesCollectionsTable)	{	_devicesCollectionsTable = new_devicesCollectionsTable;	}
	public void set_requestID(long new_requestID)									{	_requestID = new_requestID;	}
	public void set_result(DataCollectionBodyResult result)							{	_result = result;	}
	public void set_sendAllRequests(boolean new_sendAllRequests)					{	_sendAllRequests = new_sendAllRequests;	}
	/**
	 * Wakes the waiter whatever the reference count.
	 */
	protected synchronized void freeSession()									{	notify();	}
}
