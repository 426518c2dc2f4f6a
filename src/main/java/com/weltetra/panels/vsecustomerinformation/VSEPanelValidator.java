/*
 * Checks the three panel fields and returns each result as a ValidationToken holding a validity
 * flag and a message. The panel copies each result into one of three static flags, and
 * validateEntirePanel combines them. SiteManager performs the name pattern test and the final
 * license check.
 */
package com.weltetra.panels.vsecustomerinformation;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.domain.management.SiteManager;

import java.io.IOException;
import java.net.ServerSocket;

public class VSEPanelValidator {
	/**
	 * Static, so the flags are shared by every instance and keep their values across panel
	 * rebuilds; all start false.
	 */
	public static boolean PortState = false;
	public static boolean VSENameState = false;
	public static boolean LicenseState = false;
	public SiteManager sm = new SiteManager();
	
	public VSEPanelValidator(){
	}
	
	/**
	 * A non-numeric value, or a null that fails on isEmpty, ends in the catch with the range
	 * message. For example, "abc" and "70000" are both rejected, while "8080" is in range and then
	 * tested by binding.
	 */
	public ValidationToken validatePort(String port){
		String msg = null;
		boolean isValid;
		int iPort;
		try{
			if(port.isEmpty()){
				isValid = false;
				msg = "The field is empty";
			}
			else {
				iPort = Integer.valueOf(port);
				if (iPort > 0 && iPort < 65536){
					if (isPortAvailable(iPort)){
						isValid = true;
					}
					else {
						isValid = false;
						msg = "The Port is busy, please choose a different port number";
					}
				}
				else{
					isValid = false;
					msg = "The Port value must be an integer between 1 and 65535";
				}
			}
		}
			catch (Exception e) {
				isValid = false;
				msg = "The Port value must be an" +
						" integer between 1 and 65535";
			}
 		return new ValidationToken("VSEPort", isValid, msg);	
	}
	
	/**
	 * Returns true only if a ServerSocket can bind the port on this machine; any IOException, such
	 * as the port being in use, returns false.
	 */
	public boolean isPortAvailable(int port) {
	    try {
	    	ServerSocket srv = new ServerSocket(port);	    	
	        srv.close();
	        srv = null;
	        return true;
	    } catch (IOException e) {
	    	return false;
	    } 
	}	
	
	public ValidationToken validateVSEName(String name){
		String msg = null;
		boolean isValid;
		if(name.isEmpty()){
			isValid = false;
			msg = "The field is empty";
		}else{
			// The pattern matches any character other than letters, digits, hyphen, whitespace and
			// underscore; a null result from parse is treated as meaning no such character was
			// found.
			String test = sm.parse(name, "([^0-9A-Za-z\\-\\s\\_])",0);
			if (test==null )
				isValid = true;
			else{
				isValid = false;
				msg = "The field contains illegal characters";
			}
		}
		return new ValidationToken("VSEName",isValid,msg);
	}	
	
	/**
	 * Checks run in order: the license could not be decrypted (an exception or a null result),
	 * then it decrypted to an empty string, then SiteManager rejects it. Only a license that
	 * passes all three is valid.
	 */
	public ValidationToken validateVSELicense(String encryptedLicense){
		String msg = null;
		boolean isValid;
		String license = null;
		try{
			license = Encrypter.decryptStringForLicense(encryptedLicense);
		}
		catch(Exception e){
			isValid = false;
			msg = "Invalid VSE License";
		}
		if(license == null){
			// decryption failed
			isValid = false;
			msg = "Invalid VSE License";
		}
		else if(license.isEmpty()){
			isValid = false;
			msg = "The field is empty";
		}
		else if( !sm.isLicenseValid(license) ){
			isValid = false;
			msg = "Invalid VSE License";
		}
		else {
			isValid = true;
		}
		return new ValidationToken("VSELicense",isValid,msg);
	}	
	
	public boolean validateEntirePanel(){
		boolean validateEntirePanel = ( PortState && VSENameState && LicenseState );
		if (validateEntirePanel)
			return true;
		else
			return false;
	}
}
