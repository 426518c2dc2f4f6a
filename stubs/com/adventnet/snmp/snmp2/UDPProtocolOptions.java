/*
 * Stand-in for the AdventNet SNMP API (not served): UDPProtocolOptions, the sender of a received PDU.
 */
package com.adventnet.snmp.snmp2;

import java.net.InetAddress;

public class UDPProtocolOptions {
    private final InetAddress remote;

    public UDPProtocolOptions(InetAddress remote) {
        this.remote = remote;
    }

    public InetAddress getRemoteAddress() {
        return remote;
    }

    public String getRemoteAddressAsString() {
        return remote.getHostAddress();
    }

    /** The sender's address (no name look-up). */
    public String getRemoteHost() {
        return remote.getHostAddress();
    }
}
