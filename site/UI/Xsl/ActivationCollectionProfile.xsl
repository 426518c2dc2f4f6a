<?xml version="1.0" encoding="UTF-8"?>
<!-- ActivationCollectionProfile: the devices of a product line for one collection profile, with activate/stop -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="cp" select="//ActivationCollectionProfilesForPL/Header/CP/@ID"/>
<html><head><title>Collection profile activation</title></head><body>
<h1><xsl:value-of select="//ActivationCollectionProfilesForPL/Header/CP/CPH/@N"/></h1>
<xsl:for-each select="//SSPReturnMessage/EL/E"><p class="Message"><xsl:value-of select="translate(ES,'+',' ')"/></p></xsl:for-each>
<table border="1"><tr><th>Device</th><th>Address</th><th>Status</th><th></th></tr>
<xsl:for-each select="//ActivationList/Request">
<tr><td><xsl:value-of select="Device/DN"/></td><td><xsl:value-of select="Device/IP"/></td><td><xsl:value-of select="@AcS"/></td>
<td><form method="post" action="TemplateRef_DeviceTypeTemplateActivationAction">
<input type="hidden" name="Dev1" value="{Device/@SN}"/><input type="hidden" name="Cp1" value="{$cp}"/>
<xsl:choose>
<xsl:when test="@ID"><input type="hidden" name="Tmp1" value="{@ID}"/><button type="submit" name="Action" value="Deactivate">Stop</button></xsl:when>
<xsl:otherwise><input type="hidden" name="Tmp1" value="{$cp}"/><button type="submit" name="Action" value="Activate">Activate</button> <button type="submit" name="Action" value="ActivateOnce">Run once</button></xsl:otherwise>
</xsl:choose></form></td></tr>
</xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
