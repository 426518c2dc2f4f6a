/*
 * Stand-in for the AdventNet SNMP agent API (not served): SnmpTrapService, sends traps to a
 * manager (community "public"), over org.snmp4j. Version 0 sends v1 traps, 1 sends v2c traps.
 */
package com.adventnet.snmp.snmp2.agent;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTrapService {
    private Snmp snmp;
    private int version = 0;
    private String managerHost = "localhost";
    private int managerPort = 162;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setManagerHost(String host) {
        managerHost = host;
    }

    public void setManagerPort(int port) {
        managerPort = port;
    }

    public void sendTrap(TrapRequestEvent te) throws SnmpException {
        try {
            if (snmp == null) {
                snmp = new Snmp(new DefaultUdpTransportMapping());
            }
            String oid = te.trapOID.startsWith(".") ? te.trapOID.substring(1) : te.trapOID;
            long upTime = ManagementFactory.getRuntimeMXBean().getUptime() / 10;
            PDU pdu;
            if (version == 0) {
                PDUv1 v1 = new PDUv1();
                v1.setType(PDU.V1TRAP);
                v1.setEnterprise(new OID(oid));
                v1.setGenericTrap(te.genericType);
                v1.setSpecificTrap(te.specificType);
                v1.setAgentAddress(new IpAddress(InetAddress.getLocalHost()));
                v1.setTimestamp(upTime);
                pdu = v1;
            } else {
                pdu = new PDU();
                pdu.setType(PDU.TRAP);
                pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(upTime)));
                pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(oid)));
            }
            for (Object o : te.varbinds) {
                SnmpVarBind vb = (SnmpVarBind) o;
                pdu.add(new VariableBinding(vb.getObjectID().toOID(), vb.getVariable().toVariable()));
            }
            CommunityTarget<?> target = new CommunityTarget<>(
                    GenericAddress.parse("udp:" + managerHost + "/" + managerPort), new OctetString("public"));
            target.setVersion(version == 0 ? SnmpConstants.version1 : SnmpConstants.version2c);
            snmp.send(pdu, target);
        } catch (IOException | RuntimeException e) {
            throw new SnmpException("Failed to send the trap to " + managerHost + ":" + managerPort + ": " + e);
        }
    }

    public void closeTrapSession() throws SnmpException {
        if (snmp != null) {
            try {
                snmp.close();
            } catch (IOException e) {
                throw new SnmpException(e.getMessage());
            }
            snmp = null;
        }
    }
}
