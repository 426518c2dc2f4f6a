/*
 * Runs on the SystemGuard schedule and calls guard() on each registered module guardian, logging
 * each guardian's class before the call.
 */
package com.weltetra.domain.management;

import com.weltetra.common.scheduler.AbstractJobLogic;
import com.weltetra.logger.Logger;

import java.util.ArrayList;

public class SystemGuardJob extends AbstractJobLogic {

    @Override
    public void executeJob() throws Throwable {
        Logger.LOG("System guard job start executing.");
        
        // Iterates over a copy, so guardians registered or removed during the run don't disturb
        // the loop. An exception from one guard() ends the loop and is thrown out of executeJob.
        for (ModuleGuardian moduleGuard: new ArrayList<ModuleGuardian>(SystemGuard.getInstance().getAllModuleGuards())) {
            Logger.LOG("Executing module guardian: "+moduleGuard.getClass().getName());
            moduleGuard.guard();            
        }
        
        Logger.LOG("System guard job done.");
    }

}
