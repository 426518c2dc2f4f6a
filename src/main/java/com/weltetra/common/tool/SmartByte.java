/*
 * Collects appended bytes in memory and moves them to a temporary file once the total reaches 100
 * KiB. Small appends gather in _tempArray, which holds up to 10 KiB. When it would overflow, it is
 * merged into _bigArray, or, once the total reaches c_LENTH, everything is written to a file named
 * through FileKeyFactory and the object stays in file mode. getSubArray and getSubArrayAsFile both
 * read the half-open range [start, end) through the private get. In file mode, get first flushes
 * _tempArray to the file.
 */
package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SmartByte {
	/**
	 * 102400 bytes: once memory content reaches this size, it switches to file mode.
	 */
	private static final int c_LENTH = 100*1024;
	/**
	 * 10240 bytes: the largest size _tempArray reaches through normal appends, in both modes.
	 */
	private static final int c_TEMP_LENTH = 10*1024;
	
	private byte[] _tempArray;
	private byte[] _bigArray;
	
	private boolean _isFileMode;
	private TempFile _tempFile = null;
	private FileKey _fileKey;
	
	public SmartByte() {
		super();
		_tempArray = new byte[0];
		_bigArray = new byte[0];
	}

	public static void f(Object obj) {
		if (obj.getClass() == byte[].class) System.out.print("0000");
		else System.out.print("1111");
	}
	
	public void append (byte[] i_byteArray) {
		try {			
			if (_isFileMode){
				byte[] merged = new byte[_tempArray.length + i_byteArray.length];
				System.arraycopy(_tempArray, 0, merged, 0, _tempArray.length);
				System.arraycopy(i_byteArray, 0, merged, _tempArray.length, i_byteArray.length);
				// In file mode there is no _bigArray. Bytes wait in _tempArray until the next
				// append would push it past 10240, and then the whole merged block goes to the
				// file in one write.
				if (_tempArray.length + i_byteArray.length <= c_TEMP_LENTH) {
					_tempArray = merged;
					merged = null;
				} else {
					_tempArray = new byte[0];
					this.updateFile(merged);
				}
			} else {
				this.updateArray(i_byteArray);
			}
		} catch (Exception e) {
			Logger.ERROR("Exception : ", e);
		}
	}
	
	/**
	 * Copies the slice into a new array of exactly length bytes, so the rest of the code always
	 * works on whole arrays.
	 */
	public void append (byte[] i_byteArray, int start, int length) {
		byte[] b = new byte[length];
		System.arraycopy(i_byteArray, start, b, 0, length);
		this.append(b);
	}
	
	private void updateArray(byte[] i_byteArray) {
		try {
			// Example: with _tempArray at 8 KiB and a 3 KiB append, 11 KiB exceeds 10 KiB. The
			// append takes the else path, and big + temp + new are merged. If _bigArray held 90
			// KiB, the 101 KiB total reaches c_LENTH and the data goes to a file.
			if (_tempArray.length + i_byteArray.length <= c_TEMP_LENTH) {
				byte[] merged = new byte[_tempArray.length + i_byteArray.length];
				System.arraycopy(_tempArray, 0, merged, 0, _tempArray.length);
				System.arraycopy(i_byteArray, 0, merged, _tempArray.length, i_byteArray.length);
				_tempArray = merged;
				merged = null;
			} else {
				byte[] merged = new byte[_bigArray.length + _tempArray.length + i_byteArray.length];
				System.arraycopy(_bigArray, 0, merged, 0, _bigArray.length);
				System.arraycopy(_tempArray, 0, merged, _bigArray.length, _tempArray.length);
				System.arraycopy(i_byteArray, 0, merged, _bigArray.length + _tempArray.length, i_byteArray.length);
				if ((_bigArray.length + _tempArray.length + i_byteArray.length) >= c_LENTH) {
					// Must run before updateFile, because updateFile opens _tempFile by its path.
					setFilePath();
					_bigArray = null;
					_tempArray = new byte[0];					
					this.updateFile(merged);
				} else {
					_bigArray = merged;
					merged = null;
					_tempArray = new byte[0];					
				}
			}
		} catch (Exception e) {
			Logger.ERROR("Error while update the free memory/file ", e);
		}
	}
	
	private void setFilePath() {
		try {
			// Only the first call creates the file and switches to file mode; later calls do
			// nothing.
			if (_tempFile== null)	{
				_fileKey = FileKeyFactory.getFileKey(this);
				_tempFile = new TempFile (_fileKey.getFullPathKey());
				_isFileMode = true;
				_tempFile.createNewFile();
			}
		} catch (Exception e) {
			Logger.ERROR("Fail: open RandomAccessFile for: " + _tempFile.getAbsolutePath() , e);
		}
	}
	
	private void updateFile(byte[] i_byteArray) {
		FileOutputStream fos = null;
		try {
			// Opens in append mode, so each call adds to the end of the file's earlier content.
			fos = new FileOutputStream(_tempFile.getAbsolutePath(), true);
			fos.write(i_byteArray);
			fos.flush();
		} catch (Exception e) {
			// Keeps the unwritten bytes in _tempArray, so the next append or get merges them in
			// front and tries again.
			_tempArray = i_byteArray;
			Logger.ERROR("Fatal Error !! Fail update file " + _tempFile.getAbsolutePath() +". maybe the file is missing/readOnly or socket problem. ", e);
		} finally {
			try {
				if (fos != null) 					
					fos.close();
			} catch (Exception e) {
				Logger.LOG(e.getMessage());
			}
		}
	}

	public TempFile getSubArrayAsFile (int start, int end) throws IndexOutOfBoundsException , IOException {
		// Uses a fresh key, so the slice goes to a separate file and not to this object's own temp
		// file.
		FileKey key = FileKeyFactory.getFileKey(this);
		TempFile tf = new TempFile(key.getFullPathKey());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tf);
		} catch (FileNotFoundException e) {
			Logger.ERROR("File not found ",e);
			return null;
		}
		try {
			get(start, end, fos);
		} finally {
			fos.close();
		}
		fos = null;			
		return tf;
	}
	
	public byte[] getSubArray (int start, int end) throws IndexOutOfBoundsException , IOException {
		// The array is exactly end - start long, and get fills it starting at index 0.
		byte[] result = new byte[end - start];

		get (start, end, result);

		return result;
	}

	private void get(int start, int end, Object result) throws 	IndexOutOfBoundsException, FileNotFoundException, IOException {
		
		if (start > end || start < 0) {
			throw new IndexOutOfBoundsException("Can't find required substring in file " + (_tempFile == null ? null : _tempFile.getAbsolutePath())
					+ " wrong parameters : startIndex=" + start + " endIndex=" + end);
		}
		
		if (_isFileMode) {					
			// Pending bytes are flushed before reading, so offsets in the file match offsets
			// across all appended data.
			byte[] temp = _tempArray;
			_tempArray = new byte[0];
			RandomAccessFile raf = null;
			this.updateFile(temp);
			try {
				raf = new RandomAccessFile(_tempFile, "r");
				raf.seek(start);
				int bytesToRead = c_TEMP_LENTH; 
				byte[] chunk = new byte[bytesToRead];
				
				
				int counter=0;
				// Reads in chunks of up to 10240 bytes. Example: start=0, end=25000 reads 10240,
				// then 10240, then a 4520-byte last chunk. bytesToRead then becomes 0 and the loop
				// ends.
				while(true) {
					if (start+c_TEMP_LENTH <= end) 
						bytesToRead = c_TEMP_LENTH;
					else {
						bytesToRead = end - start; 
						chunk = new byte[bytesToRead];
					}
					if (bytesToRead == 0) 
						break;
					int len = raf.read(chunk, 0, bytesToRead);
					start+=bytesToRead;
					// A short read, including -1 at end of file, means the file holds fewer bytes
					// than end, so the method throws.
					if ( len < bytesToRead) 
						throw new IndexOutOfBoundsException("Can't find required subArray in file "+_tempFile.getAbsolutePath());

					if (len !=-1) {
						//concat: array = array + bytesRead;
						if (result.getClass() == byte[].class) 
							System.arraycopy(chunk, 0, (byte[])result, counter, bytesToRead);
						else
							((FileOutputStream) result).write(chunk, 0, bytesToRead);
						counter += bytesToRead;
					}
				}
			
			} catch(IOException ioe) {
				Logger.ERROR("When trying get subArray from "+_tempFile.getAbsolutePath(),ioe);
				throw ioe;
			} finally {
				try {
					if (raf != null) 
						raf.close();
				} catch (IOException ioe){
					Logger.ERROR("When trying get subArray from "+_tempFile.getAbsolutePath(),ioe);
				}
			}
		} else {
			//select from memory:
			if (start < _bigArray.length) {
				if (end < _bigArray.length) {
					if (result.getClass() == byte[].class) 
						System.arraycopy(_bigArray, start, (byte[])result, 0, end-start);
					else
						((FileOutputStream) result).write(_bigArray, start, end-start);
				}else {
					// The range crosses from _bigArray into _tempArray. Example: with _bigArray at
					// 50 bytes, start=48 and end=53 copy 2 bytes from _bigArray and then 3 from
					// the start of _tempArray.
					int len = (_bigArray.length - start);
					if (result.getClass() == byte[].class) { 
						System.arraycopy(_bigArray, start, (byte[])result, 0, len);
						System.arraycopy(_tempArray, 0, (byte[])result, len, end - _bigArray.length);
					}
					else {
						((FileOutputStream) result).write(_bigArray, start, len);
						((FileOutputStream) result).write(_tempArray, 0, end - _bigArray.length);
					}
				}
			}
			else
				if (result.getClass() == byte[].class)
					System.arraycopy(_tempArray, start - _bigArray.length, (byte[])result, 0, end-start);
				else
					((FileOutputStream) result).write(_tempArray, start - _bigArray.length, end-start);
		}
	}
}
