/*
 * A Vector of PropertyEntity objects that also carries one InstanceEntity, held in a
 * package-visible field and read or replaced through its getter and setter.
 */
package com.weltetra.common;

import java.util.Vector;

/**provides a _Vector object_ of propertyEntities **/
public class PropertyVector extends Vector<PropertyEntity> {

	private static final long serialVersionUID = -2063817258997905328L;

	InstanceEntity _instanceEntity;

	public InstanceEntity getInstanceEntity() {
		return _instanceEntity;
	}
	public void setInstanceEntity(InstanceEntity instanceEntity) {
		_instanceEntity = instanceEntity;
	}

	@Override
	public String toString(){
		return null;
		
	}
}
