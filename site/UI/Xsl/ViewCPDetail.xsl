<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Collection profile</title></head><body>
<xsl:for-each select="Reflection/*[1]">
<h1><xsl:value-of select="@N"/><xsl:value-of select="N"/></h1>
<table border="1"><xsl:for-each select="@*"><tr><td><xsl:value-of select="name()"/></td><td><xsl:value-of select="."/></td></tr></xsl:for-each>
<xsl:for-each select="*"><tr><td><xsl:value-of select="name()"/></td><td><xsl:value-of select="."/></td></tr></xsl:for-each></table>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
