/*
 * Tracks, per collection profile, the instances listed for each object id and a stack of profile
 * ids. Instances are recorded only while the object is in specific-instance mode, and switching
 * the mode off discards them. Each object id gets its own InstanceList, which removeInstanceList
 * hands over and detaches. addCollectionProfileIDtoStack refuses ids already on the stack.
 */
package com.weltetra.common;

import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * holds the information about the instances list and collection profile
 */
public class InstancesForCP
{
    private Hashtable _instancesForObjects;
    private Vector _collectionProfileStack;
    private boolean _isInstance;

    public InstancesForCP(int CPID, boolean isInstance)
    {
        this(new Integer(CPID), isInstance);
    }

    public InstancesForCP(Integer CPID, boolean isInstance)
    {
        _isInstance = isInstance;
        // Both structures start null and are created on first use.
        _instancesForObjects = null;
        _collectionProfileStack = null;
    }
    
    public InstanceList removeInstanceList(int objID)
    {
        if(_instancesForObjects == null)
            return null;
        Integer obj_id = new Integer(objID);
        InstanceList il = (InstanceList)_instancesForObjects.get(obj_id);
        if(il != null)
            _instancesForObjects.remove(obj_id);
        return il;
    }
    
    public boolean isSpecificInstance()
    {
        return _isInstance;
    }
    
    protected boolean addInstance(int objID, InstanceEntity ie)
    {
        boolean success = false;
        try
        {
            // A negative object id, a null entity or non-instance mode all give false, as does any
            // exception, which is logged.
            if(objID < 0 || ie == null)
                return false;
 
            if(_isInstance)
            {
                Integer obj_id = new Integer(objID);
                if(_instancesForObjects == null)
                    _instancesForObjects = new Hashtable(5);

                success = addInstanceForObj(obj_id, ie);
            }

        }
        catch(Exception e)
        {
            Logger.ERROR("Invalid parameters for instance ", e);
        }
        return success;
    }

    private boolean addInstanceForObj(Integer objID, InstanceEntity ie)
    {
        InstanceList il = (InstanceList)_instancesForObjects.get(objID);
        if(il == null)
        {
            il = new InstanceList();
            _instancesForObjects.put(objID, il);
        }

        return il.add(ie);
    }

    public void setIsInstance(boolean isInstance)
    {
        _isInstance = isInstance;
        if(!isInstance)
            _instancesForObjects = null;
    }

    protected void clearStackOfRunningCP(int CPID)
    {
        // Starts a fresh stack holding only the given id, or an empty one when the id is -1.
        _collectionProfileStack = new Vector(3);
        if(CPID != -1)
            _collectionProfileStack.add(new Integer(CPID));
    }
    
    protected Vector getCollectionProfileStack()
    {
        return _collectionProfileStack;
    }

    protected boolean addCollectionProfileIDtoStack(int CPID)
    {
        // A null stack is created without the duplicate check, since it cannot yet hold the id.
        // The false result tells the caller the id was already on the stack.
        if(_collectionProfileStack == null)
            _collectionProfileStack = new Vector(3);
        else if(isCPIDExistInStack(CPID))
            return false;
        
        _collectionProfileStack.add(new Integer(CPID));
        return true;
    }
    
    private boolean isCPIDExistInStack(int CPID)
    {
        if(_collectionProfileStack != null)
        {
            if(_collectionProfileStack.contains(new Integer(CPID)))
                return true;
        }
        return false;
    }

    protected void setCollectionProfileStack(Vector collectionProfileStack)
    {
        _collectionProfileStack = collectionProfileStack;
    }
}
