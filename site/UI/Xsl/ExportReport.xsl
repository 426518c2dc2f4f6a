<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Export problem report</title></head><body>
<xsl:for-each select="Reflection/ExportReportToRemoteServer">
<form method="post" action="ReportRef_exportReportHistory">
<p>Export report <xsl:value-of select="Header/SSPReport/@No"/> to
<input type="hidden" name="ReportNumber" value="{Header/SSPReport/@No}"/>
<select name="RemoteVendorServer1"><xsl:for-each select="Body/RemoteVendorServerList/RemoteVendorServer"><option value="{@ID}"><xsl:value-of select="FriendlyName"/></option></xsl:for-each></select>
<input type="submit" value="Export"/></p>
</form>
<form method="post" action="ReportRef_cancelFromExport"><input type="hidden" name="ReportNumber" value="{Header/SSPReport/@No}"/><input type="hidden" name="View" value="{Header/SSPReport/@View}"/><input type="submit" value="Cancel"/></form>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
