/*
 * Distributes a Site Server upgrade module into a watchdog's incoming directory and hands the task
 * to the watchdog instead of finishing it. For site destinations (`DestType` 1), `run` takes a
 * class-wide lock and checks that the watchdog status file reads "0". It then clears the incoming
 * directory, marks a `PROGRESS` parameter as started and distributes through the parent class.
 * After that it saves a clone of the task in state 5 and writes "1" to the status file. `stop`
 * with reason 1 later reads `result.xml` from the outgoing directory through `postExecute`, sets
 * the final message and archives the file. Non-site destinations go straight to `executeToDevice`.
 */
package com.weltetra.domain.task;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SoftwareUpdateLog;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * This task executer is responsible for distributing the software module to
 * the Site Server for a Site Server upgrade. 
 * In addition it saves the task with "IN PROGRESS" state
 * so that it will be found by the watch dog process.
 */
public class ExecuterSiteUpgrade extends ExecuterDistribute {
	
    /**
     * Values stored in the `PROGRESS` task parameter: 1 once distribution starts, 2 once the
     * result has been processed.
     */
    private static final short c_PROGRESS_STARTED = 1;
    private static final short c_PROGRESS_DONE = 2;

    /**
     * The status file lives in the watchdog root, and the result file is read from its outgoing
     * subdirectory.
     */
    private static final String c_WATCHDOG_STATUS_FILE = "status.watchdog",
                                c_LOG_FILE = "result.xml",
                                c_ROOT_DIR_FOR_SITE_FILES = "SiteServer"+File.separator;
    private static final String   c_ERR_STRING_ALREADY_HANDLE_SITE_UPGRADE= "The Site Server already has a Site Upgrade activity pending.";
    private static final String c_ERR_SITE_UPGRADE_FOR_WRONG_DESTINATION_TYPE = "The Site Upgrade can only be sent for site destinations.";
    private static final String   c_ERR_STRING_FAILED_TO_READ_LOG= "Can't read the result file ";
    private static final String   c_ERR_STRING_CANT_FIND_LOG     = "Can't find the result file. XML parser error: ";
    
	private static final String c_INCOMING_SW_DIR = "In"+File.separator,
								c_OUTGOING_SW_DIR = "Out"+File.separator;

    /**
     * Static, so every upgrade executer shares it and the status check and the distribution run as
     * one step across concurrent tasks.
     */
    private static Lock lock = new Lock();
    
	private String _watchDogDir, _watchDogIncomingDir, _watchDogOutgoingDir;

	protected ExecuterSiteUpgrade(HashMap params, Vector vecOfParameters){
    	super(params, vecOfParameters);
    	// Both subdirectories are built by appending to this root, so it is expected to end with a
    	// separator.
    	_watchDogDir = SiteManagerFactory.getSiteManager().getSWDistributionRoot();
    	_watchDogIncomingDir = _watchDogDir+c_INCOMING_SW_DIR;
    	_watchDogOutgoingDir = _watchDogDir+c_OUTGOING_SW_DIR;
    }	
    	
    /**
     * This method executes the following steps:
     * <ol>
     * <li>Checks if there is another site upgrade pending</li>
     * <li>Marks the activity as started and distributes the module</li>
     * <li>Saves the task XML for the Watch Dog updating its state to
     * "IN PROGRESS" (i.e. 5)</li>
     * <li>Sets the watchdog status file so the watchdog will run</li>
     * </ol>
     */
    public void run() {
        Logger.SYSTEM("Handle a Site Upgrade Activity");
        // Stays true unless the task was handed to the watchdog, so every other outcome is
        // reported through `updateQ`.
        boolean executionFinished = true;
        short destinationType = ((Short)_params.get ("DestType")).shortValue();
        if (destinationType == 1) {
            // A `PROGRESS` parameter means the upgrade was already started for this task, so it is
            // refused at once.
            TaskParameter tp = getProgressParam();
            if (tp == null) {
                try {
                    Logger.SYSTEM("The Site Upgrade stage is STARTING");
                    // Taken before `canDistribute` so that two tasks cannot both see "0" and both
                    // start.
                    lock.lock();
                    if (!canDistribute()) {
                        _msg = new Message(false, IMessageConstants.c_TASK_DIST_SU_FAILED, new Object[]{c_ERR_STRING_ALREADY_HANDLE_SITE_UPGRADE});
                        Logger.SYSTEM(_msg.getText());
                    } else { 
            	            // Emptied first so leftovers from an earlier upgrade are not picked up
            	            // with the new module.
            	            HandleFiles.deleteDir(_watchDogIncomingDir);
                        addProgressParam(c_PROGRESS_STARTED);
                        CorrelationHandler.getInstance().handleSystemAlarm(2228312, true, getSoftwareDistributionMsgParams(SoftwareDistributionType.SOFTWARE_DISTRIBUTION_TYPE_UPGRADE));
                        // The parent writes the module into `getDistributionDir`, the watchdog
                        // incoming directory, and sets `_msg`.
                        super.execute();
                        Logger.SYSTEM("The Site Upgrade has been executed. "+_msg.getText());
                        
                        if (_msg.is_success()) {
                            Logger.SYSTEM("The Software Module has been saved.");
                            try	{
                            		TaskIdentifier taskIdentifier = (TaskIdentifier)_params.get ("TaskIdentifier");
                                TaskObject task = TaskManager.getInstance().getTask(taskIdentifier);
                                // The state change goes on the clone, leaving the object held by
                                // `TaskManager` unchanged.
                                TaskObject clonedTask = (TaskObject) task.clone();
                                clonedTask.setCurrentState((short)5);//change its state to IN PROGRESS
                                // For example, incoming dir "/sw/In/", relative tasks dir "tasks/"
                                // and ID 42 give "/sw/In/SiteServer/tasks/42.xml".
                                String fileName = getDistributionDir();
                                fileName += c_ROOT_DIR_FOR_SITE_FILES;
                                fileName += TaskDBLayer.getInstance().getRelativeTasksDir();
                                fileName += taskIdentifier.getTaskUniqueID()+".xml";
                                HandleFiles.createFile (fileName, clonedTask.toSmartString().toString(),true);
                                // Writing "1" makes `canDistribute` refuse later upgrades until
                                // the file reads "0" again.
                                HandleFiles.createFile(_watchDogDir + c_WATCHDOG_STATUS_FILE, "1",true);
                                // The task stays open so the result can be collected later through
                                // `stop`.
                                executionFinished = false;
                                Logger.SYSTEM("The Activity has been saved for the watch dog. Waiting for the watchdog to run...");
                            } catch (CloneNotSupportedException e) {
                                _msg = new Message (false, IMessageConstants.c_TASK_INTERNAL_ERROR,new Object[]{"Failed to save the activity "+e.getMessage()});
                            } catch (Exception e) {
                                _msg = new Message (false, IMessageConstants.c_TASK_INTERNAL_ERROR,new Object[]{e.getMessage()});
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
            } else {
                _msg = new Message(false, IMessageConstants.c_TASK_DIST_SU_FAILED, new Object[]{c_ERR_STRING_ALREADY_HANDLE_SITE_UPGRADE});
                Logger.SYSTEM(_msg.getText());
            }
        } else {
            // Non-site destinations skip the lock, the progress marker and the watchdog handoff.
            super.executeToDevice();
        }
        if (executionFinished) {
        		updateQ();
        }
    }

    /**
     * Turns the watchdog's `result.xml` into the task's final message and raises an alarm for a
     * missing result or a parsed one. `SoftwareUpdateLog` decides between the finished and failed
     * messages.
     */
    private void postExecute() {
        String resultFullFileName = _watchDogOutgoingDir+c_LOG_FILE;
        // Marked done before the file check, so the task counts as done even when no result is
        // found.
        addProgressParam(c_PROGRESS_DONE);        
        if (!HandleFiles.isExists(resultFullFileName)) {
            Logger.SYSTEM("The Site Upgrade failed. Can't find the log file "+c_LOG_FILE);
            _msg = new Message(false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{c_ERR_STRING_CANT_FIND_LOG});
            CorrelationHandler.getInstance().handleSystemAlarm(2228313, true, getSoftwareDistributionMsgParams(SoftwareDistributionType.SOFTWARE_DISTRIBUTION_TYPE_UPGRADE));
        } else {
            try {
                SoftwareUpdateLog log = new SoftwareUpdateLog();
                log.init(new File(resultFullFileName));
                CorrelationHandler.getInstance().handleSystemAlarm(2228320, true, getSoftwareDistributionMsgParams(SoftwareDistributionType.SOFTWARE_DISTRIBUTION_TYPE_UPGRADE));
                if (log.isSuccess()) {
                    _msg = new Message(true, IMessageConstants.c_TASK_DIST_SU_FINISHED_OK, new Object[]{log.getLog()});                	
                } else {
                    _msg = new Message(false, IMessageConstants.c_TASK_DIST_SU_FAILED, new Object[]{log.getLog()});
                }
                // A suffix such as "result.xml.<millis>" keeps the next upgrade from reading this
                // result again.
                HandleFiles.renameFile(resultFullFileName,resultFullFileName+"."+System.currentTimeMillis());
            } catch (SAXException saxe) {
                Logger.SYSTEM("The Site Upgrade failed. Failed to read the log file "+c_LOG_FILE);
                _msg = new Message(false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{c_ERR_STRING_FAILED_TO_READ_LOG+saxe.getMessage()});                
            }
        }
    }
    
    /**
     * Linear search that returns the first parameter named `PROGRESS`, or null.
     */
    private TaskParameter getProgressParam() {
        TaskParameter tp = null;
        for (int i=0;i<_vecOfParameters.size();i++) {
            tp = (TaskParameter)_vecOfParameters.get(i);
            String name = tp.getName();
            if (name.equals("PROGRESS")) {
                return tp;
            }
        }
        return null;            
    }

    /**
     * Updates the value of an existing `PROGRESS` parameter in place, or appends a new one with
     * keys "N" for the name and "V" for the value.
     */
    private void addProgressParam(short stage) {
        TaskParameter tp = null;
        for (int i=0;i<_vecOfParameters.size();i++) {
            tp = (TaskParameter)_vecOfParameters.get(i);
            String name = tp.getName();
            if (name.equals("PROGRESS")) {
                tp.set("V",String.valueOf(stage));
                return;
            }
        }
        tp = new TaskParameter();
        tp.set("V",String.valueOf(stage));
        tp.set("N","PROGRESS");
        _vecOfParameters.add(tp);
    }
  
    /**
     * {@inheritDoc}
     */
    public boolean stop(short reason) {
        // The return value tells whether the SC should be notified; only reason 2 returns false.
        boolean notifySC;
        switch (reason) {
            case 1:                 
                String resultFullFileName = _watchDogOutgoingDir+c_LOG_FILE;
                // A missing result here means the watchdog took no action, which is reported
                // differently from the internal error in `postExecute`.
                if (!HandleFiles.isExists(resultFullFileName)) {
                    Logger.SYSTEM("The Site Upgrade failed. Can't find the log file "+c_LOG_FILE);
                    _msg = new Message(false, IMessageConstants.c_TASK_DIST_SU_FINISHED_WITH_NO_ACTION, new Object[]{});
                    CorrelationHandler.getInstance().handleSystemAlarm(2228313, true, getSoftwareDistributionMsgParams(SoftwareDistributionType.SOFTWARE_DISTRIBUTION_TYPE_UPGRADE));
                } else {
                    postExecute();
                }
                notifySC = true;
                break;
            case 2:
                notifySC = false;
                break;
            case 3:
                notifySC = true;
                break;
            default:
                notifySC = true;
                break;
        }
        return notifySC;
    }
    
    /**
     * A missing or unreadable status file gives null and blocks distribution. The value is
     * trimmed, so "0" followed by a newline is still accepted.
     */
    private boolean canDistribute(){
        String status = HandleFiles.readToString(_watchDogDir + c_WATCHDOG_STATUS_FILE);
        if (status == null || !status.trim().equals("0")) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected int getSecurityAction() {
        return 7;
    }

    /**
     * {@inheritDoc}
     */
    protected String getDistributionDir() {
        // Sends the parent's distribution into the watchdog incoming directory rather than a
        // general distribution location.
        return _watchDogIncomingDir;
    }
}
