/*
 * Scheduled event for a heartbeat acknowledgement that did not arrive in time. dispatch looks up
 * the server entity and, only if verify accepts the event (heartbeat on, entity communicable, id
 * still current), tells the entity its heartbeat is exhausted.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.scheduler.Event;
import com.weltetra.logger.Logger;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

public class CommEventMxHBTimeoutExpired extends CommEventAbstract {

	private CommEventMxHBTimeoutExpired(Date eventTime, String serverId, long messageId) {
		super(eventTime, serverId, messageId);
	}

	public static CommEventMxHBTimeoutExpired createMxHBTimeoutExpiredEvent(Date eventTime, String remoteEntityId, long messageId) {
		return new CommEventMxHBTimeoutExpired(eventTime, remoteEntityId, messageId);
	}
	
	@Override
	protected List<Event> dispatch() {
		try {
			RemoteServerEntity remoteServerEntity = RemoteServerFacadeFactory.getRemoteServers().getRemoteServerEntity(serverId);
			if (verify(remoteServerEntity)) {
				Logger.LOG("HB ack timeout expired..." + toString());
				remoteServerEntity.heartbeatExahusted();
			}
		} catch (UnknownHostException e) {
			Logger.ERROR("failed to get Remote Server Entity from DB" + this.toString(), e);
		}		
		// No follow-up events are produced here, and an UnknownHostException from the lookup is
		// only logged.
		return null;
	}
	
}
