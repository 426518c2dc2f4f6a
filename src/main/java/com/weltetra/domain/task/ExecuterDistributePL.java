/*
 * Distributes a product line through the inherited execute() and then updates the task queue. For
 * the UI it loads the task's external file by its TaskIdentifier and wraps it as an SSPMessage.
 * Its collection profile headers are then classified against the local headers of the given
 * product line. Any failure on that path yields an empty SmartString rather than an exception.
 */
package com.weltetra.domain.task;

import com.weltetra.common.SSPMessage;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.management.policy.IPolicyConstant;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDB;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDBFactory;
import com.weltetra.domain.task.repository.TaskDBLayer;

import java.util.HashMap;
import java.util.Vector;

public class ExecuterDistributePL extends ExecuterDistribute
{
    protected ExecuterDistributePL(HashMap params, Vector vecOfParameters)
    {
        super(params, vecOfParameters);
    }

    @Override
    public void run()
    {
        super.execute();
        updateQ();
    }

    @Override
    protected SmartString toSmartStringForUI(String plId)
    {
        try {
            TempFile file = TaskDBLayer.getInstance().getExternalFile(
                    (TaskIdentifier) _params.get("TaskIdentifier"));
            // If the task has no external file, the UI view is an empty SmartString, the same
            // result as the error path below.
            if (file == null) {
                return new SmartString();
            }
            // wrap the external file in an SSPMessage object
            SSPMessage msg = new SSPMessage(file);
            CollectionProfilesDB cpDB = CollectionProfilesDBFactory.createCollectionProfilesDB();
            Vector vecOfLocalCPs = getLocalCps(plId);
            return cpDB.classifyCPHeaders(vecOfLocalCPs, msg);
        } catch (Exception se) {
            return new SmartString();
        }
    }

    private Vector getLocalCps(String plId) throws SiteException
    {
        CollectionProfilesDB localCpDB = CollectionProfilesDBFactory.createCollectionProfilesDB();
        return localCpDB.getAllCPHeaders(plId);
    }

    @Override
    protected int getSecurityAction()
    {
        return IPolicyConstant.c_ACTION_PL_DISTRIBUTION;
    }

    @Override
    protected String getDistributionDir()
    {
        return "";
    }

}
