/*
 * Immutable record of one message-send attempt, passed to each matching SendMessageListener.
 * RemotingFacadeImpl chooses listeners by the event's message type and destination type, and
 * listeners read isSendSuccessful for the outcome.
 */
package com.weltetra.common.remoting;

public class SendMessageEvent {

    private MessageType messageType;
	private boolean isSendSuccessful;
	private String destinationId;
	private String destinationType;
	private String messageName;
	private long messageId;
	private String serverId;

	/**
	 * The argument order differs from the field order: id, type, server id, destination id,
	 * destination type, name, then the success flag. Swapping the two destination strings would
	 * route the event to the wrong listeners.
	 */
	public SendMessageEvent(long messageId, 
			                MessageType messageType,  
			                String serverId,  
			                String distinationId, 
			                String destinationType, 
			                String messageName, 
			                boolean isSendSuccessful) {
        this.messageType = messageType;
        this.isSendSuccessful = isSendSuccessful;
        this.destinationId = distinationId;
        this.messageName = messageName;
        this.destinationType = destinationType;
        this.messageId = messageId;
        this.serverId = serverId;
    }

	public MessageType getMessageType() {
		return messageType;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public String getMessageName() {
		return messageName;
	}

	public boolean isSendSuccessful() {
		return isSendSuccessful;
	}

	public String getDestinationType() {
		return destinationType;
	}

	public String getServerId() {
		return serverId;
	}

	public long getMessageId() {
		return messageId;
	}
    
    @Override
    public String toString() {
    	// messageType must be non-null because name() is called on it. The other fields print as
    	// null when absent.
    	StringBuilder b = new StringBuilder();
    	b.append(" Message: ");
    	b.append(messageName);
    	b.append(" Type: ");
    	b.append(messageType.name());
    	b.append(" Is Successful: ");
    	b.append(isSendSuccessful);
    	b.append(" server Id: ");
    	b.append(serverId);
    	b.append(" Destination Id: ");
    	b.append(destinationId);
    	b.append(" Destination Type: ");
    	b.append(destinationType);
    	
    	return b.toString();
    }
}
