/*
 * Uses an indicator file as a trigger: each cycle in which that file exists writes a thread dump
 * to the output file and then deletes the indicator, so each creation of the file yields one dump.
 */
package com.weltetra.remoteaccess.common;

public class ThreadDumpHandlerFileBased extends ThreadDumpHandler {

  private String fileNameIndicator;

  private String outputFileName;

  public ThreadDumpHandlerFileBased(long interval,
      String fileNameIndicator, String outputFileName) {
    super(interval);
    if (fileNameIndicator == null) {
      throw new IllegalArgumentException(
          "fileNameIndicator cannot be NULL");
    }
    if (outputFileName == null) {
      throw new IllegalArgumentException(
          "outputFileName cannot be NULL");
    }
    this.fileNameIndicator = fileNameIndicator;
    this.outputFileName = outputFileName;
  }

  void printThreadDump(StringBuilder threadDump) {
    HandleFiles.writeToFile(outputFileName, threadDump.toString(), true,
        true);
    // Removing the indicator keeps later cycles from dumping again until the file is created anew.
    HandleFiles.deleteFile(fileNameIndicator);
  }

  boolean shouldPrintThreadDump() {
    if (HandleFiles.isExists(fileNameIndicator))
      return true;
    return false;
  }

}
