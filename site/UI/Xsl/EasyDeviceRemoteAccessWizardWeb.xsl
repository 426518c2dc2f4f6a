<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- the applications come as JSON (their order, from 0, picks one); parameters: index::_IND_SEP_::value, joined by ##_COM_SEP_## -->
<xsl:template match="/">
<html><head><title>Remote access</title></head><body>
<h1><xsl:value-of select="//Device/Name"/> (<xsl:value-of select="//Device/Address"/>)</h1>
<p>Applications: <xsl:value-of select="//ApplicationList"/></p>
<form method="post" action="EasyDeviceAccessRef_openEasyRemoteAccessToDevice">
<input type="hidden" name="downloadAccessType" value="{//RemoteAccessType}"/><input type="hidden" name="downloadDeviceId" value="{//Device/Id}"/>
Application (from 0) <input type="text" name="applicationOrder" value="0"/><br/>
Parameters <input type="text" name="parameters"/><br/>
<input type="submit" value="Download"/></form>
</body></html>
</xsl:template>
</xsl:stylesheet>
