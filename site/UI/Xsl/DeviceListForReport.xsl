<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Devices</title></head><body>
<table border="1">
<tr><th>Device</th><th>IP</th><th>Serial</th></tr>
<xsl:for-each select="Reflection/DeviceList/Device"><tr><td><xsl:value-of select="DN"/></td><td><xsl:value-of select="IP"/></td><td><xsl:value-of select="@SN"/></td></tr></xsl:for-each>
</table>
<p><a href="ReportRef_NewProblemReport">New problem report</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
