/*
 * Locates a record by a data file number and a byte offset, plus an optional path prefix used to
 * build the file name. Either number at -1 marks the pointer as null. write and read store and
 * load the file number and then the offset. rewrite steps back over those bytes and overwrites
 * them, and callers validate links with lessThan and passedEOF.
 */
package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.logger.Logger;

import java.io.IOException;

public class LVPointer 
{
	private static final String c_FILE_EXTENSION  = ".nnd";
	
	private short _fileName = -1;
	private long _filePos = -1;
	private String _path = null; // path prefix of the data file name
	
	public LVPointer()
	{
	}
	
	public LVPointer(String path)
	{
		_path = path;
	}
	public LVPointer(LVPointer other) 
	{
		if(other != null)
		{
			_path = other._path;
			_fileName = other._fileName;
			_filePos = other._filePos;
		}
	}
	
	/**
	 * Compares file number and offset only; the path is ignored.
	 */
	public boolean equals(Object i_oLVPointer)
	{
		boolean bEqual = false;
		if(i_oLVPointer instanceof LVPointer)
		{
			LVPointer other = (LVPointer)i_oLVPointer;
			if(_fileName == other._fileName && _filePos == other._filePos)
			{
				bEqual = true;
			}
		}
		return bEqual;
	}
	
	/**
	 * @return Returns the full data file name.
	 */
	public String get_fileName() 
	{
		// For example, a path of "data/" and file 3 give "data/3.nnd". A null path yields
		// "null3.nnd" through string concatenation.
		String fullPath = _path + String.valueOf(_fileName) + c_FILE_EXTENSION;
		return fullPath;
	}
	/**
	 * @return Returns the _filePos.
	 */
	public long get_filePos() 
	{
		return _filePos;
	}
	
	public boolean isNull()
	{
		// Either field at -1 is enough to count as null.
		return (_fileName == -1 || _filePos == -1);
	}
	
	protected void read(LVFile i_file) throws java.io.IOException
	{
		try
		{
			_fileName = i_file.readFileName();
			_filePos = i_file.readOffset();
		}
		catch(IOException iox)
		{
			long cur = -1;
			long inst = -1;
			if(i_file != null)
			{
				cur = i_file.getCurrentPos();
				inst = i_file.get_instPos();
			}
			Logger.ERROR( "Failed to read LVPointer. File data: current position=" + cur + "; instance position=" + inst + '.', iox);
			throw iox;
		}
	}
	
	protected void rewrite(LVFile i_file) throws java.io.IOException
	{
		try
		{
			int size = 10; // bytes of the written file name and offset
			// Assumes the file sits right after this pointer's stored bytes, as it does after read
			// or write.
			i_file.seek(i_file.getCurrentPos() - size);
			i_file.writeFileName(_fileName);
			i_file.writeOffset(_filePos);
		}
		catch(IOException iox)
		{
			long cur = -1;
			long inst = -1;
			if(i_file != null)
			{
				cur = i_file.getCurrentPos();
				inst = i_file.get_instPos();
			}
			Logger.ERROR( "Failed to rewrite the LVPointer: File=" + _fileName + " Offset=" +
					_filePos + ". File data: current position=" + cur + "; instance position=" + inst + '.', iox);
			throw iox;
		}
		
	}
	
	/**
	 * @param new_fileName The _fileName to set.
	 */
	public void set_fileName(short new_fileName) 
	{
		_fileName = new_fileName;
	}
	/**
	 * @param new_filePos The _filePos to set.
	 */
	public void set_filePos(long new_filePos) 
	{
		_filePos = new_filePos;
	}
	
	
	public void setNull()
	{
		_fileName = -1;
		_filePos = -1;
		// Also clears the path, unlike a pointer built with the no-argument constructor, which
		// never had one.
		_path = null;
	}
	
	
	protected void write(LVFile i_file) throws java.io.IOException
	{
		try
		{
			i_file.writeFileName(_fileName);
			i_file.writeOffset(_filePos);
		}
		catch(IOException iox)
		{
			long cur = -1;
			long inst = -1;
			if(i_file != null)
			{
				cur = i_file.getCurrentPos();
				inst = i_file.get_instPos();
			}
			Logger.ERROR( "Failed to write the LVPointer: File=" + _fileName + " Offset=" +
						_filePos + ". File data: current position=" + cur + "; instance position=" + inst + '.', iox);
			throw iox;
		}
	}
	
	public boolean lessThan(LVPointer other)
	{
		// Only offsets are compared, so pointers into different data files compare as if they were
		// in the same file.
		return _filePos < other._filePos;
	}
	
	public boolean passedEOF(LVFile i_file) throws java.io.IOException
	{
		long eof = i_file.length();
		// An offset equal to the length has not passed the end. For a length of 100, an offset of
		// 100 gives false and 101 gives true.
		return _filePos > eof;
	}	
	
	public String toString()
	{
		return "file:" + _fileName + "; offset:" + _filePos;
	}

}
