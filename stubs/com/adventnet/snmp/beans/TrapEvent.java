/*
 * Stand-in for the AdventNet SNMP API (not served): TrapEvent, a received trap.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpPDU;

public class TrapEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final transient SnmpPDU pdu;

    public TrapEvent(Object source, SnmpPDU pdu) {
        super(source);
        this.pdu = pdu;
    }

    public SnmpPDU getTrapPDU() {
        return pdu;
    }
}
