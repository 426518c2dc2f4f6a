<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="pl" select="//AddDeviceSettings/SSPProductLine"/>
<html><head><title>Settings</title></head><body>
<h1><xsl:value-of select="$pl/PL/@Vn"/>, <xsl:value-of select="$pl/PL/@N"/><xsl:if test="//DeviceName">: <xsl:value-of select="//DeviceName"/></xsl:if></h1>
<p>Last update: <xsl:value-of select="$pl/LastUpdateDate/D/@V"/></p>
<xsl:for-each select="$pl/*[Enabled]">
<h2><xsl:value-of select="name()"/><xsl:if test="Enabled!='1'"> (disabled)</xsl:if></h2>
<table border="1"><xsl:for-each select=".//*[not(*)][name()!='Enabled']"><tr><td><xsl:value-of select="name()"/></td><td><xsl:value-of select="."/></td></tr></xsl:for-each></table>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
