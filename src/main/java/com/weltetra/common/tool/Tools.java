package com.weltetra.common.tool;

import com.weltetra.common.tool.xml.JAXPValidation;
import com.weltetra.logger.Logger;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Various tool functions
 */



public class Tools{

	public Tools(){
		
	}
	

	/** getDateGMTTime
	 ** get a system date
	 ** @return  Date as Date
	 **/
	public static Date getDateGMTTime() {
		Date date = new Date();
		return new Date(date.toGMTString());
	}
	
	/** getGMTTime
	 ** get time
	 ** @return  Date as String
	 **/
	public static String getGMTTime() {
		DateFormat format = DateFormat.getDateTimeInstance();
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(getDateGMTTime());
	}
	
	
	/** checkIPRangeValidity
	 ** Check that the given string is valid IP range
	 ** @param IPString - the IP in string form
	 ** @return the address if valid, otherwise an exception is thrown
	 **/
	public static InetAddress checkIPRangeValidity(String IPString) throws Exception {

		if(IPString.trim().equals(""))
			throw new Exception ("Illegal IP address");

		StringTokenizer st = new StringTokenizer(IPString, ".");
		String value = null;
		int subVal = 0;
		boolean bRez = true;
		
		if(st.countTokens() == 4){
			try {
				while(st.hasMoreTokens()){
					value = st.nextToken();
					subVal = Integer.parseInt(value);
					// in range checked 0-254
					if( subVal < 0 || subVal > 254){
						bRez = false;
						break;
					}
				}
			}
			catch (Exception ex) {
				bRez = false;
			}
		}
		else
			bRez = false;
		if (!bRez)
			throw new Exception ("Illegal IP address");
		
		return InetAddress.getByName(IPString);

	}
	
	/**
	 * format number to "xxx.x" format.(num type = double)
	 * 
	 * @param numberToFormat
	 * 		
	 * @return a formated string
	 */
	public static String formatNumber(double numberToFormat){
		return formatNumber(numberToFormat, 1);
	}	
	
	/**
	 * format number with at most maxFractionDigits fraction digits.(num type = double)
	 * @param numberToFormat
	 * @param maxFractionDigits
	 * 		
	 * @return a formated string
	 */
	public static String formatNumber(double numberToFormat, int maxFractionDigits){
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setMaximumFractionDigits(maxFractionDigits);
		decimalFormat.setGroupingUsed(false);
		return decimalFormat.format(numberToFormat);
	}
	

	
	/** checkInvalidSpecialChars
	 *  Check that the given string is valid
	 *  @param - caller indicates who's doing the check , each can has spacial list of charackters to be searched
	 *  @return true if valid, false if empty or contains a special charackter
	 * 
	 **/
	public static boolean checkInvalidSpecialChars(String stringToCheck, int caller){
		char[] specialChars = {};
		char[] deviceType = {};
		char[] defaultChars = {};
		final int CALLER_DEVICETYPE = 1;
		boolean bRez = true;
		switch(caller)
		{          
			case CALLER_DEVICETYPE:
				specialChars = deviceType;
				break;
			default: 
				specialChars = defaultChars;
				break;
		}
		if (stringToCheck != null)
		{
			stringToCheck = stringToCheck.trim();
			if( stringToCheck.length() > 0 )
			{
				for (char specialChar : specialChars)
				{
					if (stringToCheck.indexOf( specialChar ) != -1)
					{
						bRez = false;
						break;
					}
				}
			}else
				bRez = false;
		}
		return bRez;
	}
	
	/** replaceString
	 * replace the old string with the new string in the given string
	 * @param i_str the string to look in
	 * @param i_oldString the string to be replaced
	 * @param i_newString the string to replace oldString with
	 * @return the converted string
	**/ 
	public static String replaceString(String i_str, String i_oldString,
					 String i_newString) {
		StringBuilder sb = new StringBuilder();
		try{
			int index;
			while((index = i_str.indexOf(i_oldString)) != -1) {
				sb.append(i_str.substring(0,index)).append(i_newString);
				i_str = i_str.substring(index+i_oldString.length());
				}
			sb.append(i_str);
		}
		catch (Exception e) {
			Logger.LOG(e.getMessage() + "in replaceString");
			}
		return sb.toString();
	}	// replaceString
	
	
	/** isIP
	 ** Check that the given string is valid IP range
	 ** @param IPString - the IP in string form
	 ** @return true if valid or false if it's not
	 **/
	public static boolean isIP(String IPString) {

		if(IPString == null)
			return false;
		boolean bRez = true;

		StringTokenizer st = new StringTokenizer(IPString, ".");
		
		if(st.countTokens() == 4){
			try {
				while(st.hasMoreTokens()){
					String value = st.nextToken();
					int subVal = Integer.parseInt(value);
					if( subVal < 0 || subVal > 255){
						bRez = false;
						break;
					}
				}
			}
			catch (Exception ex) {
				bRez = false;
			}
		}
		else
			bRez = false;
		return bRez;
	}

	/**
	 * This method is used to check if an XML file is valid or not.
	 * @param xmlFileName The xml file name
	 * @param dtdFilePath The path to the dtd file
	 * @param dtdFileName The dtd file name
	 * @param rootTagName The root tag name used in the DOCTYPE header
	 * @return True	 if the xml file is validated else false
	 */
	public static boolean isValidXML(String xmlFileName, String dtdFilePath, String dtdFileName, String rootTagName) {
		
		String headerLine = "<!DOCTYPE " + rootTagName + " SYSTEM \"" + dtdFileName + "\">\r\n";
		if( dtdFileName.equals("SystemParameters.dtd") ) {
			headerLine = "";
		}
		boolean isValid = false;
		File xmlFile = new File(xmlFileName);
		try {
			if (xmlFile.exists()) {
				JAXPValidation parser = new JAXPValidation();
				String xml = headerLine + HandleFiles.readToString(xmlFile);
				String fileName = FileKeyFactory.getFileKey(xmlFile).getFullPathKey();
				File file = HandleFiles.createFile(fileName, xml, true);
				if (parser.checkIfValidXml(file, dtdFilePath)) {
					isValid = true;
				}
			} else {
				 System.out.println("The XML file " + xmlFileName + " Not exist.");
			}
		} catch (Throwable t) {
			System.out.println("Error using the JAXP Validation. Exception message: " + t.getMessage());
		}
		return isValid;
	}
	
} // class Tools
