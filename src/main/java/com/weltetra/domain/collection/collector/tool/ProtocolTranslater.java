/*
 * Maps a protocol name, ignoring case, to its IConstant protocol code for snmp, telnet, ftp, tl1,
 * wmi, dbi, custom and opc, logging and returning 0 for any other name.
 */
package com.weltetra.domain.collection.collector.tool;

import com.weltetra.logger.Logger;

public class ProtocolTranslater
{
    public ProtocolTranslater()
    {}

    // get the collector protocol code from string name
    public static int getProtocolCode( String protocolName )
    {
        // 0 is the result for unknown names; no protocol code is 0, so callers can test for it.
        int code = 0;

        // A null name throws NullPointerException here because equalsIgnoreCase is called on it;
        // the char constants widen to int, so "OPC" gives 0x200, which is 512.
        if ( protocolName.equalsIgnoreCase( "snmp" ) ) code = IConstant.c_SNMP;
        else
            if ( protocolName.equalsIgnoreCase( "telnet" ) ) code = IConstant.c_TELNET;
            else
                if ( protocolName.equalsIgnoreCase( "ftp" ) ) code = IConstant.c_FTP;
                else
                    if ( protocolName.equalsIgnoreCase( "tl1" ) )
                        code = IConstant.c_TL1;
                    else
                        if ( protocolName.equalsIgnoreCase( "wmi" ) )
                            code = IConstant.c_WMI;
                        else
                            if ( protocolName.equalsIgnoreCase( "dbi" ) )
                                code = IConstant.c_DBI;
                            else
                                if ( protocolName.equalsIgnoreCase( "custom" ) )
                                    code = IConstant.c_CUSTOM;
                                else
                                    if ( protocolName.equalsIgnoreCase( "opc" ) )
                                        code = IConstant.c_OPC;
                                    else Logger.ERROR( "Unknown protocol name : " + protocolName );

        return code;
    }
}
