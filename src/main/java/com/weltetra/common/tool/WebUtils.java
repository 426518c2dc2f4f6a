package com.weltetra.common.tool;

/**  <b>WebUtils</b> - This class includes constants and reusable methods that can be used in other classes that needs its functionality. **/
//-----------------------------------------------------------------------------------------------------------------------
public class WebUtils
{

    public static final String  c_STRING_ARRAY_SEPARATOR = "\\+";

    /**
     *  <b>formatSizeUnits</b> - Formats a file size from bytes to readable scales.
     *
     * @param bytes long
     * @return String
     */
    //	--------------------------------------------------------
    public static String formatSizeUnits(final long bytes)
    {
        int unit = 1024;

        if (bytes < unit)
        {
            return bytes + " byte(s)";
        }
        int _exp = (int) (Math.log(bytes) / Math.log(unit));
        String _pre = "KMGTPE".charAt(_exp-1)+ "";

        return String.format("%.1f %sB", bytes / Math.pow(unit, _exp), _pre);
    }

    /**
     *  <b>toStringArray</b> - Get string Array from the given string.
     *
     * @param s String
     * @return String[]
     */
    //	--------------------------------------------------------
    public static String[] toStringArray(final String s)
    {
        if (s == null)
        {
            return new String[0];
        }
        return s.split(c_STRING_ARRAY_SEPARATOR);
    }
}
