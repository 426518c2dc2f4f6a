/*
 * Shares one read-write RandomAccessFile per serial number and counts how many LVFile wrappers
 * were handed out for it. getFile opens the file, creating its directory and the file itself if
 * needed, or reuses the open one, and raises the count. close lowers the count and, once it
 * reaches zero or below, removes the entry and closes the file. Each caller gets a new LVFile over
 * the shared RandomAccessFile, so each keeps its own cursor. getFile and close must be paired per
 * serial number, or a file stays open or is closed while another wrapper still uses it.
 */
package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * This class contains an open mode file table.
 */
public class FileTable {
    private Hashtable      _fileTable = null;
    
    public FileTable (int size) {
        _fileTable = new Hashtable(size);
    }
            
    /**
     * An unknown serial number is ignored, and any exception, including one from closing the file,
     * is logged and not thrown.
     */
    public void close (String i_sn) {
        try {
            String key = makeKey (i_sn);
            Object oFile = _fileTable.get(key);
            if (oFile != null) {                
                FileTableEntity fte = (FileTableEntity) oFile;
                fte.decreaseCounter ();
            
                if (fte.get_refCounter () <= 0) {
                    _fileTable.remove (key);
                    RandomAccessFile raf = fte.get_file ();
                    if (raf != null)
                        raf.close ();
                        
                    raf = null;
                    fte = null;
                    oFile = null;
                }
            }    
        }
        
        catch (Exception ex) {
            Logger.ERROR("Message: " + ex.getMessage(), ex);    
        }
    }         

    public LVFile  getFile (String i_sn, String i_fullpath) 
            throws IOException {
        FileTableEntity fte = null;
        String key = makeKey (i_sn);
        Object oFile = _fileTable.get (key);
        // The key is the serial number alone, so once an entry exists, i_fullpath only labels the
        // returned LVFile and the already-open file is used.
        if (oFile == null) {
            fte = new FileTableEntity (i_fullpath);
            _fileTable.put (key, fte);
        }
        else               
            fte = (FileTableEntity) oFile;
            
        RandomAccessFile raf = fte.get_file ();
        fte.increaseCounter ();
        // A fresh wrapper per call starts at position zero in its own cursor, independent of other
        // holders of the same RandomAccessFile.
        LVFile lvf = new LVFile (raf, i_fullpath);
        
        return lvf;
    }
    
    /**
     * Hex-encodes the serial number's bytes in the platform default charset; a null serial number
     * throws.
     */
    private String makeKey (String i_sn) {
        return HexUtils.convert(i_sn.getBytes());
    }

    //----------------------------------------------------
    
    class FileTableEntity 
    {
        private int 				_refCounter = 0;
        private RandomAccessFile	_file 		= null;
        
        /**
         * A missing file is created, along with its parent directories, before opening it in
         * read-write mode.
         */
        public FileTableEntity (String fullPath) throws IOException 
        {        
            File f = new File(fullPath);
            if (!f.exists ()) 
            {
                HandleFiles.createDir(f.getParent());
                f.createNewFile ();        
            }
            _file = new RandomAccessFile (f, "rw");
        }
        
        public void decreaseCounter () {
            _refCounter--;
        }
        
        public RandomAccessFile get_file () {
            return _file;
        }        
        
        public int get_refCounter () {
            return _refCounter;
        }
        
        public void increaseCounter () {
            _refCounter++;
        }                        
    }  
}
