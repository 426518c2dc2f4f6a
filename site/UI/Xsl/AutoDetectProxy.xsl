<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Proxy</title></head><body>
<p>Proxy authorization: <xsl:value-of select="Authentication"/></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
