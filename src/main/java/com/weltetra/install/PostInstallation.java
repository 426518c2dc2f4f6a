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
 * Post Installation action which is responsible for the following: 1.	Copy
 * the new application files from the installer directories to the
 * installation path. 2.	On upgrade, copy / move old data information (scripts,
 * database information, devices, logs and so on) from the old site. 3.	Update
 * the management configuration files, keeping the old settings. 4.	Handle the
 * site services and run the post install script.
 */
public class PostInstallation extends CustomCodeAction implements IConstant {

	/**
	 * Static and filled by init(), so the values are shared by every instance and kept between
	 * runs in the same JVM.
	 */
	public static String userInstallDir;
	public static String newSitePath;
	public static String oldSitePath;
	public static String installerPath;
	public static InstallerProxy ip;
	
	// watchdog installation dir
	private static String watchDogPath = "";
	
	// the site server id
	private String siteId;
	// the action name: install / upgrade.
	private String ACTION_NAME = "";

	/**
	 * Left at 0 on a fresh install, so every "major == 4" version check is false there.
	 */
	private int upgradeMajorVersion;
	private int upgradeMinorVersion;
	
	private int targetMajorVersion;
	private int targetMinorVersion;

	// handle the site services for windows / linux
	private ServiceHandler serviceHandler = null;
	// the site properties.
	private SiteProperties siteProperties;
	// the component responsible on changes in files list from copy
	private CopierHandler copierListener;
	
	public void install(InstallerProxy ip) throws InstallException {
		// ip is static so the static initLogger can reach it, and it must be set before start().
		this.ip = ip;
		start();
		// Flushed so buffered console output is written out before control goes back to the
		// installer.
		System.out.flush();
		System.err.flush();
	}


	/**
	 * Every failure ends in one of the catches below as a log entry. Nothing propagates to
	 * install(), so the installer always sees a normal return.
	 */
	public void start() {
		try {
			// validate valid input is given and initialize all required settings
			init();
			// Logging is only usable after init has set up the log files.
			Logger.LOG("********************************************  Log File Created at "
					+ new Date().toString()
					+ " ********************************************");
			Logger.LOG("Action type: " + this.ACTION_NAME);
			Logger.LOG("The path of the new site is: " + newSitePath);
			Logger.LOG("The path of the old site is: " + oldSitePath);
			Logger.LOG("The path of the watchdog is: " + PostInstallation.watchDogPath);

			//-------------------------------------copy site files
			// copy site files from install directory
			copyFilesFromInstallDirs();
			// creates license file
			saveLicense();

			// Upgrade-only steps, and their order matters. copyOldData brings over the devices,
			// users list and keystore that handleUpgrade and the keystore conversion then edit in
			// the new site.
			if (ACTION_NAME.equalsIgnoreCase("Upgrade")) {
				copyOldData();
				handleRebranding();
				//-------------------------------------copy site logs + data
				// move the site log and data from old VSE to new VSE
				String[] dirs = {DIR_LOG + DIR_ALARM_LOG,
						DIR_LOG + DIR_AUDIT_LOG, DIR_LOG + DIR_OPERATIONAL_LOG,
						DIR_DATA + DIR_DATA_COLLECTION,
						DIR_DATA + DIR_PROBLEM_REPORTS,
						DIR_DATA + DIR_SNMPEVENTS, DIR_DATA + DIR_SYSLOG,
						DIR_DATA + DIR_PERIODICREPORTSDB };
				// With override set, the move is attempted even when the destination exists.
				// Whether renameTo replaces an existing target depends on the platform.
				moveOldData(dirs, true);

				// move the non override data
				dirs = new String[] { DIR_UI_APPLICATIONS + "installNNVNCPlayer.exe" };
				// Without override, a file already present in the new site is kept and the old one
				// stays where it is.
				moveOldData(dirs, false);

				// move the file transfer directories according to the old version
				custom_move_data();
				
				//-------------------------------------update the site data
				// update devices and users of the old data
				handleUpgrade();
				
				// fix vulnerabilities 
				// convert the password algorithm to SHA-256
				try {
					// Catching Throwable keeps a failed keystore conversion from stopping the rest
					// of the upgrade.
					Logger.LOG("Fix vulnerabilities- convert keystore to SHA-2");
					Logger.LOG("Calling KeystoreManager.convertPasswordAlgorith with: path=" + newSitePath + ", siteId=" + siteId + ", SHA-1, SHA-256");
					String msg = KeystoreManager.convertPasswordAlgorithm(
							newSitePath, siteId, "SHA-1", "SHA-256");
					Logger.LOG(msg);
				} catch (Throwable e) {
					Logger.ERROR("Failed to convert the keystore to SHA-2", e);
				}
			}

			// update management (and other configuration files) with system
			// defaults and keep custom settings.
			updateManagement();

			// move the site installation files from watchdog to site
			// installation.
			copyFiles(watchDogPath + WatchDog.DIR_IN + DIR_SITESERVER, newSitePath, new String[]{DIR_DATA});

			// get the users details in order to install the scheduler and start
			String[] additionalParams = new String[0];
			// If the admin user cannot be read, the script runs with only its six fixed arguments.
			try {
				// init the users component
				UserComponent userComponent = new UserComponent(newSitePath
						+ DIR_DATA + DIR_CONFIGURATION + "UsersList.nne");
				userComponent.init();
				// get the site admin
				additionalParams = userComponent.getAdminUserAndPass();
			} catch (Exception e) {
				Logger.ERROR("Failed to get the username from users file", e);
			}

			// update the result.xml file with succeed status.
			if (ACTION_NAME.equalsIgnoreCase("Upgrade")) {
				// result.xml is written with success before the services are handled and the
				// script runs, so failures in those later steps are not reflected in it.
				Logger.LOG(ACTION_NAME
						+ " is about to finish. Update the " + "result.xml" + " file");
				// save success result
				saveResultFile(
						(short) 0,
						new StringBuffer(formatter_success
								.format(new Object[] { ACTION_NAME })));
			}

			// handle the site services
			handleSiteService(newSitePath);
			
			executeInstallScript("PostInstall.pl", additionalParams);

			Logger.LOG("Post install actions finished successfully.");
		} catch (UpdateException ue) {
			if (ue.getThrowable() != null) {
				Logger.ERROR(ue.getThrowable().toString());
			}
			// Only positive ids have message templates; see generateMsg.
			if (ue.getErrorMsgID() > 0) {
				Logger.ERROR(generateMsg(ue));
			}
		} catch (Exception e) {
			Logger.ERROR("Got Exception during process...", e);
		}
	}

	private void handleRebranding() {
		String siteLicense = ip.substitute("$SITE_LICENSE$");
		try {
			String decryptedLicense = Encrypter.decryptStringForLicense(siteLicense);
			// The rebranding flag is the single character right after the first "R" of the
			// decrypted license, and "1" means rebranded. A non-digit makes Integer.valueOf throw;
			// the catch below logs it and the branded images are not copied.
			String rebrandedValue = decryptedLicense.substring(decryptedLicense.indexOf("R") + 1, decryptedLicense.indexOf("R") + 2);
			boolean isRebranding 
				= (1 == Integer.valueOf(rebrandedValue));
			if (isRebranding) {
				String[] dirs = { DIR_UI_PIC_SITE
						+ "aboutBackground-VSE.png",
						DIR_UI_PIC_SITE
								+ "loginScreen.png",
						DIR_UI_PIC_SITE
								+ "upperBanner-right.gif",
						DIR_UI_PIC_SITE_INITIALIZATION
								+ "initializing.png" };
				Copier copier = new Copier(oldSitePath, newSitePath, dirs);
				copier.copy();
			}
		} catch (Exception e) {
			Logger.ERROR("Failed handling Branded files...", e);
		}
	}

	/**
	 * move the given directory & files from old VSE installation path to the
	 * new one
	 * 
	 * @param dirs
	 *            - the list of directories / files
	 * @param override
	 *            - override existing file or not.
	 */
	private void moveOldData(String[] dirs, boolean override) {
		Logger.LOG("Start transfering data from old to new VSE.");

		// create the log directory
		File cLog = new File(newSitePath + DIR_LOG);
		// if we succeed
		if (cLog.mkdirs()) {
			Logger.LOG(DIR_LOG + " directory was created successfully.");
		} else {
			Logger.LOG("Failed to create the " + DIR_LOG + " directory");
		}

		for ( int i=0; i<dirs.length; i++ ) {
			// the current source file
			File src = new File(oldSitePath + dirs[i]);
			// the destination file
			File dest = new File(newSitePath + dirs[i]);

			// if we need to override
			if (override) {
				// if source file does not exist
				if (!src.exists()) {
					Logger.LOG("Directory\\File: " + dirs[i]
							+ " does not exist");
				} else {
					// rename (move) the file/directory
					boolean res = rename(src, dest);
					if (res) {
						Logger.LOG("Directory\\File: " + dirs[i]
								+ " was successfully moved to the new VSE");
					} else {
						Logger.LOG("Failed to move directory\\file: " + dirs[i]
								+ " to the new VSE");
					}
				}
			} else {// if we dont need to override the files
				// if the destination file exists
				if (dest.exists()) {
					Logger.LOG("Directory\\File: " + dirs[i]
							+ " exists in destination, do not override!");
				} else {
					// if the source file does not exists
					if (!src.exists()) {
						Logger.LOG("Directory\\File: " + dirs[i]
								+ " does not exist");
					} else {
						// move the file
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

	private void custom_move_data() {
		// The file transfer layout is migrated only from 4.x. 4.3 gets the remapping in
		// handleFileTransferDir, and 4.5 or later gets a plain move of both directories. Any other
		// old version moves nothing here.
		if (upgradeMajorVersion == 4 && upgradeMinorVersion == 3) {

			Logger.LOG("Adjusting changes in file transfer mechanism");
			handleFileTransferDir();
		}
		if (upgradeMajorVersion == 4 && upgradeMinorVersion >= 5) {

			String[] dirs = {
					DIR_DATA + DIR_FILETRANSFERINCOMING,
					DIR_DATA + DIR_FILETRANSFEROUTGOING};
			for ( int i=0; i<dirs.length; i++ ) {
				// the current source file
				File src = new File(oldSitePath + dirs[i]);
				// the destination file
				File dest = new File(newSitePath + dirs[i]);

				// if source file does not exist
				if (!src.exists()) {
					Logger.LOG("Directory\\File: " + dirs[i]
							+ " does not exist");
				} else {
					// rename (move) the file/directory
					boolean res = rename(src, dest);
					if (res) {
						Logger.LOG("Directory\\File: " + dirs[i]
								+ " was successfully moved to the new VSE");
					} else {
						Logger.LOG("Failed to move directory\\file: " + dirs[i]
								+ " to the new VSE");
					}
				}
			}
		}
	}

	// tries up to 10 times to rename, waiting 100 ms between attempts
	private boolean rename(File src, File dest) {
		try {
			int i=0;
			// The sleep also follows the last failed attempt, so a failing rename costs about one
			// second. An interrupt stops the retries and reports failure.
			while (i++<10) {
				boolean b = src.renameTo(dest);
				if (b)
					return true;
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void handleFileTransferDir() {

		String vseId = null;
		File currRemoteServers = null;

		String incomingDir = getXMLElementValue(oldSitePath + DIR_DATA
				+ DIR_CONFIGURATION + "systemConfiguration.xml", "IncomingDir");
		if (incomingDir != null) {
			// The incoming directory is moved only when it is at one of the two default locations
			// under the old site, either the 4.3 name or the current name. Either way it lands at
			// the current default name in the new site.
			if (incomingDir.equals(oldSitePath + DIR_DATA
					+ DIR_FILETRANSFERINCOMING43)
					|| incomingDir.equals(oldSitePath + DIR_DATA
							+ DIR_FILETRANSFERINCOMING)) {
				// the current source file
				File src = new File(incomingDir);
				// the destination file
				File dest = new File(newSitePath + DIR_DATA
						+ DIR_FILETRANSFERINCOMING);

				if (!src.exists()) {
					Logger.LOG("Directory\\File: " + DIR_FILETRANSFERINCOMING
							+ " does not exist");
				} else {
					boolean res = rename(src, dest);
					if (res) {
						Logger.LOG("Directory\\File: "
								+ DIR_FILETRANSFERINCOMING
								+ " was successfully moved to the new VSE");
					} else {
						Logger.LOG("Failed to move directory\\file: "
								+ DIR_FILETRANSFERINCOMING + " to the new VSE");
					}
				}
			} else {
				Logger.LOG(DIR_FILETRANSFERINCOMING
						+ " default path was changed and therefore it wont be transfered.");
			}
		} else {
			Logger.LOG(DIR_FILETRANSFERINCOMING
					+ " directory was not found.");
		}

		// Get Remote VSE Id
		try {
			Logger.LOG("Getting the Remote VSE id from RemoteSupportServers.xml if exist.");
			currRemoteServers = HandleFiles.getFile(oldSitePath + DIR_DATA
					+ DIR_CONFIGURATION + "RemoteSupportServers" + ".xml");
			String fileContent = HandleFiles.readToString(currRemoteServers);
			SmartString smart = new SmartString(fileContent);
			JDocument remoteServersDoc = new JDocument(smart);

			JElementList children = remoteServersDoc.getRoot().getChildren();
			JElement serverElement = children.getNextElement();
			while (serverElement != null) {
				// The first child whose T attribute is "Site" supplies the remote id; later ones
				// are ignored.
				if (serverElement.getAttribute("T").equals("Site")) {
					vseId = serverElement.getAttribute("ID");
					break;
				}
				serverElement = children.getNextElement();
			}

		} catch (SAXException e) {
			e.printStackTrace();
			Logger.ERROR(
							"Failed to extract the Remote VSE Id from RemoteSupportServers.xml",
							e);
		}
		if (vseId != null) {
			Logger.LOG("Found Remote VSE: " + vseId + ".");
			String outGoingDir = getXMLElementValue(oldSitePath + DIR_DATA
					+ DIR_CONFIGURATION + "systemConfiguration.xml",
					"OutgoingDir");
			if (outGoingDir != null) {
				// The old outgoing directory is at its default location. It is moved under a new
				// subfolder named after the remote id, giving outgoing/<vseId>/. mkdirs returns
				// false when the directory already exists, and in that case the move is skipped.
				if (outGoingDir.equals(oldSitePath + DIR_DATA
						+ DIR_FILETRANSFEROUTGOING)) {
					Logger.LOG("Creating a corresponding directory under "
							+ DIR_FILETRANSFEROUTGOING + " on the new VSE.");
					boolean success = new File(newSitePath + DIR_DATA
							+ DIR_FILETRANSFEROUTGOING).mkdirs();
					if (success) {
						// the current source file
						File src = new File(outGoingDir);
						// the destination file
						File dest = new File(newSitePath + DIR_DATA
								+ DIR_FILETRANSFEROUTGOING + vseId
								+ File.separator);

						if (!src.exists()) {
							Logger.LOG("Directory\\File: "
									+ DIR_FILETRANSFEROUTGOING
									+ " does not exist");
						} else {
							boolean res = rename(src, dest);
							if (res) {
								Logger.LOG("Directory\\File: "
										+ DIR_FILETRANSFEROUTGOING
										+ " was successfully moved to the new VSE");
							} else {
								Logger.LOG("Failed to move directory\\file: "
										+ DIR_FILETRANSFEROUTGOING
										+ " to the new VSE");
							}
						}
					} else {
						Logger.LOG("Failed to create a file transfer outgoing directory for the remote VSE.");
					}
				} else {
					// The default path was already changed and therefore we need to
					// create a subfolder and move old content there
                    File tempDest = new File(newSitePath + "Temp" + File.separator);
                    // the current source file
					File src = new File(outGoingDir);
					// the destination file
					File dest = new File(outGoingDir + vseId + File.separator);

					// Only reached when the old outgoing directory sits outside the default
					// location. A directory cannot be renamed into its own subdirectory, so the
					// content is first moved to a Temp folder under the new site. The outgoing
					// folder is then recreated, and Temp is renamed to outGoingDir/vseId.
					if (!src.exists()) {
						Logger.LOG("Directory\\File: "
								+ DIR_FILETRANSFEROUTGOING
								+ " does not exist");
					} else {
						// 1) rename outGoingDir to Temp
                        boolean res = rename(src, tempDest);
                        // 2) create outGoingDir folder again
                        src.mkdirs();
                        // 3) rename Temp to outGoingDir/vseId folder
                        res = rename(tempDest, dest);
						if (res) {
							Logger.LOG("Directory\\File: "
									+ DIR_FILETRANSFEROUTGOING
									+ " was successfully moved to the new VSE");
						} else {
							Logger.LOG("Failed to move directory\\file: "
									+ DIR_FILETRANSFEROUTGOING
									+ " to the new VSE");
						}
                        // File.delete removes a directory only when it is empty, so Temp survives
                        // if the second rename failed and its content is still inside.
                        tempDest.delete();
					}
				}
			} else {
				Logger.LOG(DIR_FILETRANSFEROUTGOING
						+ " directory was not found.");
			}
		} else {
			Logger.LOG("No Remote VSE was found on the old VSE, "
					+ DIR_FILETRANSFEROUTGOING + " won't be moved.");
		}

	}

	private String getXMLElementValue(String xmlPath, String elementName) {

		// Get Document Builder
		DocumentBuilderFactory factory;
		DocumentBuilder parser;
		try {
			factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			// Coalescing merges CDATA into the text node, and ignoring comments keeps a comment
			// from being the first child. Both ensure getFirstChild yields the whole text value.
			factory.setCoalescing(true);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);

			parser = factory.newDocumentBuilder();

			// Create a DOM document from a file
			Document document = parser.parse(new File(xmlPath));

			NodeList nodes = document.getElementsByTagName(elementName);
			int numNodes = nodes.getLength();

			for (int i = 0; i < numNodes; i++) {
				Element section = (Element) nodes.item(i);

				// Returns the node value of the first child of the first matching element that has
				// any child. If that child is an element, its node value is null, and null is
				// returned without looking at later matches.
				Node title = section.getFirstChild();
				if (title != null) {
					return title.getNodeValue();
				}

			}
			// Null means the element is absent or empty, and parse errors below also end in null.
			// Callers treat null as "not found".
			return null;

		} catch (SAXException e) {
			e.printStackTrace();
			Logger
					.ERROR(
							"Failed to extract the elemant "
									+ elementName + " from " + xmlPath, e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Logger
					.ERROR(
							"Failed to extract the elemant "
									+ elementName + " from " + xmlPath, e);
		} catch (IOException e) {
			e.printStackTrace();
			Logger
					.ERROR(
							"Failed to extract the elemant "
									+ elementName + " from " + xmlPath, e);
		}
		return null;
	}

	/**
	 * @param ue
	 *            the UpdateException
	 * @return generating the string from a template using the message id
	 */
	private String generateMsg(UpdateException ue) {
		// get the message id
		short messageId = ue.getErrorMsgID();
		// get the parameters
		Object[] params = ue.getMsgParams();
		String message;
		// Ids must match the codes thrown in this class: 1 corrupted file, 2 license, 5 save file,
		// 6 add user, 7 device id. Unlisted ids give "Unknown error".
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

	private void init() throws UpdateException {
		// initialize logger for the first time
		initLogger();

		// extract the site id and the site license
		String siteLicense = ip.substitute("$SITE_LICENSE$");
		String licenseKey = null;

		String value = "0";

		try {
			licenseKey = Encrypter.decryptStringForLicense(siteLicense);
		} catch (Exception e) {
			Logger.ERROR("Failed extracting the site id from the license", e);
			// throw an exception
			throw new UpdateException(
					(short) 2, new Object[] {},
					e);
		}
		// the site id
		siteId = licenseKey
				.substring(licenseKey.indexOf("S") + 1, licenseKey.indexOf("D"));

		// extract the site product version number
		String[] siteVersionArr = ip.substitute("$PRODUCT_VERSION_NUMBER$")
				.split("\\x2E");// \\x2E = .
		String siteVersion = siteVersionArr[0] + "." + siteVersionArr[1] + "."
				+ siteVersionArr[2];

		siteProperties = new SiteProperties(siteId, ip.substitute("$SITENAME$"),
				ip.substitute("$SITEPORT$"), ip.substitute("$COMPANY_NAME$"),
				ip.substitute("$VSE_PERL_PATH$"), siteVersion,
				ip.substitute("$FIPS_PATH$"));

		// check if this is new installation, or upgrade. Get the previous
		// version, and if it is '0' than new installation
		value = ip.substitute("$NSA_VSE_PREVIOUS_VERSION$");
		if (value.equals("0")) {
			// action type is install
			ACTION_NAME = "Install";
		} else {
			// upgrade
			ACTION_NAME = "Upgrade";

			// Any value other than "0" is parsed as dotted major.minor; for example, "4.5.1" gives
			// major 4, minor 5. A single part makes result[1] throw.
			String upgradeVersion = value;
			// split
			String[] result = upgradeVersion.split("\\x2E");
			// get major
			upgradeMajorVersion = Integer.parseInt(result[0]);
			// get minor
			upgradeMinorVersion = Integer.parseInt(result[1]);
			
			upgradeVersion = ip.substitute("$PRODUCT_VERSION_NUMBER$");
			// split
			result = upgradeVersion.split("\\x2E");
			// get major
			targetMajorVersion = Integer.parseInt(result[0]);
			// get minor
			targetMinorVersion = Integer.parseInt(result[1]);
		}

		// Every path is forced to end with a separator, because later code appends relative
		// constants directly and strips the last character when passing paths to the script.
		value = ip.substitute("$EXTRACTOR_DIR$");
		// the path where the installer files are located
		if (value.endsWith(File.separator)) {
			installerPath = value;
		} else {
			installerPath = value + File.separator;
		}

		value = ip.substitute("$USER_INSTALL_DIR$");
		// the path of the installation.
		if (value.endsWith(File.separator)) {
			userInstallDir = value;
		} else {
			userInstallDir = value + File.separator;
		}

		value = ip.substitute("$VSE_INSTALL_DIR$");
		// the path of the installation.
		if (value.endsWith(File.separator)) {
			newSitePath = value;
		} else {
			newSitePath = value + File.separator;
		}

		value = ip.substitute("$VSE_PREVIOUS_PATH$");
		// the path of the installation.
		if (value != null) {
			if (value.endsWith(File.separator)) {
				oldSitePath = value;
			} else {
				oldSitePath = value + File.separator;
			}
		}

		// get the watchdog path (the watchdog in the initial states
		// is NOT installed and might be empty):
		PostInstallation.watchDogPath = ip.substitute("$WATCHDOG_DIR$");
		if (watchDogPath != null) {
			if (!watchDogPath.endsWith(File.separator)) {
				watchDogPath += File.separator;
			}
		}
		
		//determine if OS is Windows or Unix for services handling
		if (System.getProperty("os.name").substring(0,3).equalsIgnoreCase("win")){
			serviceHandler = new WindowsServiceHandler(ACTION_NAME, oldSitePath, newSitePath);
		} else {
			serviceHandler = new UnixServiceHandler(ACTION_NAME, oldSitePath, newSitePath);
		}
		
		// initialize copier update files manager.
		copierListener = new CopierHandler(newSitePath);
	}

	/**
	 * initialize the log files in the install log destination given by the
	 * installer, or in the watchdog directory if none was given.
	 */
	private static void initLogger() {

		String logPath = ip.substitute("$INSTALL_LOG_DESTINATION$");
		// the log destination was not allocated
		// then use the default place
		if ("".equals(logPath) || logPath == null) {
			// read here: init() sets watchDogPath only after the logger is set up
			logPath = ip.substitute("$WATCHDOG_DIR$");
		}
		
		// set the new place 
		if (!logPath.endsWith(File.separator)) {
			logPath += File.separator;
		}
		
		MessageMngr mn = MessageMngr.getInstance();

		mn.initLogFiles(logPath, logPath, "PostInstall.log", "Script_PostInstall.log",
				POST_INSTALL_LOG_SIZE_KB, 1024,
				POST_INSTALL_LOG_LEVEL, "");

	}

	/**
	 * Copy/update all customer files: Device DB file, Vendor files, Scripts,
	 * configuration files and so on. Copy all old site information, as well as
	 * relevant information that might be change between releases.
	 * 
	 * @throws UpdateException
	 *             - when the new site path is not set.
	 */
	private void copyOldData() throws UpdateException {
		Logger.LOG("Copy old data from " + oldSitePath + " to "
				+ newSitePath);
		
		if (newSitePath == null) {
			throw new UpdateException(MSG_ID_FILE_CORRUPTED_OR_MISSING,
							new Object[] { "site.properties" });
		}

		// Paths are relative to both site roots. The keystore is copied here so the SHA-2
		// conversion in start() works on the old site's keystore.
		String[] dirs = { DIR_DATA + DIR_DEVICES_DB,
				DIR_DATA + DIR_FILES_FROM_VENDOR,
				DIR_DATA + DIR_SCRIPT_FILES, DIR_DATA + DIR_MIBS,
				DIR_DATA + DIR_PL, DIR_UI_PIC_CUSTOM,
				DIR_DATA + DIR_CONFIGURATION + "proxy.properties",
				DIR_DATA + DIR_CONFIGURATION + "UsersList.nne",
				DIR_DATA + DIR_CONFIGURATION + "vendorscert",
				DIR_DATA + DIR_CONFIGURATION + "RemoteSupportServers" + ".nne",
				DIR_DATA + DIR_POLICY + "policyManagement.xml",
				DIR_DATA + DIR_ACTIVE_DB,
				DIR_DATA + DIR_CONFIGURATION + "keystore",
				DIR_DATA + DIR_CONFIGURATION + DIR_CUSTOM};

		Copier copier = new Copier(oldSitePath, newSitePath,  dirs);
		copier.copy();
		
		// Applies to 4.x versions below 4.6. RemoteSupportServers.nne is rebuilt from the old
		// .xml, which replaces the .nne copied just above. The customer script headers and footers
		// are also moved into the custom folder.
		if (upgradeMajorVersion == 4 && upgradeMinorVersion < 6) {
				
			copyRemoteSupportServers();   
			
			String[] scriptFiles = {"CustomerScriptFtr.pl", "CustomerScriptHdr.pl", "CustomerScriptFtr.vbs", "CustomerScriptHdr.vbs"};
			copier = new Copier(oldSitePath + DIR_DATA + DIR_CONFIGURATION, newSitePath + DIR_DATA + DIR_CONFIGURATION + DIR_CUSTOM,
					scriptFiles);
			copier.copy();
		}
	}
	
	private void copyRemoteSupportServers() {
		try {
			// update RemoteVSEDestinations tag in RemoteSupportServers.nne by adding the destination ids
			// and the description to the current remote servers

			String oldDesc = "";

			Logger.LOG("Update all remote VSE's from the oldRemoteSupportServers.xml with the new RemoteVSEDestinations block");
			File currRemoteServers = HandleFiles.getFile(oldSitePath + DIR_DATA
					+ DIR_CONFIGURATION + "RemoteSupportServers" + ".xml");
			String fileContent = HandleFiles.readToString(currRemoteServers);
			SmartString smart = new SmartString(fileContent);
			JDocument remoteServersDoc = new JDocument(smart);

			JElementList children = remoteServersDoc.getRoot().getChildren();
			JElement serverElement = children.getNextElement();
			while (serverElement != null) {
				if (serverElement.getAttribute("T").equals("Site")) {

					// get the old remote vse id.
					String oldVseId = serverElement.getAttribute("ID");

					// get the old remote description.
					oldDesc = "";
					JElementList children2 = serverElement.getChildren();
					for (int i = 0; i < children2.size(); i++) {
						JElement elementByIndex = children2
								.getElementByIndex(i);
						if (elementByIndex.getElementName().equalsIgnoreCase(
								"Description")) {
							oldDesc = elementByIndex.getElementValue();
							break;
						}
					}

					Logger.LOG("Update remote VSE " + oldVseId);
					// Each Site server gets one RemoteVSEDestination whose LocalId and
					// DestinationIds both hold the server's old id.
					JElement remoteVseDestination = serverElement.addChild(
							"RemoteVSEDestinations").addChild(
							"RemoteVSEDestination");

					remoteVseDestination.addChild("LocalId").setElementValue(
							oldVseId);
					remoteVseDestination.addChild("DestinationIds")
							.setElementValue(oldVseId);
                   
                    if (oldDesc == null) {
                    	oldDesc ="";
                    }
                    remoteVseDestination.addChild("RemoteVSEDescription")
							.setElementValue(oldDesc);
				}
				serverElement = children.getNextElement();
			}
			fileContent = remoteServersDoc.toString();
			
			// The result is stored encrypted as .nne in the new site; the old .xml is only read.
			Encrypter.encryptFile(newSitePath + DIR_DATA + DIR_CONFIGURATION+ "RemoteSupportServers" + ".nne", fileContent);
			Logger.LOG("The file RemoteSupportServers.nne was created successfully form the previous RemoteSupportServers.xml");
		} catch (Exception e) {
			Logger.ERROR("Failed creating RemoteSupportServers.nne", e);
		}

	}

	/**
	 * copy the generic and the specific installer files to the user
	 * installation directory.
	 * 
	 * @throws UpdateException
	 */
	private void copyFilesFromInstallDirs() throws UpdateException {

		Logger.LOG("Start process " + installerPath + DIR_INSTALL+ DIR_GENERIC);
		// The specific tree is copied after the generic one, so where both hold the same path the
		// specific copy is written last.
		copyFiles(installerPath + DIR_INSTALL+ DIR_GENERIC,userInstallDir, null); //the directory structure is as the new VSE.
		Logger.LOG("Start process " + installerPath+ DIR_INSTALL + DIR_SPECIFIC);
		copyFiles(installerPath + DIR_INSTALL+ DIR_SPECIFIC,userInstallDir, null); //the directory structure is as the new VSE.
	}
	

	private void copyFiles (String currentFileLocation, String destinationFileLocation, String[] filesNames) {
		 Copier copier = new Copier(currentFileLocation, destinationFileLocation,filesNames);
		 copier.setListener(copierListener);
		 copier.copy();
	}
	
	/**
	 * save the license in the license.dat file located in the site license
	 * directory.
	 * 
	 * @throws UpdateException
	 *             - when the license file could not be saved.
	 */
	private void saveLicense() throws UpdateException {
		try {
			// The raw $SITE_LICENSE$ value is stored as received, not its decrypted form.
			String licenseFilePath = newSitePath + DIR_LICENSE + "license.dat";
			// create license file
			HandleFiles.createFile(licenseFilePath, ip.substitute("$SITE_LICENSE$"), true);
			Logger.LOG("Site license was saved in " + licenseFilePath);
		} catch (Exception e) {
			Logger.ERROR("Failed to save license", e);
			throw new UpdateException(
					(short) 2, new Object[] {},
					e);
		}
	}

	/**
	 * verifies upgrade of application from versions to versions.
	 * 
	 * @param majorVersion
	 * @param minorVersion
	 * @return true if the upgraded version matches the given parameters.
	 */
	private boolean verifyUpgradeVersion(int majorVersion, int minorVersion) {
		if (upgradeMajorVersion == majorVersion
				&& upgradeMinorVersion == minorVersion) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * when upgrading the site application, update the old data copied to the
	 * new site: the device ids, the devices marked as deleted, and the SYSTEM
	 * user.
	 * 
	 * @throws UpdateException
	 */
	private void handleUpgrade() throws UpdateException {
		Logger.LOG("start upgrading the data....");

		// Only 4.x upgrades are touched. Below 4.2 devices get new ids, and below 4.6 deleted
		// devices are purged. The System user is added on every upgrade.
		if (upgradeMajorVersion == 4 && upgradeMinorVersion < 2) {
			try {
				// update the id of all devices.
				boolean success = updateDevicesID(newSitePath + DIR_DATA
						+ DIR_DEVICES_DB);
				if (success) {
					Logger.LOG("Device Id was updated successfully with a new GUID.");
				} else {
					throw new Exception("Failed updating the device id with the new GUID");
				}
			} catch (Exception e) {
				Logger
						.ERROR(
								"Failed updating the device id with the new GUID.",
								e);
				throw new UpdateException(
						MSG_ID_FAILED_UPDATE_DEVICE_ID,
						new Object[] {}, e);
			}
		}
		
		if (upgradeMajorVersion == 4 && upgradeMinorVersion < 6) {
			try {
				// remove all devices that were marked as deleted from devices.xml
				Logger.LOG("Start removing devices that were marked as deleted from devices.xml");
				boolean success = removeDeletedDevices(newSitePath + DIR_DATA
						+ DIR_DEVICES_DB);
				if (success) {
					Logger.LOG("Devices that were marked as deleted was removed successfully from devices.xml");
				} else {
					throw new Exception("Failed removing deleted devices from devices.xml");
				}
			} catch (Exception e) {
				Logger
						.ERROR(
								"Failed removing deleted devices from devices.xml",
								e);
				throw new UpdateException(
						MSG_ID_FAILED_UPDATE_DEVICE_ID,
						new Object[] {}, e);
			}
		}

		// add SYSTEM user
		try {
			addUser("<User Name=\"System\" Password=\"" + UUID.randomUUID() + "\" Type=\"System\">\n<FirstName><![CDATA[System]]></FirstName>\n<MiddleName/>\n<LastName><![CDATA[System]]></LastName>\n<Email/>\n<PhoneNumber/>\n<LastLoginTime></LastLoginTime>\n</User>");
			Logger.LOG("user: SYSTEM was added successfully.");
		} catch (Exception e) {
			Logger.ERROR("Failed adding the user: SYSTEM.", e);
			throw new UpdateException(MSG_ID_FAILED_TO_ADD_USER, new Object[]{"System"},e);
		} 	
	}
	
	/**
	 * add user to the users list.
	 * 
	 * @param userTemplate
	 * @throws Exception
	 */
	private void addUser(String userTemplate ) throws Exception {
		
		String userListFile = newSitePath+DIR_DATA+DIR_CONFIGURATION+"UsersList.nne";
		String userListContent = Encrypter.decryptFile(userListFile);
		
		JDocument userListDoc = new JDocument(userListContent);
		userListDoc.addElement(userListDoc.createElement(userTemplate));
		
		Encrypter.encryptFile(userListFile, userListDoc.toString());
	}

	/**
	 * update the device id attribute, with new GUID.
	 * 
	 * @param devicesPath
	 */
	private boolean updateDevicesID(String devicesPath) throws Exception {
		// get all device files
		File currDevice = null;
		File[] deviceList = HandleFiles.getFileList(devicesPath);
		// A null listing is treated as nothing to update and counts as success.
		if (deviceList == null) {
			Logger.LOG("No Devices were found to update.");
			return true;
		}
		// iterate on all files and set a new id to all devices.
		for ( int i=0; i<deviceList.length; i++ ) {
			currDevice = HandleFiles.getFile(deviceList[i].getPath()
					+ File.separator + "devices.xml");
			String devicesContent = HandleFiles.readToString(currDevice);
			// devices.xml holds a run of device elements with no single root, so it is wrapped in
			// DeviceList to parse. The file is written back without the wrapper, one element per
			// CRLF-terminated line.
			SmartString smart = new SmartString("<DeviceList>");
			smart.append(devicesContent);
			smart.append("</DeviceList>");
			JDocument devicesDoc = new JDocument(smart);

			JElementList children = devicesDoc.getRoot().getChildren();
			JElement deviceElement = children.getNextElement();

			StringBuilder builder = new StringBuilder();
			while (deviceElement != null) {
				// Every device gets a fresh random UUID, replacing whatever ID it had.
				deviceElement.addAttribute("ID", generateId());
				builder.append(deviceElement.toString()).append("\r\n");
				deviceElement = children.getNextElement();
			}

			// save files
			boolean success = HandleFiles.writeToFile(currDevice, builder
					.toString(), false);
			if (!success) {
				Logger.LOG("Failed to save file " + currDevice);
				// Returns on the first failed write. Device folders processed before it have
				// already been rewritten.
				return false;
			}
		}
		return true;
	}

	private String generateId() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * remove devices that were marked as deleted from devices.xml
	 * Keeps only devices whose 'Del' attribute is '0', removing that attribute;
	 * all other devices are removed from devices.xml.
	 * 
	 * @param devicesPath
	 */
	private boolean removeDeletedDevices(String devicesPath) throws Exception {
		// get all device files
		File currDevice = null;
		File[] deviceList = HandleFiles.getFileList(devicesPath);
		if (deviceList == null) {
			Logger.LOG("No Devices were found to update.");
			return true;
		}
		// iterate on all files and filter the devices.
		for ( int i=0; i< deviceList.length; i++ ) {
			// Each entry under the devices folder is expected to be a directory holding its own
			// devices.xml.
			currDevice = HandleFiles.getFile(deviceList[i].getPath()
					+ File.separator + "devices.xml");
			String devicesContent = HandleFiles.readToString(currDevice);
			SmartString smart = new SmartString("<DeviceList>");
			smart.append(devicesContent);
			smart.append("</DeviceList>");
			JDocument devicesDoc = new JDocument(smart);

			JElementList children = devicesDoc.getRoot().getChildren();
			JElement deviceElement = children.getNextElement();

			StringBuilder builder = new StringBuilder();
			while (deviceElement != null) {
				String isDeleted = deviceElement.getAttribute("Del");
				//-- reuse the same device elem in case of "0"
				if ("0".equals(isDeleted)) {
					deviceElement.removeAttribute("Del");
					builder.append(deviceElement.toString()).append("\r\n");
				} else { //-- device is not to be stored
					Logger.LOG("Removing the deleted device: " + deviceElement.toString() + " from the devices.xml");
				}
				deviceElement = children.getNextElement();
			}

			// save files
			boolean success = HandleFiles.writeToFile(currDevice.getPath(), builder
					.toString(), true, false);
			if (!success) {
				Logger.LOG("Failed to save file " + currDevice);
				return false;
			}
		}
		return true;
	}	

	/**
	 * update the systemDefaults on top of the existing system defaults. this
	 * method is responsible on to add new definitions required to the new
	 * version, and keep the old values of changed definitions, such as site
	 * Name, and so on. at the end, copy the final output to the data
	 * configuration directory.
	 */
	private void updateManagement() throws UpdateException {

		// first handle SystemDefaults
		String systemDefaultsFileName = newSitePath + DIR_INSTALL
				+ "SystemParameters.xml";
		File currSystemDefaultsFile = new File(systemDefaultsFileName);

		// newer management file location
		File systemParameterFile = new File(oldSitePath + DIR_DATA
				+ DIR_CONFIGURATION + "SystemParameters.xml");

		// get XML management files
		// older management file locations
		File systemFile = new File(oldSitePath + DIR_DATA
				+ DIR_CONFIGURATION + "systemConfiguration.xml");
		File userFile = new File(oldSitePath + DIR_DATA
				+ DIR_CONFIGURATION + "userConfiguration.xml");
		File customFile = new File(oldSitePath
				+ DIR_DATA + DIR_CONFIGURATION + "customConfiguration.xml");

		// handle the systems defaults file first
		ManagementHandler sd = new ManagementHandler(systemDefaultsFileName);
		// The shipped defaults are filled with the site properties before any old settings are
		// reconciled into them.
		sd.handleManagementFile(siteProperties, newSitePath);

		// override system defaults with old management settings
		// only if this is not an installation
		if (!ACTION_NAME.equalsIgnoreCase("Install")) {
			/**
			 * Write management xml file taking xml default file
			 * (systemDefaults) and modify it according to old file.
			 */
			try {

				ReconcileStrategy reconcileStrategy = createReconcilerStrategy();

				// From 4.5 on, old settings live in a single SystemParameters.xml. Older sites
				// keep them in three files, reconciled one after another into the same defaults
				// file in the order system, user, custom.
				if (upgradeMajorVersion == 4 && upgradeMinorVersion >= 5) {
                    XMLDocumentReconciler xmlDocumentReconciler = new XMLDocumentReconciler(
							systemParameterFile, currSystemDefaultsFile,
							"SiteServer");
					xmlDocumentReconciler.setReconcileStrategy(reconcileStrategy);
					xmlDocumentReconciler.reconcile();
				} else {
					// older management contains 3 files: system, user and custom configuration,
					// therefore reconcile each file with the default system parameters.
					// reconcile system config file.
					XMLDocumentReconciler xmlDocumentReconciler = new XMLDocumentReconciler(systemFile,
							currSystemDefaultsFile, "SiteServer");
					xmlDocumentReconciler.setReconcileStrategy(reconcileStrategy);
					xmlDocumentReconciler.reconcile();
					
					// reconcile user config file.
					xmlDocumentReconciler = new XMLDocumentReconciler(userFile,
							currSystemDefaultsFile, "SiteServer");
					xmlDocumentReconciler.setReconcileStrategy(reconcileStrategy);
					xmlDocumentReconciler.reconcile();
					
					// reconcile custom config file.
					xmlDocumentReconciler = new XMLDocumentReconciler(customFile,
							currSystemDefaultsFile, "SiteServer");
					xmlDocumentReconciler.setReconcileStrategy(reconcileStrategy);
					xmlDocumentReconciler.reconcile();
				}
				
			} catch (IOException e) {
				// IO failures map to message id 5, and other parse or build failures map to id 1.
				Logger.ERROR("Failed to write management.xml", e);
				throw new UpdateException(
						MSG_ID_FAILED_TO_SAVE_FILE,
						new Object[] {}, e);
			} catch (IllegalArgumentException e) {
				Logger.ERROR("Failed to create xml document object", e);
				throw new UpdateException(
						MSG_ID_FILE_CORRUPTED_OR_MISSING, new Object[] {},
						e);
			} catch (Exception e) {
				Logger.ERROR("Likeley failed to parse xml document", e);
				throw new UpdateException(
						MSG_ID_FILE_CORRUPTED_OR_MISSING, new Object[] {},
						e);
			}
		}
		
		// COPY SystemParameters.xml from INSTALL to DATA/configuration folder 
		// as the last action.
		Logger.LOG("Copy SystemParameters.xml from initial folder: " + DIR_INSTALL 
				+ " to original folder: " + DIR_DATA + DIR_CONFIGURATION
				+ " after updating it.");
		// The merged file is copied to data/configuration only after every reconcile step,
		// overwriting any copy there.
		HandleFiles.copy(newSitePath + DIR_INSTALL + "SystemParameters.xml",newSitePath + DIR_DATA + DIR_CONFIGURATION + "SystemParameters.xml",true);
	}
	

	/**
	 * create the upgrader management reconcile strategy
	 * 
	 * @return {@link DelegatorReconcileStrategy}
	 */
	private DelegatorReconcileStrategy createReconcilerStrategy() {

		// create exclusion list
		Set<String> exclusionTagSet = getExclusionAttributes();

		// create the relevant strategies
		List<ReconcileStrategy> recList = new ArrayList<ReconcileStrategy>(3);
		// Strategies are chained by the old version. From 4.1 or 4.2 both ReconcilStrategy4_2 and
		// ReconcilStrategy4_3 apply; from 4.3 or 4.5 only ReconcilStrategy4_3 applies. Any other
		// version gets an empty list, and only the exclusion set is applied.
		if (verifyUpgradeVersion(4, 1)) {
			recList.add(new ReconcilStrategy4_2());
			recList.add(new ReconcilStrategy4_3());
		} else if (verifyUpgradeVersion(4, 2)) {
			recList.add(new ReconcilStrategy4_2());
			recList.add(new ReconcilStrategy4_3());
		} else if (verifyUpgradeVersion(4, 3)) {
			recList.add(new ReconcilStrategy4_3());
		} else if (verifyUpgradeVersion(4, 5)) {
			recList.add(new ReconcilStrategy4_3());
		}

		DelegatorReconcileStrategy reconcileStrategy = new DelegatorReconcileStrategy(recList);
		// set exclusion tag set.
		reconcileStrategy.setExclusionTagSet(exclusionTagSet);

		return reconcileStrategy;
	}

	/**
	 * return the tags excluded from the reconcile when upgrading
	 * 
	 * @return the excluded tags
	 */
	private Set<String> getExclusionAttributes() {

		// These tag names form the exclusion set on every upgrade path, whatever strategies are
		// chosen.
		Set<String> exclusionTagSet = new HashSet<String>();
		// set default exclusion - valid in all cases.
		exclusionTagSet.add("BuildNo");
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
	 * executing given perl script.
	 * 
	 * @param script
	 *            - name of perl script (only name without path).
	 * @param additionalParams
	 *            - any additional parameters may be passed. this attribute can not be null.
	 */
	private void executeInstallScript(String script, String[] additionalParams) {
		
		// Checked explicitly because the array sizing and System.arraycopy below both need the
		// array.
		if (additionalParams == null) {
			throw new IllegalArgumentException("additionalParams can't be null");
		}

		Logger.LOG("Start " + script);

		String pathForCustomActions = newSitePath + DIR_CUSTOM_ACTIONS;

		// initialize the properties - 6 fixed arguments and the additional ones
		String[] params = new String[6 + additionalParams.length];
		/**
		 * 1) perl path 2) script path 3) new site path 4) custom actions path
		 * 5) action - install or upgrade 6) site port 7..) additional
		 * parameters
		 */
		params[0] = ip.substitute("$VSE_PERL_PATH$");
		params[1] = pathForCustomActions + script;
		// Both paths end with a separator after init, so dropping the last character passes them
		// to the script without it. For example, "/opt/site/" becomes "/opt/site".
		params[2] = newSitePath.substring(0, newSitePath.length() - 1);
		params[3] = pathForCustomActions.substring(0, pathForCustomActions.length() - 1);
		params[4] = ACTION_NAME;
		params[5] = ip.substitute("$SITEPORT$");

		// add the additional argument - site user & password
		System.arraycopy(additionalParams, 0, params, 6, additionalParams.length);

		// run process
		// the maximum wait time is 10 minutes.
		ProcessEngine processEngine = new ProcessEngine(params, 600000L);

		//set the start string
		processEngine.setStartString("start\r\n");
		// The call blocks until the script ends or the 10-minute limit passes.
		processEngine.runProcess();
		
		//get the result
		String res = processEngine.getReturnString().toString();

		Logger.LOG("Script " + script + " finished.\r\nResult is: " + res
				+ "\r\n");

	}

	/**
	 * Add the policy URL to the security file in the JRE, to be able to use the
	 * policy file for connection with perl.
	 */
	private void addPolicyURLLink() {

		BufferedReader br = null;
		BufferedWriter bw = null;
		String POLICY_URL = "policy.url.";

		// the site.policy file path.
		String policyPath = newSitePath + DIR_DATA + DIR_CONFIGURATION
				+ "site.policy";
		// replace \ by /.
		policyPath = policyPath.replace('\\', '/');
		// the security file in the JRE.
		String securityFilePath = System.getProperty("java.home")
				+ File.separator + "lib" + File.separator + "security"
				+ File.separator + "java.security";

		// The scan counts keys containing "policy.url." to pick the next index. With policy.url.1
		// and policy.url.2 present, urlNum ends at 3 and policy.url.3 is appended. If any value
		// already holds policyPath, urlNum becomes -1 and nothing is written.
		try {
			int urlNum = 1;
			String inputLine = null;

			br = new BufferedReader(new FileReader(securityFilePath));
			while ((inputLine = br.readLine()) != null) {

				// get each non comment line (check if starts with #)
				StringTokenizer st = new StringTokenizer(inputLine, "=");
				while (st.hasMoreTokens()) {

					String token = st.nextToken();
					// check if this is comment. if yes, skip and take next line
					if (token.indexOf("#") > -1) {
						// Splitting is on "=", so a token containing "#" ends the scan of that
						// line and the rest is treated as a comment.
						break;
					}

					// this is valid line, read the key name (the first word).
					int i = token.indexOf(POLICY_URL);

					// we need to fetch the value
					if (st.hasMoreTokens()) {
						String value = st.nextToken();
						// check if value is exist, and admin file already added
						if (value.indexOf(policyPath) > -1) {
							// we got the file set
							urlNum = -1;
							break;
						}
					}

					// this is the relevant line - increase num
					if (i >= 0) {
						urlNum++;
					}

				}
				// the policy file is already set
				if (urlNum == -1) {
					break;
				}
			}
			// close reader
			br.close();
			// if need to add the url
			if (urlNum != -1) {

				// create backup
				HandleFiles.copy(securityFilePath, securityFilePath + ".bck",
						false);

				// add new line.
				bw = new BufferedWriter(new PrintWriter(new FileOutputStream(
						securityFilePath, true)));
				// A .bck copy of java.security is taken first. The new entry goes on its own line
				// at the end of the file, using forward slashes as the file URL requires.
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

			// Any failure is only logged, and both streams are closed quietly.
			Logger.LOG("problem to add the policy URL to the file: " + policyPath
					+ '.' + ex.toString());
		}
	}

	/**
	 * handle the site services through the OS specific service handler.
	 * 
	 * @param sitePath
	 */
	private void handleSiteService(String sitePath) {

		serviceHandler.handle();
	}

	/**
	 * save the result file, with the log content, to 'out' folder at the
	 * Watchdog directory.
	 * 
	 * @param resultStatus
	 *            - the result status code.
	 * @param log
	 *            - the string buffer with log content.
	 */
	private void saveResultFile(short resultStatus, StringBuffer log) {

		SoftwareUpdateLog sulog = new SoftwareUpdateLog(resultStatus, log,
				new Date());

		HandleFiles.createDir(watchDogPath + WatchDog.DIR_OUT);
		HandleFiles.writeToFile(watchDogPath + WatchDog.DIR_OUT
				+ "result.xml", sulog.toXML(), false, false);

	}
	
	// -----------------------------------------------------------------------------------------------
	// EMPTY METHODS
	// -----------------------------------------------------------------------------------------------
	
	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void uninstall(UninstallerProxy up) throws InstallException {
	}
}
