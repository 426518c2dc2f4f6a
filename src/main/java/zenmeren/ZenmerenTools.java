package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.common.validation.ValidationUtils;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.productline.AdvancedDeviceSettings;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

/**
 * A collection of static tool methods for the zenmeren
 * 
 */
public class ZenmerenTools
{

	/**
	 * A utility function to construct the index URL link
	 * 
	 * @param tableOfParams
	 *            - A Hashtable<String,String> of the parameters of the index
	 *            URL
	 * @return A string representing the valid URL
	 */
	public static String buildIndexUrl(Hashtable tableOfParams)
	{
		StringBuilder builder = new StringBuilder();

		String url = (String) tableOfParams.remove("src"); 
		builder.append(url);
		if (url.contains("?"))
		{
			builder.append("&amp;"); // the url already has a query part
		} else
		{
			builder.append('?');
		}

		for (Object key : tableOfParams.keySet()) // for each pair of key&value
													// create a key=value
		{
			Object value = tableOfParams.get(key); 
			builder.append(key).append('=').append(value).append("&amp;");
		}

		return builder.toString();
	}

	/**
	 * decodeString
	 * 
	 * @param cookie
	 *            the encoded string
	 * @return decodedCookie
	 */
	public static String decodeString(String cookie)
	{

		String str = "";
		int current_int;
		int j=0;
		if (cookie==null)
		{
			return null;
		}
		char[] array = cookie.toCharArray();

		try
		{
			for (int i = 0; i < cookie.length() / 3; i++)
			{

				current_int = (array[j] - 48) * 100 + (array[j + 1] - 48) * 10 + (array[j + 2] - 48);
				current_int = current_int - i;
				j = j + 3;
				str = str.concat(String.valueOf((char) current_int));
			}
		}
		catch(Exception e)
		{
			Logger.ERROR("Could not decode string,cookie=" + cookie, e);
		}
		
		return str;
	}

	/**
	 * encodeString
	 * 
	 * @param str
	 *            the string to encode
	 * @return encoded cookie
	 */
	public static String encodeString(String str)
	{
		char[] array = str.toCharArray();
		String cookie = "";
		int in;

		for (int i = 0; i < str.length(); i++)
		{
			in = (int) array[i];
			in += i;
			array[i] = (char) in;

			if (in < 10)
			{
				cookie = cookie.concat("00" + String.valueOf(in));
			} else if (in < 100)
			{
				cookie = cookie.concat("0" + String.valueOf(in));
			} else
				cookie = cookie.concat(String.valueOf(in));
		}
		return cookie;
	}

	/**
	 * makeID - create an ID from the current time in milliseconds
	 * 
	 * @return String (ID)
	 */
	public static String makeID()
	{
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * function to parse a patch string with the file seperator of the user
	 * operative system
	 * 
	 * @param i_path -
	 *            path name with slashes
	 * @return formated path name with the appropriate slashes
	 */
	public static String updateFileSeperator(String i_path)
	{
		i_path = i_path.replace('/', File.separatorChar);
		i_path = i_path.replace('\\', File.separatorChar);
		return i_path;
	}

	/**
	 * Reads from local file and return byte array.
	 * 
	 * @throws IllegalArgumentException
	 *             In case of a violation of the input
	 */

	public static byte[] readFromFileToByteArray(String fullPath)
	{
		//check for traversal 
		if(ValidationUtils.isPathTraversal(fullPath))
		{
			throw new IllegalArgumentException("path contains traversal");
		}
		
		return HandleFiles.getHTTPLocalByteFile(fullPath);
	}
	
	/**
	 * Returns an XML with the following schema
	 * 
	 * 	 * <VseApiResult>
				<StatusCode>0</StatusCode>
				<StatusMessage>SUCCESS</StatusMessage>
				<Data>
					<DeviceList>
						<Device>
							<ID>14</ID>
							<Name>lv2</Name>
							<IP>203.0.113.14</IP>
							<Creator>site manager</Creator>
						</Device>
					</DeviceList>
				</Data>
			</VseApiResult>
	 * 
	 * @param statusCode -
	 *            The status code of the request
	 * 
	 * @param statusMessageXml -  The status message if any
	 * @param resultXml - The result of the API in XML format
	 * @return the response XML
	 */
	public static SmartString createExternalXML(Integer statusCode, String statusMessageXml, String resultXml)
	{
		XMLBuilder xmlResponse = new XMLBuilder(true);
		xmlResponse.createDoc("VseApiResult", null);

		xmlResponse.addElement("StatusCode", statusCode.toString());
		xmlResponse.addElement("StatusMessage", false);
		xmlResponse.addNode(statusMessageXml);
		xmlResponse.close();
		xmlResponse.addElement("Data", false);
		xmlResponse.addNode(resultXml);
		xmlResponse.close();
		xmlResponse.closeDoc();
		
		return xmlResponse.toSmartString();
	}//eof method createExternalXML
	
	/**
	 * Builds an XML ( as a string ) representing the given devices
	 * 
	 * @param isSNtrunked 
	 * 				- whether to use the serial-number-trunked device XML
	 * 
	 * @return The XML representing the given devices
	 * @throws SiteException in case the device list is null.
	 */
	static String devicesToXml(List<Device> devices, boolean isSNtrunked) throws SiteException
	{
		if (devices == null)
			throw new SiteException(false, "No devices", IMessageConstants.c_MSG_DEVICE_LIST, new Object[1]);
		// Fill the xml with device list

		XMLBuilder builder = new XMLBuilder();
		builder.createDoc("DeviceList", null);
		for (Device device : devices)
		{
			String deviceXml;
			if(isSNtrunked)
			{
				deviceXml = device.toXmlSNTrunked();
			}
			else
			{
				deviceXml = device.toXml();
			}
			builder.addNode(deviceXml);
			// new line after each device
			builder.addNewLine();
		} // eof for each device
		builder.closeDoc();
		return builder.toString();
	} // eof method devicesToXml

	/**
	 * Returns the device data xml.
	 * This method creates an XML record for itself. The product line info
	 * (without protocols) and the device record are enclosed within
	 * "DeviceSettings" tags.
	 *   
	 * @param dev a device 
	 * @returns XML formatted with device info
	 * @throws SiteException if the device is null
	 */
	public static String getDevicePropertiesXml(Device dev) throws SiteException {

		if (dev != null) {
			XMLBuilder xb = new XMLBuilder();
			Device newDev = new Device(dev);
			newDev.get_advancedSets();
			ProductLinesDB pldb = ProductLinesDBFactory.createProductLinesDB();
			PLSettings pls = pldb.getPLSettings(newDev.getPLEntity());

			xb.createDoc("DeviceSettings", null);
			 String plInfo= pls.toStringNoProtocols();
	         xb.addNode(plInfo);
		
	         String strDev = dev.toXml();
		     xb.addNode(strDev);
         
		    xb.closeDoc();
		    return xb.toString(); 

		}
		else{
			//Invalid device
			Logger.ERROR(IMessageConstants.c_MSG_PROP_INVALID_DEVICE, new Object[0]);
			throw new SiteException(false, "", IMessageConstants.c_MSG_PROP_INVALID_DEVICE, new Object[0]);
		}
		
	}
	
	/**
	 * Returns the protocol settings data xml for device.
	 * The PL protocol settings are merged with the device specific settings.
	 * If the device has specific settings, a NonDefaultsList element is added
	 * with their XML structure.
	 * @param dev a device 
	 * @returns XML formatted with the merged protocol settings
	 * @throws SiteException
	 */	
	public static String getDeviceProtocolSettingsXml(Device dev) throws SiteException {

		AdvancedDeviceSettings devSets = null;
		String errMsg = null;
		String msgID = IMessageConstants.c_MSG_GENERAL; //default
		Object[] msgParams = { "" };

		XMLBuilder xb = new XMLBuilder();

		if (dev != null) {
			
			try {
				Device newDev = new Device(dev);
				//get specific device settings
				devSets =  newDev.get_advancedSets();
				//get Domain PL
				ProductLinesDB pldb = ProductLinesDBFactory.createProductLinesDB();
				PLSettings pls = pldb.getPLSettings(newDev.getPLEntity());
			
				//merge settings to get the effective values.
				pls.merge(devSets);

				// supply status for login params
				setStatusForLoginParams(devSets, pls);
				
				String plMerged = pls.toString();
				//add protocols Settings to XML
				xb.addNode(plMerged);
					
				//add Non Defaults List to XML
				if(devSets != null){
					xb.addElement("NonDefaultsList", false);		
					String strNonDefaults = devSets.toString(false);
					xb.addNode(strNonDefaults);
					xb.close();			
				}
 
			
			} //try for protocol load.
			catch (Exception ex) {
				//Error in protocol settings (invalid file)
				msgParams[0] = dev.getName();
				errMsg = "Invalid device settings " + ex.getMessage();
				msgID = IMessageConstants.c_MSG_PROP_INVALID_SETTINGS;
			}
			
		} //if dev != null
		else{
			//Invalid device
			msgID = IMessageConstants.c_MSG_PROP_INVALID_DEVICE;
			errMsg= "Invalid device data.";
		}

		if (errMsg != null){
			Logger.ERROR(errMsg);
			throw new SiteException(false, "", msgID, msgParams);
			}

		return xb.toString();
	}

	
	/**
	 * Returns the protocol settings data xml for Domain PL.
	 * This method finds the Domain PL by id. 
	 * 
	 * @param PlId
	 * @returns XML formatted with the PL protocol settings
	 * @throws SiteException
	 */	
	public static String getPLProtocolSettingsXml(String PlId) throws SiteException {

		AdvancedDeviceSettings devSets = null;
		
		try{
			//get Domain PL
			ProductLinesDB pldb = ProductLinesDBFactory.createProductLinesDB();
			PLSettings pls = pldb.getPLSettings(PlId);
				
			// supply status for login params
			setStatusForLoginParams(devSets, pls); 
						
			return pls.toString();
		
		} //try for protocol load.
		catch (Exception ex) {
				//Error in protocol settings (invalid file)
				String errMsg = "Invalid device settings " + ex.getMessage();
				Logger.ERROR(errMsg);
				throw new SiteException(false, errMsg, IMessageConstants.c_MSG_PROP_INVALID_SETTINGS, null); 
		} //catch 

	}
	

	private static void setStatusForLoginParams(AdvancedDeviceSettings i_devSets, PLSettings i_pls) {
		// supply status for login params
				boolean bDevTelnetStat=false;
				boolean bDevTL1Stat=false;
				
				//get status from device settings if it's there.
				if(i_devSets != null){
					if(i_devSets.get_telnet() != null){
					bDevTelnetStat = i_devSets.get_telnet().is_specificData();
					}
					
					if(i_devSets.get_tl1() != null){
					bDevTL1Stat = i_devSets.get_tl1().is_specificData();
					}
				}
								
				// clear the PL specific-data flag where the device settings don't set it
				if(!bDevTelnetStat){
					i_pls.get_telnet().set_specificData(bDevTelnetStat);
				}
				if(!bDevTL1Stat){
					i_pls.get_tl1().set_specificData(bDevTL1Stat);
				}
	}

}// eof netlay tools
