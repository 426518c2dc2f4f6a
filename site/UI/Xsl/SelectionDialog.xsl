<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Select</title></head><body>
<xsl:variable name="w" select="Reflection/Wrapper"/>
<h3><xsl:value-of select="$w/SelectionType"/></h3>
<ul>
<xsl:for-each select="$w/DeviceList/Device"><li><xsl:value-of select="DN"/> (<xsl:value-of select="IP"/>)</li></xsl:for-each>
<xsl:for-each select="$w/PLList/SSPProductLine/PL"><li><xsl:for-each select="@*"><xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each></li></xsl:for-each>
</ul>
</body></html>
</xsl:template>
</xsl:stylesheet>
