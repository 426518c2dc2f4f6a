package com.weltetra.common.remoting;

/**
 * Registry of listeners keyed by message type and remote entity id, which are notified after a
 * send attempt. In RemotingFacadeImpl the registrations are kept in lists. Registering the same
 * listener twice therefore gives two notifications per event, and a single-type remove drops only
 * one registration. Removing a null listener, or removing under a key that has no registrations,
 * reports true. The all-types forms loop over every MessageType and return false if any single
 * type fails, but they keep going through the remaining types either way.
 */
public interface RemotingFacade {
    /**
     * Registers the argument "sendMessageListener" as a SendMessageListner for the MessageType. 
     * To register one "sendMessageListener" for more than one type, addSendMessageListener(SendMessageListener sendMessageListener, String remoteEntityId) should be used.
     * @param sendMessageListener - the listener to be registered for the type
     * @param messageType - the type for which the listener should be registered
     * @param remoteEntityId - the remote entity id for which the listener should be registered 
     * @return true if sendMessageListener was added for the type. 
     * False otherwise. 
     * 
     * @throws IllegalArgumentException - if sendMessageListener is null
     * @throws IllegalArgumentException - if destination Id is empty
     */
    public boolean addSendMessageListener(SendMessageListener sendMessageListener, MessageType messageType, String remoteEntityId);
    /**
     * Registers the argument "sendMessageListener" as a SendMessageListner for all MessageTypes. 
     *  
     * @param sendMessageListener - the listener to be registered for the type
     * @param remoteEntityId - the remote entity id for which the listener should be registered 
     * @return true if sendMessageListener was added for all of the listeners. 
     * False if sendMessageListener could not be registered for at least one MessageType. 
     * 
     * @throws IllegalArgumentException - if sendMessageListener is null
     * @throws IllegalArgumentException - if destination Id is empty
     */
    public boolean addSendMessageListener(SendMessageListener sendMessageListener, String remoteEntityId);
    /**
     * Activates all listeners registered as SendMessageListener for the specific MessageType and destination in the argument
     * @param sendMessageEvent
     */
    public void activateSendMessageListeners(SendMessageEvent sendMessageEvent);
    /**
     * Removes the argument "sendMessageListener"s registration as a SendMessageType event handler for the argument type. 
     * If no listener is registered for the argument type then the method does nothing and returns true.
     * @param sendMessageListner - the listener to be removed
     * @param messageType - the type this listener was registered with. 
     * @param remoteEntityId - the remote entity id for which this listener has been registered. 
     * @return true if the argument listener was successfully removed or if no listener was registered for the type. 
     * false if the remove operation could not be executed correctly for the argument
     */
    public boolean removeSendMessageListener(SendMessageListener sendMessageListner, MessageType messageType, String remoteEntityId);
    /**
     * Removes the argument "sendMessageListener"s registration as a SendMessageType event handler for all message types. 
     * If the listner is not registered for some but not all MessageTypes the corresponding registrations will be removed
     * and the result of the remove operation will be false. 
     * @param sendMessageListener - the listener to be removed
     * @param remoteEntityId - the remote entity id for which this listener has been registered. 
     * @return true if the argument listener was successfully removed from all registration entries or 
     *         false if the remove operation was successful only for some or could not executed correctly at all.
     */
    public boolean removeSendMessageListener(SendMessageListener sendMessageListener, String remoteEntityId);

}
