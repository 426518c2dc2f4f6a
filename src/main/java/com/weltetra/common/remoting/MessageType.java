/*
 * Message kinds, each with a one-letter wire code and a numeric id from 0 to 9. getInstance maps a
 * code back to its constant.
 */
package com.weltetra.common.remoting;

public enum MessageType {
    
    REPORT("R", 0),
    REGISTRATION("S", 1), 
	TASK_STATUS("T", 2), 
	TASK_REPORT("K", 3),
	DEVICE_LIST("D",4),
	SYSTEM_ALARM_LIST("L",5),
	HB("H",6),
	KNOWLEDGE_ALARM_LIST("A",7),
	COMM_ACK("C",8),
	TRANSFER_FILE("F", 9);

    private String type;
    private int id;
    private MessageType(String type, int id) { this.type = type; this.id = id;}
    public String getType() { return type; }
    public int getId() { return id; }
    
    /**
     * Does a linear scan over the constants. An unknown code or null yields null rather than an
     * exception, e.g. "H" gives HB and "Z" gives null.
     */
    public static MessageType getInstance(String type) {
    	for (MessageType lType : MessageType.values())
    		if (lType.getType().equals(type))
    			return lType;
    	return null;
    }

    
}
