package com.weltetra.watchdog;

/**
 * Windows: the installer is an ".exe".
 */
public class WinExecuter extends Executer {
  protected String getInstallerSuffix() {
    return ".exe";
  }

  protected String[] getInstallerCommand(String installer) {
    return new String[] {installer, "-i", "silent", "-DWATCHDOG_DIR=" + WatchDog.currentDir};
  }

  protected String getPerl() {
    return "perl.exe";
  }
}
