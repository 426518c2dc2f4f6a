/*
 * Stand-in for the AdventNet SNMP API (not served): SnmpInt, an INTEGER value.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Integer32;

public class SnmpInt extends SnmpVar {
    public SnmpInt(int value) {
        super(new Integer32(value));
    }
}
