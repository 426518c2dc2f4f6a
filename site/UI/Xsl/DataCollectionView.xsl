<?xml version="1.0" encoding="UTF-8"?>
<!-- DataCollectionView: the collected values of one data collection; collected files can be downloaded -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="sn" select="//CD/DeviceSettings/Device/@SN"/>
<html><head><title><xsl:value-of select="//CD/WinTitle"/></title></head><body>
<h1><xsl:value-of select="//CD/CDH/CP/CPH/@N"/> on <xsl:value-of select="//CD/DeviceSettings/Device/DN"/>, <xsl:value-of select="//CD/CDH/FD/D/@V"/></h1>
<table border="1"><tr><th>Object</th><th>Property</th><th>Indexes</th><th>Value</th><th>Time</th><th>Violations</th></tr>
<xsl:for-each select="//OBJL/*/OBJ/P">
<tr><td><xsl:value-of select="../@N"/></td><td><xsl:value-of select="@N"/></td>
<td><xsl:for-each select="IL/*"><xsl:value-of select="@N"/>=<xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each></td>
<td class="Value"><xsl:choose>
<xsl:when test="@IF='true'"><a href="TemplateRef_downloadFtpFile?SN={$sn}&amp;ColID={//CD/@ID}&amp;FileName={normalize-space(PV)}"><xsl:value-of select="normalize-space(PV)"/></a></xsl:when>
<xsl:otherwise><xsl:value-of select="PV"/></xsl:otherwise></xsl:choose></td>
<td><xsl:value-of select="D/@V"/></td><td><xsl:for-each select="AVL/*"><xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each></td></tr>
</xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
