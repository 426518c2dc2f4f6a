/*
 * Names the script parts and API files that StaticScriptContent loads; each constant's string is
 * the file name stem.
 */
package com.weltetra.domain.collection.script;

/**
 * components to be retrieved
 */
enum ScriptComponent {

    SCRIPT_HEADER("ScriptHdr"),
    CUSTOMER_HEADER("CustomerScriptHdr"),
    CUSTOMER_FOOTER("CustomerScriptFtr"),
    SCRIPT_FOOTER("ScriptFtr"),
    TELNET_API("telnet"),
    TL1_API("tl1"),
    SNMP_API("snmp"),
    SYSLOG_API("syslog"),
    FTP_API("ftp"),
    SNMP_EVENTS_API("snmpevents"),
    WMI_API("wmi"),
    DBI_API("dbi"),
    CUSTOM_API("custom"),
    OPC_API("opc");
    
    private String name;

    private ScriptComponent(String newName) {
        name = newName;
    }

    /**
     * Gives that stem; for example, "ScriptHdr" plus ".pl" forms both the cache key and the file
     * name.
     */
    @Override
	public String toString() {
        return name;
    }
}
