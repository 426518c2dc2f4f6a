package com.weltetra.domain.collection.collector.scriptapi;

import java.util.Vector;

/**
 * Script API for collecting SNMP trap events through snmpGetEvents.
 */
public interface ISnmpEventCollectorScript extends ICollectorScript
{
	/**
	 * Gets snmp trap events.
	 * @return A Variable Vector where each element has snmp entries.
	 */
	public abstract Vector snmpGetEvents();
	
}
