<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Thread dump</title></head><body>
<h1><xsl:value-of select="Reflection/ThreadData/Title"/></h1>
<pre><xsl:value-of select="Reflection/ThreadData/DumpContent"/></pre>
</body></html>
</xsl:template>
</xsl:stylesheet>
