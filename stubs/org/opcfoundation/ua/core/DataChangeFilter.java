/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.core;

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/** Which changes of a monitored value are reported: trigger and deadband. */
public class DataChangeFilter {

	private DataChangeTrigger trigger = DataChangeTrigger.StatusValue;
	private UnsignedInteger deadbandType;
	private double deadbandValue;

	public void setTrigger(DataChangeTrigger trigger) {
		this.trigger = trigger;
	}

	public void setDeadbandType(UnsignedInteger deadbandType) {
		this.deadbandType = deadbandType;
	}

	public void setDeadbandValue(double deadbandValue) {
		this.deadbandValue = deadbandValue;
	}

	public org.eclipse.milo.opcua.stack.core.types.structured.DataChangeFilter toMilo() {
		return new org.eclipse.milo.opcua.stack.core.types.structured.DataChangeFilter(
				org.eclipse.milo.opcua.stack.core.types.enumerated.DataChangeTrigger.from(trigger.value),
				deadbandType == null ? Unsigned.uint(0) : deadbandType.toMilo(), deadbandValue);
	}
}
