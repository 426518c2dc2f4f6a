<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Report collections</title></head><body>
<xsl:for-each select="Reflection/DeviceParam">
<h3><xsl:value-of select="DN"/> (<xsl:value-of select="@SN"/>)</h3>
<table border="1">
<tr><th>Collection</th><th>Date</th><th>Size</th><th>Severity</th></tr>
<xsl:for-each select="CDList/CD"><tr><td><xsl:value-of select="@ID"/></td><td><xsl:value-of select="D/@V"/></td>
<td><xsl:value-of select="Size"/></td><td><xsl:value-of select="SE"/></td></tr></xsl:for-each>
</table>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
