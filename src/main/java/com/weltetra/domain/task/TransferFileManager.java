package com.weltetra.domain.task;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.RemotingFacadeFactory;
import com.weltetra.common.remoting.SendMessageEvent;
import com.weltetra.common.remoting.SendMessageListener;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.scheduler.AbstractTriggerDefinition;
import com.weltetra.common.scheduler.JobDefinition;
import com.weltetra.common.scheduler.PeriodicTriggerDefinition;
import com.weltetra.common.scheduler.QuartzSchedulerFacade;
import com.weltetra.common.scheduler.SchedulingException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.Tools;
import com.weltetra.common.validation.ValidationUtils;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.logger.Logger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is the local manager that manages all transferFile tasks
 * 
 */
public class TransferFileManager implements SendMessageListener {

	/**
	 * Work queue for the current run. Index 0 is always the file being sent, and transferFile
	 * removes it only after the send, so a failed file stays at the head. The list has no
	 * synchronization.
	 */
	private List<File> filesCache = new ArrayList<File>();
	private InProgressFilesManager inProgressFilesManager;

	/**
	 * Holder idiom: the instance, and so the directory checks and listener registration, is
	 * created on the first getInstance call.
	 */
	private static class Singleton {
		public static TransferFileManager instance = new TransferFileManager();
	}
	
	public static TransferFileManager getInstance() {
		return Singleton.instance;
	}
	
	/**
	 * Singleton 
	 * Load configuration parameters and subscribe to SendMessageListener
	 */
	private TransferFileManager() {
		// The outgoing and incoming directories are created before anything reads from them. The
		// listener registration lets sendMessagePerformed receive results for "Site" messages.
		verifySourceAndDestinationDirs();
		this.inProgressFilesManager = new InProgressFilesManager();
		RemotingFacadeFactory.getRemotingFacade().addSendMessageListener(this, "Site"); //$NON-NLS-1$
	}

	/**
	 * Activate this manager.
	 * create file transfer job that will be executed as soon as possible.
	 */
	public void activate() {
		if(!SiteManagerFactory.getSiteManager().isFileTransferEnabled()) {
			return;
		}
		
		try {
			// An interval of 0 schedules the first run for now.
			createJobToBeSendNextTime(0);
		} catch (Exception e){
			Logger.ERROR("Failed to create Transfer file Job, Transfer file mechanism is inactive. Error: " + e.getMessage()); //$NON-NLS-1$
		}
	}
	
	/**
	 * manage next file to transfer.
	 * if requested, reload the cache of files from disk first.
	 * files in the cache are transferred one by one; when the cache is empty
	 * or a transfer fails, a new job is scheduled according to configuration.
	 * @param reloadFileFromDisk
	 */
	public void manageNextFile(boolean reloadFileFromDisk) {
		
		if(!SiteManagerFactory.getSiteManager().isFileTransferEnabled()) {
			return;
		}
		
		if (reloadFileFromDisk) {
			loadFilesToCache();
		} 
		
		// The loop ends only when the cache is empty or a transfer throws. Each success removes
		// the head, so the next pass sends the next-newest file.
		while(true) {
			if (filesCache.isEmpty()) {
				//no more file to send, create new job to check maybe later
				createJobToBeSentNextTimeAccordingToConfiguration();
				return;
			} 
			
			File currentFileToTransfer = filesCache.get(0);
			try {
				RemoteServerEntity remoteVSE = findRemoteEntityMatchTheFile(currentFileToTransfer);
				transferFile(currentFileToTransfer, remoteVSE);
			} catch (Exception e) {
				Logger.ERROR("Failed to transfer file: " + currentFileToTransfer.getAbsolutePath(), e); //$NON-NLS-1$
				createJobToBeSentNextTimeAccordingToConfiguration();
				return;
			} 
		}
	}

	@Override
	public void sendMessagePerformed(SendMessageEvent sendMessageEvent) {
		// On failure the entry is only read, not removed, so a later success event for the same
		// message id can still find and clear it.
		if(!sendMessageEvent.isSendSuccessful()){
			long messageId = sendMessageEvent.getMessageId();
			TransferFileEntity fileEntity = inProgressFilesManager.getInProgressFile(messageId);
			if(fileEntity != null) { // expected behavior!
				File file = new File(fileEntity.getFileAbsolutePath());
				Logger.LOG("Communication problem occured while transferring file." + file.getName() + sendMessageEvent); //$NON-NLS-1$
				HashMap<String, String> alarmParam = new HashMap<String, String>();
				alarmParam.put("$file_name", file.getName()); //$NON-NLS-1$
				alarmParam.put("$remote_site_id", sendMessageEvent.getDestinationId()); //$NON-NLS-1$
				CorrelationHandler.getInstance().handleSystemAlarm(2228306, true, alarmParam);
			} else { // abnormal behavior or manual files admin .... 
				Logger.ERROR("Can't create 'Transmission Failure' Alarm. Reference to the original file was not found" + sendMessageEvent); //$NON-NLS-1$
			}
		} else { //transmission succeeded
			long messageId = sendMessageEvent.getMessageId();
			// Removal also rewrites the persisted in-progress file.
			TransferFileEntity fileEntity = inProgressFilesManager.removeInProgressFile(messageId);
			if(fileEntity != null) { // expected behavior!
				File file = new File(fileEntity.getFileAbsolutePath());
				Logger.LOG("File: " + file.getName() + " was successfully transferred." + sendMessageEvent); //$NON-NLS-1$ //$NON-NLS-2$
				HashMap<String, String> alarmParam = new HashMap<String, String>();
				alarmParam.put("$file_name", file.getName()); //$NON-NLS-1$
				alarmParam.put("$remote_site_id", sendMessageEvent.getDestinationId()); //$NON-NLS-1$
				CorrelationHandler.getInstance().handleSystemAlarm(2228305, true, alarmParam);
				
			} else { // abnormal behavior or manual files admin .... 
				Logger.ERROR("Can't create 'Transmission Succeeded' Alarm. Reference to the original file was not found" + sendMessageEvent); //$NON-NLS-1$
			}		
		} // end else
	}

	
	/**
	 * add file to source folder located in the transfer file outgoing folder. 
	 * The file will be sent on schedule.
	 * 
	 * @param params the map with several parameters: <br>
	 * 		The params keys are: 
	 * 		<ul>
	 * 			<li> LoginName: the user name that request to transfer the file
	 * 			<li> FileUploadSizeInKb: (Long) the size of uploaded file
	 * 			<li> FileUploadSizeError: (String) this field exists only if the upload failed, e.g. the file size is greater than allowed max size.
	 * 			<li> UploadFileName: (String) the name of uploading file
	 * 			<li> SourceFolder: (String) the destination folder in outgoing folder for the file to send
	 * 			<li> message: (TempFile) the uploaded file
	 * 		</ul>
	 * @return {@link Message} true if upload succeeded and false otherwise
	 */
	@SuppressWarnings("unchecked")
	public Message addFileToSourceFolder(Hashtable params) {

		// check if file size exceeds max allowed size	
		String uploadErrorCode = (String)params.get("FileUploadSizeError"); //$NON-NLS-1$
		String sourceFolder = (String)params.get("SourceFolder"); //$NON-NLS-1$
		String fileName = (String)params.get("UploadFileName"); //$NON-NLS-1$
		
		// The Long is widened to double so the division below keeps fractions, e.g. 1536 KB gives
		// 1.5 (Mb). A missing key throws NullPointerException.
		double fileSizeInKb = ((Long)params.get("FileUploadSizeInKb")).longValue(); //$NON-NLS-1$
		double uploadFileSize = fileSizeInKb/1024;
		String decimalFormattedSize = Tools.formatNumber(uploadFileSize, 3);
		
		HashMap<String, String> alarmParams = new HashMap<String, String>();
		alarmParams.put("$file_name", fileName); //$NON-NLS-1$
		alarmParams.put("$value", sourceFolder); //$NON-NLS-1$
		alarmParams.put("$originator_user", String.valueOf(params.get("LoginName"))); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The name is checked first, so an invalid name is reported even when the upload also
		// failed on size.
		if(!ValidationUtils.isFileName(fileName)) {
			Logger.ERROR("Failed to upload file: " + fileName  + ". The file name is invalid."); //$NON-NLS-1$ //$NON-NLS-2$
			CorrelationHandler.getInstance().handleSystemAlarm(2228323, true, alarmParams);
			return new Message(false, IMessageConstants.c_MSG_RVSE_UPLOAD_FILE_FAILED, new Object[]{fileName}); //$NON-NLS-1$
		}
		
		//error while file uploading (probably the size is too big)
		if (uploadErrorCode != null ) {
			double maxAllowedSize = ConfigurationParameters.getInstance().getUploadFileMaxSizeInKb()/1024.0;
			String formattedMaxAllowedSize = Tools.formatNumber(maxAllowedSize, 3);
			alarmParams.put( "$max_value", String.valueOf(formattedMaxAllowedSize)); //$NON-NLS-1$
			CorrelationHandler.getInstance().handleSystemAlarm(2228324, true, alarmParams);
			Logger.ERROR("Failed to upload file " + fileName + "(" + decimalFormattedSize + " Mb) to Source Folder:" +  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$
					sourceFolder + ", since it exceeded the maximum allowed size (" + formattedMaxAllowedSize + " Mb)");  //$NON-NLS-1$ //$NON-NLS-2$
			return new Message(false, uploadErrorCode, new Object[]{fileName, decimalFormattedSize, formattedMaxAllowedSize}); 
		}
		
		//check file size, if > maxSize than the file will failed in transfer mechanism
		long maxFileTransferSize = ConfigurationParameters.getInstance().getTransferFileMaxFileSizeKb();
		// Sizes are compared in KB; a file exactly at the limit is accepted.
		if (fileSizeInKb > maxFileTransferSize) {
			double maxFTAllowedSize = maxFileTransferSize/1024.0;
			String formattedMaxFileTransferSize = Tools.formatNumber(maxFTAllowedSize, 3);
			alarmParams.put( "$max_value", String.valueOf(formattedMaxFileTransferSize)); //$NON-NLS-1$ 
			CorrelationHandler.getInstance().handleSystemAlarm(2228325, true, alarmParams);
			StringBuilder msg = new StringBuilder("File size exceeds maximal allowed size. File: "); //$NON-NLS-1$
			msg.append(fileName).append(", maximum allowed size: ").append(maxFileTransferSize).append("Kb"); //$NON-NLS-1$ //$NON-NLS-2$
			Logger.ERROR(msg.toString());
			Object[] msgParams = new Object[]{fileName, decimalFormattedSize, formattedMaxFileTransferSize};
			return new Message(false, IMessageConstants.c_MSG_FILE_TRANSFER_SIZE_EXCEEDED, msgParams); //$NON-NLS-1$
		}
		
		String transferFilePath = SiteManager.getPathForTransferFileOutgoingDir();
		String sourceFolderPath = transferFilePath + sourceFolder;
		String fullFilePath = sourceFolderPath + ISiteConstants.c_FILE_SEPERATOR + fileName;
		TempFile fileToUpload = (TempFile)params.get("message"); //$NON-NLS-1$
		// Both the folder and the full path must resolve inside the outgoing directory. This
		// rejects a source folder or file name that climbs out with "..".
		if (!isWithinDir(transferFilePath, sourceFolderPath) || !isWithinDir(transferFilePath, fullFilePath)) {
			Logger.ERROR("Failed to upload file: " + fileName + ". The source folder is invalid: " + sourceFolder); //$NON-NLS-1$ //$NON-NLS-2$
			CorrelationHandler.getInstance().handleSystemAlarm(2228323, true, alarmParams);
			return new Message(false, IMessageConstants.c_MSG_RVSE_UPLOAD_FILE_FAILED, new Object[]{fileName}); //$NON-NLS-1$
		}
		// The folder is created only after the containment check has passed.
		if (!HandleFiles.isExists(sourceFolderPath)){
			HandleFiles.createDir(sourceFolderPath);
		}
		
		boolean success = HandleFiles.moveFile(fileToUpload.getAbsolutePath(), fullFilePath);
		if( ! success ) {
			Logger.ERROR("Failed to upload the file: " + fileToUpload.getAbsolutePath()); //$NON-NLS-1$
			CorrelationHandler.getInstance().handleSystemAlarm(2228323, true, alarmParams);
			return new Message(false, IMessageConstants.c_MSG_RVSE_UPLOAD_FILE_FAILED, new Object[]{fileName}); //$NON-NLS-1$
		} else {
			Message successMsg = new Message(true, IMessageConstants.c_MSG_RVSE_UPLOAD_FILE_SUCCESS, new Object[]{fileName}); //$NON-NLS-1$
			Logger.LOG(successMsg.getText());
			CorrelationHandler.getInstance().handleSystemAlarm(2228322, true, alarmParams);
			return successMsg;
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. A trailing separator is added to
	 * the prefix so that "/out2" does not count as inside "/out". The base itself counts as
	 * inside. An IOException counts as outside.
	 */
	private static boolean isWithinDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Load files from file system to cache.<br>
	 * Only files not bigger than max file size are cached; for the others an alarm is raised.<br>
	 */
	private void loadFilesToCache() {
		try {
			// The old cache is dropped first; an exception part way through leaves only the files
			// added so far.
			filesCache.clear();
			List<File> files = getAllFilesForAllVsesSortedByLastModified();
			long maxSizeKb = ConfigurationParameters.getInstance().getTransferFileMaxFileSizeKb();
			for (File file : files) { 
				// Integer division truncates to whole KB, e.g. a 2047-byte file counts as 1 KB.
				long fileSize = file.length()/1024;
				if(fileSize <= maxSizeKb) {
					filesCache.add(file);
				} else { // if file size is bigger than the maximum allowed to transfer
					HashMap<String, String> alarmParam = new HashMap<String, String>();
					alarmParam.put("$file_name", file.getName()); //$NON-NLS-1$
					// A file's parent folder name is its source name, which is the same key used
					// to match it to a remote entity.
					alarmParam.put("$remote_site_id", file.getParentFile().getName()); //$NON-NLS-1$
					alarmParam.put( "$max_value", String.valueOf(maxSizeKb)); //$NON-NLS-1$ 
					CorrelationHandler.getInstance().handleSystemAlarm(2228292, true, alarmParam);
					StringBuilder msg = new StringBuilder("File size exceeds maximal allowed size. File: "); //$NON-NLS-1$
					msg.append(file.getName()).append(", maximum allowed size: ").append(maxSizeKb).append("Kb"); //$NON-NLS-1$ //$NON-NLS-2$
					Logger.LOG(msg.toString());
				}
			} 
		} catch (Exception e) {
			Logger.ERROR("Error occurred on file transfer", e); //$NON-NLS-1$
		} 
	}

	/**
	 * get all files in all remote servers folders, newest first. 
	 * The path of the folders is taken from configuration parameters.
	 * 
	 * @return list of {@link File}
	 */
	@SuppressWarnings("unchecked")
	private List<File> getAllFilesForAllVsesSortedByLastModified() {
		String parentDirStr = ConfigurationParameters.getInstance().getTransferFileOutgoingDir();
		List<File> resultList = new ArrayList<File>();
		Enumeration<RemoteServerEntity> remoteEntities = RemoteServerFacadeFactory.getRemoteServers().getAllRemoteVSEs();
		while (remoteEntities.hasMoreElements()) {
			RemoteServerEntity vseList = remoteEntities.nextElement();
			for (String id : vseList.getSourceNames()) { 
				// The id is appended directly to the outgoing directory path, so that path must
				// end with a separator.
				File[] files = HandleFiles.getFileList(parentDirStr + id + File.separator);
				// A source folder with no listing is skipped rather than failing the whole scan.
				if (files == null) { 
					continue;
				} 
				for (File file : files) {
					// Subdirectories are not descended into.
					if (file.isFile()) {
						resultList.add(file);
					} //end if
				} // end for
			} // end for
		} //end while
		// Newest first. Equal timestamps keep scan order because Collections.sort is stable.
		Collections.sort(resultList, new Comparator() {
			public int compare(Object o1, Object o2) {
				if (((File) o1).lastModified() > ((File) o2).lastModified()) {
					return -1;
				} else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
					return 1;
				} else {
					return 0;
				}
			} 
		});
		
		return resultList;
	}

	/**
	 * @param file a file to transfer
	 * @return {@link RemoteServerEntity} This remote site match the file , or null if no site match the file
	 */
	private RemoteServerEntity findRemoteEntityMatchTheFile(File file) {
		// The first entity whose source names contain the folder name wins. A folder shared by
		// several entities always goes to the earliest one in the enumeration.
		String folderNameStr = file.getParentFile().getName();
		Enumeration<RemoteServerEntity> remoteEntities = RemoteServerFacadeFactory.getRemoteServers().getAllRemoteVSEs();
		while(remoteEntities.hasMoreElements()) {
			RemoteServerEntity remoteServerEntity = remoteEntities.nextElement();
			if(remoteServerEntity.getSourceNames().contains(folderNameStr)) {
				return remoteServerEntity;
			}
		}
		
		//no remote site that match to folder
		return null;
	}

	/**
	 * create file transfer job that will be executed after the configured regular send period.
	 * if failed to create job, try again after 1 minute.
	 * <br><br>
	 * this method is recursive
	 */
	private void createJobToBeSentNextTimeAccordingToConfiguration() {
		// The product is int arithmetic. It overflows above 35791 minutes (35792 * 60000 >
		// 2147483647).
		int REGULAR_INTERVAL_MIN/* minutes */ = ConfigurationParameters.getInstance().getTransferFileRegularSendModePeriodInMin();
		try {
			createJobToBeSendNextTime(REGULAR_INTERVAL_MIN * 60 * 1000); //in milliseconds
		} catch (Exception e){
			Logger.ERROR("Failed to create Transfer file Job, will try again in 1 minute. Error: " + e.getMessage()); //$NON-NLS-1$
			try {
				// The retry blocks the calling thread for a minute and adds a stack frame per
				// failed attempt. An interrupt keeps the flag set and ends the retrying.
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				return;
			} //1 min
			createJobToBeSentNextTimeAccordingToConfiguration();
		}	
	}
	
	/**
	 * Creates a File Transfer Job, which check for files to transfer next time.
	 * If you want to change manager behavior use this method (sometimes you want to
	 * try to transfer files faster than the default value).
	 * @param intervalInMilli  the time in milliseconds from now to next sending old file. Making <code>= 0</code> roughly means sending as soon as possible.
	 * @throws Exception if we have an scheduler error
	 */
	public void createJobToBeSendNextTime(int intervalInMilli) throws Exception {		            
		// The job name and group are fixed, and the old job is deleted before scheduling. So at
		// most one transfer job is pending, and each call replaces the previous schedule.
		JobDefinition job = new JobDefinition("TransferFileJobName", "TransferFileGroup", TransferFileJob.class); //$NON-NLS-1$ //$NON-NLS-2$

		Date startDate = new Date(System.currentTimeMillis() + intervalInMilli);
		AbstractTriggerDefinition trigger = new PeriodicTriggerDefinition(job, startDate, null, 0, 0);
		
		try {
			QuartzSchedulerFacade.getSchedulerFacade().deleteJob("TransferFileJobName", "TransferFileGroup"); //$NON-NLS-1$ //$NON-NLS-2$
			QuartzSchedulerFacade.getSchedulerFacade().schedule(trigger);
		} catch(SchedulingException e){
			// Only the message of the scheduler error is kept.
			throw new Exception(e.getMessage());
		}     
	}
	
	/**
	 * Send the file to remote site vse using {@link RemoteServerFacadeFactory} 
	 * and delete the file from disk. The file is then removed from cache,
	 * even if deleting it from disk failed.
	 * 
	 * @param file
	 * @param remoteVSE
	 * @throws Exception 
	 */
	private void transferFile(File file, RemoteServerEntity remoteVSE) throws Exception {
		if(file != null) {
			// task defined by the "File Transfer" template
			TransferFileTaskReader reader = new TransferFileTaskReader(file.getName());
			TaskObject task = reader.getTask();

			// When no entity matched, remoteVSE is null and this line throws. manageNextFile then
			// logs the error, reschedules, and the file stays at the cache head.
			Logger.SYSTEM("Send " + file + " task id " + task.getTaskId() +  
					" to entity " + remoteVSE.getServerId() + " destinations " +  
					remoteVSE.getDestinationIds(file.getParentFile().getName()));
			
			/* send task to remote server for execution */
			Map<String, File> additionalFiles = new HashMap<String, File>();
			additionalFiles.put(file.getName(), file);
			
			SendablePackage taskPackage = new SendablePackage(MessageType.TRANSFER_FILE, task, additionalFiles);
			taskPackage.setDestinationIds(remoteVSE.getDestinationIds(file.getParentFile().getName()));
			
			Long messageId = taskPackage.getMessageId();
			// The file is registered before sending so a result event for this message id can
			// always find it.
			inProgressFilesManager.addInProgressFile(messageId, file);
			
			RemoteServerFacadeFactory.getRemoteServers().sendMessage(remoteVSE.getServerId(), taskPackage);

			//Delete the file
			if(!HandleFiles.deleteFile(file.getAbsolutePath())) 
				Logger.ERROR("Failed to delete File");
			
			//deleted file from cache only here
			filesCache.remove(0);
		} //end if	
	}

	/**
	 * Verify that folders for transfer file exist.<br>
	 * The paths of these folders are taken from configuration parameters.
	 * if not they will be created
	 */
	private void verifySourceAndDestinationDirs(){
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		String source = configurationParameters.getTransferFileOutgoingDir();
		if (!HandleFiles.isExists(source)){
			HandleFiles.createDir(source);
		}
		String dest = configurationParameters.getTransferFileIncomingDir();
		if (!HandleFiles.isExists(dest)){
			HandleFiles.createDir(dest);
		}
	}

	/**
	 * Create folder for new added ids
	 * 
	 * @param ids
	 */
	public void onNewVSEAdded(Set<String> ids) {
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		String source = configurationParameters.getTransferFileOutgoingDir();
		for (String id : ids) {
			// The id is appended without a separator, matching how the scan builds source folder
			// paths.
			if (!HandleFiles.isExists(source + id)) {
				HandleFiles.createDir(source + id);
			}
		}
	}

	/** same as add new VSE
	 * @param ids
	 * @see #onNewVSEAdded(Set ids)
	 */
	public void onUpdateVSE(Set<String> ids) {
		onNewVSEAdded(ids);
	}
	
	/**
	 * @param messageId id of a message carrying an in-progress file
	 * @return the name of the source folder of the file, or null if the message is unknown
	 */
	public String getSourceNameByMessageId(long messageId) {
		TransferFileEntity fileEntity = inProgressFilesManager.getInProgressFile(Long.valueOf(messageId));
		if(fileEntity == null) {
			Logger.ERROR("Entity does not exist for message " + messageId + ". How come?"); 
			return null;
		}
		File file = new File(fileEntity.getFileAbsolutePath());
		// The parent folder name is the source name of the file.
		return file.getParentFile().getName();
	}
	
	//This class is thread safe
	private class InProgressFilesManager {
		private final String inProgressFilesPath = SiteManager.getPathForConfiguration() + "TransferFilesInProgress.xml"; //$NON-NLS-1$
		private Map<Long, TransferFileEntity> inProgressFiles;
		private ReadWriteLock lock = new ReentrantReadWriteLock();
		private XStream xStream = new XStream(new DomDriver());
		
		private InProgressFilesManager() {
			xStream = new XStream(new DomDriver());
			xStream.allowTypesByWildcard(new String[]{"com.weltetra.**"}); //$NON-NLS-1$
			xStream.alias("TransferFileEntityMap", Map.class); //$NON-NLS-1$
			xStream.alias("MessageId", long.class); //$NON-NLS-1$
			xStream.alias(TransferFileEntity.class.getSimpleName(), TransferFileEntity.class);

			lock.writeLock().lock(); //since constructor doesn't lock
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(inProgressFilesPath);
				// A missing file, unreadable XML, or content of another type all fall back to an
				// empty map. Entries from before the restart are then lost, and their result
				// events log "not found".
				this.inProgressFiles = (HashMap<Long, TransferFileEntity>) xStream.fromXML(fis);
			} catch(FileNotFoundException e) {
				Logger.ERROR(inProgressFilesPath + " is missing, create an empty new one, message: " +e.getMessage()); //$NON-NLS-1$
				this.inProgressFiles = new HashMap<Long, TransferFileEntity>();
			} catch(Exception e) {
				Logger.ERROR(inProgressFilesPath + " is corrupted, create an empty new one, message: " + e.toString()); //$NON-NLS-1$
				this.inProgressFiles = new HashMap<Long, TransferFileEntity>();
			} finally {
				lock.writeLock().unlock();
				HandleFiles.close(fis);
			}
		}
		
		private TransferFileEntity getInProgressFile(Long messageId) {
			lock.readLock().lock();
			try {
				return inProgressFiles.get(messageId);
			} finally {
				lock.readLock().unlock();
			}
		}
		
		private TransferFileEntity removeInProgressFile(Long messageId) {
			lock.writeLock().lock();
			try {
				TransferFileEntity transferFileEntity = inProgressFiles.remove(messageId);
				// Persisting inside the write lock keeps concurrent changes from writing
				// interleaved XML.
				persist();
				return transferFileEntity;
			} finally {
				lock.writeLock().unlock();
			}
		}
		private void addInProgressFile(Long messageId, File file) {
			lock.writeLock().lock();
			try {
				inProgressFiles.put(messageId, new TransferFileEntity(file.getAbsolutePath(), System.currentTimeMillis()));
				persist();
			} finally {
				lock.writeLock().unlock();
			}
		}
		
		private void persist() {
			FileOutputStream fos = null;
			try {
				// Opening the stream truncates the file first. An interrupted write leaves a
				// partial file, which the constructor treats as corrupted.
				fos = new FileOutputStream(inProgressFilesPath);
				xStream.toXML(inProgressFiles, fos);
			} catch (FileNotFoundException e1) {
				Logger.ERROR("Failed to persist " + inProgressFilesPath, e1); //$NON-NLS-1$
			} finally {
				HandleFiles.close(fos);
			}	
		}

	} //end inner class InProgressFilesManager

} //end TransferFileManager
