/*
 * Keeps the list of registered module guardians and, once init is called, has Quartz run
 * SystemGuardJob periodically. That job reads the list through getAllModuleGuards and calls each
 * guardian in turn.
 */
package com.weltetra.domain.management;

import com.weltetra.common.scheduler.JobDefinition;
import com.weltetra.common.scheduler.PeriodicTriggerDefinition;
import com.weltetra.common.scheduler.QuartzSchedulerFacade;
import com.weltetra.common.scheduler.SchedulingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.quartz.SimpleTrigger;

public class SystemGuard {

    private List<ModuleGuardian> moduleGuards;

    private SystemGuard() {
        // Each add and remove is synchronized, so registering and unregistering from several
        // threads does not corrupt the list.
        moduleGuards = Collections.synchronizedList(new ArrayList<ModuleGuardian>());
    }

    void init() throws SchedulingException {
        JobDefinition job = new JobDefinition("SystemGuardJobName", "SystemGuardGroup", SystemGuardJob.class);
        int systemGuardJobPeriodInMin = ConfigurationParameters.getInstance().getSystemGuardJobPeriodInMin();
        // Starts now, with no end date, and repeats indefinitely. The period is converted from
        // minutes to milliseconds; for example, 5 minutes gives 300000 ms.
        PeriodicTriggerDefinition periodicTriggerDefinition = new PeriodicTriggerDefinition(job, new Date(), null,
                SimpleTrigger.REPEAT_INDEFINITELY, TimeUnit.MINUTES.toMillis(systemGuardJobPeriodInMin));

        QuartzSchedulerFacade.getSchedulerFacade().schedule(periodicTriggerDefinition);
    }
 
    /**
     * The holder class creates the instance on the first getInstance call, through JVM class
     * initialization.
     */
    private static class Singleton {
        public static SystemGuard instance = new SystemGuard();
    }

    public static SystemGuard getInstance() {
        return Singleton.instance;
    }

    public void registerModuleGuard(ModuleGuardian moduleGuard) {
        moduleGuards.add(moduleGuard);
    }

    public void unregisterModuleGuard(ModuleGuardian moduleGuard) {
        moduleGuards.remove(moduleGuard);
    }

    /**
     * Returns the live list, not a copy. Callers that iterate over it should copy it, as
     * SystemGuardJob does.
     */
    List<ModuleGuardian> getAllModuleGuards() {
        return moduleGuards;
    }
    

}
