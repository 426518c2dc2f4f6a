package com.weltetra.common.scheduler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * Provides transfer capability of request to Quartz Scheduler.
 */
final class QuartzTemplate
{
    /**
     * Logger instance.
     */
    protected final Log logger = LogFactory.getLog(getClass());
    /**
     * Quartz scheduler instance.
     */
    private final Scheduler scheduler;

    /**
     * Creates template with a scheduler instance.
     *
     * @param scheduler Quartz scheduler instance.
     */
    public QuartzTemplate(Scheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    /**
     * Convey a request to Quartz.
     *
     * @param action Quartz method call (or request).
     * @return requested object return object.
     * @throws SchedulingException if a SchedulerException occured.
     */
    public Object execute(QuartzCallback action) throws SchedulingException
    {
        // debug logging

        if (logger.isDebugEnabled())
        {
            // getLoggingMessage is called only when debug is on, so its string is not built
            // otherwise.
            logger.debug(action.getLoggingMessage());
        }
        try
        {
            // A SchedulingException from nested facade calls passes through unchanged. Runtime
            // exceptions pass through unlogged.
            return action.doInQuartz(scheduler);
        } catch (SchedulerException e)
        {
            if (logger.isErrorEnabled())
            {
                logger.error(new StringBuilder("exception in: ").append(action.getLoggingMessage()).toString());
            }

            // Only a SchedulerException is logged and wrapped here, and the wrapper keeps it as
            // the cause.
            throw new SchedulingException(e);
        }
    }
}
