package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.File;

public class TempFile extends File{
	
	private static final long serialVersionUID = -2319562120685425459L;
	private static boolean _debug = new Boolean(System.getProperty("TempFile.debug", "false")).booleanValue();
	private boolean _deleteOnFinalyze = true;
	
	public TempFile(String pathname) {
		super(pathname);
	}

	/* finalize
	  *
	  * description: delete current file before destroying the object
	  */
	protected void finalize() throws Throwable {
		if(exists() && ! _debug && _deleteOnFinalyze){
			if (!delete())
				Logger.ERROR("error while  deleteing file " + getAbsolutePath());  
		}
		super.finalize();
	}
	
	/* renameTo
	  *
	  * description: set _deleteOnFinalyze to false so that the new file renamed
	  * 
	  */
	public boolean renameTo(File dest){
		_deleteOnFinalyze = false;
		return super.renameTo(dest);
	}
	
	/* deleteOnExit
	  *
	  * description: check if to delete current file before destroying the object
	  * @param boolean - delete the file on finalize if true
	  *
	  */
	public void deleteOnExit(boolean delete){	
		_deleteOnFinalyze = delete;
	}
}
