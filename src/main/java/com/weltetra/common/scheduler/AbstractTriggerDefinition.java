/*
 * Base for trigger definitions; each one holds a non-null JobDefinition, fixed at construction.
 */
package com.weltetra.common.scheduler;

/**
 * Abstract class for trigger definition
 */
public abstract class AbstractTriggerDefinition {

	private JobDefinition jobDefinition;

	/**
	 * Package-private, so only subclasses within this package can call it.
	 */
	AbstractTriggerDefinition(JobDefinition jobDefinition) {

		if (jobDefinition == null)
			throw new IllegalArgumentException("Job Definition cannot be null.");

		else
			this.jobDefinition = jobDefinition;

	}

	public JobDefinition getJobDefinition() {
		return jobDefinition;
	}

}
