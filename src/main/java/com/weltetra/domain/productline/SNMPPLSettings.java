package com.weltetra.domain.productline;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Class for storing SNMP protocol settings for Product Line.
 * Holds: SNMPVersion, SetCommunityName, GetCommunityName, AgentPort,
 *         TimeoutParams
 */
public class SNMPPLSettings extends SNMPDeviceSettings
{

    private String version = null;
    private TimeoutParams timeouts = null;

    public SNMPPLSettings()
    {
    }

    public boolean end(String i_name)
    {
        boolean bRes = true;
        // Closing Timeouts reports whether the parsed timeouts are valid. start("Timeouts") must
        // have run first, because timeouts is null until then.
        if(i_name.equalsIgnoreCase("Timeouts"))
            bRes = timeouts.isValid();
        return bRes;
    }

    public TimeoutParams get_timeouts()
    {
        return timeouts;
    }

    /**
     * Parses one xml element (without children!) based on it's name and value.
     * @param  i_name  Name  of the xml element that should be parsed
     * @param  i_value Value of the element that should be parsed
     */
    public void set(String i_name, String i_value) throws SAXException
    {
        // The three timeout elements write into the object created by start("Timeouts"), so they
        // must appear inside that element.
        if(i_name.equalsIgnoreCase("SNMPVersion"))
	  set_version(i_value);
	else if(i_name.equalsIgnoreCase("SingleCommandTimeout"))
	  timeouts.set_SingleCommandTimeout(i_value);
        else if(i_name.equalsIgnoreCase("ConnectionRetries"))
	  timeouts.set_ConnectionRetries(i_value);
		else if(i_name.equalsIgnoreCase("RetryDelay"))
	  timeouts.set_RetryDelay(i_value);
	else
			super.set(i_name,i_value);
    }
	
    private void set_version(String new_version)
    {
        if(new_version == null)
            new_version = "";

        if(version != null)
            version += new_version;
        else // new_version != null
            version = new_version;
    }

    public void start(String i_name)
    {
	 if(i_name.equalsIgnoreCase("Timeouts"))
	       timeouts = new TimeoutParams();
    }

    /**
     * Generates and returns xml representation of this object.
     */
    public String toString()
    {
        // Timeouts is opened but not closed so the timeout children nest inside it, and close()
        // ends it. Timeouts is written only when timeouts exist.
        final boolean DONT_CLOSE_ELEMENT = false;
        XMLBuilder builder = new XMLBuilder();
        builder.addElement("Enabled", (enabled ? "1" : "0"));
        builder.addNode(super.toString());
        builder.addElement("SNMPVersion", version);
        if(timeouts != null)
        {
        builder.addElement("Timeouts", DONT_CLOSE_ELEMENT);
        builder.addNode(timeouts.toString());
        builder.close();
        }

        return builder.toString();
    }
	
    public Hashtable<String, String> toHashTable()
    {
        Hashtable<String, String> ht = new Hashtable<String, String>(20);

        // Hashtable rejects null values, so both community names must be set and get_timeouts()
        // must be non-null. An unset port or version goes through String.valueOf and is stored as
        // "null".
        ht.put("SetCommunityName", this.get_setCommunityName());
        ht.put("GetCommunityName", this.get_getCommunityName());

        ht.put("AgentPort", String.valueOf(this.get_port()));
        ht.put("SNMPVersion", String.valueOf(this.get_version()));
        ht.put("ConnectionRetries", String.valueOf(this.get_timeouts().get_ConnectionRetries()));
        ht.put("RetryDelay", String.valueOf(this.get_timeouts().get_RetryDelay()));
        ht.put("SingleCommandTimeout", String.valueOf(this.get_timeouts().get_SingleCommandTimeout()));

        return ht;
    }

    public String get_version()
    {
        return version;
    }
	
	public int getConnectionsRetry()
	{
		// -1 marks that no Timeouts element was parsed.
		if(timeouts == null)
			return -1;
		else
			return timeouts.get_ConnectionRetries();	
	}
	
	
	public int getRetryDelay()
	{
		if(timeouts == null)
			return -1;
		else
			return timeouts.get_RetryDelay();	
	}
	
	public int getSingleCommandTimeout()
	{
		if(timeouts == null)
			return -1;
		else
			return timeouts.get_SingleCommandTimeout();	
	}
	
    protected boolean equalsWithoutParams(SNMPPLSettings spls)
    {
        if(super.equalsWithoutParams(spls) &&
           ((timeouts == null && spls.timeouts == null)||
            (timeouts != null && timeouts.equals(spls.timeouts))) &&
           ((version == null && spls.version == null)||
            (version != null && version.equals(spls.version))))
            return true;
        else
            return false;
    }
}
