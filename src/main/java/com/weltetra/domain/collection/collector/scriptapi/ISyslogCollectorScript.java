package com.weltetra.domain.collection.collector.scriptapi;

import java.util.Vector;

/**
 * The syslog script API.
 *
 */
public interface ISyslogCollectorScript extends ICollectorScript
{
	/**
	 * Gets syslog events.
	 * @return A vector String vector, each stirng vector contains: Host IP, Host Name, date, event
	 */
	public abstract Vector syslogGetEvents();
	

}
