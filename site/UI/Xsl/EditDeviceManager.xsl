<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Device</title></head><body>
<p><xsl:choose><xsl:when test="Device/ViewOnly='true'"><a href="DeviceRef_ViewDeviceSettings?SN={Device/SerialNumber}">View device</a></xsl:when><xsl:otherwise><a href="DeviceRef_EditDeviceSettings?SN={Device/SerialNumber}">Edit device</a></xsl:otherwise></xsl:choose>
| <a href="DeviceRef_getDeviceSettings?SN={Device/SerialNumber}">Settings</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
