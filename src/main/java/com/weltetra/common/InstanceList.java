/*
 * Keeps a set of distinct instances in a Hashtable whose key and value are the same copied entity,
 * so a lookup with an equal entity returns the stored copy. add registers instances and tracks
 * their profile id, and getPartialInstanceList projects them onto chosen index ids. The remove and
 * contains methods compare without time.
 */
package com.weltetra.common;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class InstanceList
{
    Hashtable<InstanceEntity,InstanceEntity> _instanceList = new Hashtable<InstanceEntity,InstanceEntity>();

    public InstanceList(){}

    public InstanceList(InstanceList list)
    {
        _instanceList.putAll(list._instanceList);
    }
    
    // returns false if an equal instance with the same crID is already listed, otherwise true
    public boolean add(InstanceEntity entity)
    {
        // Whatever the outcome, the caller's entity is cleared afterwards, while the stored copy
        // keeps its own index map. An equal entry under a different crID takes the new crID and
        // counts as an addition.
        InstanceEntity currentEntity = _instanceList.get(entity);
        if(currentEntity != null)
        {              
            if(currentEntity.get_crID() == entity.get_crID())
            {
                entity.clear();                
                return false;
            }
            
            currentEntity.set_crID(entity.get_crID());
            entity.clear();
            return true;
        }

        InstanceEntity newEntity = new InstanceEntity(entity);
        _instanceList.put(newEntity, newEntity);
        entity.clear();
        return true;
    }
        
    
    /**
     * Index ids are parsed as integers, and an entity lacking any of them is skipped. The
     * projected entities share the default object id and timestamp, so instances agreeing on the
     * chosen indexes collapse into one set member.
     */
    public HashSet<InstanceEntity> getPartialInstanceList(Vector<String> indexIDs)
    {
        HashSet<InstanceEntity> result = new HashSet<InstanceEntity>();
        IndexEntity ie = null;
        InstanceEntity entity = null;
        boolean success = true;
        Enumeration<InstanceEntity> enume = _instanceList.keys();
        while(enume.hasMoreElements())
        {
            Hashtable<Integer,IndexEntity> indexes;
            entity = _instanceList.get(enume.nextElement());
            if(entity == null)
                return result;
            indexes = entity.get_indexList();
            InstanceEntity newEntity = new InstanceEntity();
            Enumeration<String> indexEnum = indexIDs.elements();
            while(indexEnum.hasMoreElements())
            {
                String tmp = indexEnum.nextElement();
                Integer indexID_int = new Integer(tmp);
                ie = indexes.get(indexID_int);
                if(ie == null)
                {
                    success = false;
                    break;
                }
                newEntity.add(ie);
            }
            if(success)
            {
                newEntity.set_crID(0);
                result.add(newEntity);
            }
            else
                success = true;
        }
        return result;
    }

    public boolean ContainsIgnoreTime(InstanceEntity entity)
    {
        entity.setIgnoreTime(true);
        // Hashtable.contains searches the values, each of which is the stored key itself, so this
        // is an equality scan with time ignored.
        boolean result = _instanceList.contains(entity);
        entity.setIgnoreTime(false);
        return result;
    }

    public boolean isEmpty()
    {
        return _instanceList.isEmpty();
    }

    public void remove(InstanceEntity entity)
    {
        entity.setIgnoreTime(true);
        _instanceList.remove(entity);
        entity.setIgnoreTime(false);
    }

    public Enumeration<InstanceEntity> elements()
    {
        return _instanceList.elements();
    }
}
