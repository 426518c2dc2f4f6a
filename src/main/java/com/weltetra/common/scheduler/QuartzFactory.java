/*
 * Turns the package's trigger definitions into Quartz objects. newJobDetail builds a JobDetail
 * carrying the job's name, group, logic class and a copy of its data map, and newTrigger builds
 * the matching Trigger. QuartzSchedulerFacade.schedule calls both for the same definition and
 * passes the pair to the scheduler. The runtime subclass of the definition picks the trigger kind:
 * cron definitions become a CronTrigger, periodic ones a repeating SimpleTrigger, and once
 * definitions a SimpleTrigger that fires a single time. The factory keeps no state apart from its
 * logger.
 */
package com.weltetra.common.scheduler;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * A factory class that creates job detail and trigger for Quartz.
 */
class QuartzFactory
{

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * {@link AbstractTriggerDefinition} should provide all information needed
     * to make Quartz trigger to trigger.
     *
     * @param jobDefinition definition of the trigger. Uses the info to
     * construct the Quartz Trigger.
     * @return A Quartz Trigger.
     * @throws ParseException Exception thrown when jobDefinition involves
     * illegal crontab expression.
     */
    Trigger newTrigger(AbstractTriggerDefinition jobDefinition) throws ParseException
    {

        if (jobDefinition == null)
        {
            throw new IllegalArgumentException("Job definition cannot be null.");
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder(
                    "create a new Quartz Trigger for jobDefinition: ").append(jobDefinition.toString()).toString());
        }

        Trigger trigger = null;

        // Each known subclass is tested in turn; any other definition type falls through to the
        // IllegalArgumentException at the end.
        if (jobDefinition instanceof ScheduledTriggerDefinition)
        {
            CronTrigger cronTrigger = new CronTrigger();

            ScheduledTriggerDefinition schJobDefinition = (ScheduledTriggerDefinition) jobDefinition;

            // setCronExpression parses the string and may throw ParseException, which newTrigger
            // passes on; QuartzSchedulerFacade.schedule wraps it in a SchedulingException.
            cronTrigger.setCronExpression(schJobDefinition.getCronExpression());

            // Only the cron branch names its trigger this way, e.g. job "report" yields trigger
            // "trigger-report"; no trigger group is set here.
            cronTrigger.setName(new StringBuilder(
                    "trigger-").append(jobDefinition.getJobDefinition().getName()).toString());

            cronTrigger.setStartTime(schJobDefinition.getStartTime());
            cronTrigger.setEndTime(schJobDefinition.getEndTime());

            /* change parent class variable. More generalized variable. */
            trigger = cronTrigger;

            if (logger.isDebugEnabled())
            {
                logger.debug(new StringBuilder("Quartz Trigger created: ").append(
                        trigger.toString()).toString());
            }

        } else if (jobDefinition instanceof PeriodicTriggerDefinition)
        {
            // The trigger takes the job's own name and group; repeat count and interval in
            // milliseconds pass through unchanged, so
            // SchedulerConstants.PERIODIC_REPEAT_INDEFINITELY makes it repeat without limit.
            PeriodicTriggerDefinition perJobDefinition = (PeriodicTriggerDefinition) jobDefinition;
            /* change parent class variable. More generalized variable. */
            trigger =
                    new SimpleTrigger(
                            perJobDefinition.getJobDefinition().getName(),
                            perJobDefinition.getJobDefinition().getGroup(),
                            perJobDefinition.getStartTime(),
                            perJobDefinition.getEndTime(),
                            perJobDefinition.getRepeatCount(),
                            perJobDefinition.getRepeatInterval());

            if (logger.isDebugEnabled())
            {
                logger.debug(new StringBuilder("Quartz Trigger created: ").
                    append(trigger.toString()).toString());
            }

        } else if (jobDefinition instanceof OnceTriggerDefinition)
        {
            OnceTriggerDefinition onceJobDefinition = (OnceTriggerDefinition) jobDefinition;
            Date startTime = onceJobDefinition.getStartTime();
            SimpleTrigger simpleTrigger = null;
            // With a start time the trigger fires once at that time; with null, the constructor
            // without a time is used, and Quartz fires it once right away.
            if (startTime != null)
            {
                simpleTrigger =
                        new SimpleTrigger(
                                onceJobDefinition.getJobDefinition().getName(),
                                onceJobDefinition.getJobDefinition().getGroup(), startTime);
            } else
            {
                simpleTrigger =
                        new SimpleTrigger(
                                onceJobDefinition.getJobDefinition().getName(),
                                onceJobDefinition.getJobDefinition().getGroup());
            }
            /* change parent class variable. More generalized variable. */
            trigger = simpleTrigger;

            if (logger.isDebugEnabled())
            {
                logger.debug(new StringBuilder("Quartz Trigger created: ").
                    append(trigger.toString()).toString());
            }

        } else
        {
            // Reached only for a subclass that none of the branches above handles.
            throw new IllegalArgumentException(new StringBuilder("Undefined Job definition class: ").
                append(jobDefinition.getClass().getName()).toString());
        }

        return trigger;
    }

    /**
     * {@link AbstractTriggerDefinition} should provide all information needed
     * to make Quartz Job Detail.
     *
     * @param jobDefinition definition of the job. Uses the info to construct
     * the Quartz JobDetail.
     * @return A Quartz JobDetail.
     */
    JobDetail newJobDetail(AbstractTriggerDefinition jobDefinition)
    {
        // There is no null check here, unlike newTrigger; a null definition fails on first use,
        // and QuartzSchedulerFacade.schedule rejects null before calling.
        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder(
                    "create a new Quartz JobDetail for jobDefinition: ").
                append(jobDefinition.toString()).toString());
        }
        // The logic class set below is what Quartz instantiates to run the job, and that instance
        // reads this data map through AbstractJobLogic.
        JobDetail newJobDetail = new JobDetail();
        newJobDetail.setName(jobDefinition.getJobDefinition().getName());
        newJobDetail.setGroup(jobDefinition.getJobDefinition().getGroup());
        newJobDetail.setJobClass(jobDefinition.getJobDefinition().getJobLogicClass());

        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder("Quartz JobDetail created: ").
                append(newJobDetail.toString()).toString());
        }

        // getContext returns a copy, so data added to the JobDefinition after this call does not
        // reach the scheduled JobDetail.
        JobDataMap jdm = new JobDataMap(jobDefinition.getJobDefinition().getContext());
        newJobDetail.setJobDataMap(jdm);
        return newJobDetail;
    }
}
