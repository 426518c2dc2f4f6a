/*
 * SNMP trigger that adds nothing to the inherited sub-request collector holder.
 */
package com.weltetra.domain.collection.collector;

public class TriggerSNMP extends TriggerWrapper {

	public TriggerSNMP(SubRequestCollector subRequestCollector) {
		super(subRequestCollector);
	}

}
