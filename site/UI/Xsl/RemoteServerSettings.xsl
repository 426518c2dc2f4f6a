<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="s" select="Reflection/EditRemote/RemoteVendorServer"/>
<html><head><title>Service center <xsl:value-of select="$s/@ID"/></title></head><body>
<form method="post" enctype="multipart/form-data" action="ManagementRef_updateRemoteServer">
<xsl:call-template name="RemoteServerFields"><xsl:with-param name="s" select="$s"/></xsl:call-template>
<input type="hidden" name="Master" value="{$s/@Master}"/>
<input type="submit" value="Update"/>
</form>
</body></html>
</xsl:template>
<xsl:template name="RemoteServerFields">
<xsl:param name="s"/>
<p>ID <input name="ID" value="{$s/@ID}"/></p>
<p>Name <input name="FriendlyName" value="{$s/FriendlyName}"/></p>
<p>Description <input name="Description" value="{$s/Description}"/></p>
<p>Subscriber <input type="checkbox" name="isSubscriber" value="true"><xsl:if test="$s/@isSubscriber='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></p>
<xsl:variable name="m" select="$s/CommunicationMethod/@Method"/>
<p>Method <select name="MethodType">
<option><xsl:if test="$m='AutoHttp'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>AutoHttp</option>
<option><xsl:if test="$m='AutoTcp'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>AutoTcp</option>
<option><xsl:if test="$m='Direct'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Direct</option>
<option><xsl:if test="$m='Manual'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Manual</option>
</select></p>
<p>Server address (host:port) <input name="HttpUrl" value="{$s/CommunicationMethod/@HttpUrl}"/>
 polling interval (min) <input name="HttpInterval" value="{$s/CommunicationMethod/@HttpInterval}"/>
 SSL <input type="checkbox" name="SSLConnection" value="true"><xsl:if test="$s/CommunicationMethod/@SSLConnection='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></p>
<p>Direct address (host:port) <input name="DirectUrl" value="{$s/CommunicationMethod/@DirectUrl}"/></p>
<p>Remote access <input type="checkbox" name="EnableRemoteAccess" value="true"><xsl:if test="$s/CommunicationMethod/RemoteAccess/@EnableRemoteAccess='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input>
 bridge (host:port) <input name="RemoteAccessServer" value="{$s/CommunicationMethod/RemoteAccess/@RemoteAccessServer}"/></p>
<p>Certificate <input type="file" name="message"/></p>
</xsl:template>
</xsl:stylesheet>
