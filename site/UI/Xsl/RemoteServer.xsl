<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Service centers</title></head><body>
<xsl:for-each select="Reflection/RemoteVendorServerList/SSPReturnMessage/EL/E"><p><xsl:value-of select="translate(ES,'+',' ')"/></p></xsl:for-each>
<table border="1">
<tr><th>ID</th><th>Name</th><th>Method</th><th>Address</th><th>Master</th><th>Heartbeat</th><th></th></tr>
<xsl:for-each select="Reflection/RemoteVendorServerList/RemoteVendorServer">
<tr><td><a href="ManagementRef_getRemoteServerSettings?ID={@ID}"><xsl:value-of select="@ID"/></a></td>
<td><xsl:value-of select="FriendlyName"/></td><td><xsl:value-of select="CommunicationMethod/@Method"/></td>
<td><xsl:value-of select="CommunicationMethod/@HttpUrl"/><xsl:value-of select="CommunicationMethod/@DirectUrl"/></td>
<td><xsl:value-of select="@Master"/></td><td><xsl:value-of select="HeartBeatStatus"/></td>
<td><xsl:if test="/Reflection/Permission/UPDATE_SC_REMOTE_SERVER='1' and @Master!='true'">
<form method="post" action="ManagementRef_setMaster"><input type="hidden" name="ID" value="{@ID}"/><input type="submit" value="Set master"/></form></xsl:if>
<form method="post" action="ManagementRef_checkRemoteAccess"><input type="hidden" name="ID" value="{@ID}"/><input type="submit" value="Check remote access"/></form>
<xsl:if test="/Reflection/Permission/DELETE_SC_REMOTE_SERVER='1'">
<form method="post" action="ManagementRef_removeRemoteServer"><input type="hidden" name="ID" value="{@ID}"/><input type="submit" value="Delete"/></form></xsl:if></td></tr>
</xsl:for-each>
</table>
<xsl:if test="Reflection/Permission/CREATE_SC_REMOTE_SERVER='1'"><p><a href="ManagementRef_getAddRemoteServerSettings">Add service center</a></p></xsl:if>
<p><a href="ManagementRef_getRemoteVSEs">Remote sites</a> | <a href="ManagementRef_fetchToolkit">Retrieve toolkit</a> | <a href="ManagementRef_loadExportRegistrationSettings">Export registration settings</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
