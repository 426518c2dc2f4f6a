<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Devices</title></head><body>
<p><a href="DeviceRef_DeviceList">Devices</a></p>
<xsl:if test="Reflection/State"><p>State: <xsl:value-of select="Reflection/State"/></p></xsl:if>
<xsl:if test="Reflection/ERA"><p>Remote access to devices: <xsl:value-of select="Reflection/ERA"/></p>
<form method="get" action="EasyDeviceAccessRef_openWizard">Device ID <input type="text" name="deviceId"/>
<select name="accessType"><option>REMOTE_CONSOLE</option><option>REMOTE_DESKTOP</option><option>REMOTE_WEB</option></select>
<input type="submit" value="Remote access"/></form></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
