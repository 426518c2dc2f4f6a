<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Devices</title></head><body>
<p><a href="DeviceRef_DeviceListLeftFrame">Device list</a> | <a href="DeviceRef_DevicesFrameMain">Devices</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
