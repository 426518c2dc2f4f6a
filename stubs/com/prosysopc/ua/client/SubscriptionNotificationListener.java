/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua.client;

import org.opcfoundation.ua.builtintypes.DataValue;

/** Told of the data changes of a subscription, and of errors while handling them. */
public interface SubscriptionNotificationListener {

	void onDataChange(Subscription subscription, MonitoredDataItem item, DataValue newValue);

	void onError(Subscription subscription, Object notification, Exception exception);
}
