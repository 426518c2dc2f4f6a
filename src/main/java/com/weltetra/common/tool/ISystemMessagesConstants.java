package com.weltetra.common.tool;

import java.io.File;

/**
 * This interface provides the constants common to the system messages objects.
 */
public interface ISystemMessagesConstants {


    public static final String c_ID = "ID";
    public static final String c_MESSAGE = "Message";
    public static final String c_NAME = "Name";
    public static final String c_MESSAGE_FORMAT = "MessageFormat";
    /**
     * This is the platform separator, "/" on Unix-like systems and "\" on Windows.
     */
    public static final String c_FILE_SEPERATOR = File.separator;
}
