/*
 * Header describing a message about to be sent: its name, full length and the offset its bytes
 * start from. FileWithHeader builds it from the file, and the write filter serializes it to XML
 * ahead of the data.
 */
package com.weltetra.common.tcp;

public class GetMessageResponse  {
	private String messageName;
	private long messageLen;
	private long messageOffset;
	
	private GetMessageResponse(String messageName, long messageLen,  long messageOffset) {
		this.messageName = messageName;
		this.messageLen = messageLen;
		this.messageOffset = messageOffset;
	}
	
	public static GetMessageResponse createMessageResponse(String messageName, long messageLen, long messageOffset) {
		return new GetMessageResponse(messageName, messageLen, messageOffset);
	}

	public long getMessageLen() {
		return messageLen;
	}
	

	public String getMessageName() {
		return messageName;
	}

	public long getMessageOffset() {
		return messageOffset;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(messageName)
		.append(" length: ")
		.append(messageLen)
		.append(" offset: ")
		.append(messageOffset);
		
		return s.toString();
	}
	
}
