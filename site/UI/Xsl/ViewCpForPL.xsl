<?xml version="1.0" encoding="UTF-8"?>
<!-- ViewCpForPL: the header of one collection profile -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="h" select="//CP/CPH"/>
<html><head><title>Collection profile</title></head><body>
<h1><xsl:value-of select="$h/@N"/></h1>
<p>Product line: <xsl:value-of select="$h/PL/@Vn"/><xsl:text> </xsl:text><xsl:value-of select="$h/PL/@N"/></p>
<p>Execution: <xsl:value-of select="$h/Ex/@Number"/></p>
<p><xsl:value-of select="$h/Dsc"/></p>
<table border="1"><tr><th>Model</th><th>Version</th></tr>
<xsl:for-each select="$h/CPList/CPN"><tr><td><xsl:value-of select="Model/@MN"/></td><td><xsl:value-of select="Version/@VeN"/></td></tr></xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
