/*
 * Extends the device settings with product-line values: connection retry timings, a separate
 * settings map, and login and logout types with their scripts. A parser fills it through
 * callbacks. start opens an element, the two set overloads take its attributes and values, and end
 * closes it, while the private state field remembers which script is being read. A script arrives
 * as start of LogInScript or LogOutScript, then set with the Scr attributes to create it, then set
 * of V values into it, then end. toString writes everything back as XML, and toHashTable flattens
 * it into one map.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Keeps product line common settings for the OPC-UA protocol.
 * 
 */
public class OPCPLSettings extends OPCDeviceSettings
{

    /**
     * The constructor leaves this map empty, and set stores values only for keys already in it, so
     * entries must be put in before parsing for their values to be kept.
     */
    protected HashMap<String, String> plProtocolSettings; 
    
    // Utility members
    /**
     * Keeps the timeout parameters.
     */
    TimeoutParams timeoutParams = new TimeoutParams();

    // 1 while parsing the login script, 2 while parsing the logout script
    private short state = 0;

    public OPCPLSettings()
    {
        super();
        plProtocolSettings = new HashMap<String, String>();
    }

    public void start(final String name)
    {
        // A Timeouts element starts from fresh timeout values. It is also passed to the base class
        // start below, since the following chain catches only the script names.
        if (name.equalsIgnoreCase("Timeouts"))
        {
            timeoutParams = new TimeoutParams();
        }

        if (name.equalsIgnoreCase(LoginScript.c_LOGIN_SCR))
        {
            // State 1 routes later Scr and V callbacks to the login script, and state 2 routes
            // them to the logout script.
            state = 1;
        }
        else if (name.equalsIgnoreCase(LoginScript.c_LOGOUT_SCR))
        {
            state = 2;
        }
        else
        {
            super.start(name);
        }
    }

    public boolean end(final String name)
    {
        boolean bRes = true;

        if (name.equalsIgnoreCase("Timeouts"))
        {
            // The single command timeout is set to "1" before the check; this branch is the only
            // one that can make end return false.
            timeoutParams.set_SingleCommandTimeout("1");
            bRes = timeoutParams.isValid();
        }
        else if (name.equalsIgnoreCase(LoginScript.c_LOGIN_SCR) && this.loginScr.isEmpty())
        {
            // An empty login script is dropped, so toString writes no script element for it.
            this.loginScr = null;
        }
        else if (name.equalsIgnoreCase(LoginScript.c_LOGOUT_SCR) && this.logoutScr.isEmpty())
        {
            this.logoutScr = null;
        }
        else if (name.equalsIgnoreCase("OPCInformation"))
        {
            // At the end of OPCInformation, a type of 1 discards the matching script, whatever was
            // parsed for it.
            if (loginType == 1)
            {
                this.loginScr = null;
            }
            if (logoutType == 1)
            {
                this.logoutScr = null;
            }

        }

        return bRes;
    }

    public void set(final String name, final String value) throws SAXException
    {
        try
        {
            // Names are checked in this order, so timeout names, LogInType and LogOutType never
            // reach the device settings; anything unmatched falls through to the base set.
            if (name.equalsIgnoreCase("ConnectionRetries"))
            {
                timeoutParams.set_ConnectionRetries(value);
            }
            else if (name.equalsIgnoreCase("RetryDelay"))
            {
                timeoutParams.set_RetryDelay(value);
            }
            else if (plProtocolSettings.containsKey(name))
            {
                plProtocolSettings.put(name, value);
            }
            else if (name.equalsIgnoreCase("LogInType"))
            {
                setLoginType(value);
            }
            else if (name.equalsIgnoreCase("LogOutType"))
            {
                setLogoutType(value);
            }
            else if (name.equalsIgnoreCase(LoginScript.c_VALUE))
            {
                // Any state other than 1, including 0 before any script element, sends the value
                // to the logout script.
                if (this.state == 1)
                {
                    this.loginScr.set(name, value);
                }
                else
                {
                    this.logoutScr.set(name, value);
                }
            }
            else
            {
                super.set(name, value);
            }
        }
        catch (final Exception ex)
        {
            final String errMsg = "name=" + name + " value=" + value + ".";
            // Errors are logged and not rethrown, so a bad value leaves the field unchanged and
            // parsing continues.
            Logger.ERROR(errMsg, ex);
        }
    }

    public void set(final String name, final Hashtable attrs) throws SAXException
    {
        // Only the Scr element's attribute table is used. It creates a new script, replacing any
        // script already held for the same side.
        if (name.equalsIgnoreCase(LoginScript.c_SCRIPT))
        {
            if (this.state == 1)
            {
                this.loginScr = new LoginScript(attrs, true);
            }
            else
            {
                this.logoutScr = new LoginScript(attrs, false);
            }
        }
    }

    /**
     * Checks whether the other profile members are equal to those of this one without considering the parameters
     * 
     * @param other the other member to compare against
     * 
     * @return true if all the members are the same
     */
    public boolean equalsWithoutParams(final OPCPLSettings other)
    {
        final Set<String> plProtocolSettingNames = plProtocolSettings.keySet();
        String myVal;
        String otherVal;
        // Only the keys of this object's map are compared, so a key present only in the other map
        // is not checked; null matches only null.
        for(String key : plProtocolSettingNames){  
            myVal = plProtocolSettings.get(key);
            otherVal = other.plProtocolSettings.get(key);
            if( myVal != null ) {
                if( ! myVal.equals(otherVal) ) {
                    return false;
                }
            }else{
                if( otherVal != null ) {
                    if( ! otherVal.equals( myVal ) ) {
                        return false;
                    }
                }
            }
        }  
         
        // The device-level settings must match as well.
        if (super.equalsWithoutParams(other) == false)
        {
            return false;
        }
        
        return true;

    }

    /**
     * Getter for the maximum number of retries in case of connection failure
     * 
     * @return the number of retries
     */
    public int getConnectionsRetry()
    {
        // Each timeout getter returns -1 while no timeout values exist.
        if (timeoutParams == null)
        {
            return -1;
        }
        return timeoutParams.get_ConnectionRetries();
    }

    /**
     * Getter for delay between connection retries
     * 
     * @return the delay
     */
    public int getRetryDelay()
    {
        if (timeoutParams == null)
        {
            return -1;
        }
        return timeoutParams.get_RetryDelay();
    }

    /**
     * Getter for the timeout for a single command
     * 
     * @return the timeout
     */
    public int getSingleCommandTimeout()
    {
        if (timeoutParams == null)
        {
            return -1;
        }
        return timeoutParams.get_SingleCommandTimeout();
    }

    public Map<String, String> toHashTable()
    {
        Map<String, String> mergedSettings = new HashMap<>();
        mergedSettings.putAll(plProtocolSettings);
        // Device values are put after product-line ones, so on a shared key the device value wins.
        // Unset settings appear with null values.
        mergedSettings.putAll(deviceProtocolSettings);
        
        // The types are added as decimal strings, so a login type of 1 becomes "1".
        mergedSettings.put("LogInType", String.valueOf(getLoginType()));
        mergedSettings.put("LogOutType", String.valueOf(getLogoutType()));

        return mergedSettings;

    }

    /**
     * Produces a String representation of the instance of the class in XML format.
     */
    public String toString()
    {
        final XMLBuilder builder = new XMLBuilder();

        // Enabled is written as 1 or 0.
        builder.addElement("Enabled", enabled ? "1" : "0");

        // HashMap order is unspecified, so these elements may come out in any order; null values
        // are skipped.
        for (Map.Entry<String, String> entry : plProtocolSettings.entrySet())
        {
            if(entry.getValue() != null)
            {
                builder.addElement(entry.getKey(), entry.getValue());
            }
         }
        
        // The device XML is inserted as a ready-made node after the product-line settings.
        builder.addNode(super.toString());

        // Each type element is always written, but its script only when one is still held after
        // end.
        builder.addElement("LogInType", String.valueOf(loginType));
        if (loginScr != null)
        {
            loginScr.addToXMLBuilder(builder);
        }

        builder.addElement("LogOutType", String.valueOf(logoutType));
        if (logoutScr != null)
        {
            logoutScr.addToXMLBuilder(builder);
        }

        return builder.toString();
    }

}
