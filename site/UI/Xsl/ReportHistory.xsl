<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Problem reports</title></head><body>
<xsl:for-each select="//Header|//ReportHistoryList//ES"><p><xsl:value-of select="."/></p></xsl:for-each>
<table border="1">
<tr><th>Report</th><th>Created</th><th>Severity</th><th>Reason</th><th>Trouble ticket</th><th></th></tr>
<xsl:for-each select="Reflection//SSPObject">
<xsl:variable name="id" select=".//SSPReport/@ID"/>
<tr><td><a href="ReportRef_viewReport?ReportNumber={$id}"><xsl:value-of select="$id"/></a></td>
<td><xsl:value-of select="SSPObjectHeader/CreationDate/D/@V"/></td><td><xsl:value-of select=".//SSPReport/SE"/></td>
<td><xsl:value-of select=".//SSPReport/ReportReason"/></td><td><xsl:value-of select=".//SSPReport/TroubleTicket"/></td>
<td><a href="ReportRef_getSendReport?ReportNumber={$id}">Send</a> <a href="ReportRef_getExportReport?ReportNumber={$id}">Export</a>
<form method="post" action="ReportRef_deleteReport"><input type="hidden" name="ReportNumber" value="{$id}"/><input type="submit" value="Delete"/></form></td></tr>
</xsl:for-each>
</table>
<p><a href="ReportRef_getReportHistorySearch">Search</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
