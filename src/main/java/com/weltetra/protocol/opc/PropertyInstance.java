package com.weltetra.protocol.opc;

import java.util.Objects;

import org.opcfoundation.ua.builtintypes.NodeId;

/**
 * One node of the device address space that holds a value of a property. Equal when the property
 * ids and the node ids are equal, so instances rebuilt from database rows find the ones received
 * in notifications.
 */
public class PropertyInstance {

	private Property property;
	private NodeId nodeId;

	public PropertyInstance(Property property, NodeId nodeId) {
		this.property = property;
		this.nodeId = nodeId;
	}

	public Property getProperty() {
		return property;
	}

	public NodeId getNodeId() {
		return nodeId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(property.getId(), nodeId);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PropertyInstance))
			return false;
		PropertyInstance other = (PropertyInstance) obj;
		return property.getId() == other.property.getId() && Objects.equals(nodeId, other.nodeId);
	}

	@Override
	public String toString() {
		return property + " at " + nodeId;
	}
}
