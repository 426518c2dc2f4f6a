/*
 * Holds an id, a name and a list of property displays, all set once by the constructor.
 */
package com.weltetra.domain.propertiesknowledge;

import java.util.List;

public class DataUnitDisplay {
	private String id;
	private String name;
	private List<PropertyDisplay> propertiesDiplayList;
	
	public DataUnitDisplay(String id, String name, List<PropertyDisplay> propertiesDiplayList)
	{
		this.id = id;
		this.name = name;
		this.propertiesDiplayList = propertiesDiplayList;
	}
}
