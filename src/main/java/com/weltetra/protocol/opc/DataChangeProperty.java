/*
 * Subscription-based property that also carries a deadband type and value. Both are set separately
 * after construction, so until then the type is null and the value is 0.0.
 */
package com.weltetra.protocol.opc;

import org.opcfoundation.ua.core.DeadbandType;

public class DataChangeProperty extends SubscriptionBasedProperty {

	private DeadbandType deadbandType;
	private double deadbandValue;

	public DataChangeProperty(int id, String name, int publishingInterval) {
		super(id, name, publishingInterval);
	}

	public DeadbandType getDeadbandType() {
		return deadbandType;
	}

	public double getDeadbandValue() {
		return deadbandValue;
	}

	public void setDeadbandType(DeadbandType deadbandType) {
		this.deadbandType = deadbandType;
	}

	public void setDeadbandValue(double deadbandValue) {
		this.deadbandValue = deadbandValue;
	}
}
