/*
 * Stand-in for the AdventNet SNMP agent API (not served): TrapRequestEvent, one trap to send.
 */
package com.adventnet.snmp.snmp2.agent;

import java.util.Vector;

public class TrapRequestEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    final transient Vector varbinds;
    final int genericType;
    final String trapOID;
    final int specificType;

    /**
     * @param varbinds SnmpVarBind values
     * @param trapOID the enterprise (v1) or the snmpTrapOID value (v2c)
     */
    public TrapRequestEvent(Object source, Vector varbinds, int genericType, String trapOID, int specificType) {
        super(source);
        this.varbinds = varbinds;
        this.genericType = genericType;
        this.trapOID = trapOID;
        this.specificType = specificType;
    }

    /** The site sends only as the agent itself (false). */
    public void setSubAgent(boolean subAgent) {
    }
}
