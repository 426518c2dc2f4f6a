<?xml version="1.0" encoding="UTF-8"?>
<!-- ReturnMessage: result of an action and where to go next -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/ReturnMessage">
<html><head><title><xsl:value-of select="Header"/></title></head><body>
<h1><xsl:value-of select="Header"/></h1>
<p id="Success"><xsl:value-of select="SSPReturnMessage/S"/></p>
<xsl:for-each select="SSPReturnMessage/EL/E"><p class="Message" title="{@EC}"><xsl:value-of select="translate(ES,'+',' ')"/></p></xsl:for-each>
<xsl:if test="string(URL)"><p><a href="{URL}"><xsl:if test="string(Parameters)"><xsl:attribute name="href"><xsl:value-of select="URL"/>?<xsl:value-of select="Parameters"/></xsl:attribute></xsl:if>Continue</a></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
