package com.weltetra.watchdog;

import com.weltetra.common.process.ProcessEngine;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the watchdog's jobs on one platform: the software update waiting in In/ (the installer runs
 * silently within watchdog.upgradeTimeout) and the site check script (within
 * watchdog.processTimeout). Both timeouts are the milliseconds WatchDog stores in the system
 * properties.
 */
public abstract class Executer implements IConstant {
  static Log log = LogFactory.getLog(Executer.class);

  /** The installer file name ending on this platform, e.g. ".exe". */
  protected abstract String getInstallerSuffix();

  /** The command line that runs the given installer file. */
  protected abstract String[] getInstallerCommand(String installer);

  /** The Perl program that runs the check script. */
  protected abstract String getPerl();

  /**
   * @return true when the site has put any file in In/.
   */
  public boolean isExecuterExist() {
    File[] files = new File(WatchDog.currentDir + DIR_IN).listFiles();
    return files != null && files.length > 0;
  }

  /**
   * Runs the Site installer found in In/ silently and waits for it.
   * @return false when In/ holds no installer for this platform (the software is not the Site's)
   * @throws Exception when the installer cannot run or does not end within the upgrade timeout
   */
  public boolean execute() throws Exception {
    File installer = null;
    File[] files = new File(WatchDog.currentDir + DIR_IN).listFiles();
    for (int i = 0; files != null && i < files.length && installer == null; i++) {
      if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(getInstallerSuffix())) {
        installer = files[i];
      }
    }
    if (installer == null) {
      return false;
    }
    log.info("Run the installer " + installer);
    ProcessEngine engine = run(getInstallerCommand(installer.getAbsolutePath()), "watchdog.upgradeTimeout");
    if (engine.isTimeOut() || engine.getReturnValue() != 0) {
      throw new Exception("The installer failed or did not end in time: " + engine.getReturnString());
    }
    log.info("The installer ended with " + engine.getReturnValue());
    return true;
  }

  /**
   * Runs the site check script (SiteStatus/sitewatchdog_v4.6.pl with its wd_script.properties).
   * @return the script's output
   */
  public String checkSite() throws Exception {
    String dir = WatchDog.currentDir + com.weltetra.install.IConstant.DIR_WD_SCRIPT;
    ProcessEngine engine = run(new String[] {getPerl(), dir + com.weltetra.install.IConstant.FILE_WATCHDOG_SCRIPT_PERL,
        dir + com.weltetra.install.IConstant.FILE_WATCHDOG_SCRIPT_PROP}, "watchdog.processTimeout");
    if (engine.isTimeOut()) {
      throw new Exception("The check script did not end in time");
    }
    return engine.getReturnString().toString();
  }

  private ProcessEngine run(String[] command, String timeoutProperty) {
    ProcessEngine engine = new ProcessEngine(command, Long.parseLong(System.getProperty(timeoutProperty)));
    engine.runProcess();
    return engine;
  }
}
