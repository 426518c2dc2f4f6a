<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Remote sites</title></head><body>
<xsl:for-each select="Reflection/RemoteVendorServerList/SSPReturnMessage/EL/E"><p><xsl:value-of select="translate(ES,'+',' ')"/></p></xsl:for-each>
<table border="1">
<tr><th>ID</th><th>Method</th><th>Address</th><th>Source folders (destination IDs)</th><th></th></tr>
<xsl:for-each select="Reflection/RemoteVendorServerList/RemoteVendorServer">
<tr><td><a href="ManagementRef_getRemoteVSESettings?ID={@ID}"><xsl:value-of select="@ID"/></a></td>
<td><xsl:value-of select="CommunicationMethod/@Method"/></td>
<td><xsl:value-of select="CommunicationMethod/@HttpUrl"/><xsl:value-of select="CommunicationMethod/@DirectUrl"/></td>
<td><xsl:for-each select="RemoteVSEDestinations/RemoteVSEDestination"><xsl:value-of select="LocalId"/> (<xsl:value-of select="DestinationIds"/>) </xsl:for-each></td>
<td><xsl:if test="/Reflection/Permission/UPLOAD_FILE_VSE_REMOTE_SERVER='1'">
<form method="post" enctype="multipart/form-data" action="ManagementRef_uploadFileToSourceFolder"><input type="hidden" name="ID" value="{@ID}"/>
<select name="SourceFolder"><xsl:for-each select="RemoteVSEDestinations/RemoteVSEDestination"><option><xsl:value-of select="LocalId"/></option></xsl:for-each></select>
<input type="file" name="message"/> file name <input name="UploadFileName"/><input type="submit" value="Send file"/></form></xsl:if>
<xsl:if test="/Reflection/Permission/DELETE_VSE_REMOTE_SERVER='1'">
<form method="post" action="ManagementRef_removeRemoteVSE"><input type="hidden" name="ID" value="{@ID}"/><input type="submit" value="Delete"/></form></xsl:if></td></tr>
</xsl:for-each>
</table>
<p>Largest file to send: <xsl:value-of select="Reflection/FileTransferMaxSize"/> KB</p>
<xsl:if test="Reflection/Permission/CREATE_VSE_REMOTE_SERVER='1'"><p><a href="ManagementRef_getAddRemoteVSE">Add remote site</a></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
