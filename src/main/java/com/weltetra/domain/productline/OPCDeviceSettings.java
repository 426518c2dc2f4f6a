/*
 * Holds the OPC-UA settings of one device in a string map whose eleven keys are fixed by the
 * no-argument constructor, where a null value means the setting is unset. Values arrive in one of
 * two ways. The parser callback set fills only known keys and passes "Enabled" to the base class.
 * The update method reads quoted, "OPC"-prefixed entries from a members table and encrypts the
 * password on the way in. The typed getters parse the stored strings on demand, and toString
 * writes the map as XML with the four user-identity keys grouped under one UserIdentity element.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.opc.OPCService;
import com.weltetra.protocol.opc.SecurityModeType;
import com.weltetra.protocol.opc.UserIdentityType;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Keeps the OPC-UA connection settings of a device.
 */
public class OPCDeviceSettings extends ProtocolSettings
{

    /**
     * Insertion order is kept, so toString and every walk over the setting names follow the key
     * order set up in the constructor.
     */
    public LinkedHashMap<String, String> deviceProtocolSettings = new LinkedHashMap<>();

    /**
     * A live key-set view of the map built by the no-argument constructor; update and
     * equalsWithoutParams walk it. After the copy constructor it still views that first map, whose
     * keys are the same as the copy's.
     */
    protected Set<String> protocolSettingNamesPL;

    public OPCDeviceSettings()
    {
        super();

        deviceProtocolSettings.put("DeviceURI", null);
        deviceProtocolSettings.put("ApplicationURI", null);
        deviceProtocolSettings.put("ConnectionInactivityTimeout", null);
        deviceProtocolSettings.put("OrganizationName", null);
        deviceProtocolSettings.put("ProductURI", null);
        deviceProtocolSettings.put("SecurityModeType", null);
        deviceProtocolSettings.put("ServiceCallTimeout", null);
        deviceProtocolSettings.put("UserIdentity", null);
        deviceProtocolSettings.put("UserIdentityType", null);
        deviceProtocolSettings.put("Username", null);
        deviceProtocolSettings.put("Password", null);

        protocolSettingNamesPL = deviceProtocolSettings.keySet();
    }
    
    public OPCDeviceSettings(OPCDeviceSettings other)
    {
        // Calling this() first also sets protocolSettingNamesPL. A null argument leaves every
        // value null.
        this();
        if (other != null)
        {
            deviceProtocolSettings = new LinkedHashMap<>(other.deviceProtocolSettings);
        }
    }

    public void set(final String name, final String value) throws SAXException
    {
        try
        {
            // The key lookup is case-sensitive and writes only existing keys, so an unknown name
            // never adds a key; only "Enabled" is matched ignoring case.
            if (deviceProtocolSettings.containsKey(name))
            {
                deviceProtocolSettings.put(name, value);
            }
            else if (name.equalsIgnoreCase("Enabled"))
            {
                super.set(name, value);
            }
        }
        catch (final Exception ex)
        {
            // Failures are logged and swallowed, so the parser keeps going and the stored value
            // stays as it was.
            final String errMsg = "name=" + name + " value=" + value + ".";
            Logger.ERROR(errMsg, ex);
        }
    }

    /**
     * This overload ignores attribute tables, since none of these settings arrive that way.
     */
    public void set(final String name, final Hashtable attrs) throws SAXException
    {
        // Do nothing
    }
    
    private void userIdentityToString(XMLBuilder builder)
    {
        // The element is opened without closing so the up to three identity values become its
        // children, and the close at the end must stay paired with it. The element is written even
        // when all three values are null.
        builder.addElement("UserIdentity", false);
        
        String userIdentity = deviceProtocolSettings.get("UserIdentityType");
        if (userIdentity != null)
        {
            builder.addElement("UserIdentityType", userIdentity);
        }
        
        String userName = deviceProtocolSettings.get("Username");
        if (userName != null)
        {
            builder.addElement("Username", userName);
        }
        
        String userPassword = deviceProtocolSettings.get("Password");
        if (userPassword != null)
        {
            // the map holds the password encrypted already
            builder.addElement("Password", userPassword);
        }
        
               
        builder.close();
       
    }

    protected boolean update(final Hashtable members) throws InvalidPLSettingsException
    {

        boolean updated = false;

        if (members == null || members.isEmpty())
        {
            return false;
        }

        String value = null;

        // The property configuration file and device serial number go to the OPC service before
        // any setting is read, so this happens even when no setting changes.
        final TempFile propertyConfigurationFile = (TempFile) members.get("OPCPropertyConfigurationFile");
        final String deviceSn = (String) members.get("SN");
        OPCService.getInstance().writePropertyConfigurationToDB(deviceSn, propertyConfigurationFile);

        for (String settingName : protocolSettingNamesPL)
        {
            try
            {
                // Keys in members carry an "OPC" prefix; for example, the DeviceURI setting is
                // read from "OPCDeviceURI". A non-String value fails the cast and lands in the
                // catch below.
                value = (String) members.get("OPC" + settingName);
                // Only non-empty values count. The first and last characters are then dropped, so
                // a five-character value [abc] becomes abc, and a one-character value makes
                // substring throw.
                if (value != null && !value.equals(""))
                {
                    // strip the enclosing characters
                    value = value.substring(1, value.length() - 1);

                    if (settingName.equals("Password"))
                    {
                        // The password is stored encrypted; getPassword decrypts it, while
                        // toString writes it in its stored form.
                        value = Encrypter.encryptString(value);
                    }

                    set(settingName, value);
                    // The value goes through set, so a subclass override of set decides where it
                    // is stored.
                    updated = true;
                }
            }
            catch (final Exception ex)
            {
                final String err = "Failed to update member: " + settingName + " in class: " + getClass().getName() + ". The value is: " + value
                        + ".";
                Logger.ERROR(err + " Ex: " + ex.getMessage(), ex);
                // Any failure aborts the whole update, but values already set for earlier names
                // stay in place.
                throw new InvalidPLSettingsException(err, String.valueOf(IMessageConstants.c_MSG_PL_SITE_UPDATE_FAILURE));
            }
        }

        return updated;

    }

    protected boolean update(OPCDeviceSettings otherOPCDeviceSettings)
    {
        
        // Only non-null values are copied, so a setting left unset in the other object never
        // clears one here. The result is true for any non-null argument, even when nothing
        // changed.
        if (otherOPCDeviceSettings == null)
        {
            return false;
        }
        
        for (Map.Entry<String, String> entry : otherOPCDeviceSettings.deviceProtocolSettings.entrySet())
        {
            if(entry.getValue() != null) this.deviceProtocolSettings.put(entry.getKey(), entry.getValue());
        }
        
        return true;
    }

    public short getConnectionInactivityTimeoutInMin()
    {
        // The stored string is parsed on each call. A null, non-numeric or out-of-range value
        // throws NumberFormatException; for example, 40000 is beyond the range of a short.
        return Short.parseShort(deviceProtocolSettings.get("ConnectionInactivityTimeout"));
    }

    public int getServiceCallTimeoutInMilliSec()
    {
        return Integer.parseInt(deviceProtocolSettings.get("ServiceCallTimeout"));
    }

    public String getProductURI()
    {
        return deviceProtocolSettings.get("ProductURI");
    }

    public String getApplicationURI()
    {
        return deviceProtocolSettings.get("ApplicationURI");
    }

    public String getDeviceURI()
    {
        return deviceProtocolSettings.get("DeviceURI");
    }

    public String getOrganizationName()
    {
        return deviceProtocolSettings.get("OrganizationName");
    }

    public SecurityModeType getSecurityModeType()
    {
        // The stored string is parsed as an int code and mapped through
        // SecurityModeType.getInstance, so an unset value throws NumberFormatException.
        return SecurityModeType.getInstance(Integer.parseInt(deviceProtocolSettings.get("SecurityModeType")));
    }

    public UserIdentityType getUserIdentityType()
    {
        return UserIdentityType.getInstance(Integer.parseInt(deviceProtocolSettings.get("UserIdentityType")));
    }

    public String getUserName()
    {
        return deviceProtocolSettings.get("Username");
    }

    public String getPassword()
    {

        final String password = deviceProtocolSettings.get("Password");

        // Null and empty passwords are returned unchanged, since there is nothing to decrypt.
        if (password != null && !password.equals(""))
        {
            return Encrypter.decryptString(password);
        }
        else
        {
            return password;
        }
    }

    protected boolean equalsWithoutParams(final OPCDeviceSettings other)
    {
        final Iterator iterator = protocolSettingNamesPL.iterator();
        String myVal;
        String otherVal;

        // Every setting name is compared. A null value equals only another null, because when this
        // side is null any non-null value on the other side fails the check below.
        while (iterator.hasNext())
        {
            final Object key = (String) iterator.next();
            myVal = deviceProtocolSettings.get(key);
            otherVal = other.deviceProtocolSettings.get(key);
            if (myVal != null)
            {
                if (!myVal.equals(otherVal))
                {
                    return false;
                }
            }
            else
            {
                if (otherVal != null)
                {
                    if (!otherVal.equals(myVal))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected boolean isEmpty()
    {
        // The map counts as empty only when every value is null; an empty string is a value and
        // makes it non-empty.
        if (deviceProtocolSettings == null)
        {
            return true;
        }
        
        for (Map.Entry<String, String> entry : deviceProtocolSettings.entrySet())
        {  
            if(entry.getValue() != null) return false;
        }
        
        return true;
    }
    
    public String toString()
    {
        final XMLBuilder builder = new XMLBuilder();

        for (Map.Entry<String, String> entry : deviceProtocolSettings.entrySet())
        {  
            // The four identity keys are skipped here because userIdentityToString writes them
            // after the loop, nested under one element.
            if(entry.getValue() != null && !entry.getKey().equals("UserIdentity") && !entry.getKey().equals("UserIdentityType") && !entry.getKey().equals("Username") && !entry.getKey().equals("Password"))
            {
                builder.addElement(entry.getKey(), entry.getValue());
            }
        }
        
        userIdentityToString(builder);

        return builder.toString();
    }

}
