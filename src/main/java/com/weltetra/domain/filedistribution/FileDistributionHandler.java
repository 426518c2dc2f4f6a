package com.weltetra.domain.filedistribution;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.ZipUtil;
import com.weltetra.common.tool.xml.DocHandler;
import com.weltetra.common.validation.ValidationUtils;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Provides method for retrieve files from vendors
 * 
 */
public class FileDistributionHandler implements IMessageConstants, IConstant
{
	/**
	 * Return codes of importFiles. Callers compare against these numbers, so the values 2, 1 and 0
	 * must not change.
	 */
	private final int c_SUCCESS = 2;
	private final int c_PARTIAL_SUCCESS = 1;
	private final int c_FAILURE = 0;
	
	/**
	 * Copy the files from the sspObject to the destinationDir
	 *  
	 * the files are stored in the sspObject (in the message).
	 * 
	 * @param nameOfSSPObject
	 * @param isZip
	 * @param msg
	 * @param goodFiles
	 * @param badFiles
	 * @param retNameOfFile
	 * @param fileDestinationDir
	 * 
	 * in the badFiles StringBuffer the list of the files that were 
	 * NOT copied successfully will be stored
	 * 
	 * @return 2 on success, 1 if the file was marked as zip but is not a zip,
	 *  0 on failure
	 */
	public synchronized int importFiles(
		String nameOfSSPObject,
		boolean isZip,
		SSPMessage msg,
		StringBuffer goodFiles,
		StringBuffer badFiles,
		StringBuffer retNameOfFile,
		String fileDestinationDir)
	{
		// Forces a trailing separator so the destination and each relative entry name can be
		// joined by plain concatenation below.
		fileDestinationDir = HandleFiles.setLastCharFileSeparator(fileDestinationDir);

		String nameOfFile;
		int res = c_SUCCESS;
		try {
			// The XML body of the named message part holds the name of the part that carries the
			// actual file or zip.
			SSPObjectWrapper  SSPObject = new SSPObjectWrapper(msg.getFile(nameOfSSPObject));
			
			nameOfFile = SSPObject.get_bodyXML().toString();
			nameOfFile = DocHandler.translate(nameOfFile);
			if (retNameOfFile != null)
			{
				retNameOfFile.append(nameOfFile);
			}
			Hashtable listOfFiles = new Hashtable(11);

			try
			{
				// An invalid name is logged and returns c_FAILURE before anything is moved.
				if (ValidationUtils.isFileName(nameOfFile))
				{
					if (isZip)
					{
						Logger.LOG("Starting import zip file ");
						ZipUtil	zu = new ZipUtil();
						listOfFiles = zu.getUnzippedEntriesForImport(msg.getFile(nameOfFile));
					}
					else
					{
						Logger.LOG("Starting import unzip file ");
						listOfFiles.put(nameOfFile, msg.getFile(nameOfFile));
					}

					// An empty result from unzipping is taken to mean the payload is not a zip. It
					// is then imported as one plain file, and the result drops to
					// c_PARTIAL_SUCCESS.
					if (listOfFiles.size() == 0)
					{
						//the file in not zip
						res = c_PARTIAL_SUCCESS;
						Logger.LOG("the file is not zip but was sign as zip");
						listOfFiles.put(nameOfFile, msg.getFile(nameOfFile));
					}
				}
				// the file name in not valid!!
				else
				{
					Logger.ERROR("Failed to import file " + nameOfFile +
									" due to invalid file name.");
					return c_FAILURE;
				}
				
			}
			catch (Exception e)
			{
				// A failure while reading the name or unzipping returns before anything is moved.
				return c_FAILURE;
			}
			
			if (!HandleFiles.isDirectory(fileDestinationDir))
			{
				HandleFiles.createDir(fileDestinationDir);
			}
			
			Set keys = listOfFiles.keySet();
			Iterator itr = keys.iterator();
			while (itr.hasNext())
			{
				String relPath = (String)itr.next();
				File tmp = (File)listOfFiles.get(relPath);
				
				// Everything up to and including the first ":/" is dropped, e.g. "C:/a/b.txt"
				// becomes "a/b.txt".
				int beg = relPath.indexOf(":/");
				if (beg != -1)
				{
					relPath = relPath.substring(beg + 2);
				}
				
				// An entry whose canonical path leaves the destination, e.g. "../x.txt", is listed
				// in badFiles and skipped. The other entries continue.
				if (!isInsideDir(fileDestinationDir, relPath))
				{
					Logger.ERROR("the file: " + relPath + " is outside of " + fileDestinationDir);
					badFiles.append(fileDestinationDir + relPath + "    size: " + tmp.length() + "\n");
					continue;
				}
				
				// first we need to delete the existing file 
				// than moving the file from temporary folder
				if (HandleFiles.isExists(fileDestinationDir + relPath))
				{
					// Up to three delete attempts, with 200 ms waits between them. this.wait needs
					// the monitor held by this synchronized method, and it releases that monitor
					// while waiting.
					int i;
					for (i = 0; i < 3; i++)
					{
						if (HandleFiles.deleteFile(fileDestinationDir + relPath))
						{
							break;
						}
						else
						{
							try
							{
								this.wait(200);
							}
							catch (Exception e)
							{
								Logger.LOG("Message: " + e.getMessage());
							}
						}
					}
					
					// not deleted even after three attempts...
					if (i == 3)
					{
						Logger.ERROR("the file: " + fileDestinationDir + relPath + " was not deleted");
						badFiles.append(fileDestinationDir + relPath + "    size: " + tmp.length() + "\n");
						continue;
					}
				}
				if (HandleFiles.moveFile(tmp.getAbsolutePath(), fileDestinationDir + relPath))
				{
					goodFiles.append(fileDestinationDir + relPath + "\n");
				}
				else
				{
					badFiles.append(fileDestinationDir + relPath + "    size: " + tmp.length() + "\n");
				}
			}
		} catch (Exception e) {
			// An exception here returns c_FAILURE even if some files were already moved. goodFiles
			// and badFiles then describe only the entries handled before it.
			return c_FAILURE;
		}
			return res;
	}
	
	/**
	 * True only when baseDir + relPath, after canonicalisation resolves ".." and links, lies
	 * strictly below baseDir. The separator added to the prefix keeps "/data/outX" from matching
	 * base "/data/out". An empty relPath or an IOException gives false.
	 */
	private boolean isInsideDir(String baseDir, String relPath)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(baseDir + relPath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
}
