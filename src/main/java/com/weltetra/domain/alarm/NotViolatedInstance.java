/*
 * Holds an AR id, a property id and an InstanceEntity together, set once at construction and
 * exposed through getters with no setters.
 */
package com.weltetra.domain.alarm;

import com.weltetra.common.InstanceEntity;

public class NotViolatedInstance {
	private int _propID;
	private int _arID;
	private InstanceEntity _instEnt = null;
	
	@SuppressWarnings("unused")
	private NotViolatedInstance() {
	}

	/**
	 * Takes the AR id first and the property id second, the reverse of the field order.
	 */
	public NotViolatedInstance(int arID, int propID, InstanceEntity instEnt) {
		_propID  = propID;
		_arID 	 = arID;
		_instEnt = instEnt;
	}

	public int getArID() {
		return _arID;
	}

	public InstanceEntity getInstance() {
		return _instEnt;
	}

	public int getPropertyID() {
		return _propID;
	}

}
