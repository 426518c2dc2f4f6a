<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Devices by product line</title></head><body>
<xsl:for-each select="//PLList/SSPProductLine/PL">
<form method="get" action="DeviceRef_DeviceListByPLAnCP"><xsl:value-of select="@Vn"/>, <xsl:value-of select="@N"/>
<input type="hidden" name="PLID" value="{@ID}"/> profile ID <input type="text" name="CPRadio" value="1"/><input type="submit" value="Devices"/></form>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
