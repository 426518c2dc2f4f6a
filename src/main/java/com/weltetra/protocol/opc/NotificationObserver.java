/*
 * Callback receiving Notifications, one method for data changes and one for events.
 */
package com.weltetra.protocol.opc;

public interface NotificationObserver {

	public void onDataChange(Notification notification);
	public void onEvent(Notification notification);
}
