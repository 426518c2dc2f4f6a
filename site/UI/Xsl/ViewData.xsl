<?xml version="1.0" encoding="UTF-8"?>
<!-- ViewData: the search form of the data collections (leads to TemplateRef_getCollectionsList) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Collections</title></head><body>
<h1>Search collections</h1>
<form method="post" action="TemplateRef_getCollectionsList">
<p>Device: <select name="Dev1"><option value="Any Device">Any device</option>
<xsl:for-each select="//SSPCollectionSearch/DeviceList/Device"><option value="{@SN}"><xsl:if test="@SN = //SSPCollectionSearch/SN"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="DN"/></option></xsl:for-each>
</select></p>
<p>When: <select name="SelectCollection"><option value="2">All</option><option value="0">Last hours</option><option value="1">From - to</option></select>
Last hours <input name="Last" value="24" size="3"/></p>
<p>From <input name="FromDateYear" size="4"/>-<input name="FromDateMonth" size="2"/>-<input name="FromDateDay" size="2"/> <input name="FromTimeHours" size="2" value="0"/>:<input name="FromTimeMinutes" size="2" value="0"/>
 to <input name="ToDateYear" size="4"/>-<input name="ToDateMonth" size="2"/>-<input name="ToDateDay" size="2"/> <input name="ToTimeHours" size="2" value="23"/>:<input name="ToTimeMinutes" size="2" value="59"/></p>
<p>Lowest severity <input name="SE" value="0" size="2"/> Maximum results <input name="ResultSize" value="{//SSPCollectionSearch/DefaultSize}" size="5"/></p>
<p>Activated: <label><input type="checkbox" name="AcRa" checked="checked"/>automatically</label> <label><input type="checkbox" name="AcRc" checked="checked"/>by the central server</label>
<label><input type="checkbox" name="AcRm" checked="checked"/>manually</label> <label><input type="checkbox" name="AcRv" checked="checked"/>by a violation</label>
<label><input type="checkbox" name="AcRt" checked="checked"/>by a task</label></p>
<p><button type="submit">Search</button></p>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
