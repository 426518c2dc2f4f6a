<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Add remote site</title></head><body>
<form method="post" enctype="multipart/form-data" action="ManagementRef_addRemoteVSE">
<p>ID <input name="ID"/></p>
<p>Method <select name="MethodType"><option>AutoHttp</option><option>AutoTcp</option><option>Direct</option><option>Manual</option></select></p>
<p>Server address (host:port) <input name="HttpUrl"/> SSL <input type="checkbox" name="SSLConnection" value="true"/></p>
<p>Direct address (host:port) <input name="DirectUrl"/></p>
<p>Source folder <input name="localId0"/> destination IDs (n;n) <input name="destinationIds0"/> description <input name="description0"/></p>
<p>Certificate <input type="file" name="message"/></p>
<input type="submit" value="Add"/>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
