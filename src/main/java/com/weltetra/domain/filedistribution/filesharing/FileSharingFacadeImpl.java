/*
 * Serves the file-sharing API by checking inputs, building FileEntity or FileEntityWithPasscode
 * probes and passing them to one of two repositories: public files go to FileSystemRepository, and
 * private files keyed by a passcode go to PrivateFileRepository. Each method decides on its own
 * how repository RuntimeExceptions surface: as a null result, a logged skip or a SiteException.
 * Constructing the instance also schedules a recurring PrivateFileCleaner when file sharing is
 * enabled, so the site manager and configuration must be ready at that point.
 */
package com.weltetra.domain.filedistribution.filesharing;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.scheduler.ThreadPoolScheduler;
import com.weltetra.common.tool.CalendarUtils;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.util.IDGenerator;
import com.weltetra.common.validation.ValidationUtils;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementation of {@link FileSharingFacade} API
 * 
 */
public class FileSharingFacadeImpl implements FileSharingFacade
{
	private FileSystemRepository fileSystemRepository;
	private PrivateFileRepository privateFileRepository;
	
	/**
	 * Package-private so that FileSharingFacadeFactory builds the instance; each construction
	 * calls startCleanJob and so schedules its own cleaner job.
	 */
	FileSharingFacadeImpl()
	{
		this.fileSystemRepository = FileSystemRepository.getInstance();
		this.privateFileRepository = PrivateFileRepository.getInstance();
		this.startCleanJob();
	}

	/**
	 * The raw name goes to the log, but only the escaped name becomes the message argument of the
	 * c_MSG_FILE_IS_INVALID exception.
	 */
	private void validateFileName(String fileName)
		throws SiteException
	{
		if (!ValidationUtils.isFileName(fileName))
		{
			Logger.ERROR("The file " + fileName + " is invalid.");
			fileName = StringUtils.escape(fileName);
			throw new SiteException(false, "", IMessageConstants.c_MSG_FILE_IS_INVALID, new Object[] {fileName});
		}		
	}
	
	public FileEntity getPublicFile(String fileName) 
		throws SiteException
	{
		this.validateFileName(fileName);
		
		// Only the name matters to the lookup; the repository returns a fresh entity for the file
		// in the public directory, or null if it is not there.
		FileEntity fileEntity = new FileEntity(fileName, null, "", new File(fileName));
		
		return this.fileSystemRepository.get(fileEntity);
	}

	
	/**
	 * The result lists every valid name that is no longer present, whether it was deleted now or
	 * was already missing. Invalid names and failed deletes are only logged. Example: for names
	 * [a, bad, b], where a is already absent, bad fails validation and b is deleted, the result is
	 * [a, b].
	 */
	public List<String> deletePublicFiles(String[] fileList)
	{
		List<String> removedList = new ArrayList<String>();
		
		for (String fileName : fileList)
		{
			if (!ValidationUtils.isFileName(fileName))
			{
				Logger.ERROR("The file " + fileName + " is invalid.");
			}
			else
			{
				// A file that is already absent counts as removed, so the repository delete, which
				// throws when nothing is deleted, is not attempted.
				if (!this.fileSystemRepository.isExistOnFileSystem(fileName))
				{
					removedList.add(fileName);
				}
				else
				{
					FileEntity fileEntity = new FileEntity(fileName, null, "", new File(fileName));
					try
					{
						if (this.fileSystemRepository.remove(fileEntity) != null)
						{
							removedList.add(fileName);
						}
					}
					catch (RuntimeException re)
					{
						Logger.ERROR("Failed to remove the file " + fileName, re);	
					}
				}
			}
		}
		return removedList;
	}
	
	public FileEntity addPublicFile(String fileName, File file)
		throws SiteException
	{	
		this.validateFileName(fileName);
			
		// The given file is moved into the public directory. Unlike addPrivateFile, a failed move
		// is logged and reported as a null return rather than as an exception.
		FileEntity fileEntity = new FileEntity(fileName, null, "", file);
		
		try
		{
			fileEntity = this.fileSystemRepository.add(fileEntity);
		}
		catch(RuntimeException re)
		{
			Logger.ERROR(re.getMessage());
			fileEntity = null;
		}
		
		return fileEntity;
	}
	
	public List<FileEntity> getPublicFileList(SortField field, SortOrder order)
	{	
		return this.fileSystemRepository.getAllSorted(field, order);
	}
	
	public List<FileEntityWithPasscode> getPrivateFiles(String passcode)
		throws SiteException
	{
		if (passcode == null)
			throw new IllegalArgumentException("The input parameter is invalid.");
		
		if (passcode.isEmpty())
			throw new SiteException(false, "Empty passcode was inserted", IMessageConstants.c_MSG_FILE_SHARING_PASSCODE_IS_EMPTY, null);
		
		return this.privateFileRepository.getByPasscode(passcode);
	}

	public FileEntityWithPasscode getPrivateFile(String fileName, String passcode) 
		throws SiteException
	{
		if (fileName == null || passcode == null)
			throw new IllegalArgumentException("The input parameter is invalid.");
		
		// Only the passcode and name are meaningful in this probe; the zero sizes and empty
		// strings just fill the constructor.
		FileEntityWithPasscode fileEntityWithPasscode = new FileEntityWithPasscode(passcode, fileName, 0L, 0L, "", "");
		fileEntityWithPasscode = this.privateFileRepository.get(fileEntityWithPasscode);
		
		// A missing private file becomes a c_MSG_FILE_NOT_FOUND SiteException instead of a null
		// return.
		if (fileEntityWithPasscode == null)
			throw new SiteException(false, "File not found", IMessageConstants.c_MSG_FILE_NOT_FOUND, null);
		
		return fileEntityWithPasscode;	
	}
	
	public FileEntityWithPasscode deletePrivateFile(String fileName, String passcode)
		throws SiteException
	{
		if (fileName == null || passcode == null)
			throw new IllegalArgumentException("The input parameter is invalid.");
		
		FileEntityWithPasscode fileEntityWithPasscode = new FileEntityWithPasscode(passcode, fileName, 0L, 0L, "", "");
		try
		{
		// Any exception from the repository, checked or not, is logged and rethrown as a
		// SiteException that carries the file name.
		fileEntityWithPasscode = this.privateFileRepository.remove(fileEntityWithPasscode);
		}
		catch(Exception e)
		{
			Logger.ERROR("Failed to delete the private file: " + fileName, e);
			throw new SiteException(false, e.getMessage(), IMessageConstants.c_MSG_FILE_SHARING_DELETE_PRIVATE_FILES_FAILED, new Object[]{fileName});
		}
		
		return fileEntityWithPasscode;
		
	}

	public List<String> deletePrivateFiles(String passcode)
	{
		// not implemented
		return null;
	}

	public FileEntityWithPasscode addPrivateFile(String fileName, String passcode, File file) 
		throws SiteException
	{	
		// Only the file name is validated here; a repository failure becomes an upload-failed
		// SiteException.
		this.validateFileName(fileName);
		FileEntityWithPasscode privateFileEntity = new FileEntityWithPasscode(passcode, fileName, "","", file); 

		try
		{
			privateFileEntity = privateFileRepository.add(privateFileEntity);
		}
		catch(RuntimeException re)
		{
			Logger.ERROR(re.getMessage());
			throw new SiteException(false, re.getMessage(), IMessageConstants.c_MSG_FILE_SHARING_FAILED_TO_UPLOAD_FILES, null);
		}
		
		return privateFileEntity;		
	}	
	
	/**
	 * Returns the smaller of the two configured limits in KB; for example, 2048 and 1024 give
	 * 1024.
	 */
	public long getLowestMaxUploadFileSize()
	{
		long vseMaxUploadSize = ConfigurationParameters.getInstance().getUploadFileMaxSizeInKb();
		long fsMaxUploadSize = ConfigurationParameters.getInstance().getFileSharingMaxUploadSizeInKb();
	
		return fsMaxUploadSize < vseMaxUploadSize ? fsMaxUploadSize : vseMaxUploadSize;
	}
	
	/**
	 * Does nothing when file sharing is disabled. Otherwise the first run is set at the configured
	 * start time and repeats every configured number of hours.
	 */
	public void startCleanJob()
	{
		SiteManager manager = SiteManagerFactory.getSiteManager();
		if (!manager.isFileSharingEnabled())
		{
			//the file sharing module is not enabled, so the cleaner should not run
			return;
		}	
		
		Date dateToExecute = CalendarUtils.createDateByHourTime(
			ConfigurationParameters.getInstance().getPrivateFilesCleanerStartTime());
		int interval = ConfigurationParameters.getInstance().getPrivateFilesCleanerIntervalInHours();
		long intervalInMilli;
		
		// A negative hour count falls back to 24 hours, which is 86,400,000 ms.
		if(interval < 0)
		{
			Logger.ERROR("Wrong interval value '" + interval + 
				"' for clearing private shared files. Interval was set to default 24 hours. ");
			
			intervalInMilli = 24*60*60*1000;
		}
		else
			intervalInMilli = interval*60L*60*1000;
		
		ThreadPoolScheduler.scheduleEventFixedRate(new PrivateFileCleaner(dateToExecute), intervalInMilli);
	}
	
	@Override
	public String generatePasscode()
	{
		// Passcodes are 9-character random alphanumeric IDs.
		return IDGenerator.getInstance().generateRandomAlphanumericID(9) ;
	}
}
