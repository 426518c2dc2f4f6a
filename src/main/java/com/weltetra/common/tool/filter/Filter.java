/*
 * Pulls candidate entities from a subclass's getNext until it returns null, and keeps those whose
 * isMatchFilter accepts this filter. The criteria map is required at construction and is stored as
 * given. The criteria can also be written out as XML for transport or storage.
 */
package com.weltetra.common.tool.filter;

import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Filter
{
	private final String FILTER_TAG = "LogFilter";
	Map<String, String> filterFields;
	
	public Filter(Map<String, String> filterFields)
	{
		if (filterFields == null)
		{
			throw new IllegalArgumentException("Log Filter cannot be null");			
		}
		
		this.filterFields = filterFields;
	}
	
	/**
	 * Any exception from getNext or from a match check ends the scan, but the matches gathered so
	 * far are still returned, so a failure yields a partial list instead of an exception.
	 */
	public List<Filterable> filter()
	{
		List<Filterable> result = new ArrayList<Filterable>();
		try
		{
			for (Filterable entity = getNext(); entity != null; entity = getNext())
			{
				if (entity.isMatchFilter(this))
				{
					result.add(entity);
				}
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Failed to filter log", e);
		}
		return result;
	}
	
	public Map<String, String> getFiltersMap()
	{
		return filterFields;
	}
	
	public boolean isFilterEmpty()
	{
		boolean result = false;
		if (filterFields.isEmpty())
		{
			result =  true;
		}
		return result;
	}
	
	public abstract Filterable getNext();
	
	/**
	 * Each criterion becomes a child element named by its key, holding its value as CDATA, and a
	 * null value is written as empty CDATA; each addElement is paired with a close so the children
	 * nest inside the LogFilter element.
	 */
	public String toXML() 
	{
		XMLBuilder builder = new XMLBuilder();
		builder.addElement(FILTER_TAG, false);
		
		for (String key : filterFields.keySet())
		{
			String value = filterFields.get(key);
			builder.addElement(key, false);
			if (value == null)
			{
				value = "";
			}
			
			builder.addCDATAElement(value);
			builder.close();
		}
		
		builder.close();
		return builder.toString();
	}
	
}
