/*
 * Asks the device facade to run one collection profile for a task on a device. All inputs come
 * from the _params map, and the shared _msg carries the outcome. If that call throws, _msg is
 * replaced with a failure. The queue is updated here only when _msg reports failure. stop()
 * cancels the task's collection execution with activation reason '9' and always returns true.
 */
package com.weltetra.domain.task;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.Message;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.execution.CollectionExecution;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.device.DeviceFacadeFactory;

import java.util.HashMap;
import java.util.Vector;

public class ExecuterExecuteCP extends AbsTaskExecuter
{
    protected ExecuterExecuteCP(HashMap params, Vector vecOfParameters)
    {
        super(params, vecOfParameters);
    }

    @Override
    public void run()
    {
        try {
            DeviceFacadeFactory.getDeviceFacade().executeCollectionProfilesForTask(
                (String)_params.get("DeviceSN"),
                (Integer)_params.get("CPID"),
                (TaskIdentifier)_params.get("TaskIdentifier"),
                (Short)_params.get("TaskType"),
                (String)_params.get("CPName"),
                (String)_params.get("Username"),
                _msg);
        } catch (Exception e) {
            _msg = new Message(false, IMessageConstants.c_TASK_FAIL_EXEC_PROFILE, new Object[]{});
        }

        // On success updateQ is not called from run().
        if (_msg.is_success() == false) {
            // executing cps for a task failed
            updateQ();
        }
    }

    @Override
    public boolean stop(short reason) {
        TaskIdentifier taskIdentifier = (TaskIdentifier)_params.get("TaskIdentifier");
        String userName = (String)_params.get("Username");

        CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();
        // The cancel call takes a vector of activation reasons; this one holds a single '9'
        // reason.
        Vector v = new Vector(1);
        v.add(new ActivationReason('9'));
        ce.cancelExecution(taskIdentifier, userName, v);
        return true;
    }
    
    @Override
    protected String getStringForNotApprovedMsg() {
        return "for device _APAS_" + (String)_params.get("DeviceName") + "_APAS_";
    }
}
