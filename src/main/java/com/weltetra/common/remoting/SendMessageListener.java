package com.weltetra.common.remoting;

/**
 * Called once per registration after each send attempt, on the thread that calls
 * activateSendMessageListeners.
 */
public interface SendMessageListener {

	/**
	 * Invoked when the message send is performed on the specified sendMessageEvent
	 * The actual result of the message send operation should be determined by inspecting the sendMessageEvent.isSendSuccessful()
	 * @param sendMessageEvent
	 */
	void sendMessagePerformed(SendMessageEvent sendMessageEvent);

}
