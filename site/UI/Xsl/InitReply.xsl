<?xml version="1.0" encoding="UTF-8"?>
<!-- SiteRef_getInitialingStatus: start-up status -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/InitReply">
<html><head><title>Site Server - Start-up status</title></head><body>
<p>Starting: <span id="IsWaiting"><xsl:value-of select="IsWaiting"/></span></p>
<p>Status: <span id="StatusMessage"><xsl:value-of select="StatusMessage"/></span></p>
<p>Done: <span id="StatusPercentage"><xsl:value-of select="StatusPercentage"/></span>%</p>
<p><a href="/Server.class/SiteRef_Login">Login</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
