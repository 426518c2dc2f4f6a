/*
 * Subscription-based property from an id, name and publishing interval, adding nothing.
 */
package com.weltetra.protocol.opc;

public class EventProperty extends SubscriptionBasedProperty {

	public EventProperty(int id, String name, int publishingInterval) {
		super(id, name, publishingInterval);
	}

}
