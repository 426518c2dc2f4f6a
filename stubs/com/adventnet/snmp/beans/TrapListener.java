/*
 * Stand-in for the AdventNet SNMP API (not served): TrapListener, told of every received trap.
 */
package com.adventnet.snmp.beans;

public interface TrapListener extends java.util.EventListener {
    void receivedTrap(TrapEvent event);
}
