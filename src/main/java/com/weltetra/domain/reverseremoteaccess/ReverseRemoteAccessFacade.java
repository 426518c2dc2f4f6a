/*
 * Declares loading the reverse remote access services of an entity and turning such a service list
 * into XML text.
 */
package com.weltetra.domain.reverseremoteaccess;

public interface ReverseRemoteAccessFacade
{
	ReverseRemoteAccessServices getReverseRemoteAccessServicesOfEntity(String eid);
	
	String reverseRemoteAccessServicesToXml(ReverseRemoteAccessServices reverseRemoteAccessServices);
}
