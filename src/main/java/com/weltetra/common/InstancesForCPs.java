package com.weltetra.common;

import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Maps each CP ID (an Integer key) to its InstancesForCP. Hashtable locks each single call, but
 * get-then-put sequences such as getInstancesForCP are not atomic.
 */
public class InstancesForCPs {
    private Hashtable _instancesForCPs = new Hashtable( 5);
    /**
     * Removes the instances kept for the given CP.
     * 
     * @param CPID   the requested CP ID
     * @return the removed instances, or <code>null</code> if the ID is negative or unknown
     */
    protected InstancesForCP removeInstancesForCP(int CPID )
    {
        // Negative IDs return null without touching the table. Removing an unknown ID also returns
        // null and changes nothing.
        if (CPID < 0) return null;
        Integer CP_ID = new Integer(CPID);
        InstancesForCP instForCP = ( InstancesForCP)_instancesForCPs.get( CP_ID);
        _instancesForCPs.remove( CP_ID);
        return instForCP;
    }
    
    /**
     * Returns the keys as decimal strings, in Hashtable iteration order rather than sorted. An
     * empty table gives an empty Vector, never null.
     */
    public Vector getCPIDsList() {

		Vector CPIDs = null;

			int size = _instancesForCPs.size();
			CPIDs = new Vector(size);

			Iterator itr = _instancesForCPs.keySet().iterator();
			while(itr.hasNext())
			{ 
				Integer Int = (Integer)itr.next();
				CPIDs.add( Int.toString());
			} 
		
		return CPIDs;
    }
    /**
     * The stack is read from whichever entry the key iterator yields first. Returns null when the
     * table is empty or that entry has no stack.
     */
    public Vector getCollectionProfileStack(){
        Vector stack = null;
        if(_instancesForCPs != null && !_instancesForCPs.isEmpty()){
            InstancesForCP instForCP = (InstancesForCP)_instancesForCPs.
                    get(_instancesForCPs.keySet().iterator().next());
            if(instForCP != null){
                stack = instForCP.getCollectionProfileStack();
            }
        }
        return stack;
    }

    /**
     * Gives the same Vector reference to every entry present now. Entries created later do not
     * receive it. Does nothing on an empty table.
     */
    public void setCollectionProfileStack(Vector collectionProfileStack) {
        Iterator keysItr = _instancesForCPs.keySet().iterator();
        while(keysItr.hasNext()){
            InstancesForCP instForCP = (InstancesForCP)_instancesForCPs.get(keysItr.next());
            instForCP.setCollectionProfileStack(collectionProfileStack);
        }
    }
    /**
     * Called for cp to be collected "as it is" 
     * 
     * @param CPID   Collection Profile ID 
     */
    public void addCPtoExecute( Integer CPID) 
    {
        try 
        {
            // Must stay ahead of any call that can throw, because the catch block dereferences
            // CPID.
            if(CPID == null) return;
            
            InstancesForCP instForCP = getInstancesForCP( CPID, false);
            // This also switches an entry that already exists, even one created in instance mode,
            // to "as it is" collection.
            instForCP.setIsInstance( false);
        }
        catch( Exception e) {
            Logger.ERROR( "Can't add instance for " + CPID.toString(), e);
        }
    }
    /**
     * Add a new instance of the given CP.
     * Make sure that your call is done for CPs in the instance mode only
     * 
     * @param CPID Collection Profile ID 
     * @param objId Object Id 
     * @param ie    Instance Entity 
     * @return boolean  <code>true</code> on Success <code>false</code> otherwise
     */
    public boolean addInstance( Integer CPID, int objId, InstanceEntity ie) 
    {
        try 
        {
            // The null check has to come before anything that can throw, because the catch block
            // calls CPID.toString().
            if( CPID == null || objId < 0 || ie == null) {
                Logger.ERROR( "Invalid parameters for instance ");
                return false;
            }
            
            // A new entry is created in instance mode. An entry that already exists keeps the mode
            // it has, e.g. one set by addCPtoExecute.
            InstancesForCP instForCP = getInstancesForCP( CPID, true);
            
            // be sure that you ask to add instances only for the CPs in the instance mode 
            if( instForCP.isSpecificInstance())
            {
                instForCP.addInstance( objId, ie);
            }                
            // Reached even when the entry is not in instance mode and nothing was added.
            return true;
        }
        catch( Exception e) {
            Logger.ERROR( "Can't add instance for " + CPID.toString(), e);
            return false;
        }
    }
    
    /**
     * Get-or-create. isInstance is used only when a new entry is created.
     */
    private InstancesForCP getInstancesForCP( Integer CPID, boolean isInstance)
    {
        InstancesForCP instForCP = (InstancesForCP)_instancesForCPs.get( CPID);
        if( instForCP == null)
        {
            instForCP = new InstancesForCP( CPID, isInstance);
            _instancesForCPs.put( CPID, instForCP);
        }
        return instForCP;
    }
}
