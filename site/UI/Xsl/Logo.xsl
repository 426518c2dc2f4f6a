<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Menu</title></head><body>
<p>User: <xsl:value-of select="Reflection/LoginName"/>
 | <a href="ManagementRef_loadMyProfile">My profile</a>
 | <a href="SiteRef_getAbout">About</a>
 | <a href="SiteRef_Logout">Log out</a></p>
<xsl:for-each select="Reflection/Data/Menu">
<h3><xsl:value-of select="@name"/></h3>
<ul>
<xsl:for-each select="SubMenu">
<li><xsl:choose>
<xsl:when test="@id='Users'"><a href="ManagementRef_getUsersList"><xsl:value-of select="@name"/></a></xsl:when>
<xsl:when test="@id='AuditLog'"><a href="ManagementRef_getAuditLog"><xsl:value-of select="@name"/></a></xsl:when>
<xsl:when test="@id='OperationalLog'"><a href="ManagementRef_getOperationalLog"><xsl:value-of select="@name"/></a></xsl:when>
<xsl:when test="@id='SecurityPolicy'"><a href="PolicyManagementRef_getPolicyManagementList"><xsl:value-of select="@name"/></a></xsl:when>
<xsl:when test="@id='RegistrationInfo'"><a href="ManagementRef_loadSiteServer"><xsl:value-of select="@name"/></a></xsl:when>
<xsl:when test="@id='Settings'"><a href="ManagementRef_loadAdvancedSiteServer"><xsl:value-of select="@name"/></a></xsl:when>
<xsl:when test="@id='ControlPanel'"><a href="ManagementRef_getControlPanel"><xsl:value-of select="@name"/></a></xsl:when>
<xsl:otherwise><xsl:value-of select="@name"/></xsl:otherwise>
</xsl:choose></li>
</xsl:for-each>
</ul>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
