<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="r" select="Reflection/Wrapper/Rule"/>
<html><head><title>Rule</title></head><body>
<form method="post" action="PolicyManagementRef_updateRule">
<input type="hidden" name="Order"><xsl:attribute name="value"><xsl:choose><xsl:when test="$r/@order"><xsl:value-of select="$r/@order"/></xsl:when><xsl:otherwise>-1</xsl:otherwise></xsl:choose></xsl:attribute></input>
<table>
<tr><td>Action</td><td><select name="ActionID">
<xsl:for-each select="Reflection/Wrapper/ActionList/Action"><option value="{@ID}"><xsl:if test="@ID=$r/Action/@ID"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="Name"/></option></xsl:for-each>
</select></td></tr>
<tr><td>Permission</td><td><select name="PermissionValue">
<option value="1">allowed</option>
<option value="0"><xsl:if test="$r/Action/@permission='0'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>forbidden</option>
<option value="2"><xsl:if test="$r/Action/@permission='2'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>requires approval</option>
</select></td></tr>
<tr><td>From (day, month 0-11, year)</td><td><input type="text" name="FromDateDay" size="2"/><input type="text" name="FromDateMonth" size="2"/><input type="text" name="FromDateYear" size="4"/> <xsl:value-of select="$r/FD/D/@V"/></td></tr>
<tr><td>To (day, month 0-11, year)</td><td><input type="text" name="ToDateDay" size="2"/><input type="text" name="ToDateMonth" size="2"/><input type="text" name="ToDateYear" size="4"/> <xsl:value-of select="$r/TD/D/@V"/></td></tr>
<tr><td>Recurrence</td><td><input type="checkbox" name="IsRecurrence" value="true"><xsl:if test="$r/Recurrence"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input>
 days <input type="text" name="Days" value="{$r/Recurrence/Days}"/> from <input type="text" name="StartTime" value="{$r/Recurrence/StartTime}"/> to <input type="text" name="EndTime" value="{$r/Recurrence/EndTime}"/></td></tr>
<tr><td>Fields (id_N9_value_N9_...)</td><td><input type="text" name="Params" size="60">
<xsl:attribute name="value"><xsl:for-each select="$r/FieldMatchingList/FieldMatching"><xsl:if test="position()&gt;1">_N9_</xsl:if><xsl:value-of select="@ID"/>_N9_<xsl:value-of select="@value"/></xsl:for-each></xsl:attribute></input></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
<p><a href="PolicyManagementRef_openSelectionDialog?SelectionType=device">Devices</a> | <a href="PolicyManagementRef_openSelectionDialog?SelectionType=pl">Product lines</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
