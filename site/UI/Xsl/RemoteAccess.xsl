<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Remote access</title></head><body>
<p>Master: <xsl:value-of select="Reflection/Master/@details"/></p>
<p>Reverse remote access enabled: <xsl:value-of select="Reflection/ReverseRAEnabled"/></p>
<xsl:for-each select="Reflection/ReverseRemoteAccessServices/Service[@Enabled='true']">
<form method="post" action="TaskRef_createReverseTunnel"><input type="hidden" name="serviceID" value="{@Id}"/>
<xsl:value-of select="@Name"/> (<xsl:value-of select="@ApplicationName"/>): <xsl:value-of select="SessionDescription"/>
local port <input name="LocalPort"/> silent time-out (min) <input name="SilentTimeout"/>
<input type="submit" value="Open"/></form>
</xsl:for-each>
<p><a href="TaskRef_getRemoteConnections">Remote connections</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
