/*
 * Scheduled event that builds one heartbeat message for a remote server and sends it to the
 * master. An initial event takes a fresh id from RemoteServerService's counter, which makes older
 * pending events fail verify. A subsequent event reuses a given id with a higher retry number.
 * dispatch verifies the entity, wraps an "up" heartbeat as XML in an SSPObjectWrapper and hands it
 * as an HB SendablePackage to sendMessageToMaster.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.SSPHeartBeatMessage;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.scheduler.Event;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.List;

public class CommEventSendHB extends CommEventAbstract {
	    
	private int retry;

	private CommEventSendHB(Date eventTime, String serverId, long messageId, int retry) {
		super(eventTime, serverId, messageId);
		this.retry = retry;
	}
	
	public static CommEventSendHB createInitialHBEvent(Date eventTime, String remoteEntityId) {
		return new CommEventSendHB(eventTime, remoteEntityId, RemoteServerService.increaseCurrentHBMsgID(), 1);
	}
	
	public static CommEventSendHB createSubsequentHBEvent(Date eventTime, String remoteEntityId, long messageId, int retryNumber) {
		return new CommEventSendHB(eventTime, remoteEntityId, messageId, retryNumber);
	}		
	
	@Override
	protected List<Event> dispatch() {
		try {			
			RemoteServerFacade remoteServerFacade = RemoteServerFacadeFactory.getRemoteServers();
			RemoteServerEntity remoteServerEntity = remoteServerFacade.getRemoteServerEntity(serverId);
			if (verify(remoteServerEntity) == false) {
				return null;
			}
			
			ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
			SSPObjectWrapper obj = new SSPObjectWrapper();
			
			SSPHeartBeatMessage hb = new SSPHeartBeatMessage();
			hb.set_operationCode(SSPHeartBeatMessage.OPETRATION_CODE_UP);
			// Worst-case wait is the dynamic timeout times the correcting coefficient times the
			// retries of all three rounds, truncated to long; e.g. 2000 * 1.5 * (3+2+1) = 18000
			// ms.
			long maxTimeout = (long) (remoteServerEntity.get_dynamicTimeout() * remoteServerEntity.getCommunicationManager().getCorrectingCof() * (configurationParameters.get_firstRetryNumber() + configurationParameters.get_secondRetryNum() + configurationParameters.get_thirdRetryNum()));
			// Adds the minimum heartbeat interval, then integer-divides to whole minutes, rounding
			// down: 18000 + 60000 = 78000 ms gives 1.
			long maxTimeoutInMin = (maxTimeout + remoteServerEntity.getCommunicationManager().getHBMinInterval()) / 60000;
			hb.set_nextTimeOut(maxTimeoutInMin);
			obj.set_bodyXML(hb.toXML()); 
			obj.set_objectType(SSPHeartBeatMessage.c_HEART_BEAT);
			SendablePackage sendablePackage = new SendablePackage(MessageType.HB, messageId, obj);
			// The retry number travels with the package, so the sending side can build an HB
			// request that keeps it.
			sendablePackage.setTryNo(retry);
			Logger.SYSTEM("Sending HB, timeout (mins): " + maxTimeoutInMin + this.toString()); 
			RemoteServerFacadeFactory.getRemoteServers().sendMessageToMaster(sendablePackage);
		} catch (Exception e) {
			Logger.ERROR("problem in send HB message ", e);			
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(super.toString()).append(" retry ").append(retry).toString();
	}
}
