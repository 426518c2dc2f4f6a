<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Devices</title></head><body>
<xsl:call-template name="devices"/>
<p><a href="DeviceRef_AddDeviceSettings">Add device</a> | <a href="DeviceRef_ProductLinesList">Product lines</a></p>
<xsl:if test="//EnableAutoDiscovery='true'"><form method="post" action="DeviceRef_deviceAutoDiscovery"><input type="submit" value="Discover devices"/></form></xsl:if>
</body></html>
</xsl:template>
<xsl:template name="devices">
<table border="1">
<tr><th>Name</th><th>Address</th><th>Unique ID</th><th>Product line</th><th>Model</th><th>Version</th><th>Description</th><th></th></tr>
<xsl:for-each select="//DeviceItem/Device">
<tr><td><a href="DeviceRef_EditDeviceSettings?SN={@SN}"><xsl:value-of select="DN"/></a></td><td><xsl:value-of select="IP"/></td>
<td><xsl:value-of select="@SN"/></td><td><xsl:value-of select="PL/@Vn"/>, <xsl:value-of select="PL/@N"/></td>
<td><xsl:value-of select="Model/@MN"/></td><td><xsl:value-of select="Version/@VeN"/></td><td><xsl:value-of select="Dsc"/></td>
<td><a href="DeviceRef_getDeviceSettings?SN={@SN}">Settings</a> | <a href="AnalysisRulesLocalValuesRef_getAllPropertiesForDevice?DeviceID={@ID}">Analysis rules</a>
| <a href="EasyDeviceAccessRef_openWizard?deviceId={@ID}&amp;accessType=REMOTE_CONSOLE">Remote console</a>
<form method="post" action="DeviceRef_DeleteDevice"><input type="hidden" name="DeviceNumber" value="1"/><input type="hidden" name="Dev1" value="{@SN}"/><input type="submit" value="Delete"/></form></td></tr>
</xsl:for-each>
</table>
</xsl:template>
</xsl:stylesheet>
