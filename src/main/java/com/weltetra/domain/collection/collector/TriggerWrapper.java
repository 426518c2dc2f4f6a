/*
 * Base for triggers. It keeps the sub-request collector given at construction and exposes it and
 * its sub-request, which TriggerOPC uses to check idleness and launch collection.
 */
package com.weltetra.domain.collection.collector;

import com.weltetra.common.SubRequest;

public abstract class TriggerWrapper {

	private SubRequestCollector subRequestCollector;

	public TriggerWrapper(SubRequestCollector subRequestCollector) {
		this.subRequestCollector = subRequestCollector;
	}

	public SubRequestCollector getSubRequestCollector() {
		return subRequestCollector;
	}

	public SubRequest getSubRequest() {
		return subRequestCollector.getSubRequest();
	}
}
