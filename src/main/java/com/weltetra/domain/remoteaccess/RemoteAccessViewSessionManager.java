/*
 * Process-wide holder that streams recorded session log files to viewers chunk by chunk. Each
 * session id gets its own RandomAccessFileReader. The reader is opened on the first read and kept
 * in a synchronized map, so each later read continues where the previous one stopped.
 * closeRemoteAccessLogFile removes and closes the reader. File names are joined onto the
 * configured temp sessions directory and refused if they resolve outside it.
 */
package com.weltetra.domain.remoteaccess;

import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton instance that holds remote access sessions
 */

public class RemoteAccessViewSessionManager
{
	private static volatile RemoteAccessViewSessionManager instance=null;
	private Map _filesMap;
	private final String _pathToSessionFiles;
	private long _chunkSize;
	
	//private constructor.
    private RemoteAccessViewSessionManager()
    {		
    	_filesMap = Collections.synchronizedMap(new HashMap());
    	_pathToSessionFiles = TaskDBLayer.getInstance().getTempSessionsDir();
    	// 10 × 1024 = 10,240 bytes; set_chunkSize affects only readers opened afterward, since
    	// each reader keeps its own copy.
    	_chunkSize = 1024*10;
    }
 
    public static RemoteAccessViewSessionManager getInstance()
    {
        //Double check locking pattern
        if(instance == null) //Check for the first time
        {
        	synchronized (RemoteAccessViewSessionManager.class)   //Check for the second time.
            {
        		//if there is no instance available... create new one
        		if (instance == null)
                {
        			instance = new RemoteAccessViewSessionManager();
        		}
        	}
        }
 
        return instance;
    }
    
    public String readNewChunkOfRemoteAccessLogFile(String sessionId, String fileName)
    {    
    	String returnString = new String();

    	try 
    	{
			RandomAccessFileReader file = (RandomAccessFileReader)_filesMap.get(sessionId);
			
			// fileName matters only when the session has no reader yet; later calls for the same
			// session keep reading the first file whatever name they pass.
			if (file == null)
			{
				file = new RandomAccessFileReader(resolveSessionFile(fileName).getPath(), _chunkSize);
				_filesMap.put(sessionId, file);
			}

			returnString = file.readNextChunk();
		} 
    	catch (FileNotFoundException e) 
    	{
    		Logger.ERROR("Cannot find file specified: " + fileName + ", ERROR:" + e);
		} 
    	catch (IOException e) 
    	{
    		Logger.ERROR("Cannot read file, ERROR: " + e);
		}
    	
		// Empty when the file cannot be found or read; the error is only logged.
		return returnString;
	}
    
    private File resolveSessionFile(String fileName) throws IOException
    {
    	// Appending a name and taking its parent gives the directory that file names are joined
    	// into; with a configured path ending in a separator this is that directory itself.
    	File sessionsDir = new File(_pathToSessionFiles + "a").getAbsoluteFile().getParentFile().getCanonicalFile();
    	File sessionFile = new File(_pathToSessionFiles + fileName).getCanonicalFile();
    	// Canonical paths collapse .. segments and resolve links, so a name that climbs out of the
    	// directory fails this component-wise prefix test; a name resolving to the directory
    	// itself is refused too.
    	if (!sessionFile.toPath().startsWith(sessionsDir.toPath()) || sessionFile.equals(sessionsDir))
    	{
    		throw new FileNotFoundException(fileName);
    	}
    	return sessionFile;
    }

    public void closeRemoteAccessLogFile(String sessionId)
    {    
    	try 
    	{
			RandomAccessFileReader file = (RandomAccessFileReader)_filesMap.remove(sessionId);
			
			if (file!=null)
			{
				file.close();
			}
		}
    	catch (IOException e) 
    	{
    		Logger.ERROR("Cannot close file, ERROR: " + e);
		}
    }   
    
    public void set_chunkSize(long size)
    {
    	this._chunkSize = size;
    }

}
