package com.weltetra.common.scheduler;

/**
 * Controls scheduled jobs, which are addressed by name and group. Every operation reports failure
 * as SchedulingException. For isScheduled, this keeps a failed lookup distinct from a false
 * result.
 */
public interface SchedulerFacade {
	
	/**
     * Schedules a job
     * 
     * @param td
     * @throws SchedulingException
     */
    void schedule(AbstractTriggerDefinition td)
            throws SchedulingException;

    /**
     * Pauses all jobs that are scheduled at the moment
     * 
     * @throws SchedulingException
     */
    void pauseAllJobs() throws SchedulingException;

    /**
     * Resumes all jobs
     * 
     * @throws SchedulingException
     */
    void resumeAllJobs() throws SchedulingException;

  
    /**
     * Deletes all jobs
     * 
     * @throws SchedulingException
     */
    void deleteAllJobs() throws SchedulingException;

    /**
     * Pauses Job Group
     * 
     * @param group
     * @throws SchedulingException
     */
    void pauseGroup(String group) throws SchedulingException;

    /**
     * Resumes Job Group
     * 
     * @param group
     * @throws SchedulingException
     */
    void resumeGroup(String group) throws SchedulingException;

    /**
     * Deletes Job Group
     * 
     * @param group
     * @throws SchedulingException
     */
    void deleteGroup(String group) throws SchedulingException;

    /**
     * Pauses a job
     * 
     * @param jobName
     * @param group
     * @throws SchedulingException
     */
    void pauseJob(String jobName, String group)
            throws SchedulingException;

    /**
     * Resume a job
     * 
     * @param jobName
     * @param group
     * @throws SchedulingException
     */
    void resumeJob(String jobName, String group)
            throws SchedulingException;

    /**
     * Deletes a Job
     * 
     * @param jobName
     * @param group
     * @throws SchedulingException
     */
    void deleteJob(String jobName, String group)
            throws SchedulingException;

 
    /**
     * Checks if a Job is scheduled
     * 
     * @param jobName
     * @param group
     * @throws SchedulingException
     */
    boolean isScheduled(String jobName, String group)
            throws SchedulingException;

 
    /**
     * Triggers the job immediately
     * 
     * @param jobName
     * @param group
     * @throws SchedulingException
     */
    void triggerJobNow(String jobName, String group)
            throws SchedulingException;
}
