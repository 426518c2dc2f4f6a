package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Since the string is one of the most memory consuming object we can find,
 * we created a class that will help to save lot of memory and
 * time. The way it works is to use a temporary memory value as a StringBuffer,
 * untill we reach a certain size and than transfer it into a file and cut the
 * memory string every time. the idea is that when we use file memory we will
 * care about threads and share threads, but the time between the start of a
 * thread and it's finish is much more shorter than the life time of a page, so
 * we're not afraid synchronized the methods for any share thread.
 * 
 * It's a very simple implementation and should be
 * use like a StringBuffer or a Stirng, it have almost all the methods we need
 * to use.
 */
public class SmartString {
	/********************
	 * static/final
	 ********************/
	
	private static int c_LENTH = 10240;			// The total Lenth of each SmartString String 
	/**
	 * Size of _tempStr and of each buffer and file read; initialize() sets it to a tenth of
	 * c_LENTH.
	 */
	private static int c_TEMP_LENTH = 1024;		// The partial Lenth of each SmartString String 
	/**
	 * Limit used by isBig(), set from "siteParsingSize".
	 */
	private static int c_BIG_SIZE = 20480;		// The length of document for need to do parsing (as the site's limitaion)
	private static final int c_NO_MORE_DATA = -1;
	private static final int c_START = 0;
	
	/********************
	 * static
	 ********************/
	private static FileKey _fileKey = null;
	
	
	/********************
	 * members
	 ********************/
	private StringBuffer _bigStr;		// The partial part of big String
	/**
	 * In memory mode the content is _bigStr followed by _tempStr. In file mode it is the file
	 * followed by _tempStr, and _bigStr is null.
	 */
	private StringBuffer _tempStr;		// the - free - temporary part of big String
	/**
	 * Set to true only by setFilePath and the TempFile constructor; setString sets it back to
	 * false when writing to the file fails.
	 */
	private boolean _isFileMode;		// should be false for memory, true for file.
	/**
	 * Index of the next buffer for getNextBuffer, or c_NO_MORE_DATA once the content has been read
	 * out.
	 */
	private int _iBufferToRead;			// the index of the partial String to return

	private RandomAccessFile _raf = null;
	/**
	 * Reused read buffer for getNextBuffer; full reads hand it out directly.
	 */
	byte[] _b;
	private TempFile _tempFile = null;	// the file object - should be saved somwhere else, cause the SmartString have a different lifetime.
	private String _tempFilePath = null;	// the file path object - should be saved somwhere else, cause the SmartString have a different lifetime.

    /**
     * Constructors
     */
    public SmartString() {
    	_bigStr = new StringBuffer();
        _tempStr = new StringBuffer();
        _isFileMode = false;
        // _fileKey is static, so every construction replaces the key for all instances.
        // setFilePath takes a new key of its own when an object switches to file
        // mode.
        _fileKey = FileKeyFactory.getFileKey(this);		// start a new FileKey
    }

    public SmartString(byte[] i_byteArray) {
        this();
        append(i_byteArray);
    }

    public SmartString(String i_str) {
        this();
    	if(i_str == null) {
    		throw new NullPointerException("SmartString constructor with null input string is not allowed.");
    	}
        append(i_str);
    }
    
    public SmartString(SmartString i_sstr) {
    	this();
    	append(i_sstr);
    }
    
    public SmartString(TempFile i_file) {
    	this();
    	FileInputStream fis = null;
    	try {
    		// A file longer than c_TEMP_LENTH is kept as this object's content instead of being
    		// read in. Smaller files are read into memory in 1024-byte reads.
    		if(i_file.length() > c_TEMP_LENTH) {
    			_tempFilePath = i_file.getAbsolutePath();
    			_tempFile = i_file;
    			_tempStr = new StringBuffer();
    			_bigStr = null;
    			_isFileMode = true;
    		}
    		else {
    			int bufferSize = 1024;
    			byte[] buffer = new byte[bufferSize];
				fis = new FileInputStream(i_file);
				int bytesRead = fis.read(buffer);
				do{
					// A short read appends only the bytes actually read, zero-byte reads add
					// nothing, and the loop ends when read returns -1.
					if(bytesRead < bufferSize) {
						if(bytesRead > 0)
							append(buffer, 0, bytesRead);
					}
					else {
						append(buffer);
					}
   					bytesRead = fis.read(buffer);
				} while(bytesRead >= 0);
    		}
    	}
    	catch(Exception e) {
    		// A null file reaches this catch through the NullPointerException from length(), so
    		// the object stays empty and nothing is thrown.
    		if(i_file != null)
    			Logger.ERROR("Error when trying to build a smartString out of a file. File name = " + i_file.toString(), e);
    		else
    			Logger.ERROR("Error when trying to build a smartString out of a file.", e);
    	}
    	finally {
	   		try {
		   		if (fis != null) {
		   			fis.close();
		        }
	   		} catch (Exception e) {
	   			Logger.ERROR("Error closing stream",e);
	   		}
    	}
    }

    /**
     * Append
     */
    public void append(byte[] i_byteArray) {
    	// A null array throws NullPointerException from this call.
    	append(i_byteArray, 0, i_byteArray.length) ;
    }

    /**
     * Appends the bytes of the given array from offset (inclusive) to index
     * (exclusive), decoded as UTF, to this SmartString.
     * 
     * @param i_buffer the source bytes
     * @param offset the first byte to append
     * @param index the end position of the bytes to append
     */
    public synchronized void append(byte[] i_buffer , int offset, int index ) {
    	// 1. add to the appropriate part of the string (else)
    	// 2. check the size (if))
    	// 3. transfer to the file if needed
    	
    	int size = index - offset ;
    	// A negative size (index before offset) throws NegativeArraySizeException here, outside
    	// the try. Offsets outside the array fail in arraycopy and are only logged.
    	byte[] bytes = new byte[size];
    	try {
    		System.arraycopy(i_buffer, offset, bytes, 0, size);
        	String strToWrite = null;
        
        	strToWrite = StringUtils.toUTFString(bytes);
        	if(_isFileMode){
        		if(_tempStr.length() + bytes.length <= c_TEMP_LENTH) {
        			_tempStr.append(strToWrite);
        		}
        		else {
        			String tempStr = _tempStr.toString();
        			_tempStr = new StringBuffer();
        			updateFile(tempStr + strToWrite);
        		}
	        }
	        else {
	        	updateString(strToWrite);
	        }
    	}
    	catch (Exception e) {
     		Logger.ERROR("Exception : " , e);
    	}
    }
    
    
    /**
     * Appends the string representation of the {@code char}
     * argument to this string buffer.
     * The length of this string buffer increases by one.
     * @param i_chr Single character.
     */
    public synchronized void append(char i_chr) {
    	// 1. add to the appropriate part of the string (else)
    	// 2. check the size (if))
    	// 3. transfer to the file if needed
    	
    	try {
        	if(_isFileMode){
        		if(_tempStr.length() + 1 <= c_TEMP_LENTH) {
        			_tempStr.append(i_chr);
        		}
        		else {
        			String tempStr = _tempStr.toString();
        			_tempStr = new StringBuffer();
        			updateFile(tempStr + String.valueOf(i_chr));
        		}
	        }
	        else {
	        	updateString(String.valueOf(i_chr));
	        }
    	}
    	catch (Exception e) {
     		Logger.ERROR("Exception : " , e);
    	}
    }
    
    /**
     * Appends the given {@code String} to this SmartString.
     * The characters of the argument are appended, in order, to
     * the contents of this thread safe string buffer.  The length
     * of this thread safe string buffer increases by the length of the 
     * argument.
     * 
     * @param i_str the string to append.
     */
    public synchronized void append(String i_str) {
    	// 1. add to the appropriate part of the string (else)
    	// 2. check the size (if))
    	// 3. transfer to the file if needed
    	
    	try {
        	if(_isFileMode){
        		if(_tempStr.length() + i_str.length() <= c_TEMP_LENTH) {
        			_tempStr.append(i_str);
        		}
        		else {
        			String tempStr = _tempStr.toString();
        			_tempStr = new StringBuffer();
        			updateFile(tempStr + i_str);
        		}
	        }
	        else {
	        	updateString(i_str);
	        }
    	}
    	catch (Exception e) {
     		Logger.ERROR("Exception : " , e);
    	}
    }
    
    /**
     * Appends the string representation of the {@code StringBuffer}
     * argument to this string buffer.
     * The characters of the argument are appended, in order, to
     * the contents of this thread safe string buffer.  The length
     * of this thread safe string buffer increases by the length of the 
     * argument. 
     * 
     * @param i_str the buffer to append.
     */
    public synchronized void append(StringBuffer i_str) {
    	// 1. add to the appropriate part of the string (else)
    	// 2. check the size (if))
    	// 3. transfer to the file if needed
    	
    	try {
        	if(_isFileMode){
        		if(_tempStr.length() + i_str.length() <= c_TEMP_LENTH) {
        			_tempStr.append(i_str);
        		}
        		else {
        			String tempStr = _tempStr.toString();
        			_tempStr = new StringBuffer();
        			updateFile(tempStr + i_str.toString());
        		}
	        }
	        else {
	        	updateString(i_str.toString());
	        }
    	}
    	catch (Exception e) {
     		Logger.ERROR("Exception : " , e);
    	}
    }
    
    /**
     * Appends the string representation of the {@code SmartString}
     * argument to this string buffer.
     * 
     * The characters of the argument are appended, in order, to
     * the contents of this thread safe string buffer.  The length
     * of this thread safe string buffer increases by the length of the 
     * argument. 
     * @param i_sstr the SmartString to append.
     */
    public synchronized void append(SmartString i_sstr) {
    	// 1. add to the appropriate part of the string (else)
    	// 2. check the size (if))
    	// 3. transfer to the file if needed
    	
    	try {
        	if(_isFileMode){
        		// _tempStr goes to the file before the other object's file is copied, so the file
        		// keeps append order: this object's text, then the other file, then the other
        		// _tempStr.
        		if(i_sstr._isFileMode) {
					// set the temp string to string
        			String tempStr = _tempStr.toString();
        			_tempStr = new StringBuffer();
        			updateFile(tempStr);	

					// add the big part of this object to string
	        		updateFile(i_sstr);
	        		
	        		// add the temp part of this object to string
	        		updateFile(i_sstr._tempStr.toString());		// after the partial content of le file is added, we will never use the temp string unless it's empty
	        	}
        		else {
					// set the temp string to string
        			String tempStr = _tempStr.toString();
        			_tempStr = new StringBuffer();
        			updateFile(tempStr + i_sstr._bigStr.toString());	// merge the temp string to the big
        			
        			// add the temp part of this object to string
	        		updateFile(i_sstr._tempStr.toString());		// after the partial content of le file is added, we will never use the temp string unless it's empty
        		}
        	}
	        else {			// this object is not in file mode 
	        	if(i_sstr._isFileMode) {
	        		// Appending a file-mode SmartString switches this object to file mode as well.
	        		// Its own _bigStr and _tempStr are written first so they stay ahead of the
	        		// copied content.
	        		setFilePath();		// i_sstr is in file mode but this is memory, so set file and copy this content into the file.
					// set the temp string to string
	        		String bigStr = _bigStr.toString();		// now this string in not a bigString but just a file....
	        		String tempStr = _tempStr.toString();
	        		_bigStr = null;
	        		_tempStr = new StringBuffer();
					updateFile(bigStr + tempStr);	// merge the temp string to the big
					
					// add the big and temp parts of this object to string
	        		updateFile(i_sstr);		
	        		updateFile(i_sstr._tempStr.toString());		// after the partial content is added, we will never use the temp string unless it's empty
	        	}
	        	else {
		        	// Both parts of a memory-mode source go through updateString, so this object
		        	// may switch to file mode during the copy.
		        	updateString(i_sstr._bigStr.toString());
		        	updateString(i_sstr._tempStr.toString());		// we can do that cause with it's set function in memory mode
	        	}
	        }
    	}
    	catch (Exception e) {
     		Logger.ERROR("Exception : " , e);
    	}
    }
    
    
    /**
     *  Compares the given string with the current SmartString.
     * 
     * @param str
     * @return
     */
    public boolean equals(String str) {
    	// These overloads do not override Object.equals, so equals(Object) and collections still
    	// compare by identity.
    	return toString().equals(str);
    }
    
    /**
     *  Compares the given smartString with the current SmartString.
     * 
     * @param smart
     * @return
     */
    public boolean equals(SmartString smart) {
    	// A null argument throws NullPointerException here, while equals(String) with null returns
    	// false.
    	return toString().equals(smart.toString());
    }
    
    /**
     * Compares the given string with the current SmartString, ignoring case.
     * @param str
     * @return
     */
    public boolean equalsIgnoreCase(String str) {
    	return toString().equalsIgnoreCase(str);
    }
    
    /**
     * Compares the given string with the current SmartString, ignoring case.
     * @param smart
     * @return
     */
    public boolean equalsIgnoreCase(SmartString smart) {
    	return toString().equalsIgnoreCase(smart.toString());
    }
    
    
    /**
     * Finalize
     * Closes the reader opened by start(), if still open.
     */
    @Override
    public void finalize() {
    	try{
   			// Closes a reader left open when an iteration stops before the end.
   			if(_raf != null) {
   				_raf.close();
   				_raf = null;
   			}
    	}
    	catch(Exception e) {
    		Logger.ERROR("Error in finalize file " + _tempFilePath, e);
    	}
    }
    
    
    /**
     * 	Returns the next byte[] in the For loop
     * @return
     */
    public synchronized byte[] getNextBuffer() throws Exception {
    	byte[] b = null ;
    	try {
	        // it's working with different logic when it's file mode
	        if(_isFileMode){
	        	try{	
		        	if(_iBufferToRead != c_NO_MORE_DATA) {
		        		// Each call reads at most c_TEMP_LENTH bytes into the shared _b. A full
		        		// read leaves b null, so the finally block returns _b itself, and the next
		        		// call overwrites that same array. Callers must consume or copy a buffer
		        		// before asking for the next one.
		        		int length = _raf.read(_b, 0,c_TEMP_LENTH);
		        		if(length == c_NO_MORE_DATA){
		        			// At the end of the file the trailing _tempStr is returned as the last
		        			// buffer, because start() does not move it into the file.
		        			b = StringUtils.fromUTFString(_tempStr.toString());
		        			_b = null;
		        			_iBufferToRead = c_NO_MORE_DATA;
		        		}
		        		else if(length < c_TEMP_LENTH) {
	        			b = new byte[length];
	        			System.arraycopy(_b, 0, b,0 , length );
	        			}
		        	}
	        	}
	        	catch(Exception e) {
	    			// A read error in file mode is logged as a warning and ends the iteration, while
	    			// errors in memory mode are rethrown below.
	    			Logger.WARNING("failed to get Next Buffer " +e.getMessage(),e);
	    			_iBufferToRead = c_NO_MORE_DATA;
	    		} 
	        }
	        else {
	        	try{
					// In memory mode, buffer k covers characters k*c_TEMP_LENTH up to
					// (k+1)*c_TEMP_LENTH of _bigStr followed by _tempStr. With 1024 and a _bigStr
					// of 2500 chars, buffers 0 and 1 come whole from _bigStr. Buffer 2 takes its
					// last 452 chars plus up to 572 chars of _tempStr.
					if((_iBufferToRead +1) * c_TEMP_LENTH < _bigStr.length()){		// we can return a unit from the big part of the string
						_b = StringUtils.fromUTFString(_bigStr.substring(_iBufferToRead * c_TEMP_LENTH, (_iBufferToRead +1) * c_TEMP_LENTH));
					}
					else if(_iBufferToRead * c_TEMP_LENTH < _bigStr.length()){	// we have only part of a unit from the big part of the string, and the rest from the tempString
						String answer = _bigStr.substring(_iBufferToRead * c_TEMP_LENTH);
						if(c_TEMP_LENTH - answer.length() < _tempStr.length()){	// we have enough tempStr to return a unit
							answer += _tempStr.substring(0, c_TEMP_LENTH - answer.length());
							_b = StringUtils.fromUTFString(answer); 
						}
						else {		// there isn't enough tempStr to return a unit, so it's the end of the string...
							answer += _tempStr;
							b = new byte[answer.length()];
							b = StringUtils.fromUTFString(answer);
							_b = null;
							_iBufferToRead = c_NO_MORE_DATA;
						}
					}
					else if(_tempStr != null && _tempStr.length()>= 1 && _iBufferToRead * c_TEMP_LENTH <= _bigStr.length() + _tempStr.length()) {	// here we have only the tempPart of the string to return, so we will return only a part of it cause we don't know if more is added....
						String answer = _tempStr.substring(_iBufferToRead * c_TEMP_LENTH - _bigStr.length());
						b = StringUtils.fromUTFString(answer); 
						_b = null;
						_iBufferToRead = c_NO_MORE_DATA;
					}
					else {
						_b = null;
						_iBufferToRead = c_NO_MORE_DATA;	// we already returned all the string
					}
				}
				catch(Exception e) {
					_b = null;
					String error = "Error while trying get buffer number " + _iBufferToRead + " from free memory. ";
				 	Logger.ERROR(error,e);
				 	// Memory-mode errors leave _b null and reach the caller as a new Exception.
				 	throw new Exception(error);
				}
			}
		} finally {
			// The index only advances while data remains. The call that detects the end still
			// returns the last bytes in b, closes the reader and makes hasNext() return false from
			// then on.
			if(_iBufferToRead != c_NO_MORE_DATA) {
   			_iBufferToRead++;
   			if( b == null ) {
   				b = _b;
   			}
   		} else {
				try { 
					if(_raf != null) {
						_raf.close();
					}
					_b = null ;
				} catch( java.io.IOException ioe) {
					Logger.ERROR("Fail close socket ", ioe);
				}
			}
		}

		return b ;
    }
    
    
    /**
     * returns a smartString from the start node (not including the string of the start node) to the end of the end node
     * (including the end node). the first start node found is used.
     * 
     * @param startStr The string before the wanted string
     * @param endStr	The string after the wanted string
     * @return the string up to and including the first next ending node
     */
    public SmartString getSmartStringBlock(String startStr, String endStr) {
    	int start = -1;
    	int end = -1;
    	try {
    		start = indexOf(startStr);
	    	if(start == -1) {
	    		return null;
	    	}
	    	end = indexOf(endStr, start);
	    	if(end == -1) {
	    		return null;
	    	}
	    	
	    	// The block starts after startStr and ends after endStr, so endStr is included. For
	    	// "a<b>x</b>" with "<b>" and "</b>" the result is "x</b>". The search for endStr
	    	// starts at the beginning of startStr, and null is returned when either is missing.
	    	return subSmartString(start + startStr.length(), end + endStr.length());
    	} catch (Exception e) {
    		Logger.ERROR("Error getting smart string block. Starting node = " + startStr + ", Ending node = " + endStr, e);
    		return null;
    	}
    }
    
    /**
     * Tests if the SmartString have more data set to read.
     *
     * @return true if still have more data as unit string
     */
    public boolean hasNext() {
        // Before start() has been called the index is 0, so this returns true.
        if(_iBufferToRead == c_NO_MORE_DATA)
            return false;
        else
            return true;
    }
    
    
    /**
     * Returns the index within this string of the first occurrence of the specified substring.
     * @param string
     * @return
     */
    public int indexOf(String string) {
    	// Moving _tempStr into the file first lets the search see the whole content in one place;
    	// afterwards _tempStr is empty.
    	if(_isFileMode) {
    		String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			updateFile(tempStr);
			RandomAccessFile raf = null;
			try {
				tempStr = new String();
				int counter = 0;
				// The first read takes string.length() extra bytes so the carry-over can start at
				// offset c_TEMP_LENTH. Later reads are prefixed with that carry, so a match split
				// across two reads is still found. With 1024 and "abc", the first read covers
				// bytes 0..1026, the carry is bytes 1024..1026, and counter becomes 1024, the
				// position where the carry starts.
				byte[] b = new byte[c_TEMP_LENTH + string.length()];
				raf = new RandomAccessFile(_tempFile, "r");
				int len = raf.read(b, 0, c_TEMP_LENTH + string.length());
				if(len != c_NO_MORE_DATA) {
					if(new String(b,0,len).indexOf(string) != -1)
						return new String(b,0,len).indexOf(string);
				}
				else if (len == c_NO_MORE_DATA) {
					return -1;
				}
				// counter always holds the file position where tempStr begins, so counter plus the
				// index found in tempStr and the chunk gives the position in the file.
				counter += len - string.length();
				tempStr = new String(b, c_TEMP_LENTH, string.length());
				b = new byte[c_TEMP_LENTH];
				do{
					len = raf.read(b, 0, c_TEMP_LENTH);
					if(len != c_NO_MORE_DATA) {
						if((tempStr + new String(b,0,len)).indexOf(string) != -1)
							return counter + (tempStr + new String(b,0,len)).indexOf(string);
					}
					else if (len == c_NO_MORE_DATA) {
						return -1;
					}
					counter += len;
					// Only a full read keeps a carry, since a short read means the file is ending.
					if(len == c_TEMP_LENTH)
						tempStr = new String(b, len - string.length(), string.length());
					else
						tempStr = new String();
				}while(len != c_NO_MORE_DATA);
			} catch (IOException ioe) {
				Logger.ERROR("IOException : when trying to find index of " + string + " from " + _tempFile.getAbsolutePath(), ioe);
			} finally {
    			try {
    				if(raf != null) {
    					raf.close();
    				}
    			} catch(IOException ioe) {
    				Logger.ERROR("IOException : when trying to find index of " + string + " from " + _tempFile.getAbsolutePath(), ioe);
    				return -1;
    			}
    		}
			return -1;
    	}
    	return (_bigStr.toString() + _tempStr.toString()).indexOf(string);
    }
    
    
    /**
     * Returns the index within this string of the first occurrence of the specified substring, starting at the specified index.
     * @param string
     * @return
     */
    public int indexOf(String string, int fromIndex) {
    	if(_isFileMode) {
    		String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			updateFile(tempStr);
			tempStr = new String();
			// The search starts at fromIndex in the file, so counter starts there too and the
			// returned index is counted from the start, not from fromIndex.
			int counter = fromIndex;
			RandomAccessFile raf = null;
			try {
				byte[] b = new byte[c_TEMP_LENTH + string.length()];
				raf = new RandomAccessFile(_tempFile, "r");
				raf.seek(fromIndex);
				int len = raf.read(b, 0, c_TEMP_LENTH + string.length());
				if(len != c_NO_MORE_DATA) {
					if(new String(b,0,len).indexOf(string) != -1)
						return counter + new String(b,0,len).indexOf(string);
				}
				else if (len == c_NO_MORE_DATA) {
					return -1;
				}
				counter += len - string.length();
				tempStr = new String(b, c_TEMP_LENTH, string.length());
				b = new byte[c_TEMP_LENTH];
				do{
					len = raf.read(b, 0, c_TEMP_LENTH);
					if(len != c_NO_MORE_DATA) {
						if((tempStr + new String(b,0,len)).indexOf(string) != -1)
							return counter + (tempStr + new String(b,0,len)).indexOf(string);
					}
					else if (len == c_NO_MORE_DATA) {
						return -1;
					}
					counter += len;
					if(len == c_TEMP_LENTH)
						tempStr = new String(b, len - string.length(), string.length());
					else
						tempStr = new String();
				}while(len != c_NO_MORE_DATA);
			} catch (IOException ioe) {
				Logger.ERROR("IOException : when trying to find index of " + string + " from " + _tempFile.getAbsolutePath(), ioe);
			} finally {
    			try {
    				if(raf != null) {
    					raf.close();
    				}
    			} catch(IOException ioe) {
    				Logger.ERROR("IOException : when trying to find index of " + string + " from " + _tempFile.getAbsolutePath(), ioe);
    				return -1;
    			}
    		}
			return -1;
    	}
    	return (_bigStr.toString() + _tempStr.toString()).indexOf(string, fromIndex);
    }

    /**
     * read the system properties for the sizes used by this module
     * <p>
     * "siteParsingSize" sets the parsing size limit (default 20480) and
     * "SmartStringSize" sets the total size kept in memory (default 10240,
     * at least 1024). The partial size is a tenth of the total size.
     */
    public static void initialize(){
    	// init the big string size
		String size = System.getProperty("siteParsingSize", "20480");
		try {
			c_BIG_SIZE = Integer.parseInt(size);
			Logger.LOG("Set the value of the Parsing size to: " + c_BIG_SIZE);
		} catch (Exception e) {
			// On a parse failure c_BIG_SIZE keeps its previous value.
			Logger.ERROR("Failed set the value of the Parsing size to: " + size);
		}
		
		// init the smartstring size
		size = System.getProperty("SmartStringSize", "10240");
		try {
			// Values up to 1024 are raised to 1024, so c_TEMP_LENTH is at least 102. A value that
			// fails to parse restores 10240.
			c_LENTH = Integer.parseInt(size);
			if (c_LENTH <= 1024)
				c_LENTH = 1024;
		} catch (Exception e) {
			Logger.ERROR("Fail set the size of the SmartString to: " + size);
			c_LENTH = 10240;
		}
		// The default 10240 gives 1024; 20000 would give 2000.
		c_TEMP_LENTH = c_LENTH / 10;
		Logger.LOG("Set the value of the SmartString to: " + c_LENTH);
    }
    
    
    /**
     * Returns if the string is too big to do parsing for. 
     */
    public boolean isBig(){
    	if(!_isFileMode){
    		if(length() > c_BIG_SIZE)
    			return true;
    		else
    			return false;
    	}
    	else {
    		// In file mode the length counts the bytes in the file plus the chars of _tempStr.
    		if(length() > c_BIG_SIZE)
    			return true;
    		else
    			return false;
    	}
    }

    /**
     * Returns the length of the content, from the file or from memory.
     */
    public int length() {
    	try {
    		if(_isFileMode){
    			File file = _tempFile;
    			// The file length counts bytes while _tempStr counts chars, and the file length is
    			// cast to int.
    			return ((int)file.length()) + _tempStr.length();
    		}
    		else {
    			return _bigStr.length() + _tempStr.length();
    		}
    	}
    	catch (Exception e) {
    		Logger.ERROR("Exception : " , e);
    		return 0;
    	}
    }
    
    
    /**
     * Create the path for the file to copy the SmartString to.
     */
    private void setFilePath(){
    	// Only the first switch creates the file; later calls keep the existing path and mode.
    	if (_tempFilePath == null) {
			 _tempFilePath = FileKeyFactory.getFileKey(this).getFullPathKey();
			_tempFile = new TempFile(_tempFilePath);
			_isFileMode = true;
		}
    }
    
    
    /**
     * 	the method to return the string to None File mode
     * @param i_str
     */
    private void setString(String i_str) {
    	try {
    		// Called when writing to the file fails, so the object goes back to memory mode and
    		// keeps the text there.
    		_isFileMode = false;
	    	if(_tempStr == null)
	    		_tempStr = new StringBuffer();
	    	if(_bigStr == null)
	    		_bigStr = new StringBuffer();
	    	if(_tempStr.length() + i_str.length()<= c_TEMP_LENTH) {
	    		_tempStr.append(i_str) ;
	    	}
	    	else {
	    		_bigStr.append(_tempStr + i_str);
	    		_tempStr = new StringBuffer();
	    	}
    	}
    	catch(Exception e) {
    		Logger.ERROR("FATAL ERROR !!!! Error while update the free memory ", e);
    	}
    }
    
    
    /**
     * 	the method to return the string to None File mode
     * @param i_sstr
     */
    private void setString(SmartString i_sstr) {
    	FileInputStream fis = null;
    	_isFileMode = false;
    	boolean moreData = true;
    	try {
			final int MAX_BUFFER_SIZE = 16384; //init range for 16KB
                	
			fis = new FileInputStream(i_sstr._tempFile);
			int bufferSize = (fis.available()>MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : fis.available());
			byte[] buffer = new byte[bufferSize];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while (moreData){
    			int bytesRead = fis.read(buffer);
                
            	if (bytesRead <= 0) {
    				moreData = false;
    			}
    			else {
    				if (fis.available()<MAX_BUFFER_SIZE){
    					bytes.write(buffer, 0, bytesRead);
    					buffer = new byte[fis.available()];
    				} 
    				else{
    					bytes.write(buffer, 0, bytesRead);
    				}
    			}
			}
			setString(StringUtils.toUTFString(bytes.toByteArray()));
		}
		catch (Exception e) {
			Logger.ERROR("Fatal Error!!! data didn't save because FileInputStream problems (file: " + _tempFilePath + " )", e);
		}
		finally {
	   		try {
		   		if (fis != null) {
		   			fis.close();
		        }
	   		} catch (Exception e) {
	   			Logger.ERROR("Error closing stream",e);
	   		}
    	} 
    }
    
    
    /**
     * Initialize the smartString for returning data.
    */
    public void start() throws Exception {
    	_iBufferToRead = c_START;
		if(_isFileMode){
			// The reader stays open until getNextBuffer reaches the end, start is called again or finalize runs.
			if(_raf != null)
				_raf.close();
			_raf = new RandomAccessFile(_tempFile, "r");
			_b = new byte[c_TEMP_LENTH];
		}		
		else {
			// Empty memory content ends the iteration at once. File mode always allows at least
			// one call, which returns the _tempStr bytes.
			if(_tempStr.length() == 0 && _bigStr.length() == 0)
				_iBufferToRead = c_NO_MORE_DATA;
		}
    }
    
    /**
     * Tests if this string starts with the specified prefix.
     * 
     * @param prefix
     * @return
     */
    public boolean startsWith(String prefix) {
    	RandomAccessFile raf = null;
    	int length = prefix.length();
    	try {
	    	// In file mode only the file is compared, not _tempStr.
	    	if (_isFileMode) {
				byte[] b = new byte[length];
				raf = new RandomAccessFile(_tempFile, "r");
	   			raf.read(b);
				return prefix.equals(new  String(b, 0, length));
	    	}
			else if(_bigStr.length() >= length){
				return (_bigStr.toString()).startsWith(prefix);
			}
			else if(_bigStr.length() + _tempStr.length() >= length){
				return (_bigStr.toString() + _tempStr.toString()).startsWith(prefix);
			}
    	} catch (IOException ioe) {
    		Logger.ERROR("IOException : when trying compare SmartString with " + prefix, ioe);
    	} finally {
    		try {
    			if(raf != null) {
    				raf.close();
    			}
    		} catch(IOException ioe) {
    			Logger.ERROR("IOException : when trying compare SmartString with " + prefix, ioe);
    			return false;
    		}
    	}
    	return false;
    }
    
    
    /**
     * 	Returns a new SmartString that contains a subsequence of characters currently contained in this 
     * SmartString. The substring begins at index start and extends to the end of the SmartString.
     * 
     * @param start
     * @return
     * @throws IndexOutOfBoundsException
     */
    public SmartString subSmartString(int start) throws IndexOutOfBoundsException {
    	if (start < 0) {
    		throw new IndexOutOfBoundsException("Can't find required substring in file " + _tempFile.getAbsolutePath() +
					" wrong parameters : startIndex=" + start );
    	}
    	if (_isFileMode) {
    		String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			RandomAccessFile raf = null;
			updateFile(tempStr);
			try{
				raf = new RandomAccessFile(_tempFile, "r");
				// end is the file length after _tempStr has been moved into the file.
				int end = (int)raf.length();
				raf.seek(start);
				int bytesToRead = c_TEMP_LENTH;
				byte[] b = new byte[bytesToRead];
				SmartString ss = new SmartString();
				int len;
				do{
					// The last piece is sized to the bytes left, and a zero-size step returns the
					// collected SmartString. With 1024, a 2500-byte file and start 100, the reads
					// are 1024, 1024 and 352 bytes, then the zero-size step returns.
					if(start + c_TEMP_LENTH <= end) {
						bytesToRead = c_TEMP_LENTH;
					}
					else {
						bytesToRead = end - start;
						b = new byte[bytesToRead];
					}
					if(bytesToRead == 0) {
						return ss;
					}
					len = raf.read(b, 0, bytesToRead);
					start += bytesToRead;
					if(len != c_NO_MORE_DATA) {
						ss.append(b);
					}
				}while(len >= bytesToRead);
				
				throw new IndexOutOfBoundsException("Can't find required substring in file " + _tempFile.getAbsolutePath());
			}
			catch (IOException ioe){
				Logger.ERROR("IOException : when trying get subSmartString from " + _tempFile.getAbsolutePath(), ioe);
				return null;
			} finally {
    			try {
    				if(raf != null) {
    					raf.close();
    				}
    			} catch(IOException ioe) {
    				Logger.ERROR("IOException : when trying get subSmartString from " + _tempFile.getAbsolutePath(), ioe);
    				return null;
    			}
    		}
    	}
    	return new SmartString((_bigStr.toString() + _tempStr.toString()).substring(start));
    }
    
    
    /**
     * Returns a new SmartString that contains a subsequence of characters currently contained in this 
     * SmartString. The substring begins at index start and extends to the character at index end - 1.
     * 
     * @param start
     * @param end
     * @return
     * @throws IndexOutOfBoundsException
     */
    public SmartString subSmartString(int start, int end) throws IndexOutOfBoundsException {
    	if (start > end || start < 0) {
    		throw new IndexOutOfBoundsException("Can't find required substring in file " + _tempFile.getAbsolutePath() +
					" wrong parameters : startIndex=" + start + " endIndex=" + end);
    	}
    	if (_isFileMode) {
    		String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			RandomAccessFile raf = null;
			// _tempStr goes into the file first so the positions cover the whole content.
			updateFile(tempStr);
			try{
				raf = new RandomAccessFile(_tempFile, "r");
				raf.seek(start);
				int bytesToRead = c_TEMP_LENTH;
				byte[] b = new byte[bytesToRead];
				SmartString ss = new SmartString();
				int len;
				do{
					// end is exclusive. A read shorter than requested ends the loop and throws
					// IndexOutOfBoundsException.
					if(start + c_TEMP_LENTH <= end) {
						bytesToRead = c_TEMP_LENTH;
					}
					else {
						bytesToRead = end - start;
						b = new byte[bytesToRead];
					}
					if(bytesToRead == 0) {
						return ss;
					}
					len = raf.read(b, 0, bytesToRead);
					start += bytesToRead;
					if(len != c_NO_MORE_DATA) {
						ss.append(b);
					}
				}while(len >= bytesToRead);
				
				throw new IndexOutOfBoundsException("Can't find required substring in file " + _tempFile.getAbsolutePath());
			}
			catch (IOException ioe){
				Logger.ERROR("IOException : when trying get subSmartString from " + _tempFile.getAbsolutePath(), ioe);
				return null;
			} finally {
    			try {
    				if(raf != null) {
    					raf.close();
    				}
    			} catch(IOException ioe) {
    				Logger.ERROR("IOException : when trying get subSmartString from " + _tempFile.getAbsolutePath(), ioe);
    				return null;
    			}
    		}
    	}
    	
    	return new SmartString((_bigStr.toString() + _tempStr.toString()).substring(start, end));
    }
    
    
    /**
     * 	Returns a new string that contains a subsequence of characters currently contained in this 
     * SmartString. The substring begins at index offset and extends to the end of the SmartString.
     * @param offset
     * @return
     * @throws IndexOutOfBoundsException
     */
    public String substring(int offset) throws IndexOutOfBoundsException {
    	if (offset < 0) {
    		throw new IndexOutOfBoundsException("Can't find required substring in file " + _tempFile.getAbsolutePath() +
					" wrong parameters : startIndex=" + offset + " is negative.");
    	}
    	if (_isFileMode) {
    		String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			updateFile(tempStr);
			RandomAccessFile raf = null;
			try{
				String answer = new String();
				byte[] b = new byte[c_TEMP_LENTH];
				raf = new RandomAccessFile(_tempFile, "r");
				raf.seek(offset);
	 			int len;
	 			do{
	 				len = raf.read(b, 0, c_TEMP_LENTH);
	 				if(len != c_NO_MORE_DATA) {
			 			answer += StringUtils.toUTFString(b, 0, len, "UTF-8");
	 				}
	 			}while(len != c_NO_MORE_DATA);
				// In file mode an offset at or past the end throws, while in memory mode it
				// returns an empty string.
				if(answer.length() < 1) {
					throw new IndexOutOfBoundsException("Can't find required substring in file " + _tempFile.getAbsolutePath());
				}
		 		
		 		return answer;
			}
			catch (IOException ioe){
				Logger.ERROR("IOException : when trying get substring from " + _tempFile.getAbsolutePath(), ioe);
				return null;
			} finally {
    			try {
    				if(raf != null) {
    					raf.close();
    				}
    			} catch(IOException ioe) {
    				Logger.ERROR("IOException : when trying get substring from " + _tempFile.getAbsolutePath(), ioe);
    				return null;
    			}
    		}
    	}
    	return (_bigStr.toString() + _tempStr.toString()).substring(offset);
    }
    
    
    /**
     * Returns a new string that contains a subsequence of characters currently contained in this 
     * string. The substring begins at index start and extends to the character at index end - 1.
     * 
     * @param start
     * @param end
     * @return
     * @throws IndexOutOfBoundsException
     */
    public String substring(int start, int end) throws IndexOutOfBoundsException {
    	if (start > end || start < 0) {
    		throw new IndexOutOfBoundsException("Can't find required substring in file " + _tempFilePath +
					" wrong parameters : startIndex=" + start + " endIndex=" + end);
    	}
    	if (_isFileMode) {
    		String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			updateFile(tempStr);
			RandomAccessFile raf = null;
			try{
				byte[] b = new byte[end - start];
				raf = new RandomAccessFile(_tempFile, "r");
				raf.seek(start);
				int len = raf.read(b, 0,end - start);
				// Fewer bytes than end - start means the range passes the end of the file.
				if(start + len < end) {
					throw new IndexOutOfBoundsException("Can't find required substring in file " + _tempFile.getAbsolutePath());
				}
												
				return StringUtils.toUTFString(b, 0, len, "UTF-8");
			}
			catch (IOException ioe){
				Logger.ERROR("IOException : when trying get substring from " + _tempFile.getAbsolutePath(), ioe);
				return null;
			} finally {
    			try {
    				if(raf != null) {
    					raf.close();
    				}
    			} catch(IOException ioe) {
    				Logger.ERROR("IOException : when trying get substring from " + _tempFile.getAbsolutePath(), ioe);
    				return null;
    			}
    		}
    	}
    	return (_bigStr.toString() + _tempStr.toString()).substring(start, end);
    }
    
    
    /**
     * Returns the SmartString data in a lower case String.
     * 
     * @return
     */
    public String toLowerCase() {
    	return toString().toLowerCase();
    }
    
    
    /**
     * Returns the SmartString data in a String, read from the file in file mode
     * or from the BigString and Temp String in memory mode.
     * 
     * @return
     */
    @Override
    public synchronized String toString() {
    	// Returns null when the file cannot be read.
    	try	{
    		if(_isFileMode)
    			return HandleFiles.readToString(_tempFile) + _tempStr.toString();
    		return _bigStr.toString() + _tempStr.toString();
    	}
    	catch(Exception e){
    		Logger.ERROR("Fail get file content of : " + _tempFile.getAbsolutePath(), e);
    		return null;
    	}
    }
    
    
    /**
     * Returns the SmartString data in a StringBuffer, read from the file in file mode
     * or from the BigString and Temp String in memory mode.
     * 
     * @return
     */
    public synchronized StringBuffer toStringBuffer() {
    	try	{
    		if(_isFileMode)
    			return new StringBuffer(HandleFiles.readToString(_tempFile)).append(_tempStr);
    		return new StringBuffer(_bigStr.toString() + _tempStr.toString());
    	}
    	catch(Exception e){
    		Logger.ERROR("Fail get file content of : " + _tempFile.getAbsolutePath(), e);
    		return null;
    	}
    }
    
    
    /**
     * 	the method to add the string in File mode; falls back to memory if the file can't be written
     * @param i_str
     */
    private void updateFile(String i_str) {
		UTFFileWriter fw = null;
    	try{
    		fw = new UTFFileWriter(_tempFilePath, true, true);
    		fw.write(i_str);
		} catch(Exception e) {
			Logger.ERROR("Fatal Error !! Fail update file " + _tempFilePath + ". maybe the file is missing/readOnly or socket problem. ", e);
			// On any write failure the stored file content and the text go to memory and the object
			// leaves file mode.
			setString(this);
			setString(i_str);
		} finally {
			try {
				if (fw != null) {
					// Flush and close each have their own try so close still runs when flush
					// fails.
					fw.flush();
				}
			}catch( IOException ioe) {
     			Logger.LOG(ioe.getMessage());
     		}
		    try {
		    	if (fw != null) {
		    		fw.close();
		    	}
		    } catch(IOException ioe) {
     			Logger.LOG(ioe.getMessage());
     		}
		}
    }
    
    
    /**
     * 	the method to return the string to File mode - ONLY FROM ANOTHER SMARTSTRING IN FILE MODE!!!!
     * @param i_sstr
     */
    private void updateFile(SmartString i_sstr) {
    	FileInputStream fis = null;
    	UTFFileWriter fw = null;
    	try {
    		fw = new UTFFileWriter(_tempFilePath, true, true);
    	} catch (Exception e) {
    		// If the writer cannot be opened, the other object's file content is loaded into
    		// memory instead.
    		setString(i_sstr);
    		Logger.ERROR("Exception while trying create EncodedFileWriter for file " + _tempFile.getAbsolutePath(), e);
    		return;
    	}
    	try {
	    	boolean moreData = true;
			final int MAX_BUFFER_SIZE = 16384; //init range for 16KB
                	
			fis = new FileInputStream(i_sstr._tempFile);
			// Decoded as one stream, so a character split across reads stays whole.
			InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
            char[] buffer = new char[MAX_BUFFER_SIZE];
 
            while (moreData){
            	int charsRead = reader.read(buffer);
            	if (charsRead <= 0) {
   					moreData = false;
    			}
    			else {
    				fw.write(new String(buffer, 0, charsRead));
    			}
            }
            fw.flush();
            
		}
		catch (Exception e) {
			setString(i_sstr);
			Logger.ERROR("Error while copying data from file " + i_sstr._tempFilePath + " to file " + _tempFilePath, e);
		}
		finally {
				try {
					if (fw != null) {
						fw.close();
			         }
					if ( fis != null) {
			        	fis.close();
			    	}
				} catch (Exception e) {
					Logger.ERROR("Error closing stream",e);
				}
		}
    }
    
    
    
    /**
     * 	the method add the string memory or to File mode
     * @param i_str
     */
    private void updateString(String i_str) {
    	try{
    		// Small appends stay in _tempStr while it holds at most c_TEMP_LENTH chars. A larger
    		// total either moves _tempStr plus the input into _bigStr or, once the whole content
    		// reaches c_LENTH, switches to file mode. With the defaults, a _tempStr of 1000 plus
    		// 100 more goes to _bigStr, while _bigStr 9000 plus _tempStr 800 plus 500 reaches
    		// 10300 and switches to the file.
    		if(_tempStr.length() + i_str.length() <= c_TEMP_LENTH) {
    			_tempStr.append(i_str) ;
    		}
    		else if(_bigStr.length() + _tempStr.length() + i_str.length() >= c_LENTH) {
    			// setFilePath must run before updateFile, because updateFile writes to
    			// _tempFilePath.
    			setFilePath();
    			String bigStr = _bigStr.toString();		// now this string in not a bigString but just a file....
        		String tempStr = _tempStr.toString();
        		// _bigStr is nulled before the write; if updateFile fails, setString rebuilds it
        		// and returns the object to memory mode.
        		_bigStr = null;
        		_tempStr = new StringBuffer();
    			updateFile(bigStr + tempStr + i_str);
    		}
			else {
				_bigStr.append(_tempStr.toString() + i_str);
				_tempStr = new StringBuffer();
			}
		}
		catch(Exception e) {
			Logger.ERROR("Error while update the free memory/file ", e);
		}
	}
    
    /**
     * Writes the content to the given file as raw bytes.
     */
    public synchronized void writeBytesToFile(File i_file) {
    	FileInputStream fis = null;
     	FileOutputStream fw = null;
       		
    		try {
       			final int MAX_BUFFER_SIZE = 16384; //init range for 16KB
                
    			// A file with no parent directory makes getParentFile() return null; the resulting
    			// exception is caught below and only logged.
    			if (!i_file.getParentFile().isDirectory()){
    				i_file.getParentFile().mkdirs();
    			}

    			fw = new FileOutputStream(i_file);
                
       			if(_isFileMode){
       				try {
	       				boolean moreData = true;
	                	
	        			fis = new FileInputStream(_tempFile);
	        			int bufferSize = (fis.available()>MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : fis.available());
	                    byte[] buffer = new byte[bufferSize];
	         
	                    while (moreData){
	                        int bytesRead = fis.read(buffer);
	                        
	                    	if (bytesRead <= 0){
	                            moreData = false;
	                        }
	        				else{
	                            if (fis.available()<MAX_BUFFER_SIZE){
	                                fw.write(buffer, 0, bytesRead);
	                                buffer = new byte[fis.available()];
	                            } else{
	                            	fw.write(buffer, 0, bytesRead);
	                            }
	        				}
	                    }
	                    // The backing file holds only what has been moved into it, so _tempStr is
	                    // written last to complete the content.
	                    fw.write(StringUtils.fromUTFString(_tempStr.toString()));//write the rest of the data
	                } catch (Exception e) {
					
	        			Logger.ERROR("Error while copying data from file " + _tempFilePath + " to file " + i_file.toString(), e);
	                }
                }
                else {		// copy a copy of the big string to the backup file
                	fw.write(StringUtils.fromUTFString(_bigStr.toString()));
                	fw.write(StringUtils.fromUTFString(_tempStr.toString()));
                }
                fw.flush();
            } catch (Exception e) {
				Logger.WARNING("Failed during writing bytes to file",e);
            }
            finally{
                if(fw != null)
               		HandleFiles.close( fw );
	            if( fis != null )
	            	HandleFiles.close( fis );
    	}
    }
    
    
    /**
     * Writes a content to a file
     * This method should only be use when the need is to write ONLY text to a file.
     * 
     * @param i_file
     */
    public synchronized void writeToFile(File i_file) {
    	FileInputStream fis = null;
     	UTFFileWriter fw = null;
    		try {
       			final int MAX_BUFFER_SIZE = 16384; //init range for 16KB
                
    			if (!i_file.getParentFile().isDirectory()){
    				i_file.getParentFile().mkdirs();
    			}

    			fw = new UTFFileWriter(i_file, false, false);
       			if(_isFileMode){
       				try {
	       				boolean moreData = true;
	                	
	        			fis = new FileInputStream(_tempFile);
	        			// Decoded as one stream, so a character split across reads stays whole.
	        			InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
	                    char[] buffer = new char[MAX_BUFFER_SIZE];
	                    while (moreData){
	                       	int charsRead = reader.read(buffer);
	                       	if (charsRead <= 0){
	                            moreData = false;
	                       	}
	        				else{
	                            fw.write(new String(buffer, 0, charsRead));
	        				}
	                    }
	                	fw.write(_tempStr.toString());
	               
	             
	                } catch (Exception e) {
					
	        			Logger.ERROR("Error while copying data from file " + _tempFilePath + " to file " + i_file.toString(), e);
	               	}
                }
                else {		// copy a copy of the big string to the backup file
                	fw.write(_bigStr.toString());
                	fw.write(_tempStr.toString());
                }
                
                fw.flush();
            } catch (Exception e) {
            	Logger.ERROR("Message: " + e.getMessage(),e);
            }
            finally{ 
            	try {
                	if(fw != null) {
                		fw.close();
               		}
    	            if( fis != null ){
    	            	HandleFiles.close( fis );
    	            }
            	} catch (Exception e) {
            		Logger.ERROR("Error closing stream",e);
            	}
    	}
    }
    
    /**
     * Writes a content to a file
     * This method should only be use when the need is to write ONLY text to a file.
     * 
     * @param i_filePath
     */
    public synchronized void writeToFile(String i_filePath) {
    	File file = new File(i_filePath);
    	writeToFile(file);
    }
    
    /**
     * Writes a content to a zip file, as a single entry named after the file
     * 
     * @param i_file
     */
    public synchronized void writeToIndexZipFile(File i_file) {
    	ZipOutputStream zos = null;
    	FileInputStream fis = null;
    	FileOutputStream fos = null;
     		
    		try {
       			final int MAX_BUFFER_SIZE = 16384; //init range for 16KB
                
    			if (!i_file.getParentFile().isDirectory()){
    				i_file.getParentFile().mkdirs();
    			}
    			fos = new FileOutputStream(i_file);
       			zos = new ZipOutputStream(fos);
       			// The archive holds a single entry named after the output file itself.
       			zos.putNextEntry(new ZipEntry(i_file.getName()));
       			
       			if(_isFileMode){
       				try {
	       				boolean moreData = true;
	                	
	        			fis = new FileInputStream(_tempFile);
	        			int bufferSize = (fis.available()>MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : fis.available());
	                    byte[] buffer = new byte[bufferSize];
	         
	                    while (moreData){
	                        int bytesRead = fis.read(buffer);
	                        
	                    	if (bytesRead <= 0){
	                            moreData = false;
	                        }
	        				else{
	                            if (fis.available()<MAX_BUFFER_SIZE){
	                                zos.write(buffer, 0, bytesRead);
	                                buffer = new byte[fis.available()];
	                            } else{
	                            	zos.write(buffer, 0, bytesRead);
	                            }
	        				}
	                    }
	                    
	                    zos.write(StringUtils.fromUTFString(_tempStr.toString()));//write the rest of the data
	                    
	                } catch (Exception e) {
					
	        			Logger.ERROR("Error while copying data from file " + _tempFilePath + " to file " + i_file.toString(), e);
	               	}
                }
                else {		// copy a copy of the big string to the backup file
                	zos.write(StringUtils.fromUTFString(_bigStr.toString()));
                	zos.write(StringUtils.fromUTFString(_tempStr.toString()));
                	
                }
                // closeEntry completes the entry's data; the zip directory is written when zos is
                // closed in the finally block.
                zos.closeEntry();
                zos.flush();
            } catch (Exception e) {
				Logger.WARNING("Failed during writeToIndexZipFile",e);
            }
            finally{ 
            	if(zos != null)
            		HandleFiles.close(zos);
            	if(fos != null)
            		HandleFiles.close(fos);
            	if( fis != null )
            		HandleFiles.close( fis );
    	}
    }
    
    /**
     * Writes a content to a zip file, as a single entry named after the file
     * @param i_filePath
     */
    public synchronized void writeToIndexZipFile(String i_filePath) {
    	File file = new File(i_filePath);
    	writeToIndexZipFile(file);
    }
    
    /**
     * Writes a content to a file (compression file)
     * 
     * @param i_file
     */
    public synchronized void writeToZipFile(File i_file) {
    	DeflaterOutputStream dos = null;
    	FileInputStream fis = null;
    	FileOutputStream fos = null;
     		
    		try {
       			final int MAX_BUFFER_SIZE = 16384; //init range for 16KB
                
    			if (!i_file.getParentFile().isDirectory()){
    				i_file.getParentFile().mkdirs();
    			}

    			fos = new FileOutputStream(i_file);
       			// DeflaterOutputStream writes zlib-format deflate data, not a zip archive, so it
       			// is read back with InflaterInputStream.
       			dos = new DeflaterOutputStream(fos);
       			if(_isFileMode){
       				try {
	       				boolean moreData = true;
	                	
	        			fis = new FileInputStream(_tempFile);
	        			int bufferSize = (fis.available()>MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : fis.available());
	                    byte[] buffer = new byte[bufferSize];
	         
	                    while (moreData){
	                        int bytesRead = fis.read(buffer);
	                        
	                    	if (bytesRead <= 0){
	                            moreData = false;
	                        }
	        				else{
	                            if (fis.available()<MAX_BUFFER_SIZE){
	                                dos.write(buffer, 0, bytesRead);
	                                buffer = new byte[fis.available()];
	                            } else{
	                            	dos.write(buffer, 0, bytesRead);
	                            }
	        				}
	                    }
	                    
	                    dos.write(StringUtils.fromUTFString(_tempStr.toString()));//write the rest of the data
	                    
	                } catch (Exception e) {
					
	        			Logger.ERROR("Error while copying data from file " + _tempFilePath + " to file " + i_file.toString(), e);
	               	}
                }
                else {		// copy a copy of the big string to the backup file
                	dos.write(StringUtils.fromUTFString(_bigStr.toString()));
                	dos.write(StringUtils.fromUTFString(_tempStr.toString()));
                }
                dos.flush();
            } catch (Exception e) {
				Logger.WARNING("Failed during write Zip File",e);
            }
            finally{ 
            	if(dos != null)
            		HandleFiles.close(dos);
            	if(fos != null)
            		HandleFiles.close(fos);
            	if( fis != null )
            		HandleFiles.close( fis );
    	}
    }
    
    /**
     * Writes a content to a file (compression file)
     * @param i_filePath
     */
    public synchronized void writeToZipFile(String i_filePath) {
    	File file = new File(i_filePath);
    	writeToZipFile(file);
    }
}
