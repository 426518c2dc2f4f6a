/*
 * Carries one outgoing message: a MessageType, a list of SSPObjectWrapper payloads, named extra
 * files, a try counter, a numeric message id and a destination string. Two constructors draw a
 * fresh id from the IDGenerator singleton, and the third takes the id from the caller. The getters
 * hand out the live internal collections, so callers and the add methods change the same list and
 * map.
 */
package com.weltetra.common.remoting;

import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.util.IDGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendablePackage{

	private MessageType messageType;
	/**
	 * Owned by the package: constructors copy entries into it, so later changes to the caller's
	 * list do not reach here. A null argument leaves it empty.
	 */
	private List<SSPObjectWrapper> sspObjects = new ArrayList<SSPObjectWrapper>();
	private Map<String, File> additionalFiles = new HashMap<String, File>();
	/**
	 * Starts at 1 for a first attempt; only setTryNo changes it.
	 */
	private int tryNo = 1;
	private long messageId;
	/**
	 * Null until setDestinationIds is called.
	 */
	private String destinationIds; 

	public SendablePackage(MessageType messageType,
						List<SSPObjectWrapper> _sspObjects,
						Map<String, File> _additionalFiles) {
		if (_sspObjects != null) {
			sspObjects.addAll(_sspObjects);
		}
		if (_additionalFiles != null) {
			additionalFiles.putAll(_additionalFiles);
		}
		this.messageType = messageType;
		generateMessageId();
	}

	/**
	 * Keeps the given id instead of generating one; the additional files map stays empty.
	 */
	public SendablePackage(MessageType _messageType,long _messageId, SSPObjectWrapper sspObject) {
		if(sspObject!=null){
			this.sspObjects.add(sspObject);
		}
		this.messageType=_messageType;
		this.setMessageId(_messageId);
	}

	public SendablePackage(MessageType messageType,
			SSPObjectWrapper sspObjectWrapper,Map<String, File> _additionalFiles) {
		if (sspObjectWrapper != null) {
			sspObjects.add(sspObjectWrapper);
		}
		if (_additionalFiles != null) {
			additionalFiles.putAll(_additionalFiles);
		}
		this.messageType = messageType;
		generateMessageId();
	}

	public List<SSPObjectWrapper> getSspObjects() {
		return sspObjects;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public Map<String, File> getAdditionalFiles() {
		return additionalFiles;
	}

	void addAdditionalFile(String idx, File file) {
		additionalFiles.put(idx, file);
	}

	public void addSspObject(SSPObjectWrapper sspObjectWrapper) {
		sspObjects.add(sspObjectWrapper);
	}

	public int getTryNo() {
		return tryNo;
	}

	public void setTryNo(int tryNo) {
		this.tryNo = tryNo;
	}
	
	public long getMessageId() {
		return messageId;
	}

	private void setMessageId(long messageId) {
		this.messageId = messageId;
	}
	
	private void generateMessageId() {
		this.messageId = IDGenerator.getInstance().generateNumericID();
	}
	
	public void setDestinationIds(String ids){
		this.destinationIds=ids;
	}
	
	public String getDestinationIds(){
		return this.destinationIds;
	}
}
