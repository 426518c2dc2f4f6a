/*
 * Runs the post-install steps for a site server, either as an installer custom action through
 * install or standalone through main, and both paths go into start. start calls init first, which
 * fixes the paths, version numbers, action name and service handler that every later step reads
 * from the shared fields. It then copies the install payload and writes the license. For an
 * upgrade it also moves and copies data from the old site directory to the new one, migrates the
 * device and user files, and converts the keystore. Last, for every action, it reconciles system
 * parameters, registers a policy URL in java.security, handles the service and runs the
 * PostInstall.pl Perl script. Some failures are only logged, while others throw UpdateException,
 * which start catches and turns into a logged message.
 */
package com.weltetra.install;

import com.weltetra.common.Copier;
import com.weltetra.common.process.ProcessEngine;
import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.KeystoreManager;
import com.weltetra.common.tool.ReconcileStrategy;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.SoftwareUpdateLog;
import com.weltetra.common.tool.XMLDocumentReconciler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.JElementList;
import com.weltetra.logger.Logger;
import com.weltetra.logger.MessageMngr;
import com.weltetra.watchdog.WatchDog;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementing IConstant brings the DIR_ path pieces, MSG_ID codes, formatters and log settings
 * into scope unqualified.
 */
public class TestPostInstallation extends CustomCodeAction implements IConstant {


	/**
	 * The path fields below are filled by init, each ending with File.separator, so later code can
	 * append relative names directly.
	 */
	public static String userInstallDir;
	public static String newSitePath;
	public static String oldSitePath;
	public static String installerPath;
	/**
	 * Set only by install; it stays null when the steps run through main.
	 */
	public static InstallerProxy ip;
	/**
	 * Set by init to the watchdog root; the In folder is copied from here and result.xml is
	 * written under its Out folder.
	 */
	private static String watchDogPath = "";
	/**
	 * Text taken from the decrypted license between its first "S" and first "D"; passed to the
	 * keystore conversion.
	 */
	private String siteId;

	/**
	 * Either "Install" or "Upgrade", chosen in init; steps compare it case-insensitively, and it
	 * is also passed to the service handler and the Perl script.
	 */
	private String ACTION_NAME = "";
	/**
	 * Major and minor parts of the version being upgraded from; they drive which migrations run
	 * and stay 0 on a fresh install.
	 */
	private int upgradeMajorVersion;
	private int upgradeMinorVersion;
	private int targetMajorVersion;
	private int targetMinorVersion;
	
	/**
	 * OS-specific handler chosen in init from the os.name property; its handle() runs near the end
	 * of start.
	 */
	private ServiceHandler serviceHandler = null;
	
	private SiteProperties siteProperties;
	
	/**
	 * Attached only to copies made through copyFiles; the Copier instances created directly
	 * elsewhere get no listener.
	 */
	private CopierHandler copierListener;
	
	
	/**
	 * Keeps the proxy in the static field, runs the same flow as main, then flushes both standard
	 * streams before control goes back to the installer.
	 */
	public void install(final InstallerProxy prox) throws InstallException {
		ip = prox;
		start();
		System.out.flush();
		System.err.flush();
	}
	
	// Runs the post install actions outside the installer
	public static void main(String args[]){
		
		// No installer proxy exists here, so ip stays null for the whole run.
		TestPostInstallation p = new TestPostInstallation();
		p.start();
		System.out.flush();
		System.err.flush();
		
		
	}

	/**
	 * Only UpdateException and Exception are caught here and logged, so a failing step ends the
	 * remaining steps quietly and the caller sees a normal return.
	 */
	public void start(){
		try {
			init();
			Logger.LOG( "********************************************  Log File Created at "
					+ (new Date()).toString()
					+ " ********************************************");

			Logger.LOG("Action type: "+this.ACTION_NAME);

			Logger.LOG("The path of the new site is: "+this.newSitePath);
			Logger.LOG("The path of the old site is: "+this.oldSitePath);
			Logger.LOG("The path of the watchdog is: "+this.watchDogPath);
			// The payload is copied first so the new site directory holds its files before the
			// license and upgrade steps write into it.
			copyFilesFromInstallDirs();
			saveLicense();
			// The upgrade steps must keep this order: moves and copies fill the new site first,
			// and handleUpgrade then edits the copied devices database and user list.
			if (this.ACTION_NAME.equalsIgnoreCase("Upgrade")) {
				
				handleRebranding();
				
				//Move Old data to the new dirs.
				String[] dirs = {DIR_LOG + DIR_ALARM_LOG, DIR_LOG + DIR_AUDIT_LOG, DIR_LOG + DIR_OPERATIONAL_LOG, DIR_DATA + DIR_DATA_COLLECTION,DIR_DATA +DIR_PROBLEM_REPORTS ,DIR_DATA + DIR_SNMPEVENTS,DIR_DATA +DIR_SYSLOG ,DIR_DATA +DIR_PERIODICREPORTSDB};
				
				// With override true, no check is made on the destination; rename decides whether
				// each move succeeds.
				moveOldData(dirs,true);
				
				dirs = new String[] {DIR_UI_APPLICATIONS + "installNNVNCPlayer.exe"};
				
				// With override false, the file is skipped when the new site already has it, so
				// the newly installed copy is kept.
				moveOldData(dirs,false);
				
				custom_move_data();
				
				copyOldData();
				
				handleUpgrade();
				
				// Convert the keystore algorithm from SHA-1 to SHA-256
				try{
					Logger.LOG("Fix vulnerabilities- convert keystore to SHA-2");
					Logger.LOG("Calling KeystoreManager.convertPasswordAlgorith with: path=" + newSitePath + ", siteId=" + siteId + ", SHA-1, SHA-256");
					PrintStream originalOut = System.out;
					PrintStream keystoreLog = new PrintStream(new File( newSitePath + "Jordan.log"));
					System.setOut(keystoreLog);
					try {
						KeystoreManager.convertPasswordAlgorithm(	newSitePath, siteId, "SHA-1", "SHA-256");
						System.out.println("After KeystoreManager");
					} finally {
						System.setOut(originalOut);
						keystoreLog.close();
					}
				}catch(Throwable e){
					Logger.ERROR("Failed to convert the keystore to SHA-2", e);
				}
			}

			// Runs for both install and upgrade; its UpdateException ends start before the
			// watchdog copy and the Perl script.
			updateManagement();

			addPolicyURLLink();

			//copy the watchdog In folder
			copyFiles(watchDogPath + WatchDog.DIR_IN
					+ DIR_SITESERVER, newSitePath, new String[] {DIR_DATA});

			// Starts as an empty array rather than null, because executeInstallScript rejects null
			// and a failed user lookup must still let the script run.
			String[] additionalParams = new String[0];
			try {

				UserComponent userComponent = new UserComponent(newSitePath
						+ DIR_DATA + DIR_CONFIGURATION + "UsersList.nne");
				userComponent.init();
				// The admin user and password found here are appended to the Perl script's
				// arguments.
				additionalParams = userComponent.getAdminUserAndPass();
			} catch (Exception e) {
				Logger.ERROR("Failed to get the username from users file", e);
			}

			// The result file is saved only when the operation got this far
			if (this.ACTION_NAME.equalsIgnoreCase("Upgrade")) {
				// result.xml is written before the service handling and the Perl script, so their
				// outcome does not change it.
				Logger.LOG(this.ACTION_NAME
						+ " is about to finish. Update the result.xml file");
				saveResultFile((short) 0, new StringBuffer(
						formatter_success.format(new Object[] { ACTION_NAME })));
			}
			handleSiteService(newSitePath);
			executeInstallScript("PostInstall.pl", additionalParams);

			Logger.LOG("Post install actions finished successfully.");

		} catch (UpdateException ue) {
			if (ue.getThrowable() != null) {
				Logger.ERROR(ue.getThrowable().toString());
			}
			if (ue.getErrorMsgID() > 0) {
				Logger.ERROR(generateMsg(ue));
			}
		} catch (Exception e) {
			Logger.ERROR("Got Exception during process...", e);
		}

	}
	
	/**
	 * Reads the single character right after the first "R" in the decrypted license. When it
	 * parses as 1, the branded images of the old site are copied over the new ones.
	 */
	private void handleRebranding(){
		
		String siteLicense = "U80C7:;86O/N3K-Q." ;
		
		try {
			String decryptedLicense = Encrypter.decryptStringForLicense(siteLicense);
			
			String rebrandedValue = decryptedLicense.substring(decryptedLicense.indexOf("R") + 1,	decryptedLicense.indexOf("R") + 2);
			// Integer.valueOf throws NumberFormatException on a non-digit; the catch below logs it
			// and no images are copied.
			boolean isRebranding = 1 == Integer.valueOf(rebrandedValue).intValue();
		
			if ( isRebranding){
				String[] dirs = {DIR_UI_PIC_SITE + "aboutBackground-VSE.png", DIR_UI_PIC_SITE +"loginScreen.png", DIR_UI_PIC_SITE +"upperBanner-right.gif", DIR_UI_PIC_SITE_INITIALIZATION +"initializing.png"};
		
				Copier copier = new Copier(oldSitePath, newSitePath, dirs);
				copier.copy();
			}
		} catch (Exception e) {
			Logger.ERROR("Failed handling Branded files...", e);
		}
	}
	
	/**
	 * Moves each relative path from the old site root to the same path under the new root, logging
	 * the outcome per entry and never throwing.
	 */
	private void moveOldData(String[] dirs,boolean override){
		
		
		Logger.LOG("Start transfering data from old to new VSE.");
		
		// The log parent is created first because renameTo does not create missing parent
		// directories. mkdirs also returns false when the directory already exists, so the failure
		// message can appear on a normal rerun.
		if (new File(newSitePath + DIR_LOG).mkdirs()) {
			Logger.LOG(DIR_LOG + " directory was created successfully.");
        } else {
        	Logger.LOG("Failed to create the" + DIR_LOG + " directory");
        }
		
		//Move old Logs to the new ones
		for (int i = 0; i < dirs.length; i++) {
		
			File src = new File(oldSitePath +dirs[i]);
			File dest = new File(newSitePath +dirs[i]);
			
			if (override){	
				if (!src.exists()) {
					Logger.LOG("Directory\\File: " + dirs[i]
							+ " does not exist");
				} else {
					boolean res = rename(src, dest);
					if (res) {
						Logger.LOG("Directory\\File: " + dirs[i]
								+ " was successfully moved to the new VSE");
					} else {
						Logger.LOG("Failed to move directory\\file: "
								+ dirs[i] + " to the new VSE");
					}
				}
			}
			else{
				if (dest.exists()){
					Logger.LOG("Directory\\File: " + dirs[i]
							+ " exists in destination, do not override!");
				}
				else{
						
					if (!src.exists()) {
						Logger.LOG("Directory\\File: " + dirs[i]
								+ " does not exist");
					} else {
						boolean res = rename(src, dest);
						if (res) {
							Logger.LOG("Directory\\File: " + dirs[i]
									+ " was successfully moved to the new VSE");
						} else {
							Logger.LOG("Failed to move directory\\file: "
									+ dirs[i] + " to the new VSE");
						}
					}
				}
					
			}
			
			
		}
	}
	
	/**
	 * Example: upgrading from 4.3 runs only the file-transfer adjustment, and from 4.5 or later
	 * minor versions the incoming and outgoing folders are moved as they are. Any other version,
	 * such as 4.4, moves nothing here.
	 */
	private void custom_move_data(){
		
		//Custom remote vse file transer folder
		if (this.upgradeMajorVersion == 4
				&& this.upgradeMinorVersion == 3) {
			Logger.LOG("Adjusting changes in file transfer mechanism");
			handleFileTransferDir();
		}
		//Move outgoing + incoming
		if (this.upgradeMajorVersion == 4
				&& this.upgradeMinorVersion >=  5) {
			String[] dirs = {DIR_DATA +DIR_FILETRANSFERINCOMING ,DIR_DATA + DIR_FILETRANSFEROUTGOING};
			for (int i = 0; i < dirs.length; i++) {
			
				File src = new File(oldSitePath +dirs[i]);
				File dest = new File(newSitePath +dirs[i]);
					
					if (!src.exists()) {
						Logger.LOG("Directory\\File: " + dirs[i]
								+ " does not exist");
					} else {
						boolean res = rename(src, dest);
						if (res) {
							Logger.LOG("Directory\\File: " + dirs[i]
									+ " was successfully moved to the new VSE");
						} else {
							Logger.LOG("Failed to move directory\\file: "
									+ dirs[i] + " to the new VSE");
						}
					}
				
				
			}
			
		}
		
		
	}
	
	/**
	 * Tries renameTo up to ten times, sleeping 100 ms after each failed try, so a path that cannot
	 * move costs about one second. i++<10 compares the values 0 through 9, which gives ten
	 * attempts. An interrupt ends the loop early and returns false.
	 */
	private boolean rename(File source, File destination){
		try {
			int i = 0;
			while(i++<10){
			boolean b = source.renameTo(destination);
			if (b) {
				return true;
			}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Move the file transfer incoming and outgoing directories of the old site
	 * to the new layout
	 */
	private void handleFileTransferDir(){
		
		String vseId = null;
		File currRemoteServers = null;
		
		// getXMLElementValue returns null both when the element is missing and when the file
		// cannot be parsed; both cases land in the "not found" branch.
		String incomingDir = getXMLElementValue(oldSitePath + DIR_DATA
				+ DIR_CONFIGURATION + "systemConfiguration.xml", "IncomingDir");
		if (incomingDir != null) {
			// moved only when the incoming dir has a default path
			if (incomingDir.equals(oldSitePath + DIR_DATA
					+ DIR_FILETRANSFERINCOMING43)
					|| incomingDir.equals(oldSitePath + DIR_DATA
							+ DIR_FILETRANSFERINCOMING)) {

				// Both the 4.3 default and the current default incoming paths are accepted, and
				// either one is moved to the current default location in the new site.
				File src = new File(incomingDir);
				File dest = new File(newSitePath + DIR_DATA
						+ DIR_FILETRANSFERINCOMING);

				if (!src.exists()) {
					Logger.LOG("Directory\\File: "
							+ DIR_FILETRANSFERINCOMING
							+ " does not exist");
				} else {
					boolean res = rename(src, dest);
					if (res) {
						Logger
								.LOG("Directory\\File: "
										+ DIR_FILETRANSFERINCOMING
										+ " was successfully moved to the new VSE");
					} else {
						Logger.LOG("Failed to move directory\\file: "
								+ DIR_FILETRANSFERINCOMING
								+ " to the new VSE");
					}
				}
			} else {
				Logger
						.LOG(DIR_FILETRANSFERINCOMING
								+ " default path was changed and therefore it wont be transfered.");
			}
		} else {
			Logger.LOG(DIR_FILETRANSFERINCOMING + " directory was not found.");
		}
		// On new incoming folder create the folder named remote supports
		// incoming folder
		// go to the RemoteSupportServers.xml and if you find a remote vse (type
		// == Site) than use the ID of the vse and create folder
		// in the outgoing folder named that ID.
		try {
		// The first server whose T attribute is "Site" supplies the id; its outgoing files go into
		// a subfolder named after that id.
		Logger.LOG("Getting the Remote VSE id from RemoteSupportServers.xml if exist.");
		currRemoteServers = HandleFiles.getFile(oldSitePath + DIR_DATA
				+ DIR_CONFIGURATION + "RemoteSupportServers" + ".xml");

			String fileContent = HandleFiles.readToString(currRemoteServers);

			SmartString smart = new SmartString(fileContent);
			JDocument remoteServersDoc = new JDocument(smart);
			
			// Iterate through servers
			JElementList children = remoteServersDoc.getRoot().getChildren();
			for (JElement serverElement = children.getNextElement(); serverElement != null; serverElement = children
					.getNextElement()) {
				if (serverElement.getAttribute("T").equals("Site")) {
					vseId = serverElement.getAttribute("ID");
					break;
				}

			}
		} catch (SAXException e1) {
			
			e1.printStackTrace();
			Logger.ERROR(
					"Failed to extract the Remote VSE Id from RemoteSupportServers.xml",
					e1);
		}
		if (vseId != null) {
			Logger.LOG("Found Remote VSE: " + vseId + "."  );
			
			// OutgoingDir is read only when a remote site was found, since the per-remote
			// subfolder needs its id.
			String outGoingDir = getXMLElementValue(oldSitePath + DIR_DATA
					+ DIR_CONFIGURATION + "systemConfiguration.xml", "OutgoingDir");
			if (outGoingDir != null) {
				// the outgoing dir has the default path
				if (outGoingDir.equals(oldSitePath + DIR_DATA
						+ DIR_FILETRANSFEROUTGOING)) {
					
					Logger.LOG("Creating a corresponding directory under " +DIR_FILETRANSFEROUTGOING +" on the new VSE." );
					// success is true only when this call creates the directory, so the move below
					// is skipped if the outgoing directory already exists in the new site.
					boolean  success = (new File(newSitePath + DIR_DATA + DIR_FILETRANSFEROUTGOING)).mkdirs();
					if( success){
						File src = new File(outGoingDir);
						// The whole old outgoing folder becomes outgoing/<id>/ in the new site,
						// under the parent just created.
						File dest = new File(newSitePath + DIR_DATA
								+ DIR_FILETRANSFEROUTGOING+vseId + File.separator);
	
						if (!src.exists()) {
							Logger.LOG("Directory\\File: "
									+ DIR_FILETRANSFEROUTGOING
									+ " does not exist");
						} else {
							boolean res = rename(src, dest);
							if (res) {
								Logger
										.LOG("Directory\\File: "
												+ DIR_FILETRANSFEROUTGOING
												+ " was successfully moved to the new VSE");
							} else {
								Logger.LOG("Failed to move directory\\file: "
										+ DIR_FILETRANSFEROUTGOING
										+ " to the new VSE");
							}
						}
					}
					else {
						Logger.LOG("Failed to create a file transfer outgoing directory for the remote VSE.");
					}
				} else {
					
					// A non-default outgoing folder is rearranged in place; the temp folder sits
					// directly under the new site root.
					File tempDest = new File(newSitePath + "Temp" + File.separator);
					File src = new File(outGoingDir);
					File dest = new File(outGoingDir+vseId + File.separator);

					if (!src.exists()) {
						Logger.LOG("Directory\\File: "
								+ DIR_FILETRANSFEROUTGOING
								+ " does not exist");
					} else {
						// The destination lies inside the source, so move it through a temp dir
						boolean res = rename(src, tempDest);
						// The first rename empties the original location, so it is recreated here
						// to act as the parent of the id subfolder.
						src.mkdirs();
						
						res = rename(tempDest,dest);
						if (res) {
							Logger
									.LOG("Directory\\File: "
											+ DIR_FILETRANSFEROUTGOING
											+ " was successfully moved to the new VSE");
						} else {
							Logger.LOG("Failed to move directory\\file: "
									+ DIR_FILETRANSFEROUTGOING
									+ " to the new VSE");
						}
						// File.delete removes a directory only when it is empty; after a
						// successful second rename the temp folder no longer exists.
						tempDest.delete();
					}
				}
			} else {
				Logger.LOG(DIR_FILETRANSFEROUTGOING + " directory was not found.");
			}
		}
		else{
			Logger.LOG("No Remote VSE was found on the old VSE, " +DIR_FILETRANSFEROUTGOING +" won't be moved." );
		}
		
	}

	/**
	 * Parses the file with external entities and external DTD loading turned off. Comments are
	 * dropped and CDATA is merged into text, so the first child of a plain element carries its
	 * whole text. It returns the value of the first child of the first matching element that has
	 * any child, and null when nothing matches or parsing fails.
	 */
	private String getXMLElementValue(String xmlPath, String elementName) {

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setIgnoringComments(true);
			factory.setCoalescing(true);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document document = parser.parse(new File(xmlPath));
			
			// Return the text of the first matching element that has one
			NodeList nodes = document.getElementsByTagName(elementName);
			int numNodes = nodes.getLength();
			for (int i = 0; i < numNodes; i++) {
				Element section = (Element) nodes.item(i);
				Node title = section.getFirstChild();
				if (title != null) {

					// For an element whose first child is another element, getNodeValue gives
					// null, and that null is returned without checking later matches.
					return title.getNodeValue();
				}
			}
		} catch (SAXException e) {
			
			e.printStackTrace();
			Logger.ERROR("Failed to extract the elemant " + elementName
					+ " from " + xmlPath, e);
			
		} catch (ParserConfigurationException e) {
			
			e.printStackTrace();
			Logger.ERROR("Failed to extract the elemant " + elementName
					+ " from " + xmlPath, e);
		} catch (IOException e) {
			
			e.printStackTrace();
			Logger.ERROR("Failed to extract the elemant " + elementName
					+ " from " + xmlPath, e);
		}
		return null;
	}

	/**
	 * Maps an error id to its formatter filled with the exception's parameters; any id without a
	 * case gives "Unknown error". start calls this only for ids greater than 0.
	 */
	private String generateMsg(UpdateException ue) {
		short messageId = ue.getErrorMsgID();
		String message;
		Object[] params = ue.getMsgParams();
		switch (messageId) {
		case MSG_ID_FILE_CORRUPTED_OR_MISSING:
			message = formatter_corrupted_file.format(params);
			break;
		case MSG_ID_INVALID_LICENSE:
			message = formatter_invalid_license.format(params);
			break;
		case MSG_ID_FAILED_TO_GENERATE_LICENSE:
			message = formatter_failed_generate_license.format(params);
			break;
		case MSG_ID_FAILED_TO_IMPORT_CERT:
			message = formatter_failed_import_cert.format(params);
			break;
		case MSG_ID_FAILED_TO_SAVE_FILE:
			message = formatter_failed_save_file.format(params);
			break;
		case MSG_ID_FAILED_TO_ADD_USER:
			message = formatter_failed_add_user.format(params);
			break;
		case MSG_ID_FAILED_UPDATE_DEVICE_ID:
			message = formatter_failed_update_device_id.format(params);
			break;
		case MSG_ID_FAILED_UPDATE_STARTUP_FILES:
			message = formatter_failed_update_startup_files.format(params);
			break;
		default:
			message = "Unknown error";
		}

		return message;
	}

	/**
	 * Init member vars
	 * 
	 */
	private void init() throws UpdateException {
		// The logger is set up first so that a license failure below can be logged before it is
		// thrown.
		initLogger();

		String siteLicense ="U80C7:;86O/N3K-Q.";
		String licenseKey = null;
		String upgradeFrom = null;
		try {
			licenseKey = Encrypter.decryptStringForLicense(siteLicense);
		} catch (Exception e) {
			Logger.ERROR("Failed extracting the site id from the license", e);
			// Id 2 is passed as a literal; the exception ends start before any file is touched.
			throw new UpdateException((short) 2, new Object[] {}, e);
		}
		this.siteId = licenseKey.substring(licenseKey.indexOf("S") + 1,licenseKey.indexOf("D"));
		String siteVersion = "4.6.38";
		this.siteProperties = new SiteProperties("93","ORIONSITE","8449","Vendorix","c:\\Program Files (x86)\\Vendorix\\SiteServer\\Perl\\ActivePerl-5.14.2.1402\\perl\\bin", siteVersion,  "C:\\Fips\\NSS\\lib");
		upgradeFrom = "4.5";
		
		// An upgrade source of "0" marks a fresh install, and the version fields then stay at 0.
		if (upgradeFrom.equals("0") == true){
			this.ACTION_NAME = "Install";
		} else {
			this.ACTION_NAME = "Upgrade";
			String upgradeVersion = upgradeFrom;
			// "\\x2E" is the regex escape for a literal dot. Example: "4.5" splits into ["4","5"],
			// giving major 4 and minor 5.
			String[] result = upgradeVersion.split("\\x2E");
			this.upgradeMajorVersion = Integer.parseInt(result[0]);
			this.upgradeMinorVersion = Integer.parseInt(result[1]);
			
			upgradeVersion = "4.6.38.1";
			result = upgradeVersion.split("\\x2E");
			this.targetMajorVersion = Integer.parseInt(result[0]);
			this.targetMinorVersion = Integer.parseInt(result[1]);
		}
		String installerDir = "c:\\Program Files (x86)\\Vendorix\\SiteServer\\Watchdog\\In\\";
		// Each directory is normalised to end with File.separator because later code concatenates
		// relative names directly and cuts off the final character when passing paths to Perl.
		if (installerDir.endsWith(File.separator)) {
			this.installerPath = installerDir;
		} else {
			this.installerPath = installerDir + File.separator;
		}

		String siteServerDir ="c:\\Program Files (x86)\\Vendorix\\SiteServer\\";
		if (siteServerDir.endsWith(File.separator)) {
			this.userInstallDir = siteServerDir;
		} else {
			this.userInstallDir = siteServerDir + File.separator;
		}
		String newDir = "c:\\Program Files (x86)\\Vendorix\\SiteServer\\v4.6\\";
		if (newDir.endsWith(File.separator)) {
			this.newSitePath = newDir;
		} else {
			this.newSitePath = newDir + File.separator;
		}

		String oldDir = "c:\\Program Files (x86)\\Vendorix\\SiteServer\\v4.5\\";
		if (oldDir != null) {
			if (oldDir.endsWith(File.separator)) {
				this.oldSitePath = oldDir;
			} else {
				this.oldSitePath = oldDir + File.separator;
			}
		}
		
		watchDogPath = "c:\\Program Files (x86)\\Vendorix\\SiteServer\\Watchdog\\";
		if (watchDogPath != null) {
			if (!watchDogPath.endsWith(File.separator)) {
				watchDogPath = watchDogPath + File.separator;
			}
		}
		
		// Only the first three characters of os.name are compared, ignoring case, against "win" to
		// pick the Windows handler.
		if ( System.getProperty("os.name").substring(0, 3).equalsIgnoreCase("win") ){
			serviceHandler = new WindowsServiceHandler(this.ACTION_NAME, this.oldSitePath, this.newSitePath);
		}
		else{
			serviceHandler = new UnixServiceHandler(this.ACTION_NAME, this.oldSitePath, this.newSitePath);
		}
		
		copierListener = new CopierHandler(this.newSitePath);
		
	}

	/**
	 * init the MessageMngr log files, one for the application logs and
	 * another one for the script logs, both in the same log path.
	 * 
	 */
	private static void initLogger()
			{
		// Falls back to watchDogPath only when the configured log path is empty, and adds a
		// trailing separator before use.
		String logPath = "c:\\Program Files (x86)\\Vendorix\\SiteServer\\VSESupport\\InstallInfo\\4.6.15.1\\Logs\\";
			
		if ("".equals(logPath)|| logPath==null) {
			logPath = watchDogPath;
		}
		if (!logPath.endsWith(File.separator)) {
			logPath = logPath + File.separator;
		}

		final MessageMngr mn = MessageMngr.getInstance();
		// The application log and the script log go to the same directory under separate names,
		// with size and level from the shared constants.
		mn.initLogFiles(logPath, logPath, "PostInstall.log",
				"Script_PostInstall.log", POST_INSTALL_LOG_SIZE_KB, 1024, POST_INSTALL_LOG_LEVEL,
				"");
	}

	/**
	 * copy files from old installation path to the new installation path
	 * 
	 */
	private void copyOldData() throws UpdateException {
		// Copies settings, databases, scripts and custom pictures from the old site to the new
		// one; the null check throws the corrupted-or-missing message naming site.properties.
		Logger.LOG("Copy old data from " + this.oldSitePath + " to "
				+ this.newSitePath);
		if (newSitePath == null) {
			throw new UpdateException(MSG_ID_FILE_CORRUPTED_OR_MISSING,
					new Object[] { "site.properties" });
		}
		String dirs[] = { DIR_DATA + DIR_DEVICES_DB, DIR_DATA + DIR_FILES_FROM_VENDOR,
				DIR_DATA + DIR_SCRIPT_FILES, DIR_DATA + DIR_MIBS,
				DIR_DATA + DIR_PL, DIR_UI_PIC_CUSTOM, DIR_DATA+ DIR_CONFIGURATION+"proxy.properties" ,DIR_DATA+ DIR_CONFIGURATION+"UsersList.nne",DIR_DATA+ DIR_CONFIGURATION+"vendorscert",DIR_DATA+ DIR_CONFIGURATION+"RemoteSupportServers"+".nne",DIR_DATA+ DIR_POLICY+"policyManagement.xml",DIR_DATA + DIR_ACTIVE_DB, DIR_DATA +DIR_CONFIGURATION+"CustomerScriptFtr.pl",
				DIR_DATA +DIR_CONFIGURATION+"CustomerScriptHdr.pl" ,DIR_DATA +DIR_CONFIGURATION+"CustomerScriptFtr.vbs",DIR_DATA +DIR_CONFIGURATION+"CustomerScriptHdr.vbs",DIR_DATA +DIR_CONFIGURATION+"keystore",DIR_DATA +DIR_CONFIGURATION+DIR_CUSTOM};

		Copier copier = new Copier(oldSitePath, newSitePath, dirs);
		copier.copy();

		// Copy the RemoteSupportServers.xml file to follow the new form.
		if (upgradeMajorVersion == 4	&& this.upgradeMinorVersion < 6) {
			
			copyRemoteSupportServers();
			
			dirs = new String[] {"CustomerScriptFtr.pl", "CustomerScriptHdr.pl",
					"CustomerScriptFtr.vbs", "CustomerScriptHdr.vbs" };
			copier = new Copier(oldSitePath + DIR_DATA + DIR_CONFIGURATION, newSitePath + DIR_DATA + DIR_CONFIGURATION +DIR_CUSTOM, dirs);
			copier.copy();

		}
	}
    
	/**
	 * For each server entry with T="Site", adds a RemoteVSEDestinations block whose LocalId and
	 * DestinationIds both hold that entry's own ID, plus its first Description value or "". The
	 * whole document is then encrypted into RemoteSupportServers.nne in the new site, the same
	 * path listed in copyOldData's copy. Any failure is logged and does not stop the upgrade.
	 */
	private void copyRemoteSupportServers( ){
		
		try {
			String oldDesc="";
		 // Handle XML File
		  	Logger.LOG("Update all remote VSE's from the oldRemoteSupportServers.xml with the new RemoteVSEDestinations block");
		  	File currRemoteServers =  HandleFiles.getFile(this.oldSitePath+DIR_DATA+DIR_CONFIGURATION+"RemoteSupportServers"+".xml");
		  	
		  	String fileContent =  HandleFiles.readToString(currRemoteServers);
		  	
		  	SmartString smart = new SmartString(fileContent);
		  	JDocument remoteServersDoc = new JDocument(smart);
		  	
		  	JElementList children =  remoteServersDoc.getRoot().getChildren();
		  	
		  	for (JElement serverElement = children.getNextElement(); serverElement != null; serverElement = children.getNextElement()){
		  		
		  		if (serverElement.getAttribute("T").equals("Site")){
		  			
		  			String oldVseId  = serverElement.getAttribute("ID");
		  			// The description is reset for each server so one entry's text never carries
		  			// over to the next.
		  			oldDesc = "";
		  			JElementList children2 = serverElement.getChildren();
		    		for (int i =0;i<children2.size(); i++){
		    			JElement elementByIndex =  children2.getElementByIndex(i);
		    			
		    			if (elementByIndex.getElementName().equalsIgnoreCase("Description")){
		    				oldDesc = elementByIndex.getElementValue();
		    				break;
		    			}
		    		}
		    		
		  			
		  			
		  			Logger.LOG( "Update remote VSE " + oldVseId );
		    		JElement remoteVseDestination =  serverElement.addChild("RemoteVSEDestinations").addChild("RemoteVSEDestination");
		    		remoteVseDestination.addChild("LocalId").setElementValue(oldVseId);
		    		remoteVseDestination.addChild("DestinationIds").setElementValue(oldVseId);
		    		if (oldDesc == null){
		    			oldDesc ="";
		    		}
		    		remoteVseDestination.addChild("RemoteVSEDescription").setElementValue(oldDesc);
		  		
		  		}
		  	}
		  	
		   fileContent = remoteServersDoc.toString();

		   Encrypter.encryptFile(this.newSitePath+DIR_DATA+DIR_CONFIGURATION+"RemoteSupportServers"+".nne", fileContent);
		   Logger.LOG("The file RemoteSupportServers.nne was created successfully form the previous RemoteSupportServers.xml");
		   
		}
		catch (Exception e) {
			Logger.ERROR("Failed creating RemoteSupportServers.nne", e);
		}
	
	}
	

	/**
	 * copy files from current installation path to the new installation path
	 * 
	 */
	private void copyFilesFromInstallDirs() throws UpdateException {
		// The generic set is copied before the specific set, both into the user install directory,
		// with no file list.
		Logger.LOG("Start process " + this.installerPath + DIR_INSTALL  + DIR_GENERIC);
		copyFiles(installerPath + DIR_INSTALL  + DIR_GENERIC, userInstallDir, null);

		Logger.LOG("Start process " + this.installerPath + DIR_INSTALL + DIR_SPECIFIC);
		copyFiles(installerPath + DIR_INSTALL + DIR_SPECIFIC, userInstallDir, null);
	}

	/**
	 * copy files from current location to the destination location
	 * 
	 * @param currentFileLocation
	 * @param destinationFileLocation
	 * @param filesNames
	 */
	private void copyFiles(String currentFileLocation,
			String destinationFileLocation, String[] filesNames) {

		// The only copy path that attaches copierListener.
		Copier copier = new Copier(currentFileLocation, destinationFileLocation,
				filesNames);
		copier.setListener(copierListener);
		copier.copy();

	}

	/**
	 * Writes the license string to license.dat under the new site; a failure throws
	 * UpdateException with id 2, which ends start.
	 */
	private void saveLicense() throws UpdateException {
		try {
			String siteLicense = "U80C7:;86O/N3K-Q.";
			String licenseFilePath = newSitePath + DIR_LICENSE + "license.dat";
			HandleFiles.createFile(licenseFilePath, siteLicense, true);
			Logger.LOG("Site license was saved in " + licenseFilePath);
		} catch (Exception e) {
			Logger.ERROR("Failed to save license", e);
			throw new UpdateException((short) 2, new Object[] {}, e);
		}
	}
	
	/**
	 * True only for an exact match of both major and minor parts of the upgrade source.
	 */
	private boolean verifyUpgradeVersion(int majorVersion , int minorVersion){
		
		if (this.upgradeMajorVersion == majorVersion && this.upgradeMinorVersion == minorVersion){
			return true;
		}
		else
			return false;
	}
	
	
	

	/**
	 * Example: from 4.1 both device steps run, while from 4.5 only the deleted-device cleanup
	 * runs. The System user is added for every upgrade, and each failure is turned into an
	 * UpdateException.
	 */
	private void handleUpgrade() throws UpdateException {

		Logger.LOG("start upgrading the data....");
		// call function that update the devices id
		if (this.upgradeMajorVersion == 4 && this.upgradeMinorVersion < 2) {
			try {
				boolean success = updateDevicesID(newSitePath + DIR_DATA
						+ DIR_DEVICES_DB);
				if (!success) {
					throw new Exception(
							"Failed updating the device id with the new GUID");
				}

				Logger.LOG("Device Id was updated successfully with a new GUID.");
			} catch (Exception e) {
				Logger.ERROR(
						"Failed updating the device id with the new GUID.", e);
				throw new UpdateException(MSG_ID_FAILED_UPDATE_DEVICE_ID,
						new Object[] {}, e);
			}
		}

		
		// call function that delete devices marked as "deleted" from devices.xml
		if (this.upgradeMajorVersion == 4 && this.upgradeMinorVersion < 6) {
			try {
				Logger.LOG("Start removing devices that were marked as deleted from devices.xml");
				boolean success = removeDeletedDevices(newSitePath + DIR_DATA
						+ DIR_DEVICES_DB);
				if (!success) {
					throw new Exception(
							"Failed removing deleted devices from devices.xml");
				}

				Logger.LOG("Devices that were marked as deleted was removed successfully from devices.xml");
			} catch (Exception e) {
				Logger.ERROR(
						"Failed removing deleted devices from devices.xml", e);
				// The cleanup failure is reported with the same device-id message code as the GUID
				// update above.
				throw new UpdateException(MSG_ID_FAILED_UPDATE_DEVICE_ID,
						new Object[] {}, e);
			}
		}
		
		try {
			// The password is a new random UUID on every run.
			addUser("<User Name=\"System\" Password=\"" + UUID.randomUUID() + "\" Type=\"System\">\n"+
					 	"<FirstName><![CDATA[System]]></FirstName>\n"+			
						"<MiddleName/>\n"+ 
						"<LastName><![CDATA[System]]></LastName>\n"+ 
						"<Email/>\n"+							
						"<PhoneNumber/>\n"+ 
						"<LastLoginTime></LastLoginTime>\n"+         			 
			            "</User>"			
						);
			Logger.LOG("user: SYSTEM was added successfully.");
		} catch (Exception e) {
			Logger.ERROR(
					"Failed adding the user: SYSTEM.", e);
			throw new UpdateException(MSG_ID_FAILED_TO_ADD_USER,
					new Object[] {"System"}, e);
		}
	}
	
	/**
	 * Decrypts the new site's user list, appends the given XML as a new element, and encrypts the
	 * result back into the same file; the file must already be in the new site, which copyOldData
	 * provides.
	 */
	private void addUser(String userTemplate) throws Exception{
		//add user
		String userListFile = newSitePath + DIR_DATA+ DIR_CONFIGURATION+"UsersList.nne";
		String userListContent = Encrypter.decryptFile(userListFile);

		JDocument userListDoc = new JDocument(userListContent);

		userListDoc.addElement(userListDoc.createElement(userTemplate));
		Encrypter.encryptFile( userListFile, userListDoc.toString());
	}

	/**
	 * Load all Devices xml files and Update the deviceId with a new GUID
	 * 
	 * @return true for success, otherwise false.
	 */
	private boolean updateDevicesID(String devicesPath) throws Exception {
		File currDevice = null;
		File[] deviceList = HandleFiles.getFileList(devicesPath);
		if (deviceList == null) {
			Logger.LOG("No Devices were found to update.");
			return true;
		}
		for (int i = 0; i < deviceList.length; i++) {
			currDevice = HandleFiles.getFile(deviceList[i].getPath()
					+ File.separator + "devices.xml");

			String devicesContent = HandleFiles.readToString(currDevice);
			SmartString smart = new SmartString("<DeviceList>");
			smart.append(devicesContent);
			smart.append("</DeviceList>");

			JDocument devicesDoc = new JDocument(smart);
			JElementList children = devicesDoc.getRoot().getChildren();
			StringBuilder builder = new StringBuilder();
			for (JElement deviceElement = children.getNextElement(); deviceElement != null; deviceElement = children
					.getNextElement()) {
				// Every device gets an ID attribute with a fresh UUID from generateId.
				deviceElement.addAttribute("ID",

				generateId());

				builder.append(deviceElement.toString()).append("\r\n");

			}

			boolean success = HandleFiles.writeToFile(currDevice, builder.toString(),
					false);
			if (!success) {
				Logger.LOG("Failed to save file " + (currDevice));
				return false;
			}

		}

		return true;
	}

	/**
	 * Generate UID
	 * 
	 * @return UID
	 */
	private String generateId() {
		return UUID.randomUUID().toString();

	}
	
	
	/**
	 * Load all Devices xml files and remove the devices marked as deleted
	 * 
	 * @return true for success, otherwise false.
	 */
	private boolean removeDeletedDevices(String devicesPath) throws Exception {
		File currDevice = null;
		File[] deviceList = HandleFiles.getFileList(devicesPath);
		if (deviceList == null) {
			Logger.LOG("No Devices were found to update.");
			return true;
		}
		for (int i = 0; i < deviceList.length; i++) {
			currDevice = HandleFiles.getFile(deviceList[i].getPath()
					+ File.separator + "devices.xml");

			String devicesContent = HandleFiles.readToString(currDevice);
			SmartString smart = new SmartString("<DeviceList>");
			smart.append(devicesContent);
			smart.append("</DeviceList>");

			JDocument devicesDoc = new JDocument(smart);
			JElementList children = devicesDoc.getRoot().getChildren();
			StringBuilder builder = new StringBuilder();
			
			for (JElement deviceElement = children.getNextElement(); deviceElement != null; deviceElement = children
					.getNextElement()) {
				// Only devices whose Del attribute is "0" are kept
				String isDeleted  = deviceElement.getAttribute("Del");
			
				if ("0".equals(isDeleted)){
					deviceElement.removeAttribute("Del");
					builder.append(deviceElement.toString());
				}
				else {
					Logger.LOG("Removing the deleted device: "+ deviceElement.toString() + " from the devices.xml");
				}

			}

			boolean success = HandleFiles.writeToFile(currDevice.getPath(), builder.toString(),true,
					false);
			if (!success) {
				Logger.LOG("Failed to save file " + (currDevice));
				return false;
			}

		}

		return true;
	}

	
	

	private void updateManagement() throws UpdateException {
		
		// The defaults file shipped in the new site's install folder is first handled by
		// ManagementHandler, then reconciled with the old site's files, and finally copied into
		// the configuration folder.
		String systemDefaultsFileName = newSitePath + DIR_INSTALL + "SystemParameters.xml";
		File currSystemDefaultsFile = new File(systemDefaultsFileName);
		File systemParameterFile = new File(oldSitePath +DIR_DATA + DIR_CONFIGURATION + "SystemParameters.xml");
		File systemFile = new File(oldSitePath +DIR_DATA + DIR_CONFIGURATION + "systemConfiguration.xml");
		File userFile = new File(oldSitePath +DIR_DATA + DIR_CONFIGURATION + "userConfiguration.xml");
		File customFile = new File(oldSitePath +DIR_DATA + DIR_CONFIGURATION + "customConfiguration.xml");
		
		ManagementHandler sd = new ManagementHandler(systemDefaultsFileName);
		sd.handleManagementFile(this.siteProperties, newSitePath);

		
		if (!this.ACTION_NAME.equalsIgnoreCase("Install")){

			try {

				// One strategy instance is built per call and shared by every reconciler below.
				ReconcileStrategy reconcileStrategy = createReconcilerStrategy();
				// From 4.5 on, the old site keeps a single SystemParameters.xml. Older versions
				// keep three separate files, and all three are reconciled into the same defaults
				// file in turn.
				if( this.upgradeMajorVersion == 4 && this.upgradeMinorVersion >= 5){
					XMLDocumentReconciler xmlDocumentReconciler = new XMLDocumentReconciler(systemParameterFile,currSystemDefaultsFile, "SiteServer");
					xmlDocumentReconciler.setReconcileStrategy(reconcileStrategy);
					xmlDocumentReconciler.reconcile();
				}
				else{

					XMLDocumentReconciler xmlDocumentReconciler = new XMLDocumentReconciler(systemFile,currSystemDefaultsFile, "SiteServer");
					xmlDocumentReconciler.setReconcileStrategy(reconcileStrategy);
					xmlDocumentReconciler.reconcile();			

					xmlDocumentReconciler = new XMLDocumentReconciler(userFile,currSystemDefaultsFile, "SiteServer");
					xmlDocumentReconciler.setReconcileStrategy(reconcileStrategy);
					xmlDocumentReconciler.reconcile();

					xmlDocumentReconciler = new XMLDocumentReconciler(customFile,currSystemDefaultsFile, "SiteServer");
					xmlDocumentReconciler.setReconcileStrategy(reconcileStrategy);
					xmlDocumentReconciler.reconcile();
				}
			} catch (IOException ex) {
				Logger.ERROR("Failed to write management.xml", ex);
				throw new UpdateException(MSG_ID_FAILED_TO_SAVE_FILE, new Object[] {}, ex);

			} catch (IllegalArgumentException ex) {
				Logger.ERROR("Failed to create xml document object", ex);
				throw new UpdateException(MSG_ID_FILE_CORRUPTED_OR_MISSING, new Object[] {}, ex);

			} catch (Exception ex) {
				// Any other exception is reported as a corrupted or missing file, like an
				// IllegalArgumentException.
				Logger.ERROR("Likeley failed to parse xml document", ex);
				throw new UpdateException(MSG_ID_FILE_CORRUPTED_OR_MISSING, new Object[] {}, ex);

			}
			
		}
		
        Logger.LOG("Copy SystemParameters.xml from initial folder: "
                + DIR_INSTALL + " to original folder: " + DIR_DATA + DIR_CONFIGURATION
                + " after updating it.");
        HandleFiles.copy(newSitePath + DIR_INSTALL + "SystemParameters.xml",
                newSitePath + DIR_DATA + DIR_CONFIGURATION + "SystemParameters.xml", true); 
	}
	
	/**
	 * Example: 4.1 and 4.2 sources get both strategies and 4.3 and 4.5 get only the 4.3 one, while
	 * any other version, such as 4.4, gets an empty list. The delegator always carries the
	 * exclusion set. The capacity of 3 is only an initial size.
	 */
	private DelegatorReconcileStrategy createReconcilerStrategy(){

		Set<String> exclusionTagSet = getExclusionAttributes();

		List<ReconcileStrategy> recList = new ArrayList<ReconcileStrategy>(3);

		if (verifyUpgradeVersion(4, 1) == true){
			 recList.add(new ReconcilStrategy4_2());
	         recList.add(new ReconcilStrategy4_3());
		} else if (verifyUpgradeVersion(4, 2) == true) {
			
			 recList.add(new ReconcilStrategy4_2());
	         recList.add(new ReconcilStrategy4_3());
		} else if (verifyUpgradeVersion(4, 3) == true) {
			 
	         recList.add(new ReconcilStrategy4_3());
		}
		else if (verifyUpgradeVersion(4, 5) == true) {

	         recList.add(new ReconcilStrategy4_3());
		}
	      

		DelegatorReconcileStrategy reconcileStrategy = new DelegatorReconcileStrategy(recList);
		reconcileStrategy.setExclusionTagSet(exclusionTagSet);
		
		return reconcileStrategy;
	}
	
	private Set<String> getExclusionAttributes() {

        // Names collected here are handed to the reconcile strategy as its exclusion set.
        Set<String> exclusionTagSet = new HashSet<String>();

        exclusionTagSet.add("BuildNo");

        // Attributes that are not overridden with the default values
        exclusionTagSet.add("SitePath");
        exclusionTagSet.add("PerlPath");
        exclusionTagSet.add("VendorFilesPath");
        exclusionTagSet.add("ScriptFilesDir");
        exclusionTagSet.add("MaxFileSizeKb");
        exclusionTagSet.add("RASessionDBPath");
        exclusionTagSet.add("RegularSendModePeriodInMin");
        exclusionTagSet.add("IsDeviceAddressIPRestricted");
        
        exclusionTagSet.add("LogFileMaxSize");
        return exclusionTagSet;
    }

	/**
	 * Execute perl File
	 * 
	 * 
	 */
	private void executeInstallScript(String script, String[] additionalParams) {

		if (additionalParams == null) {
			throw new IllegalArgumentException(
					"additionalParams can't be null");
		}
		Logger.LOG("Start " + script);
		String pathForCustomActions = newSitePath + DIR_CUSTOM_ACTIONS;

		String[] params = new String[6 + additionalParams.length];
		params[0] = "C:\\Program Files (x86)\\Vendorix\\SiteServer\\Perl\\ActivePerl-5.14.2.1402\\perl\\bin\\perl.exe";
		params[1] = pathForCustomActions + script;
		// Cuts the trailing separator that init guarantees; for example "C:\\site\\" becomes
		// "C:\\site".
		params[2] = this.newSitePath.substring(0, this.newSitePath.length() - 1);
		params[3] = pathForCustomActions.substring(0,pathForCustomActions.length() - 1);
		params[4] = this.ACTION_NAME;
		params[5] = "8449";
		System
				.arraycopy(additionalParams, 0, params, 6,
						additionalParams.length);
		ProcessEngine processEngine = new ProcessEngine(params, 600000L);
		// This string is set on the process engine before runProcess starts it.
		processEngine.setStartString("start\r\n");
		processEngine.runProcess();
		String res = processEngine.getReturnString().toString();

		Logger.LOG("Script " + script + " finished.\r\n" + "Result is: "
				+ res + "\r\n");
	}

	/**
	 * Appends the new policy URL in the java.security file and adds the policy
	 * to policy.url.x only if his URL not presented in the security file.
	 * 
	 */
	private void addPolicyURLLink() {

		BufferedReader br = null;
		BufferedWriter bw = null;
		final String POLICY_URL = "policy.url.";

		String policyPath = newSitePath + DIR_DATA + DIR_CONFIGURATION
				+ "site.policy";
		// Backslashes become forward slashes so the path works in the file: URL written below.
		policyPath = policyPath.replace('\\', '/');

		String securityFilePath = System.getProperty("java.home")
				+ File.separator + "lib" + File.separator + "security"
				+ File.separator + "java.security";

		try {
			int urlNum = 1;
			String inputLine = null;

			br = new BufferedReader(new FileReader(securityFilePath));
			while ((inputLine = br.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(inputLine, "=");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token.indexOf("#") > -1) {
						break;
					}
					int i = token.indexOf(POLICY_URL);
					// nextToken here consumes the value after the key, so the next loop pass
					// starts at the following pair.
					if (st.hasMoreTokens()
							&& st.nextToken().indexOf(policyPath) > -1) {
						urlNum = -1;
						break;
					}
					if (i >= 0) {
						urlNum++;
					}
				}
				if (urlNum == -1) {
					break;
				}
			}
			br.close();

			if (urlNum != -1) {
				HandleFiles.copy(securityFilePath, securityFilePath + ".bck",
						false);
				bw = new BufferedWriter(new PrintWriter(new FileOutputStream(
						securityFilePath, true)));
				bw.newLine();
				bw.write(POLICY_URL + String.valueOf(urlNum) + "=file:"
						+ policyPath);
				bw.flush();
				bw.close();
			}
		} catch (Throwable ex) {
			try {
				if (br != null)
					br.close();
			} catch (Throwable e) {
			}
			try {
				if (bw != null)
					bw.close();
			} catch (Throwable e) {
			}

			Logger.LOG("problem to add the policy URL to the file: "
					+ policyPath + '.' + ex.toString());
		}
	}

	/**
	 * Delegates to the handler chosen by OS name in init; the action name and both site paths were
	 * given to it there.
	 */
	private void handleSiteService(String sitePath) {
		
		serviceHandler.handle();
		
	}

	/**
	 * Create the new result.xml file
	 * 
	 * @param state
	 * @param log
	 */
	private void saveResultFile(short state, StringBuffer log) {
		// Creates the watchdog Out folder if needed and writes result.xml there with the state,
		// log text and current time.
		SoftwareUpdateLog sulog = new SoftwareUpdateLog(state, log, new Date());
		HandleFiles.createDir(watchDogPath + WatchDog.DIR_OUT);
		HandleFiles.writeToFile(watchDogPath + WatchDog.DIR_OUT
				+ "result.xml", sulog.toXML(), false, false);
	}

	
	/**
	 * Both status messages required by CustomCodeAction return null, and uninstall takes no
	 * action.
	 */
	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void uninstall(UninstallerProxy arg0) throws InstallException {
		
	}


	

	
}
