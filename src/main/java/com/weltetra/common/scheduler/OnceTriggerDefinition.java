package com.weltetra.common.scheduler;

import java.util.Date;

/**
 * Job should run once at specified time. If you don't specify start time, Quartz
 * will trigger the job immediately.
 */
public class OnceTriggerDefinition extends AbstractTriggerDefinition {

	/**
	 * Time when the job should start.
	 */
	private Date startTime;

	/**
	 * Create OnceTriggerDeifinition with a job definition. The job will be run
	 * immediately
	 * 
	 * @param jobDefinition
	 */
	public OnceTriggerDefinition(JobDefinition jobDefinition) {
		// startTime stays null, so QuartzFactory builds a SimpleTrigger with no start time, which
		// fires once immediately.
		super(jobDefinition);
	}

	/**
	 * Create OnceTriggerDefinition with a job definition and start time
	 * 
	 * @param jobDefinition
	 * @param startTime
	 */
	public OnceTriggerDefinition(JobDefinition jobDefinition, Date startTime) {
		super(jobDefinition);
		// A null startTime has the same effect as the one-argument constructor.
		this.startTime = startTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("jobDefinition:").append(getJobDefinition());
		stringBuilder.append(", startTime:").append(this.startTime);
		return stringBuilder.toString();
	}

}
