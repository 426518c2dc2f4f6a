/*
 * Reads a file in fixed-size chunks, starting near its end and moving forward, and returns each
 * chunk as a string.
 */
package com.weltetra.domain.remoteaccess;

import com.weltetra.logger.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class RandomAccessFileReader 
{
	private RandomAccessFile _remoteAccessFile;
	private long _chunkSize;
	private long _forwardPointer;
	
	RandomAccessFileReader(String fileFullPath, long chunkSize) throws FileNotFoundException, IOException
	{
		_remoteAccessFile = new RandomAccessFile(fileFullPath, "r");
		_chunkSize = chunkSize;
		// Starts one chunk before the end so the first read returns the file's tail; e.g. a
		// 25,000-byte file with 10,240-byte chunks starts at 14,760, and a file shorter than a
		// chunk starts at 0.
		_forwardPointer = (_remoteAccessFile.length()-_chunkSize<0) ? 0 : _remoteAccessFile.length()-_chunkSize;
		_remoteAccessFile.seek(_forwardPointer);
	
	}
	
	String readNextChunk()
	{
		String returnString;
		
		try 
		{
			if (_forwardPointer <= _remoteAccessFile.length())
			{
				long endPosition = _forwardPointer+_chunkSize;		
				// Clamping to the current length lets later calls pick up bytes appended since the
				// previous read; when nothing is new, len is 0 and an empty string is returned.
				if (endPosition >= _remoteAccessFile.length()) 
				{
					endPosition = _remoteAccessFile.length();
				}
				long len = endPosition - _forwardPointer;
				byte b[] = new byte[(int)len];
				// read len bytes
				_remoteAccessFile.readFully(b); 
				// convert byte buffer to string
				returnString = new String(b); 
				_forwardPointer = endPosition;			
				_remoteAccessFile.seek(endPosition);
			}
			else
			{
				returnString = "";
			}
		} 
		catch (IOException e) 
		{
			// Read errors are logged and produce an empty string, not an exception.
			Logger.ERROR("Cannot read Remote access file session ERROR: " + e);
			returnString = "";
		}
	
		return returnString;
	}	

	void close() throws IOException
	{
		_remoteAccessFile.close();
	}

}
