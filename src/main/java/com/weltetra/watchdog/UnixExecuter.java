package com.weltetra.watchdog;

/**
 * Unix: the installer is a ".bin" shell archive run by sh.
 */
public class UnixExecuter extends Executer {
  protected String getInstallerSuffix() {
    return ".bin";
  }

  protected String[] getInstallerCommand(String installer) {
    return new String[] {"sh", installer, "-i", "silent", "-DWATCHDOG_DIR=" + WatchDog.currentDir};
  }

  protected String getPerl() {
    return "perl";
  }
}
