<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Problem report</title></head><body>
<xsl:for-each select="Reflection//SSPReport">
<xsl:variable name="id" select="@ID"/>
<h3>Problem report <xsl:value-of select="@ID"/></h3>
<p>Severity <xsl:value-of select="SE"/>, reason <xsl:value-of select="ReportReason"/>, trouble ticket <xsl:value-of select="TroubleTicket"/></p>
<p><xsl:value-of select="Dsc"/></p>
<table border="1">
<tr><th>Device</th><th>IP</th><th>Collections</th></tr>
<xsl:for-each select="DeviceList/Device"><tr><td><a href="ReportRef_getCollectionForDevice?ReportID={$id}&amp;SN={@SN}"><xsl:value-of select="DN"/></a></td>
<td><xsl:value-of select="IP"/></td><td><xsl:for-each select=".//CD"><xsl:value-of select="@ID"/><xsl:text> </xsl:text></xsl:for-each></td></tr></xsl:for-each>
</table>
<p><a href="ReportRef_getSendReport?ReportNumber={$id}&amp;View=1">Send</a> <a href="ReportRef_getExportReport?ReportNumber={$id}&amp;View=1">Export</a></p>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
