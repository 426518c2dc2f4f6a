/*
 * Immutable request to delete a named message at a destination; the only factory fixes the type to
 * TOOLKIT.
 */
package com.weltetra.common.tcp;

public class DeleteEntityRequest {
	private MessageType messageType;
	private String messageName;
	private String destinationID;
	
	private DeleteEntityRequest(MessageType messageType, String messageName, String destinationID) {
		this.messageType = messageType;
		this.messageName = messageName;
		this.destinationID = destinationID;
	}
	
	public static DeleteEntityRequest createDeleteToolkitRequest(String messageName, String destinationId) {
		return new DeleteEntityRequest(MessageType.TOOLKIT, messageName, destinationId);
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
	
	@Override
	public String toString() {
		// Joins type, name and destination for logs, e.g. "TOOLKIT msg name: a destination: b".
		StringBuilder s = new StringBuilder(messageType.name())
		.append(" msg name: ")
		.append(messageName)
		.append(" destination: ")
		.append(destinationID);
		
		return s.toString();
	}
}
