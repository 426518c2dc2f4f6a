/*
 * Keeps send-message listeners in a map keyed by the pair of message type and remote entity type,
 * and dispatches events to them. The single-type add and remove methods work on one key's list.
 * The all-types variants repeat them over every MessageType constant and report false if any
 * single call returned false. activateSendMessageListeners builds the key from an event's message
 * type and destination type, then calls each listener on that list in registration order. A list
 * is created on the first add for its key and stays in the map even after it is emptied.
 */
package com.weltetra.common.remoting;

import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemotingFacadeImpl implements RemotingFacade {
    /**
     * {@value #c_ID}
     */
    protected static final int c_ID = 1;

    /**
     * The string containing my message.
     * <p>
     * {@value #c_String}
     */
    protected static final String c_String = "Its Time!";
    
	public static String MAX_THREADS = "maxThreads";
	public static String MIN_THREADS = "minThreads";
	public static String MAX_IDLE_TIME = "maxIdleTime";
	public static String MIN_THREADS_VALUE = "2";
	public static String MAX_THREADS_VALUE = "5";
	public static String MAX_IDLE_TIME_VALUE = "10000";

	/**
	 * The values are ArrayLists, so adding the same listener twice registers it twice, and it is
	 * then called twice per event.
	 */
	private Map<CacheKey, List<SendMessageListener>> messageSendListeners = new HashMap<CacheKey,  List<SendMessageListener>>();
	
	RemotingFacadeImpl() {}

	public boolean addSendMessageListener(SendMessageListener sendMessageListener,
			MessageType messageType, String remoteEntityType) {
		if (sendMessageListener == null)
            throw new IllegalArgumentException("Null cannot be added as a listener");
		// Only add validates the entity string; remove accepts null or empty and simply finds no
		// list.
		if (remoteEntityType == null || "".equals(remoteEntityType))
			throw new IllegalArgumentException("Remote entity Id cannot be empty");
		
		CacheKey key = new CacheKey(messageType, remoteEntityType);
		
		List<SendMessageListener> messageTypeListeners = messageSendListeners.get(key);
		if (messageTypeListeners == null) {
			messageTypeListeners = new ArrayList<SendMessageListener>();
			messageSendListeners.put(key, messageTypeListeners);
		}
		// ArrayList.add returns true, so the result is true whenever validation passes.
		return messageTypeListeners.add(sendMessageListener);	
	}

	public boolean addSendMessageListener(SendMessageListener sendMessageListener,
			String remoteEntityType) {
		boolean result = true;
		for (MessageType messageType : MessageType.values()) {
			// The loop keeps going after a false result so every type is attempted. A validation
			// exception thrown by the first call ends the loop at once.
			if (! addSendMessageListener(sendMessageListener, messageType, remoteEntityType))
				result = false;
		}
		return result;
	}

	public boolean removeSendMessageListener(SendMessageListener sendMessageListener,
			String remoteEntityType) {
		boolean result = true;
		for (MessageType messageType : MessageType.values()) {
			if (! removeSendMessageListener(sendMessageListener, messageType, remoteEntityType))
				result = false;
		}
		return result;
	}

	public void activateSendMessageListeners(SendMessageEvent sendMessageEvent) {
		// The second half of the key is the destination type, not the destination id. Listeners
		// registered with an entity type string therefore match events whose getDestinationType
		// equals that string.
		CacheKey key = new CacheKey(sendMessageEvent.getMessageType(), sendMessageEvent.getDestinationType());
		List<SendMessageListener> listeners = messageSendListeners.get(key);
		// If nothing is registered, or the list was emptied by removals, the event is dropped
		// without notice.
		if (listeners != null && listeners.size() > 0) {
			for (SendMessageListener sendMessageListener : listeners) {
				Logger.LOG(sendMessageListener.getClass().getName() + " listener will be executed as a result of request execution, the event is: " + sendMessageEvent.toString());
				sendMessageListener.sendMessagePerformed(sendMessageEvent);
			}
		}
	}

	public boolean removeSendMessageListener(SendMessageListener sendMessageListener,
			MessageType messageType, String remoteEntityType) {
		
		boolean result;
		
		// A null listener counts as already removed, so the method returns true.
		if (sendMessageListener == null) {
			result = true;
		} else {
			CacheKey key = new CacheKey(messageType, remoteEntityType);

			List<SendMessageListener> messageTypeListeners = messageSendListeners
					.get(key);
			// An unknown key returns true. For a known key the result is false if the listener is
			// not in the list. If the listener was added more than once, only one occurrence is
			// removed.
			if (messageTypeListeners == null)
				result = true;
			else
				result = messageTypeListeners.remove(sendMessageListener);
		}	
		return result;
	}
	
	/**
	 * Map key that pairs a message type with a remote entity type. Either part may be null, and
	 * null matches only null.
	 */
	private class CacheKey {
		private MessageType messageType;
		private String remoteEntityType;
		
		private CacheKey(MessageType messageType, String remoteEntityId) {
			this.messageType = messageType;
			this.remoteEntityType = remoteEntityId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The enclosing facade is part of both hash and equality, so keys made by different
			// RemotingFacadeImpl instances never match.
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((messageType == null) ? 0 : messageType.hashCode());
			result = prime
					* result
					+ ((remoteEntityType == null) ? 0 : remoteEntityType
							.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CacheKey other = (CacheKey) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (messageType == null) {
				if (other.messageType != null)
					return false;
			} else if (!messageType.equals(other.messageType))
				return false;
			if (remoteEntityType == null) {
				if (other.remoteEntityType != null)
					return false;
			} else if (!remoteEntityType.equals(other.remoteEntityType))
				return false;
			return true;
		}

		private RemotingFacadeImpl getOuterType() {
			return RemotingFacadeImpl.this;
		}		
	}
}
