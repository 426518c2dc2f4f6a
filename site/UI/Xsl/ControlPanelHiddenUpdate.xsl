<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Control panel</title></head><body>
<p>Online: <xsl:value-of select="ControlPanel/Online"/></p>
<p><a href="ManagementRef_getControlPanel">Control panel</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
