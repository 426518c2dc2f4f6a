/*
 * Three message priorities, each with a display name and an order number where 0 is the highest.
 * getNextPriority steps to the next lower priority, e.g. High (0) gives Medium (1), and returns
 * null after Low. getMessagePriorityByOrderNum returns null for any number outside 0 to 2.
 */
package com.weltetra.domain.remoteserver;

public enum MessagePriority {
    MESSAGE_HIGH_PRIORITY("High", 0),
    MESSAGE_MEDIUM_PRIORITY("Medium", 1),
    MESSAGE_LOW_PRIORITY("Low", 2);

	private String name;
    private int orderNum;

    MessagePriority(String priority, int orderNum) {
    	this.name = priority;
    	this.orderNum = orderNum;
    }

    public String getName() {
    	return name;
    }

    public int getOrderNum() {
    	return orderNum;
    }

    public MessagePriority getNextPriority() {
    	final int next = orderNum + 1;
    	for(MessagePriority messagePriority : MessagePriority.values()) {
    		if (messagePriority.orderNum == next) {
    			return messagePriority;
    		}
    	}
    	return null;
    }

    public static MessagePriority getMessagePriorityByOrderNum(int orderNum) {
    	for(MessagePriority messagePriority : MessagePriority.values()) {
    		if (messagePriority.orderNum == orderNum) {
    			return messagePriority;
    		}
    	}
    	return null;
    }

}
