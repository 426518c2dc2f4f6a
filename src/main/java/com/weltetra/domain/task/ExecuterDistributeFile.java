/*
 * Runs a file-distribution task through the inherited distribution steps, choosing by the
 * "DestType" entry: 1 goes through execute() and any other value through executeToDevice(), and
 * the task queue is updated afterwards in both cases. The target directory is read from the task's
 * parameters, with a configured default.
 */
package com.weltetra.domain.task;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.policy.IPolicyConstant;

import java.util.HashMap;
import java.util.Vector;

public class ExecuterDistributeFile extends ExecuterDistribute
{
    protected ExecuterDistributeFile(HashMap params, Vector vecOfParameters)
    {
        super(params, vecOfParameters);
    }

    @Override
    public void run()
    {
        short destinationType = ((Short)_params.get("DestType")).shortValue();
        if (destinationType == 1)
            super.execute();
        else
            super.executeToDevice();

        updateQ();
    }

    @Override
    protected int getSecurityAction()
    {
        return IPolicyConstant.c_ACTION_SEND_FILE;
    }

    @Override
    protected String getDistributionDir()
    {
        // The first DESTINATION_DIRECTORY parameter wins. When the vector is null or has no such
        // entry, the configured vendor server files path is used.
        if (_vecOfParameters != null) {
            for (int i=0; i<_vecOfParameters.size(); i++)
            {
                TaskParameter tp = (TaskParameter)_vecOfParameters.get(i);
                String name = tp.getName();
                if (name.equals("DESTINATION_DIRECTORY"))
                    return tp.getValue();
            }
        }
        return ConfigurationParameters.getInstance().getVendorServerFilesPath();
    }

}
