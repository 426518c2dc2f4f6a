/*
 * Describes a message to send: destinations, destination type, message type, name, length and
 * offset. An open file is attached afterwards with setFile. The file and its path are transient,
 * so serialization carries only the description, and close releases the file.
 */
package com.weltetra.common.tcp;

import java.io.IOException;
import java.io.RandomAccessFile;

public  class SendMessageRequest {
	private String destinationIDs;
	private String  destinationType;
	private MessageType messageType;
	private String messageName;
	private long messageLen;
	private long messageOffset;
	
	private transient RandomAccessFile file;
	private transient String fileFullPathName;
	
	public SendMessageRequest(String destinationIDs,  final String destinationType, final MessageType messageType, 
			final String messageName, final long messageLen,  final long messageOffset) {
		this.destinationIDs = destinationIDs;
		this.destinationType = destinationType;
		this.messageType = messageType;
		this.messageName = messageName;
		this.messageLen = messageLen;
		this.messageOffset = messageOffset;
	}
	
	public String getDestinationIDs() {
		return destinationIDs;
	}
	
	public String getDestinationType() {
		return destinationType;
	}
	
	public MessageType getMessageType() {
		return messageType;
	}
	
	public String getMessageName() {
		return messageName;
	}

	public long getMessageLen() {
		return messageLen;
	}
	
	public long getMessageOffset() {
		return messageOffset;
	}
	
	/**
	 * Call this before getFile or close; until then the file and path both stay null.
	 */
	public void setFile(RandomAccessFile file, String fileFullPathName) {
		this.file = file;
		this.fileFullPathName = fileFullPathName;
	}
	

	public RandomAccessFile getFile() {
		return file;
	}
	
	public String getFileFullPathName() {
		return fileFullPathName;
	}
	
	/**
	 * With no file this does nothing, and an IOException on close is dropped, so callers can use
	 * it in cleanup without a try block.
	 */
	public void close() {
		if(file != null) 
			try { 
				file.close(); 
			} catch(IOException ee) {}
	}
	
	public String toString() {
		StringBuilder s = new StringBuilder(messageName)
		.append(" ")
		.append(messageLen).append("(bytes) ")
		.append(messageType).append(" destination(s): ")
		.append(destinationIDs);
		
		return s.toString();
	}
}
