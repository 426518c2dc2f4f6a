/*
 * Base class for scheduled heartbeat events, each tied to one remote server id and one heartbeat
 * message id. Subclasses look up the entity by serverId and call verify before acting, so an event
 * whose id is no longer the service-wide current heartbeat id is ignored.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.scheduler.Event;
import com.weltetra.logger.Logger;

import java.util.Date;

public abstract class CommEventAbstract extends Event {
	
	protected String serverId;	
	protected long messageId;
	
	protected CommEventAbstract(Date eventTime, String serverId, long messageId) {
		super(eventTime);
		this.serverId = serverId;
		this.messageId = messageId;
	}

	long getMessageId() {
		return messageId;
	}
	
	String getServerId() {
		return serverId;
	}
	
	/**
	 * Rejects a null entity, an entity with heartbeat off or not communicable, or an event whose
	 * messageId differs from RemoteServerService's current id. For example, an event with id 7
	 * returns false once the counter has moved to 8.
	 */
	boolean verify(RemoteServerEntity remoteServerEntity) {
		if (remoteServerEntity == null) {
			return false;
		} else if (remoteServerEntity.isHBon() == false || remoteServerEntity.isCommunicable() == false) {
			Logger.SYSTEM("Obsolete hb event - ignore. Mismatch conditions" + this.toString());
			return false;
		} else if (messageId != RemoteServerService.getCurrentHBMsgID()) {
			Logger.SYSTEM("Obsolete hb event - ignore. Current hb id " + RemoteServerService.getCurrentHBMsgID() + this.toString());
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(" server ").append(serverId).append(", msgId ").append(messageId).append(super.toString()).toString();
	}
}
