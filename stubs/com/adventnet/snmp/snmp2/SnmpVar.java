/*
 * Stand-in for the AdventNet SNMP API (not served): SnmpVar, an SNMP value, over an org.snmp4j Variable.
 */
package com.adventnet.snmp.snmp2;

import java.nio.charset.Charset;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class SnmpVar {
    protected final Variable var;

    protected SnmpVar(Variable var) {
        this.var = var;
    }

    /** Wraps a value received from org.snmp4j. */
    public static SnmpVar of(Variable v) {
        return v instanceof org.snmp4j.smi.OID ? new SnmpOID(v.toString()) : new SnmpVar(v);
    }

    public Variable toVariable() {
        return var;
    }

    /** The value as text; octet strings decoded in the charset (null: as org.snmp4j shows them). */
    public String toString(String charset) {
        if (var instanceof OctetString && charset != null && charset.length() > 0) {
            return new String(((OctetString) var).getValue(), Charset.forName(charset));
        }
        return var.toString();
    }

    @Override
    public String toString() {
        return var instanceof OctetString && ((OctetString) var).isPrintable()
                ? new String(((OctetString) var).getValue()) : var.toString();
    }
}
