<?xml version="1.0" encoding="UTF-8"?>
<!-- CollectionsList: the data collections found, per device, with view and delete -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Collections</title></head><body>
<h1>Collections</h1>
<xsl:for-each select="//Header|//SSPReturnMessage/EL/E/ES"><p class="Message"><xsl:value-of select="translate(.,'+',' ')"/></p></xsl:for-each>
<form method="post" action="TemplateRef_deleteCollection">
<table border="1"><tr><th></th><th>Device</th><th>Profile</th><th>Date</th><th>Status</th><th>Severity</th><th>Size (KB)</th><th></th></tr>
<xsl:for-each select="//SSPDevice/SSPCollectionList/CD">
<xsl:variable name="n" select="position()"/>
<xsl:variable name="sn" select="../../Device/@SN"/>
<tr><td><input type="checkbox" name="Col{$n}" value="{@ID}"/><input type="hidden" name="Dev{$n}" value="{$sn}"/></td>
<td><xsl:value-of select="../../Device/DN"/></td><td><xsl:value-of select="CP/@N"/></td><td><xsl:value-of select="D/@V"/></td>
<td><xsl:value-of select="Status"/></td><td><xsl:value-of select="SE"/></td><td><xsl:value-of select="Size"/></td>
<td><a class="View" href="TemplateRef_viewDataCollection?SN={$sn}&amp;ColID={@ID}&amp;Status={Status}&amp;Size={Size}&amp;WinTitle=Collection">View</a>
 <a href="TemplateRef_getDCInfo?SN={$sn}&amp;ColID={@ID}&amp;Status={Status}&amp;Size={Size}">Information</a></td></tr>
</xsl:for-each>
</table>
<p><button type="submit">Delete the selected collections</button></p>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
