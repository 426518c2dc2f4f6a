<?xml version="1.0" encoding="UTF-8"?>
<!-- SiteRef_index: goes on to Src -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/Reflection">
<html><head><title>Site Server</title><meta http-equiv="refresh" content="0;url={Src}"/></head><body>
<p><a href="{Src}">Continue</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
