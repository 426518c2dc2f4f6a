package com.weltetra.domain.collection.script;

import com.weltetra.common.scheduler.AbstractTriggerDefinition;
import com.weltetra.common.scheduler.JobDefinition;
import com.weltetra.common.scheduler.PeriodicTriggerDefinition;
import com.weltetra.common.scheduler.QuartzSchedulerFacade;
import com.weltetra.common.scheduler.SchedulingException;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.collection.collector.CollectorThread;
import com.weltetra.domain.collection.collector.scriptapi.ICollectorScript;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.domain.collection.handler.CollectionObject;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;
import com.weltetra.logger.ScriptPrintMsg;

import java.util.Date;
import java.util.Vector;

/**
 * class to wrap any of the script sub class
 */
public class ScriptEngine implements IConstant {

    public static final int c_SCRIPT_TYPE_PERL = 2;
    public static final int c_SCRIPT_TYPE_VB = 3;
    private String  scriptContent;
    private long    iTimeOut;
    private ICollectorScript collectorApi;
    private StdScript script;
    private int scriptType;
    private String charset = "";

    public ScriptEngine(
        String  scriptStr,
        long    timeout,
        int    newScriptType,
        ICollectorScript collector,
        String newCharset
    ) {
        scriptContent = scriptStr;
        iTimeOut    = timeout;
        scriptType  = newScriptType;
        collectorApi = collector;
        script = null;
        charset = newCharset;
    }

    public Vector<SmartString> getResult() throws Exception {

        if (scriptType == c_SCRIPT_TYPE_PERL) {
            script = new PerlScript(scriptContent, collectorApi, charset);
        }
        else if (scriptType == c_SCRIPT_TYPE_VB) {
            if (SiteManagerFactory.getSiteManager().isUnix()) {
                throw new Exception(String.valueOf('\u0011') + "VB script can be executed only on Microsoft Windows OS");
            }
            script = new VBScript(scriptContent, collectorApi, charset);
        }
        else {
            throw new Exception(String.valueOf('\u0010') + "The Script type is unknown");
        }

        script.init();
        
        if (!script.isError()) {
            try {
                executeScript();
            } catch (SchedulingException e) {
                collectorApi = null;
                throw new Exception(String.valueOf('\u000f') + "Script execution error, failed to start timeout mechanism");
            }
        }
        
        logScriptLog();

        final boolean terminatedOnTimeout = script.isScriptTerminated();
        
        boolean isError = script.isError();
        collectorApi = null;
        
        if (!terminatedOnTimeout && !isError) {
            Vector<SmartString> result = script.result;
            script = null;
            return result;
        } else {
            if (isError) {
                if (script.result == null || script.result.size() == 0) {
                    // no error feedback from the script
                    if(terminatedOnTimeout) {
                    	throw new Exception(String.valueOf('\f') + "The script terminated on timeout");
                    } else{
                    	throw new Exception(String.valueOf('\u000e') + "The script terminated on error");
                    }
                }
                else {
                    StringBuilder err = new StringBuilder(script.result.get(0).toString());
                    for (int ct=1; ct<script.result.size(); ct++) {
                        err.append("\r\n");
                        err.append(script.result.get(ct).toString().substring(1));
                    }
                    if (terminatedOnTimeout) {
                        err.append("\r\n");
                        err.append("The script terminated on timeout");
                    }
                    throw new Exception(err.toString());
                }
            }
            else {
                throw new Exception(String.valueOf('\f') + "The script terminated on timeout");
            }
        }
    }
    
    private void logScriptLog() {            
        if (!script.storePrint || collectorApi == null) {
            return;
        }
        CollectionObject cobj = ((CollectorThread) collectorApi).getCurrentCollectionObj();
        if (cobj != null) {
            String obj = String.valueOf(cobj.getID());
            String cr  = String.valueOf(((CollectorThread) collectorApi).getCRId());
            ScriptPrintMsg.write(script.debugPrint, obj, cr);
        } else {
            // no current collection object, store the prints with placeholder ids
            final String obj = "-1";
            final String cr = "-1";
            ScriptPrintMsg.write(script.debugPrint, obj, cr);
        }   		
    }

    /**
     * Runs the script while a timeout job is scheduled.
     * When the script command depends on some connection, 
     * CP execution might hang for an unpredictable time,
     * so the script timeout is not precise.
     */
    private void executeScript() throws SchedulingException {
    	// start the timeout job
    	final String jobName = createTimeoutJob();
    	script.execute();
        // remove the timeout job
        try {
            QuartzSchedulerFacade.getSchedulerFacade().deleteJob(jobName, "StdScriptTerminators");
            Logger.LOG("Job removed successfully. Name: " +jobName);
        } catch (SchedulingException e) {
            Logger.ERROR("Failed to terminate the job, name: "+jobName,e);
        }
    }
    
    /**
     * creates a trigger to the selected job,
     * @return job's unique name that the trigger is attached to
     * @throws SchedulingException
     */
    private String createTimeoutJob() throws SchedulingException {
    	final String jobName = "ScriptTimeoutJob" + ", " + script.fName;
    	JobDefinition job = new JobDefinition(jobName, "StdScriptTerminators", StdScriptTimeoutJob.class);
    	job.addJobDataToMap("ScriptNameKey", script);
    	final Date startDate = new Date(System.currentTimeMillis() + iTimeOut * 1000);
    	AbstractTriggerDefinition trigger = new PeriodicTriggerDefinition(job, startDate, null, 0, 1000);
    	QuartzSchedulerFacade.getSchedulerFacade().schedule(trigger);
    	Logger.LOG("Job created successfully. Name: "+jobName + " trigger time:"+startDate);
    	return jobName;
    }

    /**
     * Public method to terminate the script
     */
    public void terminate() {
        if (script != null) {
        	script.terminate();
        }
    }
}
