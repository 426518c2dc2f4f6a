<?xml version="1.0" encoding="UTF-8"?>
<!-- CollectionTemplatePL: the collection profiles of a product line -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="pl" select="//CollectionProfilesForPL/SSPProductLine/PL/@ID"/>
<html><head><title>Collection profiles</title></head><body>
<h1>Collection profiles of <xsl:value-of select="//CollectionProfilesForPL/SSPProductLine/PL/@N"/></h1>
<xsl:for-each select="//SSPReturnMessage/EL/E"><p class="Message"><xsl:value-of select="translate(ES,'+',' ')"/></p></xsl:for-each>
<table border="1"><tr><th>Profile</th><th>Execution</th><th>Description</th><th></th></tr>
<xsl:for-each select="//CollectionProfilesForPL/CP">
<tr><td><a href="TemplateRef_getCpHeader?plId={$pl}&amp;cpId={@ID}"><xsl:value-of select="CPH/@N"/></a></td><td><xsl:value-of select="CPH/Ex/@Number"/></td>
<td><xsl:value-of select="CPH/Dsc"/></td><td><a href="TemplateRef_ActivateDeviceType?PLID={$pl}&amp;CPRadio={@ID}">Devices</a></td></tr>
</xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
