/*
 * Stand-in for the AdventNet SNMP API (not served): SnmpException, a failed SNMP operation.
 */
package com.adventnet.snmp.snmp2;

public class SnmpException extends Exception {
    private static final long serialVersionUID = 1L;

    public SnmpException(String message) {
        super(message);
    }
}
