<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Import</title></head><body>
<form method="post" action="ImportRef_Import" enctype="multipart/form-data">
<input type="file" name="message"/><br/>
<label><input type="checkbox" name="isOverRide" value="true"/> Override</label><br/>
<input type="submit" value="Import"/>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
