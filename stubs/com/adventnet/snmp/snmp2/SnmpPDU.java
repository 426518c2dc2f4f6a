/*
 * Stand-in for the AdventNet SNMP API (not served): SnmpPDU, a received trap, over an org.snmp4j PDU.
 */
package com.adventnet.snmp.snmp2;

import java.net.InetAddress;
import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.VariableBinding;

public class SnmpPDU {
    private final PDU pdu;
    private final UDPProtocolOptions options;

    public SnmpPDU(PDU pdu, InetAddress sender) {
        this.pdu = pdu;
        this.options = new UDPProtocolOptions(sender);
    }

    /** The command code: SnmpAPI.TRAP_REQ_PDU or TRAPV2_REQ_PDU for traps. */
    public byte getCommand() {
        return (byte) pdu.getType();
    }

    public Vector getVariableBindings() {
        Vector<SnmpVarBind> v = new Vector<SnmpVarBind>();
        for (VariableBinding vb : pdu.getVariableBindings()) {
            v.add(new SnmpVarBind(new SnmpOID(vb.getOid().toString()), SnmpVar.of(vb.getVariable())));
        }
        return v;
    }

    /** The value of the i-th variable binding, or null. */
    public SnmpVar getVariable(int i) {
        return i < pdu.size() ? SnmpVar.of(pdu.get(i).getVariable()) : null;
    }

    public Object getProtocolOptions() {
        return options;
    }

    /** The enterprise of a v1 trap; null for other PDUs. */
    public SnmpOID getEnterprise() {
        return pdu instanceof PDUv1 ? new SnmpOID(((PDUv1) pdu).getEnterprise().toString()) : null;
    }

    /** The agent address of a v1 trap; null for other PDUs. */
    public InetAddress getAgentAddress() {
        return pdu instanceof PDUv1 ? ((PDUv1) pdu).getAgentAddress().getInetAddress() : null;
    }

    public int getSpecificType() {
        return pdu instanceof PDUv1 ? ((PDUv1) pdu).getSpecificTrap() : 0;
    }

    public int getTrapType() {
        return pdu instanceof PDUv1 ? ((PDUv1) pdu).getGenericTrap() : 0;
    }
}
