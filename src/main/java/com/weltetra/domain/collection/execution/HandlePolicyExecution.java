/*
 * Background thread that, once a second has passed with no call to setLastPolled, checks policy
 * permissions for active collection profiles and pauses or resumes them. handlePolicyExec first
 * pauses every request that is forbidden for its device. It then fetches all paused profiles from
 * the ActiveCollectionDB, drops those just paused, and runs the rest again per device. Calling
 * setLastPolled pushes the deadline back, so repeated calls delay the work.
 */
package com.weltetra.domain.collection.execution;

import com.weltetra.common.SubRequest;
import com.weltetra.common.tool.Message;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.management.policy.FieldsOfAction;
import com.weltetra.domain.management.policy.PolicyManagement;
import com.weltetra.logger.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;

public class HandlePolicyExecution extends Thread
{
    
	private final long c_MILLISEC_TO_WAIT_BEFORE_EXECUTE = 1000; 
	private CollectionExecution _collectionExecution = null;
	private ActiveCollectionDB _activeCollectionDB = null;
	private volatile long _lastPolled;
	
	public HandlePolicyExecution()
    {
        super("HandlePolicyExecution");
        _collectionExecution = CollectionExecutionFactory.createCollectionExecution();
        _activeCollectionDB = _collectionExecution.get_activeCollectionDB();
    }
	public void run()
    {
        try
        {
            _lastPolled = System.currentTimeMillis();
            long interval;
            long currentTime = System.currentTimeMillis();
            // Example: polled at 10000 ms, so it waits 1005 ms, sees a deadline of 11000 ≤ 11005
            // and executes. A setLastPolled at 10500 moves the deadline to 11500, so it waits
            // again instead. After executing, the loop ends unless setLastPolled was called
            // meanwhile.
            while (_lastPolled + c_MILLISEC_TO_WAIT_BEFORE_EXECUTE > currentTime)
            {
                interval = c_MILLISEC_TO_WAIT_BEFORE_EXECUTE - currentTime + _lastPolled;
                
                synchronized (this)
                {
                    wait(interval + 5); // wait a bit more millisec.
                }
                currentTime = System.currentTimeMillis();
                if (_lastPolled + c_MILLISEC_TO_WAIT_BEFORE_EXECUTE <= currentTime)
                {
                	handlePolicyExec();
                }
            }
        }
        catch (InterruptedException e)
        {
            System.out.println("run::InterruptedException accord.... " + e.getMessage());
        }
    }
	
    protected void setLastPolled()
    {
        _lastPolled = System.currentTimeMillis();
    }
    
    /**
     * Profiles paused in this pass are removed from the paused list so they are not resumed right
     * away. A SAXException from the policy check is logged and ends the pass.
     */
    private void handlePolicyExec()
	{
    	try
		{
    		HashMap newPausedProfile = new HashMap();
    		pauseExecution(newPausedProfile);
			HashMap allPausedProfile = _activeCollectionDB.getPausedProfileState();
			clearNewPausedProfiles(allPausedProfile, newPausedProfile);
			Collection pausedEntities = allPausedProfile.values();
			Iterator iter = pausedEntities.iterator();
			while (iter.hasNext())
			{
				Vector pausedEntitiesForDevice = (Vector)iter.next();
				_collectionExecution.executeActivetedCollectionProfile(null, pausedEntitiesForDevice, false);
			}
		}
		catch (SAXException e)
		{
			Logger.ERROR("Can't handle the policy execution, failed to initialize the Policy Management");
		}  
	}
	
	/**
	 * Each group's first SubRequest is used for the device-level check, and then each request in
	 * the group is checked by itself. Only groups with at least one forbidden request add an entry
	 * mapping the device serial number to the request IDs as strings.
	 */
	private Message pauseExecution(HashMap reqProfileToPause) throws SAXException
	{
		HashMap activateProfile = getActiveProfileShouldPaused();
		Collection subRequestList = activateProfile.values();
		Iterator iter = subRequestList.iterator();
		while (iter.hasNext())
		{
			Vector requestIDs = new Vector();
			Vector subRequests = (Vector)iter.next(); 
			SubRequest subRequest = (SubRequest)subRequests.get(0);
			if (isExecuteForbiddenForDevice(subRequest))
			{
				Iterator iterator = subRequests.iterator();
				while (iterator.hasNext())
				{
					subRequest = (SubRequest)iterator.next();
					if (_collectionExecution.isExecuteForbidden(subRequest))
					{
						requestIDs.add(String.valueOf(subRequest.getRequestID()));	
					}
				}
			}
			if (requestIDs.size()>0)
				reqProfileToPause.put(subRequest.getDeviceSN(), requestIDs);
		}
		return _collectionExecution.pauseExecution(reqProfileToPause);
	}
	
	/**
	 * Builds two FieldsOfAction (codes 3 and 2, scope "Any") for the device name and IP. The
	 * device is flagged when either permission check returns 0.
	 */
	private boolean isExecuteForbiddenForDevice(SubRequest subRequest) throws SAXException
	{
		FieldsOfAction foMonitorAct = new FieldsOfAction(3, "Any");
		foMonitorAct.setDeviceName(subRequest.getDeviceName());
		foMonitorAct.setDeviceIP(subRequest.getDeviceIP());
		FieldsOfAction foFixAct = new FieldsOfAction(2, "Any");
		foFixAct.setDeviceName(subRequest.getDeviceName());
		foFixAct.setDeviceIP(subRequest.getDeviceIP());
		
		PolicyManagement pm = new PolicyManagement();
		boolean monitorRes = pm.checkPermission(foMonitorAct).getPermission() == 0;
		boolean fixRes = pm.checkPermission(foFixAct).getPermission() == 0;
		
		return (monitorRes || fixRes);
	}

	/**
	 * Gathers active profiles for activation reasons '2' and '3' and merges them per device.
	 */
	protected HashMap getActiveProfileShouldPaused()
	{
        ActivationReason activationReason = new ActivationReason('2');
        HashMap activateProfileA = _collectionExecution.getActiveProfileByReason(activationReason);
        activationReason.set_reason('3');
        HashMap activateProfileM = _collectionExecution.getActiveProfileByReason(activationReason);
        
        return margeActivateProfile(activateProfileA, activateProfileM);
	}
	
	/**
	 * Merges in place: map2 vectors for shared serials are appended to map1's and removed from
	 * map2, then the remaining map2 entries are copied. Example: {A:[r1]} and {A:[r2], B:[r3]}
	 * give {A:[r1,r2], B:[r3]}.
	 */
	private HashMap margeActivateProfile(HashMap map1, HashMap map2)
    {
        Set snKeys = map1.keySet();
        String deviceSN;
        Vector vec1, vec2;
        Iterator iter = snKeys.iterator();
        while (iter.hasNext())
        {
            deviceSN = (String)iter.next();
            if (map2.containsKey(deviceSN))
            {
                vec1 = (Vector)map1.get(deviceSN);
                vec2 = (Vector)map2.remove(deviceSN);
                vec1.addAll(vec2);
            }
        }
        map1.putAll(map2);
        return map1;
    }
	/**
	 * For devices in both maps, removes from the all-paused vector the elements equal to newly
	 * paused ones; those keys are also removed from newPausedProfile.
	 */
	private void clearNewPausedProfiles(HashMap allPausedProfile, HashMap newPausedProfile)
	{
		Set snKeys = allPausedProfile.keySet();
        String deviceSN;
        Vector allV, newV;
        Iterator iter = snKeys.iterator();
        while (iter.hasNext())
        {
            deviceSN = (String)iter.next();
            if (newPausedProfile.containsKey(deviceSN))
            {
                allV = (Vector)allPausedProfile.get(deviceSN);
                newV = (Vector)newPausedProfile.remove(deviceSN);
                allV.removeAll(newV);
            }
        }
	}
}
