<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Devices</title></head><body>
<ul><xsl:for-each select="//DeviceItem/Device"><li><a href="DeviceRef_DeviceTabsForSingle?DeviceID={@ID}"><xsl:value-of select="DN"/></a> (<xsl:value-of select="IP"/>)</li></xsl:for-each></ul>
<p><a href="DeviceRef_DeviceTabsForAll">All devices</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
