<?xml version="1.0" encoding="UTF-8"?>
<!-- CollectionTemplateDevice: the collection profiles of a device, running or not, with stop/abort and activate forms -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:variable name="sn" select="(//Device/@SN)[1]"/>
<xsl:template match="/">
<html><head><title>Collection profiles</title></head><body>
<h1>Collection profiles of <xsl:value-of select="(//Device/DN)[1]"/></h1>
<xsl:for-each select="//SSPReturnMessage/EL/E"><p class="Message"><xsl:value-of select="translate(ES,'+',' ')"/></p></xsl:for-each>
<table border="1"><tr><th>Profile</th><th>Execution</th><th>Status</th><th>Times</th><th>Next time</th><th>Action</th></tr>
<xsl:for-each select="//ActivationList/Request">
<tr><td><xsl:value-of select="CP/CPH/@N"/></td><td><xsl:value-of select="CP/CPH/Ex/@Number"/></td><td><xsl:value-of select="@AcS"/></td>
<td><xsl:value-of select="NumberOfTimesFrom"/></td><td><xsl:value-of select="NextTime/D/@V"/></td>
<td><form method="post" action="TemplateRef_DeviceActivationAction">
<input type="hidden" name="Dev1" value="{$sn}"/><input type="hidden" name="Cp1" value="{CP/@ID}"/>
<xsl:choose>
<xsl:when test="@ID"><input type="hidden" class="Request" name="Tmp1" value="{@ID}"/>
<button type="submit" name="Action" value="Deactivate">Stop</button> <button type="submit" name="Action" value="Abort">Abort</button></xsl:when>
<xsl:otherwise><input type="hidden" class="Profile" name="Tmp1" value="{CP/@ID}"/>
<button type="submit" name="Action" value="Activate">Activate</button> <button type="submit" name="Action" value="ActivateOnce">Run once</button></xsl:otherwise>
</xsl:choose></form></td></tr>
</xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
