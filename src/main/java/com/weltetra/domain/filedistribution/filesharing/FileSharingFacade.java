package com.weltetra.domain.filedistribution.filesharing;

import com.weltetra.common.SiteException;

import java.io.File;
import java.util.List;

/**
 * Entry point for public files, addressed by name alone, and private files, addressed by name plus
 * passcode. Public deletes report names already missing as removed. addPublicFile signals failure
 * with null, while addPrivateFile throws SiteException 754. Null arguments to the private lookups
 * raise IllegalArgumentException rather than a SiteException.
 */
public interface FileSharingFacade
{
	/******************************************************************************** 
	 * 			Public files management API												*
	 ********************************************************************************/
	
	/**
	 * Returns File entity reference by name
	 * 
	 * @param fileName File name
	 * @return File entity wrapping File or <code>null</code> if file is not found in a repository
	 * @throws SiteException (code 712) if <code>fileName</code> parameter is not a valid file name
	 */
	public FileEntity getPublicFile(String fileName)
		throws SiteException;

	/**
	 * Removes public files from a repository
	 * 
	 * @param fileList List of files to remove  
	 * @return Removed files list
	 */
	public List<String> deletePublicFiles(String[] fileList);

	/**
	 * Add a file into a repository
	 * 
	 * @param fileName File name
	 * @param file File to add
	 * @return Reference to the added file or <code>null</code> if fail occurred
	 * @throws SiteException (code 712) if <code>fileName</code> parameter is not a valid file name
	 */
	public FileEntity addPublicFile(String fileName, File file)
		throws SiteException;
	
	/**
	 * Returns the File entity list from repository
	 * 
	 * @param field Field to sort
	 * @param order Sort order
	 * 
	 * @return The list of file entity references
	 */
	public List<FileEntity> getPublicFileList(SortField field, SortOrder order);
		
		
	/******************************************************************************** 
	 * 			Private files management API												*
	 ********************************************************************************/
	
	/**
	 * Returns File entity list by passcode
	 * 
	 * @param passcode Passcode
	 * @return File list
	 * @throws SiteException (code 751) if <code>passcode</code> is empty string;
	 * 			But if passcode is <code>null</code> <code>IllegalArgumentException</code> is thrown
	 */
	public List<FileEntityWithPasscode> getPrivateFiles(String passcode)
		throws SiteException;
	
	/**
	 * Returns File entity by file name and passcode
	 *
	 * @param fileName File name 
	 * @param passcode Passcode
	 * @return File from a repository
	 * @throws SiteException (code 713) if file was not found in a repository
	 */
	public FileEntityWithPasscode getPrivateFile(String fileName, String passcode)
		throws SiteException;
	
	/**
	 * Removes private file from a repository
	 * 
	 * @param fileName File name 
	 * @param passcode Passcode
	 * @return File from repository
	 * @throws SiteException (code 757) if the removal failed
	 */
	public FileEntityWithPasscode deletePrivateFile(String fileName, String passcode)
		throws SiteException;
	
	/**
	 * Removes private files from a repository by a passcode 
	 * @param passcode Passcode
	 * 
	 * @return files from repository
	 */
	public List<String> deletePrivateFiles(String passcode);
	
	/**
	 * Adds a private file into a repository
	 * 
	 * @param fileName File name 
	 * @param passcode Passcode
	 * @param file File to add
	 * @return Reference to the added file Entity
	 */
	public FileEntityWithPasscode addPrivateFile(String fileName, String passcode, File file)
		throws SiteException;
	
	
	/******************************************************************************** 
	 * 			Miscellaneous													*
	 ********************************************************************************/
	
	public long getLowestMaxUploadFileSize();
	
	/**
	 * The implementation returns 9 random alphanumeric characters. getLowestMaxUploadFileSize
	 * above returns the smaller of two configured limits, in kilobytes, so an upload must fit
	 * both.
	 */
	public String generatePasscode();
	
}
