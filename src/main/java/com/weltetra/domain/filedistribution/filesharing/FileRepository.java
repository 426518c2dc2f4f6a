package com.weltetra.domain.filedistribution.filesharing;

import java.util.Date;
import java.util.List;

/**
 * Store of file entities keyed by name. FileSystemRepository, used for public files, throws on
 * getByPasscode. Its cleanup does nothing and always returns 0, so ageing applies only through the
 * private repository.
 */
public interface FileRepository<T extends FileEntity>
{ 
	/**
	 * Adds file to a repository
	 * 
	 * @param file File to add
	 * @return added file wrapped into FileEntity instance
	 */
	public T add(T file);
	
	/**
	 * Removes file from a repository
	 * 
	 * @param fileEntity File to remove
	 */
	public T remove(T fileEntity);
	
	/**
	 * Returns file from a repository
	 * 
	 * @param fileEntity File to look up
	 * @return File wrapped to a FileEntity instance
	 */
	public T get(T fileEntity);
	
	/**
	 * Returns list of files by a given<code>passcode</code>
	 * 
	 * @param passcode Passcode
	 * @return List of files
	 */
	public List<T> getByPasscode(String passcode);
	
	/**
	 * Returns list of files from a repository
	 * 
	 * @return List of files from repository
	 */
	public List<T> getAll();
	
	/**
	 * Returns list of files from a repository
	 * 
	 * @param field Field to sort
	 * @param order Sort order 
	 * @return List of files from a repository sorted by a given criteria
	 */
	public List<T> getAllSorted(SortField field, SortOrder order);
	
	/**
	 * Removes files earlier then the given time<code>uploadTime</code> 
	 * 
	 * @param uploadTime Upload time to compare
	 * @return Number of removed files
	 */
	public int cleanup(Date uploadTime);	
}
