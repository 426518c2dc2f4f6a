package com.weltetra.protocol.opc;

/**
 * An opc property describes an object on the OPC UA(R) device and its
 * properties.
 * */
public abstract class SubscriptionBasedProperty extends OPCProperty {

	/** Publishing interval of the property [ms] */
	private int publishingInterval;

	/**
	 * A OPC UA(R) property of the specified property id and name.
	 * 
	 * @param id
	 *            the id of the property.
	 * @param name
	 *            the name of the property.
	 */
	SubscriptionBasedProperty(int id, String name, int publishingInterval) {
		super(id, name);
		// Stored as given, in milliseconds, with no range check.
		this.publishingInterval = publishingInterval;
	}

	/**
	 * Returns the property's publishing interval [ms].
	 * 
	 * @return the property's publishing interval.
	 */
	public int getPublishingInterval() {
		return publishingInterval;
	}
}
