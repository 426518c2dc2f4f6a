<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Export registration settings</title></head><body>
<form method="post" action="ManagementRef_exportRegistrationSettings">
Service center <select name="RemoteVendorServer1">
<xsl:for-each select="Reflection/RemoteVendorServerList/RemoteVendorServer"><option value="{@ID}"><xsl:value-of select="FriendlyName"/> (<xsl:value-of select="@ID"/>)</option></xsl:for-each>
</select>
<input type="submit" value="Export"/>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
