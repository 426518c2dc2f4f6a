/*
 * Deferred alarm request: the constructor captures an alarm type, a violated flag and the
 * parameter map, and execute passes them to the CorrelationHandler singleton, logging and
 * swallowing any exception so a failed alarm does not stop the caller's action loop.
 */
package com.weltetra.domain.remoteaccess;

import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.logger.Logger;

import java.util.HashMap;

public class ActionCreateAlarm implements IAction {
    private int alarmTypeId;
    private HashMap params;
    private boolean isViolated;

    protected ActionCreateAlarm(int alarmTypeId, boolean isViolated, HashMap params) {
        this.alarmTypeId = alarmTypeId;
        this.params = params;
        this.isViolated = isViolated;
    }

    public void execute() {
        try {
            CorrelationHandler.getInstance().handleSystemAlarm(alarmTypeId, isViolated, params);

        } catch (Exception e) {
            Logger.ERROR("Failed cretae an alarm id: " + alarmTypeId);
        }
    }

}
