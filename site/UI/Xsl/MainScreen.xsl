<?xml version="1.0" encoding="UTF-8"?>
<!-- SiteRef_Main: the main screen -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/Main">
<html><head><title>Site Server - Main</title></head><body>
<h1>Site Server</h1>
<p>User: <span id="LoginName"><xsl:value-of select="LoginName"/></span></p>
<p>Default screen: <span id="DefaultLink"><xsl:value-of select="DefaultLink"/></span></p>
<p>Tasks waiting for approval: <span id="WaitingForApprovalTasksNum"><xsl:value-of select="WaitingForApprovalTasksNum"/></span></p>
<p>Activities: <xsl:value-of select="ViewActivities"/></p>
<ul>
<li><a href="/Server.class/SiteRef_getLogo">Menu</a></li>
<li><a href="/Server.class/SiteRef_getStatus">Status</a></li>
<li><a href="/Server.class/SiteRef_Logout">Log out</a></li>
</ul>
</body></html>
</xsl:template>
</xsl:stylesheet>
