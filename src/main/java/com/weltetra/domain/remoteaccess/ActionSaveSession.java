/*
 * Deferred request that attaches a recorded session to its task: execute hands the task
 * identifier, session file name and start and end times to TaskManager.addSessionToTask, and any
 * exception is logged as a warning instead of propagated. ChannelSnifferListener.terminate creates
 * it once a recording ends.
 */
package com.weltetra.domain.remoteaccess;

import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.logger.Logger;

import java.util.Date;

public class ActionSaveSession implements IAction {
    private TaskIdentifier _taskIden;
    private String _sessionFileName;
    private Date _startSessionTime;
    private Date _endSessionTime;

    protected ActionSaveSession(TaskIdentifier taskIden, String sessionName, Date startSessionDate, Date endSessionDate) {
        _taskIden = taskIden;
        _sessionFileName = sessionName;
        _startSessionTime = startSessionDate;
        _endSessionTime = endSessionDate;
    }

    public void execute() {
        try {
            TaskManager.getInstance().addSessionToTask(_taskIden, _sessionFileName, _startSessionTime, _endSessionTime);

        } catch (Exception e) {
            Logger.WARNING(e.getMessage(), e);
        }
    }

}
