<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Device</title></head><body>
<p><a href="AnalysisRulesLocalValuesRef_getAllPropertiesForDevice?DeviceID={Reflection/DeviceID}">Analysis rules</a>
| <a href="EasyDeviceAccessRef_openWizard?deviceId={Reflection/DeviceID}&amp;accessType=REMOTE_CONSOLE">Remote console</a>
| <a href="EasyDeviceAccessRef_openWizard?deviceId={Reflection/DeviceID}&amp;accessType=REMOTE_WEB">Remote web</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
