package com.weltetra.domain.action;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.InstancesForCPs;
import com.weltetra.common.SubRequest;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * this class responsible for activating the collection Profile for action.
 */
public class ActionActivateCP extends AbsAction
{
    /**flag indicates if needed to execute CP on the action occurrence*/
    public static String c_DONT_ACTIVATE_CP = "0";
    private InstancesForCPs _instancesForCPs = new InstancesForCPs();
    private SubRequest _sr;

    /**
     * c'tor
     * @param actionTime (time of execution)
     */
    public ActionActivateCP(Date actionTime)
    {
        super("Execute Profile Action", actionTime, null);
        setIsImmediate(true);//execute CP is operative and should be executed immediately
    }

    protected AbsAction execute ()
    {
        try
        {
            Vector CPIDsList = _instancesForCPs.getCPIDsList();
            if (CPIDsList == null || CPIDsList.size() == 0)
                return null;

            String deviceSN = _sr.getDeviceSN();

            ActivationReason reason = new ActivationReason('1');

            Vector stack = _sr.getCollectionProfileStack();
            _instancesForCPs.setCollectionProfileStack(stack);

            HashMap hashOfData = new HashMap(3);
            hashOfData.put("InstancesForCPs", _instancesForCPs);

            char isSync = _sr.getSyncIndicator();
            if (isSync == '\u0002' || isSync == '\u0004')
            {
                hashOfData.put("IsSync", new Character(isSync));
            }            

            hashOfData.put("RequestId", new Long(_sr.getRequestID()));
            hashOfData.put("CollectionTrail", _sr.getTrailObject());

            Device device = DeviceFacadeFactory.getDeviceFacade().getDevice(new DeviceSN(deviceSN));
            DeviceFacadeFactory.getDeviceFacade().executeCollectionProfileForViolation(device, reason, hashOfData);
            _instancesForCPs = null;
        }
        catch (Exception e)
        {
            Logger.ERROR(IMessageConstants.c_MSG_ACTION_ACTIVATE_CP_ERROR, new Object [] {_sr.getCPName(), _sr.getDeviceSN(), _sr.getDeviceIP() }, e);
        }

        return null;
    }

    public void set(SubRequest sr, ActionRuleEntity actionEntity)
    {
        _sr = sr;
        Integer CPID = new Integer (actionEntity.get_parameter());
        if (actionEntity.isInstance())
            _instancesForCPs.addInstance(CPID, actionEntity.get_objID(), actionEntity.get_instanceEntity());
        else
            _instancesForCPs.addCPtoExecute(CPID);
    }
}
