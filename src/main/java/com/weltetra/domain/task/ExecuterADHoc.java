/*
 * Runs an ad-hoc collection task. It reads the task's stored external file as an SSPMessage and
 * takes the profile header and profile body from the first entries of its CollectionProfileIndex
 * and CollectionProfile pointer lists. It hands these to the device facade along with the serial,
 * task id, type and user from the parameter map, passing the shared _msg with them. stop cancels
 * the task's collection execution with the same activation reason.
 */
package com.weltetra.domain.task;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.execution.CollectionExecution;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.productline.collectionprofile.CPHeader;
import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ExecuterADHoc extends AbsTaskExecuter
{
    protected ExecuterADHoc(HashMap params, Vector vecOfParameters)
    {
        super(params, vecOfParameters);
    }
    
    public void run()
    {
        try
        {
            TaskDBLayer tdbl = TaskDBLayer.getInstance();
            TempFile tfCPFile = tdbl.getExternalFile((TaskIdentifier) _params.get("TaskIdentifier"));
            // The actual SSPMessage is inside this tempfile
            SSPMessage sspmsg = new SSPMessage(tfCPFile);
            SSPMessageWrapper messageWrapper = sspmsg.getSSPMessageWrapper();
            Hashtable ht = messageWrapper.get_sspObjectPointers();
            /* Get the internal SSPFile containing the CPHeader */
            String cpIndex = (String) ((Vector) ht
                    .get("CollectionProfileIndex")).get(0);
            TempFile cpIndexFile = sspmsg.getFile(cpIndex);
            CPHeader cpHeader = new CPHeader(cpIndexFile);
            
            /* Get the internal SSPFile containing the CollectionProfile */
            String cp = (String) ((Vector) ht
                    .get("CollectionProfile")).get(0);
            TempFile cpFile = sspmsg.getFile(cp);
            
            DeviceFacade dFacade = DeviceFacadeFactory.getDeviceFacade();
            // _msg goes into this call, and its success state afterwards decides whether updateQ
            // runs below.
            dFacade.executeCollectionProfileForADHocTask((String)_params.get("DeviceSN"),
            											cpHeader,
            											cpFile,
            											(TaskIdentifier) _params.get("TaskIdentifier"),
            											(Short) _params.get("TaskType"),
            											new ActivationReason('4'),
            											(String) _params.get("Username"),
                                                        _msg);
        }
        catch (Exception e)
        {
            // Any exception, including a missing parameter or a bad cast, replaces _msg with a
            // failure so the check below reports the task.
            _msg = new Message(false, IMessageConstants.c_TASK_FAIL_EXEC_PROFILE, new Object[] {});
            
            Logger.ERROR("Failed to execute AD-Hoc command " + e.toString());
        }
        
        /*
         * Only a failed task is reported as finished here.
         */
        if(!_msg.is_success())
            updateQ();
    }
    
    public boolean stop(short i_reason)
    {
        TaskIdentifier ti = (TaskIdentifier) _params.get("TaskIdentifier");
        String user = (String) _params.get("Username");
        CollectionExecution ce = CollectionExecutionFactory
                .createCollectionExecution();
        // Uses the same activation reason as the execution above. stop returns true whatever
        // cancelExecution does.
        Vector v = new Vector(1);
        v.add(new ActivationReason('4'));
        ce.cancelExecution(ti, user, v);
        return true;
    }
    
    /* overridden */
    protected String getStringForNotApprovedMsg()
    {
        // Device "D1" gives "for device _APAS_D1_APAS_".
        return "for device "+"_APAS_"+(String)_params.get("DeviceName")+"_APAS_";
    }
}
