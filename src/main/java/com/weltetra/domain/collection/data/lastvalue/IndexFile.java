/*
 * Reads and writes LVIndexFileEntity records, one per object ID, through an LVFile over the index
 * file. findObject scans records forward from the current position and stores each object ID's
 * offset in _prevObjs, so a later lookup of a seen ID seeks straight to its record. updateObject
 * uses that lookup to rewrite an existing record in place or, when the scan ended without a match,
 * append a new record built from an LVInstance. buildTemplateFile writes one record per map entry
 * and then closes the file.
 */
package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents a physical file of indexes
 */
public class IndexFile {
	private LVFile        _file 		= null;
	/**
	 * Maps Integer object ID to Long record offset for every record read so far while scanning.
	 */
	private Hashtable   _prevObjs   = new Hashtable();
	
	private IndexFile () {}
	
	/**
	 * With bOverWrite, an existing file is deleted and recreated empty; otherwise it is reused.
	 * Missing parent directories are created.
	 */
	public IndexFile (String i_path, boolean bOverWrite) throws IOException {	
	    File f = new File(i_path);
		if (f.exists () && bOverWrite) {
			f.delete ();
        }
			
        if (!f.exists ()) {
            HandleFiles.createDir(f.getParent());
			f.createNewFile ();
        }
			
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		_file = new LVFile (raf, i_path);
	}
	
	public IndexFile (LVFile i_file) throws IOException {
		_file = i_file;
	}
	
	/**
	 * Returns null when the scan reaches the end without a match or when reading fails; the
	 * failure is only logged.
	 */
	public LVIndexFileEntity findObject (int i_objID) {
	    LVIndexFileEntity ind = null;
        Integer objID = new Integer (i_objID);
        
        try {
            // 1. Search in cache
            if (!_prevObjs.containsKey(objID)) {                
                // 2. Scan and cache objects
                while (!_file.isEOF ()) {
                    ind = readObject ();
                    _prevObjs.put (new Integer(ind.get_objID()), new Long(ind.get_objOffset()));
                    if (ind.get_objID() == i_objID)
                        break;
                        
                    ind = null;
                }
            }
            else { // Found in cache
                // A cached object is read again from its offset, so the result reflects the file's
                // current contents.
                Long offset = (Long) _prevObjs.get(objID);
                _file.seek (offset.longValue());
                ind = readObject ();
            }
        } catch (IOException iox) {
            Logger.ERROR("Failed to find object ID=" + objID + " in the index file.", iox);
        }
        
        return ind;
    }
    
    /**
     * Returns the updated or newly written entity, or null if the lookup failed before an entity
     * existed. IO errors are logged rather than thrown, since the instance data itself was already
     * saved.
     */
    public LVIndexFileEntity updateObject (LVInstance i_lvInst) {
        int objID = -999;
	    LVIndexFileEntity ind = null;
        try {
            DBIndex dbInd = i_lvInst.get_dbIndex();
            objID = dbInd.get_objID();
            ind = findObject (objID);
            if (ind != null) {
                ind.set_numOfIndexes (i_lvInst.getNumOfIndexes());
                ind.set_firstInst (i_lvInst.get_instPos());
                ind.rewrite (_file);
            }
            else {
                // An append is only safe after a miss that scanned to the end; a miss caused by a
                // read error leaves the file mid-way, which is reported here instead of writing
                // over existing records.
                if (!_file.isEOF ())
                    throw new IOException ("Index file scan did not reach the end for object ID=" + objID);
                ind = new LVIndexFileEntity (objID, null);
                ind.set_bEvent (i_lvInst.is_bEvent());
                ind.set_numOfIndexes (i_lvInst.getNumOfIndexes());
                ind.set_firstInst (i_lvInst.get_instPos());
                Vector vPatterns = buildPropPatterns (i_lvInst.getAllProperties());
                ind.set_propList (vPatterns);
                ind.write (_file);                
            }
        } catch (IOException iox) {
            Logger.ERROR("Failed to update the index file for object ID=" + objID + 
                        ", but data of the instance was saved to the LV DB.", iox);   
        }
        
        return ind;
    }
    
    /**
	* Build template file 
    */
	public void buildTemplateFile (Hashtable objTable) throws IOException {
        // Record order follows the Hashtable's iteration order, not object ID order. The finally
        // block closes the file even on failure, so this IndexFile cannot be used afterwards.
        try {
            Integer objID;
            Vector  vecProps;
        
            Iterator itr = objTable.keySet ().iterator ();
            while (itr.hasNext ()) {
                objID = (Integer) itr.next ();
                int iObjID = objID.intValue ();                
                vecProps = (Vector) objTable.get (objID);                
                LVIndexFileEntity indEnt = new LVIndexFileEntity (iObjID, vecProps);
                indEnt.write (_file);            
            }            
        }
        finally {
            _file.close ();
        }
	}
	
    /**
     * Reduces each LVProperty to a PropPattern of its ID and data type, keeping list order; a null
     * list gives an empty vector.
     */
    private Vector buildPropPatterns (Vector propsList) {
        int len = propsList != null ? propsList.size() : 0;
        int propID = ILVConstants.NOT_SAVED;
        short propType = ILVConstants.NOT_SAVED;
        LVProperty prop = null;
        Vector vPatterns = new Vector(len);
        for (int i = 0; i < len; i++) {
            prop = (LVProperty) propsList.elementAt(i);
            propID = prop.get_id();
            propType = prop.get_dataType();
            PropPattern propPat = new PropPattern (propID, propType);
            vPatterns.addElement (propPat);
        }
        
        return vPatterns;
    }
    
	public void close () {
	    if (_file != null)
			_file.close ();
	}
	
	public boolean isEOF () {
		return _file.isEOF ();
	}
	
	/**
	 * Reads one record at the LVFile's current position and leaves the position just after it.
	 */
	public LVIndexFileEntity readObject () throws IOException {
		LVIndexFileEntity indEnt = new LVIndexFileEntity ();
		indEnt.read (_file);
		return indEnt;		
	}	
}
