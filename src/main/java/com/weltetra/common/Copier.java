package com.weltetra.common;

import com.weltetra.common.tool.HandleFiles;

import java.io.File;

/**
 * This class is handle copy files. 
 * It can be copy directory content. If list is null then copy all directory content.
 * User can determine for each item to copy, or not! 
 * 
 *
 */
public class Copier {
	private CopierListener listener;
	private String fromRoot;
	private String toRoot;
	private String [] files;
	
	/**
	 * Construct Copier object
	 * @param fromRoot Source.
	 * @param toRoot Destination.
	 * @param files Files to copy from source to destination.
	 * In case list is null or empty then copy all items of the source directory.
	 */
	public Copier(String fromRoot, String toRoot, String [] files) {
		// Both roots get a trailing separator, so root plus relative name is a full path and the
		// prefix cut in copy(String) removes exactly the root.
		this.fromRoot = fromRoot.endsWith(File.separator) ? fromRoot : (fromRoot + File.separator);
		this.toRoot = toRoot.endsWith(File.separator) ? toRoot : (toRoot + File.separator);
		this.files = files;
	}
	
	/**
	 * Set the listener for copy operation.
	 * @param copierListener
	 */
	public void setListener(CopierListener copierListener) {
		this.listener = copierListener;
	}
	
	/**
	 * Start copy files from fromRoot to toRoot.
	 */
	public void copy() {
		if( files == null || files.length == 0 ) {
			// With no explicit list, every entry directly under the source root is copied. If the
			// root cannot be listed, File.list() returns null and nothing is copied.
			files = new File(fromRoot).list();
		}
		if( files != null ) {
			// copy all items
			for (int i=0; i < files.length; i++)
				copy(files[i]);
		}
	}
	
	/**
	 * Directories are walked recursively with names kept relative to fromRoot. An empty directory
	 * is created at the destination, since no file copy would create it. Sources that do not exist
	 * are skipped without notifying the listener.
	 */
	private void copy(String file) {
		if( HandleFiles.isDirectory(fromRoot + file)) {
			File[] files = HandleFiles.getFileList(fromRoot + file);
			if( files.length > 0)
			{
				// recursively copy all files and directories
				for (int i=0; i < files.length; i++) 
				{
					String fileName = files[i].getName();
					// build the name relative to fromRoot from the parent's relative name
					fileName = (file.endsWith(File.separator) ? file : file + File.separator) + fileName;
					copy( fileName);
				}
			} else
				HandleFiles.createDir(toRoot + file);
		}
		else {
			File fileToCopy = new File(fromRoot + file);
			if( fileToCopy.exists() ) {
				boolean doCopy = true;	
				if( this.listener != null)
				{
					doCopy = this.listener.preCopy(fileToCopy, toRoot + file);
				}
				if (doCopy)
				{
					// onCopy is reached only when preCopy allowed the copy or no listener is set.
					boolean success = HandleFiles.copy(fromRoot + file, toRoot + file, true);
					if( this.listener != null)
						listener.onCopy(fileToCopy, success);
				}
			}
		}
	}
}
