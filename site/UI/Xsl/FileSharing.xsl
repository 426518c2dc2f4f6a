<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- public files, and the forms of the file sharing handlers (uploads are multipart, field "file") -->
<xsl:template match="/">
<html><head><title>File sharing</title></head><body>
<h2>Public files</h2>
<table border="1"><tr><th>Name</th><th>Size</th><th>Uploaded</th><th></th></tr>
<xsl:for-each select="//PublicFile"><tr><td><a href="ManagementRef_downloadPublicFile?fileName={fileName}"><xsl:value-of select="fileName"/></a></td>
<td><xsl:value-of select="size"/></td><td><xsl:value-of select="uploadTime"/></td>
<td><form method="post" action="ManagementRef_deletePublicFiles"><input type="hidden" name="FileList" value="{fileName}"/><input type="submit" value="Delete"/></form></td></tr></xsl:for-each>
</table>
<form method="post" action="ManagementRef_uploadPublicFile" enctype="multipart/form-data">Name <input type="text" name="name"/><input type="file" name="file"/><input type="submit" value="Upload"/></form>
<p>Largest file: <xsl:value-of select="//UploadFileMaxSize"/> KB</p>
<h2>Private files</h2>
<form method="post" action="ManagementRef_generatePassCode"><input type="submit" value="New passcode"/></form>
<form method="post" action="ManagementRef_uploadPrivateFile" enctype="multipart/form-data">Passcode <input type="text" name="passcode"/> Name <input type="text" name="name"/><input type="file" name="file"/><input type="submit" value="Upload"/></form>
<form method="post" action="ManagementRef_findPrivateFiles">Passcode <input type="text" name="passcode"/><input type="submit" value="Find"/></form>
<form method="get" action="ManagementRef_downloadPrivateFile">Passcode <input type="text" name="passcode"/> Name <input type="text" name="fileName"/><input type="submit" value="Download"/></form>
<form method="post" action="ManagementRef_deletePrivateFile">Passcode <input type="text" name="passcode"/> Name <input type="text" name="fileName"/><input type="submit" value="Delete"/></form>
<form method="post" action="ManagementRef_generateFileSharingEmail">Passcode <input type="text" name="passcode"/><input type="submit" value="E-mail text"/></form>
</body></html>
</xsl:template>
</xsl:stylesheet>
