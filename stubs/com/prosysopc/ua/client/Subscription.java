/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.opcfoundation.ua.builtintypes.DataValue;

/**
 * A set of monitored items published together. It keeps its items, so a client can create it on
 * the server again after a reconnect.
 */
public class Subscription {

	boolean publishingEnabled = true;
	double publishingInterval = 1000;
	final List<MonitoredItem> items = new CopyOnWriteArrayList<>();
	private final List<SubscriptionNotificationListener> listeners = new CopyOnWriteArrayList<>();
	/** The client this subscription was last added to, and its server side there. */
	UaClient client;
	UaSubscription uaSubscription;

	public void setPublishingEnabled(boolean publishingEnabled) {
		this.publishingEnabled = publishingEnabled;
	}

	/** In milliseconds. */
	public void setPublishingInterval(long publishingInterval) {
		this.publishingInterval = publishingInterval;
	}

	public void addNotificationListener(SubscriptionNotificationListener listener) {
		listeners.add(listener);
	}

	/** Items added while the subscription lives on a server are created there at once. */
	public synchronized void addItems(MonitoredItem[] newItems) throws ServiceException, StatusException {
		List<MonitoredItem> list = Arrays.asList(newItems);
		items.addAll(list);
		if (uaSubscription != null)
			client.createItems(this, list);
	}

	void notifyDataChange(MonitoredDataItem item, org.eclipse.milo.opcua.stack.core.types.builtin.DataValue value) {
		for (SubscriptionNotificationListener listener : listeners) {
			try {
				listener.onDataChange(this, item, new DataValue(value));
			} catch (RuntimeException e) {
				listener.onError(this, value, e);
			}
		}
	}

	void notifyError(Exception exception) {
		for (SubscriptionNotificationListener listener : listeners)
			listener.onError(this, null, exception);
	}
}
