<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Add service center</title></head><body>
<form method="post" enctype="multipart/form-data" action="ManagementRef_addRemoteServer">
<xsl:call-template name="RemoteServerFields"><xsl:with-param name="s" select="/.."/></xsl:call-template>
<p>Master <input type="checkbox" name="Master" value="true"><xsl:if test="Reflection/RemoteVendor/Master='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></p>
<input type="submit" value="Add"/>
</form>
</body></html>
</xsl:template>
<xsl:template name="RemoteServerFields">
<xsl:param name="s"/>
<p>ID <input name="ID" value="{$s/@ID}"/></p>
<p>Name <input name="FriendlyName" value="{$s/FriendlyName}"/></p>
<p>Description <input name="Description" value="{$s/Description}"/></p>
<p>Subscriber <input type="checkbox" name="isSubscriber" value="true"/></p>
<p>Method <select name="MethodType"><option>AutoHttp</option><option>AutoTcp</option><option>Direct</option><option>Manual</option></select>
 current: <xsl:value-of select="$s/CommunicationMethod/@Method"/></p>
<p>Server address (host:port) <input name="HttpUrl" value="{$s/CommunicationMethod/@HttpUrl}"/>
 polling interval (min) <input name="HttpInterval" value="{$s/CommunicationMethod/@HttpInterval}"/>
 SSL <input type="checkbox" name="SSLConnection" value="true"/></p>
<p>Direct address (host:port) <input name="DirectUrl" value="{$s/CommunicationMethod/@DirectUrl}"/></p>
<p>Remote access <input type="checkbox" name="EnableRemoteAccess" value="true"/>
 bridge (host:port) <input name="RemoteAccessServer" value="{$s/CommunicationMethod/RemoteAccess/@RemoteAccessServer}"/></p>
<p>Certificate <input type="file" name="message"/></p>
</xsl:template>
</xsl:stylesheet>
