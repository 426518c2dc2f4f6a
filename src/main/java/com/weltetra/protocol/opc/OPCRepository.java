/*
 * Declares storage for a device's property instances and the node ids of each property, with or
 * without grouping by Index. The getters that take a valueReceptor work with maps from each
 * property instance to a list of DataValue.
 */
package com.weltetra.protocol.opc;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;

public interface OPCRepository {
	
	public Object addProperties(String deviceId, Map<Index, Set<PropertyInstance>> indexedPropertyInstances);
	public Object addProperties(String deviceId, Set<PropertyInstance> propertyInstances);
	public void deleteAllPropertiesOfDevice(String device);
	public Set<NodeId> getNodeList(String deviceId, int propertyId);
	/**
	 * The result groups property instances by Index; each group uses the same instance-to-values
	 * shape as valueReceptor.
	 */
	public Map<Index, Map<PropertyInstance, List<DataValue>>> getIndexedPropertyInstances(String deviceId, Set<? extends Property> properties, Map<PropertyInstance, List<DataValue>> valueReceptor);
	public Set<PropertyInstance> getPropertyInstances(String deviceId, Set<? extends Property> properties, Index index);
	public Map<PropertyInstance, List<DataValue>> getPropertyInstances(String deviceId, Set<? extends Property> properties, Map<PropertyInstance, List<DataValue>> valueReceptor);
}
