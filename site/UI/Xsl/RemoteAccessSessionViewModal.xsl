<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="r" select="Reflection/root"/>
<html><head><title>Session</title></head><body>
<p>Session <xsl:value-of select="$r/SESSION_ID"/> of <xsl:value-of select="$r/TL/SSPTask/@N"/>, file <xsl:value-of select="$r/FILE_NAME"/></p>
<p><a href="TaskRef_SessionAppender?nameSessionId={$r/SESSION_ID}&amp;nameFileName={$r/FILE_NAME}">New output</a> |
<a href="TaskRef_downloadFileForRASession?FileName={$r/FILE_NAME}">Download</a> |
<a href="TaskRef_downloadConsoleFile">Console viewer (telnet 127.0.0.1 <xsl:value-of select="$r/APPLET_LISTENER_PORT"/>)</a> |
<a href="TaskRef_CloseViewSessionWindow?nameSessionId={$r/SESSION_ID}">Close</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
