package com.weltetra.protocol.opc;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.NodeId;

public class Notification {
	
	PropertyInstance propertyInstance;
	private DataValue value;

	public Notification(PropertyInstance propertyInstance, DataValue value) {
		this.propertyInstance = propertyInstance;
		this.value = value;
	}

	public PropertyInstance getPropertyInstance() {
		return propertyInstance;
	}

	public DataValue getValue() {
		return value;
	}

	/**
	 * This is the value's source timestamp in epoch milliseconds. When it is absent, the server
	 * timestamp is used, or the current time when that is absent too.
	 */
	public long getTimestamp() {
		DateTime source = this.value.getSourceTimestamp();
		if (source == null)
			source = this.value.getServerTimestamp();
		return source != null ? source.getTimeInMillis() : System.currentTimeMillis();
	}

	@Override
	public int hashCode() {
		return this.propertyInstance.hashCode();
	}

	/**
	 * Matches another Notification or a bare NodeId when the property's node id is equal. The data
	 * value is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		NodeId other;
		if (obj instanceof Notification) {
			other = ((Notification) obj).getPropertyInstance().getNodeId();
		} else if (obj instanceof NodeId) {
			other = (NodeId) obj;
		} else
			return false;

		return other.equals(this.propertyInstance.getNodeId());
	}


}
