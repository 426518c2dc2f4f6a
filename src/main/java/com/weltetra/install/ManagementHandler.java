/*
 * Turns the management XML file into a proxy properties file and writes installation values back
 * into that file, each method through its own fresh ManagementComponent. createPropFile reads the
 * proxy credentials, scheme, domain and HTTP and HTTPS proxy settings, encrypts the credential
 * entries with Encrypter, and stores the result with Properties.store. handleManagementFile
 * updates site identity, version and directory elements and saves the XML. Any failure other than
 * UpdateException is logged and wrapped in an UpdateException naming the management file.
 */
package com.weltetra.install;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.logger.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ManagementHandler {
	private String fileName;
	
	public ManagementHandler(String fileName) {
		this.fileName = fileName;
	}

	public void createPropFile(String proxyPropertyFileName) throws UpdateException {
		Properties properties = new Properties();
		Logger.LOG("Read " + fileName + " to create properties object");
		try {
			ManagementComponent mc = new ManagementComponent(fileName);
			// Throws UpdateException itself if the file cannot be read; that exception passes
			// through the first catch unchanged rather than being wrapped again.
			mc.init();

			// Base64 of "user:pass" after "Basic ", encrypted as the siteServer.* entries are. For
			// example, user "a" and pass "b" give "Basic YTpi" before the encryption.
			properties.put("Proxy-Authorization",Encrypter.encryptString(createAuthProp(mc.getValue("ProxyAuthUser"),mc.getValue("ProxyAuthPass"))));

			// Read from the ProxyAuthScheme attribute of the Authentication element; a null or
			// empty value falls back to Basic. If the element itself is missing, the resulting
			// exception is wrapped as a corrupted-file UpdateException.
			String authentication = mc.getValue("Authentication","ProxyAuthScheme");
			if ((authentication != null) && (authentication.length() > 0 )){
				properties.put("siteServer.ProxyAuthScheme",authentication );
			} else {
				properties.put("siteServer.ProxyAuthScheme","Basic");
			}

			// getValue maps a missing user or password to an empty string before encryption, so
			// these entries are written even when the tags are absent.
			properties.put("siteServer.ProxyAuthUser",Encrypter.encryptString(getValue(mc.getValue("ProxyAuthUser"))));
			properties.put("siteServer.ProxyAuthPass",Encrypter.encryptString(getValue(mc.getValue("ProxyAuthPass"))));

			if (mc.isExist("ProxyAuthDomain")) {
				properties.put("siteServer.ProxyAuthDomain", Encrypter.encryptString(getValue(mc.getValue("ProxyAuthDomain"))));
			} else {
				properties.put("siteServer.ProxyAuthDomain", "");
			}

			// Only EnableHTTP equal to on, in any case, gives true: "ON" gives "true", while
			// "off", "yes" or a missing attribute give "false".
			properties.put("proxySet",getValue(mc.getValue("ProxyHTTP", "EnableHTTP")).equalsIgnoreCase("on")?"true":"false");
			properties.put("http.proxyHost",getValue(mc.getValue("ProxyHTTPHost")));
			properties.put("http.proxyPort",getValue(mc.getValue("ProxyHTTPPort")));
		
			properties.put("https.proxySet",getValue(mc.getValue("ProxySecured", "EnableSecured")).equalsIgnoreCase("on")?"true":"false");
			properties.put("https.proxyHost",getValue(mc.getValue("ProxySecuredHost")));
			properties.put("https.proxyPort",getValue(mc.getValue("ProxySecuredPort")));
		} catch (UpdateException ue){throw ue;}
		catch (Exception e) {
			Logger.ERROR("Failed to read user configuration file.",e);
			throw new UpdateException(IConstant.MSG_ID_FILE_CORRUPTED_OR_MISSING,new Object[]{fileName},e);
		}

		try {
			properties.store(new FileOutputStream(proxyPropertyFileName),null);
		} catch (IOException ioe) {
			Logger.ERROR("Failed to save user configuration file to " + proxyPropertyFileName,ioe);
			throw new UpdateException(IConstant.MSG_ID_FAILED_TO_SAVE_FILE,new Object[]{fileName},ioe);
		} 
	}
	
	private String createAuthProp(String proxyAuthUser, String proxyAuthPass){
		// Missing user name or password is treated as empty
		proxyAuthUser = null == proxyAuthUser? "":proxyAuthUser;
		proxyAuthPass = null == proxyAuthPass? "":proxyAuthPass;
		
		// For example, a null user and pass "b" become ":b", encoded as "Basic OmI="; getBytes
		// uses the platform default charset.
		return "Basic " + java.util.Base64.getEncoder().encodeToString((proxyAuthUser + ":" + proxyAuthPass).getBytes());
	}
	
	private String getValue(String value){
		return null == value? "" : value;
	}
	
	/**
	 * Writes the SiteServer ID attribute unconditionally, then each other SiteProperties value
	 * only when it is non-null, so values absent from siteProperties leave the file's existing
	 * text in place. Directory elements are built by appending constants to newSitePath with no
	 * separator added between them.
	 */
	protected void handleManagementFile(SiteProperties siteProperties, String newSitePath) throws UpdateException{
		Logger.LOG("Update " + fileName + " with the properties file generated during the install process");
		try {
			ManagementComponent mc = new ManagementComponent(fileName);
			mc.init();

			mc.setValue("SiteServer","ID",siteProperties.getSiteServerID());

			String propVal = siteProperties.getFriendlyName();
			if (propVal != null) { mc.setValue("FriendlyName",propVal);}

			propVal = siteProperties.getHTTPServerPort();
			if (propVal != null) { mc.setValue("HTTPConnector","Port",propVal);}

			propVal = siteProperties.getCompany();
			if (propVal != null) { mc.setValue("Company",propVal);}

			propVal = siteProperties.getPerlPath();
			if (propVal != null) { mc.setValue("PerlPath",propVal);}

			propVal = siteProperties.getBuildNo();
			if (propVal != null) { mc.setValue("BuildNo",propVal);}

			propVal = (newSitePath + IConstant.DIR_DATA + IConstant.DIR_FILES_FROM_VENDOR);
			if (propVal != null) { mc.setValue("VendorFilesPath",propVal);}
			propVal = (newSitePath + IConstant.DIR_DATA + IConstant.DIR_SCRIPT_FILES);
			if (propVal != null) { mc.setValue("ScriptFilesDir",propVal);}

			propVal = (newSitePath + IConstant.DIR_DATA + IConstant.DIR_FILETRANSFEROUTGOING);
			if (propVal != null) { mc.setValue("OutgoingDir",propVal);}
			propVal = (newSitePath + IConstant.DIR_DATA + IConstant.DIR_FILETRANSFERINCOMING);
			if (propVal != null) { mc.setValue("IncomingDir",propVal);}
		
			propVal = (newSitePath + IConstant.DIR_DATA + IConstant.DIR_TASKS + IConstant.DIR_SESSIONDB);
			if (propVal != null) { mc.setValue("RASessionDBPath",propVal);}

			propVal = (newSitePath + IConstant.DIR_DATA + IConstant.DIR_CONFIGURATION);
			if (propVal != null) { mc.setValue("BasePath",propVal);}
			
			propVal = siteProperties.getFipsPath();
			if (propVal != null) { mc.setValue("FipsPath",propVal);}
			
			propVal = (newSitePath + IConstant.DIR_DATA + IConstant.DIR_FILE_SHARING_PUBLIC);
			if (propVal != null) { mc.setValue("PublicFilesDir",propVal);}
			
			propVal = (newSitePath + IConstant.DIR_DATA + IConstant.DIR_FILE_SHARING_PRIVATE);
			if (propVal != null) { mc.setValue("PrivateFilesDir",propVal);}

			// The only save call, reached after every update; an exception from any earlier step
			// skips it.
			mc.saveMe();
		} catch (UpdateException ue){throw ue;}
		catch (Exception e) {
			Logger.ERROR("Failed to read management file.",e);
			throw new UpdateException(IConstant.MSG_ID_FILE_CORRUPTED_OR_MISSING,new Object[]{fileName},e);
		}
	}

}
