/*
 * Base for a product line's protocol settings, filled by a parser through the start, set and end
 * callbacks and read through getters. Subclass fields are handled by reflection: isEmpty checks
 * their String values, mergeDefs fills blanks from another instance and update copies values over
 * from one. Login and logout scripts and types sit here and decide equality together.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.tool.CharsetUtils;
import com.weltetra.logger.Logger;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Abstract class for protocol settings
 * 
 */
public abstract class ProtocolSettings
{
	protected static final short c_STAT_INIT = 0;

	protected static final short c_STAT_LOGIN = 1;

	protected static final short c_STAT_LOGOUT = 2;
	
	protected static final String c_DISABLED = "0";
	
	protected static final String c_ENABLED = "1";

	// Attributes
	protected boolean 		enabled = true;
	
	protected LoginScript	loginScr = null;
	
	protected LoginScript	logoutScr = null;
	
	protected int			loginType = 1;
	
	protected int			logoutType = 1;
	
	protected String		charset = "";

	protected void start(String i_name)
	{
	}

	/**
	 * The "Charset" key is case-sensitive and stored as given, bypassing the local-charset mapping
	 * of setCharset; "Enabled" matches in any case.
	 */
	protected void set(String i_name, String i_value) throws SAXException
	{
		if (i_name.equals("Charset"))
		{
			charset = i_value;
		}
		else if (i_name.equalsIgnoreCase("Enabled"))
		{
			setEnabled(i_value);
		}
	}

	protected boolean end(String i_name)
	{
		return true;
	}
	
	protected abstract boolean update(Hashtable params) throws InvalidPLSettingsException;
	
	@Override
	public abstract String toString();
	
	
	public boolean isEnabled()
	{
		return enabled;
	}
    
	/**
	 * Anything other than "0" enables, for example "1" or "yes"; null leaves the current value.
	 */
	public void setEnabled(String sEnabled)
	{
        if (sEnabled != null)
        	enabled = !(sEnabled.equals(c_DISABLED));			
	}

    protected void setCharset(String newCharset)
    {
        // A charset reported as local is replaced by the name of the JVM default charset.
        if(CharsetUtils.isCharsetLocal(newCharset))
        {
            charset = Charset.defaultCharset().name();
        }
        else
        {
            charset = newCharset;
        }
    }
	
	/**
	 * Looks only at fields declared by the runtime subclass, not at the fields here, and only at
	 * String values; the first non-blank string makes it non-empty. Example: a subclass whose only
	 * String fields hold "" and "  " is empty.
	 */
	protected boolean isEmpty()
	{
		Class<?> cl = this.getClass();
		boolean bEmpty = true;
		try
		{
			Field[] fields = cl.getDeclaredFields();
			int len = fields.length;
			Object obj = null;
			for (int i = 0; i < len; i++)
			{
				fields[i].setAccessible(true);
				obj = fields[i].get(this);
				if (obj instanceof String)
				{
					if ((obj != null) && !((String) obj).trim().equals(""))
					{
						bEmpty = false;
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.WARNING("Checking if protocol setting is empty failed" + ex.getMessage(), ex);
		}
		return bEmpty;
	}
	
	/**
	 * Fills every null or blank field of this object from the other object, reading the fields of
	 * the other's class and of its direct superclass only. Primitive fields read as non-null
	 * boxes, so they are never replaced. This object must have the other's fields, or the
	 * reflective access throws and becomes InvalidPLSettingsException.
	 */
	protected boolean
	mergeDefs(ProtocolSettings i_other) throws InvalidPLSettingsException
	{
		if(i_other == null)
		{
			return false;
		}
		Class<?> cl = i_other.getClass();
		Field[] fields = null;
		Object obj = null;
		Object objOther = null;
		int len = 0, i = 0;
		boolean bUpdate = false;
		try
		{
			fields = cl.getDeclaredFields();
			len = fields.length;
			for (i = 0; i < len; i++)
			{
				fields[i].setAccessible(true);
				obj = fields[i].get(this);
				if ( (obj == null) || ((obj instanceof String) && ((String) obj).trim()
						.equals("")) )	
				{
					objOther = fields[i].get(i_other);
					if (objOther != null)
					{
						fields[i].set(this, objOther);
						bUpdate = true;
					}
				}
			}
			Class<?> supCl = cl.getSuperclass();
			if (!supCl.equals(Object.class))
			{
				fields = supCl.getDeclaredFields();
				len = fields.length;
				for (i = 0; i < len; i++)
				{
					fields[i].setAccessible(true);
					obj = fields[i].get(this);
					if ( (obj == null) || ((obj instanceof String) && ((String) obj).trim()
							.equals("")) )	
					{
						objOther = fields[i].get(i_other);
						if (objOther != null)
						{
							fields[i].set(this, objOther);
							bUpdate = true;
						}						
					}
				}
			}
		}
		catch (Exception ex)
		{
			String err = "Failed to update member: " + fields[i].getName() + " in class: " + cl.getName() + ". The value is: " + obj + ".";
			Logger.ERROR(err + " Ex: " + ex.getMessage(), ex);
			throw new InvalidPLSettingsException(err);
		}
		return bUpdate;
	}

	/**
	 * Charset is copied first and does not count as an update. Then each non-null String field and
	 * each nonzero short field declared by the other's class is copied; int, boolean and
	 * superclass fields are left alone.
	 */
	protected boolean update(ProtocolSettings i_other) throws InvalidPLSettingsException
	{
		if(i_other == null)
		{
			return false;
		}
		charset = i_other.getCharset();
		Class<?> cl = i_other.getClass();
		Field[] fields = null;
		Object obj = null;
		int len = 0, i = 0;
		boolean bUpdate = false;
		try
		{
			fields = cl.getDeclaredFields();
			len = fields.length;
			for (i = 0; i < len; i++)
			{
				fields[i].setAccessible(true);
				obj = fields[i].get(i_other);
				if ( (obj != null) && (obj instanceof String) )
				{
					fields[i].set(this, obj);
					bUpdate = true;
				}
				else if( fields[i].getType().equals(short.class) && (fields[i].getShort(i_other) != 0) )
				{
					fields[i].setShort(this, fields[i].getShort(i_other));
					bUpdate = true;
				}
			}
		}
		catch (Exception ex)
		{
			// The loop index still points at the field that failed, so the message names it.
			String err = "Failed to update member: " + fields[i].getName() + " in class: " + cl.getName() + ". The value is: " + obj + ".";
			Logger.ERROR(err + " Ex: " + ex.getMessage(), ex);
			throw new InvalidPLSettingsException(err);
		}
		return bUpdate;
	}
	
	public LoginScript get_loginScr()
	{
		return loginScr;
	}
	
	public LoginScript get_logoutScr()
	{
		return logoutScr;
	}
	
	/**
	 * Below 6 keys the capacity is 7; otherwise 1.5 times the count, truncated, so 7 keys give 10
	 * and 10 give 15.
	 */
	protected int mapHashCapacity(int keysNum)
	{
		return (keysNum < 6) ? 7 : (int)(keysNum * 1.5);
	}
	
	public int getLoginType()
	{
		return loginType;
	}	
	
	/**
	 * A value that does not parse is logged and the previous type is kept, 1 by default.
	 */
	protected void setLoginType(String type)
	{
		try
		{
			int res = Integer.parseInt(type);
			loginType = res;
		}
		catch(Exception ex)
		{
			Logger.ERROR("Login type = " + type, ex);
		}
	}		
	
	public int getLogoutType()
	{
		return logoutType;
	}	
	
	public String getCharset()
	{
		return charset;
	}

    protected void setLogoutType(String type)
	{
		try
		{
			logoutType = Integer.parseInt(type);
		}
		catch(Exception ex)
		{
			Logger.ERROR("Logout type = " + type, ex);
		}
	}
	
	/**
	 * The base returns null; subclasses provide the actual map.
	 */
	public Map<String, String> toHashTable() 
	{
		return null;
	}
	
	/**
	 * Overload, not an override of Object.equals, so collections do not use it. Compares only the
	 * login and logout types and scripts; enabled and charset are ignored, and two null scripts
	 * count as equal.
	 */
	public boolean equals(ProtocolSettings other){
		
		if(other == null) return false;
		
		if (this.loginType != other.loginType) return false;
		
		if(this.logoutType != other.logoutType) return false;
		
		boolean loginScrEq = false;
		boolean logoutScrEq = false;
		if(loginScr == null){
            loginScrEq = (other.loginScr == null);
		}else{
			loginScrEq = loginScr.equals(other.loginScr);
		}
		
		if(logoutScr == null){
			logoutScrEq = (other.logoutScr == null);	
		}else if (logoutScr != null){
			logoutScrEq = logoutScr.equals(other.logoutScr);
		}
		return (loginScrEq && logoutScrEq);
	}
	
}
