package com.weltetra.common.scheduler;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Quartz implementation of {@link SchedulerFacade}. This class provides methods
 * to register various types of job that should be run to Quartz scheduler, and
 * also provides methods to manage job state. To use this class properly, you
 * need to write your own job logic and register it to Quartz scheduler by
 * feeding a job definition. Once the job is registered, the provided methods
 * will help you
 * 
 * <ul>
 * <li> check whether a job is scheduled, or trigger it now</li>
 * <li> pause/resume all job groups, all jobs of a given group or a given job</li>
 * <li> delete all job groups, all jobs in a given group, or a given job</li>
 * <li> schedule a job to run time interval, cronjob, or basic repetation
 * (interval and repeat count)</li>
 * </ul>
 * 
 * <p>
 * <h5>Quick start</h5>
 * 
 * <pre>
 * Example: If you have job logic class pre implemented, then you can schedule it using the code below:
 * 
 * //get a scheduler
 * QuartzSchedulerFacade.createSchedulerFacade(propertiesFilePath);
 * SchedulerFacade facade=QuartzSchedulerFacade.getSchedulerFacade();
 * //create a job definition
 * JobDefinition jobDef=new JobDefinition(&quot;jobName&quot;, &quot;groupName&quot;, JobLogicClass.class); //here 'JobLogicClass' is the class you implemented.
 * //create trigger definition. Cron trigger is used in this example.
 * AbstractTriggerDefinition trigDef=new ScheduledTriggerDefinition(jobDef, &quot;cronTabExpression&quot;);
 * //schedule the job
 * facade.schedule(trigDef);
 * </pre>
 * 
 * </p>
 */
public class QuartzSchedulerFacade implements SchedulerFacade
{

    /**
     * The single scheduler facade instance.
     */
    private static volatile SchedulerFacade schedulerFacade;
    /**
     * Instance of Quartz scheduler.
     */
    private Scheduler quartzScheduler;
    /**
     * Provide functionalities to convey request to Quartz Scheduler.
     */
    private QuartzTemplate template;
    /**
     * QuartzFactory to create JobDetail and Trigger to make actual Job to be
     * run In Quartz Scheduler.
     */
    private final QuartzFactory quartzFactory = new QuartzFactory();
    /**
     * Logger instance.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Package-private constructor; use createSchedulerFacade to create the
     * instance.
     */
    QuartzSchedulerFacade()
    {
    }

    /**
     * Creates a scheduler facade. Does nothing if the scheduler facade is
     * already created.
     * @param propertiesFilePath Quartz property file path. if null, default
     * property file will be applied.
     */
    public synchronized static void createSchedulerFacade(String propertiesFilePath) throws SchedulingException
    {
        // Synchronized, so concurrent first calls build only one facade. Once a facade exists,
        // later calls return without reading propertiesFilePath.
        if (schedulerFacade == null)
        {
            try
            {
                QuartzSchedulerFacade facade = new QuartzSchedulerFacade();
                if (propertiesFilePath != null)
                {
                    // Quartz settings are read from the file at this path.
                    StdSchedulerFactory factory = new StdSchedulerFactory(propertiesFilePath);
                    Scheduler scheduler = factory.getScheduler();
                    // The scheduler is started before the facade can schedule anything, so a job
                    // scheduled through the facade can fire right away.
                    scheduler.start();
                    facade.setQuartzScheduler(scheduler);
                } else
                {
                    // Uses StdSchedulerFactory's default configuration.
                    Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
                    scheduler.start();
                    facade.setQuartzScheduler(scheduler);
                }

                facade.init();
                schedulerFacade = facade;
            } catch (SchedulerException e)
            {
                // leave no half-initialized facade behind
                schedulerFacade = null;
                // The facade is null again, so a later call can retry creation.
                throw new SchedulingException(e.getMessage());
            }
        }
    }

    /**
     * Return the facade to access scheduler.
     * @return already created scheduler facade.
     * @throw IllegalStateException if the createSchedulerFacade has not been
     * called yet.
     */
    public static SchedulerFacade getSchedulerFacade()
    {
        // There is no lazy creation. createSchedulerFacade must have succeeded first.
        if (schedulerFacade == null)
        {
            throw new IllegalStateException("SchedulerFacade has not been initialized yet.");
        }
        return schedulerFacade;
    }

    void init()
    {
        // The template keeps the scheduler it was built with, so the scheduler must be set before
        // init runs.
        this.template = new QuartzTemplate(quartzScheduler);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#deleteAllJobs()
     */
    public void deleteAllJobs() throws SchedulingException
    {
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException, SchedulingException
            {
                // Each group goes through deleteGroup and the template again, so every group and
                // job gets its own debug message. A failure stops the loop, and groups already
                // handled stay deleted.
                String[] groups = scheduler.getJobGroupNames();
                for (int i = 0; i < groups.length; i++)
                {
                    deleteGroup(groups[i]);
                }
                return null;
            }

            public String getLoggingMessage()
            {
                return "deleteAllJobs";
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#deleteGroup(java.lang.String)
     */
    public void deleteGroup(final String group) throws SchedulingException
    {
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException, SchedulingException
            {
                // Jobs are deleted one by one through deleteJob. A nested SchedulingException
                // passes out of this callback unchanged.
                String[] jobs = scheduler.getJobNames(group);
                for (int j = 0; j < jobs.length; j++)
                {
                    deleteJob(jobs[j], group);
                }
                return null;
            }

            public String getLoggingMessage()
            {
                return new StringBuilder("deleteGroup: ").append(group).toString();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#deleteJob(java.lang.String,
     * java.lang.String)
     */
    public void deleteJob(final String name, final String group) throws SchedulingException
    {
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException
            {
                // Quartz returns true only if the job was found and deleted. deleteJob discards
                // this result.
                return scheduler.deleteJob(name, group);
            }

            public String getLoggingMessage()
            {
                return new StringBuilder("deleteJob: ").append(name).append(", ").append(group).toString();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#pauseAllJobs()
     */
    public void pauseAllJobs() throws SchedulingException
    {
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException
            {
                // Reversed by resumeAllJobs.
                scheduler.pauseAll();
                return null;
            }

            public String getLoggingMessage()
            {
                return "pauseAllJobs";
            }

        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#pauseGroup(java.lang.String)
     */
    public void pauseGroup(final String group) throws SchedulingException
    {
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException
            {
                // Pauses the triggers of the jobs in this group. resumeGroup reverses it.
                scheduler.pauseJobGroup(group);
                return null;
            }

            public String getLoggingMessage()
            {
                return new StringBuilder("pauseGroup: ").append(group).toString();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#pauseJob(java.lang.String,
     * java.lang.String)
     */
    public void pauseJob(final String name, final String group) throws SchedulingException
    {
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException
            {
                scheduler.pauseJob(name, group);
                return null;
            }

            public String getLoggingMessage()
            {
                return new StringBuilder("pauseJob: ").append(name).append(", ").append(group).toString();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#resumeAllJobs()
     */
    public void resumeAllJobs() throws SchedulingException
    {
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException
            {
                scheduler.resumeAll();
                return null;
            }

            public String getLoggingMessage()
            {
                return "resumeAllJobs";
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#resumeGroup(java.lang.String)
     */
    public void resumeGroup(final String group) throws SchedulingException
    {
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException
            {
                // Fire times missed while paused are handled by each trigger's misfire
                // instruction.
                scheduler.resumeJobGroup(group);
                return null;
            }

            public String getLoggingMessage()
            {
                return new StringBuilder("resumeGroup: ").append(group).toString();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#resumeJob(java.lang.String,
     * java.lang.String)
     */
    public void resumeJob(final String name, final String group) throws SchedulingException
    {
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException
            {
                scheduler.resumeJob(name, group);
                return null;
            }

            public String getLoggingMessage()
            {
                return new StringBuilder("resumeJob: ").append(name).append(", ").append(group).toString();
            }

        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#schedule(com.weltetra.common.scheduler.AbstractTriggerDefinition)
     */
    public void schedule(final AbstractTriggerDefinition triggerDefinition) throws SchedulingException
    {

        // Checked here because newJobDetail uses the definition without its own null check.
        if (triggerDefinition == null)
        {
            throw new IllegalArgumentException("jobDefinition cannot be null");
        }

        // The detail and the trigger are built before the template runs. A bad cron expression
        // therefore surfaces with the message below, without the template's logging.
        final JobDetail jobDetail = quartzFactory.newJobDetail(triggerDefinition);
        Trigger tmp;
        try
        {
            tmp = quartzFactory.newTrigger(triggerDefinition);
        } catch (ParseException e)
        {
            throw new SchedulingException("JobDefinition contains an illegal crontab expression", e);
        }
        // A final copy is needed so the anonymous callback can capture the trigger.
        final Trigger trigger = tmp;
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException
            {
                // Quartz refuses a job whose name and group are already stored, and the template
                // turns that refusal into a SchedulingException. The returned first fire time is
                // not used by schedule.
                return scheduler.scheduleJob(jobDetail, trigger);
            }

            public String getLoggingMessage()
            {
                return new StringBuilder("schedule job: ").append(triggerDefinition).toString();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.scheduler.SchedulerFacade#isScheduled(java.lang.String,
     * java.lang.String)
     */
    public boolean isScheduled(final String name, final String group) throws SchedulingException
    {

        // Unboxed directly because the callback always returns true or false.
        return (Boolean) template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException
            {
                // Any stored job detail counts as scheduled, whether or not a trigger will still
                // fire it.
                JobDetail result = scheduler.getJobDetail(name, group);
                if (result != null)
                {
                    return true;
                } else
                {
                    return false;
                }

            }

            public String getLoggingMessage()
            {
                return new StringBuilder("get job definition: ").append(name).append(", ").append(group).toString();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.weltetra.common.scheduler.SchedulerFacade#triggerJobNow(java
     * .lang.String, java.lang.String)
     */
    public void triggerJobNow(final String name, final String group)
            throws SchedulingException
    {
        template.execute(new QuartzCallback()
        {

            public Object doInQuartz(Scheduler scheduler) throws SchedulerException
            {
                // Fires the job once now, leaving its existing triggers as they are.
                scheduler.triggerJob(name, group);
                return null;
            }

            public String getLoggingMessage()
            {
                return new StringBuilder("get job definition: ").append(name).append(", ").append(group).toString();
            }
        });
    }

    /**
     * @param quartzScheduler the quartzScheduler to set
     */
    public void setQuartzScheduler(Scheduler quartzScheduler)
    {
        // Must be called before init. A scheduler set after init does not reach the existing
        // template.
        this.quartzScheduler = quartzScheduler;
    }
}
