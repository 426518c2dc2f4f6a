/*
 * Scheduled job that takes the StdScript stored under STD_SCRIPT_NAME_KEY in its job data map and
 * calls terminate() on it. It logs the start, the end or any exception, each with the script file
 * name.
 */
package com.weltetra.domain.collection.script;

import com.weltetra.common.scheduler.AbstractJobLogic;
import com.weltetra.logger.Logger;

public class StdScriptTimeoutJob extends AbstractJobLogic {
    public static final String STD_SCRIPT_NAME_KEY = "ScriptNameKey";

    public void executeJob() throws Throwable {
        StdScript script = (StdScript)getObjectFromJobDataMap(STD_SCRIPT_NAME_KEY);
        try{
            Logger.LOG("Job termination START Name: ScriptTimeoutJob"+script.fName);
            script.terminate();
            Logger.LOG("Job termination DONE Name: ScriptTimeoutJob"+script.fName);
        } catch (Exception t) {
            Logger.ERROR("job termination throw exception: Name: ScriptTimeoutJob"+script.fName, t);
        }
    }
}
