<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Devices</title></head><body>
<table border="1"><tr><th>Name</th><th>Address</th><th>Unique ID</th><th>Active</th></tr>
<xsl:for-each select="//DeviceItem"><tr><td><xsl:value-of select="Device/DN"/></td><td><xsl:value-of select="Device/IP"/></td><td><xsl:value-of select="Device/@SN"/></td><td><xsl:value-of select="@Active"/></td></tr></xsl:for-each>
</table>
<xsl:for-each select="//SSPReturnMessage/EL/E"><p><xsl:value-of select="translate(ES,'+',' ')"/></p></xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
