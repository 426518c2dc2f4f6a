<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Licence</title></head><body>
<form method="post" action="SiteRef_setLicense">
<textarea name="license" rows="6" cols="60"></textarea><br/>
<input type="submit" value="Update licence"/>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
