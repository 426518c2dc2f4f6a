<?xml version="1.0" encoding="UTF-8"?>
<!-- DataCollectionInfo: the header of one data collection: profile, dates and per protocol status -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="h" select="//CD/CDH"/>
<html><head><title>Collection information</title></head><body>
<h1>Collection of <xsl:value-of select="//CD/DeviceSettings/Device/DN"/></h1>
<table border="1">
<tr><th>Profile</th><td><xsl:value-of select="$h/CP/CPH/@N"/></td></tr>
<tr><th>Product line</th><td><xsl:value-of select="$h/CP/CPH/PL/@N"/></td></tr>
<tr><th>Started</th><td><xsl:value-of select="$h/FD/D/@V"/></td></tr>
<tr><th>Ended</th><td><xsl:value-of select="$h/SD/D/@V"/></td></tr>
<tr><th>Activation reason</th><td><xsl:value-of select="$h/AcR"/></td></tr>
<tr><th>Severity</th><td><xsl:value-of select="$h/SE"/></td></tr>
<tr><th>Status</th><td><xsl:value-of select="//CD/Status"/></td></tr>
<tr><th>Size (KB)</th><td><xsl:value-of select="//CD/Size"/></td></tr>
</table>
<h2>Protocols</h2>
<table border="1"><tr><th>Protocol</th><th>Status</th><th>Message</th></tr>
<xsl:for-each select="$h/PROL/Pro"><tr><td><xsl:value-of select="@T"/></td><td><xsl:value-of select="EC"/></td><td><xsl:value-of select="ES"/>
<xsl:for-each select="PSL/PS"><br/><xsl:value-of select="@CRNM"/>: <xsl:value-of select="ES"/></xsl:for-each></td></tr></xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
