<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Remote access</title></head><body>
<p>The session view failed (message <span class="MessageId"><xsl:value-of select="root/messageId"/></span>).</p>
</body></html>
</xsl:template>
</xsl:stylesheet>
