/*
 * Stand-in for the AdventNet SNMP API (not served): the PDU command codes the site compares with.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.PDU;

public class SnmpAPI {
    public static final byte TRAP_REQ_PDU = (byte) PDU.V1TRAP;
    public static final byte TRAPV2_REQ_PDU = (byte) PDU.TRAP;
}
