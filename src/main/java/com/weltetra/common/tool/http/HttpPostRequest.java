/*
 * Parses a POST request body after the base header parse, either as a URL-encoded parameter string
 * or as multipart form data. The multipart path walks the body file with a RandomAccessFile,
 * reading each part's boundary and header lines. Parts named message or ZipFile, or file in any
 * case, are streamed into a new temp file by getHTTPUploadedFileAsBinary; other parts are read as
 * UTF text. Both kinds land in the inherited parameter table, along with the upload size in KB and
 * an error entry when the configured size limit is exceeded.
 */
package com.weltetra.common.tool.http;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.ByteUtils;
import com.weltetra.common.tool.FileKey;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class HttpPostRequest extends HttpRequest
	{
	/**
	 * Chunk size for scanning uploads; the working buffer is twice this size, so a boundary split
	 * across two reads can still be found.
	 */
	private static final int BUFFER_SIZE = 10 * 1024;
	private static final byte[] DOUBLE_QUOTE = "\"".getBytes();
	private static final byte[] NAME = "name=\"".getBytes();
	private static final String c_HTTP_LINE_SEPARATOR = "\r\n";
	
	public HttpPostRequest(String i_header, TempFile i_fileBody)
	{
		super(i_header, i_fileBody, "POST");
	}
	
	/**
	 * Copies the current part's content, from the file pointer up to the line separator before the
	 * next boundary, into a new temp file, stores it under name and returns its length. Afterwards
	 * the pointer is set just past the copied bytes plus one separator, so the caller's next
	 * readLine returns the boundary line. On failure the temp file is deleted and the exception is
	 * rethrown.
	 */
	private long getHTTPUploadedFileAsBinary(RandomAccessFile accessFileBody, 
			String name, String boundaryString) throws Exception
	{
		FileKey key = FileKeyFactory.getFileKey(new Object());		
		TempFile tempFile = new TempFile(key.getFullPathKey());
		FileOutputStream fileOutputStream = null;
		byte[] buffer = new byte[2 * BUFFER_SIZE];
		byte[] temp = new byte[BUFFER_SIZE];
		try
		{
			fileOutputStream = new FileOutputStream(tempFile);
			long filePointer = accessFileBody.getFilePointer();
			int lineSeparatorLength = c_HTTP_LINE_SEPARATOR.length();
			
			int actualReadSize = accessFileBody.read(buffer, 0, BUFFER_SIZE);
			int indexBoundary = ByteUtils.indexOf(buffer, boundaryString.getBytes());
			// A boundary at offset 0 means an empty part: nothing is written and the pointer is
			// restored to where it started.
			if (indexBoundary != 0)
			{
				// A full first read means the content may go on; a short read means the whole
				// part, and so its boundary, lies within the first read.
				if (actualReadSize >= BUFFER_SIZE)
				{	
					// Each pass appends the next read to the upper half and searches both halves.
					// When no boundary is found, the lower half is written out and the upper half
					// is moved down, so a boundary split across two reads is seen on the next
					// pass.
					while (true)
					{
						actualReadSize = accessFileBody.read(temp, 0, BUFFER_SIZE);
						ByteUtils.arrayCopy(ByteUtils.getSubByteArray(temp, 0, actualReadSize),
											0, buffer, BUFFER_SIZE, actualReadSize);
						
						indexBoundary = ByteUtils.indexOf(buffer, boundaryString.getBytes());
						if (indexBoundary > 0)
						{							
							// Drops the CRLF that precedes the boundary; for example, a boundary
							// at index 500 writes the first 498 bytes.
							byte[] chunk = ByteUtils.getSubByteArray(buffer, 0, indexBoundary - lineSeparatorLength);
							fileOutputStream.write(chunk);
							fileOutputStream.flush();
							fileOutputStream.close();
							break;
						}
						else
						{
							fileOutputStream.write(ByteUtils.getSubByteArray(buffer, 0, BUFFER_SIZE));
							fileOutputStream.flush();
							temp = ByteUtils.getSubByteArray(buffer, BUFFER_SIZE, buffer.length);
							ByteUtils.arrayCopy(temp, 0, buffer, 0, temp.length);
						}
					}
				}
				else
				{
					byte[] fileContent = ByteUtils.getSubByteArray(buffer, 0, indexBoundary 
																- lineSeparatorLength);
					fileOutputStream.write(fileContent);
					fileOutputStream.flush();
					fileOutputStream.close();
				}
				
				// The file holds exactly the content bytes, so its length plus the separator lands
				// on the start of the boundary line.
				filePointer += tempFile.length() + lineSeparatorLength;
			}
			accessFileBody.seek(filePointer);
			_tableOfParam.put(name, tempFile);

			return tempFile.length();
		}
		catch (Exception e)
		{
			Logger.ERROR("Failed to upload the file " + _fileBody + ". " + e);
			if (fileOutputStream != null)
			{
				HandleFiles.close(fileOutputStream);
			}
			HandleFiles.deleteFile(tempFile);
			throw e;
		}
		finally
		{
			if (fileOutputStream != null)
			{
				HandleFiles.close(fileOutputStream);
			}
		}
	}	
	
	/**
	 * Any query string on the request line is discarded for POST; parameters come only from the
	 * body.
	 */
	public void parse()
	{
		super.parse();
		
		if (_requestType.indexOf("?") != -1)
		{
			_requestType = _requestType.substring(0, _requestType.indexOf("?"));
		}
		
		// Matching is exact after trim. The header regex stops at a semicolon, so
		// multipart/form-data; boundary=x yields just multipart/form-data, while a Content-Type
		// with no semicolon leaves _contentType null and takes the URL-encoded path.
		if (_contentType != null && _contentType.trim().equals("multipart/form-data"))
		{
			parseMultiPartRequest();
		}
		else // URL Encoded parameters
		{
			getParamsFromQueryString(HandleFiles.readToSmartString(_fileBody));
		}
	}
		
	/**
	 * Each iteration handles one part: it reads the part's boundary line and disposition line,
	 * takes the name between name=" and the next quote, and dispatches on that name. The loop ends
	 * at end of file, on a line with no name, on an empty name, or after an upload exceeds the
	 * limit. An exception is logged and stops parsing, and the parameters collected so far are
	 * kept.
	 */
	public void parseMultiPartRequest()
	{
		RandomAccessFile randomAccessFile = null;
		
		try
		{
			// The configured limit is in KB; for example, 500 becomes 512000 bytes.
			Long maxUploadFileSize = ConfigurationParameters.getInstance().
					getUploadFileMaxSizeInKb() * 1024L;
			
			randomAccessFile = new RandomAccessFile(_fileBody, "r");
			
			while(true)
			{
				String boundaryString = randomAccessFile.readLine();
				String line = randomAccessFile.readLine();
				
				if(line == null)
				{
					break;
				}
				
				byte[] tempByte = line.getBytes();
				int startNamePos = ByteUtils.indexOf(tempByte, NAME);
				if(startNamePos == -1)
				{
					break;
				}
				
				int endNamePos = ByteUtils.indexOf(tempByte, 
						DOUBLE_QUOTE, startNamePos + NAME.length);
				// Catches a missing closing quote, where the index is -1, as well as an empty
				// name.
				if(startNamePos + NAME.length >= endNamePos)
				{
					break;
				}
				
				String name = new String(ByteUtils.getSubByteArray(tempByte, 
						startNamePos + NAME.length, endNamePos));
				
				if(name.equals("message") || name.equals("ZipFile") || name.equalsIgnoreCase("file"))
				{				
					// Skips the part's Content-Type line and the blank line, so the pointer sits
					// on the first content byte.
					randomAccessFile.readLine();
					randomAccessFile.readLine();
					
					long uploadFileSize = getHTTPUploadedFileAsBinary(randomAccessFile, 
							name, boundaryString);
					
					// Recorded in whole KB, truncated; for example, 1500 bytes gives 1.
					_tableOfParam.put(
							"FileUploadSizeInKb", uploadFileSize/1024L);		

					// The oversized file stays in the table; only the error message is added, and
					// any later parts are left unparsed.
					if(uploadFileSize > maxUploadFileSize)
					{
						_tableOfParam.put(
								"FileUploadSizeError", IMessageConstants.c_MSG_FILE_UPLOAD_SIZE_EXCEEDED);
						break;
					}
				}
				else
				{
					// Skips the blank line after the part header; startValuePos is the start of
					// the value, and endValuePos marks the spot just before the CRLF of its first
					// line.
					randomAccessFile.readLine();
					long startValuePos = randomAccessFile.getFilePointer();
					randomAccessFile.readLine();
					long endValuePos = randomAccessFile.getFilePointer() - c_HTTP_LINE_SEPARATOR.length();
					
					// Reads further lines until a boundary or end of file, moving endValuePos past
					// each non-boundary line so multi-line values keep their inner line breaks. It
					// then rereads the raw bytes between the two positions and decodes them as
					// UTF, because readLine maps each byte to one char.
					while(true)
					{
						 String value = randomAccessFile.readLine();
						 
						 if(value == null || value.contains(boundaryString))
						 {
							 randomAccessFile.seek(startValuePos);
							 int valueLength = (int)(endValuePos - startValuePos);
							 tempByte = new byte[valueLength];
							 randomAccessFile.read(tempByte, 0, valueLength);
							 value = StringUtils.toUTFString(tempByte);
							 
							 _tableOfParam.put(name, value);
							 // After the byte read the pointer sits on the CRLF that ends the
							 // value; consuming it here makes the next iteration's first readLine
							 // return the boundary.
							 randomAccessFile.readLine();
							 break;
						 }
						 
						 endValuePos = randomAccessFile.getFilePointer() - c_HTTP_LINE_SEPARATOR.length();
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("ERROR in parsing http post request." , e);
		}
		finally
		{
			 try
			 {
				if(randomAccessFile != null)
				{
					randomAccessFile.close();
				}
			}
			catch (Exception e) 
			{
				Logger.WARNING(e.getMessage());
			}
		}
	}
}
