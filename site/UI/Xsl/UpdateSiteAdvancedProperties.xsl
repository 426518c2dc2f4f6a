<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template name="check">
<xsl:param name="name"/><xsl:param name="on"/>
<input type="checkbox" name="{$name}" value="on"><xsl:if test="$on"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input>
</xsl:template>
<xsl:template name="text">
<xsl:param name="label"/><xsl:param name="name"/><xsl:param name="value"/>
<tr><td><xsl:value-of select="$label"/></td><td><input type="text" name="{$name}" value="{$value}"/></td></tr>
</xsl:template>
<xsl:template match="/">
<xsl:variable name="st" select="Reflection/SiteStatus"/>
<xsl:variable name="s" select="$st/SiteServer"/>
<xsl:variable name="hb" select="$s/HeartBeatParams"/>
<xsl:variable name="x" select="$s/Proxy"/>
<html><head><title>Settings</title></head><body>
<p>Heartbeat timeout: <xsl:value-of select="$st/DynamicHBTO"/>, SNMP event buffer: <xsl:value-of select="$st/SnmpEventsBuffer"/>, syslog buffer: <xsl:value-of select="$st/SyslogBuffer"/>, reports: <xsl:value-of select="$s/CurrentNumberOfReports"/></p>
<form method="post" action="ManagementRef_updateAdvancedSiteServer">
<table>
<xsl:call-template name="text"><xsl:with-param name="label">Mail server</xsl:with-param><xsl:with-param name="name">ServerHost</xsl:with-param><xsl:with-param name="value" select="$s/Mail/ServerHost"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Mail user</xsl:with-param><xsl:with-param name="name">User</xsl:with-param><xsl:with-param name="value" select="$s/Mail/User"/></xsl:call-template>
<tr><td>Mail password</td><td><input type="password" name="Password" value="{$s/Mail/Password}"/></td></tr>
<xsl:call-template name="text"><xsl:with-param name="label">Debug level</xsl:with-param><xsl:with-param name="name">DebugLevel</xsl:with-param><xsl:with-param name="value" select="$s/DebugLevel"/></xsl:call-template>
<tr><td>Options</td><td>
<xsl:call-template name="check"><xsl:with-param name="name">AutoActivation</xsl:with-param><xsl:with-param name="on" select="$s/AutoActivation='true'"/></xsl:call-template> auto activation
<xsl:call-template name="check"><xsl:with-param name="name">AutoSelfSend</xsl:with-param><xsl:with-param name="on" select="$s/AutoSelfSend='true'"/></xsl:call-template> auto send
<xsl:call-template name="check"><xsl:with-param name="name">ToolkitAutoPollingEnabled</xsl:with-param><xsl:with-param name="on" select="$s/ToolkitAutoPollingEnabled='true'"/></xsl:call-template> toolkit polling
<xsl:call-template name="check"><xsl:with-param name="name">IgnoreLastUpdate</xsl:with-param><xsl:with-param name="on" select="$s/IgnoreLastUpdate='true'"/></xsl:call-template> ignore last update
<xsl:call-template name="check"><xsl:with-param name="name">PeriodicReportOnlineActive</xsl:with-param><xsl:with-param name="on" select="$s/PeriodicReportOnlineActive/@Active='true'"/></xsl:call-template> periodic report online
<xsl:call-template name="check"><xsl:with-param name="name">PeriodicReportOfflineActive</xsl:with-param><xsl:with-param name="on" select="$s/PeriodicReportOfflineActive/@Active='true'"/></xsl:call-template> periodic report offline
</td></tr>
<xsl:call-template name="text"><xsl:with-param name="label">Database size (MB)</xsl:with-param><xsl:with-param name="name">DBMaxSizeMb</xsl:with-param><xsl:with-param name="value" select="$s/Standalone/DBMaxSizeMb"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Session database size (MB)</xsl:with-param><xsl:with-param name="name">RASessionsDBMaxSizeMb</xsl:with-param><xsl:with-param name="value" select="$s/RASessionsDB/RASessionsDBMaxSizeMb"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Reports</xsl:with-param><xsl:with-param name="name">MaximumReports</xsl:with-param><xsl:with-param name="value" select="$s/MaxNumberOfReports"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Collection files a device</xsl:with-param><xsl:with-param name="name">MaxNumberOfDataCollectionFilesPerDevice</xsl:with-param><xsl:with-param name="value" select="$s/DataCollectionCleanerJob/MaxNumberOfDataCollectionFilesPerDevice"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Capacity (KB)</xsl:with-param><xsl:with-param name="name">MaximumCapacity</xsl:with-param><xsl:with-param name="value" select="floor($s/Quota/MaximumCapacity div 1024)"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Notify at (%)</xsl:with-param><xsl:with-param name="name">Notify</xsl:with-param><xsl:with-param name="value" select="$s/Quota/Notify"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Syslog port</xsl:with-param><xsl:with-param name="name">SyslogPort</xsl:with-param><xsl:with-param name="value" select="$s/SyslogGateway/SyslogPort"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Syslog capacity</xsl:with-param><xsl:with-param name="name">SyslogDBCapacity</xsl:with-param><xsl:with-param name="value" select="$s/SyslogGateway/SyslogDBCapacity"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">SNMP event port</xsl:with-param><xsl:with-param name="name">SnmpEventPort</xsl:with-param><xsl:with-param name="value" select="$s/SnmpEventGateway/SnmpEventPort"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">SNMP event capacity</xsl:with-param><xsl:with-param name="name">SnmpEventDBCapacity</xsl:with-param><xsl:with-param name="value" select="$s/SnmpEventGateway/SnmpEventDBCapacity"/></xsl:call-template>
<tr><td>Heartbeat</td><td><xsl:call-template name="check"><xsl:with-param name="name">HeartBeatStatus</xsl:with-param><xsl:with-param name="on" select="$hb/HeartBeatStatus='true'"/></xsl:call-template></td></tr>
<xsl:call-template name="text"><xsl:with-param name="label">Heartbeat interval direct</xsl:with-param><xsl:with-param name="name">UserHBMinIntervalDirect</xsl:with-param><xsl:with-param name="value" select="$hb/UserHBMinInterval/Direct"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Heartbeat interval http</xsl:with-param><xsl:with-param name="name">UserHBMinIntervalHttp</xsl:with-param><xsl:with-param name="value" select="$hb/UserHBMinInterval/Http"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Heartbeat interval tcp</xsl:with-param><xsl:with-param name="name">UserHBMinIntervalTcp</xsl:with-param><xsl:with-param name="value" select="$hb/UserHBMinInterval/Tcp"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Acknowledge timeout direct</xsl:with-param><xsl:with-param name="name">CommAckTimeoutDirect</xsl:with-param><xsl:with-param name="value" select="$hb/CommAckTimeout/Direct"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Acknowledge timeout http</xsl:with-param><xsl:with-param name="name">CommAckTimeoutHttp</xsl:with-param><xsl:with-param name="value" select="$hb/CommAckTimeout/Http"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">Acknowledge timeout tcp</xsl:with-param><xsl:with-param name="name">CommAckTimeoutTcp</xsl:with-param><xsl:with-param name="value" select="$hb/CommAckTimeout/Tcp"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">SNMP trap severity</xsl:with-param><xsl:with-param name="name">SNMPSeverity</xsl:with-param><xsl:with-param name="value" select="$s/SNMPNotification/SNMPSeverity"/></xsl:call-template>
<xsl:call-template name="text"><xsl:with-param name="label">SNMP trap port</xsl:with-param><xsl:with-param name="name">SNMPPort</xsl:with-param><xsl:with-param name="value" select="$s/SNMPNotification/SNMPPort"/></xsl:call-template>
<tr><td>SNMP trap destinations</td><td>
<xsl:for-each select="$s/SNMPNotification/DestIPListForSNMPTraps/*"><input type="text" name="SNMPIP{position() - 1}" value="{.}"/></xsl:for-each>
<input type="text" name="SNMPIP{count($s/SNMPNotification/DestIPListForSNMPTraps/*)}"/></td></tr>
<tr><td>HTTP proxy</td><td><xsl:call-template name="check"><xsl:with-param name="name">EnableHTTP</xsl:with-param><xsl:with-param name="on" select="$x/ProxyHTTP/@EnableHTTP='on'"/></xsl:call-template>
<input type="text" name="ProxyHTTPHost" value="{$x/ProxyHTTP/ProxyHTTPHost}"/>:<input type="text" name="ProxyHTTPPort" size="5" value="{$x/ProxyHTTP/ProxyHTTPPort}"/>
ping <select name="ShouldPingHTTP"><option>false</option><option>true</option></select></td></tr>
<tr><td>HTTPS proxy</td><td><xsl:call-template name="check"><xsl:with-param name="name">EnableSecured</xsl:with-param><xsl:with-param name="on" select="$x/ProxySecured/@EnableSecured='on'"/></xsl:call-template>
<input type="text" name="ProxySecuredHost" value="{$x/ProxySecured/ProxySecuredHost}"/>:<input type="text" name="ProxySecuredPort" size="5" value="{$x/ProxySecured/ProxySecuredPort}"/>
ping <select name="ShouldPingSecured"><option>false</option><option>true</option></select></td></tr>
<tr><td>Proxy login</td><td>scheme <input type="text" name="ProxyAuthScheme" value="{$x/Authentication/@ProxyAuthScheme}"/>
user <input type="text" name="ProxyAuthUser" value="{$x/Authentication/ProxyAuthUser}"/>
password <input type="password" name="ProxyAuthPass" value="{$x/Authentication/ProxyAuthPass}"/>
domain <input type="text" name="ProxyAuthDomain" value="{$x/Authentication/ProxyAuthDomain}"/></td></tr>
</table>
<xsl:if test="Reflection/Permission/UPDATE_ALL_SETTINGS='1'"><input type="submit" value="Save"/></xsl:if>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
