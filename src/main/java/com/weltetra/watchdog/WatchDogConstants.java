package com.weltetra.watchdog;

/**
 * Constants used by WatchDog.
 * 
 */
public class WatchDogConstants {

  //Global Status
  public static final String TRUE = "1";
  /**
   * Flag values are stored as the text "1" and "0", not as booleans.
   */
  public static final String FALSE = "0";
  
  /**
   * This is a different file from the status.watchdog file that WatchDog reads and writes.
   */
  public static final String FILE_NAME_STATUS_SITE = "site.status";

  //Start up Status
  
  /** Indicate if the site was started by the Watch Dog (During a software update process) for example  */
  public static final String STARTUP_PROPERTY_IS_IN_PROGRESS_STATUS = "StartUpIsInProgress";
  
  /** The Init time value (in millis) when the site was started by the Watch Dog (According to STARTUP_PROPERTY_IS_IN_PROGRESS_STATUS) */
  public static final String STARTUP_PROPERTY_INIT_TIME = "StartUpInitialTime";
  
  /** The Site home directory */
  public static final String SITE_PATH = "SitePath";
  
  /** The Site Id */
  public static final String SITE_ID = "SiteID";
  
  /** The Site http port */
  public static final String SITE_PORT = "SitePort";
  
  /** Indicate if the site uses SSL */
  public static final String SITE_IS_SSL = "SiteIsSSL";
  
}
