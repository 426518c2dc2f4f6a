/*
 * Stand-in for the AdventNet SNMP API (not served): SnmpOID, shown with a leading dot.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

public class SnmpOID extends SnmpVar {
    public SnmpOID(String oid) {
        super(new OID(oid.startsWith(".") ? oid.substring(1) : oid));
    }

    public OID toOID() {
        return (OID) var;
    }

    @Override
    public String toString() {
        return "." + var;
    }
}
