package com.weltetra.domain.collection.collector;

import com.weltetra.common.SubRequest;

/**
 * Holds the sub request collector a trigger acts for. getSubRequest delegates to it.
 */
public abstract class TriggerWrapper {

	private SubRequestCollector subRequestCollectror;

	public TriggerWrapper(SubRequestCollector subRequestCollectror) {
		this.subRequestCollectror = subRequestCollectror;
	}

	public SubRequestCollector getSubRequestCollector() {
		return subRequestCollectror;
	}

	public SubRequest getSubRequest() {
		return subRequestCollectror.getSubRequest();
	}
}
