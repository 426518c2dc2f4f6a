<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Alarms log</title></head><body>
<xsl:for-each select="Reflection/Header"><p><xsl:value-of select="."/></p></xsl:for-each>
<xsl:for-each select="Reflection/RecordList">
<p>Page <xsl:value-of select="@RequestedPage"/> of <xsl:value-of select="@Year"/></p>
<form method="post" action="ManagementRef_getAlarmsLog">
<input type="hidden" name="RequestedPage" value="{@RequestedPage}"/><input type="hidden" name="Year" value="{@Year}"/>
Severity <input type="text" name="filterSeverity" size="3" value="{/Reflection/LogFilter/filterSeverity}"/>
Device <input type="text" name="filterDeviceContainsText" value="{/Reflection/LogFilter/filterDeviceContainsText}"/>
Message <input type="text" name="filterMessageContainsText" value="{/Reflection/LogFilter/filterMessageContainsText}"/>
<xsl:if test="@HasPrev='true'"><button type="submit" name="RequestedDirection" value="Prev">Previous</button></xsl:if>
<button type="submit" name="RequestedDirection" value="Current">Refresh</button>
<xsl:if test="@HasNext='true'"><button type="submit" name="RequestedDirection" value="Next">Next</button></xsl:if>
</form>
<table border="1">
<tr><th>Time</th><th>Severity</th><th>Message ID</th><th>Device</th><th>Message</th></tr>
<xsl:for-each select="Rec"><tr><td><xsl:value-of select="Body/TimeGenerated/D/@V"/></td><td><xsl:value-of select="Body/SE"/></td>
<td><xsl:value-of select="Body/MsgID"/></td><td><xsl:value-of select="Body/Device/DN"/>&#160;<xsl:value-of select="Body/Device/IP"/></td><td><xsl:value-of select="Body/Msg"/></td></tr></xsl:for-each>
</table>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
