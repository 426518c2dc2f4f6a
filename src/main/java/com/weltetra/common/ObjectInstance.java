/*
 * Keeps one object instance's identity together with its list of PropertyEntity values, which are
 * read, removed and added by position.
 */
package com.weltetra.common;

import java.util.Hashtable;
import java.util.Vector;

public class ObjectInstance {
    private static final int PROP_NUM = 10;
    private InstanceEntity _instanceId;
    private Vector _propList;
    
    

    /**
     * Both arguments are copied, the entity through its copy constructor and the list into a new
     * Vector, so the caller's list stays separate; a null propList makes the Vector constructor
     * throw.
     */
    public ObjectInstance( InstanceEntity i_inst, Vector propList) {
        _instanceId = new InstanceEntity( i_inst);
        _propList = new Vector( propList);
    }
    public int propNum() {
        return _propList != null ? _propList.size() : 0;
    }
    
    public PropertyEntity getProp( int propNo) {
        return ( PropertyEntity)_propList.elementAt( propNo);
    }

    public void removeProp( int propNo) {
        _propList.removeElementAt( propNo);
    }

    public void addProp( PropertyEntity prop) {
        _propList.addElement( prop);
    }
    
    /**
     * Empties the list in place, or creates one with room for PROP_NUM entries if none exists.
     */
    public void clear() {
        if( _propList != null)
            _propList.clear();
        else
            _propList = new Vector( PROP_NUM);
    }

    public InstanceEntity getInstanceId() {
        return _instanceId;
    }
    
    public int getObjectId() {
        return _instanceId.get_objId();
    }
    
    public Vector getPropList() {
        return _propList;
    }
    public int getNumOfIndexes(){
        Hashtable indexes = _instanceId.get_indexList();
        return indexes != null ? indexes.size() : 0;
	}
}
