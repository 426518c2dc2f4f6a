/*
 * Identifies one object's record in the last value store by platform ID, serial number, object ID
 * and a list of IndexEntity values, and moves the object ID and index list to and from an LVFile.
 * The binary layout is an int object ID, a short count, then, for each entity, an int ID and a
 * length-prefixed char string. equalsTo compares the three key fields first and then the index
 * lists, ignoring order, and returns one of the ILVConstants IND_ codes. clone gives the copy its
 * own Vector of cloned entities.
 */
package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.common.IndexEntity;
import com.weltetra.common.SiteException;
import com.weltetra.logger.Logger;

import java.io.IOException;
import java.util.Vector;

/**
*  This class holds an index. <p>
*  Each object property value collected by the API is associated with index.
*  The index is used for searching an object properties in the LV database.
*/
public class DBIndex implements Cloneable{

	private String 	 _plid 		= null;
	private String   _sn		= null;
	private int 	 _objID             = -1;
	/**
	 * Null when built without a list; every method here treats null as an empty list.
	 */
	private Vector   _indexList 	    = null;

    /** Empty ctor */
    private DBIndex () {}
    
    /**
	* DBIndex ctor. Constructs a DBIndex object.  
	* @param i_plid - PlatformID.
	* @param i_sn - Serial number.
	* @param i_objID - Object ID.
	* @param i_indexList - List of the index entities (copied).
	* @throws SiteException - If PlatformID or Serial number are NULL.
	*/ 	    
	public DBIndex (String i_plid, String i_sn, int i_objID, Vector i_indexList) 
       throws SiteException
       {
        // Only platform ID and serial number are checked; a null list is accepted and the object
        // ID is not validated.
        if (i_plid == null  ||  i_sn == null)
            throw new SiteException("Invalid DBIndex Parameters");

          _plid     = i_plid;
          _sn	    = i_sn;
          _objID    = i_objID;
        
        // The Vector is copied, so later adds or removes on the caller's vector do not change this
        // index, although the IndexEntity objects are shared.
        if (i_indexList != null)            
          _indexList    = new Vector (i_indexList);
    }

    public int get_objID () {
       return _objID;
    }
    
    /**
     * super.clone copies the fields, so the strings are shared (they are immutable) but the list
     * is rebuilt from cloned entities. The copy's list can then be edited without touching this
     * one.
     */
    public Object clone () {
        try {
            DBIndex dbInd = (DBIndex) super.clone();
            if (_indexList != null) {
                int len = _indexList.size();
                dbInd._indexList = new Vector(len);
                for (int i = 0; i < len; i++) {
                    IndexEntity indEnt = (IndexEntity) _indexList.get(i);
                    IndexEntity newInd = (IndexEntity) indEnt.clone();
                    dbInd._indexList.addElement(newInd);
                }
            }
        
            return dbInd;
        } catch(CloneNotSupportedException cnsx) {
            return null;
        }
    }
    
    /**
     * Compares lists ignoring order and returns IND_EQUALS, IND_NOT_EQUALS or IND_MISMATCH. For
     * example, this list [(1,"a"),(2,"b")] against [(2,"b"),(1,"a")] is IND_EQUALS. Against
     * [(1,"x"),(2,"b")] it is IND_NOT_EQUALS, and against [(1,"a"),(3,"b")] it is IND_MISMATCH,
     * because ID 2 is not found.
     */
    private int indexesEquals (Vector i_otherIndList) {
        int retCode = ILVConstants.IND_EQUALS;
        Vector otherInds = null;
        // A copy is made because isIndexExists removes each matched entry; that keeps the other
        // index's list intact and stops one entry there from matching two entries here.
        if (i_otherIndList == null)
            otherInds = new Vector(0);
        else
            otherInds = new Vector(i_otherIndList);
            
        int len  = _indexList != null ? _indexList.size() : 0;        
        // Different counts give IND_MISMATCH with no value comparison; with equal counts, the
        // first result that is not IND_EQUALS stops the loop and is returned.
        if (len == otherInds.size()) {
        	for (int i = 0; i < len; i++) {
                IndexEntity ind = (IndexEntity) _indexList.elementAt(i);
                retCode = isIndexExists (otherInds, ind.getId(), ind.getValue());
                if (retCode != ILVConstants.IND_EQUALS)
                    break;
            }
        }
        else
            retCode = ILVConstants.IND_MISMATCH;
            
        return retCode;
    }
    
    /**
     * Looks up the first entry with the given ID. A matching value gives IND_EQUALS and removes
     * that entry from the vector; a different value gives IND_NOT_EQUALS; a missing ID gives
     * IND_MISMATCH and logs a warning.
     */
    private int isIndexExists (Vector i_vecOfIndxs, int i_id, String i_val) {
        int retCode = ILVConstants.IND_MISMATCH;
        IndexEntity indx = null;
        
        int len = i_vecOfIndxs != null ? i_vecOfIndxs.size() : 0;
        for (int i = 0; i < len; i++) {
            indx = (IndexEntity) i_vecOfIndxs.get(i);
            if (i_id == indx.getId()) {
                if (i_val.equals(indx.getValue())) {
                    retCode = ILVConstants.IND_EQUALS;
                    i_vecOfIndxs.remove(i);
                }
                else {
                    retCode = ILVConstants.IND_NOT_EQUALS;
                }
                break;
            }
        }
        
        if (retCode == ILVConstants.IND_MISMATCH)
            Logger.WARNING("Index mismatch for object ID=" + _objID + ". Old index ID=" + indx.getId() + "; New ID=" + i_id + '.');
        
        return retCode;
    }
   
    /**
     * Fills only the object ID and the index list, in the order write emits them; platform ID and
     * serial number are not part of the record and keep their current values. Through readObjID,
     * the LVFile also marks this spot as the start of the instance.
     */
    protected void read (LVFile filePtr) throws IOException {
        try {
            _objID = filePtr.readObjID();
            short numOfIndexes = filePtr.readNumOfIndexes();
            _indexList = new Vector(numOfIndexes);
            int indID = -1;
            String indVal = null;
            IndexEntity ind = null;
            for (int i = 0; i < numOfIndexes; i++) {
                indID = filePtr.readIndexID();
                indVal = filePtr.readIndexVal();
                // The third IndexEntity argument is always empty here, since the file holds only
                // ID and value.
                ind = new IndexEntity(indID, indVal, "");
                _indexList.add(ind);
            }
        } catch (IOException iox) {
            String fileStr = filePtr != null ? filePtr.toString() : "File: Null";
            Logger.ERROR("Failed to read DB Index. " + fileStr + " Index: " + this.toString(), iox);            
            // The failure is logged with file position and index contents and then rethrown, so
            // the caller still sees it.
            throw iox;
        }
    }
    
    /**
     * Builds, for example, "Obj ID=5 [Index ID=1 Val=a] (PLID= p1; S/N= s1)"; a null platform ID
     * or serial number prints as NULL.
     */
    public String toString () {
        StringBuffer buf = new StringBuffer(100);
        buf.append("Obj ID=");        
        buf.append(_objID);
        
        int len = _indexList != null ? _indexList.size() : 0;
        for (int i = 0; i < len; i++) {
            IndexEntity ind = (IndexEntity) _indexList.get(i);
            buf.append(" [Index ID=");
            buf.append(ind.getId());
            buf.append(" Val=");
            buf.append(ind.getValue());
            buf.append(']');
        }
        
        buf.append(" (PLID= ");            
        buf.append(_plid != null ? _plid : "NULL");        
        buf.append("; S/N= ");
        buf.append(_sn != null ? _sn : "NULL");
        buf.append(')');
        
        return buf.toString();
    }

    /**
     * Differing object ID, platform ID or serial number gives IND_NOT_EQUALS without comparing
     * lists; otherwise the result comes from indexesEquals. The argument must not be null.
     */
    public int equalsTo (DBIndex other) {
        int retCode = ILVConstants.IND_NOT_EQUALS;
        
        if (_objID == other._objID  &&  _plid.equals(other._plid)  &&  _sn.equals(other._sn)) {
            retCode = indexesEquals (other.get_indexList());
        }
        
        return retCode;
    }
  
    public Vector get_indexList () {
        return _indexList;
    }        

    public String get_plid () {
        return _plid;
    }
    
    public String get_sn () {
        return _sn;
    }
          
    protected void write (LVFile i_file) throws IOException {
        try {
            i_file.writeID (_objID);
            int len = _indexList == null ? 0 : _indexList.size();
            // The count is written as a short to match readNumOfIndexes, so a list must stay
            // within the short range to round-trip.
            i_file.writeNumberOf ((short) len);
            for (int i = 0; i < len; i++) {
                IndexEntity ind = (IndexEntity) _indexList.get(i);
                i_file.writeID(ind.getId());
                i_file.writeIndexValue(ind.getValue());
            }          
        } catch (IOException iox) {
            String fileStr = i_file != null ? i_file.toString() : "File: Null";
            Logger.ERROR("Failed to write DB Index. " + fileStr + " Index: " + this.toString(), iox);            
            throw iox;
        }
    }
}
