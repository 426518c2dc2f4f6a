<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>New problem report</title></head><body>
<xsl:for-each select="Reflection/NewProblemReport">
<form method="post" action="ReportRef_NewProblemReportSubmit">
<p>Device <select name="DeviceListForSearch"><xsl:for-each select="Body/DeviceList/Device"><option value="Dev1_{@SN}_"><xsl:value-of select="DN"/> (<xsl:value-of select="IP"/>)</option></xsl:for-each></select>
Service center <select name="RemoteVendorServerList"><xsl:for-each select="Body/RemoteVendorServerList/RemoteVendorServer"><option value="RemoteVendorServer1_{@ID}_"><xsl:value-of select="FriendlyName"/></option></xsl:for-each></select></p>
<p><xsl:value-of select="FollowingData"/>
<input type="checkbox" name="AttachData" value="true"><xsl:if test="Head/NewReportDefaultAttachData='1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> data collections
<input type="checkbox" name="CollectDataNow" value="true"><xsl:if test="Head/NewReportDefaultCollectNow='1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> collect now</p>
<p><xsl:value-of select="ExeResultFromLast"/> <input type="text" name="Last" size="4" value="24"/> hours
<input type="hidden" name="SelectCollection" value="0"/>
<input type="checkbox" name="AcRa" checked="checked"/> automatic <input type="checkbox" name="AcRc" checked="checked"/> collect now
<input type="checkbox" name="AcRm" checked="checked"/> manual <input type="checkbox" name="AcRv" checked="checked"/> violation
<input type="checkbox" name="AcRt" checked="checked"/> task</p>
<p>Severity <input type="text" name="SE" size="2" value="{Head/NewReportDefaultSeverity}"/>
Trouble ticket <input type="text" name="TroubleTicket"/></p>
<p>Description<br/><textarea name="Dsc" rows="4" cols="60"></textarea></p>
<button type="submit" name="Action" value="Send">Send</button> <button type="submit" name="Action" value="Export">Export</button>
</form>
</xsl:for-each>
<p><a href="ReportRef_getNewProblemReportCollection">Choose data collections</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
