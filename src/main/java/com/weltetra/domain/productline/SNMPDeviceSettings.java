package com.weltetra.domain.productline;

import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 *  Class for storing SNMP protocol settings for specific device in Product Line.
 *  Holds: Charset, GetCommunityName, SetCommunityName, AgentPort
 */
public class SNMPDeviceSettings extends ProtocolSettings
{

    private String setCommunityName = null;
    private String getCommunityName = null;
    private String port = null;

    /**
     *  Constructs new SNMPDeviceSettings with default values.
     */
    public SNMPDeviceSettings()
    {
    }

    /**
     *  Cloning  constructor.
     */
    public SNMPDeviceSettings(SNMPDeviceSettings other)
    {
        // A null source leaves every field null.
        if(other != null)
        {
            setCommunityName = other.setCommunityName;
            getCommunityName = other.getCommunityName;
            port = other.port;
            setCharset(other.getCharset());
        }
    }
    
    /**
     *  Parses one xml element (without children!) based on it's name and value.
     *  @param  i_name  Name  of the xml element that should be parsed
     *  @param  i_value Value of the element that should be parsed
     */
    public void set(String i_name, String i_value) throws SAXException
    {
        try
        {
	    // Element names match case-insensitively, and any other name goes to the base class. Any
	    // failure, including a non-integer AgentPort, is logged and rethrown as SAXException.
	    if(i_name.equalsIgnoreCase("GetCommunityName"))
	      set_getCommunityName(i_value);
	    else if(i_name.equalsIgnoreCase("SetCommunityName"))
		set_setCommunityName(i_value);
	    else if(i_name.equalsIgnoreCase("AgentPort"))
		set_port(i_value);
	    else  
		super.set(i_name,i_value);
	}
	catch(Exception ex)
	{
	   String errMsg = "name=" + i_name + " value=" + i_value + ".";
	   Logger.ERROR(errMsg, ex);
	   
	   throw new SAXException(errMsg, ex);
	}	 
    }
	
    private void set_getCommunityName(String new_getCommunityName)
    {
	if(new_getCommunityName == null)
	  new_getCommunityName = "";
	
	// Repeated calls concatenate, so calls with "pub" and then "lic" leave "public". A null
	// argument counts as empty, so after the first call this field is never null.
	if(getCommunityName != null)
	    getCommunityName += new_getCommunityName;
	else // new_getCommunityName != null
	    getCommunityName = new_getCommunityName;
    }

    private void set_port(String new_port) throws NumberFormatException
    {
        // Null or blank stores "0". A negative number leaves the old port. Text that is not an
        // integer throws NumberFormatException, and the text is not trimmed before parsing.
        if(new_port == null || new_port.trim().equals(""))
	     port = "0";
	else
	{
          int num = Integer.parseInt(new_port);
          if(num >= 0)
            port = new_port;
	}
    }
	
    private void set_setCommunityName(String new_setCommunityName)
    {
	if(new_setCommunityName == null)
	    new_setCommunityName = "";
	
	if(setCommunityName != null)
	    setCommunityName += new_setCommunityName;
	else // new_setCommunityName != null
	    setCommunityName = new_setCommunityName;
    }
	
	/**
	 *  Generates and returns xml representation of this object.
	 */
    public String toString()
    {
        XMLBuilder builder = new XMLBuilder();
        
        builder.addElement("Charset", charset);
        
        if(setCommunityName != null)
            builder.addElement("SetCommunityName", setCommunityName);
        
        if(getCommunityName != null)
            builder.addElement("GetCommunityName", getCommunityName);
            
        if(port != null)
            builder.addElement("AgentPort", port);
        
        return builder.toString();
    }
    
    /**
     *  Updates the properties of the item on which it is used with the
     *  values contained in the members hashtable. Used when some param
     *  is edited.
     *
     *  @param  members  Hashtable with name-value pairs used for
     *                   updating the item properties.
     *  @return false if members is null or empty, true otherwise.
     */
    protected boolean update(Hashtable members) throws InvalidPLSettingsException
    {
        boolean bUpdate = false;
        Object obj = null;
        String str = null;
        String elName = null;
	
        if(members == null) return false;

        if(members.isEmpty())
            return false;

        try
        {
	    // The keys here differ from the XML element names: SNMPCharset, and AgentSNMPPort further
	    // down.
	    if(members.get("SNMPCharset") != null)
	        setCharset((String)members.get("SNMPCharset"));

	    elName = "GetCommunityName";
	    if((obj = members.get(elName)) != null && !obj.equals(""))
	    {
                    str = obj.toString();
	            // Drops the first and last character, so "\"public\"" becomes public, and the
	            // result replaces any name already held. A value shorter than two characters
	            // throws and is reported as InvalidPLSettingsException.
	            str = str.substring(1, str.length()-1); // Community name always within quotes
	            getCommunityName = null;
	            set_getCommunityName(str);
                    bUpdate = true;
	    }

           	    elName = "SetCommunityName";
            if((obj = members.get(elName)) != null && !obj.equals(""))
            {
                    str = obj.toString();
	            str = str.substring(1, str.length()-1); // Community name always within quotes
	            setCommunityName = null;
	            set_setCommunityName(str);
                    bUpdate = true;
            }

            elName = "AgentSNMPPort";
            if((obj = members.get(elName)) != null  && !obj.equals(""))
            {
                    set_port(obj.toString());
                    bUpdate = true;
            }
        }
        catch(Exception ex)
        {
            String err = "Failed to update member: " + elName + " in class: " + getClass().getName() +
                            ". The value is: " + obj + ".";

            Logger.ERROR(err + " Ex: " + ex.getMessage());

            throw new InvalidPLSettingsException(err);
        }

        // True for any non-empty table, whether or not a known key was present.
        return true;
    }
	
   public	String	get_getCommunityName()
	{
		return getCommunityName;
	}

	public	String	get_port()
	{
		return port;
	}

	public	String	get_setCommunityName()
	{
		return setCommunityName;
	}
	
	/**
	 * The SNMP device settings are always reported as defined.
	 * @return always false
	 */
	protected boolean isEmpty()
	{
	  return false;
	}
	
    
    protected boolean equalsWithoutParams(SNMPDeviceSettings sds)
    {
        // Compares only the community names and port. Charset is not part of the comparison.
        return (getCommunityName == null ? sds.getCommunityName == null :
                getCommunityName.equals(sds.getCommunityName)) &&
               (setCommunityName == null ? sds.setCommunityName == null :
                setCommunityName.equals(sds.setCommunityName)) &&
               (port == null ? sds.port == null :
                port.equals(sds.port));
    }
}
