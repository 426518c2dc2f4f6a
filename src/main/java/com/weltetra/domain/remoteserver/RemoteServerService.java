/*
 * Static helpers for remote-server messaging: they build outgoing message files, name them and
 * parse those names back, pick send priorities, and map remote entities to their mailbox folders.
 * createRealMessageForRemoteServerEntity picks a path by server type. Each path builds an
 * SSPMessage through createSSPMessage, writes it to a temp file and moves that file into the
 * entity's outgoing folder. The file name comes from generateMessageName, which the two resolve
 * methods split apart again. An atomic HB message ID counter and a heartbeat send time are kept as
 * shared static state.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.remoting.GetToolkitRequestEntity;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.RequestEntity;
import com.weltetra.common.remoting.SendRequestEntity;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.ZipUtil;
import com.weltetra.common.util.IDGenerator;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.task.TransferFileManager;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

class RemoteServerService {
	/**
	 * Seeded once at class load from a generated numeric ID; AtomicLong lets concurrent senders
	 * take distinct IDs without a lock.
	 */
	private static AtomicLong currentHBID = new AtomicLong(IDGenerator.getInstance().generateNumericID());
	private static Date originalHeartbeatSendTime;

	private static final long BIG_MESSAGE_SIZE_MIN_VALUE = 1024 * 1024; // is used to define the message priority in sending thread pool: if message size less than message size , its priority is "high", else it is "medium"

	/**
	 * Both roots are built once at class load from the site path, each ending with a separator so
	 * an entity ID can be appended directly.
	 */
	private static final String outgoingMessagesPath = SiteManager.getSitePath() + "MessageCenter"+File.separatorChar+"Outgoing" + File.separatorChar; //absolute path to main folder
	private static final String incomingMessagesPath = SiteManager.getSitePath() + "MessageCenter"+File.separatorChar+"Incoming" + File.separatorChar; //absolute path to main folder

	/**
	 * Takes the first '_' token and cuts it at the first occurrence of the local site ID: with
	 * site ID "S7", "HBS7_42" gives token "HBS7" and type string "HB". If the token lacks the site
	 * ID, indexOf returns -1, substring throws, and null is returned.
	 */
	static MessageType resolveMessageTypeFromMessageName(String name){ // get message type <type><siteId>_<messageId>_... -> <type>

		String typStr = null;
		try
		{
			String typeHolderPart = new StringTokenizer(name, "_").nextToken();
			String localID = ConfigurationParameters.getInstance().getSiteID();
			typStr = typeHolderPart.substring(0, typeHolderPart.indexOf(localID));
		}
		catch (StringIndexOutOfBoundsException e)
		{
			Logger.ERROR("Failed to resolve message type of file: " + name, e);
			return null;
		}
		return MessageType.getInstance(typStr);
	}

	/**
	 * Returns the second '_' token as a long, e.g. "HBS7_42_x" gives 42; a single-token or
	 * non-numeric name is logged and yields null.
	 */
	static Long resolveMessageIdFromMessageName(String name){ // get message ID <type><siteId>_<messageId>_... -> <messageId>

		try
		{
			StringTokenizer st = new StringTokenizer(name, "_");
			st.nextToken(); //get message type
			return Long.parseLong(st.nextToken()); //get message ID
		}
		catch (StringIndexOutOfBoundsException | NumberFormatException | NoSuchElementException e)
		{
			Logger.ERROR("Failed to resolve message ID of file: " + name, e);
			return null;
		}
	}

	static MessagePriority decideMessagePriority(MessageType messageType, long messageSize)
	{
		MessagePriority priority;
		switch (messageType)
		{
			case COMM_ACK:
			case HB:
			case TASK_STATUS:
				priority = MessagePriority.MESSAGE_HIGH_PRIORITY;
				break;
			case REGISTRATION:
			case SYSTEM_ALARM_LIST:
			case KNOWLEDGE_ALARM_LIST:
				priority = MessagePriority.MESSAGE_MEDIUM_PRIORITY;
				break;
			case TASK_REPORT:
				// Strict less-than: a 500000-byte report is high, and a report of exactly 1048576
				// bytes is medium.
				priority = messageSize < BIG_MESSAGE_SIZE_MIN_VALUE ? MessagePriority.MESSAGE_HIGH_PRIORITY : MessagePriority.MESSAGE_MEDIUM_PRIORITY;
				break;
			default:
				priority = MessagePriority.MESSAGE_LOW_PRIORITY;
				break;
		}
		return priority;
	}

	// inorder to make sure you have added the method to find the priority of yours (if it is not low priority)
	static MessagePriority decideRequestPriority(RequestEntity requestEntity)
	{
		MessagePriority priority;
		// Only SEND_MESSAGE and GET_TOOLKIT look inside the request, and each casts to its
		// concrete entity class, so the request's class must match its declared type.
		switch (requestEntity.getRequestEntityType())
		{
			case CHECK_COMMUNICATION:
			case GET_TOOLKIT_INDEX:
				priority = MessagePriority.MESSAGE_HIGH_PRIORITY;
				break;
			case SEND_MESSAGE:
				SendRequestEntity sendRequestEntity = (SendRequestEntity)requestEntity;
				priority = decideMessagePriority(sendRequestEntity.getMessageType(), sendRequestEntity.getMessageSize());
				break;
			case GET_TOOLKIT:
				long toolSize = ((GetToolkitRequestEntity) requestEntity).getToolSize();
				// Same 1048576 threshold as task reports, applied to the tool size instead of the
				// message size.
				priority = toolSize < BIG_MESSAGE_SIZE_MIN_VALUE ? MessagePriority.MESSAGE_HIGH_PRIORITY : MessagePriority.MESSAGE_MEDIUM_PRIORITY;
				break;
			default:
				priority = MessagePriority.MESSAGE_LOW_PRIORITY;
				break;
		}
		return priority;
	}

	static void deleteMessageBoxes(String serverId) {
		HandleFiles.deleteDir(getOutgoingMessagesPathOfRemoteEntity(serverId));
		HandleFiles.deleteDir(getIncomingMessagesPathOfRemoteEntity(serverId));
	}

	/**
	 * Only HB is non-persistent; every other type returns true.
	 */
	static boolean isMessagePersistent(MessageType messageType){
		boolean res;
		switch(messageType)
		{
			case HB:
				res = false;
				break;
			default:
				res = true;
				break;
		}
		return res;
	}

	/**
	 * RequestRepository keeps at most one queued send request per singleton type by replacing the
	 * older one in place.
	 */
	static boolean isMessageSingleton(MessageType messageType){
		boolean res;
		switch(messageType) //TODO implement in case of having new singeltons
		{
			case HB:
			case REGISTRATION: // TODO do we need this? on vse in space/site it's singleton.
			case DEVICE_LIST:
				res = true;
				break;
			default:
				res = false;
				break;
		}
		return res;
	}

	static File createRealMessageForRemoteServerEntity(SendablePackage sendablePackage, RemoteServerEntity remoteServerEntity) {
		File message;
		// The literal "Site" selects the VSE path, which sends one transfer file as an index zip;
		// any other server type takes the SC path, which writes the package's additional files as
		// they are.
		if (remoteServerEntity.getServerType().equals("Site")) {
			message = createRealMessageFileForVSE(sendablePackage, remoteServerEntity);
		} else {
			 message = createRealMessageFileForSC(sendablePackage, remoteServerEntity);
		}

		return message;
	}

	static TempFile createMessageTempFile(SendablePackage sendablePackage, RemoteServerEntity remoteServerEntity) {
		SSPMessage message = createSSPMessage(sendablePackage, remoteServerEntity);
		return message.createMessage(sendablePackage.getAdditionalFiles());
	}

	private static SSPMessage createSSPMessage(SendablePackage sendablePackage, RemoteServerEntity remoteServerEntity) {
		 ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		// Create a message file
		SSPMessageWrapper messageWrapper = new SSPMessageWrapper();
		messageWrapper.set_messageID(String.valueOf(sendablePackage.getMessageId()));
		messageWrapper.set_creationTime( Calendar.getInstance());

		 if ("Site".equals(remoteServerEntity.getServerType())) {
			 // For Site targets the destination IDs come from the parent folder name of the first
			 // additional file in map iteration order, so at least one additional file is required
			 // or next() throws NoSuchElementException.
			 File fileTosend = sendablePackage.getAdditionalFiles().get(sendablePackage.getAdditionalFiles().keySet().iterator().next());
			String destinationIDs = remoteServerEntity.getDestinationIds(fileTosend.getParentFile().getName());
			messageWrapper.set_destinationId(destinationIDs);
		} else {
			messageWrapper.set_destinationId(remoteServerEntity.getServerId());
		}

		messageWrapper.set_destinationType(remoteServerEntity.getServerType());
		messageWrapper.set_sourceId(configurationParameters.getSiteID());
		messageWrapper.set_sourceName(configurationParameters.getFriendlyName());
		// The sender is always stamped as a Site with this site's ID, name and build number,
		// whatever the target type.
		messageWrapper.set_sourceType("Site");
		messageWrapper.set_tryNo(sendablePackage.getTryNo());
		messageWrapper.set_version(configurationParameters.get_buildNo());
		messageWrapper.set_fileVersion("1.0");
		messageWrapper.setSSPObjects(sendablePackage.getSspObjects());
		return new SSPMessage(messageWrapper);
	}

	private static String generateMessageName(SendablePackage sendablePackage) {
		String ID = ConfigurationParameters.getInstance().getSiteID();
		// Produces <type><siteId>_<messageId>, e.g. "HB" + "S7" + "_" + 42 = "HBS7_42", the format
		// both resolve methods parse.
		return sendablePackage.getMessageType().getType() + ID + "_" + String.valueOf(sendablePackage.getMessageId());
	}

	private static File createRealMessageFileForSC(SendablePackage sendablePackage, RemoteServerEntity remoteServerEntity){
		TempFile messageFile = createMessageTempFile(sendablePackage, remoteServerEntity);
		return generateRealMessageFile(sendablePackage,remoteServerEntity, messageFile);

	}

	private static File generateRealMessageFile(SendablePackage sendablePackage,RemoteServerEntity remoteServerEntity, TempFile messageFile){
		String messageRealName = generateMessageName(sendablePackage);
		String realMessagePath = getOutgoingMessagesPathOfRemoteEntity(remoteServerEntity.getServerId());
		// The temp file is moved, not copied, into outgoing/<serverId>/, and the returned File
		// points at the new location.
		HandleFiles.moveFile(messageFile.getAbsolutePath(),realMessagePath+messageRealName);
		return new File(realMessagePath + messageRealName);
	}

	private static File createRealMessageFileForVSE(SendablePackage sendablePackage, RemoteServerEntity remoteServerEntity)
	{
		// Reads the first SSP object as the task, so the package must hold at least one.
		SSPObjectWrapper task = sendablePackage.getSspObjects().get(0);
		Map<String, File> addMap = sendablePackage.getAdditionalFiles();
		File file = null;
		Iterator keyIterator = addMap.keySet().iterator();
		if (keyIterator.hasNext())
		{
			String additionalFileName = (String) keyIterator.next();
			file = addMap.get(additionalFileName);
		}
		// Only the first additional file in iteration order is sent; an empty map leaves file null
		// and is rejected.
		if (file == null)
		{
			throw new IllegalArgumentException("Transfer file cannot send null.");
		}
		SSPObjectWrapper fileWrapper = createExtFileWrapper(file.getName(), "UserFile");
		// These objects are added to the caller's package before createSSPMessage reads its object
		// list, so the message carries the task and a UserFile entry naming the file.
		sendablePackage.addSspObject(task);
		sendablePackage.addSspObject(fileWrapper);

		SSPMessage message = createSSPMessage(sendablePackage, remoteServerEntity);

		TempFile zipIndex = null;
		Map<String,File> files = new HashMap<>(1);
		files.put(file.getName(),file);

		ZipUtil zipper = new ZipUtil();

		// The transfer file is replaced by the index zip, stored under the original file name so
		// the message still refers to that name.
		TempFile t = zipper.getIndexZip(files);

		Map<String,File> zfiles = new HashMap<>(1);
		zfiles.put(file.getName(),t);
		zipIndex = message.createMessage( zfiles);
		// A null result from createMessage means no message file was produced, so the send fails
		// here instead of moving nothing.
		if(zipIndex == null){
			throw new RuntimeException("Failed to read file:"+file.getAbsolutePath());
		}
		return generateRealMessageFile(sendablePackage,remoteServerEntity,zipIndex);
    }
	/**
	 * Builds a minimal wrapper whose body is just the file name, with creation and update dates
	 * both set to now.
	 */
	private static SSPObjectWrapper createExtFileWrapper(String fileName, String type) {
		SSPObjectWrapper ssp = new SSPObjectWrapper();

		//mandatories
		ssp.set_objectType(type);
		ssp.set_creationDate(Calendar.getInstance());
		ssp.set_lastUpdateDate(Calendar.getInstance());
		SmartString body = new SmartString(fileName);
		ssp.set_bodyXML(body);

		return ssp;
	}

		/**
		 * Atomically advances and returns the new ID; getCurrentHBMsgID reads it without
		 * advancing.
		 */
		static long increaseCurrentHBMsgID() {
		return currentHBID.incrementAndGet();
	}

	static long getCurrentHBMsgID() {
		return currentHBID.get();
	}

	/**
	 * Shared static value, null until setOriginalHeartbeatSendTime is first called.
	 */
	static Date getOriginalHeartbeatSendTime() {
		return originalHeartbeatSendTime;
	}

	static void setOriginalHeartbeatSendTime(Date originalHeartbeatSendTime) {
		RemoteServerService.originalHeartbeatSendTime = originalHeartbeatSendTime;
	}

	/**
	 * Example: entity ID "srv1" gives <sitePath>MessageCenter/Outgoing/srv1/ on a '/' system; the
	 * trailing separator lets generateRealMessageFile append the message name.
	 */
	static String getOutgoingMessagesPathOfRemoteEntity(String remoteEntityId) {
		return getOutgoingMessagesPath() + remoteEntityId + File.separatorChar;
	}

	static String getOutgoingMessagesPath() {

		return outgoingMessagesPath;
	}

	static String getIncomingMessagesPathOfRemoteEntity(String remoteEntityId) {
		return getIncomingMessagesPath() + remoteEntityId + File.separatorChar;
	}

	static String getIncomingMessagesPath() {
		return incomingMessagesPath;
	}

	static void resetOutgoingMessages() {
		// One call covers every entity's outgoing folder, because it starts at the outgoing root.
		HandleFiles.removeExtensionRecursively(getOutgoingMessagesPath(), ".mov");
	}

	static void resetToolkitMessages() {
		// Each entry under the incoming root is treated as one mailbox whose Toolkit subfolder is
		// emptied; a null listing skips the loop.
		File[] mailboxes = HandleFiles.getFileList(getIncomingMessagesPath());
		if (mailboxes != null)
			for (File file : mailboxes)
				HandleFiles.deleteDirContent(file.getAbsolutePath() + File.separator + "Toolkit");
	}

	/**
	 * No recorded source name for the message ID yields null without consulting the entity.
	 */
	static String getRemoteVSEDestinationIDs(RemoteServerEntity remoteServerEntity, long messageId) {
		String sourceName = TransferFileManager.getInstance().getSourceNameByMessageId(messageId);
		if (sourceName == null) {
			return null;
		}
		return remoteServerEntity.getDestinationIds(sourceName);
	}

	static byte[] getCertificateFromHash(Hashtable params) {
		// Expects a File under the key "message" and returns its bytes; any other value type there
		// fails the cast.
		return HandleFiles.readToByteArray( (File) params.get("message"));
	}

}
