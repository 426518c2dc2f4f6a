/*
 * Immutable request for the entity list at one destination; the factory always sets type TOOLKIT,
 * and toString prints the type and destination.
 */
package com.weltetra.common.tcp;

public class GetEntityListRequest {
	private MessageType messageType;
	private String destinationID;
	
	/**
	 * The constructor is private, so every instance comes from the factory.
	 */
	private GetEntityListRequest(MessageType messageType, String destinationID) {
		this.messageType = messageType;
		this.destinationID = destinationID;
	}
	
	public static GetEntityListRequest createGetEntityListRequest(String destinationId) {
		return new GetEntityListRequest(MessageType.TOOLKIT, destinationId);
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public String getDestinationID() {
		return destinationID;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(messageType.name())
		.append(" destination: ")
		.append(destinationID);
		
		return s.toString();
	}
}
