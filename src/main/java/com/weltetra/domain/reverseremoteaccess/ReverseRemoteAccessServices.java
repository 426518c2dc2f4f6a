/*
 * Wraps the list of services held by the XStream root element. Each service is written as a
 * Service child directly under the root, with no wrapper element for the list.
 */
package com.weltetra.domain.reverseremoteaccess;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("ReverseRemoteAccessServices")
public class ReverseRemoteAccessServices
{
	/**
	 * Same text as the root element alias on the class.
	 */
	public static final String c_REVERSE_RA_SERVICES_TAG = "ReverseRemoteAccessServices";
	
	@XStreamImplicit(itemFieldName = "Service")
	private List<ReverseRemoteAccessService> services = new ArrayList<ReverseRemoteAccessService>();
	
	public void addService(ReverseRemoteAccessService reverseRemoteAccessService)
	{
		services.add(reverseRemoteAccessService);
	}
	
	public List<ReverseRemoteAccessService> getServices()
	{
		// Returns the live list, so a caller's changes alter this object.
		return services;
	}
	
	public ReverseRemoteAccessService getService(Integer id)
	{
		for(ReverseRemoteAccessService service : services)
		{
			// Linear scan that returns the first match, so a later service with a repeated id is
			// never found. A null id throws on unboxing.
			if(service.getId() == id.intValue())
				return service;
		}
		return null;
	}
	
	public ReverseRemoteAccessServices duplicate()
	{
		// Deep copy: each service is duplicated, so edits to the copy leave the original list and
		// its services unchanged.
		ReverseRemoteAccessServices newInstance = new ReverseRemoteAccessServices();
		for(ReverseRemoteAccessService service : services)
		{
			newInstance.addService(service.duplicate());
		}
		
		return newInstance;
	}
}
