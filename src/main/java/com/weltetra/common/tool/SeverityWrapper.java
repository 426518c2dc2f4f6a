/*
 * Holds a short severity level and maps it to a display text and a shared boxed Short. Known
 * levels are Clear (-10), OK (0), Info (1), Warning (2), Error (3) and Critical (4). Any other
 * value maps to empty text and to the -9 unknown object. The instance and static forms of getDesc
 * and getSeverityAsShort use the same mapping.
 */
package com.weltetra.common.tool;

public class SeverityWrapper
{
  public static final short c_CLEAR_SEVERITY = -10;
  public static final short c_OK_SEVERITY = 0;
  public static final short c_INFO_SEVERITY = 1;
  public static final short c_WARNING_SEVERITY = 2;
  public static final short c_ERROR_SEVERITY = 3;
  public static final short c_CRITICAL_SEVERITY = 4;

  /**
   * -9 has no primitive constant and no text, so getDesc(-9) returns "".
   */
  public static final Short c_UNKNOWN_SEVERITY_OBJ = new Short((short)-9);
  public static final Short c_CLEAR_SEVERITY_OBJ = new Short((short)-10);
  public static final Short c_OK_SEVERITY_OBJ = new Short((short)0);
  public static final Short c_INFO_SEVERITY_OBJ = new Short((short)1);
  public static final Short c_WARNING_SEVERITY_OBJ = new Short((short)2);
  public static final Short c_ERROR_SEVERITY_OBJ = new Short((short)3);
  public static final Short c_CRITICAL_SEVERITY_OBJ = new Short((short)4);

  private static final String c_CLEAR_TEXT = "Clear";
  private static final String c_OK_TEXT = "OK";
  private static final String c_INFO_TEXT = "Info";
  private static final String c_WARNING_TEXT = "Warning";
  private static final String c_ERROR_TEXT = "Error";
  private static final String c_CRITICAL_TEXT = "Critical";


  private short _level;

  public SeverityWrapper(short i_severity)
  {
    _level = i_severity;
  }

  /**
   * Uses >=, so equal levels return true. Clear (-10) ranks below all the other known levels.
   */
  public boolean greaterThen(SeverityWrapper sw)
  {
    return this._level >= sw._level;
  }

  public short get_severity()
  {
    return _level;
  }

  public void set_severity(short new_severity)
  {
    _level = new_severity;
  }

  public String toString()
  {
    // Gives the number only, for example "3"; getDesc gives the text "Error".
    return String.valueOf(_level);
  }

  public String getDesc()
  {
    switch (_level)
    {
      case c_ERROR_SEVERITY:
        return c_ERROR_TEXT;
      case c_CRITICAL_SEVERITY:
        return c_CRITICAL_TEXT;
      case c_INFO_SEVERITY:
        return c_INFO_TEXT;
      case c_OK_SEVERITY:
        return c_OK_TEXT;
      case c_WARNING_SEVERITY:
        return c_WARNING_TEXT;
      case c_CLEAR_SEVERITY:
        return c_CLEAR_TEXT;
    }
    // Any level outside the six known values ends here.
    return "";
  }

  public static String getDesc(short level)
  {
    switch (level)
    {
      case c_ERROR_SEVERITY:
        return c_ERROR_TEXT;
      case c_CRITICAL_SEVERITY:
        return c_CRITICAL_TEXT;
      case c_INFO_SEVERITY:
        return c_INFO_TEXT;
      case c_OK_SEVERITY:
        return c_OK_TEXT;
      case c_WARNING_SEVERITY:
        return c_WARNING_TEXT;
      case c_CLEAR_SEVERITY:
        return c_CLEAR_TEXT;
    }
    return "";
  }

  public Short getSeverityAsShort()
  {

    // Returns one of the shared constants, so the same known level always yields the same object.
    switch (_level)
    {
      case c_ERROR_SEVERITY:
        return c_ERROR_SEVERITY_OBJ;
      case c_CRITICAL_SEVERITY:
        return c_CRITICAL_SEVERITY_OBJ;
      case c_INFO_SEVERITY:
        return c_INFO_SEVERITY_OBJ;
      case c_OK_SEVERITY:
        return c_OK_SEVERITY_OBJ;
      case c_WARNING_SEVERITY:
        return c_WARNING_SEVERITY_OBJ;
      case c_CLEAR_SEVERITY:
        return c_CLEAR_SEVERITY_OBJ;
    }
    // Fallback for any level outside the six known values.
    return c_UNKNOWN_SEVERITY_OBJ;
  }

  public static Short getSeverityAsShort(short i_level)
  {
    switch (i_level)
    {
      case c_ERROR_SEVERITY:
        return c_ERROR_SEVERITY_OBJ;
      case c_CRITICAL_SEVERITY:
        return c_CRITICAL_SEVERITY_OBJ;
      case c_INFO_SEVERITY:
        return c_INFO_SEVERITY_OBJ;
      case c_OK_SEVERITY:
        return c_OK_SEVERITY_OBJ;
      case c_WARNING_SEVERITY:
        return c_WARNING_SEVERITY_OBJ;
      case c_CLEAR_SEVERITY:
        return c_CLEAR_SEVERITY_OBJ;
    }
    return c_UNKNOWN_SEVERITY_OBJ;
  }
}
