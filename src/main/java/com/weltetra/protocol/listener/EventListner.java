/*
 * Base thread for an event source that keeps a reference to its owning gateway and leaves
 * connecting and termination to subclasses.
 */
package com.weltetra.protocol.listener;

public abstract class EventListner extends Thread {
	protected EventGateway _gateway;
	protected boolean _bActive;
	
	protected EventListner(String name, EventGateway parent) {
		super(name);
		_gateway = null;
		_bActive = false;
		_gateway = parent; 
	}
	
	protected abstract void terminate();

	protected abstract boolean connectOn();
}
