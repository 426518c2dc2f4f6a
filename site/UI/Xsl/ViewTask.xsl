<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title><xsl:value-of select="Reflection/TL/WinTitle"/></title></head><body>
<xsl:for-each select="Reflection/TL/SSPTask">
<xsl:variable name="id" select="concat(@VSID,'_',@ID,'_',SubTaskList/SubTask/@ID)"/>
<h1><xsl:value-of select="@N"/></h1>
<p>ID <xsl:value-of select="@ID"/>, type <xsl:value-of select="@Type"/>, from <xsl:value-of select="@VSID"/></p>
<p><xsl:value-of select="Brief"/></p><p><xsl:value-of select="Dsc"/></p>
<p>Created by <xsl:value-of select="CreatedBy/FirstName"/>&#160;<xsl:value-of select="CreatedBy/LastName"/>, arrived <xsl:value-of select="ArrivalDate/D/@V"/>, ends <xsl:value-of select="RuleExpirationDate/D/@V"/></p>
<table border="1"><tr><th>Parameter</th><th>Value</th></tr>
<xsl:for-each select="ParameterList/Parameter"><tr><td><xsl:value-of select="N"/></td><td><xsl:value-of select="V"/></td></tr></xsl:for-each></table>
<xsl:for-each select="SubTaskList/SubTask">
<p>Device <xsl:value-of select="Device/DN"/> (<xsl:value-of select="Device/IP"/>), state <span class="State"><xsl:value-of select="State"/></span>, result <xsl:value-of select="RC"/>: <xsl:value-of select="RM"/></p>
<xsl:for-each select="FL/F"><p><a href="TaskRef_downloadFile?TasksList={$id}&amp;FileName={@N}&amp;TaskType={../../../../@Type}&amp;DaemonType=0">File <xsl:value-of select="@N"/></a></p></xsl:for-each>
</xsl:for-each>
<xsl:for-each select="../CPL//CPN"><p><a href="TaskRef_viewPLDetail?TasksList={$id}&amp;fileName={@N}">Collection profile <xsl:value-of select="ancestor::CP/CPH/@N"/> (<xsl:value-of select="Model/@MN"/>&#160;<xsl:value-of select="Version/@VeN"/>)</a></p></xsl:for-each>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
