<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Product lines</title></head><body>
<table border="1"><tr><th>Vendor</th><th>Name</th><th>Models</th><th>Versions</th><th>Last update</th><th></th></tr>
<xsl:for-each select="//PLList/SSPProductLine">
<tr><td><xsl:value-of select="PL/@Vn"/></td><td><xsl:value-of select="PL/@N"/></td>
<td><xsl:for-each select="ModelsList/Model"><xsl:value-of select="@MN"/><xsl:text> </xsl:text></xsl:for-each></td>
<td><xsl:for-each select="VersionsList/Version"><xsl:value-of select="@VeN"/><xsl:text> </xsl:text></xsl:for-each></td>
<td><xsl:value-of select="LastUpdateDate/D/@V"/></td>
<td><a href="DeviceRef_getProductLineSettings?PLID={PL/@ID}">Settings</a>
| <a href="AnalysisRulesLocalValuesRef_getAllPropertiesForPL?PLID={PL/@ID}">Analysis rules</a>
| <a href="DeviceRef_exportPropertyConfigurationTemplate?PLID={PL/@ID}">Property configuration</a>
<form method="post" action="DeviceRef_DeleteProductLine"><input type="hidden" name="PLID" value="{PL/@ID}"/><input type="hidden" name="NAME" value="{PL/@N}"/><input type="submit" value="Delete"/></form></td></tr>
</xsl:for-each>
</table>
<xsl:for-each select="//SSPReturnMessage/EL/E"><p><xsl:value-of select="translate(ES,'+',' ')"/></p></xsl:for-each>
<form method="post" action="ImportRef_Import" enctype="multipart/form-data"><input type="file" name="message"/>
<label><input type="checkbox" name="isOverRide" value="true"/> even if not newer</label><input type="submit" value="Import"/></form>
</body></html>
</xsl:template>
</xsl:stylesheet>
