package com.weltetra.common.scheduler;

import java.util.Date;

import org.quartz.CronExpression;

/**
 * The job should run at replicated time interval specified by cron expression.
 */
public class ScheduledTriggerDefinition extends AbstractTriggerDefinition
{

    /**
     * Start time of the first execution.
     */
    private Date startTime;
    /**
     * If null, then there is no end time.
     */
    private Date endTime;
    /**
     * Cron tab expression. Refers to Quartz doc for details.
     */
    private String cronExpression;

    /**
     * Create shceduled trigger definition with Job definition and Cron Tab
     * expression.
     *
     * @param jobDefinition
     * @param cronExpression It must be a valid cron expression.
     * @throw {@link IllegalArgumentException} if cron expression of given
     * argument is not a valid expression.
     */
    public ScheduledTriggerDefinition(JobDefinition jobDefinition, String cronExpression)
    {
        // The start time is the moment this definition is built, not the moment it is scheduled.
        // There is no end time.
        this(jobDefinition, cronExpression, new Date(), null);
    }

    /**
     * Create scheduled trigger of given job.
     *
     * @param jobDefinition Job to be schedule.
     * @param cronExpression Cron tab expression.
     * @param startTime First schedule trigger time. If null, the method will
     * set current time.
     * @param endTime Last trigger time. If null, then the job will run
     * alaways.
     */
    public ScheduledTriggerDefinition(JobDefinition jobDefinition, String cronExpression,
                                      Date startTime, Date endTime)
    {
        super(jobDefinition);

        // Checked here so that QuartzFactory's later parse of the same string does not fail.
        if (!CronExpression.isValidExpression(cronExpression))
        {
            throw new IllegalArgumentException("Invalid Cron Expression: " + cronExpression);
        }

        // Quartz cron expressions start with a seconds field. For example, "0 0 12 * * ?" fires at
        // noon every day.
        this.cronExpression = cronExpression;

        if (startTime == null)
        {
            // A null start becomes the construction time. PeriodicTriggerDefinition instead
            // rejects a null start.
            startTime = new Date();
        }

        this.startTime = startTime;

        // A null end time leaves the field null, so the trigger runs with no end.
        if (endTime != null)
        {
            this.endTime = endTime;
        }
    }

    /**
     * Returns cron expression.
     *
     * @return cron expression.
     */
    public String getCronExpression()
    {
        return cronExpression;
    }

    /**
     * Returns the first time when the trigger will be triggered.
     *
     * @return start time of the trigger.
     */
    public Date getStartTime()
    {
        return startTime;
    }

    /**
     * Returns last time when the trigger will be triggered. If null, then the
     * job will run alaways.
     *
     * @return end time of the trigger.
     */
    public Date getEndTime()
    {
        return endTime;
    }

    
}
