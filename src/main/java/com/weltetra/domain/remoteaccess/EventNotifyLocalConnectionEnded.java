/*
 * Scheduled 5 ms ahead by ChannelsHolder.ACTION_channelClosed for local tunnels, it tells
 * TaskManager that the task's local connection ended and logs the text of the returned message;
 * any exception is logged, and no follow-up event is scheduled.
 */
package com.weltetra.domain.remoteaccess;

import com.weltetra.common.tool.Message;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.logger.Logger;

import java.util.Date;

public class EventNotifyLocalConnectionEnded extends AbsEvent {

    private TaskIdentifier taskIdentifier;

    protected EventNotifyLocalConnectionEnded(int port, TaskIdentifier taskIdentifier) {
        super("Remove-Tunnel Event", port, new Date(System.currentTimeMillis() + 5));
        this.taskIdentifier = taskIdentifier;
    }

    protected AbsEvent dispatch() {
        Message result;
        try {
            result = TaskManager.getInstance().notifyLocalConnectionEnded(taskIdentifier);
            Logger.LOG(result.getText());
        } catch (Exception e) {
            Logger.ERROR("Failed to perform TunnelingClient.removeLocalForwarding" + this.toString(), e);
        }

        return null;
    }
}
