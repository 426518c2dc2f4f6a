<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>About</title></head><body>
<xsl:for-each select="Reflection/SiteServer">
<p>Version: <xsl:value-of select="@Version"/>, release: <xsl:value-of select="@ReleaseName"/></p>
<table border="1">
<xsl:for-each select="ARG"><tr><td><xsl:value-of select="@N"/></td><td><xsl:value-of select="@V"/></td></tr></xsl:for-each>
</table>
</xsl:for-each>
<xsl:if test="Reflection/Permission/CHANGE_LICENSE='1'"><p><a href="SiteRef_getTextDialog">Update licence</a></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
