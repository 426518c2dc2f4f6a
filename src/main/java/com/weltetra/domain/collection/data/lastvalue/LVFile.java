/*
 * Wraps a RandomAccessFile with typed, fixed-width readers and writers for the last value store's
 * binary records, and keeps its own cursor in _curPos. Each read or write calls start, which seeks
 * the possibly shared file back to that cursor, and ends with end, which stores the new file
 * pointer. That way several LVFile objects over one RandomAccessFile each keep their own place.
 * _instPos marks where the current object record began and _propPos where the current property
 * began, so nextProperty and reWritePropTime can jump relative to them. The readAndWrite methods
 * return the old value after overwriting it in place.
 */
package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.logger.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class is wrapper of the Last Value DB file.
 */
public class LVFile {

    /**
     * Field widths in bytes on disk; the string fields hold two bytes per char, so 510 bytes carry
     * 255 chars and 30 bytes carry 15.
     */
    public static final int c_OBJECT_ID_SIZE        = 4;
    
    public static final int c_PROP_ID_SIZE          = 4;
    public static final int c_PROP_IP_VAL_SIZE      = 30;
    public static final int c_PROP_NUM_VAL_SIZE     = 8;
    public static final int c_PROP_STR_VAL_SIZE     = 510;
    public static final int c_PROP_BOOLEAN_VAL_SIZE = 1;
    public static final int c_PROP_BYTE_VAL_SIZE    = 1;
    public static final int c_PROP_TIME_SIZE        = 8;
    public static final int c_PROP_TYPE_SIZE        = 2;
    public static final int c_PROP_NUM_SIZE         = 2;
    
    public static final int c_INDX_ID_SIZE          = 4;
    public static final int c_INDX_NUM_SIZE         = 2;
    
    public static final int c_PTR_FILE_SIZE         = 2;
    public static final int c_PTR_OFFSET_SIZE       = 8;
          
    private static String c_BLANKS = null;    
    static {
        // 17 blocks of 15 NUL chars give 255 NULs, exactly the char capacity of the widest string
        // field, so fixSize can always pad from it.
        String blanks15 = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
        StringBuffer sb = new StringBuffer (255);
        for (int i = 0; i < 17; i++) {
            sb.append (blanks15);
        }
        
        c_BLANKS = sb.toString ();
        blanks15 = null;
        sb = null;
    }
           
    private String            _fileName = null;
    /**
     * This wrapper's logical position; the RandomAccessFile's own pointer may be moved by other
     * wrappers sharing it.
     */
    private long              _curPos   = 0;

    private long              _instPos  = 0;
    private long              _propPos  = 0;
    private RandomAccessFile _file    = null;

    private LVFile () {}

    public LVFile (RandomAccessFile i_file, String i_fullPath) {
        _file     = i_file;
        _fileName = i_fullPath;
    }
    
    /**
     * Shares the other wrapper's file and starts at its instance and current positions, but with
     * no current property.
     */
    public LVFile (LVFile i_other) throws IOException{
        _file     = i_other._file;
        _fileName = i_other._fileName;
        _instPos  = i_other._instPos;
        _curPos   = i_other._curPos;
        
        _file.seek (_curPos);
        _propPos  = 0;
    }
    
    public void close () {
        try {
            if (_file != null)
               _file.close ();                
        }
        
        catch (Exception ex) {
            Logger.ERROR("Message: " + ex.getMessage(), ex);    
        }
    }

    public long get_instPos () {
        return _instPos;
    }
    
    public long getCurrentPos () {
        return _curPos;
    }     

    /**
     * Moves to propSize bytes past the start of the current property, which readPropID or
     * writePropID recorded.
     */
    public void nextProperty (int propSize) throws IOException {
        _file.seek (_propPos + propSize);
        end ();
    }

    /**
     * Reads the stored time, steps back its 8 bytes, writes i_time over it and returns the old
     * value; the cursor ends just after the field.
     */
    public long readAndWritePropTime (long i_time) throws IOException {
        start ();
        long time = _file.readLong();
        long offSet = _file.getFilePointer();
        offSet -= c_PROP_TIME_SIZE;
        _file.seek (offSet);
        _file.writeLong(i_time);
        end ();  
        
        return time;      
    }

    public double readAndWritePropValue (double i_val) throws IOException {
        start ();
        double val = _file.readDouble();
        long offSet = _file.getFilePointer();
        offSet -= c_PROP_NUM_VAL_SIZE; 
        _file.seek (offSet);
        _file.writeDouble(i_val);
        end (); 
        
        return val;               
    }

    public boolean readAndWritePropValue (boolean i_val) throws IOException {
        start ();
        boolean val = _file.readBoolean();
        long offSet = _file.getFilePointer();
        offSet -= c_PROP_BOOLEAN_VAL_SIZE; 
        _file.seek (offSet);
        _file.writeBoolean (i_val);
        end ();  
        
        return val;              
    }
    
    
    /**
     * The old value is returned as a signed byte, so a stored 200 comes back as -56.
     */
    public int readAndWritePropByteValue (int i_val) throws IOException {
        start ();
        int val = _file.readByte ();
        long offSet = _file.getFilePointer();
        offSet -= c_PROP_BYTE_VAL_SIZE; 
        _file.seek (offSet);
        _file.writeByte (i_val);
        end ();  
        
        return val;              
    }

    public long readAndWritePropValue (long i_val) throws IOException {
        start ();
        long val = _file.readLong();
        long offSet = _file.getFilePointer();
        offSet -= c_PROP_NUM_VAL_SIZE; 
        _file.seek (offSet);
        _file.writeLong(i_val);
        end (); 
        
        return val;               
    }
	
	
	public short readFileName () throws IOException {
        start ();
        short s = _file.readShort();
        end (); 
        
        return s;				
	}
	
	
	public int	readIndexID () throws IOException {
	    start ();
        int i = _file.readInt ();
        end ();   	
        
        return i;															
	}
    
    
    public boolean	readIsEvents () throws IOException {
	    start ();
        boolean b = _file.readBoolean ();
        end ();   	
        
        return b;															
	}
	
	
	public short readNumOfIndexes () throws IOException {
        start ();
        short s = _file.readShort();
        end (); 
        
        return s;				
	}
	
	
	public short readNumOfProps () throws IOException {
        start ();
        short s = _file.readShort();
        end (); 
        
        return s;				
	}
	
	
	/**
	 * The instance start is taken before reading, so _instPos points at this record's first byte.
	 */
	public int	readObjID () throws IOException {
	    start ();  
        _instPos = _curPos;	    
        int i = _file.readInt ();
        end ();   	
        
        return i;															
	}


	public long readOffset () throws IOException {
	    start ();
	    long l = _file.readLong ();
	    end ();
	    
	    return l;
	}
	
	
	/**
	 * Records where the property begins, for later use by nextProperty and reWritePropTime.
	 */
	public int readPropID () throws IOException {
	    start ();
	    _propPos = _curPos;
        int i = _file.readInt ();
        end ();   	
        
        return i;															
	}
	

	public long readPropTime () throws IOException {
        start ();
        long l = _file.readLong();
        end (); 
        
        return l;				
	}
	
	
	public short readPropType () throws IOException {
	    start ();
        short s = _file.readShort();
        end (); 
        
        return s;						
	}
	
	
	/**
	 * Skips start because readIndexVal, its only caller, has already positioned the file.
	 */
	private short readSizeOfValue () throws IOException {
        short s = _file.readShort();
        end (); 
        
        return s;						
	}
	
	/**
	* readString ()
	* @param size - Size of physical string (count 2 bytes for each char).
	* @return resizied string
	*/
	public String readString (int size) throws IOException {
        // All size bytes are always consumed, but the text stops at the first NUL char, so padding
        // added by fixSize is dropped. For example, size 30 holding "abc" plus 12 NULs returns
        // "abc" and advances 30 bytes.
        start ();
		byte[] bArr = new byte[size];
		_file.readFully(bArr);
		int len = size / 2;
		int i = 0;
		char[] cArr = new char[len];
		char ch = '\0';
		for (; i < len; i++) {
			// chars are stored big-endian, as written by writeChars
			ch = (char) (((bArr[i * 2] & 0xff) << 8) | (bArr[i * 2 + 1] & 0xff));
			if (ch == '\0')
				break;
				
			cArr[i] = ch;
		}
		
		String str = new String(cArr, 0, i);
        end ();
		return str;
	}
		
	
	/**
	 * Positions both the cursor and the instance start at the pointer's offset; _propPos becomes
	 * NOT_SAVED, so no property is current. Errors are logged, not thrown.
	 */
	public void setFilePos (LVPointer i_InstPos) {
        try {
            if (_file != null) {
                _instPos = i_InstPos.get_filePos();
                _file.seek (_instPos);
                _propPos = ILVConstants.NOT_SAVED;
                _curPos = _instPos;                        
            }
        }
        
        catch (Exception ex) {
            Logger.ERROR("Message: " + ex.getMessage(), ex);    
        }    
	}
	
	
	public void writeID  (int i_ID) throws IOException{
	    start ();
        _file.writeInt(i_ID);		
	    end ();
	}
	
	
	public void writeNumberOf (short i_num) throws IOException{
	    start ();
		_file.writeShort(i_num);		    
        end ();
	}
	
	
	/**
	 * Forces a string to exactly i_limit/2 chars by cutting or padding with NULs, so writeChars
	 * always fills the field. For example, "abc" with limit 30 becomes "abc" plus 12 NULs, 15
	 * chars or 30 bytes.
	 */
	private String fixSize (String i_str, int i_limit) {
        int maxChars = i_limit / 2;
	    String ret = null;
        
        int strLen = i_str.length ();
        if (strLen == maxChars)
            ret = i_str;
        else
        if (strLen > maxChars)
            ret = i_str.substring (0, maxChars);
        else {
            ret = i_str + c_BLANKS.substring (strLen, maxChars);
        }
        
        return ret; 
	}
         

	/**
	 * readString leaves the pointer after the 510-byte field, so stepping back 510 bytes rewrites
	 * the same field.
	 */
	public String readAndWritePropValue (String i_val) throws IOException {
        start ();
        String val = readString (c_PROP_STR_VAL_SIZE);
        long offSet = _file.getFilePointer();
        offSet -= c_PROP_STR_VAL_SIZE;
        _file.seek (offSet);
        _file.writeChars(fixSize (i_val, c_PROP_STR_VAL_SIZE));
        end (); 
        
        return val;           
	}


	public String readAndWritePropIPValue (String i_val) throws IOException {
        start ();
        String val = readString (c_PROP_IP_VAL_SIZE);
        long offSet = _file.getFilePointer();
        offSet -= c_PROP_IP_VAL_SIZE;
        _file.seek (offSet);
        _file.writeChars(fixSize (i_val, c_PROP_IP_VAL_SIZE));
        end (); 
        
        return val;           
	}
	

    /**
     * Errors are logged and leave _curPos unchanged.
     */
    private void end () {
        try {
            _curPos = _file.getFilePointer();        
        }
        
        catch (Exception ex) {
            Logger.ERROR("Message: " + ex.getMessage(), ex);    
        } 
    }

	/**
	 * Sets both the cursor and the instance start to the file length, so the next writes append a
	 * new record there.
	 */
	public void gotoEOF () throws IOException {
        long eof = _file.length ();
        _file.seek (eof);
        _instPos = _curPos = _file.getFilePointer();
	}
	
	/**
	 * start is called first so the test uses this wrapper's cursor, not whatever another sharer
	 * left in the file pointer; an exception is logged and reported as not at end.
	 */
	public boolean isEOF () {
        try {
            start ();
            return _file.getFilePointer() >= _file.length ();        
        }
        
        catch (Exception ex) {
            Logger.ERROR("Message: " + ex.getMessage(), ex);
            return false;    
        }        
		
	}
	
	   
	public double readDoubleValue () throws IOException {
        start ();
        double d = _file.readDouble();
        end (); 
        
        return d;           
	}
	
	
	public boolean readBooleanValue () throws IOException {
        start ();
        boolean b = _file.readBoolean();
        end (); 
        
        return b;           
	}


    public int readByteValue () throws IOException {
        start ();
        int i = _file.readByte ();
        end (); 
        
        return i;           
    }

	
	/**
	 * The stored length counts chars, so it is doubled to get bytes; this matches writeIndexValue.
	 */
	public String readIndexVal () throws IOException {
        start ();
        short iValSize = readSizeOfValue ();
        String val = readString (iValSize * 2);
        end (); 
        
        return val;           
	}

	
	public long readLongValue () throws IOException {
        start ();
        long l = _file.readLong();
        end (); 
        
        return l;           
	}

	
	/**
	 * Writes at i_offset bytes past the property start, regardless of the cursor; afterwards the
	 * cursor sits just after the written time.
	 */
	public void reWritePropTime (long i_time, int i_offset) throws IOException {
        start ();
        long curOffset = _curPos - _propPos;
        _file.seek (_propPos + i_offset);
        _file.writeLong (i_time);
        end (); 		
	}

	
	/**
	 * When _curPos already equals the offset, the file pointer is not moved here, because the next
	 * start call realigns it. Returns false only after logging an exception.
	 */
	public boolean seek (long offset) {
        try {
            if (_curPos != offset) {
                _file.seek (offset);
                _curPos = offset;
            }
            return true;
        }
        
        catch (Exception ex) {
            Logger.ERROR("Message: " + ex.getMessage(), ex);
            return false;    
        }
	}
	
	
	/**
	 * Takes the other wrapper's instance and current positions and clears the current property;
	 * errors are logged, not thrown.
	 */
	public void setFilePos (LVFile i_other) {
        try {
            if (_file != null) {
                _instPos = i_other._instPos;
                _curPos   = i_other._curPos;
                _file.seek (_curPos);
                _propPos = 0;
            }
        }
        
        catch (Exception ex) {
            Logger.ERROR("Message: " + ex.getMessage(), ex);    
        }
	}
	

	/**
	 * Seeks only when the shared pointer drifted from this wrapper's cursor; a failed seek is
	 * logged and the following read or write runs from wherever the pointer is.
	 */
	private void start () {
        try {
            long filePtr = _file.getFilePointer();
            if (filePtr != _curPos)
                _file.seek (_curPos);
        }
        
        catch (Exception ex) {
            Logger.ERROR("Message: " + ex.getMessage(), ex);    
        }
	}

	
	public void writeFileName (short i_name) throws IOException {
        start ();
        _file.writeShort(i_name);
        end (); 
	}

	
	/**
	 * Writes a short char count followed by two bytes per char, with no padding, so the field's
	 * length varies with the value.
	 */
	public void writeIndexValue (String i_val) throws IOException {
        start ();
	    short len = (short) i_val.length();
	    _file.writeShort(len);
        _file.writeChars(i_val);        
        end ();          
	}


	public void writeIsEvents (boolean i_bEvents) throws IOException {
        start ();
        _file.writeBoolean(i_bEvents);
        end (); 	
	}

	
	public void writeOffset (long i_offset) throws IOException {
	    start ();
		_file.writeLong(i_offset);		
        end ();
	}
	
	
	/**
	 * The property start is recorded before the ID is written, like readPropID, so nextProperty
	 * works the same after writing.
	 */
	public void writePropID (int i_ID) throws IOException {
	    start ();
	    _propPos = _curPos;
        _file.writeInt(i_ID);		   
	    end ();		
	}


    public void writePropIPValue (String i_val) throws IOException {
        start ();
	    String fixedVal = fixSize (i_val, c_PROP_IP_VAL_SIZE);
        _file.writeChars(fixedVal);
        end ();                                   
    }


	public void writePropTime (long i_time) throws IOException {
        start ();
        _file.writeLong(i_time);
        end (); 
	}
	
	
	public void writePropType (short i_type) throws IOException {
	    start ();
		_file.writeShort(i_type);		
        end ();						
	}

    public void writePropValue (double i_val) throws IOException {
        start ();
        _file.writeDouble(i_val);
        end (); 
    }
    
    public void writePropValue (boolean i_val) throws IOException {
        start ();
        _file.writeBoolean (i_val);
        end (); 
    }

    /**
     * Only the low 8 bits are kept; for example, 300 is stored as 44.
     */
    public void writePropByteValue (int i_val) throws IOException {
        start ();
        int i = i_val & 0xFF;
        _file.writeByte (i);
        end (); 
    }
    
    public void writePropValue (long i_val) throws IOException {
        start ();
        _file.writeLong(i_val);
        end (); 
    }


    public void writePropValue (String i_val) throws IOException {
        start ();
	    String fixedVal = fixSize (i_val, c_PROP_STR_VAL_SIZE);
        _file.writeChars(fixedVal);
        end ();                                   
    }
	
	/**
	 * Returns 0 when no file is attached.
	 */
	public long length () throws IOException {
	    long len = 0l;
        if (_file != null) 
            len = _file.length ();
            
        return len;
	}

    public String toString () {
        return "File data: current position=" + _curPos + "; instance position=" + _instPos;
    }
}
