/*
 * Stand-in for the AdventNet SNMP API (not served): SnmpString, an OCTET STRING value (UTF-8).
 */
package com.adventnet.snmp.snmp2;

import java.nio.charset.StandardCharsets;

import org.snmp4j.smi.OctetString;

public class SnmpString extends SnmpVar {
    public SnmpString(String value) {
        super(new OctetString(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8)));
    }
}
