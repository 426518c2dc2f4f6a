<?xml version="1.0" encoding="UTF-8"?>
<!-- SiteRef_getStatus -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/Status">
<html><head><title>Site Server - Status</title></head><body>
<p>Online: <span id="Online"><xsl:value-of select="Online"/></span></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
