<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:key name="action" match="ActionList/Action" use="@ID"/>
<xsl:template match="/">
<html><head><title>Security policy</title></head><body>
<xsl:variable name="p" select="Reflection/Permission"/>
<table border="1">
<tr><th>Order</th><th>Action</th><th>Permission</th><th>From</th><th>To</th><th>Recurrence</th><th>Fields</th><th>Updated</th><th></th></tr>
<xsl:for-each select="Reflection/Wrapper/PolicyManagementList/Rule">
<tr><td><xsl:value-of select="@order"/></td>
<td><xsl:value-of select="key('action', Action/@ID)/Name"/></td>
<td><xsl:choose><xsl:when test="Action/@permission='0'">forbidden</xsl:when><xsl:when test="Action/@permission='1'">allowed</xsl:when><xsl:otherwise>requires approval</xsl:otherwise></xsl:choose></td>
<td><xsl:value-of select="FD/D/@V"/></td><td><xsl:value-of select="TD/D/@V"/></td>
<td><xsl:value-of select="Recurrence/Desc"/></td>
<td><xsl:for-each select="FieldMatchingList/FieldMatching"><xsl:value-of select="@ID"/>=<xsl:value-of select="@value"/><xsl:text> </xsl:text></xsl:for-each></td>
<td><xsl:value-of select="LastUpdate/D/@V"/><xsl:text> </xsl:text><xsl:value-of select="LastUpdate/UserName"/></td>
<td><a href="PolicyManagementRef_getRule?SelectedRule={@order}&amp;NewOrderRule={@order}&amp;NeedToSave=false">Edit</a></td></tr>
</xsl:for-each>
</table>
<xsl:if test="$p/CREATE_SECURITY_POLICY='1'">
<p><a href="PolicyManagementRef_getRule?SelectedRule=-1&amp;NewOrderRule=-1&amp;NeedToSave=false">New rule</a></p>
</xsl:if>
<xsl:if test="$p/UPDATE_ORDER_AND_DELETE_SECURITY_POLICY='1'">
<form method="post" action="PolicyManagementRef_updatePolicyManagementList">
<input type="hidden" name="NeedToSave" value="true"/>
New order (pairs slot_rule, rule -1 deletes, e.g. 0_1_1_0): <input type="text" name="Params"/>
<input type="submit" value="Save order"/>
</form>
</xsl:if>
<p><a href="PolicyManagementRef_exportPolicyManagementSiteDest">Export for another site</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
