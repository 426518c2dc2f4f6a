/*
 * Runs the msinfo32 tool on first use of the singleton, writing a report of the system summary,
 * display and storage categories to a file. It then decodes that file and extracts six labelled
 * values into a map, which the getters read. The constructor resolves the report path and the tool
 * path before it builds the command, because the command embeds both. If any value is still
 * missing after the first run, the tool runs once more a minute later. The report file is deleted
 * after each run, whether or not it was parsed.
 */
package com.weltetra.system;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

class WindowsSystemInfo extends SystemInfo {
  /**
   * Keyed by MsInfoProperty. A key whose label was not found holds null, and a key that was never
   * parsed is absent, so the getters return null in both cases.
   */
  private Map<MsInfoProperty, String> propertiesMap;
  /**
   * Built by setCmd from the instance's report path and read only by getInfo.
   */
  private static String[] cmd;
  private String sysInfoFilePath;
  private static String msinfo32FileNameFQ;

  private static final String FILE_ENCODING_UTF_16BE = "UTF-16BE";
  private static final String FILE_ENCODING_UTF_16LE = "UTF-16LE";
  private static final String FILE_ENCODING_UTF_8 = "UTF-8";

  /**
   * volatile, so the double-checked lock in getInstance never hands out a reference before the
   * constructor, which runs msinfo32, has finished.
   */
  private static volatile WindowsSystemInfo instance;

  private WindowsSystemInfo() {
    init();
  }

  /**
   * The first caller builds the instance under the class lock and can block for the tool timeout
   * plus a one-minute retry. Later callers get the stored instance without locking.
   */
  static WindowsSystemInfo getInstance() {
    if (instance == null) {
      synchronized (WindowsSystemInfo.class) {
        if (instance == null) {
          instance = new WindowsSystemInfo();
        }
      }
    }
    return instance;
  }

  /**
   * Order matters: the report path and the tool path must be set before setCmd copies them into
   * the command, and the command must exist before getInfoWithRetry runs it.
   */
  private void init() {
    propertiesMap = new TreeMap<MsInfoProperty, String>();
    SiteManagerFactory.getSiteManager();
    sysInfoFilePath = SiteManager.getPathForConfiguration();
    // When the configuration path exists, the file name is appended to it directly. Otherwise the
    // report goes to SystemInfo.dat relative to the working directory.
    if (HandleFiles.isExists(sysInfoFilePath)) {
      sysInfoFilePath += "SystemInfo.dat";
    } else {
      sysInfoFilePath = "SystemInfo.dat";
    }
    setMsInfo32FileName();
    setCmd();
    getInfoWithRetry();
  }

  @Override
  public String getBiosVersion() {
    return this.propertiesMap.get(MsInfoProperty.BIOS_VERSION_DATE);
  }

  @Override
  public String getDisplayPNPId() {
    return this.propertiesMap.get(MsInfoProperty.PNP_DEVICE_ID);
  }

  @Override
  public String getVolumeSerialNumber() {
    return this.propertiesMap.get(MsInfoProperty.VOLUME_SERIAL_NUMBER);
  }

  @Override
  public String getHardwareAbstractionLayer() {
    return this.propertiesMap.get(MsInfoProperty.HRDWR_ABST_LAYER);
  }

  @Override
  public String getSystemManufacturer() {
    return this.propertiesMap.get(MsInfoProperty.SYSTEM_MANUFACTURER);
  }

  @Override
  public String getSystemModel() {
    return this.propertiesMap.get(MsInfoProperty.SYSTEM_MODEL);
  }

  private static void setMsInfo32FileName() {
    String incompleteFilePath = File.separator + "Program Files" + File.separator + "Common Files" + File.separator
        + "Microsoft Shared" + File.separator + "MSInfo" + File.separator + "msinfo32.exe";

    // Tries A: through Z: in order and stops at the first drive where the file exists, leaving
    // that path in the field.
    for (char drive = 'A'; drive <= 'Z'; drive++) {
      msinfo32FileNameFQ = drive + ":" + incompleteFilePath;
      if (new File(msinfo32FileNameFQ).exists()) {
        break;
      }
    }
    // Not found on any drive: fall back to the C: drive
    if (msinfo32FileNameFQ == null || !new File(msinfo32FileNameFQ).exists()){
      // Reached when no drive has the tool, in which case the loop has left the Z: path behind.
      msinfo32FileNameFQ = "C:" + incompleteFilePath;
    }
  }

  private void setCmd() {
    String arg1 = "/categories";
    String arg2 = "systemsummary+componentsdisplay+componentsstoragedrives";
    // On Windows 2000 the category list gets a leading plus, giving
    // "+systemsummary+componentsdisplay+componentsstoragedrives".
    if (getOsName().lastIndexOf("Windows 2000") != -1) {
      arg2 = "+" + arg2;
    }
    String arg3 = "/report";

    // Passed to exec as separate arguments, so a path containing spaces, such as Program Files,
    // needs no quoting. The last argument is the file the report is written to and later read and
    // deleted.
    cmd = new String[] { msinfo32FileNameFQ, arg1, arg2, arg3, sysInfoFilePath };
  }

  /**
   * We will try to retrieve machine info. If any info returns null,
   * we will wait for some time and then try again.
   */
  private void getInfoWithRetry(){
    // Runs the tool at most twice. The second run happens only when some value is still null.
    getInfo();
    if (isAnyParameterNull()){
      Logger.SYSTEM("At least one msinfo parameter is null - pre retry");
      try{
        Thread.sleep(60000);
      }
      catch(InterruptedException e){
        // An interrupted sleep is logged, and the retry then runs at once.
        Logger.ERROR("Error sleeping during msinfo retry timeout", e);
      }
      getInfo();
      if (isAnyParameterNull()){
        Logger.SYSTEM("At least one msinfo parameter is null - post retry");
      }
    }
  }
  
  /**
   * run msinfo32 and parse its output file.
   */
  private void getInfo() {
    // Configured seconds become milliseconds, e.g. 30 gives 30000. The loop below gives up once
    // more than that has elapsed.
    int sysInfoTimeoutMilli = ConfigurationParameters.getInstance().getMachineInfoTimeoutInSec() * 1000;
    long startTime = System.currentTimeMillis();
    long stopTime = startTime;
    Integer status = null;
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(cmd);
      do {
        try {
          // exitValue throws IllegalThreadStateException while the process is still running, so
          // the loop polls every 100 ms until a code comes back or time runs out. Any exit code,
          // including a failure code, counts as finished.
          status = process.exitValue();
        } catch (IllegalThreadStateException e) {
          Thread.sleep(100);
        }
      } while (status == null && (stopTime = System.currentTimeMillis()) - startTime <= sysInfoTimeoutMilli);
      if (status != null) {
        // Only a run that finished is parsed. After a timeout the map keeps its earlier contents.
        parseOutputFile();
        Logger.SYSTEM("System info cmd took " + (stopTime - startTime) + " milli.");
      } else {
        Logger.SYSTEM("System info cmd timed out");
      }
    } catch (IOException e) {
      Logger.SYSTEM("Failed to run msinfo32" + e.getMessage());
    } catch (InterruptedException e) {
      Logger.ERROR("Error sleeping during msinfo cmd timeout", e);
    } finally {
      // A command that timed out is stopped, so it cannot rewrite the report after it is deleted.
      if (process != null) {
        process.destroy();
        try {
          // All three pipes to the child are closed, so their handles are released even though the
          // output was never read.
          process.getOutputStream().close();
          process.getInputStream().close();
          process.getErrorStream().close();
        } catch (IOException e) {
          Logger.SYSTEM("Failed to close msinfo32 streams " + e.getMessage());
        }
      }
      // Runs on every path, including timeout and parse failure, so a later run never reads an old
      // report.
      HandleFiles.deleteFile(sysInfoFilePath);
      Logger.SYSTEM("Machine info cmd took " + (stopTime - startTime) + " milli.");
    }
  }

  private boolean isAnyParameterNull(){
    // Also true after a first parse that failed, since no key was filled then.
    return propertiesMap.get(MsInfoProperty.BIOS_VERSION_DATE) == null ||
           propertiesMap.get(MsInfoProperty.PNP_DEVICE_ID) == null ||
           propertiesMap.get(MsInfoProperty.VOLUME_SERIAL_NUMBER) == null ||
           propertiesMap.get(MsInfoProperty.HRDWR_ABST_LAYER) == null ||
           propertiesMap.get(MsInfoProperty.SYSTEM_MANUFACTURER) == null ||
           propertiesMap.get(MsInfoProperty.SYSTEM_MODEL) == null;
  }
  
  private void parseOutputFile() {
    try {
      byte[] bytes = HandleFiles.readToByteArray(sysInfoFilePath);
      // An empty or one-byte file makes bytes[0] or bytes[1] throw ArrayIndexOutOfBoundsException.
      // The general catch logs it and leaves the map unchanged.
      String encoding = FILE_ENCODING_UTF_16LE;
      //Default encoding is 16LE; a byte order mark selects another one
      if ((bytes[0] == (byte) 0xFE) && (bytes[1] == (byte) 0xFF)) {
        // FE FF is the big-endian mark. The little-endian mark FF FE matches neither test and
        // keeps the default.
        encoding = FILE_ENCODING_UTF_16BE;
      } else if ((bytes[0] == (byte) 0xEF) && (bytes[1] == (byte) 0xBB)) {
        // Only the first two bytes of the three-byte UTF-8 mark are checked.
        encoding = FILE_ENCODING_UTF_8;
      }
      // A byte order mark, if present, stays in the decoded text as a leading character. The label
      // search does not depend on it.
      String textBody = new String(bytes, encoding);
      // Every constant is written, so on the retry run a label missing from the new report
      // replaces any earlier value with null.
      for (MsInfoProperty property : EnumSet.allOf(MsInfoProperty.class)) {
        propertiesMap.put(property, getValueFor(textBody, property.toString()));
      }
    } catch (UnsupportedEncodingException e) {
      Logger.SYSTEM("Error parsing " + sysInfoFilePath + " " + e.getMessage());
    } catch (Exception e) {
      Logger.SYSTEM("General error retrieving windows info " + e.getMessage());
    }
  }

  /**
   * Returns the trimmed text that follows the first occurrence of name, up to the next newline.
   * Example: "System Model\tXYZ\r\n" gives "XYZ". Returns null if name is absent. If no newline
   * follows it, the text from name to the end is returned; it stays so, as the keystore's machine
   * password (KeystoreManager.getMachineInfoString) is built from these values.
   */
  private static String getValueFor(String stringBody, String name) {
    String line = null;
    try {
      // Matches the first occurrence anywhere in the text, not only at the start of a line.
      int index = stringBody.indexOf(name);
      if (index != -1) {
        // Recomputes the same index, so line now begins with the label itself.
        line = stringBody.substring(stringBody.indexOf(name));
        // Cuts at the next \n, and the \r of a CRLF ending is removed by the trim below. With no
        // \n, substring(0, -1) throws and the catch logs it, so line keeps the tail that starts at
        // the label.
        line = line.substring(0, line.indexOf('\n'));
        // Drops the label, leaving the separator and the value, e.g. "\tXYZ\r".
        line = line.substring(name.length());
      }
    } catch (Exception e) {
      Logger.ERROR("Failed to get string:" + name + " in stringBody", e);
    }
    // trim removes the tab separator and the trailing \r. null passes through when the label was
    // absent.
    return line != null ? line.trim(): line;
  }
}
