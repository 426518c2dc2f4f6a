/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.core.DataChangeFilter;
import org.opcfoundation.ua.core.MonitoringMode;

/** A monitored value, reported on change as the filter allows. */
public class MonitoredDataItem extends MonitoredItem {

	DataChangeFilter dataChangeFilter;

	public MonitoredDataItem(NodeId nodeId, UnsignedInteger attributeId, MonitoringMode monitoringMode) {
		super(nodeId, attributeId, monitoringMode);
	}

	/** Applies when the item is added to a subscription. */
	public void setDataChangeFilter(DataChangeFilter dataChangeFilter) throws ServiceException, StatusException {
		this.dataChangeFilter = dataChangeFilter;
	}
}
