/*
 * Property that carries the set of OPC UA node ids it maps to; addNode creates the set lazily, and
 * a null or empty set counts as empty.
 */
package com.weltetra.protocol.opc;

import java.util.HashSet;
import java.util.Set;

import org.opcfoundation.ua.builtintypes.NodeId;

public class OPCProperty extends Property{

	/**
	 * Null until setNodeSet or addNode runs, so getNodeSet can return null.
	 */
	Set<NodeId> nodeSet;
	
	public OPCProperty(int id, String name){
		super(id, name);		
	}

	Set<NodeId> getNodeSet(){
		return nodeSet;
	}

	public void setNodeSet(Set<NodeId> nodeSet){
		this.nodeSet = nodeSet;
	}
	
	public void addNode(NodeId node){
		if(nodeSet == null){
			nodeSet = new HashSet<>();
		}
		nodeSet.add(node);
	}
	
	public boolean isNodeSetEmpty(){
		if(nodeSet == null || nodeSet.size() == 0){
			return true;
		}else{
			return false;
		}
	}
}
