<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Collected data</title></head><body>
<table border="1"><tr><th>Property</th><th>Value</th></tr>
<xsl:for-each select="Reflection/PV//*[not(*)]"><tr><td><xsl:value-of select="name(..)"/>&#160;<xsl:value-of select="../@N"/>&#160;<xsl:value-of select="name()"/></td><td><xsl:value-of select="."/></td></tr></xsl:for-each>
<xsl:for-each select="Reflection/PV[not(*)]"><tr><td>Value</td><td><xsl:value-of select="."/></td></tr></xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
