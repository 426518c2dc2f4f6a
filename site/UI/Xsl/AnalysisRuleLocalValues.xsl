<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- analysis rules of a product line or device: local values (addUpdateARLocalValuesForPL), defaults (restore...) -->
<xsl:template match="/">
<xsl:variable name="id" select="//data/entityId"/>
<xsl:variable name="type" select="//data/entityType"/>
<html><head><title>Analysis rules</title></head><body>
<h1><xsl:value-of select="$type"/>: <xsl:value-of select="//data/entityName"/><xsl:if test="not(//data/entityName)"><xsl:value-of select="$id"/></xsl:if></h1>
<table border="1"><tr><th>Object</th><th>Property</th><th>Rule</th><th>Condition</th><th>Default</th><th>Local value</th><th></th></tr>
<xsl:for-each select="//DataUnitDisplay/propertiesDiplayList/PropertyDisplay/arDisplayList/AnalysisRuleDisplay">
<tr><td><xsl:value-of select="../../../../name"/></td><td><xsl:value-of select="../../propertyName"/></td>
<td><a href="AnalysisRulesLocalValuesRef_viewAnalysisRulesDetails?entityId={$id}&amp;entityType={$type}&amp;arId={id}"><xsl:value-of select="name"/></a> (<xsl:value-of select="description"/>)</td>
<td><xsl:value-of select="typeStr"/><xsl:value-of select="conditionStr"/></td><td><xsl:value-of select="parentArg1"/><xsl:text> </xsl:text><xsl:value-of select="parentArg2"/></td>
<td><form method="post" action="AnalysisRulesLocalValuesRef_addUpdateARLocalValuesForPL">
<input type="hidden" name="entityId" value="{$id}"/><input type="hidden" name="entityType" value="{$type}"/><input type="hidden" name="arId" value="{id}"/><input type="hidden" name="arCondition" value="{condition}"/>
<input type="text" name="newArg1" value="{arg1}"/><input type="text" name="newArg2" value="{arg2}"/><input type="submit" value="Save"/></form></td>
<td><xsl:if test="isLocalized='true'"><form method="post" action="AnalysisRulesLocalValuesRef_restoreSingleARLocalValues">
<input type="hidden" name="entityId" value="{$id}"/><input type="hidden" name="entityType" value="{$type}"/><input type="hidden" name="arId" value="{id}"/><input type="submit" value="Restore default"/></form></xsl:if></td></tr>
</xsl:for-each>
</table>
<form method="post" action="AnalysisRulesLocalValuesRef_restoreAnalysisRuleList"><input type="hidden" name="revertId" value="{$id}"/><input type="hidden" name="revertType" value="{$type}"/>
Rule IDs (a_b_c) <input type="text" name="revertArList"/><input type="submit" value="Restore defaults"/></form>
</body></html>
</xsl:template>
</xsl:stylesheet>
