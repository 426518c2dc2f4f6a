<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="s" select="Reflection/EditRemote/RemoteVendorServer"/>
<html><head><title>Remote site <xsl:value-of select="$s/@ID"/></title></head><body>
<form method="post" enctype="multipart/form-data" action="ManagementRef_updateRemoteVSE">
<p>ID <input name="ID" value="{$s/@ID}"/></p>
<xsl:variable name="m" select="$s/CommunicationMethod/@Method"/>
<p>Method <select name="MethodType">
<option><xsl:if test="$m='AutoHttp'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>AutoHttp</option>
<option><xsl:if test="$m='AutoTcp'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>AutoTcp</option>
<option><xsl:if test="$m='Direct'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Direct</option>
<option><xsl:if test="$m='Manual'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Manual</option>
</select></p>
<p>Server address (host:port) <input name="HttpUrl" value="{$s/CommunicationMethod/@HttpUrl}"/> SSL <input type="checkbox" name="SSLConnection" value="true"><xsl:if test="$s/CommunicationMethod/@SSLConnection='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></p>
<p>Direct address (host:port) <input name="DirectUrl" value="{$s/CommunicationMethod/@DirectUrl}"/></p>
<xsl:for-each select="$s/RemoteVSEDestinations/RemoteVSEDestination">
<p>Source folder <input name="localId{position()}" value="{LocalId}"/> destination IDs (n;n) <input name="destinationIds{position()}" value="{DestinationIds}"/> description <input name="description{position()}" value="{RemoteVSEDescription}"/></p>
</xsl:for-each>
<p>Certificate <input type="file" name="message"/></p>
<input type="submit" value="Update"/>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
