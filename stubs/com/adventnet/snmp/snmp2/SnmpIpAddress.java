/*
 * Stand-in for the AdventNet SNMP API (not served): SnmpIpAddress, an IpAddress value.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.IpAddress;

public class SnmpIpAddress extends SnmpVar {
    public SnmpIpAddress(String address) {
        super(new IpAddress(address));
    }
}
