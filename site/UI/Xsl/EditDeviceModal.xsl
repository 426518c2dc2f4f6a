<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- DeviceRef_EditDevice reads the same fields as DeviceRef_AddDevice; the unique ID stays -->
<xsl:template match="/">
<xsl:variable name="d" select="//EditDevice/DeviceSettings/Device"/>
<xsl:variable name="pl" select="//EditDevice/DeviceSettings/SSPProductLine"/>
<html><head><title>Device</title></head><body>
<h1><xsl:value-of select="$d/DN"/></h1>
<p>Unique ID: <xsl:value-of select="$d/@SN"/>, product line <xsl:value-of select="$d/PL/@Vn"/>, <xsl:value-of select="$d/PL/@N"/></p>
<form method="post" action="DeviceRef_EditDevice">
<input type="hidden" name="SN" value="{$d/@SN}"/><input type="hidden" name="ID" value="{$d/PL/@ID}"/><input type="hidden" name="Vn" value="{$d/PL/@Vn}"/><input type="hidden" name="N" value="{$d/PL/@N}"/>
Name <input type="text" name="DN" value="{$d/DN}"/><br/>Address <input type="text" name="IP" value="{$d/IP}"/><br/>
Model <select name="MN"><xsl:for-each select="$pl/ModelsList/Model"><option><xsl:if test="@MN=$d/Model/@MN"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@MN"/></option></xsl:for-each></select><br/>
Version <select name="VeN"><xsl:for-each select="$pl/VersionsList/Version"><option><xsl:if test="@VeN=$d/Version/@VeN"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@VeN"/></option></xsl:for-each></select><br/>
Description <input type="text" name="Dsc" value="{$d/Dsc}"/><br/>
<input type="hidden" name="IPStat" value="1"/><input type="submit" value="Save"/></form>
<p><a href="DeviceRef_getDeviceSettings?SN={$d/@SN}">Protocol settings</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
