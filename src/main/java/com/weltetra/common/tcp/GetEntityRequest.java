/*
 * Immutable request to fetch a named message from a destination, either from the start or from a
 * given offset with a last-modified value. Both factories fix the type to TOOLKIT; the plain one
 * sets offset and last-modified to 0.
 */
package com.weltetra.common.tcp;

public class GetEntityRequest {
	private MessageType messageType;
	private String messageName;
	private long messageOffset;
	private long messageLastModified; 
	private String destinationID;
	
	private GetEntityRequest(MessageType messageType, String messageName, String destinationID, long offset, long lastModified) {
		this.messageType = messageType;
		this.messageName = messageName;
		this.destinationID = destinationID;
		this.messageOffset = offset;
		this.messageLastModified =lastModified;
	}
	
	public static GetEntityRequest createGetToolkitRequest(String messageName, String destinationId) {
		return new GetEntityRequest(MessageType.TOOLKIT, messageName, destinationId, 0, 0);
	}

	/**
	 * Offset and lastModified pass through unchanged; no range check is made.
	 */
	public static GetEntityRequest createGetToolkitRequestWithOffset(String messageName, String destinationId, long offset, long lastModified) {
		return new GetEntityRequest(MessageType.TOOLKIT, messageName, destinationId, offset, lastModified);
	}

	public String getMessageName() {
		return messageName;
	}
	
	public MessageType getMessageType() {
		return messageType;
	}

	public String getDestinationID() {
		return destinationID;
	}
	
	public long getMessageOffset() {
		return messageOffset;
	}

	public long getMessageLastModified() {
		return messageLastModified;
	}

	/**
	 * Offset and last-modified are left out of the log text.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(messageType.name())
		.append(" msg name: ")
		.append(messageName)
		.append(" destination: ")
		.append(destinationID);
		
		return s.toString();
	}
}
