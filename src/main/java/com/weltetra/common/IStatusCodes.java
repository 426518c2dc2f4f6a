package com.weltetra.common;

/**
 * Zero means success. The failure codes 1, 2 and 4 are separate bits, so a combined value such as
 * 5 stays decodable.
 */
public interface IStatusCodes {
    
    /** Success return value of the application */
    public static final short c_SUCCESS_STATUS = 0;
    
    /** Indicate that the agent failed to bind the port in to OS */
    public static final short c_FAIL_BIND_THE_PORT_STATUS = 1;
    
    /** Indicate that the traps not recieved */
    public static final short c_MISSING_OID_TRAPS_STATUS = 2;
    
    /** Indicate that General error was caught */
    public static final short c_GENERAL_ERROR_STATUS = 4;

}
