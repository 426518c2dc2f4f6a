package com.weltetra.common.scheduler;

import java.util.Date;

/**
 * Defines job that should run period. In the context of Quartz, it is Simple
 * Trigger.
 */
public class PeriodicTriggerDefinition extends AbstractTriggerDefinition {

	/**
	 * Time when the job should be triggered first time. Must not be null.
	 */
	private Date startTime;

	/**
	 * Time when the job should finish running. May be null.
	 */
	private Date endTime;

	/**
	 * number of repeatation.
	 */
	int repeatCount;

	/**
	 * Time interval between runs in milliseconds.
	 */
	long repeatInterval;

	/**
	 * Create the trigger for a job that should run periodically
	 * 
	 * @param jobDefinition Job definition
	 * @param startTime Time when the job should be triggered first time. Must
	 *        not be null.
	 * @param endTime Time when the job should finish running. May be null.
	 * @param repeatCount Number of repetition.
	 * @param repeatIntervalMillis Time interval between runs in milliseconds.
	 */
	public PeriodicTriggerDefinition(JobDefinition jobDefinition, Date startTime, Date endTime,
			int repeatCount, long repeatIntervalMillis) {
		super(jobDefinition);

		if (startTime == null) {
			throw new IllegalArgumentException("Start time cannot be null");
		}

		if (endTime != null) {
			// Equal start and end times are accepted. Only a start strictly after the end is
			// rejected.
			if (startTime.compareTo(endTime) > 0) {
				throw new IllegalArgumentException(
						new StringBuilder("startTime must precede endTime( startTime = ").append(startTime)
								.append(", endTime = ").append(endTime).append(" ).").toString());
			}
		}

		this.startTime = startTime;
		this.endTime = endTime;
		// Passed unchanged to SimpleTrigger, where it counts repeats after the first run. For
		// example, a count of 2 with an interval of 60000 fires at start, start+60s and
		// start+120s. PERIODIC_REPEAT_INDEFINITELY removes the limit.
		this.repeatCount = repeatCount;
		this.repeatInterval = repeatIntervalMillis;
	}

	public Date getEndTime() {
		return endTime;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public long getRepeatInterval() {
		return repeatInterval;
	}

	public Date getStartTime() {
		return startTime;
	}
}
