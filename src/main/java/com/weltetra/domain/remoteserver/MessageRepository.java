/*
 * Generic store of messages of type Data, added and fetched by MessagePriority.
 */
package com.weltetra.domain.remoteserver;

public interface MessageRepository<Data> {

	Data getNextMessage(MessagePriority messagePriority);

	Data removeMessage(Data data);

	public boolean addMessage(Data data, MessagePriority messagePriority);

}
