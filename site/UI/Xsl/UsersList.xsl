<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Users</title></head><body>
<table border="1">
<tr><th>User</th><th>Type</th><th>First name</th><th>Last name</th><th>Last login</th><th></th></tr>
<xsl:for-each select="Reflection/UsersList/User">
<tr><td><a href="ManagementRef_loadUpdateUser?UserName={@Name}"><xsl:value-of select="@Name"/></a></td>
<td><xsl:value-of select="@Type"/></td><td><xsl:value-of select="FirstName"/></td>
<td><xsl:value-of select="LastName"/></td><td><xsl:value-of select="LastLoginTime"/></td>
<td><xsl:if test="/Reflection/Permission/DELETE_USER='1'">
<form method="post" action="ManagementRef_removeUser"><input type="hidden" name="UserName" value="{@Name}"/><input type="submit" value="Delete"/></form>
</xsl:if></td></tr>
</xsl:for-each>
</table>
<xsl:if test="Reflection/Permission/CREATE_USER='1'"><p><a href="ManagementRef_loadAddNewUser">Add user</a></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
