<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Data collections</title></head><body>
<xsl:for-each select="//Message"><p><xsl:value-of select="."/></p></xsl:for-each>
<table border="1">
<tr><th>Device</th><th>Collection</th><th>Date</th><th>Size</th><th>Report</th></tr>
<xsl:for-each select="Reflection//SSPDevice">
<xsl:variable name="sn" select="Device/@SN"/>
<xsl:for-each select=".//CD">
<tr><td><xsl:value-of select="ancestor::SSPDevice/Device/DN"/></td><td><xsl:value-of select="@ID"/></td>
<td><xsl:value-of select="D/@V"/></td><td><xsl:value-of select="Size"/></td>
<td><form method="post" action="ReportRef_NewProblemReportSubmit">
<input type="hidden" name="DeviceList" value="Dev1_{$sn}_"/><input type="hidden" name="CollectionList" value="Col1_{@ID}_"/>
<input type="hidden" name="AttachData" value="true"/>
Service center ID <input type="text" name="RemoteVendorServerList" size="24" value="RemoteVendorServer1_"/>
Severity <input type="text" name="SE" size="2" value="0"/> <input type="text" name="Dsc" value=""/>
<button type="submit" name="Action" value="Send">Send</button> <button type="submit" name="Action" value="Export">Export</button>
</form></td></tr>
</xsl:for-each>
</xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
