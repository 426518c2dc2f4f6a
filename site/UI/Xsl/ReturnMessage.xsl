<?xml version="1.0" encoding="UTF-8"?>
<!-- ReturnMessage: result of an action and where to go next -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:url="xalan://java.net.URLDecoder" exclude-result-prefixes="url">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/ReturnMessage">
<html><head><title><xsl:value-of select="Header"/></title></head><body>
<h1><xsl:value-of select="Header"/></h1>
<p id="Success"><xsl:value-of select="SSPReturnMessage/S"/></p>
<!-- a message carried through SiteRef_getMessagePage is URL-encoded (it has no spaces) -->
<xsl:for-each select="SSPReturnMessage/EL/E"><p class="Message" title="{@EC}"><xsl:call-template name="Lines"><xsl:with-param name="s">
<xsl:choose><xsl:when test="contains(ES,' ')"><xsl:value-of select="ES"/></xsl:when><xsl:otherwise><xsl:value-of select="url:decode(string(ES),'UTF-8')"/></xsl:otherwise></xsl:choose>
</xsl:with-param></xsl:call-template></p></xsl:for-each>
<xsl:if test="string(URL)"><p><a href="{URL}"><xsl:if test="string(Parameters)"><xsl:attribute name="href"><xsl:value-of select="URL"/>?<xsl:value-of select="Parameters"/></xsl:attribute></xsl:if>Continue</a></p></xsl:if>
</body></html>
</xsl:template>
<xsl:template name="Lines"><xsl:param name="s"/>
<xsl:choose><xsl:when test="contains($s,'_RM_NEW_LINE_')"><xsl:value-of select="substring-before($s,'_RM_NEW_LINE_')"/><br/>
<xsl:call-template name="Lines"><xsl:with-param name="s" select="substring-after($s,'_RM_NEW_LINE_')"/></xsl:call-template></xsl:when>
<xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise></xsl:choose>
</xsl:template>
</xsl:stylesheet>
