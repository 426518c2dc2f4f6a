/*
 * Writes log text to one file and rotates it by size, keeping up to ten numbered older copies next
 * to it. Each write first checks the running size against the limit. When the limit is reached,
 * the writer is closed, the old files are shifted, and a fresh file is opened with the header. The
 * size is counted in characters of the written text, so it only approximates the file's byte size.
 */
package com.weltetra.logger;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.UTFFileWriter;

import java.io.File;
import java.io.IOException;

public class LogFileManager
{
  private final int           c_NUMBER_OF_FILES_TO_SAVE = 10;
  private long                logMaxSize;
  private long                currentSize;
  private File                logFile;
  private UTFFileWriter       logWriter;
  private String              header;

  /**
   * Constructor of Log file manager
   * 
   * @param logPath
   * @param logFileName
   * @param logSize size in KB
   * @param header
   */
  public LogFileManager(String logPath, String logFileName, int logSize, String header)
  {
    HandleFiles.createDir(logPath);
    logFile = new File(logPath + logFileName);
    // The limit is in bytes, so a logSize of 100 gives 102400.
    logMaxSize = logSize * 1024;
    this.header = header;
    logWriter = createLogFile();
    // Starts from the length the file already has, so a file reopened for appending rotates when
    // the limit is reached overall rather than after a further full limit.
    currentSize = logFile.length();
  }

  /**
   * Opens the log file for appending and writes the header.
   * 
   * @return UTFFileWriter, or null on failure
   */
  private UTFFileWriter createLogFile()
  {
    if (logFile != null)
    {
      String fileName = logFile.getAbsolutePath();
      try
      {
        // Opened in append mode. The two blank lines mark where this run's entries begin after the
        // earlier content.
        UTFFileWriter fileWriter = HandleFiles.createUTFFile(logFile, true);
        if (null != header)
        {
          fileWriter.newLine();
          fileWriter.newLine();
          fileWriter.writeln(header);
        }
        return fileWriter;
      }
      catch (IOException e)
      {
        System.out.println("LogFileManager::createLogFile --> IO problem, can't write to file " + fileName);
        e.printStackTrace(System.out);
      }
    }
    return null;
  }

  /**
   * Shifts the old log files and opens a fresh log file.
   * 
   * @return UTFFileWriter, or null on failure
   */
  private UTFFileWriter rotateFile()
  {
    if (logFile != null)
    {
      // A rename is only needed when the file exists. If the shift fails, no writer is returned
      // and writeInternal falls back to appending to the current file.
      if (logFile.exists() && !renameLogFile(logFile))
      {
        System.out.println("LogFileManager::rotateFile --> Can't rename log file " + logFile.getAbsolutePath());
        return null;
      }

      try
      {
        // The current file was just renamed, so append mode here starts an empty file. Only the
        // header is written, without blank lines.
        UTFFileWriter fileWriter = new UTFFileWriter(logFile, true);
        if (header != null)
          fileWriter.writeln(header);
        return fileWriter;
      }
      catch (IOException e)
      {
        System.out.println("LogFileManager::rotateFile --> IO problem can't write to log file " + logFile.getAbsolutePath());
        e.printStackTrace(System.out);
      }
    }
    return null;
  }

  /**
   * Keep a number of old log files
   * 
   * @param logFile
   * @return boolean
   */
  private boolean renameLogFile(File logFile)
  {
    try
    {
      // Trace for site.log: site10.log is deleted, site9..site1 each move up one number, and then
      // site.log becomes site1.log. So site1 is always the newest backup, and each rotation drops
      // the oldest one.
      int filesNum = c_NUMBER_OF_FILES_TO_SAVE;
      String path = logFile.getAbsolutePath();
      File oldFile = new File(buildLogName(path, filesNum--));
      File newFile = new File(buildLogName(path, filesNum--));
      if (oldFile.exists())
        oldFile.delete();
      for (; filesNum > 0; filesNum --)
      {
        File tempFile = new File(buildLogName(path, filesNum));
        if (newFile.exists())
          newFile.renameTo(oldFile);
        oldFile = newFile;
        newFile = tempFile;
      }
      if (newFile.exists())
        newFile.renameTo(oldFile);
      if (logFile.exists())
        logFile.renameTo(newFile);
    }
    catch (Exception e)
    {
      System.out.println("LogFileManager::renameLogFile --> Exception in log Can't rename log file name");
      e.printStackTrace(System.out);
      return false;
    }
    return true;
  }

  private String buildLogName(String absolutePath, int ind) throws Exception
  {
    // The number goes before the last dot, so "C:\logs\site.log" with index 3 gives
    // "C:\logs\site3.log". A path with no dot throws, which makes renameLogFile return false.
    int extSeparatorInd = absolutePath.lastIndexOf(".");
    if (extSeparatorInd == -1)
    {
      throw new Exception("Cannot find dot separator in log file. File: " + absolutePath);
    }
    String absolutePathNoExtStr = absolutePath.substring(0, extSeparatorInd);
    String extStrIncludeDot = absolutePath.substring(extSeparatorInd);
    // final string should look like name,N,ext - "myLogFile1.log"
    StringBuffer resBuffer = new StringBuffer();
    resBuffer.append(absolutePathNoExtStr);
    resBuffer.append(ind);
    resBuffer.append(extStrIncludeDot);
    return resBuffer.toString();
  }

  void write(String txt) throws IOException
  {
    writeInternal(txt, false);
  }

  void writeln(String txt) throws IOException
  {
    writeInternal(txt, true);
  }

  private void writeInternal(String txt, boolean newLine) throws IOException
  {
    if (currentSize >= logMaxSize)
    {
      // The writer is closed before the rename so the file can be moved.
      logWriter.close();
      logWriter = rotateFile();
      // If rotation failed, the file is reopened for appending under its old name, so logging goes
      // on past the limit.
      if (logWriter == null)
        logWriter = createLogFile();
      // Reset even on the fallback path, which defers the next rotation attempt by a full limit.
      currentSize = 0;
    }
    if (newLine)
    {
      logWriter.writeln(txt);
    }
    else
    {
      logWriter.write(txt);
    }

    // Counts only the characters of txt. The line break added by writeln is not included.
    currentSize += txt.length();
  }

}
