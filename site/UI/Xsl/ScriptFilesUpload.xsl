<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Upload script file</title></head><body>
<p>Largest file: <xsl:value-of select="Reflection/UploadFileMaxSize"/> KB</p>
<form method="post" action="ManagementRef_uploadScriptFile" enctype="multipart/form-data">
File name <input type="text" name="name"/><br/>
<input type="file" name="file"/><br/>
<input type="submit" value="Upload"/>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
