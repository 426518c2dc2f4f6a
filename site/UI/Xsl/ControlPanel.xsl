<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Control panel</title></head><body>
<xsl:for-each select="Reflection/ControlPanel">
<p>Online: <xsl:value-of select="Online"/></p>
<xsl:if test="/Reflection/Permission/CHANGE_ONLINE_MODE='1'">
<form method="post" action="ManagementRef_changeOnlineOfflineMode"><input type="submit" value="Switch online/offline"/></form>
</xsl:if>
<xsl:if test="EnableResetVSE='true' and /Reflection/Permission/RESET_VSE='1'">
<form method="post" action="ManagementRef_resetVSE"><input type="submit" value="Reset site server"/></form>
</xsl:if>
<xsl:if test="/Reflection/Permission/RETRIEVE_TOOLKIT='1'">
<form method="post" action="ManagementRef_fetchToolkit"><input type="submit" value="Retrieve toolkit"/></form>
</xsl:if>
<p><a href="ManagementRef_getUploadScriptFileDialog">Upload script file</a></p>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
