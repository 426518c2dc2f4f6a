/*
 * Stand-in for the AdventNet SNMP API (not served): SnmpTrapReceiver, receives SNMP v1/v2c traps
 * on a UDP port (all local addresses) over org.snmp4j and hands them to the trap listeners.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpPDU;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTrapReceiver implements CommandResponder {
    private final CopyOnWriteArrayList<TrapListener> listeners = new CopyOnWriteArrayList<TrapListener>();
    private Snmp snmp;
    private int port = 162;

    /** Starts listening on the port. */
    public void setPort(int port) throws SnmpException {
        stop();
        this.port = port;
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(java.net.InetAddress.getByName("0.0.0.0"), port)));
            snmp.addCommandResponder(this);
            snmp.listen();
        } catch (IOException e) {
            snmp = null;
            throw new SnmpException("Cannot listen on port " + port + ": " + e.getMessage());
        }
    }

    public int getPort() {
        return port;
    }

    /** Traps of every community are taken; the site only ever turns the check off. */
    public void setCommunityAuthEnable(boolean enable) {
    }

    public void addTrapListener(TrapListener l) {
        listeners.addIfAbsent(l);
    }

    public void removeTrapListener(TrapListener l) {
        listeners.remove(l);
    }

    public void stop() {
        if (snmp != null) {
            try {
                snmp.close();
            } catch (IOException e) {
                // closing anyway
            }
            snmp = null;
        }
    }

    @Override
    public void processPdu(CommandResponderEvent event) {
        PDU pdu = event.getPDU();
        if (pdu == null || (pdu.getType() != PDU.V1TRAP && pdu.getType() != PDU.TRAP)) {
            return;
        }
        event.setProcessed(true);
        SnmpPDU trap = new SnmpPDU(pdu, ((UdpAddress) event.getPeerAddress()).getInetAddress());
        for (TrapListener l : listeners) {
            l.receivedTrap(new TrapEvent(this, trap));
        }
    }
}
