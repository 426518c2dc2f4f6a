<?xml version="1.0" encoding="UTF-8"?>
<!-- SiteRef_getInitializingTop -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Site Server - Starting</title></head><body>
<p>The Site Server is starting. <a href="/Server.class/SiteRef_getInitialingStatus">Start-up status</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
