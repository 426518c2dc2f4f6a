<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="u" select="Reflection/User"/>
<html><head><title>User</title></head><body>
<form method="post">
<xsl:attribute name="action"><xsl:choose><xsl:when test="$u">ManagementRef_updateUser</xsl:when><xsl:otherwise>ManagementRef_addNewUser</xsl:otherwise></xsl:choose></xsl:attribute>
<input type="hidden" name="IsMyProfile" value="{Reflection/MyProfile}"/>
<table>
<tr><td>User name</td><td><xsl:choose>
<xsl:when test="$u"><input type="hidden" name="UserName" value="{$u/@Name}"/><xsl:value-of select="$u/@Name"/></xsl:when>
<xsl:otherwise><input type="text" name="UserName"/></xsl:otherwise></xsl:choose></td></tr>
<tr><td>Password</td><td><input type="password" name="UserPassword" value="{$u/@Password}"/></td></tr>
<tr><td>Type</td><td><select name="UserType">
<xsl:for-each select="Reflection/UserTypes/List/UserType"><option value="{id}"><xsl:if test="id=$u/@Type"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="id"/></option></xsl:for-each>
</select></td></tr>
<tr><td>Language</td><td><select name="DisplayName">
<xsl:for-each select="Reflection/Locales/Locale"><option value="{DisplayName}"><xsl:if test="DisplayName=$u/@DisplayName"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="DisplayName"/></option></xsl:for-each>
</select></td></tr>
<tr><td>First name</td><td><input type="text" name="UserFirstName" value="{$u/FirstName}"/></td></tr>
<tr><td>Middle name</td><td><input type="text" name="UserMiddleName" value="{$u/MiddleName}"/></td></tr>
<tr><td>Last name</td><td><input type="text" name="UserLastName" value="{$u/LastName}"/></td></tr>
<tr><td>E-mail</td><td><input type="text" name="UserEmail" value="{$u/Email}"/></td></tr>
<tr><td>Phone</td><td><input type="text" name="UserPhoneNumber" value="{$u/PhoneNumber}"/></td></tr>
<tr><td>System notifications</td><td><input type="checkbox" name="SystemActive" value="on"><xsl:if test="$u/NotificationPolicy/System/@Active='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input>
 severity <input type="text" name="SystemSeverity" size="2" value="{$u/NotificationPolicy/System/@Severity}"/></td></tr>
<tr><td>Knowledge notifications</td><td><input type="checkbox" name="KnowledgeActive" value="on"><xsl:if test="$u/NotificationPolicy/Knowledge/@Active='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input>
 severity <input type="text" name="KnowledgeSeverity" size="2" value="{$u/NotificationPolicy/Knowledge/@Severity}"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
