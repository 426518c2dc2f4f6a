package com.weltetra.watchdog;

import java.io.File;

/**
 * Folders the watchdog shares with the site (In/ and Out/ in the watchdog folder).
 */
public interface IConstant {
  /** The site drops the software to install here. */
  public static final String DIR_IN = "In" + File.separator;
  /** The update result (result.xml) is written here for the site to read. */
  public static final String DIR_OUT = "Out" + File.separator;
}
