/*
 * Keeps one process-wide set of site status key/value pairs and saves it as a properties file
 * named site.status in a watchdog/SiteStatus folder next to the site directory. The single
 * instance is built when the class loads. Its constructor works out the folder from the user
 * directory path, creates SiteStatus if needed, and writes the initial SitePath, start time and
 * progress flag. Each later call to setSiteParameter merges more keys into the same in-memory set
 * and rewrites the whole file.
 */
package com.weltetra.watchdog;

import com.weltetra.common.tool.DateParser;
import com.weltetra.domain.management.IManagementConsts;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class WatchDogWriter
{
  private static final WatchDogWriter INSTANCE = new WatchDogWriter();

  private static final String WATCHDOG_FOLDER_NAME = "watchdog";
  private static final String WATCHDOG_STATUS_SITE_FOLDER_NAME = "SiteStatus";

  private final String watchDogStatusFilesPath;
  /**
   * Holds every key ever passed to setSiteParameter; a later value for the same key replaces the
   * earlier one, and the file is rewritten from this full set.
   */
  private Properties siteStatusProperties = new Properties();

  public static WatchDogWriter getInstance()
  {
    return INSTANCE;
  }

  private WatchDogWriter() {

    String sitePath = IManagementConsts.c_USER_DIR_PATH;
    if (sitePath.endsWith(File.separator)) {
      sitePath = sitePath.substring(0, sitePath.length() - 1);
    }

    // Takes the parent of the site folder, so /opt/app/site gives /opt/app and the status files go
    // under /opt/app/watchdog.
    String wdPath = sitePath;
    int pos = wdPath.lastIndexOf(File.separator);
    if (pos + File.separator.length() == wdPath.length()) {
      wdPath = wdPath.substring(0, pos);
      pos = wdPath.lastIndexOf(File.separator);
    }
    wdPath = wdPath.substring(0, pos);

    this.watchDogStatusFilesPath = (wdPath + File.separator + "watchdog");

    String siteStatusDir = this.watchDogStatusFilesPath + File.separator + "SiteStatus";
    File siteStatusPath = new File(siteStatusDir);
    if (!siteStatusPath.exists())
      siteStatusPath.mkdir();
    Properties properties = new Properties();
    properties.setProperty("SitePath", sitePath);
    properties.setProperty("StartUpInitialTime", getCurrentTime());
    properties.setProperty("StartUpIsInProgress", "0");

    setSiteParameter(properties);
  }

  public String getCurrentTime()
  {
    // A new formatter is made on each call because SimpleDateFormat is not safe to share across
    // threads.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    Date currDate = DateParser.getCurrentDateByPerl();

    return formatter.format(currDate);
  }

  public void setSiteParameter(Properties properties) throws IllegalArgumentException {
    if (properties == null) {
      throw new IllegalArgumentException("Properties cannot be null.");
    }

    String statusFilePath = this.watchDogStatusFilesPath + File.separator + "SiteStatus" + File.separator + "site.status";
    FileOutputStream fos = null;
    try {
      File statusFile = new File(statusFilePath);
      if (!statusFile.exists()) {
        statusFile.createNewFile();
      }
      Enumeration enume = properties.propertyNames();

      while (enume.hasMoreElements()) {
        String propName = (String)enume.nextElement();
        String propValue = (String)properties.get(propName);

        this.siteStatusProperties.setProperty(propName, propValue);
      }

      // Opened with append set to false, so the file is truncated and replaced by the merged set
      // rather than added to.
      fos = new FileOutputStream(statusFilePath, false);
      this.siteStatusProperties.store(fos, null);

      return;
    }
    catch (IOException e)
    {
      // Failures are logged and swallowed, so callers get no signal; any keys merged before the
      // failure stay in memory.
      Logger.ERROR("Cannot R/W file:" + statusFilePath + " Error message:" + e.getMessage());

      return;
    } finally {
      if ((fos != null))
        try {
          fos.close();
        } catch (IOException e1) {
          Logger.ERROR("Cannot close file:" + statusFilePath + " Error message:" + e1.getMessage());
        }
    }
  }
}
