/*
 * Keeps the site's table of remote servers (service centers and remote VSEs) in a
 * RemoteServerRepository, which is loaded from an encrypted configuration file with a ".bck"
 * fallback. Add, update and delete requests arrive as Hashtables and are turned into
 * RemoteServerEntity objects. Each is checked and stored under a write lock; alarms, pings,
 * certificate work and device-list or file-transfer notices follow outside the lock. User-facing
 * results are gathered in a Message. One entity can be master, and changing it demotes the old
 * one, resets heartbeat events and may end the tunneling client; queries take a read lock, and
 * guard() revives communication while online.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SSPCommAck;
import com.weltetra.common.SSPHeartBeatMessage;
import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.SiteException;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.NNSecurityManager;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.http.SSLSocketFactoryManager;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ModuleGuardian;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.management.SystemGuard;
import com.weltetra.domain.remoteaccess.TunnelingClient;
import com.weltetra.domain.task.TransferFileManager;
import com.weltetra.logger.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.mail.SendFailedException;

/**
 * Facade over the remote server table. Changes to the table are made while holding tableWriteLock,
 * and lookups hold the read lock; the entities found are then driven through their own
 * communication methods.
 */
public class RemoteServerFacadeImpl implements RemoteServerFacade, IRemoteServerConstant, ModuleGuardian {
	
	/**
	 * Appended to SiteManager.getPathForConfiguration(); the backup copy uses the same path plus
	 * ".bck".
	 */
	public static final String c_REMOTE_SERVERS_FILE_NAME = "RemoteSupportServers.nne";
	/**
	 * Assigned only during construction, by readFromFile or by loadFromFile's empty-file fallback;
	 * nothing else in this class replaces it.
	 */
	private RemoteServerRepository remoteServerRepository;
	
	/**
	 * Guards the repository's contents. ReentrantReadWriteLock lets a thread that holds the read
	 * lock take it again, so locked query helpers can nest, and a write-lock holder may also read.
	 * A thread holding the read lock cannot take the write lock, so code running under the read
	 * lock must not call methods that write-lock.
	 */
	private ReentrantReadWriteLock tableLock = new ReentrantReadWriteLock();

	/**
	 * Order matters: message files are reset, the repository is loaded, and only then is this
	 * object registered with SystemGuard, because guard() on this object reads
	 * remoteServerRepository.
	 */
	protected RemoteServerFacadeImpl() throws Exception {
		resetMessageFiles();
		loadFromFile();
		SystemGuard.getInstance().registerModuleGuard(this);
	}

	/**
	 * Tells TransferFileManager the source names of each stored VSE. The enumeration comes from
	 * getAllRemoteVSEs, whose read lock is released before this loop runs, so the iteration itself
	 * is not under the table lock.
	 */
	void initRemoteVSEs() {
		Enumeration<RemoteServerEntity> enumeVSEs = getAllRemoteVSEs();
		RemoteServerEntity rVse = null;
		while (enumeVSEs.hasMoreElements()) {
			rVse = enumeVSEs.nextElement();
			TransferFileManager.getInstance().onNewVSEAdded(rVse.getSourceNames());
		}
	}

	/**
	 * Tries the main file first and the backup second; the && short-circuits, so the backup is
	 * read only when the main file fails. If both fail, an empty RemoteVendorServerList document
	 * is encrypted into both files and loaded. A first start or a lost configuration therefore
	 * ends with an empty table instead of an exception.
	 */
	private void loadFromFile() throws Exception {
		String path = SiteManager.getPathForConfiguration() + c_REMOTE_SERVERS_FILE_NAME;
		if (!readFromFile(path, false) && !readFromFile(path, true)) {
			Logger.WARNING("Failed to read remote servers configuration files or these file are missing." +
			               " Created empty files.");
			XMLBuilder builder = new XMLBuilder();
			builder.addElement("RemoteVendorServerList", true);
			Encrypter.encryptFile(path, builder.toString());
			Encrypter.encryptFile(path + ".bck", builder.toString());
			remoteServerRepository = new RemoteServerRepository(new File(path));
		}
		// Reached on every successful path (main file, backup, or freshly written empty files),
		// always with the main path.
		remoteServerRepository.updateFile(path);
	}

	private void resetMessageFiles() {
		RemoteServerService.resetOutgoingMessages();
		RemoteServerService.resetToolkitMessages();
	}

	/**
	 * Returns false for a missing or zero-length file and for any exception while building the
	 * repository, logging the exception; returns true once the repository is built. When the
	 * backup is the one read, it is copied over the main file so that the next start reads the
	 * main file again.
	 */
	private boolean readFromFile(String path, boolean isBackUp) {
		try {
			File file = new File(isBackUp ? path + ".bck" : path);
			if (file.exists() && file.length() > 0) {
				remoteServerRepository = new RemoteServerRepository(file);
				// The copy happens only after the backup parsed successfully, so a backup that
				// fails to load never overwrites the main file.
				if (isBackUp) HandleFiles.copy(path + ".bck", path, true);
			} else return false;
		} catch (Exception e) {
			Logger.ERROR("", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns null unless the entity uses an SSL CommunicationManagerCommServer and a certificate
	 * supplied in params fails to import; in that case it returns a certification-failed message.
	 * For any SSL entity, the SSL socket factory cache is cleared afterward, whether or not a
	 * certificate was given or imported.
	 */
	private Message handleCertificate(Hashtable params, RemoteServerEntity re) {
		Message certMsg = null;
		if(re.getCommunicationManager() instanceof CommunicationManagerCommServer) {
			CommunicationManagerCommServer stub = (CommunicationManagerCommServer)
				re.getCommunicationManager();
			if(stub.isSslConnection()) {
				// When no certificate bytes come back, nothing is imported and no message is
				// produced.
				byte[] cert = RemoteServerService.getCertificateFromHash(params);
				if(cert != null &&
					!importCertificate(re.getServerId(), cert,
						(String) params.get("LoginName"), "Local")) {
					Object[] msgParams = {new Integer(1)};
					certMsg = new Message(true, IMessageConstants.c_MSG_CERTIFICATION_FAILED_INVALID_FILE, msgParams);
					Logger.ERROR(certMsg.getText());
				}
				SSLSocketFactoryManager.getInstance().clearSSLSocketFactoryCache();
			}
		}
		return certMsg;
	}

	//Adds a file to a source folder defined for the remote server.
	@Override
	public Message uploadFileToSourceFolder(Hashtable params) {
		// The ID must name a stored entity; an unknown ID becomes a remote-not-found message
		// rather than an exception. The folder must also be one of that entity's source names
		// before the request is handed to TransferFileManager, which produces the final message.
		String serverId = (String) params.get("ID");
		RemoteServerEntity rsEntity;
		try {
			rsEntity = getRemoteServerEntity(serverId);
		} catch (UnknownHostException e) {
			Message msg = new Message(false, IMessageConstants.c_MSG_RMT_REMOTE_NOT_FOUND, new Object [] {serverId} );
			Logger.ERROR(msg.getText(), e);
			return msg;
		}

		String sourceFolder = (String) params.get("SourceFolder");

		Set<String> sourceNames = rsEntity.getSourceNames();
		if (!sourceNames.contains(sourceFolder)) {
			Logger.ERROR("Failed to upload the file. The source folder '" + sourceFolder + "' is not defined.");
			return new Message(false, IMessageConstants.c_MSG_RVSE_UPLOAD_FILE_FAILED_SOURCE_FOLDER_IS_NOT_DEFINED, new Object [] {sourceFolder} );
		}

		return TransferFileManager.getInstance().addFileToSourceFolder(params);
	}

	/**
	 * Adds a service center in three stages. First, the entity is built from params outside the
	 * lock. Then, under the write lock, duplicates are rejected, any certificate is imported, and
	 * the entity is activated, given master status if requested, and stored. Finally, without the
	 * lock, the alarm is raised and pings and notes are collected. Ping and remote-access failures
	 * are appended to a success message, so the entity stays added; only failures in the locked
	 * stage return a failure message.
	 */
	@Override
	public Message addNewRemoteServer(Hashtable params) {
	    // The previous master is captured before anything changes, so the result can mention that
	    // it was replaced; a null or empty ID counts as no previous master.
	    String currMaster = (remoteServerRepository.getMasterServiceCenter()== null? null:remoteServerRepository.getMasterServiceCenter().getServerId());
	    Message msg = new Message();
	    Message offlineModeMsg = null;
	    Message certMsg = null;
	    SiteException pingException = null;
	    RemoteServerEntity re = null;
	    ConfigurationParameters config = ConfigurationParameters.getInstance();
	    String siteID = config.getSiteID();
	    try {
	        Logger.SYSTEM("Adding Service Center");
	        re = RemoteServerEntity.createInstance(params);
	        // An entity may not reuse the site's own ID.
	        if(re.getServerId().equals(siteID)) {
	        	Logger.ERROR("Adding new Service Center failed. (Same id as the Site)");
	        	return new Message(false, IMessageConstants.c_MSG_RMT_ADD_FAILED_SAME_ID, null);
	        }
	    } catch(MalformedURLException e) {
	        Logger.ERROR("Adding new Service Center failed.", e);
	        return new Message(false, IMessageConstants.c_MSG_RMT_ADD_BAD_URL_FORMAT, new Object [] {params.get("ID")} );
	    } catch(SiteException e) {
	        Logger.ERROR("Adding the Service Center had failed.", e);
	        return new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
	    }
	    try {
	        tableWriteLock();
	        if(remoteServerRepository.isRemoteServerExists(re.getServerId())) {
	        	Object[] errParam = {re.getServerId()};
	            msg.setMessage(false, IMessageConstants.c_MSG_RMT_ADD_EXISTING_ID, errParam);
	            Logger.ERROR("Error adding new Service Center:" + msg.getText());
	            return msg;
	        }
	        // The certificate is handled before activation, so if activate(), setNewMaster or the
	        // store throws, the catch below can still append the certificate problem to the
	        // failure message.
	        certMsg = handleCertificate(params, re);
	        re.activate();
	        // setNewMaster demotes the repository's current master before this entity is stored.
	        if(re.isMaster()) {
	        	setNewMaster(re);
	        }
	        remoteServerRepository.addRemoteServerEntity(re);
		} catch(Exception e) {
			Logger.ERROR("Error while adding new Service Center.", e);
			// re is non-null here, because createInstance succeeded before the lock was taken.
			Object[] msgParams = {re.getServerId(), e.getMessage()};
	        msg.setMessage(false, IMessageConstants.c_MSG_RMT_ADD_FAILED, msgParams);
	        if (certMsg != null) {
	        	msg.appendMessage(certMsg);
	        }
	        return msg;
		} finally {
			tableWriteUnlock();
	    }

		// LoginName may be absent; String.valueOf then yields the text "null" rather than
		// throwing.
		HashMap<String, String> alarmParams = new HashMap<String, String>(4);
		alarmParams.put("$service_center", re.getFriendlyName());
		alarmParams.put("$originator_user", String.valueOf(params.get("LoginName")));
		alarmParams.put("$originator_type", "Local");
	    CorrelationHandler.getInstance().
	            handleSystemAlarm(2359309, true, alarmParams);

	    Object[] msgParams = {re.getServerId()};
	    if (re.isMaster()) {
	        msg.setMessage(true, IMessageConstants.c_MSG_RMT_ADD_SUCCESS_WITH_MASTER_SET, msgParams);
	        if (currMaster != null && !currMaster.equals("")) {
		        Message msgCanceled = new Message(true, IMessageConstants.c_MSG_RMT_PREV_SC_CANCELED, null);
		        msg.appendMessage(msgCanceled);
	        }
	    } else {
	        msg.setMessage( true, IMessageConstants.c_MSG_RMT_ADD_SUCCESS, msgParams);
	    }
	    // Online-only work has three parts: a ping, a remote-access check for CommServer entities
	    // that define remote access, and sending the device list to a master or proactive entity.
	    // Offline, only a note is added.
	    boolean isOnline = ConfigurationParameters.getInstance().is_online();
		if(isOnline) {
			try {
				re.checkCommunication();
				Logger.LOG("New Service Center " + re.getServerId() + " was added successfully");
			} catch(SiteException se) {
			    pingException = se;
				Logger.LOG("New Service Center " + re.getServerId() + " was added but failed pinging to the Service Center.");
				msg.appendMessage(true, pingException.get_errorMsgID(), pingException.get_msgParams());
			}
			//Checking Remote Access.
			if(re.getCommunicationManager() instanceof CommunicationManagerCommServer) {
			    CommunicationManagerCommServer commManager = (CommunicationManagerCommServer)re.getCommunicationManager();
			    if(commManager.isHasRemoteAccess()) {
			        boolean success = re.checkRemoteAccess();
			        if(!success) {
			        	Message checkMsg = new Message(true, IMessageConstants.c_MSG_RMT_PING_RA_FAILED, (Object[]) null);
			            msg.appendMessage(checkMsg);
			        }
			    }
			}
			
			if(re.isMaster() || re.isProActiveState()) {
				sendDeviceList(re.getServerId());
			}
		} else {
			offlineModeMsg = new Message(true, IMessageConstants.c_MSG_SC_PING_OFF_IN_OFFLINE_MODE, null);
		}
		// Notes are appended last, under a single c_MSG_NOTE_MESSAGE heading, with the certificate
		// note before the offline note.
		if (offlineModeMsg != null || certMsg != null) {
			Message noteMsg = new Message(true, IMessageConstants.c_MSG_NOTE_MESSAGE, null);
			msg.appendMessage(noteMsg);
			if (certMsg != null) msg.appendMessage(certMsg);
			if (offlineModeMsg != null) msg.appendMessage(offlineModeMsg);
		}
	    return msg;
	}

	/**
	 * Follows the same stages as adding a service center, with these differences. HttpInterval is
	 * forced to "1". A "Site" VSE's localId entries are checked for duplicates. The entity is
	 * activated and stored before its certificate is handled. On success, TransferFileManager
	 * learns the new source names and a job is scheduled with 0. There is no master handling,
	 * remote-access check or device-list send.
	 */
	@Override
	public Message addNewRemoteVSE(Hashtable params) {

		Message msg = new Message();
		Message offlineModeMsg = null;
		Message certMsg = null;
		try {
			SiteException pingException = null;
			RemoteServerEntity re = null;
			ConfigurationParameters config = ConfigurationParameters.getInstance();
			String siteID = config.getSiteID();
			try {
				Logger.SYSTEM("Adding Remote VSE");
				// The put changes the caller's Hashtable before createInstance reads it, so every
				// VSE is created with an HttpInterval of "1" whatever the caller sent.
				params.put("HttpInterval", "1");

				re = RemoteServerEntity.createInstance(params);
				if(re.getServerId().equals(siteID)) {
					Logger.ERROR("Adding new remote VSE failed. (Same id as the Site)");
					return new Message(false, IMessageConstants.c_MSG_RMT_ADD_FAILED_SAME_ID, null);
				}
			} catch(MalformedURLException e) {
				Logger.ERROR("Adding new remote VSE failed.", e);
				return new Message(false, IMessageConstants.c_MSG_RMT_ADD_BAD_URL_FORMAT, new Object [] {params.get("ID")} );
			} catch(SiteException e) {
				Logger.ERROR("Adding remote VSE failed.", e);
				return new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
			}
			try {
				tableWriteLock();
				if(remoteServerRepository.isRemoteServerExists(re.getServerId())) {
					Object[] errParam = {re.getServerId()};
					msg.setMessage(false, IMessageConstants.c_MSG_RMT_ADD_EXISTING_ID, errParam);
					Logger.ERROR("Error adding new VSE:" + msg.getText());
					return msg;
				}
				//checking that destinations are not duplicated
				if("Site".equals(re.getServerType())) {
					String duplicateID = validateDuplicityOfLocalIds(params, re.getServerId());
			        if(duplicateID != null) {
			        	Object[] errParam = {duplicateID};
			        	msg.setMessage(false, IMessageConstants.c_MSG_RVSE_SOURCE_FOLDER_EXISTS, errParam);
			        	Logger.ERROR("Error adding new VSE:" + msg.getText());
			        	return msg;
			        }
				}
				re.activate();
				remoteServerRepository.addRemoteServerEntity(re);
				// Here the certificate is handled after the entity is stored, so an exception from
				// activate() or the store returns before any certificate is imported.
				certMsg = handleCertificate(params, re);
			} catch(Exception e) {
				Logger.ERROR("Error while adding new remote VSE", e);
				Object[] msgParams = {re.getServerId(), e.getMessage()};
				msg.setMessage(false, IMessageConstants.c_MSG_RMT_ADD_FAILED, msgParams);
				if (certMsg != null) 
					msg.appendMessage(certMsg);
				return msg;
			} finally {
				tableWriteUnlock();
			}
			
			Object[] msgParams = {re.getServerId()};
			msg.setMessage(true, IMessageConstants.c_MSG_RVSE_ADD_SUCCESS, msgParams);
			
			HashMap<String, String> alarmParams = new HashMap<String, String>(4);
			alarmParams.put("$remote_vse", re.getServerId());
			alarmParams.put("$originator_user", String.valueOf(params.get("LoginName")));
			alarmParams.put("$originator_type", "Local");
			CorrelationHandler.getInstance().handleSystemAlarm(2359337, true, alarmParams);
			
			boolean isOnline = ConfigurationParameters.getInstance().is_online();
			if (isOnline) {
				try {
					re.checkCommunication();
					Logger.LOG("New remote VSE " + re.getServerId() + " was added successfully");
				} catch(SiteException se) {
					pingException = se;
					Logger.LOG("New remote VSE " + re.getServerId() + " was added but failed pinging to the Service Center.");
					msg.appendMessage(true, pingException.get_errorMsgID(), pingException.get_msgParams());
				}
			} else {
				offlineModeMsg = new Message(true, IMessageConstants.c_MSG_SC_PING_OFF_IN_OFFLINE_MODE, null);
			}
			if (offlineModeMsg != null || certMsg != null) {
				Message noteMsg = new Message(true, IMessageConstants.c_MSG_NOTE_MESSAGE, null);
				msg.appendMessage(noteMsg);
				if (certMsg != null) msg.appendMessage(certMsg);
				if (offlineModeMsg != null) msg.appendMessage(offlineModeMsg);
			}

			// These calls run after the success message is set. An exception from them reaches the
			// outer catch, which returns that success message as it stands.
			TransferFileManager.getInstance().onNewVSEAdded(re.getSourceNames());

			TransferFileManager.getInstance().createJobToBeSendNextTime(0);

		} catch (Exception e) {
			Logger.ERROR("Failure while updating remote VSE. " + msg.getText(), e);
			return msg;
		}
		return msg;
	}

	/**
	 * Validate local_id parameters: should be unique, both within the passed
	 * parameters and against the destinations of the other remote VSEs.
	 * @param params the parameters holding the localId entries
	 * @param currentVSEId the id of the VSE being validated
	 * @return the duplicated id, or null if there is no duplicity
	 */
	private String validateDuplicityOfLocalIds(Hashtable params, String currentVSEId) {
		// Works in two passes. First, the localId values in params are compared with each other.
		// Then the collected list is compared against every other VSE's destinations through
		// checkDuplictyOfRemoteVSEDestinations. Example: localId1="Logs" and localId2="Logs"
		// returns "Logs" from the first pass. Hashtable key order is unspecified, so when there
		// are several duplicates, which one is reported is not fixed.
		String res = null;
		List<String> localIDsList = new ArrayList<String>();
		// Keys are cast to String, so params must use String keys.
		for (Object obj : params.keySet()) {
			if (((String)obj).startsWith("localId")) {
				String newSourceFolder = (String) params.get(obj);
				if (StringUtils.containsIgnoreCase(localIDsList, newSourceFolder)) {
					return newSourceFolder;
				}
				localIDsList.add(newSourceFolder);
			}
		}
		
		Enumeration<RemoteServerEntity> vses = remoteServerRepository.getAllVSEs();
		while (vses.hasMoreElements()) {
			RemoteServerEntity  remoteServerEntity = vses.nextElement();
			// The VSE being validated is skipped, so an update does not clash with its own stored
			// destinations. With a null currentVSEId, every entity is skipped and only the
			// in-params check applies.
			if (currentVSEId == null || currentVSEId.equals(remoteServerEntity.getServerId())) {
				continue;
			}
			res = remoteServerEntity.checkDuplictyOfRemoteVSEDestinations(localIDsList);
			if (res != null) {
				return res;
			}
		}
		return null;
	}

	/**
	 * Wraps a single object in a list for the list overload; a null object gives null instead of
	 * an envelope with no content.
	 */
	@Override
	public SSPMessageWrapper createExportSSPMessage(String i_serverID, String dest, SSPObjectWrapper i_obj) {
		List<SSPObjectWrapper> sspObjects = new ArrayList<SSPObjectWrapper>(1);
		if (i_obj == null) {
			return null;
		}
		sspObjects.add(i_obj);
		return createExportSSPMessage(i_serverID, dest, sspObjects);
	}

	/**
	 * Builds an unsent envelope from this site's ID, friendly name and build number, marked as
	 * coming from "Site", with file version "1.0" and an empty message ID. A null server ID
	 * becomes "", so the destination ID is never null. Any exception while building is logged and
	 * yields null.
	 */
	@Override
	public SSPMessageWrapper createExportSSPMessage(String i_serverID, String dest, List<SSPObjectWrapper> sspObjects) {
		SSPMessageWrapper message = null;
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();

		if (i_serverID == null) {
			i_serverID = "";
		}

		try {
			message = new SSPMessageWrapper();
			message.set_messageID("");
			message.set_creationTime(Calendar.getInstance());
			message.set_destinationId(i_serverID);
			message.set_destinationType(dest);
			message.set_sourceId(configurationParameters.getSiteID());
			message.set_sourceName(configurationParameters.getFriendlyName());
			message.set_sourceType("Site");
			message.set_version(configurationParameters.get_buildNo());
			message.set_fileVersion("1.0");
			message.setSSPObjects(sspObjects);

		} catch (Exception e) {
			Logger.ERROR("Failed exporting objects", e);
			return null;
		}

		return message;
	}

	/**
	 * Deletes the certificate stored for the remote server and raises an alarm.
	 * @param serverId the certificate alias
	 * @param userName the originating user, may be null
	 * @param userType the originating user type, may be null
	 */
	private void deleteCertificate(String serverId, String userName, String userType) {
		// Failures are only logged. The alarm is raised only after
		// NNSecurityManager.deleteCertificate returns without throwing. Null userName or userType
		// leaves those originator keys out of the alarm.
		try {
			HashMap<String, String> alarmParams = new HashMap<String, String>(3);
			insertUserNameUserType(alarmParams, userName, userType);
			NNSecurityManager.deleteCertificate(serverId);
			Logger.LOG("Certification: alias "+ serverId + " was deleted successfully.");
			CorrelationHandler.getInstance().
				handleSystemAlarm(2359332, true, alarmParams);
		} catch(Exception e) {
			Logger.ERROR("Problem in import certificate", e);
		}
	}

	/**
	 * handles a request to delete an entity from the list
	 */
	@Override
	public Message deleteRemoteEntity(Hashtable param) {
		// The whole deletion runs under the write lock, and the master cannot be deleted. For
		// other entities the steps are: stop communication, remove the entity from the repository,
		// delete its message boxes, delete its certificate, and clear the SSL socket factory
		// cache. An alarm is then chosen by whether the type was "Vendor". Type and friendly name
		// are read before removal.
		try {
			tableWriteLock();
			String serverId = (String) param.get("ID");
			Object[] params = {serverId};

			RemoteServerEntity master = remoteServerRepository.getMasterServiceCenter();
			if (master != null && master.getServerId().equals(serverId)) {
				Logger.LOG("Attempt to delete Master Vendor " + serverId + " was failed.");
				return new Message(false, IMessageConstants.c_MSG_RMT_ATTEMPT_TO_DELETE_FAILED, null);
			}

			// A SiteException keeps its own message ID and parameters; any other exception maps to
			// a generic delete-failed message carrying the server ID.
			try {
				HashMap<String, String> alarmParams = new HashMap<String, String>(4);
				RemoteServerEntity re = remoteServerRepository.getRemoteServerById(serverId);
				String serverType = re.getServerType();
				String friendlyName = re.getFriendlyName();
				re.deactivateCommunication(SSPHeartBeatMessage.REASON_CODE_DELETE_REMOTE_ENTITY);
				remoteServerRepository.deleteRemoteServerEntity(serverId);
				RemoteServerService.deleteMessageBoxes(serverId);
				deleteCertificate(serverId, (String) param.get("LoginName"), 
						"Local");
				SSLSocketFactoryManager.getInstance().clearSSLSocketFactoryCache();
				int alarmId;
				if ("Vendor".equals(serverType)) {
					alarmParams.put("$service_center", friendlyName);
					alarmId = 2359339;
				} else {
					alarmParams.put("$remote_vse", serverId);
					alarmId = 2359338;
				}
				alarmParams.put("$originator_user", (String) param.get("LoginName"));
				alarmParams.put("$originator_type", "Local");
				
				
				CorrelationHandler.getInstance().handleSystemAlarm(alarmId, true, alarmParams);
			} catch(SiteException se) {
				Logger.ERROR(se.get_errorMsgID(), se.get_msgParams(), se);
				return new Message(false, se.get_errorMsgID(), se.get_msgParams());
			} catch(Exception e) {
				Logger.ERROR("Problem removing remote Server: " + serverId, e);
				return new Message(false, IMessageConstants.c_MSG_RMT_DELETE_FAILED, params);
			}
			Logger.LOG("Deleting remote Server " + serverId + " was successful");
			return new Message(true, IMessageConstants.c_MSG_RMT_DELETE_SUCCESS, params);
		} catch(Exception e) {
			Logger.ERROR("General failure while attempting to delete Master Vendor.", e);
		} finally {
			tableWriteUnlock();
		}
		return new Message(false, IMessageConstants.c_MSG_RMT_ATTEMPT_TO_DELETE_FAILED, null);
	}

	/**
	 * Builds the same envelope fields as createExportSSPMessage, with two differences: the
	 * destination type is fixed to "Vendor" and no message ID is set. The result is returned as
	 * the wrapper's string form, or null when building fails.
	 */
	@Override
	public String exportMessage(String serverID, SSPObjectWrapper obj) {
		SSPMessageWrapper message = null;
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();

		try {
			if (serverID == null) {
				serverID = "";
			}

			message = new SSPMessageWrapper();
			message.set_creationTime(Calendar.getInstance());
			message.set_destinationId(serverID);
			message.set_destinationType("Vendor");
			message.set_sourceId(configurationParameters.getSiteID());
			message.set_sourceName(configurationParameters.getFriendlyName());
			message.set_sourceType("Site");
			message.set_version(configurationParameters.get_buildNo());
			message.set_fileVersion("1.0");

			List<SSPObjectWrapper> sspObjects = new ArrayList<SSPObjectWrapper>();
			sspObjects.add(obj);
			message.setSSPObjects(sspObjects);

		} catch (Exception e) {
			Logger.ERROR("Error while exporting Object "
					+ obj.get_objectType(), e);
			return null;
		}

		Logger.LOG("Exporting message for Object" + obj.get_objectType()
				+ " has succeded");
		return message.toString();

	}

	/**
	 * Convenience overload that wraps one object in a list. Unlike createExportSSPMessage, it adds
	 * the object even when it is null.
	 */
	public SmartString exportMessageSmartString(String serverID, String dest, SSPObjectWrapper obj) {
		List<SSPObjectWrapper> list = new ArrayList<SSPObjectWrapper>(1);
		list.add(obj);
		return exportMessageSmartString(serverID, dest, list);
	}

	/**
	 * Uses the stored entity's server type as the destination type. An unknown ID logs an error
	 * and returns null. Otherwise the SSPMessage built from the envelope writes the file using
	 * i_list.
	 */
	@Override
	public File exportMessageSmartString(String serverID, SSPObjectWrapper obj, Hashtable i_list) {

		File exportFile = null;
		RemoteServerEntity entity = remoteServerRepository.getRemoteServerById(serverID);
		if (entity != null) {
			SSPMessageWrapper sspMessage = createExportSSPMessage(serverID, entity.getServerType(), obj);
			SSPMessage message = new SSPMessage(sspMessage);
			exportFile = message.createMessage(i_list);
		} else {
			Logger.ERROR("Can't export Registration Info. destination to: " + serverID + " does not exist");
		}
		return exportFile;
	}

	/**
	 * Passes the entity and package straight to RemoteServerService, which builds the temporary
	 * message file.
	 */
	@Override
	public File exportRegistrationInfo(RemoteServerEntity remoteServerEntity, SendablePackage sendablePackage) {
		return RemoteServerService.createMessageTempFile(sendablePackage, remoteServerEntity);
	}


	/**
	 * Fills the same envelope fields as exportMessage but with the given destination type, and
	 * returns the SmartString form; no message ID is set, and building failures yield null.
	 */
	@Override
	public SmartString exportMessageSmartString(String serverID, String dest, List<SSPObjectWrapper> sspObjects) {
		SSPMessageWrapper message = null;
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();

		try {
			if (serverID == null) {
				serverID = "";
			}
			message = new SSPMessageWrapper();
			message.set_creationTime(Calendar.getInstance());
			message.set_destinationId(serverID);
			message.set_destinationType(dest);
			message.set_sourceId(configurationParameters.getSiteID());
			message.set_sourceName(configurationParameters.getFriendlyName());
			message.set_sourceType("Site");
			message.set_version(configurationParameters.get_buildNo());
			message.set_fileVersion("1.0");
			message.setSSPObjects(sspObjects);
		} catch (Exception e) {
			Logger.ERROR("Failed exporting objects", e);
			return null;
		}

		Logger.LOG("Export succeded");
		return message.toSmartString();
	}
	
	/**
	 * The read lock is held only while the repository hands back its list; callers walk the result
	 * after the lock is released.
	 */
	@Override
	public List<RemoteServerEntity> getActiveServiceCenters() {
		try {
			tableReadLock();
			return remoteServerRepository.getActiveServiceCenters();
		} finally {
			tableReadUnlock();
		}
	}

	/**
	 * Same locking pattern as getActiveServiceCenters, but for every service center, active or
	 * not.
	 */
	@Override
	public List<RemoteServerEntity> getAllServiceCenters() {
		try {
			tableReadLock();
			return remoteServerRepository.getAllServiceCenters();
		} finally {
			tableReadUnlock();
		}
	}

	/**
	 * Returns an enumeration that callers iterate after this read lock is released.
	 */
	@Override
	public Enumeration<RemoteServerEntity> getAllRemoteVSEs() {
		try {
			tableReadLock();
			return remoteServerRepository.getAllVSEs();
		} finally {
			tableReadUnlock();
		}
	}
	
	/**
	 * Returns null when no master is set.
	 */
	@Override
	public String getMasterVendorID() {
		RemoteServerEntity master = getMasterServieCenter();
		return master == null ? null : getMasterServieCenter().getServerId();
	}

	/**
	 * Throws UnknownHostException for an unknown ID. A missing or unreadable certificate is
	 * logged, and the XML is returned without a Certificate element. Example: "<EditRemote>" +
	 * entity XML + "<Certificate><![CDATA[issuer DN]]></Certificate></EditRemote>". The issuer DN
	 * is wrapped in CDATA, so markup characters in it are not parsed.
	 */
	@Override
	public String getRemoteServerAsXml(Hashtable i_params) throws UnknownHostException{
		String serverId = (String) i_params.get("ID");
		RemoteServerEntity entity = null;
		try {
			tableReadLock();
			entity = getRemoteServerWithoutLock(serverId);
			X509Certificate cert = null;
			String xmlString = entity.toXML(false);
			try {
				cert = NNSecurityManager.getVendorCertificate(serverId);
			} catch (Exception e) {
				Logger.ERROR("Failed to get cert for " + serverId, e);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<EditRemote>");
			sb.append(xmlString);
			if (cert != null) {
				sb.append("<Certificate>");
				sb.append("<![CDATA[");
				sb.append(cert.getIssuerDN());
				sb.append("]]>");
				sb.append("</Certificate>");
			}
			sb.append("</EditRemote>");
			return sb.toString();
		} finally {
			tableReadUnlock();
		}
	}
	
	/**
	 * Same lookup as getRemoteServerWithoutLock, but wrapped in the read lock.
	 */
	@Override
	public RemoteServerEntity getRemoteServerEntity(String serverId) throws UnknownHostException {
		try {
			tableReadLock();
			return getRemoteServerWithoutLock(serverId);
		} finally {
			tableReadUnlock();
		}
	}
	
	/**
	 * Turns a missing entry into UnknownHostException, which callers translate into their own
	 * not-found messages. It takes no lock of its own; callers take the table lock around it when
	 * they need a consistent view.
	 */
	private RemoteServerEntity getRemoteServerWithoutLock(String serverId) throws UnknownHostException {
		RemoteServerEntity entity = remoteServerRepository.getRemoteServerById(serverId);
		if(entity != null) { return entity; }
		throw new UnknownHostException("Remote Server id: " + serverId + " was not found");
	}
	
	/**
	 * The read lock covers only fetching the list; the XML is built afterwards. The result holds
	 * each entity's XML, then the ProActive and LiteVSE elements, all inside
	 * RemoteVendorServerList.
	 */
	@Override
	public String getServiceCenterList() {
		SmartString remoteServersStr = new SmartString("<RemoteVendorServerList>");
		List<RemoteServerEntity> remoteServers = getAllServiceCenters();
		
		for (RemoteServerEntity remoteServerEntity : remoteServers) {
			remoteServersStr.append(remoteServerEntity.toXML(false));
		}
		
		remoteServersStr.append(appendLicenseInfo());
		
		remoteServersStr.append("</RemoteVendorServerList>");

		return remoteServersStr.toString();
	}


	/**
	 * Holds the read lock for the whole build; getAllRemoteVSEs takes it again, which the
	 * reentrant lock allows.
	 */
	@Override
	public String getRemoteVSEList() {
		try {
			tableReadLock();
			SmartString remoteServersStr = new SmartString("<RemoteVendorServerList>");
			Enumeration<RemoteServerEntity> remoteServers = getAllRemoteVSEs();
			while(remoteServers.hasMoreElements()) {
				RemoteServerEntity remoteServerEntity = remoteServers.nextElement();
				remoteServersStr.append(remoteServerEntity.toXML(false));
			}
			
			remoteServersStr.append(appendLicenseInfo());
			
			remoteServersStr.append("</RemoteVendorServerList>");
			
			return remoteServersStr.toString();
		} finally {
			tableReadUnlock();
		}
	}

	/**
	 * Example: with proactive true and lite false, returns
	 * "<ProActive>true</ProActive><LiteVSE>false</LiteVSE>". Both list builders place this inside
	 * their closing tag.
	 */
	private String appendLicenseInfo() {
		StringBuilder builder = new StringBuilder();
		SiteManager manager = SiteManagerFactory.getSiteManager();
		
		String proactiveValue = String.valueOf(manager.getProActive());
		builder.append("<ProActive>");
		builder.append(proactiveValue);
		builder.append("</ProActive>");
		builder.append("<LiteVSE>");
		builder.append(String.valueOf(manager.isLiteVSE()));
		builder.append("</LiteVSE>");
		return builder.toString();
	}
	
	/**
	 * Stores the certificate under the server ID as its alias. Returns false on any exception,
	 * with the failure logged; on success it logs the certificate subject and raises an alarm with
	 * the originator details.
	 */
	private boolean importCertificate(String serverId, byte[] buff, String userName, String userType) {
		try {
			X509Certificate cert = NNSecurityManager.importCertificate(serverId, buff);
			Logger
					.LOG(IMessageConstants.c_MSG_CERTIFICATION_SUCCEEDED, new Object[] { cert.getSubjectDN() });
			HashMap<String, String> alarmParams = new HashMap<String, String>(3);
			insertUserNameUserType(alarmParams, userName, userType);
			CorrelationHandler.getInstance().
				handleSystemAlarm(2359331, true, alarmParams);
		} catch (Exception e) {
			Message msg = new Message(false, IMessageConstants.c_MSG_CERTIFICATION_FAILED_INVALID_FILE,
					new Object[] {});
			Logger.ERROR(msg.getText(), e);
			return false;
		}
		return true;
	}

	/**
	 * Null values are skipped rather than stored, so alarm maps carry only the originator fields
	 * that are known.
	 */
	private void insertUserNameUserType(HashMap<String, String> map, String userName,
			String userType) {
		if (userName != null) map.put("$originator_user", userName);
		if (userType != null) map.put("$originator_type", userType);
	}
	
	/**
	 * Promotes the entity through setNewMaster and stores it, under the write lock. An unknown ID
	 * gives update-failed with no parameters; other exceptions give "403" with the ID and the
	 * exception text. The device list is sent after the lock is released, so the table lock is not
	 * held during that call.
	 */
	@Override
	public Message setMaster(Hashtable param) {
		RemoteServerEntity newMaster = null;
	    String newMasterId = (String) param.get("ID");
	    try {
	    	tableWriteLock();
	    	newMaster = getRemoteServerWithoutLock(newMasterId);
	        setNewMaster(newMaster);
	        remoteServerRepository.updateRemoteServerEntity(newMaster);
	    } catch(UnknownHostException e) {
	        Logger.LOG("New master vendor " + newMasterId + " could not be updated");
	        return new Message(false, IMessageConstants.c_MSG_RMT_UPDATE_FAILED_2, new Object[0]);
	    } catch(Exception e) {
	        Logger.ERROR("error setting remote server as master", e);
	        Object[] msgParams = {newMasterId, e.getMessage()};
	        return new Message(false, "403", msgParams);
	    } finally {
	        tableWriteUnlock();
	    }
	    Logger.LOG("New master vendor " + newMasterId + " was updated");
	    //device list is sent only if the config is_online.
	    if(ConfigurationParameters.getInstance().is_online()) {
	    	sendDeviceList(newMasterId);
	    }
	    Object[] msgParams = { newMasterId };
	    return new Message(true, IMessageConstants.c_MSG_RMT_UPDATE_SET_MASTER_SUCCESS, msgParams);
	}

	/**
	 * Every exception is caught and logged inside, so callers never receive one despite the throws
	 * clause, and a partly applied change can remain. The old master is locked, unmarked, has its
	 * heartbeat events deactivated with the not-master reason, is set to NA and stored, and the
	 * tunneling client is terminated. If newMaster is already the master, it is demoted and then
	 * promoted again in this same call.
	 */
	private void setNewMaster(RemoteServerEntity newMaster) throws Exception {
			try {
				// getting the current master
				RemoteServerEntity oldMaster = remoteServerRepository.getMasterServiceCenter();
        		if(oldMaster != null) {
        			try {
        				Logger.SYSTEM("Master changed. Old:" + oldMaster.getServerId() + ", new: " +
					newMaster.getServerId());
        				//synchronizing, since we want to make sure that this operation is made on
        				// valid entity/
        				oldMaster.lock();
        				oldMaster.setMaster(false);
        				oldMaster.deactivateHeartBeatEvents(SSPHeartBeatMessage.REASON_CODE_CHANGE_TO_NOT_MASTER);
        				oldMaster.set_HbStatus(HeartBeatStatus.NA);
        				remoteServerRepository.updateRemoteServerEntity(oldMaster);
        				TunnelingClient.getInstance().terminate();
        			} catch(UnknownHostException e) {
        				Logger.ERROR("Master with ID: " + oldMaster.getServerId() + " is not exist.", e);
        			} finally {
        				// unLock sits in finally, so the entity is unlocked even when a step of
        				// the demotion throws.
        				if(oldMaster != null) { oldMaster.unLock(); }
        			}
        		}
			// The new master's heartbeat events are deactivated before activate() and
			// activateHeartBeatEvents(), so they restart from a deactivated state.
			newMaster.setMaster(true);
			newMaster.deactivateHeartBeatEvents('\uffff');
			newMaster.activate();
			newMaster.activateHeartBeatEvents();
			newMaster.setProActiveState(true); // master is always in proactive state.

        	// HB status becomes NR only when the entity is communicable, the heartbeat option is
        	// on and the site is online; otherwise it keeps whatever status it had.
        	if(newMaster.isCommunicable() && ConfigurationParameters.getInstance().is_HbStatus() &&
              	ConfigurationParameters.getInstance().is_online()) {
        		newMaster.set_HbStatus(HeartBeatStatus.NR);
        	}
		} catch(Exception e) {
			Logger.ERROR("problem while setting new master", e);
		}
	}

	/**
	 * Replaces a stored VSE with a new entity built from params, with HttpInterval forced to "1".
	 * An unknown ID returns a not-found message. "Site" VSEs are checked for duplicate localIds,
	 * excluding the VSE itself. The new entity is activated only when online, just before its
	 * ping. Success also calls onUpdateVSE and schedules a job with 0.
	 */
	@Override
	public Message updateRemoteVSE(Hashtable params) {
		Message msg = new Message();
		Message offlineModeMsg = null;
		Message certMsg = null;
		RemoteServerEntity re = null;
		try {
			SiteException pingException = null;
			Logger.SYSTEM("Updating Remote VSE definition");
			try {
				params.put("HttpInterval", "1");
				re = RemoteServerEntity.createInstance(params);
			} catch(MalformedURLException e) {
				return new Message(false, IMessageConstants.c_MSG_RVSE_UPDATE_FAILED_BAD_URL, null);
			} catch(SiteException e) {
				return new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
			}
			try {
				tableWriteLock();
				boolean vseExist = remoteServerRepository.isRemoteServerExists(re.getServerId());
				if(!vseExist) {
					Object[] msgParams = {re.getServerId()};
					return new Message(true, IMessageConstants.c_MSG_RVSE_REMOTE_NOT_FOUND, msgParams);
				}
				//checking that destinations are not duplicated
				if("Site".equals(re.getServerType())) {
					String duplicateID = validateDuplicityOfLocalIds(params, re.getServerId());
			        if(duplicateID != null) {
			        	Object[] errParam = {duplicateID};
			        	msg.setMessage(false, IMessageConstants.c_MSG_RVSE_SOURCE_FOLDER_EXISTS, errParam);
			        	Logger.ERROR("Error updating new VSE:" + msg.getText());
			        	return msg;
			        }
				}
				// The stored object is replaced rather than edited, so its communication is
				// stopped here before the new entity takes its place.
				RemoteServerEntity oldEntity = remoteServerRepository.getRemoteServerById(re.getServerId());
				if(oldEntity != null) {
					oldEntity.deactivateCommunication(SSPHeartBeatMessage.REASON_CODE_UPDATE_REMOTE_ENTITY);
				}
				remoteServerRepository.updateRemoteServerEntity(re);
				certMsg = handleCertificate(params, re);
			} catch(Exception e) {
				Object[] msgParams = {re.getServerId(), e.getMessage()};
				Logger.ERROR("problem updating remote support server", e);
				Message msg1 = new Message(false, IMessageConstants.c_MSG_RVSE_UPDATE_FAILED_2, msgParams);
				if (certMsg != null) 
					msg1.appendMessage(certMsg);
				return msg1;
			} finally {
				tableWriteUnlock();
			}
			
			Object[] msgParams = {re.getServerId()};
			msg.setMessage( true, IMessageConstants.c_MSG_RVSE_UPDATE_SUCCESS, msgParams);
						
			HashMap<String, String> alarmParams = new HashMap<String, String>(4);
			alarmParams.put("$remote_vse", re.getServerId());
			alarmParams.put("$originator_user", String.valueOf(params.get("LoginName")));
			alarmParams.put("$originator_type", "Local");
			CorrelationHandler.getInstance().handleSystemAlarm(2359336, true, alarmParams);

			boolean isOnline = ConfigurationParameters.getInstance().is_online();
			if(isOnline) {
				try {
					re.activate();
					re.checkCommunication();
					Logger.LOG("Update remote VSE " + re.getServerId() + " succeeded");
				} catch(SiteException se) {
					pingException = se;
					Logger.LOG("Update remote VSE " + re.getServerId()
									+ " succeeded but failed pinging to the remote server.");
					msg.appendMessage(true, pingException.get_errorMsgID(), pingException
										.get_msgParams());
				}
			} else {
				offlineModeMsg = new Message(true, IMessageConstants.c_MSG_SC_PING_OFF_IN_OFFLINE_MODE, null);
			}
			if (offlineModeMsg != null || certMsg != null) {
				Message noteMsg = new Message(true, IMessageConstants.c_MSG_NOTE_MESSAGE, null);
				msg.appendMessage(noteMsg);
				if (certMsg != null) 
					msg.appendMessage(certMsg);
				if (offlineModeMsg != null) 
					msg.appendMessage(offlineModeMsg);
			}

			TransferFileManager.getInstance().onUpdateVSE(re.getSourceNames());
			TransferFileManager.getInstance().createJobToBeSendNextTime(0);

		} catch (Exception e) {
			Logger.ERROR("Failure while updating remote VSE. " + msg.getText(), e);
			return msg;
		}
		return msg;
	}
	
	/**
	 * Pings only active service centers whose transport is selected. Direct entities are pinged
	 * when bHttp is set; CommServer entities are pinged when non-SSL with bHttp or SSL with
	 * bHttps. Returns null when both flags are false or nothing failed; otherwise it returns the
	 * failed vendors joined with ";", for example "Lab (ID: A1);ID: B2". Every ping runs under the
	 * read lock, so writers wait for all of them.
	 */
	@Override
	public StringBuffer pingVendors(boolean bHttp, boolean bHttps) {
		if(!bHttp && !bHttps) {return null;}
		int iFailedCounter = 0;
		
		StringBuffer sb = null;
		CommunicationManager stub = null;
		CommunicationManagerCommServer comStub = null;
		try {
			tableReadLock();
			List<RemoteServerEntity> rmtList = getActiveServiceCenters();
			for (RemoteServerEntity remoteServerEntity : rmtList) {
				stub = remoteServerEntity.getCommunicationManager();
				if((stub instanceof CommunicationManagerDirect) && bHttp) {
					try {
						remoteServerEntity.checkCommunication();
					} catch(SiteException se) {
						// The first failure creates the buffer, so the ";" separator only goes
						// between entries.
						if(iFailedCounter == 0) {
							sb = new StringBuffer();
							sb.append(getVendorStringForMessage(remoteServerEntity.getFriendlyName(), remoteServerEntity.getServerId()));
						}
						else {
							sb.append(";" + getVendorStringForMessage(remoteServerEntity.getFriendlyName(), remoteServerEntity.getServerId()));
						}
						iFailedCounter++;
					}
				}
				else if(stub instanceof CommunicationManagerCommServer) {
					comStub = (CommunicationManagerCommServer)stub;
					if((!comStub.isSslConnection() && bHttp) 
					   ||(comStub.isSslConnection() && bHttps)) {
						try {
							remoteServerEntity.checkCommunication();
						} catch(SiteException se) {
							if(iFailedCounter == 0) {
								sb = new StringBuffer();
								sb.append(getVendorStringForMessage(remoteServerEntity.getFriendlyName(), remoteServerEntity.getServerId()));
							}
							else {
								sb.append(";" + getVendorStringForMessage(remoteServerEntity.getFriendlyName(), remoteServerEntity.getServerId()));
							}
							iFailedCounter++;
						}
					}
				}
			}
		} finally {
			tableReadUnlock();
		}
		
		return sb;
	}
	
	/**
	 * Examples: (null, "A1") gives "ID: A1"; ("A1", "A1") gives "A1"; ("Lab", "A1") gives "Lab
	 * (ID: A1)".
	 */
	private String getVendorStringForMessage(String sVendorName, String sVendorID) {
		if(sVendorName == null) {return ("ID: " + sVendorID);}
		if(sVendorName.equals(sVendorID)) {return sVendorName;}
		return (sVendorName + " (ID: " + sVendorID + ")");
	}
	
	/**
	 * Each outcome after the lookup is reported as a message with the success flag set: check
	 * passed, check failed, no remote access defined, or not a CommServer. Only an unknown ID
	 * gives a failure. The lookup runs without the table lock.
	 */
	@Override
	public Message checkRemoteAccess(Hashtable params) {
	    Message msg = new Message();
	    String id = (String) params.get("ID");
	    RemoteServerEntity re;
	    try {
	        re = getRemoteServerWithoutLock(id);
	    } catch(UnknownHostException e) {
	        Logger.ERROR("Failed to get the remote server.", e);
	        return new Message(false, IMessageConstants.c_MSG_RMT_FAILED_TO_GET_REMOTE_SERVER, null);
	    }
	    if(re.getCommunicationManager() instanceof CommunicationManagerCommServer) {
	        CommunicationManagerCommServer stub = (CommunicationManagerCommServer)re.getCommunicationManager();
	        if(stub.isHasRemoteAccess()) {
	            boolean success = re.checkRemoteAccess();
	            
	            if(success) {
	            	msg.setMessage(true, IMessageConstants.c_MSG_RMT_PING_RA_SUCCESS, null);
	            } else {
	            	msg.setMessage(true, IMessageConstants.c_MSG_RMT_PING_RA_FAILED, null);
	            }
	        } else {
	        	msg.setMessage(true, IMessageConstants.c_MSG_RMT_PING_RA_NOT_DEFINED, null);
	        }
	    } else {
	    	msg.setMessage(true, IMessageConstants.c_MSG_RMT_PING_RA_NOT_COMM_SRV, null);
	    }
	    
	    return msg;
	}
	
	/**
	 * Errors are only logged, so a failed device-list send never fails the add, update or master
	 * change that triggered it.
	 */
	private void sendDeviceList(String serviceCenterId) {
		try {
			DeviceFacade devices = DeviceFacadeFactory.getDeviceFacade();
			devices.sendDeviceList(serviceCenterId);
		} catch (SiteException se) {
			Logger.ERROR("Failed to create 'Devices' object", se);
		} catch (Exception e) {
			Logger.ERROR("General failure while trying to send device list for service center " + serviceCenterId, e);
		}
	}

	/**
	 * Returns null when no entity is master.
	 */
	@Override
	public RemoteServerEntity getMasterServieCenter() {
		try {
			tableReadLock();
			return remoteServerRepository.getMasterServiceCenter();
		} finally {
			tableReadUnlock();
		}
	}

	/**
	 * Only the read lock is taken, since activation changes the entities and not the table. Each
	 * entity is activated, and the master also has its heartbeat events started.
	 */
	@Override
	public void activate() {
		tableReadLock();
		try {
			for (RemoteServerEntity remoteServerEntity : remoteServerRepository.getAllRemoteEntities()) {
				remoteServerEntity.activate();
				if(remoteServerEntity.isMaster()) {
					remoteServerEntity.activateHeartBeatEvents();
				}
			}
		} finally {
			tableReadUnlock();
		}
	}

	/**
	 * Package-private. Because the read lock is reentrant, guard() can call this while already
	 * holding it.
	 */
	List<RemoteServerEntity> getAllRemoteEntities() {
		tableReadLock();
		try {
			return remoteServerRepository.getAllRemoteEntities();
		} finally {
			tableReadUnlock();
		}
	}

	/**
	 * Runs under the write lock; with no master, nothing changes.
	 */
	@Override
	public void changeHBStatus(boolean heartbeatOn) {
		try {
			tableWriteLock();
			RemoteServerEntity master = remoteServerRepository.getMasterServiceCenter();
			if(master != null) {
				master.changeHBStatus(heartbeatOn);
			}
		} catch (Exception e) {
			Logger.ERROR("error while setting HB status", e);
		} finally {
			tableWriteUnlock();
		}
	}

	/**
	 * Parses the file into a communication acknowledgement. Only heartbeat acks (type compared
	 * ignoring case) are forwarded; other types are ignored, and parse failures are logged. The
	 * read lock is held while getMasterServieCenter takes it again.
	 */
	@Override
	public void recivedComAcknowledge(TempFile sspObject, String serverId) {
		try {
			tableReadLock();
			SSPObjectWrapper obj = new SSPObjectWrapper(sspObject);
			SSPCommAck sspCommAck = new SSPCommAck(obj.get_bodyXML().toString());
			if(sspCommAck.get_origMessageType().equalsIgnoreCase(SSPHeartBeatMessage.c_HEART_BEAT)) {
			    handleHeartbeatCommAck(sspCommAck, serverId);
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to parse the Communication Acknowledgement file ", e);
		} finally {
			tableReadUnlock();
		}
	}

    /**
     * Acks from any server other than the current master are dropped, as are all acks when no
     * master is set.
     */
    private void handleHeartbeatCommAck(SSPCommAck sspCommAck, String serverId) {
    	RemoteServerEntity master = null;
        try {
            master = getMasterServieCenter();
            if(master == null) {
            	return;
            }
            if(!master.getServerId().equals(serverId)) {
            	return;
            }
            master.handleHeartBeatCommAck(sspCommAck);
        } catch (Exception e) {
           Logger.ERROR("error while handling HB Ack", e);
        }
    }
    
    /**
     * Calls setUrgency on the master; does nothing without one.
     */
    @Override
    public void updateMasterPollingInterval() {
		RemoteServerEntity entity = getMasterServieCenter();
		if(entity != null) {
			entity.setUrgency();
		}
	}
	
    /**
     * The entity list is fetched before the write lock is taken. Each entity's communication is
     * then deactivated with the given reason.
     */
    @Override
    public void shutdown(char reason) {
        List<RemoteServerEntity> servers = remoteServerRepository.getAllRemoteEntities();
        tableWriteLock();
        try {
            for (RemoteServerEntity remoteServerEntity : servers) {
                remoteServerEntity.deactivateCommunication(reason);
            }
            Logger.LOG("the Remote Server mechanism is stopped");
        } finally {
            tableWriteUnlock();
        }
    }

	@Override
	public long sendMessage(String destinationId, SendablePackage sendablePackage)
		throws UnknownHostException, SendFailedException, TimeOutException {
		// An unknown destination throws UnknownHostException from the lookup before anything is
		// sent.
		RemoteServerEntity remoteServerEntity = getRemoteServerEntity(destinationId);
		return sendMessage(remoteServerEntity, sendablePackage);
	}

	/**
	 * When offline nothing is sent, but the package's message ID is still returned, so the return
	 * value does not show whether the package went out.
	 */
	private long sendMessage(RemoteServerEntity remoteServerEntity, SendablePackage sendablePackage)  {
		if(ConfigurationParameters.getInstance().is_online()) {
			remoteServerEntity.sendMessage(sendablePackage);
		}
		return sendablePackage.getMessageId();
	}

	@Override
	public long sendMessageToMaster(SendablePackage sendablePackage) {
		// The master is looked up through the factory's facade. Without a master,
		// IllegalStateException is thrown instead of returning an ID.
		RemoteServerEntity master = RemoteServerFacadeFactory.getRemoteServers().getMasterServieCenter();
		if (master == null) {
			throw new IllegalStateException("Master is not configured and therefore messages cannot be send.");
		}
		return sendMessage(master, sendablePackage);
	}

	@Override
	public void retrieveToolkit() {
		// Without a master, nothing is retrieved.
		RemoteServerEntity master = getMasterServieCenter();
		if(master!=null) {
			master.retrieveToolkit();
		}
	}

  /**
   * Each lock call must be matched by exactly one unlock on every exit path.
   * ReentrantReadWriteLock throws IllegalMonitorStateException when a thread unlocks a lock it
   * does not hold.
   */
  private void tableWriteLock() {
          tableLock.writeLock().lock();
  }

  private void tableWriteUnlock() {
          tableLock.writeLock().unlock();
  }

	private void tableReadLock() {
          tableLock.readLock().lock();
  }

  private void tableReadUnlock() {
          tableLock.readLock().unlock();
	}

	/**
	 * Replaces a stored service center with a new entity built from params. Under the write lock
	 * it carries over or resets heartbeat state, decides whether the tunnel must end, stops the
	 * old entity, swaps certificates, and applies master changes before storing. Then it raises
	 * the alarm and, when online and communicable, pings, checks remote access and sends the
	 * device list. An unknown ID returns "407".
	 */
	@Override
	public Message updateRemoteServer(Hashtable params) {

	    Message msg = new Message();
	    Message offlineModeMsg = null;
	    Message certMsg = null;
	    RemoteServerEntity re = null;
	    RemoteServerEntity previous = null;

		Logger.SYSTEM("Updating Service Center definition");
		try {
			re = RemoteServerEntity.createInstance(params);
		} catch(MalformedURLException e) {
			return new Message(false, IMessageConstants.c_MSG_RMT_UPDATE_FAILED_BAD_URL, null);
		} catch(SiteException e) {
			return new Message(e.is_success(), e.get_errorMsgID(), e.get_msgParams());
		}
		try {
			tableWriteLock();
			// The outer try has no finally, so this early exit and the one after the first catch
			// release the write lock themselves.
			try {
				previous = getRemoteServerWithoutLock(re.getServerId());
			} catch(UnknownHostException e) {
				tableWriteUnlock();
				return new Message(false, "407", null);
			}

			//checking if the communication method was changed:
			//considering only console changes
			boolean commChanged = !re.getCommunicationManager().equals(previous.getCommunicationManager());

			try {
				if(!commChanged) {
					re.set_HbStatus(previous.get_HbStatus());
					if(previous.getCommunicationManager() instanceof CommunicationManagerCommServer) {
						CommunicationManagerCommServer newCommunicationManager =
							(CommunicationManagerCommServer) re.getCommunicationManager();
							CommunicationManagerCommServer oldCommunicationManager =
								(CommunicationManagerCommServer) previous.getCommunicationManager();
							if(newCommunicationManager.isHasRemoteAccess() && oldCommunicationManager.isHasRemoteAccess()) {
							newCommunicationManager.setReverseRemoteAccessDefinition(
								oldCommunicationManager.getReverseRemoteAccessDefinition());
							}
					}
				} else {
					if(re.isHBon() && re.isCommunicable()) {
						re.set_HbStatus(HeartBeatStatus.NR);
					}
				}
				//check if there is a need to stop remote access for the current master
				if(previous.isMaster() && previous.getCommunicationManager() instanceof CommunicationManagerCommServer &&
				   ((CommunicationManagerCommServer)previous.getCommunicationManager()).isHasRemoteAccess()) {
				    if(!(re.getCommunicationManager() instanceof CommunicationManagerCommServer)) {
						TunnelingClient.getInstance().terminate();
					} else {
						if(!((CommunicationManagerCommServer)re.getCommunicationManager()).isHasRemoteAccess() 
							|| !re.getCommunicationManager().getRemoteAccessURL().equals(previous.getCommunicationManager().getRemoteAccessURL())
							|| re.getCommunicationManager().getRemoteAccessPort() != previous.getCommunicationManager().getRemoteAccessPort()) {
							TunnelingClient.getInstance().terminate();
						}
					}
				}
			} catch(Exception e) {
				Logger.ERROR("Failure while creating the new remoteEntity or while checking communication ", e);
				Object[] msgParams = {re.getServerId(), e.getMessage()};
				tableWriteUnlock();
				return new Message(false, IMessageConstants.c_MSG_RMT_UPDATE_FAILED_2, msgParams);
			}

			boolean newMasterWasSet;
			try {
				// The old entity is stopped with the change-to-manual reason when the new one is
				// not communicable, and with the update reason otherwise.
				char reason = SSPHeartBeatMessage.REASON_CODE_UPDATE_REMOTE_ENTITY;
				if(!re.isCommunicable()) {reason = SSPHeartBeatMessage.REASON_CODE_CHANGE_TO_MANUAL;}
				previous.deactivateCommunication(reason);
				// A certificate is deleted when the entity leaves CommServer, and only then is any
				// newly supplied certificate handled.
				removeCerIfSecuredConnChanged(previous, re);

				certMsg = handleCertificate(params, re);

				// newMasterWasSet is true only when re is master and was not master before.
				// Example: A is master and B is updated to master, so setNewMaster demotes A. If A
				// is updated and stays master, the flag is false and only the new entity's
				// heartbeat events are started.
				String oldMasterId = (remoteServerRepository.getMasterServiceCenter() == null ? null : remoteServerRepository.getMasterServiceCenter().getServerId());
				newMasterWasSet = re.isMaster() && !re.getServerId().equals(oldMasterId);
				re.activate();
				if(newMasterWasSet) {
					setNewMaster(re);
				}
				else if(re.isMaster()) {
					re.activateHeartBeatEvents();
				}
				remoteServerRepository.updateRemoteServerEntity(re);
			} catch(Exception e) {
				Object[] msgParams = {re.getServerId(), e.getMessage()};
				Logger.ERROR("problem updating remote support server", e);
				Message msg1 = new Message(false, IMessageConstants.c_MSG_RMT_UPDATE_FAILED_2, msgParams);
				if (certMsg != null) 
					msg1.appendMessage(certMsg);
				return msg1;
			} finally {
				// This finally releases the lock on success and failure alike; the alarm and pings
				// below run unlocked.
				tableWriteUnlock();
			}

			Object[] msgParams = {re.getServerId()};
			if (newMasterWasSet)
				msg.setMessage(true, IMessageConstants.c_MSG_RMT_UPDATE_SET_MASTER_SUCCESS, msgParams);
			else
				msg.setMessage( true, IMessageConstants.c_MSG_RMT_UPDATE_SUCCESS, msgParams);
			
			
			HashMap<String, String> alarmParams = new HashMap<String, String>(4);
			alarmParams.put("$service_center", re.getFriendlyName());
			alarmParams.put("$originator_user", String.valueOf(params.get("LoginName")));
			alarmParams.put("$originator_type", "Local");
			
			CorrelationHandler.getInstance().handleSystemAlarm(
					2359297, true, alarmParams);
			
			// A failed ping is appended through the exception's own message. A failed
			// remote-access check is appended with the success flag cleared, and entities that are
			// not communicable are not contacted at all.
			boolean isOnline = ConfigurationParameters.getInstance().is_online();
			if(isOnline) {
				if(re.isCommunicable()) {
					try {
						re.checkCommunication();
						Logger.LOG("Ping remote server " + re.getServerId()
								+ " succeeded");
					} catch (SiteException se) {
						Logger.LOG("Ping remote server " + re.getServerId()
								+ " failed");
						msg.appendMessage(se.getSiteMessage());
					}

					//checking the remote access
					if(re.getCommunicationManager() instanceof CommunicationManagerCommServer) {
						CommunicationManagerCommServer stub = (CommunicationManagerCommServer)
							re.getCommunicationManager();
						if(stub.isHasRemoteAccess()) {
							boolean success = re.checkRemoteAccess();
							if(!success) {
								Message checkMsg = new Message(false, IMessageConstants.c_MSG_RMT_PING_RA_FAILED, (Object[]) null);
								msg.appendMessage(checkMsg);
							}
						}
					}
					
					//sending device list
					if (re.isMaster() || re.isProActiveState()) {
						sendDeviceList(re.getServerId());
					}
				}
				} else {
				    offlineModeMsg = new Message(true, IMessageConstants.c_MSG_SC_PING_OFF_IN_OFFLINE_MODE, null);
				}
			if (offlineModeMsg != null || certMsg != null) {
				Message noteMsg = new Message(true, IMessageConstants.c_MSG_NOTE_MESSAGE, null);
				msg.appendMessage(noteMsg);
				if (certMsg != null) msg.appendMessage(certMsg);
				if (offlineModeMsg != null) msg.appendMessage(offlineModeMsg);
			}
			Logger.LOG("Remote server updated " + re);
		} catch(Exception e) {
		    Logger.ERROR("Failure while updating Service Center. " + msg.getText(), e);
		    return msg;
		}
		return msg;
	}

	/**
	 * Remove the connection certificate if it was removed from remote server in server definition
	 * @param previousRE
	 * @param updatedRE
	 */
	private void removeCerIfSecuredConnChanged(RemoteServerEntity previousRE, RemoteServerEntity updatedRE) {
		// Nulls are passed as user details, so the resulting alarm carries no originator fields.
		if ((previousRE.getCommunicationManager() instanceof CommunicationManagerCommServer) &&
			!((updatedRE.getCommunicationManager() instanceof CommunicationManagerCommServer))) {
			// Secured connection was removed
			deleteCertificate(updatedRE.getServerId(), null, null);
		}
	}

	/**
	 * Adds communication events to the remote entity if its heartbeat is on
	 * and it is communicable.
	 * @param remoteEntityId the id of the remote entity
	 * @param events the events to add
	 */
	void addCommunicationEventsToRemoteEntity(String remoteEntityId, List<CommEventAbstract> events) {
		// Events are added only when the entity has heartbeat on and is communicable; otherwise
		// they are dropped without notice. An unknown ID is only logged.
		try {
			tableReadLock();
			RemoteServerEntity remoteEntity = getRemoteServerWithoutLock(remoteEntityId);
			if (remoteEntity.isHBon() && remoteEntity.isCommunicable()) {
				remoteEntity.getCommunicationManager().addCommunicationEvents(events);
			}
		} catch (UnknownHostException e) {
			Logger.ERROR("Failed to add communication events to Remote entity, id: " + remoteEntityId, e);
		} finally {
			tableReadUnlock();
		}
		
	}

	@Override
	public void guard() {
		// Does nothing while offline. When online, each entity's communication is revived under
		// the read lock, which getAllRemoteEntities takes again.
		try {
			tableReadLock();
			if (ConfigurationParameters.getInstance().is_online()) {
				List<RemoteServerEntity> remoteServerEntities = getAllRemoteEntities();
				for (RemoteServerEntity remoteServerEntity : remoteServerEntities) {
					remoteServerEntity.reviveCommunication();
				}
			}
		} finally {
			tableReadUnlock();
		}
	}

	@Override
	public String info() {
		// Fixed description text, returned the same on every call.
		return "Test  communication job idling of Remote Server Entities.";
	}
}
