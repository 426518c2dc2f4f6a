<?xml version="1.0" encoding="UTF-8"?>
<!-- SiteRef_Login: the login form (LoginParams) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Site Server - Login</title></head><body>
<h1>Site Server</h1>
<form method="post" action="/Server.class/SiteRef_Entry">
<p>User name: <input type="text" name="LoginName"/></p>
<p>Password: <input type="password" name="LoginPassword"/></p>
<xsl:if test="string(//RedirectUrl)"><input type="hidden" name="RedirectUrl" value="{//RedirectUrl}"/></xsl:if>
<p><input type="submit" value="Log in"/></p>
</form>
<xsl:if test="//ShowFileSharing = 'true'"><p><a href="/filesharing">File sharing</a></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
