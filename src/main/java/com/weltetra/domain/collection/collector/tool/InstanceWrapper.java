/*
 * Sorts collected instance entities into a header list and an entry list, optionally restricted to
 * a required set given at construction. startHandleCR must be called before each collection pass:
 * it clears the finish flag and builds a new working list from the required set. While a working
 * list exists, add accepts only entities it contains, ignoring time, and normally removes them,
 * and isFinish turns true once the working list is empty. Without a required set every entity is
 * accepted.
 */
package com.weltetra.domain.collection.collector.tool;

import com.weltetra.common.InstanceEntity;
import com.weltetra.common.InstanceList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class InstanceWrapper
{
    private InstanceList _instanceListForEntry = new InstanceList();

    private InstanceList _instanceListForHeader = new InstanceList();

    private InstanceList _instanceListToAdd;

    private InstanceList _instanceListToAddBackUp;

    private boolean _finishCollectAll;

    public InstanceWrapper( InstanceList list )

    {
        // An empty list counts as no restriction, the same as null.
        if ( list != null && !list.isEmpty() ) _instanceListToAddBackUp = list;
        else _instanceListToAddBackUp = null;
    }

    public boolean isContainSpecificInstanceList()
    {
        return _instanceListToAddBackUp != null;
    }

    public boolean add(
            InstanceEntity entity, boolean isFromHeader, boolean dontDeleteFromList )
    {
        // Before the first startHandleCR the working list is null, so everything is accepted even
        // when a required set was given.
        if ( _instanceListToAdd != null )
        {
            if ( _instanceListToAdd.ContainsIgnoreTime( entity ) )
            {
                // With dontDeleteFromList the entity stays in the working list, can be matched
                // again and does not bring isFinish closer.
                if ( !dontDeleteFromList ) remove( entity );
                if ( isFromHeader ) return _instanceListForHeader.add( entity );
                else return _instanceListForEntry.add( entity );
            }
            else
            {
                return false;
            }
        }
        else
        {
            if ( isFromHeader ) return _instanceListForHeader.add( entity );
            else return _instanceListForEntry.add( entity );
        }
    }

    /**
     * Returns the required entities not yet removed in this pass, or null when there is no
     * restriction or startHandleCR has not run.
     */
    public InstanceList getInstanceViolationList()
    {
        return _instanceListToAdd;
    }

    public Iterator<InstanceEntity> getPartialInstanceList( Vector<String> vecOfIndexes )
    {
        // With a restriction the answer comes from the remaining required entities, not from what
        // was collected; otherwise a HashSet merges entry and header matches and drops duplicates
        // by equals and hashCode.
        if ( _instanceListToAdd != null )
            return _instanceListToAdd.getPartialInstanceList( vecOfIndexes ).iterator();
        else
        {
            HashSet<InstanceEntity> result = new HashSet<InstanceEntity>();
            result.addAll( _instanceListForEntry.getPartialInstanceList( vecOfIndexes ) );
            result.addAll( _instanceListForHeader.getPartialInstanceList( vecOfIndexes ) );
            return result.iterator();
        }
    }

    public boolean isFinish()
    {
        return _finishCollectAll;
    }

    public boolean isNeedTheEntity( InstanceEntity entity )
    {
        if ( _instanceListToAdd == null ) return true;
        return _instanceListToAdd.ContainsIgnoreTime( entity );
    }

    private void remove( InstanceEntity entity )
    {
        _instanceListToAdd.remove( entity );
        // Recomputed on every removal; a pass in which nothing is removed leaves isFinish false.
        _finishCollectAll = _instanceListToAdd.isEmpty();
    }

    public void startHandleCR()
    {
        _finishCollectAll = false;
        // A new working list is built from the backup on every pass, so removals made during one
        // pass do not shrink the backup used by the next.
        if ( _instanceListToAddBackUp != null )
            _instanceListToAdd = new InstanceList( _instanceListToAddBackUp );
        else _instanceListToAdd = null;
    }
}
