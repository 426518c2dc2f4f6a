<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="s" select="Reflection/SiteServer"/>
<xsl:variable name="c" select="$s/ContactInformation"/>
<xsl:variable name="p" select="Reflection/Permission"/>
<html><head><title>Registration info</title></head><body>
<p>Site ID: <xsl:value-of select="$s/@ID"/>, certificate: <xsl:value-of select="$s/CertificateFingerPrint"/></p>
<form method="post" action="ManagementRef_updateSiteServer">
<table>
<tr><td>Site name</td><td><input type="text" name="FriendlyName" value="{$s/FriendlyName}"/></td></tr>
<tr><td>Location</td><td><input type="text" name="Location" value="{$s/Location}"/></td></tr>
<tr><td>First name</td><td><input type="text" name="ContactFirstName" value="{$c/FirstName}"/></td></tr>
<tr><td>Middle name</td><td><input type="text" name="ContactMiddleName" value="{$c/MiddleName}"/></td></tr>
<tr><td>Last name</td><td><input type="text" name="ContactLastName" value="{$c/LastName}"/></td></tr>
<tr><td>Company</td><td><input type="text" name="ContactCompany" value="{$c/Company}"/></td></tr>
<tr><td>Phone</td><td><input type="text" name="ContactPhone" value="{$c/Phone}"/></td></tr>
<tr><td>E-mail</td><td><input type="text" name="ContactEmail" value="{$c/Email}"/></td></tr>
</table>
<xsl:if test="$p/SAVE_REGISTRATION_INFO='1'"><input type="submit" value="Save"/></xsl:if>
</form>
<xsl:if test="$p/SEND_REGISTRATION_INFO='1'"><form method="post" action="ManagementRef_sendToSupport"><input type="submit" value="Send to the service centers"/></form></xsl:if>
<xsl:if test="$p/EXPORT_REGISTRATION_INFO='1'"><p><a href="ManagementRef_loadExportRegistrationSettings">Export registration settings</a></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
