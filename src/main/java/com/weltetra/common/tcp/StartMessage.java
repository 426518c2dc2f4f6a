/*
 * Opening message of a session. It records whether the peer wants to send or get, who the peer is,
 * and the message name and offset; get messages also carry a query. Instances come only from the
 * two factories. The log text is built once into a transient field and rebuilt by readResolve
 * after deserialization.
 */
package com.weltetra.common.tcp;

public class StartMessage  {
	private TYPE actionType;
	private String originatorID;
	private String originatorType;
	private String clientID;
	private String query;
	private String messageName;
	private long messageOffset;

	private transient String debug;
	
	private enum TYPE {
		SEND, 
		GET
	}
	
	private StartMessage(TYPE actionType, String originatorId, String originatorType, String clientId, String query,
			String messageName, long messageOffset) {
		super();
		this.actionType = actionType;
		this.originatorID = originatorId;
		this.originatorType = originatorType;
		this.clientID = clientId;
		this.query = query;
		this.messageName = messageName;
		this.messageOffset = messageOffset;
		
		buildString();
	}

	public static StartMessage createGetStartMessage(String originatorId, String originatorType,  String clientId, String query, String messageName, long messageOffset) {
		return new StartMessage(TYPE.GET, originatorId, originatorType, clientId, query, messageName, messageOffset);
	}
	
	public static StartMessage createSendStartMessage(String originatorId, String originatorType, String clientId, String messageName, long messageOffset) {
		// Send messages carry an empty query rather than null.
		return new StartMessage(TYPE.SEND, originatorId, originatorType, clientId, "", messageName, messageOffset);
	}

	public boolean isGetActionType() {
		if(actionType == TYPE.GET) 
			return true;
		return false;
	}

	public boolean isSendActionType() {
		if(actionType == TYPE.SEND) 
			return true;
		return false;
	}
	
	public String getOriginatorID() {
		return originatorID;
	}

	public String getOriginatorType() {
		return originatorType;
	}
	
	public String getClientID() {
		return clientID;
	}

	public String getQuery() {
		return query;
	}
	
	public String getMessageName() {
		return messageName;
	}

	public long getMessageOffset() {
		return messageOffset;
	}

	/**
	 * For GET with client c, originator o of type t, message m at offset 5 and query q, this gives
	 * "GET c@o(t) msg: m offset: 5 RE: [q] ". A null or empty name drops the msg part, and SEND
	 * drops the query.
	 */
	private void buildString() {
		StringBuilder s = new StringBuilder(actionType.name())
		.append(" ")
		.append(clientID)
		.append("@")
		.append(originatorID)
		.append("(")
		.append(originatorType)
		.append(")");
		
		if(messageName != null && !messageName.isEmpty()) {
			s.append(" msg: ")
			.append(messageName)
			.append(" offset: ")
			.append(messageOffset);
		}
		
		if(actionType == TYPE.GET) {
			s.append(" RE: ")
			.append("[").append(query).append("] ");
		}
		
		debug = s.toString();
	}
	
	/**
	 * Transient fields are not restored on deserialization, so without this toString would return
	 * null.
	 */
	private Object readResolve() {
		buildString();
		return this;
	}
	
	@Override
	public String toString() {
		return debug;
	}	

}
