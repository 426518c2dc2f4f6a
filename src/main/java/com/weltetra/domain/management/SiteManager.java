/*
 * Keeps the site server's licence-derived limits and feature flags, its proxy settings and a few
 * persisted timestamps, and applies administrator-submitted settings to the shared
 * ConfigurationParameters singleton and the syslog and SNMP event gateways. Licence text is
 * decrypted and matched against regular expressions through parse, and handleLicense copies the
 * matched flags into instance fields that the is/get accessors read. Proxy and general dynamic
 * values are kept as JVM system properties: loadFromFile copies proxy.properties and
 * general_dynamic.properties into them at start-up, and the store methods later write them back
 * from the system properties. Callers therefore need loadFromFile to run before any store or
 * getter that parses those properties. Setting changes raise system alarms through
 * CorrelationHandler, and the static path helpers all build on the site root path.
 */
package com.weltetra.domain.management;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.KeystoreManager;
import com.weltetra.common.tool.MailUtil;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.NetworkInfo;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.remoteserver.TimeOutException;
import com.weltetra.domain.report.ProblemReportHandler;
import com.weltetra.domain.report.periodic.PeriodicReportRepository;
import com.weltetra.domain.report.periodic.PeriodicReportRepositoryImpl;
import com.weltetra.domain.task.TransferFileManager;
import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.domain.task.vpn.VPNMode;
import com.weltetra.logger.Logger;
import com.weltetra.logger.MessageMngr;
import com.weltetra.protocol.listener.SnmpEventGateway;
import com.weltetra.protocol.listener.SnmpEventGatewayFactory;
import com.weltetra.protocol.listener.SyslogGateway;
import com.weltetra.protocol.listener.SyslogGatewayFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import zenmeren.HTTPConnectorSettings;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * This class is responsible for receiving all the parameters from the user: Manager Receiver section and
 * Proxy Authentication. The java instance of this class receives the fetched parameters from browser.
 */
public class SiteManager implements IManagementConsts
{
	//----------- Constants ---------------------
	//
	
	private static final String  _SitePath = c_USER_DIR_PATH;

    /**
     * Backup directory directly under the site root, with a trailing separator so file names can
     * be appended.
     */
    private static final String c_BACKUP_PATH = _SitePath+"backup"+File.separator;
    
    /**
     * Sibling of the site root rather than a child: for a site root of /opt/site/ the value is
     * /opt/site/../VPN, with no trailing separator.
     */
    private static final String c_VPN_HOME = _SitePath+".."+File.separator+"VPN";
    
	public static final String c_SITE_ID = "SiteID";
	public static final String c_LICENSE_PROPERTIES = "LicenseProperties";
	private static final String c_SITE_SERVER = "SiteServer";
	public static final String c_PRO_ACTIVE = "ProActive";
	public static final String c_CAPACITY = "Capacity";
	public static final String c_CURRENT_NUMBER_OF_REPORTS = "CurrentNumberOfReports";
	public static final String c_PERIODIC_REPORT_DB_USAGE_PERCENTAGE = "DBUsagePercentage";
	public static final String c_PERIODIC_REPORT_DB_SIZE = "DBSize";
	/**
	 * Used as element names in toStringXML; the other element names written there are string
	 * literals with the same text as the constants above.
	 */
	public static final String c_RA_SESSION_DB_USAGE_PERCENTAGE = "RASessionDBUsagePercentage";
	public static final String c_RA_SESSION_DB_SIZE_MB = "RASessionDBSizeMb"; 
	public static final String c_FINGERPRINT = "CertificateFingerPrint";
	/**
	 * Directory name placed next to the site root by the constructor to form the software
	 * distribution root.
	 */
	private static final String c_WATCH_DOG_DIR = "watchdog";
        /**
         * Standard output goes to SiteOutput.dat under the site root, and rolling renames it to
         * SiteOutput_old.dat.
         */
        private static final String c_SITE_OUTPUT_FILE_NAME = "SiteOutput";
	private static final String c_SITE_OUT_FILE_EXT = ".dat";
	private static final String c_SITE_OUT_OLD_FILE_SUFFIX = "_old";
	
	//------------- Attributes ------------------
	//
	private int _MaxDevices = 100;
	private int _numOfLocales = 1; // as for a licence without a locale count: messages, the licence ones too, need a locale
	/**
	 * Licence flags are kept as 0 or 1 ints and compared with 1 by the is methods; handleLicense
	 * overwrites all of them whenever a licence passes validation.
	 */
	private int _proActive = 0;
	private int _light = 0;
	private int _rebranded = 0;
	private int _reverseRAEnabled = 0;
	/**
	 * Starts at 0, but handleLicense sets it to 1 when a valid licence carries no F flag, so
	 * before any licence is handled file transfer reads as disabled.
	 */
	private int _fileTransferEnabled = 0;
	/**
	 * Set from the M flag of the licence, 0 when the flag is absent.
	 */
	private short _managementAddOns = 0;
	//the directory for Software Distribution
	private String _swDistributionRoot;
	/**
	 * Cached URL of the site server web application, built lazily by getSiteLink.
	 */
	private String _siteLink = null;
        
        /**
         * Stays null until handleLicense runs; then NONE when the licence has no V flag, otherwise
         * the mode VPNMode.getInstance returns for the flag digit.
         */
        private VPNMode vpnMode;
        /**
         * Set from the E flag of the licence, 0 when the flag is absent.
         */
        private int fileSharingEnabled = 0;
	
	//------------- Methods ---------------------
	//

	/**
	 * Constructs the manager object
	 */
	public SiteManager()
	{
		// A failure in any step skips the remaining ones, so _swDistributionRoot can stay null if
		// an earlier step throws.
		try{
			// Runs first so that everything printed during start-up, including the start banner,
			// lands in the site output file.
			redirectStd();
			FileKeyFactory.setPath(_SitePath+c_TEMP_PATH);
		    // The parent of the site root plus the watchdog directory: for a site root of
		    // /opt/site/ this gives /opt/watchdog/ with a trailing separator.
		    _swDistributionRoot = new File(_SitePath).getParent()+File.separator+c_WATCH_DOG_DIR+File.separator;
		}catch (Exception e){
			// The error is only logged; the object is still built and returned to the caller.
			Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_BUILD_SITEMANAGER_DOCUMENT,null,e);
		}
	}

	/**
	 * Points System.out back at the process's original standard output descriptor, undoing
	 * redirectStd; the new stream has no buffering wrapper and no auto-flush.
	 */
	public static void revertStd()
	{
		PrintStream ps = new PrintStream(new FileOutputStream(FileDescriptor.out));
		System.setOut(ps);
	}
	
	private void redirectStd()
	{
		try
		{
			// Rolling happens before the file is opened, so the stream created below always writes
			// to the fresh or still-small file.
			rollOutputFileIfNeeded(c_SITE_OUTPUT_FILE_NAME);
			// Opened in append mode with auto-flush and UTF-8 encoding, so output from earlier
			// runs is kept and each println reaches the buffered stream's target promptly.
			System.setOut(new PrintStream(new BufferedOutputStream(new FileOutputStream(_SitePath+c_SITE_OUTPUT_FILE_NAME+c_SITE_OUT_FILE_EXT, true)), true,"UTF-8"));
			System.out.println("\r\n*****\r\n***** The Site Server started at "+ new Date().toString() + "\r\n*****\r\n");
		}catch(Exception e){
			// A redirection failure is logged as a warning and System.out stays as it was.
			Logger.WARNING(e.getMessage(), e);
		}
	}

	private void rollOutputFileIfNeeded(String fileName)
	{
		// 100 * 1024 * 1024 = 104857600 bytes; a file of exactly that size or more is rolled.
		final int maxSize = 100 * 1024 * 1024;
		File file = new File(_SitePath+fileName+c_SITE_OUT_FILE_EXT);
		if (file.exists() && file.length() >= maxSize)
		{
			File fileOld = new File(_SitePath+fileName+c_SITE_OUT_OLD_FILE_SUFFIX+c_SITE_OUT_FILE_EXT);
			// Only one previous generation is kept: the old file is deleted so the move below can
			// take its name.
			if (fileOld.exists()) fileOld.delete();
			HandleFiles.moveFile(file.getAbsolutePath(), fileOld.getAbsolutePath());				
		}
	}


	/**
	 * Loads the site properties from the file
	 */
	public void loadFromFile() throws Exception
	{
		// Proxy settings go into system properties first, then the general dynamic values, and
		// only after both does saveAll rewrite proxy.properties from those system properties.
		try{
			Properties prop = loadProxyParams();
			// Null user and origin mean no proxy-settings alarm is raised for this start-up load,
			// even when the system properties change.
			writeProxyToSystemProperties(prop, null, null);

			loadGeneralDynamicParams();
		
			// saveAll writes the proxy values just loaded back to proxy.properties, encrypting the
			// user, password and domain again.
			saveAll();

			//Making Script Files dir.
			HandleFiles.createDir(ConfigurationParameters.getInstance().getValue("ScriptFilesDir"));
		}
		catch(Exception siteException)
		{
			// Any failure in the steps above, including creating the script directory, surfaces as
			// this single SiteException; the original exception is not attached.
			throw new SiteException("Can't build document from general_dynamic.properties");
		}
	}

	/**
	 * Auto exports registration settings on demand.
	 * 
	 * @param paramsFromHeader
	 * @return File
	 * @throws Exception
	 *             on any failure
	 */
	public Object exportRegistrationSettings(Hashtable paramsFromHeader) throws Exception
	{
		// Looks up the remote server named by the RemoteVendorServer1 parameter, builds its
		// registration package and hands both to the facade, which returns the exported file.
		RemoteServerFacade remoteServers =
				RemoteServerFacadeFactory.getRemoteServers();
		RemoteServerEntity remoteServerEntity =
				remoteServers.getRemoteServerEntity(paramsFromHeader.get("RemoteVendorServer1").toString());
		
		Logger.LOG("Building registration settings for "+remoteServerEntity);
		SendablePackage registrationPackage =
				new RegistrationSettingsBuilder().buildRegistrationSettings(remoteServerEntity);
		File result =
				remoteServers.exportRegistrationInfo(remoteServerEntity, registrationPackage);
		Logger.LOG("Registration Settings file was created. " + result);
		return result;
	}

	/**
	 * Returns the Max. Devices(Licensed) number.
	 * @return int
	 */
	public int getMaxDevices() {
		return _MaxDevices;
	}

	/**
    * Returns the number of licensed locales
    * @return int
    */
	public int getNumOfLocales() {
		return _numOfLocales;
	}

	/**
	* Returns the perl debug path property
	* @return the perl_debug path
	*/
	public String getPathForPerlDebug() {
		// Data path plus the perl sub-path; like every path helper here it is plain string
		// concatenation, so each constant is expected to carry its own separators.
		return getPathForSiteData()+ISiteConstants.c_PTH_PERL;
	}
        
    public static String getVPNHome() {
        return c_VPN_HOME;
    }

	/**
	* Returns the configuration path
	* @return the configuration path
	*/
	public static String getPathForConfiguration() {
		// Chain: site root, then data sub-path, then configuration sub-path; getPathForCustom and
		// getPathForTemplates append one more level to this result.
		return getPathForSiteData()+ISiteConstants.c_PTH_CONFIGURATION;
	}

	/**
	* Returns the custom configuration path
	* @return the custom path
	*/
	public static String getPathForCustom() {
		return getPathForConfiguration()+ISiteConstants.c_PTH_CUSTOM;
	}

	/**
	* Returns the templates path
	* @return the templates path
	*/
	public static String getPathForTemplates() {
		return getPathForConfiguration()+ISiteConstants.c_PTH_TEMPLATES;
	}

	/**
	* Returns the locales path property
	* @return the locales path
	*/
	public String getLocalesPath() {
		return getPathForConfiguration()+ISiteConstants.c_PTH_LOCALE;
	}

	public static String getPathForTransferFileOutgoingDir(){
		return getPathForSiteData()+ISiteConstants.c_PTH_TRANSFER_FILE_OUTGOING_DIR;
	}	
	/**
	* Returns data path property
	* @return the work directory
	*/
	public static  String getPathForSiteData() {
		// Base for all data-relative helpers; getRelativePathForSiteData returns the same value
		// without the site root prefix.
		return _SitePath+ISiteConstants.c_PTH_DATA;
	}

	/**
	 * Returns the relative (doesn't start with the root ) path to the data directory.
	 * 
	 * @return the relative data directory
	 * @see #getPathForSiteData
	 */
	public String getRelativePathForSiteData() {
		return ISiteConstants.c_PTH_DATA;
	}

	/**
	* Returns installation path
	* @return installation path
	*/
	public String getPathForInstall() {
		return _SitePath+c_INSTALL_PATH;
	}

	/**
	* Returns the MIBs path
	* @return the MIBs path
	*/
	public String getPathForMibs() {
		return getPathForSiteData()+ISiteConstants.c_PTH_MIBS;
	}

	/**
	* Returns timezone properties
	* @return timezone Properties
	*/
	public Properties getTimeZoneProperties() {

		Properties props = null;
		// The time zone file is read from the configuration directory on every call; nothing is
		// cached.
		String fileName = getPathForConfiguration()+"tz.properties";
		try {
			props = new Properties();
			try (FileInputStream in = new FileInputStream(fileName)) {
				props.load(in);
			}
		}
		catch (IOException ioex) {
			// On a read failure the error is logged and the Properties object created above is
			// returned, empty or partly filled, never null.
			Logger.ERROR("Error in reading the time zone properties file "+fileName);
		}

		return props;
	}

	/**
	* Returns the ProActive property
	*  @return the ProActive license flag
	*/
	public long getProActive() {
		return _proActive;
	}
	
	
	/**
	 * is VPN licensed
	 * @return boolean
	 */
	public boolean isVPN(){
	    // True for any mode other than NONE, including the value set from a V0 flag if
	    // VPNMode.getInstance maps 0 to a mode other than NONE.
	    return (vpnMode != VPNMode.NONE);
	}
	
	/**
	 * @return boolean
	 */
	public boolean isLiteVSE(){
	    return (_light == 1);
	}
	
	/**
	 * @return boolean
	 */
	public boolean isRebrandedVSE(){
	    return (_rebranded == 1);
	}
	
	/**
	 * @return boolean
	 */
	public boolean isReverseRAEnabled(){
	    return (_reverseRAEnabled == 1);
	}

        /**
	 * @return boolean
	 */
	public boolean isFileTransferEnabled(){
	    return (_fileTransferEnabled == 1);
	}

        public boolean isFileSharingEnabled() {
            return (fileSharingEnabled == 1);
        }

	/**
	 * @return 0|1
	 */
	public short getManagementAddOns(){
		// Holds the raw M flag value, so callers see 0 or 1 just as the licence carries it.
		return _managementAddOns;
	}
	
	/**
	* Returns the license
	* @return fetched license
	*/
	public String getLicenseProperties() throws Exception {
		// Reads the encrypted licence file and decrypts it on each call, without changing any
		// licence field.
		String licenseEncryptedStr = getSiteLicense();
		return Encrypter.decryptStringForLicense(licenseEncryptedStr);
	}

	/**
	* Returns the License String
	*  @return license
	*/
	public String getSiteLicense(){
		// Returns the raw, still encrypted file content.
		return HandleFiles.readToString(getSitePath() + c_LICENSE_FILE);
	}

	/*
	 * Returns the main site work path
	 *
	 */
	public static String getSitePath() {

		return _SitePath;
	}

    public static String getBackupPath() {

		return c_BACKUP_PATH;
	}
    
	 /*
	  * Returns the stie temp path used in software distribution section
	  *
	  */
	 public static String getTempSitePath() {

		 // Site root plus temp sub-path, the same directory the constructor passes to
		 // FileKeyFactory.
		 return _SitePath+c_TEMP_PATH;
	 }


	/*
	 * Returns the main Software Distribution root
	 *
	 */
	public String getSWDistributionRoot(){
		return _swDistributionRoot;
	}

	/**
	* Returns the requested Regular Expression(RE) from the given string.
	* @param string the sting from to get the RE
	* @param RegExp the requested RE 
	* @param paren the requested RE result
	*/
	public String parse(String string, String RegExp, int paren) {
		try{
			//prepare a RegularExpression checker
			RE reCmd = new RE(RegExp, RE.MATCH_MULTILINE);                
			// Null means the pattern found no match; callers treat null as an absent licence flag.
			if (!reCmd.match(string)) return null;
			// Group 0 is the whole match and group 1 the first parenthesised group; the licence
			// getters all ask for group 1, isLicenseValid for group 0.
			return reCmd.getParen(paren);
			
		}
		catch(RESyntaxException e){
			// A bad pattern is only logged, and the method then returns null as if nothing
			// matched.
			Logger.WARNING(e.getMessage(), e);	
		}
		return null;
	}

	public void handleLicenseFile() throws SiteException{
		// Licence file check at start-up: a decryption failure raises error code 124, and a
		// licence that fails handleLicense raises 125.
		String licenseFilePath = getSitePath()+c_LICENSE_FILE;
		byte [] buffer;
		try{
                    // The whole decrypted file is turned into bytes and back into a String below,
                    // which handleLicense then parses.
                    buffer = Encrypter.decryptFile(licenseFilePath).getBytes();
		}
		catch(Exception e){
			SiteException se = new SiteException("","124", new Object[0]);
                    throw se;
		}

		if (!handleLicense(new String(buffer)))
                {
			SiteException se = new SiteException("","125");
                    throw se;
		}
		//reset ConfigurationParameters LicenseRelatedParameters if it is not Pro
		if(getProActive() == 0){
			// A licence without the pro-active flag set forces the three licence-related
			// configuration switches off.
			ConfigurationParameters.getInstance().setLicenseRelatedParameters(false, false, false);
		}
	}

	/**
    * Checks if license is valid.
	* @param license a license string (multiple flags)
	* @return true if license is valid and false otherwise
    */
	public boolean isLicenseValid(String license) {
		// Flags must appear in this fixed order with S, D and P required: S7D50P1I3 passes, while
		// S7D50P1L1M0 fails because M has to come before L.
		String test = parse(license,"(^S\\d+D\\d+P[0|1](M[0|1])?(L[0|1])?(R[0|1])?(I\\d+)?(T[0|1])?(F[0|1])?(V[0|1])?(E[0|1])?$)",0);
                if(test==null)
                {
			return false;
		}
             return true;
	}


	/**
    * retrieves number of locales from license.
	* @param license a license string (multiple flags)
	* @return number of locales
    */
	private String getNumOfLocales(String license) {
		// Group 1 holds the digits after the first I: for S7D50P1I3 this returns "3".
		return parse(license,"I(\\d+)",1);
	}


    /**
    * retrieves site ID from license.
	* @param license a license string (multiple flags)
	* @return site ID
    */
	public String getSiteId(String license) {
		// Digits after the first S; in a string that passed isLicenseValid this is the leading
		// site number, for example "7" from S7D50P1.
		return parse(license,"S(\\d+)",1);
	}
                 
        
	/**
    * retrieves max devices from license.
	* @param license a license string (multiple flags)
	* @return max devices
    */
	private String getMaxDevices(String license) {
                // Digits after the first D: "50" from S7D50P1.
                return parse(license,"D(\\d+)",1);
	}

	/**
    * retrieves proActive value from license.
	* @param license a license string (multiple flags)
	* @return proActive value
    */
	private String getIsProActive(String license) {
                // One character after the first P, taken from the class [0|1].
                return parse(license,"P([0|1])",1);
	}
	
	/**
    * retrieves monitoring management add-on value from license.
	* @param license a license string (multiple flags)
	* @return monitoring management add-on value
    */
	private String getIsMonitoring(String license) {
                // Each single-flag getter below follows the same shape: one character after its
                // letter, or null when the letter is absent.
                return parse(license,"M([0|1])",1);
	}

	/**
    * retrieves reverseRAEnabled addOn value from license.
	* @param license a license string (multiple flags)
	* @return reverseRAEnabled addOn value
    */
	private String getIsReverseRAEnabled(String license) {
                return parse(license,"T([0|1])",1);
	}
        
	/**
    * retrieves FileTransfer addOn value from license.
	* @param license a license string (multiple flags)
	* @return FileTransfer addOn value
    */
	private String getIsFileTransferEnabled(String license) {
			return parse(license,"F([0|1])",1);
	}

	/**
    * retrieves light VSE value from license.
	* @param license a license string (multiple flags)
	* @return light VSE value
    */
	private String getIsLight(String license) {
			return parse(license,"L([0|1])",1);
	}

	/**
    * retrieves monitoring rebranded VSE value from license.
	* @param license a license string (multiple flags)
	* @return rebranded VSE value
    */
	private String getIsRebranded(String license) {
			return parse(license,"R([0|1])",1);
	}

    /**
     * The V digit is later turned into a VPNMode by handleLicense.
     */
    private String getVPNModeCode(String license) {
        return parse(license, "V([0|1])", 1);
    }
    
    private String getIsFileSharingEnabled(String license) {
        return parse(license, "E([0|1])", 1);
    }
	
	/**
	* Parses the license string and sets license parameters.
	* 
	* @param license
	*            a license string (multiple flags)
	* @return true if license is valid
	*/
	private boolean handleLicense(String license)
	{
		// Applies the licence to the instance fields only when it matches the full format, carries
		// this site's configured ID, and has both D and P values; any other case returns false and
		// leaves the fields untouched.
		if(!isLicenseValid(license))
			return false;

		String id = getSiteId(license);
		String maxDevices = getMaxDevices(license);
		String proActive = getIsProActive(license);
		String alarmMonitor = getIsMonitoring(license);
		String light = getIsLight(license);
		String rebranded = getIsRebranded(license);
        String numOfLocales = getNumOfLocales(license);
        String reverseRAEnabled = getIsReverseRAEnabled(license);
		String fileTransferEnabled = getIsFileTransferEnabled(license);
                String fileSharingEnabled = getIsFileSharingEnabled(license);
        String vpnModeCode = getVPNModeCode(license);
		
		// The licence site number must equal the configured site ID as text, so S007 does not
		// match a configured ID of 7.
		if(!ConfigurationParameters.getInstance().getSiteID().equals(id)){
			return false;
		}
		// Both values are required by the pattern in isLicenseValid, so this holds for every
		// licence that passed the check above.
		if(maxDevices != null && proActive != null){

			if(numOfLocales==null)
				_numOfLocales = 1;
			else 
				_numOfLocales = Integer.parseInt(numOfLocales);

			// The D digits must fit in an int; larger numbers throw NumberFormatException out of
			// this method.
			_MaxDevices = Integer.parseInt(maxDevices);
			_proActive = Integer.parseInt(proActive);
			if (alarmMonitor == null) _managementAddOns = 0;
			else _managementAddOns = Short.parseShort(alarmMonitor);
			if(light == null) _light = 0;
			else _light = Integer.parseInt(light);
			if(rebranded == null) _rebranded = 0;
			else _rebranded = Integer.parseInt(rebranded);
			if(reverseRAEnabled == null) _reverseRAEnabled = 0;
			else _reverseRAEnabled = Integer.parseInt(reverseRAEnabled);
			if(fileTransferEnabled == null) _fileTransferEnabled = 1; //file transfer stays enabled for licenses without the flag
			else _fileTransferEnabled = Integer.parseInt(fileTransferEnabled);
                        if(fileSharingEnabled == null) this.fileSharingEnabled = 0;
                        else this.fileSharingEnabled = Integer.parseInt(fileSharingEnabled);
            if (vpnModeCode == null) {
                vpnMode = VPNMode.NONE;
            } else {
                // The flag digit is parsed and handed to VPNMode.getInstance, so V0 and V1 each
                // map to whatever mode that method returns.
                vpnMode = VPNMode.getInstance(Integer.parseInt(vpnModeCode));
            }
            
			return true;
		}
		
		return false;
	}

	/**
    * Gets new license from input stream and save it to the file system.
	* @param EncryptedLicense a license read from the input stream
    */
	public void setNewLicense(String EncryptedLicense) throws SiteException{
		// Order matters: the new licence is decrypted, checked against the current Lite and
		// rebranded state, applied to the fields, and only then written to disk and announced to
		// service centres.
		try{
			String license = Encrypter.decryptStringForLicense(EncryptedLicense);
			// Read with \d rather than the class used by isLicenseValid, so this check runs before
			// the full format has been validated.
			String light = parse(license,"L(\\d)",1);
			// reject a Lite license when the current license is not Lite
			if ("1".equals(light) && _light==0){
				SiteException se = new SiteException("","131");
				throw se;
			}
			String rebranded = parse(license,"R(\\d)",1);
			try
			{
				// An R flag is allowed only when it matches the current rebranded state: with
				// _rebranded 0, a licence carrying R1 is rejected with code 132, while a licence
				// with no R flag passes this check.
				if (rebranded != null && (_rebranded != Integer.parseInt(rebranded)))
	            {
	                    //not licence to change rebranded
	                    SiteException se = new SiteException("","132");
	                    throw se;
	            }
			}
			catch (NumberFormatException e)
			{
				// A parse failure of the R digit is only logged, and the update goes on as if the
				// flag matched.
				Logger.ERROR("Failed to format License Rebranding flag.", e);
			}
			// Saved before handleLicense overwrites the field, so a 0 to 1 change can be detected
			// below.
			int previousFileTransferEnabled = _fileTransferEnabled;
			// handleLicense changes the in-memory licence fields before the file is written, so a
			// later write failure leaves the new flags active while the old licence stays on disk.
			if(!handleLicense(license)){
				SiteException se = new SiteException("","125");
				throw se;
			}else{ 
				//Trasnfer File Switched ON for the first time by a license change, enable transferfilemanager
				if (previousFileTransferEnabled == 0 && _fileTransferEnabled == 1){
					TransferFileManager.getInstance().activate();
				}
				//reset ConfigurationParameters LicenseRelatedParameters if it is not Pro
				if(getProActive() == 0){
					ConfigurationParameters.getInstance().setLicenseRelatedParameters(false, false, false);
				}
			}
			// The still-encrypted text is written, replacing the file's content.
			boolean success = HandleFiles.writeToFile(getSitePath() + c_LICENSE_FILE,EncryptedLicense, false, false);
			if(success){
				//send the registration settings with the new license
				SiteManagerFactory.getSiteManager().sendRegistrationSettings();
			}else{
				// A failed write is only logged: no exception is thrown and no registration
				// settings are sent.
				Logger.ERROR("Failed to save new license to file");
			}
		}catch(SiteException se){
			// SiteExceptions with their own codes, such as 131 and 132, pass through unchanged;
			// any other exception becomes code 125.
			throw se;
		}catch(Exception e){
			SiteException se = new SiteException("","125");
			throw se;
		}
	}


	/**
     * Called in order to save all the changes in all the properties
	 */
	public synchronized boolean saveAll()
	{
		// Only writes proxy.properties from the current system properties; the return value is
		// always true.
		storeProxyParams();
		return true;
	}
	
	/**
	* Sends the registration settings to all active service centers.
	*/
	public Message sendRegistrationSettings() {
		// Sends to every active service centre and collects the IDs of those that failed, so one
		// failure still gives a success message that carries the failure list.
		RemoteServerFacade remoteServers = RemoteServerFacadeFactory.getRemoteServers();
		int countSends = 0;
		boolean failed = false;
		int failedCount = 0;
		Message message = null;
		StringBuffer resultID = new StringBuffer();
		try{
                    List<RemoteServerEntity> servers = remoteServers.getActiveServiceCenters();
                    // With no active service centres, a send-failed message is returned at once
                    // and nothing is built or sent.
                    if (servers.size() == 0) {
                        message = new Message(false, IMessageConstants.c_MSG_ADM_SEND_FAILED, new Object[0]);
                        Logger.ERROR(message.getText());
                        return message;
                    }
                    for (RemoteServerEntity remoteServerEntity : servers) {
				countSends++;
				String ret = sendRegistrationSettings(remoteServerEntity);
				// An empty return means sent, or timed out; anything else is an "ID : ..." text
				// that is appended to the failure list.
				if(!ret.equals("")){
					// A separator is added before every entry but the first: two failures give "ID
					// : a, ID : b".
					if(failed)resultID.append(", ");
					resultID.append(ret);
					failed = true;
					failedCount++;
				}
			}
                    // Raised only when every send failed, for example 3 of 3; this exception is
                    // caught below and turned into the failure message.
                    if (failedCount == countSends) {
				throw new Exception("all vendors registration failed");
                    }
			// The first argument is 1 when at least one centre failed and 0 otherwise, followed by
			// the failed IDs and the site's friendly name.
			message = new Message(true, IMessageConstants.c_MSG_ADM_SEND_REGISTRATION_SETTINGS_SUCCESS, new Object[]{new Short(failed?"1":"0"), resultID.toString(), ConfigurationParameters.getInstance().getFriendlyName()});
			Logger.LOG(message.getText());
		}catch(Exception e){
			message = new Message(false, IMessageConstants.c_MSG_ADM_SEND_REGISTRATION_SETTINGS_FAILED, new Object[]{((ConfigurationParameters.getInstance()).getFriendlyName())});
			Logger.ERROR(message.getText(), e);
		}
		return message;	
	}
	
	/**
	 * Returns an empty string on success and the "ID : " text for the server on failure, so the
	 * caller can build its list.
	 */
	private String sendRegistrationSettings(RemoteServerEntity remoteServerEntity){
		try{
			Logger.LOG("Building registration settings for "+remoteServerEntity);
			SendablePackage registrationPackage =
					new RegistrationSettingsBuilder().buildRegistrationSettings(remoteServerEntity);
			RemoteServerFacadeFactory.getRemoteServers().sendMessage(remoteServerEntity.getServerId(), registrationPackage);
			return "";
		}catch(UnknownHostException e){
			Logger.ERROR("Host is unknown" + remoteServerEntity.getServerId(),e);
			return "ID : "+remoteServerEntity.getServerId();
		}catch(TimeOutException te){
			return "";
		}catch(Exception e){
			Logger.ERROR("Error Send Registration", e);
			return "ID : "+remoteServerEntity.getServerId();
		}
	}

        /**
         * Records HeartBeatStatus in paramsToSave only when it differs from the stored value, and
         * tells the remote servers when either the status or the interval settings changed.
         */
        public void setHeartbeatStatus(boolean value, boolean hbSettingsChanged, HashMap<String, Object> paramsToSave) {
            boolean hbValueChanged = false;
            // A missing HeartBeatStatus value reads as false, because Boolean.valueOf returns
            // false for null.
            boolean heartBeatStatus = Boolean.valueOf(ConfigurationParameters.getInstance().getValue("HeartBeatStatus"));
            if (heartBeatStatus != value) {
                paramsToSave.put("HeartBeatStatus", String.valueOf(value));
                hbValueChanged = true;
            }
            // With neither change, the remote servers are not contacted at all.
            if (hbValueChanged || hbSettingsChanged) {
                RemoteServerFacade remoteServers = RemoteServerFacadeFactory.getRemoteServers();
                remoteServers.changeHBStatus(value);
            }
        }

	/**
	* Sets the advanced properties inside the site server: proxy,
	* active etc.
	* @param paramsFromHeader advanced properties to set
	* @return message describing the status of the operation
	*/
	public synchronized Message setSiteServerAdvancedProperties(Hashtable paramsFromHeader) {
		// Validates the mail server, gathers every setting into paramsToSave, applies the gateway,
		// heartbeat, log-level and proxy changes, and only then hands paramsToSave to
		// ConfigurationParameters and rewrites proxy.properties.
		MailUtil mailUtil = MailUtil.getInstance();

		Message message = null, syslogMessage = null, snmpMessage = null;
		boolean goodMailProperties = true;
		HashMap<String, Object> paramsToSave = new HashMap<String, Object>();
		ConfigurationParameters cp =ConfigurationParameters.getInstance();
		try {
			String serverHost = (String)paramsFromHeader.get("ServerHost"); 
			// we're not checking the Outgoing Mail server on lite vse or when running plain vse without the server details
			if (!isLiteVSE() && !serverHost.isEmpty()) {
				// The check contacts the server with the submitted credentials; any exception it
				// throws marks the mail settings as bad.
				mailUtil.checkOutGoingServer("smtp", serverHost, (String)paramsFromHeader.get("User"), (String)paramsFromHeader.get("Password"));
				goodMailProperties = true;
			}
		}
		catch (Exception e)
		{
			// A null ServerHost also ends up here, through isEmpty in the condition above, unless
			// the site is Lite, in which case the condition stops before isEmpty.
			goodMailProperties = false;
			Logger.ERROR(IMessageConstants.c_MSG_ADM_ATTEMPT_TO_SET_WRONG_MAIL_SERVER, new Object[]{"ServerHost"}, e);
		}
		
		try {
			paramsToSave.put("DebugLevel",paramsFromHeader.get("DebugLevel"));
			
			// These form fields are treated as checkboxes: any value, even an empty string, means
			// true, and only an absent key means false.
			Object value = paramsFromHeader.get("AutoActivation");
			if(value != null) paramsToSave.put("AutoActivation", String.valueOf(true));
			else paramsToSave.put("AutoActivation", String.valueOf(false));

			value = paramsFromHeader.get("AutoSelfSend");
			if(value != null) paramsToSave.put("AutoSelfSend", String.valueOf(true));
			else paramsToSave.put("AutoSelfSend", String.valueOf(false));
			
			value = paramsFromHeader.get("ToolkitAutoPollingEnabled");
			if(value != null) paramsToSave.put("ToolkitAutoPollingEnabled", String.valueOf(true));
			else paramsToSave.put("ToolkitAutoPollingEnabled", String.valueOf(false));
			
			// The two size limits are saved only when present; when absent the stored value is
			// left as it is.
			value = paramsFromHeader.get("DBMaxSizeMb");
			if(value != null) paramsToSave.put("DBMaxSizeMb", value.toString());

			value = paramsFromHeader.get("RASessionsDBMaxSizeMb");
			if(value != null) paramsToSave.put("RASessionsDBMaxSizeMb", value.toString());
			
			value = paramsFromHeader.get("IgnoreLastUpdate");
			if(value != null) paramsToSave.put("IgnoreLastUpdate", String.valueOf(true));
			else paramsToSave.put("IgnoreLastUpdate", String.valueOf(false));
			
			value = paramsFromHeader.get("PeriodicReportOnlineActive");
			if(value != null) paramsToSave.put("PeriodicReportOnlineActive", String.valueOf(true));
			else paramsToSave.put("PeriodicReportOnlineActive", String.valueOf(false));

			value = paramsFromHeader.get("PeriodicReportOfflineActive");
			if(value != null) paramsToSave.put("PeriodicReportOfflineActive", String.valueOf(true));
			else paramsToSave.put("PeriodicReportOfflineActive", String.valueOf(false));
			
			paramsToSave.put("MaximumReports",paramsFromHeader.get("MaximumReports"));
		    paramsToSave.put("MaxNumberOfDataCollectionFilesPerDevice",paramsFromHeader.get("MaxNumberOfDataCollectionFilesPerDevice"));
		    // The submitted number is multiplied by 1024 before saving: "5" is stored as "5120"; a
		    // missing or non-numeric value throws and fails the whole update.
		    paramsToSave.put("MaximumCapacity",String.valueOf((Long.parseLong((String)paramsFromHeader.get("MaximumCapacity")) * 1024l)));
			paramsToSave.put("Notify",paramsFromHeader.get("Notify"));


			//syslog gateway update
			syslogMessage = updateSysLogParams(paramsFromHeader, paramsToSave);
			
			//snmp events gateway update
			snmpMessage = updateSnmpEventParams(paramsFromHeader, paramsToSave);
			
			//update HeartBeat Settings
			updateHeartbeatSettings(paramsFromHeader, paramsToSave);
			
			MessageMngr messageMngr = MessageMngr.getInstance();
			// The new debug level takes effect in the message manager at once, before the
			// configuration is saved.
			messageMngr.setFilterLevel(Short.parseShort((String)paramsFromHeader.get("DebugLevel")));

			if(goodMailProperties){ //is properly working properties needs to be saved?
				paramsToSave.put("User", paramsFromHeader.get("User"));
				paramsToSave.put("Password",paramsFromHeader.get("Password"));
				paramsToSave.put("ServerHost", paramsFromHeader.get("ServerHost"));
			}
			//set SNMP params
			setSNMPNotificationParams(paramsFromHeader, paramsToSave);
			//set Proxy params
			Properties prop = getProxySettingsProp(paramsFromHeader);
			// The logged-in user is passed so that a change to the proxy settings raises an alarm
			// naming that user as a local originator.
			writeProxyToSystemProperties(prop, (String)paramsFromHeader.get("LoginName"), "Local");
			
			// Every collected value is handed to the configuration in one call, after all gateway
			// and heartbeat updates have added their entries.
			cp.setAdvancedSettings(paramsToSave);
			
			// Rewrites proxy.properties from the system properties just updated above.
			saveAll();

			if(goodMailProperties){
				message = new Message(true, IMessageConstants.c_MSG_ADM_UPDATE_SITE_SUCCESS, new Object[0]);	
			}else{
				message = new Message(false, IMessageConstants.c_MSG_ADM_UPDATE_SITE_SUCCESS_WRONG_MAIL, new Object[0]);
			}
            // This alarm is raised only when every step above succeeded, whether or not the mail
            // settings passed their check.
            HashMap alarmParams = new HashMap(3);
            alarmParams.put("$originator_user",paramsFromHeader.get("LoginName"));
            alarmParams.put("$originator_type", "Local");
            // site server settings modified alarm
            CorrelationHandler.getInstance().handleSystemAlarm(2359317,true,alarmParams);

		}
		catch (Exception e)
		{
			// Any failure after the mail check gives the failed message; settings applied before
			// the failure, such as gateway ports, are not undone.
			message = new Message(false, IMessageConstants.c_MSG_ADM_UPDATE_SITE_FAILED, new Object[0]);
			Logger.ERROR(message.getText(),e);
		}
		// Gateway port warnings are appended even to a failure message, as long as they were
		// produced before the failure.
		if (syslogMessage != null) message.appendMessage(syslogMessage);
		if (snmpMessage != null) message.appendMessage(snmpMessage);
		return message;
	}

	//--------------Proxy Authentication-----------------

	private Properties getProxyAuthenticationProp(Hashtable paramsFromHeader) {
		// Copies only the proxy authentication fields present in the request into property keys
		// prefixed with siteServer.; absent fields are left out rather than set empty.
		Properties prop = new Properties();
			
		String proxyAuthUser = (String)paramsFromHeader.get("ProxyAuthUser");
		String proxyAuthPass = (String)paramsFromHeader.get("ProxyAuthPass");
		String proxyAuthDomain = (String)paramsFromHeader.get("ProxyAuthDomain");
		String proxyAuthScheme = (String)paramsFromHeader.get("ProxyAuthScheme");

		if(proxyAuthUser != null)
			prop.put("siteServer.ProxyAuthUser", proxyAuthUser);
		if(proxyAuthPass != null)
			prop.put("siteServer.ProxyAuthPass", proxyAuthPass);
		if(proxyAuthDomain != null)
			prop.put("siteServer.ProxyAuthDomain", proxyAuthDomain);
		if(proxyAuthScheme != null)
			prop.put("siteServer.ProxyAuthScheme", proxyAuthScheme);
		return prop;
	}


	/**
	 * Sets the user name and the password for the proxy.
	 * These details are stored inside the site properties.
	 * @param paramsFromHeader proxy parameters received from the user
	 */
	public synchronized void setProxyAuthentication(Hashtable paramsFromHeader) {
		// Copies the submitted authentication values into system properties, persists them, and
		// then rebuilds the Proxy-Authorization header from the same values.
		Properties prop = getProxyAuthenticationProp(paramsFromHeader);
		Enumeration enume = prop.propertyNames();
		while(enume.hasMoreElements()) {
				String propName = (String)enume.nextElement();
				String propValue = (String)prop.get(propName);
				System.setProperty(propName,propValue);
		}
		// Must follow the loop, because storeProxyParams reads the values from system properties,
		// not from prop.
		storeProxyParams();
		
		setAuthPropToSysParam(prop);
	}

	/**
	 * Sets the Proxy-Authorization system property: NTLM for the NTLM scheme, Basic with Base64
	 * credentials otherwise, or empty when the user or password is missing or the user is empty.
	 */
	private void setAuthPropToSysParam(Properties prop){
            String proxyAuthUser = prop.getProperty("siteServer.ProxyAuthUser");
            String proxyAuthPass = prop.getProperty("siteServer.ProxyAuthPass");
            //Handle NTLM
            String proxyAuthSceme = prop.getProperty("siteServer.ProxyAuthScheme","");
            Properties systemproperties = System.getProperties();
            if(proxyAuthUser != null && proxyAuthPass != null && proxyAuthUser.length() > 0){
                // The scheme is compared ignoring case, so ntlm and NTLM both select the NTLM
                // header value.
                if(proxyAuthSceme.equalsIgnoreCase("NTLM")){
                    systemproperties.put("Proxy-Authorization", "NTLM");
                }else{
                    // Base64 of user:password: user a with password b gives "a:b", encoded as
                    // YTpi, stored as "Basic YTpi".
                    String se = java.util.Base64.getEncoder().encodeToString((proxyAuthUser + ":" + proxyAuthPass).getBytes());
                    systemproperties.put("Proxy-Authorization", "Basic " + se);	
                }
            }
            else 
                systemproperties.put("Proxy-Authorization", "");
	}
	
	/**
	 * Writes proxy.properties from whatever the system properties currently hold, so callers must
	 * update the system properties first.
	 */
	private void storeProxyParams() {
		String fileName = getPathForConfiguration()+"proxy.properties";
		Properties prop = new Properties();
		Properties stsProp = System.getProperties();
		//store only proxy params
		String proxyAuthUser = stsProp.getProperty("siteServer.ProxyAuthUser");
		String proxyAuthPass = stsProp.getProperty("siteServer.ProxyAuthPass");
		String proxyAuthDomain = stsProp.getProperty("siteServer.ProxyAuthDomain");
		// At this point encrypt password to avoid keeping it open text inside prop

	if(proxyAuthUser != null) 
		prop.put("siteServer.ProxyAuthUser", Encrypter.encryptString(proxyAuthUser));
	// The password and domain are encrypted the same way as the user; loadProxyParams decrypts all
	// three.
	if(proxyAuthPass != null)
		prop.put("siteServer.ProxyAuthPass", Encrypter.encryptString(proxyAuthPass));
      if(proxyAuthDomain != null)
          prop.put("siteServer.ProxyAuthDomain", Encrypter.encryptString(proxyAuthDomain));

		// Keys missing from the system properties are left out of the file rather than written
		// empty.
		if(stsProp.getProperty("proxySet") != null)
			prop.put("proxySet", stsProp.getProperty("proxySet"));
		if(stsProp.getProperty("http.proxyHost") != null)
			prop.put("http.proxyHost", stsProp.getProperty("http.proxyHost"));
		if(stsProp.getProperty("http.proxyPort") != null)
			prop.put("http.proxyPort", stsProp.getProperty("http.proxyPort"));
		if(stsProp.getProperty("https.proxySet") != null)
			prop.put("https.proxySet", stsProp.getProperty("https.proxySet"));
		if(stsProp.getProperty("https.proxyHost") != null)
			prop.put("https.proxyHost", stsProp.getProperty("https.proxyHost"));
		if(stsProp.getProperty("https.proxyPort") != null)
			prop.put("https.proxyPort", stsProp.getProperty("https.proxyPort"));

		if(stsProp.getProperty("siteServer.ProxyAuthScheme") != null)
			prop.put("siteServer.ProxyAuthScheme",stsProp.getProperty("siteServer.ProxyAuthScheme"));
		if(stsProp.getProperty("siteServer.NTLM.msgFlags") != null)
			prop.put("siteServer.NTLM.msgFlags",stsProp.getProperty("siteServer.NTLM.msgFlags"));
		if(stsProp.getProperty("siteServer.NTLM.lmRes") != null)
			prop.put("siteServer.NTLM.lmRes",stsProp.getProperty("siteServer.NTLM.lmRes"));
		if(stsProp.getProperty("siteServer.NTLM.ntRes") != null)
			prop.put("siteServer.NTLM.ntRes",stsProp.getProperty("siteServer.NTLM.ntRes"));
						
		//save props
		FileOutputStream file = null;
		try {
				// The file is overwritten on each call, so keys no longer set in the system
				// properties disappear from it.
				file = new FileOutputStream(fileName);
				prop.store(file, "Proxy Settings");
				file.close();
		}
		catch (Exception ex) {
				// On failure the stream is closed here, and the write error is logged after that.
				try{
					if(file!=null)
						file.close();
				}catch(Exception ioe){
					Logger.LOG("Message: " + ioe.getMessage());
				}
				Logger.ERROR("Error in writing properties to the file " + fileName+"   ERROR:"+ex.getMessage());
		}
	}

	/**
	 * Reads proxy.properties and replaces the three encrypted authentication values with their
	 * decrypted forms before returning.
	 */
	private Properties loadProxyParams() {
		
		Properties prop = null;
		// Same directory as getPathForConfiguration, spelled out from its parts.
		String fileName = getPathForSiteData()+ISiteConstants.c_PTH_CONFIGURATION+"proxy.properties";
		try {
			// Created before the file is opened, so a missing file gives an empty Properties
			// object instead of null.
			prop = new Properties();
			try (FileInputStream file = new FileInputStream(fileName)) {
				prop.load(file);
			}
			String proxyAuthUser = prop.getProperty("siteServer.ProxyAuthUser");
			String proxyAuthPass = prop.getProperty("siteServer.ProxyAuthPass");
			String proxyAuthDomain = prop.getProperty("siteServer.ProxyAuthDomain");
			// Each value is decrypted only when its key is present; other keys are returned as
			// read.
			if(proxyAuthUser != null) 
			{
				prop.put("siteServer.ProxyAuthUser", Encrypter.decryptString(proxyAuthUser));
			}
			if(proxyAuthPass != null)
			{
				prop.put("siteServer.ProxyAuthPass", Encrypter.decryptString(proxyAuthPass).toString());
			}
			if(proxyAuthDomain != null)
            {
                prop.put("siteServer.ProxyAuthDomain", Encrypter.decryptString(proxyAuthDomain).toString());
            }

		}
		catch (IOException ioex) {
			Logger.ERROR("Error in reading the properties file "+fileName);
		}
		return prop;
	}
	
	
	/**
	* Stores the Site Server general dynamic parameters.
	*/
	void storeGeneralDynamicParams() {
		// Writes the two timestamps from system properties plus the current build number;
		// Properties rejects null values, so both system properties must already be set, as
		// loadGeneralDynamicParams ensures.
		Properties prop = new Properties();
		String fileName = getPathForConfiguration()+"general_dynamic.properties";
		
		prop.put("siteServer.general.lastUpdateDateOfDeviceList", System.getProperty("siteServer.general.lastUpdateDateOfDeviceList"));
		prop.put("siteServer.general.lastSendDateOfPeriodicReport", System.getProperty("siteServer.general.lastSendDateOfPeriodicReport"));
		// The build number comes from the configuration, not from a system property.
		prop.put("siteServer.general.lastBuildNo", ConfigurationParameters.getInstance().get_buildNo());
		
		//save props
		FileOutputStream file = null;
		
		try
		{
			file = new FileOutputStream(fileName);
			prop.store(file, "General Dynamic Properties");
		}
		catch (IOException ioex) {
			Logger.ERROR("Error in writing the properties file "+fileName);
		}
		finally
		{
			if(file!=null)
			{
				try {
					file.close();
				} catch (IOException ioe) {
					Logger.LOG(ioe.getMessage());
				}
			}
		}			
	}
	
	/**
	* Loads the Site Server general dynamic parameters.
	*/
	private void loadGeneralDynamicParams()
	{
		// Reads general_dynamic.properties, fills in defaults for missing timestamps, and copies
		// every entry, not only the two timestamps, into system properties.
		Properties prop = new Properties();
		
		String fileName = getPathForConfiguration()+"general_dynamic.properties";
		
		FileInputStream file = null;	
		
		try 
		{
			file = new FileInputStream(fileName);
			prop.load(file);
		}
		catch (IOException ioex) {
			// A missing or unreadable file is only logged; the defaults below still get set.
			Logger.ERROR("Error in reading the properties file "+fileName);
		}
		finally
		{
			if(file!=null)
			{
				try
				{
					file.close();
				}
				catch (IOException ioe) 
				{
					Logger.LOG(ioe.getMessage());
				}
			}
		}
		
		String lastUpdateDateOfDevice = prop.getProperty("siteServer.general.lastUpdateDateOfDeviceList");
		String lastSendDateOfPeriodicReport = prop.getProperty("siteServer.general.lastSendDateOfPeriodicReport");
		
		// A first start with no recorded date uses the current time in milliseconds, and a missing
		// periodic report date becomes "0".
		if(lastUpdateDateOfDevice == null)
			prop.put("siteServer.general.lastUpdateDateOfDeviceList", String.valueOf(System.currentTimeMillis()));
		
		if(lastSendDateOfPeriodicReport == null)
			prop.put("siteServer.general.lastSendDateOfPeriodicReport", "0");

		// Copying into system properties is what the later getters and storeGeneralDynamicParams
		// read from.
		Enumeration enume = prop.propertyNames();
		
		while(enume.hasMoreElements()) 
		{
			String propName = (String)enume.nextElement();
			String propValue = (String)prop.get(propName);
			System.setProperty(propName,propValue);
		}
	}


	//------------------- Auto Proxy Detection --------


	/**
	 * Sets proxy parameters from the result of the client-side proxy
	 * detection. If a proxy host and port were detected the proxy
	 * parameters are set.
	 * @param params detection result and proxy parameters
	 * @return message describing the result of the detection
	 */
	public String setAutoProxySetting(Hashtable params)
	{
			// The IsPolicyProblem parameter must be present; its value is compared ignoring case,
			// so TRUE also counts.
			boolean isPolicyProblem = ((String)params.get("IsPolicyProblem")).equalsIgnoreCase("true");
			if (isPolicyProblem) {
				Logger.ERROR("The applet could not execute the detection. Please contact support.");
				return (new String("The applet could not execute the detection. Please contact support."));
			}

			String proxyHost = (String)params.get("ProxyHost");
			String proxyPort = (String)params.get("ProxyPort");

			// Both host and port must be non-empty; otherwise nothing is written and the not-found
			// text is returned.
			if (proxyHost != null && proxyPort != null && proxyHost.length() >= 1 && proxyPort.length() >= 1) {
				Properties prop = getProxySettingsProp(params);
				// Raises the proxy-change alarm with the originator type External when the
				// detected values differ from the current ones.
				writeProxyToSystemProperties(prop, (String)params.get("LoginName"), "External");
				return(new String("The proxy server was found at host " + proxyHost + " on port " + proxyPort + "."));
			}
			else
				return(new String("Proxy settings not found"));
	}
	
	/**
	 * Sets the Proxy-Authorization header, then copies the full proxy configuration into system
	 * properties only if something differs from what is already there, installing the
	 * authenticator and, given a user and origin, raising an alarm.
	 */
	private synchronized void writeProxyToSystemProperties(Properties prop, String userName, String origType)
	{
		// The header is set on every call, even when the comparison below finds no change.
		setAuthPropToSysParam(prop);
		Properties systemproperties = System.getProperties();
		
		String sProxyAuthUser = prop.getProperty("siteServer.ProxyAuthUser","");
		String sProxyAuthPass = prop.getProperty("siteServer.ProxyAuthPass","");
		String sProxyAuthDomain = prop.getProperty("siteServer.ProxyAuthDomain","");
		//Handle NTLM
		String sProxyAuthScheme = prop.getProperty("siteServer.ProxyAuthScheme","");
			
		String sHTTPEnable = prop.getProperty("proxySet","");
		String sHTTPHost = prop.getProperty("http.proxyHost","");
		String sHTTPPort = prop.getProperty("http.proxyPort","");
		String sSecuredEnable = prop.getProperty("https.proxySet","");
		String sSecuredHost = prop.getProperty("https.proxyHost","");
		String sSecuredPort = prop.getProperty("https.proxyPort","");
			
		String spProxyAuthUser = systemproperties.getProperty("siteServer.ProxyAuthUser","");
		String spProxyAuthPass = systemproperties.getProperty("siteServer.ProxyAuthPass","");
		String spProxyAuthDomain = systemproperties.getProperty("siteServer.ProxyAuthDomain","");
		//Handle NTLM
		String spProxyAuthScheme = systemproperties.getProperty("siteServer.ProxyAuthScheme","");
			
		String spHTTPHost = systemproperties.getProperty("http.proxyHost","");
		String spHTTPPort = systemproperties.getProperty("http.proxyPort","");
		String spSecuredHost = systemproperties.getProperty("https.proxyHost","");
		String spSecuredPort = systemproperties.getProperty("https.proxyPort","");
		String spHTTPEnable = systemproperties.getProperty("proxySet","");
		String spSecuredEnable = systemproperties.getProperty("https.proxySet","");
			
		// Hosts, ports and enable flags are compared ignoring case, credentials exactly; the XOR
		// terms also force a rewrite when a new host is set but not enabled while the current host
		// is non-empty, for example new host h with proxySet false against a current host h.
		if( !sHTTPHost.equalsIgnoreCase(spHTTPHost) || !sHTTPPort.equalsIgnoreCase(spHTTPPort) || !sHTTPEnable.equalsIgnoreCase(spHTTPEnable) ||
			    !sSecuredEnable.equalsIgnoreCase(spSecuredEnable) || !sSecuredHost.equalsIgnoreCase(spSecuredHost) || !sSecuredPort.equalsIgnoreCase(spSecuredPort) ||
			    !sProxyAuthScheme.equals(spProxyAuthScheme) || !sProxyAuthUser.equals(spProxyAuthUser) || !sProxyAuthPass.equals(spProxyAuthPass) || !sProxyAuthDomain.equals(spProxyAuthDomain) ||
			    ( (sHTTPHost.length() > 0 && sHTTPEnable.equalsIgnoreCase("true")) ^ (spHTTPHost.length() > 0) ) ||
			    ( (sHTTPPort.length() > 0 && sHTTPEnable.equalsIgnoreCase("true")) ^ (spHTTPPort.length() > 0) ) ||
			    ( (sSecuredHost.length() > 0 && sSecuredEnable.equalsIgnoreCase("true")) ^ (spSecuredHost.length() > 0) ) ||
			    ( (sSecuredPort.length() > 0 && sSecuredEnable.equalsIgnoreCase("true")) ^ (spSecuredPort.length() > 0) ))
		{
			//	fill new Proprties
			//Handle NTLM
			systemproperties.setProperty("siteServer.ProxyAuthUser",prop.getProperty("siteServer.ProxyAuthUser",""));
			systemproperties.setProperty("siteServer.ProxyAuthPass",prop.getProperty("siteServer.ProxyAuthPass",""));
			systemproperties.setProperty("siteServer.ProxyAuthDomain",prop.getProperty("siteServer.ProxyAuthDomain",""));
			systemproperties.setProperty("siteServer.ProxyAuthScheme",prop.getProperty("siteServer.ProxyAuthScheme",""));
			systemproperties.setProperty("http.proxyHost",prop.getProperty("http.proxyHost",""));
			systemproperties.setProperty("http.proxyPort",prop.getProperty("http.proxyPort",""));
			systemproperties.setProperty("https.proxyHost",prop.getProperty("https.proxyHost",""));
			systemproperties.setProperty("https.proxyPort",prop.getProperty("https.proxyPort",""));
			systemproperties.setProperty("proxySet",prop.getProperty("proxySet",""));
			systemproperties.setProperty("https.proxySet",prop.getProperty("https.proxySet",""));

			// added for NTLM
			systemproperties.setProperty("siteServer.NTLM.msgFlags",prop.getProperty("siteServer.NTLM.msgFlags",""));
			systemproperties.setProperty("siteServer.NTLM.lmRes",prop.getProperty("siteServer.NTLM.lmRes",""));
			systemproperties.setProperty("siteServer.NTLM.ntRes",prop.getProperty("siteServer.NTLM.ntRes",""));
			// Java's NTLM support reads the domain from http.auth.ntlm.domain, so the site's
			// domain value is copied there as well.
			systemproperties.setProperty("http.auth.ntlm.domain",prop.getProperty("siteServer.ProxyAuthDomain",""));
			// Replaces the process-wide default authenticator, so every later proxy challenge
			// reads its credentials from the system properties.
			Authenticator.setDefault(new ProxyAuthenticator());

			// Loads at start-up pass nulls here, so only user-driven changes raise the alarm.
			if(userName != null && origType != null){
				HashMap alarmParams = new HashMap(3);
				alarmParams.put("$originator_user",userName);
				alarmParams.put("$originator_type", origType);
				// proxy settings modified alarm
				CorrelationHandler.getInstance().handleSystemAlarm(2359333,true,alarmParams);
			}
		}
	}
	
	/**
	 * Only the value on, compared ignoring case, enables a proxy: EnableHTTP set to on gives
	 * proxySet true, while an absent field or any other value gives false.
	 */
	private Properties getProxySettingsProp(Hashtable hParams)
	{
		Properties prop = new Properties();
		String sHTTPEnable=null,sHTTPHost=null,sHTTPPort=null,sSecuredEnable=null,sSecuredHost=null,sSecuredPort=null;
			
		sHTTPEnable = (String) hParams.get("EnableHTTP");
		sSecuredEnable = (String) hParams.get("EnableSecured");
		prop.setProperty("proxySet",(sHTTPEnable==null || !sHTTPEnable.equalsIgnoreCase("on"))?"false":"true");
		sHTTPHost = (String) hParams.get("ProxyHTTPHost");
		// Empty hosts and ports are left out, so writeProxyToSystemProperties reads them through
		// its empty-string defaults.
		if(sHTTPHost!=null && sHTTPHost.length()>0)
			prop.setProperty("http.proxyHost",sHTTPHost);
		sHTTPPort = (String) hParams.get("ProxyHTTPPort");
		if(sHTTPPort!=null && sHTTPPort.length()>0)
			prop.setProperty("http.proxyPort",sHTTPPort);
		prop.setProperty("https.proxySet",(sSecuredEnable==null || !sSecuredEnable.equalsIgnoreCase("on"))?"false":"true");
		sSecuredHost = (String) hParams.get("ProxySecuredHost");
		if(sSecuredHost!=null && sSecuredHost.length()>0)
			prop.setProperty("https.proxyHost",sSecuredHost);
		sSecuredPort = (String) hParams.get("ProxySecuredPort");
		if(sSecuredPort!=null && sSecuredPort.length()>0)
			prop.setProperty("https.proxyPort",sSecuredPort);
		// Authentication values present in the request are added to, and can override, the host
		// and port entries.
		prop.putAll(getProxyAuthenticationProp(hParams));

		return prop;
	}

	/**
	* Sets the registration information: contact details, friendly name
	* and location.
	* @param paramsFromHeader parameters to set
	* @return message describing the status of operation
	*/
	public synchronized Message setSiteServerProperties(Hashtable paramsFromHeader) {
		// All eight registration fields are required; a missing one throws NullPointerException at
		// toString, which gives the failure message and leaves the configuration unchanged.
		Message message = null;
		HashMap<String, String> paramsToSave = new HashMap<String, String>();
		ConfigurationParameters cp =ConfigurationParameters.getInstance();
		try {
			paramsToSave.put("ContactFirstName",paramsFromHeader.get("ContactFirstName").toString());
			paramsToSave.put("ContactMiddleName",paramsFromHeader.get("ContactMiddleName").toString());
			paramsToSave.put("ContactLastName",paramsFromHeader.get("ContactLastName").toString());
			paramsToSave.put("ContactPhone",paramsFromHeader.get("ContactPhone").toString());
			paramsToSave.put("ContactCompany",paramsFromHeader.get("ContactCompany").toString());
			paramsToSave.put("FriendlyName",paramsFromHeader.get("FriendlyName").toString());
			paramsToSave.put("Location",paramsFromHeader.get("Location").toString());
			paramsToSave.put("ContactEmail",paramsFromHeader.get("ContactEmail").toString());

			// Saved in one call only after all eight values were read.
			cp.setRegistrationInfo(paramsToSave);

			
			message = new Message(true, IMessageConstants.c_MSG_ADM_UPDATE_SITE_SUCCESS, new Object[0]); 
			Logger.LOG(message.getText());	
			HashMap alarmParams = new HashMap(3);
			alarmParams.put("$originator_user",paramsFromHeader.get("LoginName"));
			alarmParams.put("$originator_type", "Local");
			// registration info modified alarm
			CorrelationHandler.getInstance().handleSystemAlarm(2359315,true,alarmParams);
		}catch (Exception e){
			message = new Message(false, IMessageConstants.c_MSG_ADM_UPDATE_SITE_FAILED, new Object[0]);
			Logger.ERROR(message.getText(),e);
		}
		return message;
	}
	
	/**
	* Returns the current state of Site Server.
	*  @return XML with appropriate information
	*/
	public String toStringXML() {

		// Builds a SiteServer element, tagged with the site ID, holding the configuration, the
		// proxy settings and the current database and certificate figures.
		XMLBuilder builder = new XMLBuilder();

		Hashtable<String,String> attr = new Hashtable<String,String>(1);
		attr.put("ID", (ConfigurationParameters.getInstance()).getSiteID());
		
		//create SiteServer xml
		builder.addElement("SiteServer", attr, false);
		//Add ConfigurationParametes XML SMART STRING.
		builder.addNode(ConfigurationParameters.getInstance().toMemSmartString());

		//Add Proxy XML SMART STRING.
		builder.addNode(toStringProxyXML());

		builder.addElement("ProActive", String.valueOf(getProActive()));
		try
		{
			// A capacity lookup failure is logged and the Capacity element is left out; the rest
			// of the document is still built.
			builder.addElement("Capacity",DataCollectionDBFactory.createDataCollectionDB().getDataCollectionCapacity());
		}
		catch (SiteException e){
			Logger.ERROR("Failed to get the Capacity from Data Collection DB.",e);
		}
		
		PeriodicReportRepository periodicReport = PeriodicReportRepositoryImpl.getInstance();
		builder.addElement("CurrentNumberOfReports", String.valueOf(new ProblemReportHandler().getNumberOfReports()));
		builder.addElement("DBUsagePercentage", String.valueOf(periodicReport.getDBCapacityUsageInPercents()));
		builder.addElement("DBSize", String.valueOf(periodicReport.getDBSize()));
        
		TaskDBLayer taskDBLayer = TaskDBLayer.getInstance();
		builder.addElement(c_RA_SESSION_DB_USAGE_PERCENTAGE, String.valueOf(taskDBLayer.getSessionsDbUsageInPercentage()));
		builder.addElement(c_RA_SESSION_DB_SIZE_MB, String.valueOf(taskDBLayer.getSessionsDBSizeInMb()));
		
		// An empty fingerprint element is written when the certificate cannot be read.
		String certFingerprint = "";
		try
		{
			certFingerprint = KeystoreManager.getVSECertificateFingerprint();
		} catch (Exception e)
		{
			Logger.ERROR("Failed to get VSE Certificate fingerprint",e);
		} 
		builder.addElement(c_FINGERPRINT, certFingerprint);
		
		//close doc
		builder.closeDoc();

		return builder.toString();	
	}

	/**
	* Updates the Syslog parameters, i.e. the port number on which the
	* server listens and the DB capacity.
	* @param params parameters to update
	* @param paramsToSave parameters to be saved in the configuration
	* @return message describing the result of the operation
	*/
	private Message updateSysLogParams(Hashtable params, HashMap<String, Object> paramsToSave) {
		ConfigurationParameters cp =ConfigurationParameters.getInstance();
		Message message = null;
		// Both values must be numeric strings; otherwise NumberFormatException reaches the caller
		// and fails the whole advanced settings update.
		int syslogPort = Integer.valueOf((String)params.get("SyslogPort")).intValue();
		int gatewayDBCapacity = Integer.valueOf((String)params.get("SyslogDBCapacity")).intValue();

		SyslogGateway gate = SyslogGatewayFactory.getSyslogGateWay();
		// With no running gateway, both values are simply saved; with one, each value is applied
		// to it only when it differs from the stored configuration.
		if(gate != null){
			if(syslogPort != cp.getSyslogPort()){
					// The new port is saved only if the gateway could switch to it; otherwise the
					// stored port stays and a warning message is returned.
					if(gate.updatePort(syslogPort)){
						paramsToSave.put("SyslogPort", String.valueOf(syslogPort));
					}else{
						// Built with the success flag true, so it is appended to the main message
						// as a warning rather than marking the update failed.
						message = new Message(true, IMessageConstants.c_MSG_ADM_UPDATE_SYSLOG_PORT_FAIL, new Object[]{String.valueOf(syslogPort)});
						Logger.LOG(message.getText());
					}
			}
			
			if(gatewayDBCapacity != cp.getSyslogCapacity()){
				paramsToSave.put("SyslogDBCapacity", String.valueOf(gatewayDBCapacity));
				gate.updateDBQuota(gatewayDBCapacity);
			}
		}else{
			paramsToSave.put("SyslogPort", String.valueOf(syslogPort));
			paramsToSave.put("SyslogDBCapacity", String.valueOf(gatewayDBCapacity));
		}
		return message;
	}

	/**
	* Updates the SnmpEvent parameters, i.e. the port number on which the
	* server listens and the DB capacity.
	* @param params parameters to update
	* @param paramsToSave parameters to be saved in the configuration
	* @return message describing the result of the operation
	*/
	private Message updateSnmpEventParams(Hashtable params, HashMap<String, Object> paramsToSave) {
		ConfigurationParameters cp =ConfigurationParameters.getInstance();
		Message message = null;
		// Same checks as the syslog update, except that both values are saved below whether or not
		// the gateway accepted the new port.
		int snmpPort = Integer.valueOf((String)params.get("SnmpEventPort")).intValue();
		int gatewayDBCapacity = Integer.valueOf((String)params.get("SnmpEventDBCapacity")).intValue();
		
		SnmpEventGateway gate = SnmpEventGatewayFactory.getSnmpEventsGateWay();
		if(gate != null){
			if(snmpPort != cp.getSnmpEventPort()){
					// A rejected port only produces the warning message; the new port is still
					// saved.
					if(!gate.updatePort(snmpPort)){
						message = new Message(true, IMessageConstants.c_MSG_ADM_UPDATE_SNMP_PORT_FAIL, new Object[]{String.valueOf(snmpPort)});
						Logger.LOG(message.getText());
					}
			}
			
			if(gatewayDBCapacity != cp.getSnmpEventsCapacity()){
				gate.updateDBQuota(gatewayDBCapacity);
			}
		}
		// anyway keep new params to configuration file.
		paramsToSave.put("SnmpEventPort", String.valueOf(snmpPort));
		paramsToSave.put("SnmpEventDBCapacity", String.valueOf(gatewayDBCapacity));
		return message;
	}
        
    /**
     * The three acknowledgement timeouts are always saved; the heartbeat intervals are saved only
     * when heartbeat is enabled and their values changed.
     */
    public void updateHeartbeatSettings(Hashtable params, HashMap<String, Object> paramsToSave) {
        ConfigurationParameters cp =ConfigurationParameters.getInstance();
        
        // Each timeout must be a numeric string, or NumberFormatException stops the update.
        int httpMessageAckTimeout = Integer.parseInt((String)params.get("CommAckTimeoutHttp"));
        paramsToSave.put("CommAckTimeoutHttp", String.valueOf(httpMessageAckTimeout));
        
        int tcpMessageAckTimeout = Integer.parseInt((String)params.get("CommAckTimeoutTcp"));
        paramsToSave.put("CommAckTimeoutTcp", String.valueOf(tcpMessageAckTimeout));
        
        int directMessageAckTimeout = Integer.parseInt((String)params.get("CommAckTimeoutDirect"));
        paramsToSave.put("CommAckTimeoutDirect", String.valueOf(directMessageAckTimeout));

        String newHeartbeatStatus = (String)params.get("HeartBeatStatus");
        // An absent HeartBeatStatus field turns heartbeat off, like an unchecked checkbox.
        if (newHeartbeatStatus == null) {
            // disable the HB
            setHeartbeatStatus(false, false, paramsToSave);
        }
        else 
        {
            // Becomes true if any of the three minimum intervals differs from the stored value,
            // and is passed on so remote servers are told even when the status itself did not
            // change.
            boolean intervalChange = false;
            //A. update Direct interval parameters
            int current_directHBMinimalInterval = Integer.parseInt((String)params.get("UserHBMinIntervalDirect"));
            if (cp.get_directHBMinimalInterval() != current_directHBMinimalInterval){
                paramsToSave.put("UserHBMinIntervalDirect", String.valueOf(current_directHBMinimalInterval));
                intervalChange = true;
            }

            //B. update Https interval parameters
            int current_httpHBMinimalInterval = Integer.parseInt((String)params.get("UserHBMinIntervalHttp"));
            if (cp.get_httpHBMinimalInterval() != current_httpHBMinimalInterval){
                paramsToSave.put("UserHBMinIntervalHttp", String.valueOf(current_httpHBMinimalInterval));
                intervalChange = true;
            }

            // C. update Tcp interval parameters
            int current_tcpHBMinimalInterval = Integer.parseInt((String)params.get("UserHBMinIntervalTcp"));
            if (cp.get_tcpHBMinimalInterval() != current_tcpHBMinimalInterval){
                paramsToSave.put("UserHBMinIntervalTcp", String.valueOf(current_tcpHBMinimalInterval));
                intervalChange = true;
            }
            // Called with true whenever the field is present, whatever its value.
            setHeartbeatStatus(true, intervalChange, paramsToSave);
        }
    }

	/**
	 * Exact, case-sensitive match of os.name against three names: Linux gives true, while any
	 * other value, for example Mac OS X, gives false.
	 */
	public boolean isUnix()
	{
		
		boolean isUnix = false;
		String res = System.getProperty("os.name");
		if ((res.equals("UnixWare")) || (res.equals("SunOS")) || (res.equals("Linux"))) isUnix = true;
		return isUnix;
	}

	/**
	 * Saves severity and port as text, and gathers trap destinations from numbered fields SNMPIP0,
	 * SNMPIP1 and so on into a Vector.
	 */
	private void setSNMPNotificationParams(Hashtable paramsFromHeader, HashMap<String, Object> paramsToSave) {
		// Severity
		paramsToSave.put("SNMPSeverity",String.valueOf(paramsFromHeader.get("SNMPSeverity")));
		// SNMPPort
		paramsToSave.put("SNMPPort",String.valueOf(paramsFromHeader.get("SNMPPort")));
		// IPs
		Vector IPs = new Vector(2);
		int i =0;
		// The post-increment reads SNMPIP0 first and leaves i pointing at the next index.
		String ip = (String)paramsFromHeader.get("SNMPIP" + String.valueOf(i++));
		while ((ip!= null) && (ip.length()>1))
		{
			IPs.add(ip);
			ip = (String)paramsFromHeader.get("SNMPIP" + String.valueOf(i++));
		}
		

		paramsToSave.put("DestIPListForSNMPTraps",IPs);
	
	}

	/**
	 * Builds the site URL once and caches it; a cached value shorter than two characters,
	 * including the empty string left when no connector exists, is rebuilt on the next call.
	 */
	public String getSiteLink(){
		if(_siteLink == null || _siteLink.length() <2){
			_siteLink = "";
			ConfigurationParameters configurationParameters =
					ConfigurationParameters.getInstance();
			// An HTTPS connector is preferred, and a plain HTTP connector is used only when none
			// exists; the host comes from NetworkInfo and the path is always /siteserver.
			HTTPConnectorSettings connectorSettings = configurationParameters.getAnyHTTPSConnector();
			if(connectorSettings!=null){
				_siteLink = "https://"+NetworkInfo.getHostIp()+":"+connectorSettings.getPort()+"/siteserver";
			}else{
				connectorSettings = configurationParameters.getAnyHTTPConnector();
				if(connectorSettings!=null){
					_siteLink = "http://"+NetworkInfo.getHostIp()+":"+connectorSettings.getPort()+"/siteserver";
				}
			}
		}
		return _siteLink;
	}

	/*
	*creates the logs Dir in the SiteRoot
	*/
	public void createLogsDir()
	{
		// Creates the alarms, audit and operational log directories under the site root, including
		// missing parents, leaving existing ones as they are.
		File f = new File(_SitePath+c_LOG_PATH+c_ALARMS_PATH);
		if (!f.isDirectory())
			f.mkdirs();

		f = new File(_SitePath+c_LOG_PATH+c_AUDIT_PATH);
		if (!f.isDirectory())
			f.mkdirs();

		f = new File(_SitePath+c_LOG_PATH+c_OPERATIONAL_PATH);
		if (!f.isDirectory())
			f.mkdirs();
	}

	/**
	 * Builds the Proxy element from the current system properties, which hold decrypted
	 * authentication values, so the user, password and domain appear as plain text in the result.
	 */
	private SmartString toStringProxyXML(){
		XMLBuilder siteXMLBuilder = new XMLBuilder();
		Hashtable attr = new Hashtable(1);
		// The four elements opened with false here, Proxy, Authentication, ProxyHTTP and
		// ProxySecured, are matched by the four close calls in this method.
		siteXMLBuilder.addElement("Proxy", false);
		attr.put("ProxyAuthScheme", System.getProperty("siteServer.ProxyAuthScheme",""));
		siteXMLBuilder.addElement("Authentication", attr, false);
		// The same attribute table is reused for each element, so it is cleared after every use.
		attr.clear();
		siteXMLBuilder.addElement("ProxyAuthUser", System.getProperty("siteServer.ProxyAuthUser",""));
		siteXMLBuilder.addElement("ProxyAuthPass", System.getProperty("siteServer.ProxyAuthPass",""));
		siteXMLBuilder.addElement("ProxyAuthDomain", System.getProperty("siteServer.ProxyAuthDomain",""));
		siteXMLBuilder.close();
		// The enable flag is on only when proxySet parses as true; Boolean parsing ignores case,
		// and an absent property counts as false.
		if(new Boolean(System.getProperty("proxySet", "false")).booleanValue() == true){
			attr.put("EnableHTTP", "on");
		}else{
			attr.put("EnableHTTP", "");
		}
		siteXMLBuilder.addElement("ProxyHTTP", attr, false);
		attr.clear();
		siteXMLBuilder.addElement("ProxyHTTPHost", System.getProperty("http.proxyHost",""));
		siteXMLBuilder.addElement("ProxyHTTPPort", System.getProperty("http.proxyPort",""));
		siteXMLBuilder.close();

		if(new Boolean(System.getProperty("https.proxySet", "false")).booleanValue() == true){
			attr.put("EnableSecured", "on");
		}else{
			attr.put("EnableSecured", "");
		}
		siteXMLBuilder.addElement("ProxySecured", attr, false);
		attr.clear();
		siteXMLBuilder.addElement("ProxySecuredHost", System.getProperty("https.proxyHost",""));
		siteXMLBuilder.addElement("ProxySecuredPort", System.getProperty("https.proxyPort",""));		
		siteXMLBuilder.close();
		// The second close ends the outer Proxy element.
		siteXMLBuilder.close();
		return siteXMLBuilder.toSmartString();
	}

	public long getLastUpdateDateOfDeviceList()
	{
		long lastUpdateDateOfDevice = 0;
		try{
			// A missing property also lands in the catch, because Long.parseLong(null) throws
			// NumberFormatException, so the method returns 0.
			lastUpdateDateOfDevice = Long.parseLong(System.getProperty("siteServer.general.lastUpdateDateOfDeviceList")); 
		}catch(NumberFormatException nfe) {
			Logger.ERROR("failed to parse last update date of device. ERROR:"+nfe.toString());
		}
		return lastUpdateDateOfDevice;
	}
	public void setLastUpdateDateOfDeviceList(long lastUpdateDateOfDevice)
	{
		System.setProperty("siteServer.general.lastUpdateDateOfDeviceList", String.valueOf(lastUpdateDateOfDevice));
		// Each setter writes the whole general_dynamic.properties file again, including the other
		// timestamp and the build number.
		storeGeneralDynamicParams();
	}
	
	public long getLastSendDateOfPeriodicReport()
	{
		long lastSendDateOfPeriodicReport = 0;
		try{
			// As with the device list date, a missing or malformed value logs an error and returns
			// 0.
			lastSendDateOfPeriodicReport = Long.parseLong(System.getProperty("siteServer.general.lastSendDateOfPeriodicReport")); 
		}catch(NumberFormatException nfe) {
			Logger.ERROR("failed to parse last last send date of periodic report. ERROR:"+nfe.toString());
		}
		return lastSendDateOfPeriodicReport;
	}
	
	/* Stores the last send date/time of the periodic report */
	public void setLastSendDateOfPeriodicReport(long lastSendDateOfPeriodicReport){		
		System.setProperty("siteServer.general.lastSendDateOfPeriodicReport", String.valueOf(lastSendDateOfPeriodicReport));
		storeGeneralDynamicParams();
	}
	
	//Check if license limit reached.
	public void checkLicenseLimit(boolean isUpdate) throws SiteException
	{
		// Both message arguments start empty; only the first is filled, with the licensed maximum,
		// when the limit is reached.
		Object[] msgParams = new Object[2];
		msgParams[0] = "";
		msgParams[1] = "";
		// The current device count is compared with the licensed maximum; any non-zero code is
		// raised as a licence limitation SiteException carrying those arguments.
		int errCode = checkLicenseLimit(isUpdate,DeviceFacadeFactory.getDeviceFacade().getDeviceCount(),msgParams);
		if (errCode != 0)
		{
			throw new SiteException(false, "License limitation",String.valueOf(errCode),msgParams);
		}
	}
	/**
	 * Returns 0 when below the limit, 59 when above it, 58 when at it for an addition, and 0 when
	 * at it for an update.
	 */
	private int checkLicenseLimit(boolean isUpdate, int devNum, Object[] msgParams)
	{
		int MAXDevices = getMaxDevices();
		int errCode = 0;
		if (devNum >= MAXDevices )
		{
			msgParams[0] = Integer.toString(MAXDevices);
			// With a maximum of 100: 101 devices give 59 either way, 100 devices give 58 when
			// adding and 0 when updating, and 99 devices give 0.
			if ( devNum > MAXDevices )
			{
				errCode = 59;//over limitation
			}
			else if (!isUpdate) //devNum == MAXDevices -> not possible to add another one device.
			{
				errCode = 58;//hit the licensed device limit already
			}
			if (errCode != 0)
			{
				// The alarm is raised only for a non-zero code, so reaching the limit during an
				// update raises nothing.
				Logger.ERROR(String.valueOf(errCode), msgParams);
				HashMap alarmParams = new HashMap(1);
				// license limit reached alarm
				CorrelationHandler.getInstance().handleSystemAlarm(2097167,true, alarmParams);
			}
		}
		return errCode;
	}
        
        /**
         * Null until a licence has been handled.
         */
        public VPNMode getVpnModeLicensed() {
            return vpnMode;
        }


/**
 * Installed by writeProxyToSystemProperties as the default authenticator; it reads the user and
 * password from system properties on each challenge, so later changes take effect without
 * installing it again.
 */
static class ProxyAuthenticator extends java.net.Authenticator
	{
	    protected PasswordAuthentication getPasswordAuthentication()
	    {
		String user = System.getProperty("siteServer.ProxyAuthUser",null);
		String password =  System.getProperty("siteServer.ProxyAuthPass",null);
		// An unset password system property makes toCharArray throw NullPointerException here.
		return new PasswordAuthentication(user, password.toCharArray());
	    }
	};
	   
}
