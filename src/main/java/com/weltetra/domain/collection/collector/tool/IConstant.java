/*
 * Declares the shared constants of the collector tools: property keys with two string defaults;
 * char or short codes for protocols, CLI and menu modes, connection types, return codes, object
 * types, collection routine types, parsing rule types, TCP command elements, telnet wait modes and
 * Perl results; and English error message texts. The groups reuse small values, so 0x01 is at once
 * c_SNMP, c_CLI_MODE, c_ERR_CODE_SUCCESS, c_OBJ_REGULAR and c_CR_TCL, and a code means something
 * only together with the group it came from. ProtocolTranslater turns protocol names into the
 * protocol codes declared here.
 */
package com.weltetra.domain.collection.collector.tool;

/**
 * Interface fields are implicitly public, static and final, so the explicit modifiers change
 * nothing; a class can implement this interface to use the names without qualification.
 */
public interface IConstant
{
    // collector properties
    public static final String MAX_THREADS              = "maxThreads";
    public static final String MIN_THREADS              = "minThreads";
    public static final String MAX_IDLE_TIME            = "maxIdleTime";
    /**
     * MIN_THREADS and MAX_IDLE_TIME have defaults here but MAX_THREADS has none; the defaults are
     * strings, so a caller has to parse them before using them as numbers.
     */
    public static final String MIN_THREADS_VALUE        = "2";
    public static final String MAX_IDLE_TIME_VALUE      = "10000";

    // Protocol codes
    public static final char c_SNMP                     = 0x01;
    /**
     * Together with c_SNMP, each protocol code is a different single bit, from 0x01 to 0x200, so
     * several protocols can be held in one mask and each one tested with a bitwise AND.
     */
    public static final char c_TELNET                   = 0x02;
    /**
     * ProtocolTranslater.getProtocolCode maps no name to c_SYSLOG or c_SNMP_EVENTS, so it never
     * returns these two codes.
     */
    public static final char c_SYSLOG                   = 0x04;
    public static final char c_FTP                      = 0x08;
    public static final char c_TL1                      = 0x10;
    public static final char c_SNMP_EVENTS              = 0x20;
    public static final char c_WMI                      = 0x40;
    public static final char c_DBI                      = 0x80;
    /**
     * 0x100 and 0x200 need more than eight bits; they fit because char is an unsigned 16-bit type,
     * and casting them to byte would lose them.
     */
    public static final char c_CUSTOM                   = 0x100;
    public static final char c_OPC                      = 0x200;

    public static final char c_CLI_MODE                 = 0x1;
    public static final char c_MENU_MODE                = 0x2;

    /**
     * 0x3 equals 0x1 | 0x2, so connection types are compared for equality and cannot be combined
     * as bit flags the way the protocol codes can.
     */
    public static final short c_CONN_TYPE_REGULAR       = 0x1;
    public static final short c_CONN_TYPE_SSH           = 0x2;
    public static final short c_CONN_TYPE_SFTP          = 0x3;
    // return codes
    public static final char c_ERR_CODE_SUCCESS                    = 0x01;
    /**
     * Return codes start at 0x01 for success, not zero, so a zero-initialised char is not a valid
     * result; compare against c_ERR_CODE_SUCCESS rather than testing for 0.
     */
    public static final char c_ERR_CODE_CONNECTION_FAILURE         = 0x02;
    public static final char c_ERR_CODE_FAILURE                    = 0x03;
    public static final char c_ERR_CODE_PARTIAL_SUCCESS            = 0x04;
    public static final char c_ERR_CODE_COMMAND_FAIL               = 0x05;
    public static final char c_ERR_CODE_EMPTY_TABLE                = 0x06;
    public static final char c_ERR_CODE_UNKNOWN_OID                = 0x07;
    public static final char c_ERR_CODE_WRONG_FORMAT               = 0x08;
    public static final char c_ERR_CODE_FAIL_ANALYZE               = 0x09;
    public static final char c_ERR_CODE_FAIL_PARSE                 = 0x0A;
    public static final char c_ERR_CODE_DATA_TYPE_MISMATCH         = 0x0B;
    public static final char c_ERR_CODE_SCR_TO                     = 0x0C;
    public static final char c_ERR_CODE_SCR_GEN_ERROR              = 0x0E;
    public static final char c_ERR_CODE_SCR_RUNTIME                = 0x0F;
    public static final char c_ERR_CODE_SCR_WRONG_TYPE             = 0x10;
    public static final char c_ERR_CODE_SCR_VB_WRONG_OS            = 0x11;
    /**
     * Login and open-connection failures have their own codes besides
     * c_ERR_CODE_CONNECTION_FAILURE, each with a message of the same suffix below.
     */
    public static final char c_ERR_CODE_FAILED_TO_LOGIN            = 0x12;
    public static final char c_ERR_CODE_FAILED_TO_OPEN_CONNECTION  = 0x13;
    /**
     * The matching message c_ERR_STR_FILE_SIZE_VIOLATION takes the file size and the limit as
     * placeholders {0} and {1}.
     */
    public static final char c_ERR_CODE_FILE_SIZE_VIOLATION        = 0x14;

    //collector error strings
    public static final String c_ERR_STR_CP_DOES_NOT_EXIST                      = "Collection Profile does not exist";
    /**
     * Most messages are complete sentences; a few are prefixes or templates, noted below, that the
     * caller completes before logging or reporting them.
     */
    public static final String c_ERR_STR_WRONG_FORMAT                           = "Wrong XML Format";
    public static final String c_ERR_STR_FAILED_CONNECT                         = "Failed to connect to the device";
    public static final String c_ERR_STR_FAILED_TO_LOGIN                        = "Failed to login to the device during authentication";
    public static final String c_ERR_STR_FAILED_TO_OPEN_CONNECTION              = "Failed to open connection to the device";
    /**
     * These two end with a space so that text appended directly stays separated.
     */
    public static final String c_ERR_STR_CANT_BE_COLUMN                         = "The collection routine can't be \"get column\" ";
    public static final String c_ERR_STR_CANT_BE_SCALAR                         = "The collection routine can't be \"get scalar\" ";
    public static final String c_ERR_STR_CANT_BE_TCL                            = "The collection routine can't be CLI";
    public static final String c_ERR_STR_CANT_BE_DA_READ                        = "The collection routine can't be DA Read";
    public static final String c_ERR_STR_CR_UNKNOWN_TYPE                        = "Unknown collection routine type";
    public static final String c_ERR_STR_FAIL_PARSE_TIME                        = "Failed to parse the time";
    public static final String c_ERR_STR_FAIL_PARSE_INDEX                       = "Failed to parse the index";
    public static final String c_ERR_STR_FAIL_PARSE_PROPERTY                    = "Failed to parse the property";
    public static final String c_ERR_STR_FAIL_PARSE_HEADER                      = "Failed to parse the header out of the result";
    public static final String c_ERR_STR_FAIL_PARSE_FOOTER                      = "Failed to parse the footer out of the result";
    public static final String c_ERR_STR_FAIL_ANALYZE_RESULT                    = "Failed to analyze the result";
    public static final String c_ERR_STR_HDR_FTP_PR                             = "The header parsing rule is missing or empty";
    public static final String c_ERR_STR_EXECUTE_CR                             = "Error in executing the Collection Routine";
    public static final String c_ERR_STR_ONLY_ONE_CR                            = "An event object must handle only one collection routine";
    public static final String c_ERR_STR_MUST_HAVE_TIME_PR                      = "Event object must have parsing rule for time";
    /**
     * {0} is a positional placeholder for the command; left unfilled it appears literally in the
     * text.
     */
    public static final String c_ERR_STR_FAIL_EXECUTE_COMMAND                   = "Failed to execute command {0}";
    public static final String c_ERR_STR_CMD_ERROR                              = "The command should return a value, but no value was returned";
    public static final String c_ERR_STR_BAD_FILENAME                           = "The file name is empty";
    public static final String c_ERR_STR_UNKNOWN_CR_TYPE                        = "The collection routine type is unknown";
    public static final String c_ERR_STR_FILE_NOT_FOUND_OR_NOT_ACCESIBLE        = "The file is not accessible or was not found";
    public static final String c_ERR_STR_FILE_SIZE_VIOLATION                    = "Cannot get file. File size: {0} KB exceeds allowed size for FTP protocol: {1} KB.";
    public static final String c_ERR_STR_EMPTY_FILE_SIZE_VIOLATION              = "The file is empty.";
    public static final String c_ERR_STR_TIMEOUT                                = "The script terminated on timeout";
    public static final String c_ERR_STR_ONERROR                                = "The script terminated on error";
    public static final String c_ERR_STR_CORRUPT_CMD                            = "A corrupt command was received";
    public static final String c_ERR_STR_NO_SCRIPT                              = "There is no script to run";
    public static final String c_ERR_STR_EXE_ERROR                              = "Script execution error";
    public static final String c_ERR_STR_SCHEDULING_ERROR                       = "Script execution error, failed to start timeout mechanism";
    public static final String c_ERR_STR_UNNATURAL_TERMINATION                  = "The script got terminated";
    public static final String c_ERR_STR_SESSION_OPEN                           = "The session is already open";
    /**
     * Ends with an opening double quote and no closing one, so appended text reads as quoted only
     * if the caller also appends the closing quote.
     */
    public static final String c_ERR_STR_WRONG_API_FORMAT                       = "Bad command format detected in:\"";
    public static final String c_ERR_STR_UNKNOWN_SCR_TYPE                       = "The Script type is unknown";
    public static final String c_ERR_STR_VB_WRONG_OS                            = "VB script can be executed only on Microsoft Windows OS";
    public static final String c_ERR_STR_MISSING_OID                            = "Missing OID";
    /**
     * Ends with a space, ready for the command text to be appended; c_ERR_STR_FAIL_EXECUTE_COMMAND
     * above is the placeholder form of a similar message.
     */
    public static final String c_ERR_STR_FAIL_EXECUTE_CMD                       = "Failed to execute the command ";
    public static final String c_ERR_STR_EMPTY_TABLE                            = "The requested table is empty";
    public static final String c_ERR_STR_TELNET_FAIL_EXECUTE_PARSING            = "Failed to execute or parse command {0}";
    /**
     * {0} takes the name of the API that was rejected.
     */
    public static final String c_ERR_STR_SSH_NOT_PRACTICAL_API                  = "The API {0} can't execute on telnet secured connection";
    public static final String c_ERR_STR_FAIL_LOAD_DB_PROPERTIES                = "Failed to load database properties";
    public static final String c_ERR_STR_FAIL_LOAD_DB_DRIVER                    = "Failed to load database driver";
    public static final String c_ERR_STR_OPC_SCHEDULING_EXCEPTION               = "Scheduling Exceptin while Exception trying to connect OPC Client";
    public static final String c_ERR_STR_SERVICE_EXCEPTION                      = "Service Exception while trying to connect OPC Client";
    public static final String c_ERR_STR_STATUS_EXCEPTION                       = "Status Exception while trying to connect OPC Client";
    public static final String c_ERR_STR_URI_SYNTAX_EXCEPTION                   = "URI Syntax Exception while trying to form OPC Client";


    //types of objects
    public static final char c_OBJ_REGULAR                          = 0x01;
    /**
     * Object types are single bits 0x01, 0x02 and 0x04, whereas the collection routine and parsing
     * rule types below are consecutive numbers.
     */
    public static final char c_OBJ_EVENT                            = 0x02;
    public static final char c_OBJ_ALARM_TABLE                      = 0x04;

    //types of collection routines
    public static final char c_CR_TCL                               = 0x01;
    /**
     * Routine types run from 0x01 to 0x07 without gaps and cannot be combined as bits, since for
     * example 0x03 equals 0x01 | 0x02.
     */
    public static final char c_CR_PERL                              = 0x02;
    public static final char c_CR_GS                                = 0x03;
    public static final char c_CR_GC                                = 0x04;
    public static final char c_CR_VBS                               = 0x05;
    public static final char c_CR_DA_READ                           = 0x06;
    public static final char c_CR_OPC_NOTIFICATION                  = 0x07;

    //types of parsing rule
    public static final char c_PR_TYPE_PROPERTY                     = 0x01;
    public static final char c_PR_TYPE_INDEX                        = 0x02;
    public static final char c_PR_TYPE_TIME                         = 0x03;

    //types of TCP command elements
    public static final char c_TCP_ADVANCED_COMMAND                 = 0x03;
    /**
     * The element codes are listed from 3 down to 1; the declaration order has no effect on the
     * values.
     */
    public static final char c_TCP_ARGUMENT                         = 0x02;
    public static final char c_TCP_COMMAND                          = 0x01;

    //telnet execute types
    public static final char c_WAIT_UNTIL_PROMPT                    = 0x02;
    public static final char c_WAIT_UNTIL_TO                        = 0x01;

    //Perl error codes
    public static final char c_PERL_ERR_CODE_PARTIAL_SUCCESS                    = 0x02;
    /**
     * Perl results use 0x00 for success and 0x02 for partial success, while the collector codes
     * use 0x01 and 0x04, so a Perl result must be mapped before it is compared with or reported as
     * a c_ERR_CODE value.
     */
    public static final char c_PERL_ERR_CODE_GEN_ERROR                          = 0x01;
    public static final char c_PERL_ERR_CODE_SUCCESS                            = 0x00;
    public static final char c_PERL_ERR_CODE_SESSION_OPEN                       = 0x03;
    public static final char c_PERL_ERR_CODE_WRONG_API_FORMAT                   = 0x04;
    public static final char c_PERL_ERR_CODE_API_NOT_PRACTICAL_ON_THIS_PROTOCOL = 0x05;
}
