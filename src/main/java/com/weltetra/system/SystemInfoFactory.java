package com.weltetra.system;

import com.weltetra.logger.Logger;

/**
 * Factory class to get an instance of the relevant SystemInfo implementation for a given O/S.
 */
public class SystemInfoFactory {
  /**
   * Get the relevant SystemInfo implementation.
   * @return the relevant SystemInfo implementation.
   */
  public static SystemInfo getSystemInfo(){
    SystemInfo systemInfo = null;
    String osName = System.getProperty("os.name");
    if (osName != null){
      // These are case-sensitive substring checks on os.name.
      if (osName.lastIndexOf("Windows") != -1){
        systemInfo = WindowsSystemInfo.getInstance();
      }
      else if (osName.lastIndexOf("SunOs") != -1 || osName.lastIndexOf("Linux") != -1){
        systemInfo = UnixSystemInfo.getInstance();
      }
    }
    // A null os.name or an unmatched OS falls back to the Unix implementation, so this never
    // returns null.
    if (systemInfo == null){
      Logger.SYSTEM("No Explicit SystemInfo implementation was chosen for OS " + osName + ". Defaulting to Unix.");
      systemInfo = UnixSystemInfo.getInstance();
    }
    return systemInfo;
  }
}
