/*
 * Hands a software update to an external watchdog through files under the SW distribution root. On
 * a first run it holds a class-wide lock and checks that the status file reads 0. It then saves
 * the software into the In directory and writes a cloned task XML. Finally it sets the status file
 * to 1 and sets a PROGRESS task parameter to 1. The running thread then polls every 30 seconds
 * until the status file is back at 0 or stop() sets executionCompleted. After that it reads
 * Out/result.xml to build the final message. A later run that finds PROGRESS already set skips the
 * hand-off and only reports the outcome.
 */
package com.weltetra.domain.task;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SoftwareUpdateLog;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.management.policy.IPolicyConstant;
import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.SAXException;

public class ExecuterDistributeSW extends ExecuterDistribute {
    // Progress
    private static final short c_PROGRESS_STARTED = 1;
    /**
     * Values stored as text in the PROGRESS task parameter: 1 after the hand-off starts, 2 once
     * postExecute has run.
     */
    private static final short c_PROGRESS_DONE = 2;

    // Watchdog status file
    private static final short c_STATUS_REGULAR = 0;
    /**
     * Values written as text to the status file: 0 means the watchdog is idle, 1 means an update
     * is waiting for it.
     */
    private static final short c_STATUS_REQUIRED_UPDATE = 1;

    private static final String c_WATCHDOG_STATUS_FILE = "status.watchdog";
    /**
     * Result file that postExecute looks for in the Out directory and parses with
     * SoftwareUpdateLog.
     */
    private static final String c_LOG_FILE = "result.xml";

    /**
     * Root directory for site files
     */
    private static final String c_ROOT_DIR_FOR_SITE_FILES = "SiteServer"+File.separator;

    /**
     * Error message recieved when we try to distribute more than one SW to
     * the same watch dog
     */
    private static final String c_ERR_STRING_ALREADY_HANDLE_DIST_SW = "The Site Server already has a " +
            "Software Distribution activity pending.";

    /**
     * Error messages for reading the watchdog output
     */
    private static final String c_ERR_STRING_FAILED_TO_READ_LOG = "Can't read the result file ";
    private static final String c_ERR_STRING_CANT_FIND_LOG = "Can't find the result file. XML parser error: ";
    
    /**
     *  Directory to drop the new software.
     */
    private static final String c_INCOMING_SW_DIR = "In"+File.separator;

    /**
     * Directory to search for the results.
     */
    private static final String c_OUTGOING_SW_DIR = "Out"+File.separator;
    
    /**
     * global lock
     */
    private static Lock lock = new Lock();
    
    /**
     * watch dog files directory
     */
    private String _watchDogDir = SiteManagerFactory.getSiteManager().getSWDistributionRoot();
    
    /**
     *  Directory to drop the new software.
     */
    private String _watchDogIncomingDir = _watchDogDir + c_INCOMING_SW_DIR;
    
    /**
     * Directory to search for the results.
     */
    private String _watchDogOutgoingDir = _watchDogDir + c_OUTGOING_SW_DIR;

    /**
     * Written by stop() and by the polling loop in run(), possibly from different threads;
     * volatile makes the loop see stop()'s write at its next check.
     */
    private volatile boolean executionCompleted = false;
    
    protected ExecuterDistributeSW(HashMap params, Vector vecOfParameters) {
        super(params, vecOfParameters);
    }

    @Override
    public void run() 
    {
        Logger.SYSTEM("Handle a Software Distribution Activity");
        // Stays true unless the watchdog activity files were written. In that case updateQ is
        // deferred until the polling loop sees the update finish.
        boolean executionFinished = true;
        short destinationType = ((Short) _params.get("DestType")).shortValue();
        if (destinationType == 1) 
        {
            // A PROGRESS entry in _vecOfParameters marks a run after the hand-off. Without one
            // this is the starting run.
            TaskParameter tp = getProgressParam();
            if (tp == null) 
            {
                // no progress -> the distribution is starting
                try 
                {
                    Logger.SYSTEM("The Software Distribution stage is STARTING");

                    // make sure one update at a time
                    lock.lock();

                    // check if we are already in update mode. if not make the watchdog update mode
                    if (!canDistribute()) 
                    {
                        // The status file did not read 0, so another distribution is pending or
                        // the file could not be parsed. Nothing is written and the task fails.
                        _msg = new Message(false, IMessageConstants.c_TASK_DIST_SW_FAILED,
                                new Object[]{c_ERR_STRING_ALREADY_HANDLE_DIST_SW});
                        Logger.SYSTEM(_msg.getText());
                    } 
                    else 
                    {
                        // The In directory is emptied before super.execute() writes the new
                        // software into it, because getDistributionDir() returns that same
                        // directory.
                        HandleFiles.deleteDir(_watchDogDir + c_INCOMING_SW_DIR);
                        
                        // now update the watchdog -> set to started
                        addProgressParam(c_PROGRESS_STARTED);
                        
                        // raise an alarm that the update started
                    	CorrelationHandler.getInstance().handleSystemAlarm(2228312, true, getSoftwareDistributionMsgParams(SoftwareDistributionType.SOFTWARE_DISTRIBUTION_TYPE_GENERAL));
                        
                        // super saves the file in the folder specified by:
                        // - getSecurityAction() and getDistributionDir()
                        super.execute();
                        // _msg here is the result set by super.execute(); only on success is the
                        // watchdog activity written.
                        Logger.SYSTEM("The Software Distribution has been executed. " + _msg.getText());
                        if (_msg.is_success()) 
                        {
                            Logger.SYSTEM("The Software Module has been saved.");
                            
                            // now place an activity in the watch dog
                            try 
                            {
                                TaskIdentifier taskIdentifier = (TaskIdentifier) _params.get("TaskIdentifier");
                                TaskObject task = TaskManager.getInstance().getTask(taskIdentifier);
                                TaskObject clonedTask = (TaskObject) task.clone();
                                // The watchdog gets a clone of the task in state 5, so the task
                                // object held by TaskManager keeps its own state.
                                clonedTask.setCurrentState((short) 5);

                                // set path for new file -> watchdog
                                String fileName = getDistributionDir();
                                // add site server folder
                                fileName += c_ROOT_DIR_FOR_SITE_FILES;
                                
                                // add site server folders path
                                fileName += TaskDBLayer.getInstance().getRelativeTasksDir();

                                // add file name
                                fileName += taskIdentifier.getTaskUniqueID() + ".xml";
                                
                                // create the new file. Note: Override if already exist
                                HandleFiles.createFile(fileName, clonedTask.toSmartString().toString(), true /* override */);
                                // The status flag is set to 1 only after the task XML exists. From
                                // then on canDistribute() fails for other runs until the file
                                // reads 0 again.
                                HandleFiles.createFile(_watchDogDir + c_WATCHDOG_STATUS_FILE, 
                                        String.valueOf(c_STATUS_REQUIRED_UPDATE), true /* override */ );
                                executionFinished = false;
                                Logger.SYSTEM("The Activity has been saved for the watch dog. Waiting for the watchdog to run...");
                            }
                            catch (CloneNotSupportedException e) 
                            {
                                _msg = new Message(false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{"Failed to save the activity " + e.getMessage()});
                            }
                            catch (Exception e) 
                            {
                                _msg = new Message(false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{e.getMessage()});
                            }
                        }
                    }
                }
                finally {
                    // Released in finally so that an exception from the alarm, the file writes or
                    // super.execute() does not leave later distributions blocked on the class-wide
                    // lock.
                    lock.unlock();
                }
            }
            else 
            {
                // There is progress - > this is a second time run
                short stage = Short.parseShort(tp.getValue());
                Logger.SYSTEM("The Software Distribution stage is " + stage);
                // Stage 1 means the hand-off happened but no result was read yet, so the result
                // file is read now. Stage 2 was already reported, so only success is returned.
                if (stage == c_PROGRESS_STARTED) 
                {
                    postExecute();
                }
                else 
                {
                    _msg = new Message(true, IMessageConstants.c_TASK_DIST_SW_FINISHED_OK, new Object[]{""});
                }
            }
        }
        else {
            super.executeToDevice();
        }
        if (executionFinished) {
            updateQ();
        }
        else {
            Logger.SYSTEM("SW was placed in the watchdog. Waiting to SW update to complete...");
            try {
                // executionCompleted is checked again after the sleep. If stop() set it during the
                // sleep, postExecute and updateQ are not run a second time from here.
                while (!executionCompleted) {
                    Thread.sleep(30000);
                    if (!executionCompleted && watchdogFinished()) {
                        executionCompleted = true;
                        postExecute();
                        updateQ();
                    }
                } 
            }
            catch (Exception e) {
                Logger.ERROR("Problem while waiting for the SW to finish at the watchdog.", e);
            }
            executionCompleted = true;
            Logger.SYSTEM("SW update execution was completed. Thread exited.");
        }
    }

    /**
     * was called after the execute method. check if the watch dog succeeded / or not
     * and set the approeiate message.
     */
    private void postExecute() {
        // PROGRESS is set to 2 before the result is read, so it is 2 whichever branch below runs.
        String resultFullFileName = _watchDogOutgoingDir + c_LOG_FILE;
        addProgressParam(c_PROGRESS_DONE);
        // A missing result file gives an internal-error message and the 2228313 alarm, the same
        // alarm stop(1) raises for this case.
        if (!HandleFiles.isExists(resultFullFileName)) {
            Logger.SYSTEM("The Software Distribution failed. Can't find " +
                    "the log file " + c_LOG_FILE );
            _msg = new Message(false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{c_ERR_STRING_CANT_FIND_LOG});
            //alarm
            CorrelationHandler.getInstance().handleSystemAlarm(2228313, true, getSoftwareDistributionMsgParams(SoftwareDistributionType.SOFTWARE_DISTRIBUTION_TYPE_GENERAL));
         }
        else {
                // recieved the result file from the watch dog. read the result, and
                // set the appropriate message
                try {
                    SoftwareUpdateLog log = new SoftwareUpdateLog();
                    log.init(new File(resultFullFileName));
                    //alarm
                    CorrelationHandler.getInstance().handleSystemAlarm(2228320, true, getSoftwareDistributionMsgParams(SoftwareDistributionType.SOFTWARE_DISTRIBUTION_TYPE_GENERAL));
                    
                    if (log.isSuccess())
                        _msg = new Message(true, IMessageConstants.c_TASK_DIST_SW_FINISHED_OK, new Object[]{log.getLog()});
                    else
                        _msg = new Message(false, IMessageConstants.c_TASK_DIST_SW_FAILED, new Object[]{log.getLog()});
                    
                    // After the result is read, result.xml is renamed with a millisecond suffix
                    // (for example result.xml.1700000000000), so a later postExecute does not find
                    // this result again.
                    HandleFiles.renameFile(resultFullFileName, resultFullFileName+"."+System.currentTimeMillis());
                } catch (SAXException saxe) {
                    Logger.SYSTEM("The Software Distribution failed. Failed to read " + 
                            "the log file " + c_LOG_FILE);   
                    _msg = new Message(false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{ c_ERR_STRING_FAILED_TO_READ_LOG +
                            saxe.getMessage() });
                }

        }
    }
    
    /**
     * Returns the PROGRESS task parameter.
     * @return the parameter, or null if it is not set
     */
    private TaskParameter getProgressParam() {
        // Linear scan of the task parameters; the first entry named PROGRESS is returned.
        TaskParameter tp = null;
        for (int i = 0; i < _vecOfParameters.size(); i++) {
            tp = (TaskParameter) _vecOfParameters.get(i);
            String name = tp.getName();
            if (name.equals("PROGRESS")) {
                return tp;
            }
        }
        return null;
    }
    /**
     * Updates the value of an existing PROGRESS entry in place, or appends a new one named
     * PROGRESS. getProgressParam finds it on a later run.
     */
    private void addProgressParam(short stage) {
        TaskParameter tp = null;
        for (int i = 0; i < _vecOfParameters.size(); i++) {
            tp = (TaskParameter) _vecOfParameters.get(i);
            String name = tp.getName();
            if (name.equals("PROGRESS")) {
                // reuse the same object
                tp.set("V", String.valueOf(stage));
                return;
            }
        }
        
        tp = new TaskParameter();
        tp.set("V", String.valueOf(stage));
        tp.set("N", "PROGRESS");
        _vecOfParameters.add(tp);
    }

    /**
     * executionCompleted is set first so the polling loop in run() stops at its next check. Reason
     * 1 reads the result now, or reports no action if result.xml is absent. Reason 2 returns
     * false, and every other reason returns true.
     */
    @Override
    public boolean stop(short reason) {
        executionCompleted = true;
        boolean notifySC = true;
        switch (reason) {
        case 1:
            String resultFullFileName = _watchDogOutgoingDir + c_LOG_FILE;        
            if (!HandleFiles.isExists(resultFullFileName)) {
                Logger.SYSTEM("The Software Distribution failed. Can't find " +
                        "the log file " + c_LOG_FILE );
                _msg = new Message(false, IMessageConstants.c_TASK_DIST_SW_FINISHED_WITH_NO_ACTION, new Object[]{});
                //alarm
                CorrelationHandler.getInstance().handleSystemAlarm(2228313, true, getSoftwareDistributionMsgParams(SoftwareDistributionType.SOFTWARE_DISTRIBUTION_TYPE_GENERAL));
            }
            else {
                postExecute();
            }
            break;
        case 2:
            notifySC = false;
            break;
        default:
            break;
        }
        return notifySC;
    }

    /**
     * Check if the watch dog can update else already executing
     */
    private boolean canDistribute() {
        // True only when the status file reads 0, meaning no watchdog update is pending.
        return checkWatchdogState(c_STATUS_REGULAR);
    }

    /**
     * Same check as canDistribute(): after run() wrote 1, the watchdog is taken to be done once
     * the file reads 0 again.
     */
    private boolean watchdogFinished() {
        return checkWatchdogState(c_STATUS_REGULAR);
    }

    /**
     * Parses the status file as a short. "0" with state 0 gives true and "1" gives false. Text
     * that does not parse is logged and gives false.
     */
    private boolean checkWatchdogState(short state) {
        String string = HandleFiles.readToString(_watchDogDir + c_WATCHDOG_STATUS_FILE);
        try {
            short stt = Short.valueOf(string).shortValue();
            if (stt != state) //an update is already in progress
                return false;
            else {
                return true;
            }
        }
        catch( RuntimeException e ) {
            Logger.ERROR ("Error reading watchdog status " + string, e );
            return false;
        }
    }
    @Override
    protected int getSecurityAction() {
        return IPolicyConstant.c_ACTION_SW_DISTRIBUTION;
    }

    @Override
    protected String getDistributionDir() {
        // super.execute() stores the software here, and run() also builds the task XML path from
        // this value.
        return _watchDogIncomingDir; 
    }

}
