/*
 * Parses one alarm log record, an XML fragment, and decides whether it passes a set of filter
 * values. The constructor feeds the fragment to JDocument with this object as the callback
 * handler. start and end track whether parsing is inside Body, and set gathers message, IP, device
 * name and ID text and the severity sum into the fields map. isMatchFilter then checks each filter
 * key against those fields, and the record matches only when none of the checks fails.
 */
package com.weltetra.domain.alarm.logfilter;

import com.weltetra.common.tool.filter.Filter;
import com.weltetra.common.tool.filter.Filterable;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.SAXException;

public class AlarmLogFilterEntity implements IClassHandler, Filterable
{
	private final String BODY_TAG = "Body";

	private final String SE_TAG = "SE";

	private final String MSG_TAG = "Msg";

	private final String IP_TAG = "IP";

	private final String DN_TAG = "DN";

	private final String DN_ID_TAG = "ID";

	private String content;

	private Map<String,Object> fields;

	/**
	 * Set by start and cleared by end on the Body tag; set sums SE values only while it is true.
	 */
	private boolean isInBody = false;


	/**
	 * @param content
	 * {@link String}
	 */
	public AlarmLogFilterEntity(String content)
	{
		this.content = content;
		this.fields = new HashMap<String,Object>();
		// Parsing runs here, so fields are complete once construction returns; on a SAXException
		// the error is logged and the entity keeps whatever fields were gathered before the
		// failure.
		JDocument doc = new JDocument(content);
		try
		{
			doc.read(this);
		}
		catch (SAXException sx)
		{
			Logger.ERROR("Failed to init the AlarmLogFilterEntiy from the XML string [" + content + "] " + sx);
		}
	}


	/**
	 *@return {@link String}
	 */
	public String getContentString()
	{
		return this.content;
	}


	/*
	 * (non-Javadoc)
	 * @see com.weltetra.common.tool.xml.IClassHandler#end(java.lang.String, boolean)
	 */
	public void end(String name, boolean finished) throws SAXException
	{
		if (BODY_TAG.equals(name))
		{
			this.isInBody = false;
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.weltetra.common.tool.xml.IClassHandler#endDoc()
	 */
	public void endDoc() throws SAXException
	{
	}


	/*
	 * (non-Javadoc)
	 * @see com.weltetra.common.tool.xml.IClassHandler#getSearchResult()
	 */
	public Object getSearchResult()
	{
		return null;
	}


	/*
	 * (non-Javadoc)
	 * @see com.weltetra.common.tool.xml.IClassHandler#getTagName()
	 */
	public String getTagName()
	{
		return null;
	}


	/*
	 * (non-Javadoc)
	 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.util.Hashtable)
	 */
	public void set(String name, Hashtable attrs) throws SAXException
	{
	}


	/*
	 * (non-Javadoc)
	 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.lang.String)
	 */
	public void set(String name, String value) throws SAXException
	{
		if (name.equals(MSG_TAG) || name.equals(IP_TAG) || name.equals(DN_TAG) || name.equals(DN_ID_TAG))
		{
			String attributeValue = (String) this.fields.get(name);
			if (attributeValue == null)
			{
				attributeValue = value;
			}
			else
			{
				// A later value is placed before the earlier one: stored "B" then value "A" gives
				// "AB".
				attributeValue = value + attributeValue;
			}
			this.fields.put(name, attributeValue);
		}
		else if (name.equals(SE_TAG) && this.isInBody)
		{
			// Severity parts inside Body are added together: values "2" then "3" store 5. If a
			// part is not a number, the previous total, or null for the first part, is stored
			// again.
			Integer attributeValue = (Integer) this.fields.get(name);
			try
			{
				// Sum all severity parts
				if (attributeValue == null)
				{
					attributeValue = Integer.valueOf(value).intValue();
				}
				else
				{
					attributeValue = attributeValue.intValue() + Integer.valueOf(value).intValue();
				}
			}
			catch (NumberFormatException nfe)
			{
				Logger.ERROR("Failed to parse severity for entry [" + this.getContentString() + "] " + nfe);
			}
			this.fields.put(name, attributeValue);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.weltetra.common.tool.xml.IClassHandler#start(java.lang.String)
	 */
	public void start(String name) throws SAXException
	{
		if (BODY_TAG.equals(name))
		{
			this.isInBody = true;
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.weltetra.common.tool.xml.IClassHandler#startDoc()
	 */
	public void startDoc() throws SAXException
	{
	}


	public boolean isMatchFilter(Filter filter)
	{
		boolean success = true;
		Map<String,String> filterFields = filter.getFiltersMap();
		// Every key must pass; the first failing check sets success to false and breaks out. Keys
		// not handled below are ignored.
		for (String key : filterFields.keySet())
		{
			if (AlarmLogFilter.FILTER_KEY_NAME_SEVIRITY.equals(key))
			{ 
				try
				{
					Integer severityValue = (Integer) this.fields.get(SE_TAG);
				    Integer filterValue =  Integer.parseInt(filterFields.get(AlarmLogFilter.FILTER_KEY_NAME_SEVIRITY));
				    	
					// Entries whose severity is at least the filter value pass: severity 3 passes
					// filter "2" and fails filter "4". A missing severity throws
					// NullPointerException on unboxing and a non-numeric filter throws
					// NumberFormatException; both are logged and leave success true, so severity
					// does not exclude the entry.
					if (severityValue < filterValue)
					{
						success = false;
						break;
					}
				}
				catch(NumberFormatException  e)
				{
					Logger.ERROR("Failed to cast Alarm Log severity",e);
				}
				catch(NullPointerException  e)
				{
					Logger.ERROR("Failed to cast Alarm Log severity",e);
				}
			}
			else if (AlarmLogFilter.FILTER_KEY_NAME_DEVICE_ADDRESS.equals(key))
			{
				String deviceAddress = (String) this.fields.get(IP_TAG);
				String deviceName = (String) this.fields.get(DN_TAG);
				String filterValue = filterFields.get(AlarmLogFilter.FILTER_KEY_NAME_DEVICE_ADDRESS);
				success = false;
				if (deviceAddress != null && deviceAddress.toLowerCase().contains(filterValue.toLowerCase()))
				{
					success = true;
				}
				else if (deviceName != null && deviceName.toLowerCase().contains(filterValue.toLowerCase()))
				{
					success = true;
				}
				if (!success)
				{
					break;
				}
			}
			else if (AlarmLogFilter.FILTER_KEY_NAME_MESSAGE.equals(key))
			{
				String message = (String) this.fields.get(MSG_TAG);
				String filterValue = filterFields.get(AlarmLogFilter.FILTER_KEY_NAME_MESSAGE);
				if (message == null)
				{
					success = false;
				}
				else if (!message.toLowerCase().contains(filterValue.toLowerCase()))
				{
					success = false;
				}
				else
				{
					// A matching message skips the break below and moves on to the next key.
					continue;
				}
				break;
			}
			else if (AlarmLogFilter.DEVICE_ID_KEY_NAME.equals(key))
			{
				String id = (String) this.fields.get(DN_ID_TAG);				
				String filterValue = filterFields.get(AlarmLogFilter.DEVICE_ID_KEY_NAME);
				// A null or empty device ID filter is skipped; otherwise the ID must equal it
				// ignoring case, and a missing ID fails.
				if (filterValue != null && !filterValue.equals("") && (id == null || !id.equalsIgnoreCase(filterValue)))
				{
					success = false;
					break;
				} 				
			}
		}

		return success;
	}

}
