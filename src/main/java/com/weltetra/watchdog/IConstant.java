package com.weltetra.watchdog;

import java.io.File;

/**
 * Folders and status values the watchdog shares with the site (status.watchdog, In/ and Out/ in
 * the watchdog folder).
 */
public interface IConstant {
  /** The site drops the software to install here. */
  public static final String DIR_IN = "In" + File.separator;
  /** The update result (result.xml) is written here for the site to read. */
  public static final String DIR_OUT = "Out" + File.separator;

  /** status.watchdog: nothing pending, the site is checked. */
  public static final short STATUS_REGULAR = 0;
  /** status.watchdog: the site has put an update in DIR_IN. */
  public static final short STATUS_UPDATE_REQUIRED = 1;
  /** status.watchdog: the update is running. */
  public static final short STATUS_UPDATE_IN_PROGRESS = 2;
}
