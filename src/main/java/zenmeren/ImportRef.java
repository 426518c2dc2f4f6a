package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SSPAppAck;
import com.weltetra.common.SSPCommAck;
import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.SiteException;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.http.SSPReturnMessage;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.execution.CollectionExecution;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.filedistribution.FileDistributionHandler;
import com.weltetra.domain.filedistribution.FileDistributionHandlerFactory;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IManagementConsts;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.policy.FieldsOfAction;
import com.weltetra.domain.management.policy.PolicyManagement;
import com.weltetra.domain.productline.IPLConstants;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.productline.ProductLineFacade;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDB;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDBFactory;
import com.weltetra.domain.propertiesknowledge.PropertyFacade;
import com.weltetra.domain.propertiesknowledge.PropertyFacadeFactory;
import com.weltetra.domain.remoteserver.CommunicationManager;
import com.weltetra.domain.remoteserver.CommunicationManagerCommServer;
import com.weltetra.domain.remoteserver.CommunicationManagerDirect;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.logger.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Handles one incoming SSP message: acks, policy management, tasks, user files or a product line.
 * The fields hold the state of a single import and nothing resets them, so an instance serves one
 * import.
 */
public class ImportRef extends BaseRef implements ISiteConstants,
		ISSPReturnMessagesConstants, IMessageConstants, IZenmerenConstants,
		IPLConstants {

	private static final float c_MIN_FILE_VERSION = (float) 1.0;
	private static final float c_MAX_FILE_VERSION = (float) 2.0;
	static final String c_DIRECT_MESSAGE_PARAMETER = "message";

	private static final String c_IMPORT_ANALYSIS = "AnalysisRules";
	private static final String c_IMPORT_PLSETTINGS = "ProductLineSettings";
	private static final String c_IMPORT_PRODUCT_LINE = "ImportProductLine";
	private static final String c_IMPORT_PL_SUCCESS = "ImportSuccess";
	private static final String c_IMPORT_PL_FAILED = "ImportFailed";
	private static final String c_IMPORT_PL_FORBIDDEN = "ImportForbidden";
	private static final String c_FILE_DISTRIBUTION_FAILURE = "FileDistributionFailure";
	private static final String c_FILE_DISTRIBUTION_SUCCEEDED = "FileDistributionSucceeded";
	public static final String c_IMPORT_FILE = "UserFile";
	private static final String c_IMPORT_ZIP_FILE = "ZipUserFile";
	public static final String c_IMPORT_TASK = "Task";
	private static final String c_IMPORT_PL_MIB = "PLMib";
	private static final String c_IMPORT_PL_OPC_PROP_CONFIG_FILE = "OPCPropertyConfigurationFile";
	private static final String c_OVERRIDE_FLAG = "isOverRide";
	private static final String c_IMPORT_INTERNAL_ERROR = "Import failed due to internal error.";
	/**
	 * _isOk and _isPLChanged use these three values; postPLImport compares _isPLChanged with the
	 * literal 2.
	 */
	private final int c_SUCCESS = 2;
	private final int c_PARTIAL_SUCCESS = 1;
	private final int c_FAILURE = 0;

	private final short c_IMPORT_TYPE_PRODUCT_LINE = 0;
	private final short c_IMPORT_TYPE_POLICY_MANAGEMENT = 1;

	private String _serverID = null;
	private String _serverName = "";
	private boolean _isFromMaster = false;
	private boolean _isSameCommMethod = false;
	private boolean _isFile = false;
	private int _isOk = c_FAILURE;
	private int _isPLChanged = c_FAILURE;
	private boolean _isOverRide = false;
	private boolean isNewPL = true;
	private short _importType = c_IMPORT_TYPE_PRODUCT_LINE;
	private SSPMessage _msg = null;
	private PLSettings _pls = null;
	private TempFile _arFile = null;
	private TempFile _plsFile = null;
	private TempFile _plMibFile = null;
	private TempFile _plOPCPropertiesFile = null;
	private PLSettings _oldPls = null;
	private String _fileType = null;
	private SSPMessageWrapper _messageWrapper = null;
	private CollectionProfilesDB _collectionProfilesDB = null;
	private DeviceFacade _devices = null;
	private ProductLineFacade _productLineFacade = null;
	private RemoteServerFacade _remoteServers = null;
	private StringBuffer _nameOfFile = new StringBuffer();

	/** Directory where PL files will be placed */
	private String _fileDestinationDir;

	/**
	 * All facades are acquired here, so a failure in any of them fails construction.
	 */
	public ImportRef() throws Exception {
		_productLineFacade = ProductLineFacade.create();
		_collectionProfilesDB = CollectionProfilesDBFactory
				.createCollectionProfilesDB();
		_devices = DeviceFacadeFactory.getDeviceFacade();
		_remoteServers = RemoteServerFacadeFactory.getRemoteServers();
	}

	/**
	 * check if Versions is supported.
	 * 
	 * @return boolean
	 */
	private boolean checkVersions() {
		// The source type is matched ignoring case. An unknown type is logged and rejected.
		if (_messageWrapper.get_sourceType().equalsIgnoreCase(
				"Vendor")) {
			return checkVersionsOfSCOriginator();
		} else if (_messageWrapper.get_sourceType().equalsIgnoreCase(
				"Site")) {
			return checkVersionsOfVSEOriginator();
		} else {
			Logger.ERROR("Unknown message source "
					+ _messageWrapper.get_sourceType());
			return false;
		}

	}

	private boolean checkVersionsOfVSEOriginator() {
		// No version limitations at this stage
		return true;
	}

	/**
	 * Vendor messages pass only when the message's major.minor is at least the site build's and
	 * the file version is in [1.0, 2.0): "1.9.4" passes and "2.0" fails. Values compare as floats,
	 * so "2.10" reads as 2.1 and ranks below "2.9". Any parse failure rejects the message.
	 */
	private boolean checkVersionsOfSCOriginator() {
		try {
			float msgVersion = Float.parseFloat(getVersion(_messageWrapper
					.get_version()));
			float siteVersion = Float.parseFloat(getVersion(ConfigurationParameters
					.getInstance().get_buildNo()));
			float fileVersion = Float.parseFloat(getVersion(_messageWrapper
					.get_fileVersion()));

			if (msgVersion >= siteVersion
					&& fileVersion >= c_MIN_FILE_VERSION
					&& fileVersion < c_MAX_FILE_VERSION)
				return true;
			else
				return false;
		} catch (Exception e) {
			Logger.ERROR("Failed to " + e.getMessage());
			return false;
		}
	}

	private String getVersion(String version) {
		// get a version such as 2.2.3.3 and return 2.2
		int first = version.indexOf(".");
		int sec = version.indexOf(".", first + 1);
		if (sec == -1)
			return version;
		return version.substring(0, sec);
	}

	/**
	 * check if the vendor exsists in the DB
	 * 
	 * @param isMasterValidate
	 *            should controlling master validation be made if needed
	 * @throws SiteException
	 */
	private void checkSourceVendor(boolean isMasterValidate)
			throws SiteException {
		String MasterVendorID = _remoteServers.getMasterVendorID();
		RemoteServerEntity rs = null;

		try {
			// A failed lookup leaves rs null, so _isSameCommMethod stays false unless master
			// validation is off, and _serverName keeps "".
			rs = _remoteServers.getRemoteServerEntity(_serverID);
			_serverName = rs.getFriendlyName();
		} catch (Exception e) {
			Logger.LOG(e.getMessage());
		}

		// With validation, a missing master throws 417, and a different master leaves
		// _isFromMaster false. Without validation, the source counts as master and as using the
		// same comm method.
		if (isMasterValidate) {
			if (MasterVendorID == null) {
				Object[] params = { _serverID };
				Message msg = new Message(false,
						c_MSG_RMT_NOT_DEFINE_FOR_IMPORT, params);
				throw new SiteException("",
						msg.get_messageID(), params);
			} else if (MasterVendorID.equals(_serverID)) {
				_isFromMaster = true;
			}
		} else {
			_isFromMaster = true;
		}

		if (rs != null) {
			CommunicationManager comManager = rs.getCommunicationManager();
			int source = _dr.requestSource;

			// Source 5 must match a comm-server manager and source 2 a direct one. Sources 0 and 3
			// match any manager.
			if (source == 5
					&& comManager instanceof CommunicationManagerCommServer)
				_isSameCommMethod = true;
			else if (source == 2
					&& comManager instanceof CommunicationManagerDirect)
				_isSameCommMethod = true;
			else if (source == 3)
				_isSameCommMethod = true;
			else if (source == 0)
				_isSameCommMethod = true;
		}

		if (!isMasterValidate) {
			_isSameCommMethod = true;
		}
	}
	
	/**
	 * build the return message text of devices - IP, Name, Unique ID.
	 * 
	 * @param listDevices
	 *            list of devices that will add to the response message.
	 */
	private String getDevicesMessage(List<String> listDevices) {
		// Entries are joined by "; " and end with "." plus the _RM_NEW_LINE_ marker, e.g. "IP:a,
		// Name:b, Unique ID:c; IP:d, Name:e, Unique ID:f._RM_NEW_LINE_". Any lookup failure
		// returns a fixed fallback instead.
		if (listDevices == null || listDevices.size() == 0) {
			return "no such devices." + "_RM_NEW_LINE_";
		}

		try {
			StringBuilder result = new StringBuilder();
			DeviceFacade deviceFacade = DeviceFacadeFactory.getDeviceFacade();

			for (int i = 0; i < listDevices.size(); i++) {
				Device dv = deviceFacade.getClonedDevice(listDevices.get(i));

				if (i > 0) {
					result.append("; ");
				}

				result.append("IP:").append(dv.getIP()).append(", Name:").append(dv.getName())
						.append(", ").append("Unique ID")
						.append(":").append(dv.getSN());
			}

			return result.toString() + "." + "_RM_NEW_LINE_";
		} catch (Exception e) {
			Logger.ERROR(
					"couldn't get devices." + "_RM_NEW_LINE_", e);
			return "couldn't get devices." + "_RM_NEW_LINE_";
		}
	}

	/**
	 * Get pl friendly name and vendor for runtime messages.
	 * 
	 * @param pls
	 *            product line that will add to the response message.
	 */
	private String getPLDetails(PLSettings pls) {
		// pls must not be null.
		return "'" + pls.get_pl().get_name() + "' from vendor '"
				+ pls.get_pl().get_vendor() + "'";
	}

	/**
	 * import the objects of the message to the site server.
	 * 
	 * @param badFiles
	 *            StringBuffer filled with the files that failed
	 * @param goodFiles
	 *            StringBuffer filled with the files that were imported
	 * @param foa
	 *            fields of the action used for the permission check
	 * @throws SiteException
	 */
	private void importSSPObjects(StringBuffer badFiles, StringBuffer goodFiles, 
			FieldsOfAction foa) throws SiteException {
		long origMessageID = -1;
		FileDistributionHandler frv = 	FileDistributionHandlerFactory.createFileDisterbutionHandler();
		short gatewayMask = 0;
		Hashtable ht = _messageWrapper.get_sspObjectPointers();

		if(ht == null) {											
			// plImportFailure always throws, so ht is non-null from here on. The same holds for
			// each later plImportFailure and rejectImport(true) call: each one is an exit.
			plImportFailure(c_IMPORT_MSG_CORRUPTED, null);
		}
		
		Date origDate = _messageWrapper.get_creationTime().getTime();
		String messageID = _messageWrapper.get_messageID();
		if (messageID == null) {
			plImportFailure(c_IMPORT_MISSING_MSG_ID, null);
		}

		if (!_messageWrapper.get_sourceType()
				.equalsIgnoreCase("Site"))
			origMessageID = Long.parseLong(messageID);

		// Tasks are handled and returned before the version check. The exception is source 6,
		// where a Task key goes through the loop below instead.
		if (_dr.requestSource != 6
				&& ht.containsKey(c_IMPORT_TASK)) {
			importTask(origMessageID, origDate);			
			return;
		}

		if (!checkVersions()) {
			plImportFailure(c_IMPORT_PL_WRONG_FILE_VERSION, null);
		}

		Enumeration keys = ht.keys();
		// The loop stops once all four PL files are set, even if keys remain. Each handled key is
		// removed from ht while its keys() enumeration is still live; Hashtable enumerations are
		// not fail-fast, so this is tolerated, whereas a HashMap iterator would throw
		// ConcurrentModificationException.
		while (keys.hasMoreElements()
				&& (_plsFile == null || _arFile == null
						|| _plMibFile == null || _plOPCPropertiesFile == null)) {
			_fileType = (String) keys.nextElement();
			
			// ComAck, AppAck and PolicyManagement are handled before the master and comm-method
			// test, so they are accepted from any source server.
			if (_fileType.equals("ComAck")) {
				Vector files = (Vector) ht.remove(_fileType);

				_remoteServers.recivedComAcknowledge(_msg.getFile((String)files.get(0)), _serverID);
				continue;
			} else if (_fileType.equals("AppAck")) {
				Vector files = (Vector) ht.remove(_fileType);
				SSPAppAck sspApp = null;
				
				try {
					sspApp = new SSPAppAck(_msg.getFile((String)files.get(0)));
				} catch (SAXException se) {
					Logger.ERROR("Fail import app ack ",se);
				}
				
				if (_isFromMaster) {
					notifyOnAppAck(sspApp);
				}else {
					Logger.LOG("The Application Acknowledgement did not arrive from the master vendor");
				}
				
				continue;
			} else if (_fileType.equals("PolicyManagement")) {
				_isFile = true;
				_importType = c_IMPORT_TYPE_POLICY_MANAGEMENT;
				Vector files = (Vector) ht.remove(_fileType);
				Logger.LOG("The Policy Management has arrived from Site Server id:#"
						+ _serverID);
				try {
					HashMap<String, String> alarmParams = new HashMap<String, String>(3);
					alarmParams.put("$originator_user",foa.getOriginatorName()); 
					alarmParams.put("$originator_type",foa.getOriginatorType());
					PolicyManagement pm = new PolicyManagement();
					if(pm.importPolicyManagement(_msg.getFile((String)files.get(0)))) {
						_isOk = c_SUCCESS;
						CorrelationHandler.getInstance().handleSystemAlarm(
								2359316
								, true
								, alarmParams);
					}
					else {
						_isOk = c_FAILURE;
					}
				} catch (SAXException se) {
					Logger.ERROR("Failed to import Policy Management ", se);
					_isOk = c_FAILURE;
				}
				continue;
			} else if (_isFromMaster && _isSameCommMethod) {
				if (_fileType.equals(c_IMPORT_PLSETTINGS)) {		
					// No comm ack is sent for source 0 or 6. The ack goes out before the file is
					// read, so it is sent even if the import then fails.
					if (_dr.requestSource != 0 && _dr.requestSource != 6) {
						sendCommAck(_serverID, origMessageID, _fileType, origDate);
					}
					Vector files = (Vector) ht.remove(_fileType);
					_plsFile = _msg.getFile((String)files.get(0));
					if(_plsFile == null) {						
						plImportFailure(c_IMPORT_MISSING_PL, null);
					}

					boolean isForbidden = false;
					try {
						// Read the product line settings from the file
						ProductLinesDB pldb = ProductLinesDBFactory.createProductLinesDB();
						_pls = pldb.getPLSettings(_plsFile);
						isForbidden = isActionPermissionForbidden(_pls.get_pl().get_name(), foa);
						
						if (!isForbidden) {
							// Only an existing PL sets isNewPL false and loads _oldPls.
							// plImportFailure("2991") reads _oldPls, so 2991 must only be raised
							// when isNewPL is false.
							if (pldb.isExists(_pls.getPLID())) {
								isNewPL = false;
								_oldPls = pldb.getPLSettings(_pls.getPLID());								
								gatewayMask = _oldPls.getGatewayMask();
							}

							_isPLChanged = _productLineFacade
									.importProductLine(_plsFile, _pls, _isOverRide);		
						}
					} catch (Exception e) {
						plImportFailure(c_IMPORT_FAIL_IMPORT_PL, e);						
					}
					// The forbidden case is raised outside the try so that its SiteException is
					// not turned into 2997 by the catch above.
					if (isForbidden) {
						rejectImport(true);
					}

					if (_pls == null) {						
						plImportFailure(c_IMPORT_FAIL_IMPORT_PL , null);
					}
					
					// An existing PL whose import reports 0 (no change) fails with 2991, which
					// carries the old and new last-update dates.
					if (!isNewPL && _isPLChanged == 0) {
						getPLDetails(_pls);
						plImportFailure(c_IMPORT_FAIL_NOT_UPDATED , null);
					 	_pls = null;
					}

					Logger.LOG("The product line settings file of "
							+ getPLDetails(_pls)
							+ " was successfully imported to the site server.");

					List<String> listInvalidDevices = new ArrayList<String>(5);
					List<String> listValidDevices = new ArrayList<String>(5);
					
					if (!isNewPL && _isPLChanged != 0) {
						_devices.updateMdlVerChanges(_pls, listValidDevices, listInvalidDevices, gatewayMask);
						
						// Devices listed as invalid by updateMdlVerChanges have their collection
						// execution cancelled by serial number.
						if (!listInvalidDevices.isEmpty()) {
							// cancel the collection execution of the invalid devices
							CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();

							for (String sn : listInvalidDevices) {
								ce.cancelExecution(sn);								
							}
						}
					}

					getDevicesMessage(listInvalidDevices);	
					getDevicesMessage(listValidDevices);
					getPLDetails(_pls);

					continue;
				} else if (_fileType.equals(c_IMPORT_ANALYSIS)) {
					Vector files = (Vector) ht.remove(_fileType);
					_arFile = _msg.getFile((String)files.get(0));

					if(_arFile == null) {
						plImportFailure(c_IMPORT_MISSING_ANALYSIS_FILE, null);
					}
					continue;
				} else if (_fileType.equals(c_IMPORT_ZIP_FILE)
						|| _fileType.equals(c_IMPORT_FILE)) {
					if (_dr.requestSource != 0 && _dr.requestSource != 6) {
						sendCommAck(_serverID, origMessageID, _fileType, origDate);
					}
					
					// The originator ID must be set before the permission check. Files are checked
					// with an empty PL name.
					foa.setOriginatorId(_serverID);		
					if (isActionPermissionForbidden("", foa)) {
						rejectImport(true);
					}																							
					_isFile = true;
					boolean isZipped = false;
					
					if (_fileType.equals(c_IMPORT_ZIP_FILE)) {
						isZipped = true;
					}

					_isOk = frv.importFiles(
									(String) ((Vector) ht.remove(_fileType))
											.get(0), isZipped, _msg, goodFiles,
											badFiles, _nameOfFile, _fileDestinationDir);
					continue;
				} else if (_fileType.equals(c_IMPORT_PL_MIB)) {
					Vector files = (Vector) ht.remove(_fileType);
				
					try {
						// The wrapper body holds the name of another file inside the message. A
						// failure only warns, so the PL import continues without a MIB.
						SSPObjectWrapper SSPObject = new SSPObjectWrapper(
								_msg.getFile((String)files.get(0)));
						String nameOfFile = SSPObject.get_bodyXML().toString();
						_plMibFile = _msg.getFile(nameOfFile);
										
					} catch (Exception e) {
						Logger.WARNING("error importing mib file", e);
					}

					continue;
				} else if (_fileType.equals(c_IMPORT_PL_OPC_PROP_CONFIG_FILE)) {
					Vector files = (Vector) ht.remove(_fileType);
					SSPObjectWrapper SSPObject;
					try {
						SSPObject = new SSPObjectWrapper(
								_msg.getFile((String)files.get(0)));
						// The OPC body is copied into a new temp file keyed for this instance. A
						// failure only warns.
						_plOPCPropertiesFile = new TempFile(
								FileKeyFactory.getFileKey(this)
										.getFullPathKey());

						SSPObject.get_bodyXML().writeToFile(
								_plOPCPropertiesFile);
					} catch (Exception e) {
						Logger.WARNING("error importing OPC properties file", e);
					}
					continue;
				}
			} else {
				// In this branch at least one of _isFromMaster and _isSameCommMethod is false, so
				// rejectImport(false) always throws and ends the import once the ack has been
				// sent.
				if (_dr.requestSource != 0 && _dr.requestSource != 3) {
					sendCommAck(_serverID, origMessageID, _fileType, origDate);
				}
				rejectImport(false);
			}
		}
	}

	/**
	 * Handle task
	 * 
	 * @param origMessageID
	 * @param origDate
	 * @throws SiteException
	 */
	private void importTask(long origMessageID, Date origDate)
			throws SiteException {
		Logger.SYSTEM("Received Task. MessageID:" + origMessageID);
		_fileType = c_IMPORT_TASK;

		// Tasks from a different comm method are rejected. Master status is not checked here but
		// passed on to TaskManager along with the version result. The "Site" test below is
		// case-sensitive, unlike checkVersions.
		if (!_isSameCommMethod) {
			rejectImport(false);
		}
		// Acknowledge tasks that did not come from a site server
		if (_dr.requestSource != 0
				&& _dr.requestSource != 3
				&& !"Site"
						.equals(_messageWrapper.get_sourceType()))
			sendCommAck(_serverID, origMessageID, _fileType, origDate);
		Logger.SYSTEM("Send Comm Ack for the Task. MessageID:" + origMessageID);
		try {
			// Use task manager to import and execute the task
			TaskManager
					.getInstance()
					.importTask(_msg, _isFromMaster, checkVersions());
		} catch (Exception te) {
			Logger.ERROR("Failed to Import task MessageID:" + origMessageID
					+ " " + te.toString());
			throw new SiteException("", c_IMPORT_FAILED_DUE_ILLEGAL_FORMAT);
		}
	}

	/**
	 * This function is called by the dispatcher when ImportRef class is called.<br>
	 * It performs the permission check or closes the socket and calls the Import function.
	 * 
	 * @param ri
	 *            the reflection input with the request parameters and source
	 * 
	 * @return DispatchReply dr
	 */
	public DispatchReply Import(ReflectionInput ri) {
		String loginName = null;
		// the loginName will get from the ReflectionInput._tableOfParam (will
		// set by the dispatcher)
		if (ri._tableOfParam.get("LoginName") != null) {
			loginName = (String) ri._tableOfParam.get("LoginName");
		}
		// check if the login user have permition to import product line
		if (ri._requestSource == 0) {
			Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName,	IUserActionType.IMPORT_PRODUCT_LINE);
			if (!checkPermissionMessage.is_success()) {
				_dr.xmlReply = returnPermissionFailureMessage("", checkPermissionMessage, "",c_RMTARGET_REFRESH, "", "ImportProductLine", "false", loginName,	IUserActionType.IMPORT_PRODUCT_LINE);
				_dr.xslName = "ReturnMessage.xsl";
				return _dr;
			}
		}

		// for any other request source we need to close the socket.
		else {
			try {
				closeSocket(ri);
			} catch (IOException ioe) {
				Logger
						.WARNING(
								"Failed to close the socket as part of the import process",
								ioe);
			}
		}
		return Import(loginName, ri._tableOfParam, ri._requestSource);
	}

	/**
	 * This function builds the SSPMessageWrapper of the message, calls
	 * importSSPObjects to import the message objects, and then fills the
	 * DispatchReply xmlReply with the result.
	 * 
	 * @param loginName
	 *            the login name of the user that did the import
	 * @param params
	 *            the request parameters
	 * @param requestSource
	 *            the source of the request
	 * 
	 * @return DispatchReply dr
	 * 
	 */
	public DispatchReply Import(String loginName, Hashtable params,
			int requestSource) {
		_dr.requestSource = requestSource;
		StringBuffer goodFiles = new StringBuffer();
		StringBuffer badFiles = new StringBuffer();
		TempFile file = null;

		SmartString MessageText;
		// Distributed files go to the vendor files directory.
		_fileDestinationDir = ConfigurationParameters.getInstance().getVendorServerFilesPath();
		try {
			file = (TempFile) params.get(c_DIRECT_MESSAGE_PARAMETER);
			_msg = new SSPMessage(file);
			_messageWrapper = _msg.getSSPMessageWrapper();

			boolean isMasterValidate = false;
			if (_messageWrapper != null) {
				isMasterValidate = decideIsMasterValidationNeeded(params,
						_messageWrapper);
			}

			validate(isMasterValidate);

			// Source 0 takes the override from the "isOverRide" request parameter, which must be
			// exactly "true". Other sources use the configured ignore-last-update setting.
			if (_dr.requestSource == 0) {
				Object overRide = params.get(c_OVERRIDE_FLAG);
				if (overRide != null && overRide.equals("true")) {
					_isOverRide = true;
				}
			} else {
				_isOverRide = ConfigurationParameters.getInstance()
						.is_ignoreLastUpdate();
			}
			FieldsOfAction foa = new FieldsOfAction(10, "Local");
			foa.setUserName(loginName);
			importSSPObjects(badFiles, goodFiles, foa);

			// Import files
			if (_isFile) {
				// Only the last key the loop handled decides the path below. A message whose final
				// key was ComAck, AppAck or Task skips the PL post-processing. If the table had no
				// keys, _fileType is still null and the test throws, which ends in the generic
				// failure reply.
				return postFileImport(goodFiles, badFiles, loginName);
			}
			// Its not Task or CommAck or AppAck - its a product line import
			else if (!_fileType.equals("ComAck")
					&& !_fileType.equals("AppAck")
					&& !_fileType.equals(c_IMPORT_TASK)) {

				postPLImport((String) params.get("LoginName"));

			}

			if (_dr.requestSource == 0) {
				Message msg = new Message(true, c_MSG_PL_IMPORT_SUCCESS_UI,
						new Object[] { getPLDetails(_pls), _serverID });
				MessageText = emptyReturnMessageHtml(loginName,
						true, msg, "DeviceRef_ProductLinesList",
						c_RMTARGET_OPEN_IN_RIGHT_FRAME, "", c_IMPORT_PL_SUCCESS, "");

			} else {
				MessageText = new SmartString(new SSPReturnMessage(
						"0", "Import Succeeded").toString());
			}
			_dr.xmlReply = MessageText;
			return _dr;
		} catch (SiteException se) {
			String failureID = se.get_errorMsgID();
			Message message = new Message(false, failureID, se.get_msgParams());
			Logger.ERROR("Import Failed:" + message.getText());
			MessageText = new SmartString(new SSPReturnMessage(
					"2", "Import Failed")
					.toString());
			if (_dr.requestSource == 0) {
				// plImportFailure clears _pls before throwing, so its failures take this branch
				// and show their own message. Only SiteExceptions raised while _pls is still set
				// get the generic message 60 with the PL details.
				if (_pls == null) {
					MessageText = emptyReturnMessageHtml(loginName, false,
							message, "", c_RMTARGET_REFRESH, "",
							c_IMPORT_PL_FAILED, "");
				} else if (message.get_messageID().equalsIgnoreCase(
						c_IMPORT_FILE_DIST_FORBIDDEN)) {
					MessageText = emptyReturnMessageHtml(loginName,	false, message, "", c_RMTARGET_REFRESH, "",c_IMPORT_PL_FORBIDDEN, "");
				} else {
					Object[] msgParams = { getPLDetails(_pls) };
					MessageText = emptyReturnMessageHtml(loginName, false,
							new Message(false, c_MSG_IMPORT_PL_FAILED,
									msgParams), "", c_RMTARGET_REFRESH, "",
							c_IMPORT_PL_FAILED, "");
				}
			}
			_dr.xmlReply = MessageText;
			return _dr;
		} catch (Exception e) {
			String failureMessage = e.getMessage();
			if(failureMessage == null || failureMessage.length() <= 0) {
				failureMessage = c_IMPORT_INTERNAL_ERROR;
			}
			Logger.ERROR("Import failed:" + failureMessage, e);
			// The message file is copied into the site temp directory under its own name, so a
			// failed import can be inspected later.
			if(file != null) {
				Logger.ERROR("The failed import file was saved: " + SiteManager.getSitePath() + IManagementConsts.c_TEMP_PATH + File.separator + file.getName());
				HandleFiles.copy(file.getAbsolutePath(), SiteManager.getSitePath() + IManagementConsts.c_TEMP_PATH + File.separator + file.getName(), true);
			}
			MessageText = new SmartString(new SSPReturnMessage(
					"2", "Import Failed")
					.toString());
			if (_dr.requestSource == 0) {
				if (_pls == null) {
					MessageText = emptyReturnMessageHtml(loginName,	false, new Message(false,c_IMPORT_FAILED_DUE_ILLEGAL_FORMAT,null), "", c_RMTARGET_REFRESH, "",
							c_IMPORT_PL_FAILED, "");
				} else {
					Object[] msgParams = { getPLDetails(_pls) };
					MessageText = emptyReturnMessageHtml(loginName,	false, new Message(false, c_MSG_IMPORT_PL_FAILED,
									msgParams), "", c_RMTARGET_REFRESH, "",c_IMPORT_PL_FAILED, "");
				}
			}

			_dr.xmlReply = MessageText;
			return _dr;
		}
	}

	private boolean decideIsMasterValidationNeeded(Hashtable params,
			SSPMessageWrapper messageWrapper) {
		boolean isMasterValidate = false;
		// Messages from a "Site" are never master-validated. Other sources read
		// "isValidateMaster": a missing value means true, any text other than "true" (ignoring
		// case) means false, and a non-String value keeps true through the catch.
		if ("Site".equals(messageWrapper.get_sourceType())) {
			isMasterValidate = false;
		} else {
			isMasterValidate = true;
			try {
				String s = (String) params.get("isValidateMaster");
				if (s == null) {
					Logger
							.ERROR("Import method called but c_IS_VALIDATE_MASTER_REQUIRED_DURING_IMPORT_PARAM was not set.");
					s = "true";
				}
				// Don't fail the import if someone forgot to set the param
				isMasterValidate = Boolean.valueOf(s).booleanValue();
			} catch (Exception e) {
				// keep the master validation
			}
		}
		return isMasterValidate;
	}

	/**
	 * build the DispatchReply containing the report of a file import.
	 * 
	 * @param goodFiles
	 *            StringBuffer with the list of good files copyed to vendor files
	 *            or copy to backup directory.
	 * @param badFiles
	 *            StringBuffer with the list of files that can't be deleted.
	 * @param userName
	 *            the login name of user that did the import action (the login
	 *            name will display in the return message).
	 * 
	 * @exception SiteException
	 *                Site Server exception.
	 * 
	 * @return DispatchReply dr
	 */
	private DispatchReply postFileImport(StringBuffer goodFiles,
			StringBuffer badFiles, String userName) throws SiteException {
		SmartString MessageText = null;
		SiteException se = null;

		// build the failure exception if the import of the files failed,
		// otherwise raise the file distribution alarm
		if (_isOk == c_FAILURE) {
			// The checks run in order: _isOk failure first, then any bad files, then partial
			// success. So bad files combined with partial success still count as 2990.
			se = fileImportFailure(c_IMPORT_FILE_DISTERBUTION_ZIP_FAILURE, goodFiles,
					badFiles);
			Logger.ERROR("Import files was failed");

		} else if (badFiles.length() != 0) {
			se = fileImportFailure(c_IMPORT_FILE_DISTERBUTION_FAILURE,
					goodFiles, badFiles);
			Logger.ERROR("Import files was partial success");
		} else if (_isOk == c_PARTIAL_SUCCESS) {
			Logger.LOG("Import files succeeded with warnings");
			createAlarm(2359330, userName);
		} else {
			Logger.LOG("Import files succeeded");
			createAlarm(2359330, userName);		}

		// if an exception exists throw it to the caller
		if (_dr.requestSource == 6) {
			if (se != null) {
				throw se;
			}
		} else if (_dr.requestSource == 0) {
			// case of full success
			if ((_isOk == c_SUCCESS) && (badFiles.length() == 0)) {
				if (_importType == c_IMPORT_TYPE_POLICY_MANAGEMENT) {
					Message message = new Message(true,	c_MSG_FILE_DISTERBUTION_SUCCESS_UI_SOURCE_SIS, new Object[] { _serverID });

					MessageText = emptyReturnMessageHtml(userName, true,
							message, "PolicyManagementRef_getPolicyManagementList?", c_RMTARGET_REFRESH, "",c_FILE_DISTRIBUTION_SUCCEEDED, "");
				} else {
					Message message = new Message(true,	c_MSG_FILE_DISTERBUTION_SUCCESS_UI_SOURCE_SC,new Object[] { _serverName, _serverID });
					MessageText = emptyReturnMessageHtml(userName, true,	message, "DeviceRef_ProductLinesList",c_RMTARGET_OPEN_IN_RIGHT_FRAME, "", c_FILE_DISTRIBUTION_SUCCEEDED, "");
				}
			}
			// case of success with warnings
			else if ((_isOk == c_PARTIAL_SUCCESS) && (badFiles.length() == 0)) {
				Message message = new Message(true,
						c_MSG_FILE_DISTERBUTION_SUCCESS_WARNING,
						new Object[] { _serverName, _serverID });
				MessageText = emptyReturnMessageHtml(userName, true, message,
						"DeviceRef_ProductLinesList", c_RMTARGET_OPEN_IN_RIGHT_FRAME, "",
						c_FILE_DISTRIBUTION_SUCCEEDED, "");
			}
			// case of partial success
			else if ((_isOk == c_SUCCESS) && (badFiles.length() != 0)) {
				Message message = new Message(true,
						c_MSG_FILE_DISTERBUTION_PARTIAL_UI,
						new Object[] {});
				MessageText = emptyReturnMessageHtml(userName, true, message,
						"DeviceRef_ProductLinesList", c_RMTARGET_OPEN_IN_RIGHT_FRAME, "",
						c_FILE_DISTRIBUTION_FAILURE, "");
			}
			// case of failure
			else {
				// Reached when _isOk is c_FAILURE, or c_PARTIAL_SUCCESS with bad files.
				if (_importType == c_IMPORT_TYPE_POLICY_MANAGEMENT) {
					Message message = new Message(true, c_MSG_FILE_DISTERBUTION_ZIP_FAILURE_SOURCE_SIS,
							new Object[] {badFiles.toString()});

					MessageText = emptyReturnMessageHtml(userName, true,
						message, "PolicyManagementRef_getPolicyManagementList?", c_RMTARGET_REFRESH, "",
						c_FILE_DISTRIBUTION_FAILURE, "");
				} else {
					Message message = new Message(true,	c_MSG_FILE_DISTERBUTION_ZIP_FAILURE_SOURCE_SC,new Object[] {badFiles.toString()});
					MessageText = emptyReturnMessageHtml(userName, true,message, "DeviceRef_ProductLinesList",c_RMTARGET_OPEN_IN_RIGHT_FRAME, "",
							c_FILE_DISTRIBUTION_FAILURE, "");
				}
			}
		}

		_dr.xmlReply = MessageText;
		return _dr;
	}

	private void postPLImport(String userName) throws SiteException {
		Vector mailCPMessages = new Vector(2);
		try {
			PropertyFacade propertyFacade = PropertyFacadeFactory.getInstance();
			// Any Throwable here, including Errors, becomes failure 2995. An _isPLChanged value of
			// 2 (c_SUCCESS) clears the correlation alarms of every device of the PL.
			propertyFacade.importAnalysisRules(_pls.getPLID(), _arFile);
			Logger.SYSTEM("Import analysis rules succeeded.");

			// Clear the alarms of the product line's devices when its version changed
			if (_isPLChanged == 2) {
				List<DeviceSN> devSN = DeviceFacadeFactory.getDeviceFacade().getAllSNsByPL(_pls.getPLID());
				CorrelationHandler.getInstance().clearDB(devSN);
			}
		} catch (Throwable e) {
			plImportFailure(c_IMPORT_FAIL_IMPORT_ANALYSIS_FILE,
					e);
		}

		// Import the collection profiles
		if (!_collectionProfilesDB.importCollectionProfiles(_msg, _pls
				.getPLID(), mailCPMessages, _isPLChanged)) {
			plImportFailure(
					c_IMPORT_FAIL_IMPORT_CP,
					null);
		}

		// Import the PL Mib if one was attached
		if(_plMibFile != null) {
			_productLineFacade.importPLMib(_pls, _plMibFile);
		} else {
			Logger.WARNING("Imported product line " + _pls.get_pl().get_vendor() + " " + _pls.get_pl().get_name() + " has no MIB attached.");
		}
		
		// Import the OPC properties file if one was attached
		if(_plOPCPropertiesFile != null) {
		_productLineFacade.importPLOPCProperties(_pls, _plOPCPropertiesFile);
		} else {
			Logger.WARNING("Imported product line " + _pls.get_pl().get_vendor() + " " + _pls.get_pl().get_name() + " has no OPC Properties attached.");
		}

		// Update the device list
		_devices.sendDeviceList();

		Logger.LOG("Import collection profiles succeeded.");

		createAlarm(2359313, userName);

	}

	
	public void executeImportAction(TempFile file, FieldsOfAction foa, String fileDestinationDir) throws SiteException {
		StringBuffer goodFiles = new StringBuffer();
		StringBuffer badFiles = new StringBuffer();

		// This path runs as source 6 and sets both the master and comm-method flags itself, so
		// validate() and its checks never run. Files go to the given fileDestinationDir.
		_dr.requestSource = 6;
		_isFromMaster = true;
		_isSameCommMethod = true;
		_isOverRide = ConfigurationParameters.getInstance().is_ignoreLastUpdate();
		_msg = new SSPMessage(file);
		_messageWrapper = _msg.getSSPMessageWrapper();
		_serverID = _msg.getSourceID();
		_fileDestinationDir = fileDestinationDir;

		try {
			_serverName = _remoteServers.getRemoteServerEntity(_serverID).getFriendlyName();
		} catch (Exception e) {
			Logger.ERROR(e.getMessage(), e);
		}
		
		importSSPObjects(badFiles, goodFiles, foa);

		if (_isFile) {
			postFileImport(goodFiles, badFiles, foa.getOriginatorName());
		}
		else {
			postPLImport(foa.getOriginatorName());
		}
	}	
	
	/**
	 * write the response header to the client socket and close it.
	 * 
	 * @param ri
	 *            the reflection input holding the dispatcher of the request
	 * 
	 * @exception IOException
	 *                if the socket stream cannot be opened or closed.
	 */
	private void closeSocket(ReflectionInput ri) throws IOException {
		// Closing the DataOutputStream closes the socket's output stream and, with it, the socket.
		// It is closed even when the write fails.
		Socket socket = ri._deaspatcher.getClientSocket();
		if (socket != null) {
			DataOutputStream dos = new DataOutputStream(socket
					.getOutputStream());
			ResponseHeader logoffHeader = new ResponseHeader();
			
			try {
				dos.write(logoffHeader.toString().getBytes());
				dos.flush();
			} catch (Exception e) {
				Logger.ERROR("Failed to write to socket", e);
			}
			dos.close();
		}

	}

	/**
	 * throw the SiteException of a failed product line import.
	 * 
	 * @param importError
	 *            the error code
	 * @param e
	 *            the cause, logged if not null
	 * 
	 * @throws SiteException
	 *                Site Server exception.
	 */
	private void plImportFailure(String importError, Throwable e)
			throws SiteException {
		// params[0] is the PL details or "". params[1] and params[2] are filled only for 2991,
		// which needs both _oldPls and _pls. _pls is cleared before throwing, so the callers'
		// catch blocks see no PL.
		String PLInfo = null;
		Object[] params = new Object[3];
		
		params[0] = "";

		if (_pls != null) {
			PLInfo = getPLDetails(_pls);
			params[0] = PLInfo == null ? "" : PLInfo;
		}
		
		if(importError.equals(c_IMPORT_FAIL_NOT_UPDATED)) {			
			params[1] = DateParser.toString(_oldPls.get_lastUpdate());
			params[2] = DateParser.toString(_pls.get_lastUpdate());
		}
		
		_pls = null;

		if (e != null) {
			Logger.ERROR("Failed to import product line " + PLInfo, e);
		}

		throw new SiteException("", importError, params);
	}

	/**
	 * throw SiteException when the import is forbidden, is not from the
	 * master or did not arrive by the server's communication method.
	 * 
	 * @param isForbidden
	 *            has the user no permition to import.
	 * 
	 * @throws SiteException
	 *                Site Server exception.
	 */
	private void rejectImport(boolean isForbidden) throws SiteException {
		// For a forbidden import, params[0] is 1 when PL settings were read and 2 otherwise.
		// Master is checked before comm method, so 66 wins when both fail. With both flags true,
		// nothing is thrown.
		Object[] params = new Object[1];

		if (isForbidden) {
			params[0] = (_pls != null) ? new Integer(1) : new Integer(2);
			throw new SiteException("", c_IMPORT_FILE_DIST_FORBIDDEN, params);
		}

		params[0] = _serverID;

		if (!_isFromMaster) {
			throw new SiteException("", c_MSG_IMPORT_FROM_NOT_MASTER, params);
		}

		if (!_isSameCommMethod) {
			throw new SiteException("", c_MSG_IMPORT_FROM_WRONG_COMM_METHOD, params);
		}
	}

	/**
	 * build the SiteException of a failed file import.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param goodFiles
	 *            the files that were copied
	 * @param badFiles
	 *            the files that could not be deleted
	 * 
	 * @return the SiteException to throw
	 */
	private SiteException fileImportFailure(String errorCode,
			StringBuffer goodFiles, StringBuffer badFiles) {

		if (goodFiles.length() > 0) {
			Logger.LOG("The following files were copied to the vendorFiles directory:\n" + goodFiles);
		}

		if (badFiles.length() > 0) {
			Logger.LOG("The following files could not be deleted from the vendorFiles directory: " + badFiles);
		}

		SiteException se;
		// 2989 is reported as message 46 and every other code as 2990. Both carry the bad-file
		// list.
		if (errorCode.equals(c_IMPORT_FILE_DISTERBUTION_ZIP_FAILURE)) {
			Object[] obj = new Object[1];
			obj[0] = badFiles.toString();
			se = new SiteException("", c_MSG_FILE_DISTERBUTION_ZIP_FAILURE_SOURCE_SC, obj);
		} else {
			Object[] obj = new Object[1];
			obj[0] = badFiles.toString();
			se = new SiteException("",
					c_IMPORT_FILE_DISTERBUTION_FAILURE, obj);
		}
		return se;
	}

	private void notifyOnAppAck(SSPAppAck i_appAck) {
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();

		// A null ack, as left when SSPAppAck parsing failed, is ignored. Only
		// SubscriberInformation acks are logged: error code "0" as 75, anything else as 76.
		if(i_appAck==null)
			return;
		
		Object[] msgParams = new Object[] {
				null, _serverID,
				null, null, null
		};
		
		try {
			RemoteServerFacade rss = RemoteServerFacadeFactory.getRemoteServers();
			RemoteServerEntity rse = rss.getRemoteServerEntity(_serverID);
			msgParams[0] = rse.getFriendlyName();
			if (msgParams[0]==null)
				msgParams[0]= _serverID;
			msgParams[2] = configurationParameters.getFriendlyName();
			msgParams[3] = configurationParameters.getSiteID();
			msgParams[4] = i_appAck.getErrorString();
			if (msgParams[4]==null)
				msgParams[4] = "N/A.";  
			if(i_appAck.getOrigMsgType().equals("SubscriberInformation"))
			{
				if (i_appAck.getErrorCode().equals("0"))
				{
					Logger.LOG(c_MSG_APP_ACK_REG_SUCCESS,msgParams);
				}
				else{
					Logger.ERROR(c_MSG_APP_ACK_REG_FAILURE,msgParams);
				}
			}
		} 
		catch (Exception ex) {
			Logger.ERROR("Failed to send notification on Application Ack.", ex);
		}		
	}

	/**
	 * check if the sspMessage is wraped with the site information and check if is exsist in DB.
	 * 
	 * @throws SiteException
	 *                Site Server exception.
	 */
	private void validate(boolean isMasterValidate) throws SiteException {
		if (_messageWrapper == null) {
			throw new SiteException("", c_MSG_IMPORT_FAIL_GENERAL);
		}
		
		_serverID = _msg.getSourceID();
		checkSourceVendor(isMasterValidate);
	}
	
	/**
	 * check if the permission of the action is denied.
	 * 
	 * @return true if the action is forbidden or the check failed
	 * @throws SiteException
	 *                Site Server exception.
	 */
	private boolean isActionPermissionForbidden(String plName, FieldsOfAction fieldOfAction) throws SiteException {
		fieldOfAction.setPLName(plName);		
		
		try {
			PolicyManagement pm = new PolicyManagement();
			// Any non-zero permission allows the action. A zero result, or a SAXException while
			// building PolicyManagement, counts as forbidden.
			if(pm.checkPermission(fieldOfAction).getPermission() != 0){
				return false;
			}
		} catch (SAXException e) {
			Logger.ERROR("Failed to create Policy Management." + e.getMessage());
		}
		return  true;
	}
	
	
	private void createAlarm(int alarmTypeId, String userName) {
		HashMap<String, String> alarmParams = new HashMap<String, String>(4);
		alarmParams.put("$originator_user",userName);
		if(_pls != null) {
			alarmParams.put("$pl_name",_pls.get_pl().get_name());
		}

		// Sources 0, 1 and 3 count as Local originators; every other source counts as Remote.
		// $pl_name is added only when PL settings were read.
		if(_dr.requestSource == 0) {
			alarmParams.put("$originator_type","Local");
		} else if(_dr.requestSource == 3 
				|| _dr.requestSource == 1) {
			alarmParams.put("$originator_type","Local");
		} else {
			alarmParams.put("$originator_type","Remote");
		}
		CorrelationHandler.getInstance().handleSystemAlarm(alarmTypeId, true, alarmParams);
	}
	
	/**
	 * This function create comm ack message, encapsulate the data in send able Pack and
	 * send it to the serverID.
	 * 
	 * @param serverID - server that will receive the comm ack.
	 * @param messageID - message ID of massage where we refer in the comm ack.
	 * @param messageType - messageType.
	 * @param originalDate - the original date of original message.
	 */
	private void sendCommAck (String serverID, long messageID, String messageType, Date originalDate){
		try{
			 SSPCommAck ack = new SSPCommAck();
			 SSPObjectWrapper obj = new SSPObjectWrapper();
			 ack.set_origMessageID(messageID);
			 ack.set_origMessageType(messageType);
			 ack.set_origSendDate(originalDate);
			 // The ack always reports try number 1. Send failures are only logged, so they never
			 // stop the import.
			 ack.set_origTryNo(1);
			 
			 obj.set_objectType("ComAck");
			 obj.set_bodyXML(ack.toXML());
			 
			SendablePackage commAckPackage = new SendablePackage(MessageType.COMM_ACK, messageID, obj);
			RemoteServerFacadeFactory.getRemoteServers().sendMessage(serverID, commAckPackage);
		}
		catch(Exception e){
			Logger.ERROR("Failed sending communication acknowledge to server ID:" + serverID, e);			
		}
	}
	
}
