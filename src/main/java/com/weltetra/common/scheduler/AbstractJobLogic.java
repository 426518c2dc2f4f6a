package com.weltetra.common.scheduler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.StatefulJob;

/**
 * Abstract job logic class. Use in quartz Scheduler Facade.
 */
public abstract class AbstractJobLogic implements StatefulJob {

	protected final Log logger = LogFactory.getLog(getClass());

	private JobExecutionContext jobExecutionContext;

	private String jobName;

	private String groupName;

	/**
	 * {@inheritDoc}
	 */
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

		// Stored first so getObjectFromJobDataMap and setObjectToJobDataMap work inside
		// executeJob. Those helpers are valid only after execute has stored a context.
		this.jobExecutionContext = jobExecutionContext;
		try {
			executeJob();
		} catch (StopJobExecutionException t) {
			jobName = jobExecutionContext.getJobDetail().getName();
			groupName = jobExecutionContext.getJobDetail().getGroup();
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Exception was thrown during job execution. Job: name=").append(
						jobName).append(", group=").append(groupName).toString(), t);
			}
			/*
			 * a StopJobExecutionException removes the job from the scheduler
			 * so that it is not executed again
			 */
			try {
				// The job is deleted by its detail's name and group, which also removes its
				// triggers so it never fires again. A failed delete is only logged and the job
				// stays scheduled.
				jobExecutionContext.getScheduler().deleteJob(jobName, groupName);
			} catch (SchedulerException e) {
				logger.error(e);
			}
		} catch (Throwable t) {
			// Any other failure is logged as an error and then swallowed. Quartz sees a
			// normal completion, so the job keeps its schedule.
			jobName = jobExecutionContext.getJobDetail().getName();
			groupName = jobExecutionContext.getJobDetail().getGroup();

			logger.error(new StringBuilder("Exception was thrown during job execution. Job: name=").append(
					jobName).append(", group=").append(groupName).toString(), t);

		}

	}

	/**
	 * Get value from the JobDataMap of JobDetail.
	 * 
	 * @param key Key of the JobDataMap
	 * @return value of the JobDataMap
	 */
	protected Object getObjectFromJobDataMap(String key) {
		return jobExecutionContext.getJobDetail().getJobDataMap().get(key);
	}

	/**
	 * Put a value to the JobDataMap of JobDetail.
	 * 
	 * @param key
	 * @param value
	 */
	protected void setObjectToJobDataMap(String key, Object value) {
		// As a StatefulJob, values put here are stored back with the job detail and are seen by
		// its next run.
		jobExecutionContext.getJobDetail().getJobDataMap().put(key, value);
	}

	/**
	 * Business logic runs as a job.
	 * 
	 * @throws Throwable
	 */
	public abstract void executeJob() throws Throwable;
}
