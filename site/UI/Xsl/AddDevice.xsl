<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- one form a product line: DeviceRef_AddDevice reads SN (empty: generated), IP, DN, MN, VeN, ID/Vn/N, SNRadio, Dsc, IPStat -->
<xsl:template match="/">
<html><head><title>Add device</title></head><body>
<xsl:for-each select="//PLList/SSPProductLine">
<h2><xsl:value-of select="PL/@Vn"/>, <xsl:value-of select="PL/@N"/></h2>
<form method="post" action="DeviceRef_AddDevice">
<input type="hidden" name="ID" value="{PL/@ID}"/><input type="hidden" name="Vn" value="{PL/@Vn}"/><input type="hidden" name="N" value="{PL/@N}"/>
Name <input type="text" name="DN"/><br/>Address <input type="text" name="IP"/><br/>Unique ID <input type="text" name="SN"/>
<label><input type="checkbox" name="SNRadio" value="1"/> generate</label><br/>
Model <select name="MN"><xsl:for-each select="ModelsList/Model"><option><xsl:value-of select="@MN"/></option></xsl:for-each></select><br/>
Version <select name="VeN"><xsl:for-each select="VersionsList/Version"><option><xsl:value-of select="@VeN"/></option></xsl:for-each></select><br/>
Description <input type="text" name="Dsc"/><br/>
Same address <select name="IPStat"><option value="1">add</option><option value="2">replace</option><option value="3">refuse</option></select><br/>
<input type="submit" value="Add"/></form>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
