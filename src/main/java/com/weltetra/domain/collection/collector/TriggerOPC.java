/*
 * Collects OPC data-change notifications and hands them to the collector in batches. Each batch is
 * grouped by property id, then by property instance. A batch is handed off only when the
 * sub-request collector is idle and the latency interval since the last hand-off has passed. init
 * must run before any instance is built, or the constructor throws IllegalStateException. The
 * synchronized onDataChange and run share the notification map, queue count and last-send time.
 * run is a later pass that flushes anything the notification path left waiting.
 */
package com.weltetra.domain.collection.collector;

import com.weltetra.common.SiteException;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.opc.Notification;
import com.weltetra.protocol.opc.NotificationObserver;
import com.weltetra.protocol.opc.PropertyInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opcfoundation.ua.builtintypes.DataValue;

public class TriggerOPC extends TriggerWrapper implements NotificationObserver {

	/**
	 * Property id maps to instance, which maps to the values received in arrival order. The whole
	 * map is handed to the collector and then replaced.
	 */
	Map<Integer, Map<PropertyInstance, List<DataValue>>> notifications;
	private static Integer latencyIntervalInSec;
	private long lastSentTime;
	private static Integer maxQueueSize;
	private int currentQueueSize = 0;

	/**
	 * Sets the queue limit and latency window shared by all instances. The constructor and
	 * getLatencyIntervalInSec reject use before this call.
	 */
	public static void init(int maxQueueSize, int latencyIntervalInSec) {
		TriggerOPC.maxQueueSize = maxQueueSize;
		TriggerOPC.latencyIntervalInSec = latencyIntervalInSec;
	}

	public TriggerOPC(SubRequestCollector subRequestCollector) {
		super(subRequestCollector);
		reinit();
		// reinit stamps the current time, but zero is set here so the latency window counts as
		// already expired for the first notification.
		lastSentTime = 0;
		if (latencyIntervalInSec == null || maxQueueSize == null) {
			throwUninitializedException();
		}
	}

	private void reinit() {
		lastSentTime = System.currentTimeMillis();
		notifications = new HashMap<Integer, Map<PropertyInstance, List<DataValue>>>();
		currentQueueSize = 0;
	}

	@Override
	public synchronized void onDataChange(Notification notification) {
		notification.getPropertyInstance().getNodeId();

		//
		// Too many changes and the last collector is already running?
		// If so, discard the notification. But, at least make sure we process
		// subsequent notifications if we start to get quiet
		//
		if (currentQueueSize >= maxQueueSize) {
			
			// Are we ready to check if the device moved towards stability?
			if (!isLatencyIntervalExpired()) {
				Logger.LOG("Got OPC Notification but queue is full, and latency period has not expired. Notification discarded."
						+ getSubRequestCollector().stringForDebug);
				return;
			} else if (!getSubRequestCollector().isNotRunning()) {
				
				// Not yet,  still busy.  Discard notification
				Logger.LOG("Got OPC Notification but queue is full, and last Collector is still running. Notification discarded. "
						+ getSubRequestCollector().stringForDebug);
				return;
			}
		}
		
		// Reached when the queue is below the limit, or when it is full but the latency has
		// expired and the collector is idle. In that case the count may pass maxQueueSize, and the
		// same conditions normally flush it at once below.
		addNotification(notification);
		
		//
		// Send now if the collector is idle and the latency period has expired,
		// otherwise keep accumulating.
		//
		if (getSubRequestCollector().isNotRunning()) {
			if (isLatencyIntervalExpired()) {
				process();
			}
			else {
				Logger.LOG("Got OPC Notification.  Accumulate as latency period has not expired. "
						+ getSubRequestCollector().stringForDebug);
			}
		}
		else {
			Logger.LOG("Got OPC Notification.  Accumulate as last collector is still processing. "
					+ getSubRequestCollector().stringForDebug);
		}
	}

	private void addNotification(Notification notification) {
		// organize by property id, then by property instance
		PropertyInstance propertyInstance = notification.getPropertyInstance();
		Integer propertyId = propertyInstance.getProperty().getId();

		Map<PropertyInstance, List<DataValue>> notificationMap = notifications
				.get(propertyId);
		if (notificationMap == null) {
			notificationMap = new HashMap<PropertyInstance, List<DataValue>>();
			notifications.put(propertyId, notificationMap);
		}

		List<DataValue> instanceDataChanges = notificationMap
				.get(propertyInstance);
		if (instanceDataChanges == null) {
			instanceDataChanges = new ArrayList<DataValue>();
			notificationMap.put(propertyInstance, instanceDataChanges);
		}

		instanceDataChanges.add(notification.getValue());
		// Counts every value, not distinct instances. Two changes on one instance add 2.
		currentQueueSize++;
	}

	private boolean isLatencyIntervalExpired() {
		// Strictly greater: with a 5 second interval, 5000 ms elapsed is not yet expired, but 5001
		// ms is.
		if (System.currentTimeMillis() - lastSentTime > (latencyIntervalInSec * 1000)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void onEvent(Notification notification) {
	}

	private void process() {
		try {
			Collector collector = CollectorFactory.getCollector();
			SubRequestCollector subRequestCollector = getSubRequestCollector();
			subRequestCollector.setOPCNotifications(notifications);
			// The collector now holds the old map, so later notifications go into a new one. The
			// latency window restarts from this hand-off.
			reinit();
			collector.add(subRequestCollector);
		} catch (SiteException e) {
			Logger.ERROR("Failed to launch OPC Subscription Profile to Collector ",
					e);
		}
	}

	/**
	 * Periodic pass that flushes queued notifications under the same idle-and-expired rule as
	 * onDataChange. It does nothing when the queue is empty.
	 */
	public synchronized void run() {
		if (notifications.isEmpty()) {
			Logger.LOG("OPC Notification Job ran - queue is empty. "
					+ getSubRequestCollector().stringForDebug);
			return;
		}
		
		if (getSubRequestCollector().isNotRunning()) {
			if (isLatencyIntervalExpired()) {
				process();
			}
			else {
				Logger.LOG("OPC Notification Job ran but latency period has not expired. "
						+ getSubRequestCollector().stringForDebug);
			}
		}
		else {
			Logger.LOG("OPC Notification Job ran but last collector is still running. "
					+ getSubRequestCollector().stringForDebug);
		}
	}
	
	public static int getLatencyIntervalInSec() {
		if (latencyIntervalInSec == null) {
			throwUninitializedException();
		}
		return latencyIntervalInSec;
	}

	private static void throwUninitializedException() {
		throw new IllegalStateException("Class was not initialized.  Must call the init method first");		
	}

}
