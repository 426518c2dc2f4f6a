<?xml version="1.0" encoding="UTF-8"?>
<!-- SiteRef_Login while the server starts: wait, then the login page -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Site Server - Starting</title><meta http-equiv="refresh" content="5;url=/Server.class/SiteRef_Login"/></head><body>
<h1>Site Server</h1>
<p>The Site Server is starting. The login page comes when it is ready.</p>
<p><a href="/Server.class/SiteRef_getInitialingStatus">Start-up status</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
