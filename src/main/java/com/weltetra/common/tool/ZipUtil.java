package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility class to serve all zip/jar file processing needs
 * 
 */
public class ZipUtil
{
	/**
	 * Default size of the byte length that can be read at one time while
	 * processing input streams
	 */
	private final static int c_BUFFER_SIZE				= 4096;
	/**
	 * Object to generate unique file names
	 */
	private static FileKey	_fileKey					= null;

	
	/**
	 * _fileKey is static, so each new instance replaces the key shared by all instances, and the
	 * methods below need at least one instance to have been built first.
	 */
	public ZipUtil()
	{
		_fileKey = FileKeyFactory.getFileKey(this);
	}
	
	
	/**
	 * Given a zipped byte array index of files, uncompact the zip file and
	 * return a List of temporary files, one per zip entry.
	 * 
	 * @param i_zipIndex
	 *            byte[] The zipped byte array to uncompact
	 * 
	 * @return List The list of unzipped entries as temporary files, or null on error
	 */
	public	List<TempFile>		getUnzippedEntries(byte[] i_zipIndex)
	{
		List<TempFile>							messagesList	= null;
		ByteArrayInputStream			bis				= null;
		FileOutputStream				fos				= null;
		ZipInputStream					zip				= null;
		ZipEntry								currentEntry	= null;
		byte[]									buffer			= null;
		TempFile									fileSource		= null;

		if (i_zipIndex == null)
			return null;

		try
		{
			// In the end, we will have many temp files... Use a
			// temporary file to store each komponent.
			messagesList = new ArrayList<TempFile>();

			bis = new ByteArrayInputStream(i_zipIndex);
			zip = new ZipInputStream(bis);
			buffer = new byte[c_BUFFER_SIZE];
			int		read;
			// Each entry gets its own temp file. If a later entry fails, the list becomes null,
			// and files already written are not returned to the caller.
			while ((currentEntry = zip.getNextEntry()) != null)
			{
				fileSource = new TempFile(_fileKey.getFullPathKey());
				fos = new FileOutputStream(fileSource);

				// The first read happens before the loop. An empty entry returns -1 at once, so
				// the body runs once and writes nothing.
				read = zip.read(buffer);
				do
				{
					// A short read writes only its filled part. A full read writes the whole
					// buffer. Zero and -1 write nothing.
					if (read < c_BUFFER_SIZE)
					{
						if (read > 0)
						{
							fos.write(buffer, 0, read);
						}
					}
					else
					{
						fos.write(buffer);
					}

					read = zip.read(buffer);
				}
				while (read >= 0);

				zip.closeEntry();
				messagesList.add(fileSource);
				
				fos.close();
				fos = null;
			}
		}
				
		catch (Exception e)
		{
			Logger.ERROR("Error parsing Zip index", e);
			messagesList = null;
		}
		finally
		{
			// Close all file streams
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}
			
			if (zip != null)
			{
				try
				{
					// Closing zip also closes bis, so closing bis afterwards has no further
					// effect.
					zip.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}

            if (bis != null)
		    {
				try
				{
					bis.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
            }            
		}

		// Return with whatever value that may have been set
		return messagesList;
	}
	
	
	/**
	 * Given a zipped temp file index of files, uncompact the zip file and
	 * return a List of temporary files, one per zip entry.
	 * 
	 * @param i_zipIndex
	 *            TempFile The zipped file to uncompact
	 * 
	 * @return List The list of unzipped entries as temporary files, or null on error
	 */
	public	List<TempFile>		getUnzippedEntries(TempFile i_zipIndex)
	{
		List<TempFile>							messagesList	= null;
		FileInputStream					fis				= null;
		FileOutputStream				fos				= null;
		ZipInputStream					zip				= null;
        BufferedInputStream             bis             = null;
		ZipEntry								currentEntry	= null;
		byte[]									buffer			= null;
		TempFile									fileSource		= null;

		if (i_zipIndex == null)
			return null;

		try
		{
			// In the end, we will have many temp files... Use a
			// temporary file to store each komponent.
			messagesList = new ArrayList<TempFile>();

			fis = new FileInputStream(i_zipIndex);
			zip = new ZipInputStream(fis);
            // Reads go through bis, while entry positioning and closeEntry go through zip.
            bis = new BufferedInputStream(zip);
            int     bytesRemained;
            int     bytesRead;
			while ((currentEntry = zip.getNextEntry()) != null)
			{
				fileSource = new TempFile(_fileKey.getFullPathKey());
				fos = new FileOutputStream(fileSource);

                // ZipInputStream reports 0 available once the current entry is exhausted and 1
                // before that. The loop stops when bis reports 0 in total.
                bytesRemained = bis.available();
                do
				{
                    // The buffer is resized to the reported count each pass. An entry that reports
                    // 0 at once gets a zero-length read and nothing is written.
                    buffer = new byte[bytesRemained];
                    bytesRead = bis.read(buffer);
                    if (bytesRead > 0)
                    {
                        fos.write(buffer, 0, bytesRead);
                    }
                    
                    bytesRemained = bis.available();
                }
                while (bytesRemained > 0);

				zip.closeEntry();
				messagesList.add(fileSource);
				
				fos.close();
				fos = null;
			}
		}
				
		catch (Exception e)
		{
			Logger.ERROR("Error parsing Zip index", e);
			messagesList = null;
		}
		finally
		{
			// Close all file streams
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}
			
			if (zip != null)
			{
				try
				{
					zip.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}

            if (bis != null)
		    {
				try
				{
					bis.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
            }            
		}

		// Return with whatever value that may have been set
		return messagesList;
	}
	
	
	/**
	 * Given a map of entry names to files, zip the files and return the
	 * zipped index of file contents.
	 * 
	 * @param i_list
	 *            Map The entry names (String) mapped to the files (File) to zip.
	 * 
	 * @return TempFile The zipped file, or null on error.
	 */
	public TempFile	getIndexZip(Map i_list)
	{
		TempFile				   		fileSource		= null;
	    FileOutputStream				fos				= null;
		ZipOutputStream					zop				= null;
		ZipEntry						currentEntry	= null;
		String							currentKey		= null;
		File							currentValue	= null;
		FileInputStream					fis				= null;
		byte[]							buffer = null;
        
		// Upper bound of the chunk read from each file at one time
		int                     MAX_BUFFER_SIZE = 1024;

        try
        {
			fileSource = new TempFile(_fileKey.getFullPathKey());
			
			fos = new FileOutputStream(fileSource);
			zop = new ZipOutputStream(fos);
			
			// A null map still produces a valid zip file with no entries.
			if (i_list != null)
			{
			    
				Iterator listEnum = i_list.keySet().iterator();
			    while (listEnum.hasNext())
				{
				    // Keys must be String and values File. Any other type throws, which is caught,
				    // and the method returns null.
				    currentKey = (String) listEnum.next();
				    currentValue = (File) i_list.get(currentKey);

					currentEntry = new ZipEntry(currentKey);
					zop.putNextEntry(currentEntry);
									
					boolean moreData = true;
					
					fis = new FileInputStream(currentValue);

					// Buffer size is the file's available byte count, capped at 1024. An empty
					// file gets a zero-length buffer.
					int bufferSize = fis.available() > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE:fis.available();
					buffer = new byte[bufferSize];
			  
					while(moreData)
					{
						// Each chunk is written whole, so this relies on read filling the buffer
						// completely. For a 2500-byte file: write 1024 (1476 left), write 1024
						// (452 left, buffer becomes 452), write 452 (buffer becomes 0), then a
						// zero-length read writes nothing and ends the loop.
						int i = fis.read(buffer);
						
						// Shrink the buffer to the remaining size for the last chunk
						if(i > 0)
						{
							if(fis.available() < MAX_BUFFER_SIZE )
							{
								zop.write(buffer);
								buffer = new byte[fis.available()];
							}
							else
								zop.write(buffer);
						}
						else
						{
							zop.write(buffer);
							moreData = false;
						}
					}
								
					fis.close();
					fis = null;
	 
					zop.closeEntry();
				}
			}
        }
        
		catch (Exception e)
		{
			// currentKey names the entry that was being written when the failure occurred.
			Logger.ERROR("Error building the index file. Current zip entry name = " + currentKey, e);
			fileSource = null;
		}
		finally
		{
			// Close the zip stream
			if (zop != null)
			{
				try
				{
					// zop must be closed before fos so the zip trailer is written into the file.
					// Closing zop also closes fos.
					zop.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}

			// Close the stream used to the temporary file
			if (fos != null)
			{
				try
				{
				    // Might need to flush and close the stream so that the file
					// handle is released.
					fos.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}

			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException ioe)
				{
					Logger.LOG(ioe.getMessage());					
				}
			}

		}

		// Return with whatever value that may have been set
		return fileSource;
	}
	
	
	/**
	 * Given a zipped file, uncompact it, search for the unique name and
	 * return the corresponding content
	 * 
	 * @param sourceFile
	 *            The zipped file to uncompact
	 * @param	i_name		The unique name to search for in the zip file
	 * @param	path		If not null, receives the directory part of the last examined entry
	 * 
	 * @return	The unzipped content, or null if not found or on error
	 */
	public	TempFile	getUnzippedEntryByName(TempFile sourceFile, String i_name, StringBuffer path)
	{
		TempFile							fileTarget		= null;
		FileInputStream					fis				= null;
		FileOutputStream				fos				= null;
		ZipInputStream					zip				= null;
		ZipEntry						currentEntry	= null;
		byte[]							buffer			= null;

		if (sourceFile == null)
			return null;

		try
		{
			fis = new FileInputStream(sourceFile);
			zip = new ZipInputStream(fis);
			buffer = new byte[c_BUFFER_SIZE];
			int		read;
			String 	name, fullPath;
			int 	index;
			while ((currentEntry = zip.getNextEntry()) != null)
			{
				if (path != null)
					path.setLength(0);
					
				name = "";
				fullPath = currentEntry.getName();
				// For "a/b/File.txt", path receives "a/b/" and name becomes "File.txt". A
				// directory entry such as "a/" leaves name empty.
				index = fullPath.lastIndexOf("/");
				if (index < 0)
					name = fullPath;
				else
				{
					if (path != null)
						path.append(fullPath.substring(0,index+1));
					if (fullPath.length()> index+1)
						name = fullPath.substring(index + 1);
				}
				// Only the last path segment is compared, ignoring case, and the first match wins.
				// A null i_name never matches, so the result is null.
				if (name.equalsIgnoreCase(i_name)) // Test if this is the right entry
				{
					fileTarget = new TempFile(_fileKey.getFullPathKey());
					fos = new FileOutputStream(fileTarget);

					read = zip.read(buffer);
					do
					{
						if (read < c_BUFFER_SIZE)
						{
							if (read > 0)
							{
								fos.write(buffer, 0, read);
							}
						}
						else
						{
							fos.write(buffer);
						}
	
						read = zip.read(buffer);
					}
					while (read >= 0);
	
					zip.closeEntry();
					
					// Found the entry to return. So close the file streams and break
					fos.close();
					fos = null;
					
					// Any entries after the match are left unread.
					break;
				}
				else
				{
					// Not the entry to be returned. So close this entry and move to the next one
					zip.closeEntry();
				}
			}
		}
				
		catch (Exception e)
		{
			Logger.ERROR("Error parsing Zip index", e);
			fileTarget = null;
		}
		finally
		{
			// Close all file streams
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}
			
			if (zip != null)
			{
				try
				{
					zip.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}

			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}
		}

		// Return with whatever value that may have been set
		return fileTarget;
	}
	
	
	/**
	 * Given a zipped temp file index of files, uncompact the zip file and
	 * return a table of the entry paths mapped to temporary files holding
	 * their content. Directory entries are skipped.
	 * 
	 * @param i_zipIndex
	 *            TempFile The zipped file to uncompact
	 * 
	 * @return Hashtable The unzipped entries keyed by their full path, or null on error
	 */
	public	Hashtable getUnzippedEntriesForImport(TempFile i_zipIndex)
	{
		Hashtable						messagesTable	= null;
		FileInputStream					fis				= null;
		FileOutputStream				fos				= null;
		ZipInputStream					zip				= null;
        BufferedInputStream             bis             = null;
		ZipEntry						currentEntry	= null;
		byte[]							buffer			= null;
		File							fileSource		= null;

		if (i_zipIndex == null)
			return null;

		try
		{
			// In the end, we will have many temp files... Use a
			// temporary file to store each komponent.
			messagesTable = new Hashtable();

			fis = new FileInputStream(i_zipIndex);
			zip = new ZipInputStream(fis);
            bis = new BufferedInputStream(zip);
            int     bytesRemained;
            int     bytesRead;
            String  fullPath;
            int     index;            
			while ((currentEntry = zip.getNextEntry()) != null)
			{
                fullPath = currentEntry.getName();
                index = fullPath.lastIndexOf("/");
                // Directory entries end with "/". For "dir/", index is 3 and the length is 4, so
                // the entry is skipped.
                if ((fullPath.length()) > index + 1)
                {
                    fileSource = new TempFile(_fileKey.getFullPathKey());
                    fos = new FileOutputStream(fileSource);
    
                    bytesRemained = bis.available();
                    // A read failure here is logged and then ends the whole import, so no
                    // partially written entry is returned.
                    try{
                        do
                        {
                          buffer = new byte[bytesRemained];
                          bytesRead = bis.read(buffer);
                          if (bytesRead > 0)
                          {
                            fos.write(buffer, 0, bytesRead);
                          }
                          
                          bytesRemained = bis.available();
                        }
                        while (bytesRemained > 0);
                    }
                    catch(Exception e)
                    {
                        Logger.ERROR("Fail read zip entry maybe the file is empty ", e);
                        throw e;
                    }
                        
                    zip.closeEntry();
                    // Keys are full entry paths. A repeated path replaces the earlier temp file in
                    // the table.
                    messagesTable.put(fullPath, fileSource);
                    
                    fos.close();
                    fos = null;
                }
			}
		}
				
		catch (Exception e)
		{
			Logger.ERROR("Error parsing Zip index", e);
			messagesTable = null;
		}
		finally
		{
			// Close all file streams
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}
			
			if (zip != null)
			{
				try
				{
					zip.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}

            if (bis != null)
		    {
				try
				{
					bis.close();
				}
				catch (IOException ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
            }            
		}

		// Return with whatever value that may have been set
		return messagesTable;
	}
}
