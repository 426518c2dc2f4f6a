<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Problem reports</title></head><body>
<xsl:for-each select="Reflection/ReportHistorySearch">
<form method="post" action="ReportRef_getReportHistory">
<p>Device <select name="Dev1"><option value="Any Device">Any device</option><xsl:for-each select="DeviceList/Device"><option value="{@SN}"><xsl:value-of select="DN"/></option></xsl:for-each></select>
Trouble ticket <input type="text" name="TroubleTicket"/> Severity from <input type="text" name="SE" size="2" value="0"/></p>
<p>Last <input type="text" name="Last" size="5" value="24"/> hours <input type="hidden" name="SelectCollection" value="0"/>
Result size <input type="text" name="ResultSize" size="5" value="{DefaultSize}"/></p>
<p><input type="checkbox" name="Manual" value="1" checked="checked"/> manual <input type="checkbox" name="AnalysisViolation" value="1" checked="checked"/> violation
<input type="checkbox" name="Daily" value="1" checked="checked"/> periodic <input type="checkbox" name="AutomaticByProfile" value="1" checked="checked"/> by profile
<input type="checkbox" name="TaskExecution" value="1" checked="checked"/> task</p>
<input type="submit" value="Search"/>
</form>
</xsl:for-each>
<p><a href="ReportRef_NewProblemReport">New problem report</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
