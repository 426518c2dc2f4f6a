/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.core.MonitoringMode;

/** An attribute of a node that a subscription monitors. */
public abstract class MonitoredItem {

	final NodeId nodeId;
	final UnsignedInteger attributeId;
	final MonitoringMode monitoringMode;
	double samplingInterval;

	MonitoredItem(NodeId nodeId, UnsignedInteger attributeId, MonitoringMode monitoringMode) {
		this.nodeId = nodeId;
		this.attributeId = attributeId;
		this.monitoringMode = monitoringMode;
	}

	public NodeId getNodeId() {
		return nodeId;
	}

	/** In milliseconds; a negative interval samples at the publishing interval. Applies when the item is added to a subscription. */
	public void setSamplingInterval(double samplingInterval) throws ServiceException, StatusException {
		this.samplingInterval = samplingInterval;
	}
}
