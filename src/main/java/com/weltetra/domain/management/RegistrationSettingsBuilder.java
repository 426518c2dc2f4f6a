/*
 * Assembles the REGISTRATION package sent to a remote server. The package holds two SSP wrappers:
 * the subscriber information, whose XML body is built from the ConfigurationParameters singleton,
 * the site manager and the remote server's communication manager, and a certificate wrapper whose
 * body is just its name. The VSE certificate bytes are written to a temp file, zipped, and
 * attached under the key VSECert. Failures while building the XML or the subscriber wrapper are
 * logged rather than thrown, so the caller may receive partial XML or a null wrapper.
 */
package com.weltetra.domain.management;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.KeystoreManager;
import com.weltetra.common.tool.NetworkInfo;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.ZipUtil;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.logger.Logger;
import com.weltetra.system.SystemInfoFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import zenmeren.HTTPConnectorSettings;

public class RegistrationSettingsBuilder {

	private static final String c_SITE_ID = "SiteID";
	private static final String c_LICENSE_PROPERTIES = "LicenseProperties";
	private static final String c_SITE = "Site";
	private static final String c_MODE_TAG = "Mode";
	private static final String c_IPV4_TAG = "IPV4";
	private static final String c_OS_TAG = "OS";

	public RegistrationSettingsBuilder() {

	}

	/**
	 * Builds the registration package with the subscriber information and the VSE certificate
	 */
	public SendablePackage buildRegistrationSettings(RemoteServerEntity remoteServerEntity) throws Exception {
		//creates ssp wrapper buffer
		List<SSPObjectWrapper> sspList = new ArrayList<SSPObjectWrapper>();
		// The subscriber wrapper comes first and the certificate wrapper second. If building the
		// subscriber wrapper fails, the logged failure yields null here.
		sspList.add(getSSPObjectWrapper(remoteServerEntity));

		// Add Certificate ssp wrapper to buffer
		sspList.add(createExtFileWrapper("VSECert", "VSECert"));

		//creates cert temp file from VSE public cert
		TempFile certFile = createCertTempFile();

		//creates sendable package
		ZipUtil zipper = new ZipUtil();
		// The certificate temp file is zipped alone. Its result is stored under the same VSECert
		// key that the certificate wrapper uses as its type and body.
		Map<String, File> files = new HashMap<String, File> (1);
		files.put("VSECert", certFile);
		TempFile t = zipper.getIndexZip(files);
		Hashtable<String, File> ht = new Hashtable<String, File>();
		ht.put("VSECert", t);

		SendablePackage registrationPackage = new SendablePackage(MessageType.REGISTRATION, sspList, ht);
		// Packages start with a try count of 0.
		registrationPackage.setTryNo(0);
		return registrationPackage;
	}

	/** Handles SSP object wrapper creation */
	private SSPObjectWrapper getSSPObjectWrapper(RemoteServerEntity remoteServerEntity){
		try {
			// The calendar takes DateParser's current time, and that same instance is used as both
			// creation and last-update date, so the two are always equal.
			ConfigurationParameters cp = ConfigurationParameters.getInstance();
			Calendar cal = Calendar.getInstance();
			java.util.Date now = DateParser.getCalendar().getTime();
			cal.setTime(now);

			SSPObjectWrapper avisSSPObjectWrapper = new SSPObjectWrapper();
			avisSSPObjectWrapper.set_bodyXML(new SmartString(getSSPSubscriberInformation(remoteServerEntity)));
			avisSSPObjectWrapper.set_creationDate(cal);
			avisSSPObjectWrapper.set_lastUpdateDate(cal);
			avisSSPObjectWrapper.set_objectType(IManagementConsts.c_SSP_SUBSCRIBER_INFORMATION);
			avisSSPObjectWrapper.setCompany(cp.getCompany());
			avisSSPObjectWrapper.setEmail(cp.getContactEmail());
			avisSSPObjectWrapper.setFirstName(cp.getFirstName());
			avisSSPObjectWrapper.setLastName(cp.getLastName());
			avisSSPObjectWrapper.setWorkPhone(cp.getPhone());
			return avisSSPObjectWrapper;
		} catch (Exception e) {
			Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_CREATE_SSPOBJECTWRAPPER, null, e); 
			return null;
		}
	}

	/**
	 * Generates subscriber information
	 */

	private String getSSPSubscriberInformation(RemoteServerEntity remoteServerEntity){
		XMLBuilder siteXMLBuilder = new XMLBuilder();
		ConfigurationParameters cp = ConfigurationParameters.getInstance();
		try {
			siteXMLBuilder.createDoc(IManagementConsts.c_SSP_SUBSCRIBER_INFORMATION_FILE, null); 
			siteXMLBuilder.addElement(c_SITE_ID, cp.getSiteID());
			siteXMLBuilder.addElement(c_LICENSE_PROPERTIES, SiteManagerFactory.getSiteManager().getLicenseProperties());
			siteXMLBuilder.addElement("Location", cp.getLocation());
			siteXMLBuilder.addElement(IManagementConsts.c_TYPE, c_SITE);	
			HTTPConnectorSettings connectorSettings = ConfigurationParameters.getInstance().getAnyHTTPConnector();
			// Passes the port of any configured HTTP connector as text, or an empty string when
			// none is configured.
			siteXMLBuilder.addNode(remoteServerEntity.getCommunicationManager().getHeaderForExport(connectorSettings == null ? "" : Integer.toString(connectorSettings.getPort())));
			siteXMLBuilder.addElement("FriendlyName", cp.getFriendlyName());
			siteXMLBuilder.addElement(IManagementConsts.c_TIME_ZONE, getTimeZone());
			// Passing false opens a container element. The two close calls below end Email and
			// then ContactInformation, so Mode and the elements after it return to the document
			// level.
			siteXMLBuilder.addElement("ContactInformation", false);
			siteXMLBuilder.addElement("FirstName", cp.getFirstName());
			siteXMLBuilder.addElement("LastName", cp.getLastName());	
			siteXMLBuilder.addElement("Company", cp.getCompany());
			siteXMLBuilder.addElement("WorkPhone", cp.getPhone());
			siteXMLBuilder.addElement("Email", false);
			// The email goes in as CDATA, so characters such as & or < need no escaping.
			siteXMLBuilder.addCDATAElement(cp.getEmail());
			siteXMLBuilder.close(); 
			siteXMLBuilder.close(); 		
			// Online mode is written as 1, anything else as 2.
			int mode = cp.is_online() ? 1 : 2;
			siteXMLBuilder.addElement(c_MODE_TAG, String.valueOf(mode)); 
			siteXMLBuilder.addElement(c_IPV4_TAG, NetworkInfo.getHostIp()); 
			// Add OS 
			siteXMLBuilder.addElement(c_OS_TAG, SystemInfoFactory.getSystemInfo().getOsName() + ' ' + SystemInfoFactory.getSystemInfo().getOsArch()); 
			siteXMLBuilder.addElement("VPNServerInternalIP", cp.getVPNServerInternalIP());
			siteXMLBuilder.closeDoc();
		} catch (Exception e) {		
			// On failure the error is logged, and the caller still receives whatever XML was built
			// up to that point, possibly an unclosed document.
			Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_CREATE_SSPSUBSCRIBERINFORMATION, null, e); 
		}

		return siteXMLBuilder.toString();
	}

	/**
	 * Returns the raw GMT offset of the default time zone in whole hours
	 * @return the raw GMT offset of the default time zone in whole hours
	 */
	private String getTimeZone() {
		// Dividing by 3,600,000 ms per hour truncates toward zero: +5:30 (19,800,000 ms) gives 5
		// and -3:30 gives -3. Because this is the raw offset, daylight saving time is ignored.
		int timeZone = TimeZone.getDefault().getRawOffset()/(1000*60*60);
		return String.valueOf(timeZone);
	}

	/**
	 * Creates cert temp file (VSE public key) using KeystoreManager
	 * @return certificate file
	 */
	private TempFile createCertTempFile() throws Exception {
		byte[] vseCert = KeystoreManager.getVSECertificate();
		// The temp file name comes from a key that FileKeyFactory derives for this builder.
		String certFileName = FileKeyFactory.getFileKey(this).getFullPathKey();
		TempFile certFile = new TempFile(certFileName); 
		HandleFiles.writeToFile(certFile, vseCert, false); 
		return certFile;
	}

	/**
	 * Creates external file wrapper
	 */
	private SSPObjectWrapper createExtFileWrapper(String fileName, String type) {
		// The body holds only the file name. The file content travels separately as the package
		// attachment.
		SSPObjectWrapper ssp = new SSPObjectWrapper();
		ssp.set_objectType(type);
		ssp.set_creationDate(Calendar.getInstance());
		ssp.set_lastUpdateDate(Calendar.getInstance());			
		SmartString body = new SmartString(fileName);
		ssp.set_bodyXML(body);	
		return ssp;
	}
}
