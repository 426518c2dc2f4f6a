/*
 * Acknowledgement naming a message and an offset; both are fixed at construction and toString
 * prints them for logs.
 */
package com.weltetra.common.tcp;

public class MessageAck {
	private String messageName;
	private long messageOffset;
	
	public MessageAck(String messageName, long messageOffset) {
		this.messageName = messageName;
		this.messageOffset = messageOffset;
	}

	public String getMessageName() {
		return messageName;
	}

	public long getMessageOffset() {
		return messageOffset;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("msg name: ")
		.append(messageName)
		.append(" msg offset: ")
		.append(messageOffset).toString();
	}
}
