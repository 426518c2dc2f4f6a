package com.weltetra.domain.collection.collector.tool;

import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.logger.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Help Dealing with Device Setting objects.
 * This Class show how many devices use the same parent configuration file if the reference count is bigger then 0,
 * and remove (and delete the device configuration file) it after the reference count went down to 0.
 * 
 */
public class DeviceSettingHandler
{
	
	// the path to save the device configuration files in.
	private static String _path;
	
	// the container that contains all devices.
	Hashtable _htOfData = new Hashtable(); 
	
	   /**
	    * Add a new DataObject with it's deviceSerial as key.
	    * If an entry with the same key exists, only its reference count is increased.
	    * 
	     * @param plSetting The protocol settings
	    * @param i_deviceIP the device ip for example 192.168.7.45
	    * @param i_key This is the DeviceSerial.
	     */
	   public synchronized void add(final PLSettings plSetting, final String i_deviceIP, final String i_key)
	   {
		   // try to get the object
		  InnerData innerData = (InnerData)_htOfData.get(i_key); 
		  
		  // The first add for a key creates the entry from these settings. Later adds only raise
		  // the reference count and ignore plSetting and the IP.
		  if(innerData == null)
		  {
			  //so create a new device
			  innerData = new InnerData(plSetting, i_deviceIP , i_key);
			  _htOfData.put(i_key, innerData);
			  
		  }else // so update the device setting
		  {
			  innerData.updatePlus();
		  }
	   }
	   
	   /**
	    * Get the stored data object for the key.
	    * @param i_key The DeviceSerial.
	    * @return the data object, or null if none.
	    */
	   public InnerData getObject(final String i_key)
	   {
		   return (InnerData)_htOfData.get(i_key);
	   }
	   
	   /**
	    * Return the saved path. 
	    * @return the path to save the configuration files.
	    */
	   protected static String getPath()
	   {
		   return _path;
	   }
	   
	   /**
	    * When a devices says it is stopping to collect he submits his key to this method in order
	    * to bite his back from decreasing the reference counter.
	    * 
	    * @param i_key The key that a device was assigned with.
	    */
	   public synchronized void remove(final String i_key)
	   {
		   final InnerData innerData = (InnerData)_htOfData.get(i_key);		   
		   if(innerData != null)
		   {
			   innerData.updateMinus();
			   // The entry is dropped and cleaned up only when the last reference goes. Removing
			   // an unknown key does nothing.
			   if(innerData.isLast()) // otherwise just decrease the reference counter.
			   {
				   _htOfData.remove(i_key);
				   innerData.remove(); // cleaning up.				   
			   }
		   }
	   }
	   
	   
	   /**
	    * Set the path to save the configuration files.
	    * @param path the path to save the configuration files.
	    */
	   public static void setPath(final String path)
	   {
		   // Static, so every handler shares the same path.
		   _path = path;
	   }
	   
	   
	   /**
	    * Update the device new configuration file. 
	    * Well the new configuration file will replace the old one.
	    * @param plSetting The new activated information of the device.
	    * @param i_deviceIP The device ip.
	    * @param i_key The DeviceProfile serial number.
	    */
	  public synchronized void update(final PLSettings plSetting , final String i_deviceIP,final String i_key)
	  {
		 // try to get the object
		  InnerData innerData = (InnerData)_htOfData.get(i_key); 
		  // This does not change the reference count and takes the same lock that add and remove
		  // take. An unknown key is ignored, and a null IP keeps the stored IP.
		  if(innerData != null)
		  {
			  //so update the current configuration files
			  Logger.LOG("Update device setting for key " + i_key + " .device IP: " + i_deviceIP);
			  innerData.saveToFile(plSetting,i_key);
			  if(i_deviceIP != null)
			  {
				  innerData.setDeviceIP(i_deviceIP);
			  }
		  }
	  }
	  
	/**
	 * Writes one DvcHandlerData element with five child elements per device. Keys are cast to
	 * String, so every key must be a String.
	 */
	public synchronized void show(final XMLBuilder builder)
	{
		final Enumeration enume = this._htOfData.keys();
		builder.addElement("DvcHandlerData", false);
		while(enume.hasMoreElements())
		{
			final Object key = enume.nextElement();
			final InnerData inner = (InnerData)this._htOfData.get(key);
			
			builder.addElement("DeviceSerial", (String)key);
			builder.addElement("File", inner.getFileName());
			builder.addElement("ReferenceCount", String.valueOf(inner.getReferenceCount()));
			builder.addElement("IP", inner.getDeviceIP());			
			builder.addElement("LastUpdateTime", String.valueOf(inner.getUpdateTime()));
			
		}
		builder.close();		
	}
}
