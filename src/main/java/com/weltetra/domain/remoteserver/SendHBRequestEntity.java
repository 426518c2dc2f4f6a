package com.weltetra.domain.remoteserver;

import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.RequestEntityType;
import com.weltetra.common.remoting.RequestStatusAndResultHandler;
import com.weltetra.common.remoting.SendRequestEntity;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * HB request extends {@link SendRequestEntity} request.
 */
public class SendHBRequestEntity extends SendRequestEntity {

	/**
	 * Kept alongside the copy passed to super, because every follow-up event for this heartbeat is
	 * created with it.
	 */
	private long messageId;
	private int retryNo;

	/**
	 * Once retryNo reaches this value, the retry chain is not continued; a fresh initial heartbeat
	 * is scheduled instead.
	 */
	private static final long MAX_HB_RETRY = 999999999L;

	SendHBRequestEntity(File message, MessageType messageType, String serverId,
			String destinationId, RequestEntityType requestEntityType,
			RequestStatusAndResultHandler requestStatusHandler, long messageId, int retryNo) {
		super(message, messageType, serverId, destinationId,
				requestEntityType, requestStatusHandler, messageId);
		this.messageId = messageId;
		this.retryNo = retryNo;
	}
	
	/**
	 * This method gets the send result and updates the proper remote entity
	 * with the next heart beat event (according to the send success and retry num)
	 * 
	 * @param result - message result
	 * @param isRequestSucceed
	 * @see SendRequestEntity#processRequestResponse(Object, boolean)
	 */
	@Override
	public void processRequestResponse(Object result,
			boolean isRequestSucceed) {
		
		// Only a Boolean result is handled. Any other type is logged and no follow-up event is
		// scheduled.
		Boolean booleanResult;
		try{
			booleanResult = (Boolean)result;
		} catch (ClassCastException e) {
			Logger.ERROR("Request responce processor envoked with not boolean result for request: " + toString());
			return;
		}
		
		RemoteServerEntity entity ; 
		try {
			// If the lookup fails, nothing is scheduled, so this heartbeat's event chain ends
			// here.
			entity = RemoteServerFacadeFactory.getRemoteServers().getRemoteServerEntity(getServerId());
		} catch (UnknownHostException e) {
			Logger.ERROR("Failed to retreive Remote Server Entity by id:" + getServerId());
			return;
		}
		
		// All events built below are handed to the remote entity in one call at the end.
		List<CommEventAbstract> events = new ArrayList<CommEventAbstract>();
		if(booleanResult) {

			/*
			 * Success of the first HB try:
			 * create the hb retry-event for the next retry only
			 * and the MX timeout - the max time that the HB-event mechanism will retry to
			 * successfully send this hb
			 */
			if(retryNo == 1){
				/* Time out = first retry number * remote entity dynamic timeout, from now */
				RemoteServerService.setOriginalHeartbeatSendTime(new Date());
				
				// For example, a first retry number of 2 and a dynamic timeout of 5000 ms put try
				// 2 at now + 10000 ms.
				long timeOut =
						ConfigurationParameters.getInstance().get_firstRetryNumber()
						* 		entity.get_dynamicTimeout();
				long now = System.currentTimeMillis();
				Date hbAckTimeoutEventTime = new Date(timeOut + now);
				
				CommEventAbstract event = CommEventSendHB.createSubsequentHBEvent(
						hbAckTimeoutEventTime, getServerId(),
						messageId, 2);
				events.add(event);
				
				/*
				 * MX Timeout expired  
				 */
				
				long maxTimeout = (long) (
						entity.getCommunicationManager().getCorrectingCof()
						*		entity.get_dynamicTimeout()
						*	(
								ConfigurationParameters.getInstance().get_firstRetryNumber()
							+	ConfigurationParameters.getInstance().get_secondRetryNum()
							+	ConfigurationParameters.getInstance().get_thirdRetryNum()
								));
				// This uses the same 'now' as try 2, so both event times share one base.
				Date maxTimeOutEventTime = new Date(now + maxTimeout);
				
				Logger.LOG("Preparing events for HB "+messageId+". 'try 2' at: "+hbAckTimeoutEventTime+", Max timeout at: "+maxTimeOutEventTime);
				
				event = CommEventMxHBTimeoutExpired.createMxHBTimeoutExpiredEvent(maxTimeOutEventTime, getServerId(), messageId);
				events.add(event);
				}else if(retryNo >= MAX_HB_RETRY) {
				/*
				 * Log the fact that we have achieved the max retry
				 * and will schedule another sending event for this SC
				 */
				Logger.ERROR("HB " + messageId + " retry number has reached maximum value:  "+retryNo);
				/*
				 * Create initial heart beat event after the configured send retry interval
				 */
				CommEventAbstract event = CommEventSendHB.createInitialHBEvent(new Date(System.currentTimeMillis()
						+ ConfigurationParameters.getInstance().get_sendRetryIntervalInMilliSec()), getServerId());
				events.add(event);
			}else	{
				/*
				 * Success for the second /third HB retry.
				 */
				long timeout = 0;
				// Retry numbers from 3 up to MAX_HB_RETRY fall to the else branch.
				if(retryNo == 2){	/* Time out = second retry number * dynamic timeout */  
					timeout = ConfigurationParameters.getInstance().get_secondRetryNum()
									*	entity.get_dynamicTimeout();
				} else {	/* Time out = third retry number * dynamic timeout * (retryNo - 2), capped by the HB min interval */
					// For example, a third retry number of 3, a timeout of 5000 and retryNo 4 give
					// 30000 ms. The HB min interval is then applied as an upper bound.
					timeout = ConfigurationParameters.getInstance().get_thirdRetryNum()
						*	entity.get_dynamicTimeout()
						*	(retryNo - 2);
					timeout = Math.min(timeout, entity.getCommunicationManager().getHBMinInterval());
				}	
				// The increment comes after the delay is computed, so the delay reflects the try
				// that just succeeded while the event carries the next try number.
				++retryNo;
				Date nextEventTime = new Date(System.currentTimeMillis()+timeout);
				
				Logger.LOG("Adding 'try "+retryNo+"' for HB "+messageId+" at: "+nextEventTime);
				
				CommEventAbstract event = CommEventSendHB.createSubsequentHBEvent(nextEventTime, getServerId(),
						messageId, retryNo);
				events.add(event);
			}
		}
		else {
			/*
			 * The send failed, so schedule an HB retry after the send retry interval.
			 */
			CommEventAbstract event = CommEventSendHB.createSubsequentHBEvent(
					new Date(System.currentTimeMillis() + ConfigurationParameters.getInstance().get_sendRetryIntervalInMilliSec()),
					getServerId(),
					messageId, retryNo);
			// On failure retryNo is reused, so only successful sends advance the retry count.
			events.add(event);
		}

		//update the remote server
		((RemoteServerFacadeImpl)RemoteServerFacadeFactory.getRemoteServers()).addCommunicationEventsToRemoteEntity(entity.getServerId(), events);

	}
}
