<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<xsl:variable name="tl" select="Reflection/TL"/>
<html><head><title>Activities</title></head><body>
<form method="get" action="TaskRef_tasksList">
Type <input name="Type" value="{$tl/@Type}"/> State <input name="State" value="{$tl/@State}"/>
Device <select name="Device"><option><xsl:value-of select="$tl/@Device"/></option><option>Any Device</option>
<xsl:for-each select="$tl/DeviceList//Device"><option value="{@SN}"><xsl:value-of select="@N"/></option></xsl:for-each></select>
Last <input name="LastValue" value="{$tl/@LastValue}"/> x <input name="LastType" value="{$tl/@LastType}"/> min
<input type="submit" value="Filter"/></form>
<table border="1">
<tr><th>Activity</th><th>Type</th><th>From</th><th>Device</th><th>State</th><th>Result</th><th>Arrived</th><th></th></tr>
<xsl:for-each select="$tl/SSPTaskList/SSPTask">
<xsl:variable name="id" select="concat(@VSID,'_',@ID,'_',SubTaskList/SubTask/@ID)"/>
<tr><td><a href="TaskRef_viewTask?TasksList={$id}"><xsl:value-of select="@N"/></a></td>
<td><xsl:value-of select="@Type"/></td><td><xsl:value-of select="@VSID"/></td>
<td><xsl:value-of select="SubTaskList/SubTask/Device/DN"/></td>
<td class="State"><xsl:value-of select="SubTaskList/SubTask/State"/></td>
<td><xsl:value-of select="SubTaskList/SubTask/RM"/></td>
<td><xsl:value-of select="ArrivalDate/D/@V"/></td>
<td><xsl:if test="SubTaskList/SubTask/State='4' and /Reflection/Permission/APPROVE_ACTIVITY='1'">
<form method="post" action="TaskRef_approveTask"><input type="hidden" name="TasksList" value="{$id}"/><input type="submit" value="Approve"/></form></xsl:if>
<xsl:if test="SubTaskList/SubTask/State='4' and /Reflection/Permission/REJECT_ACTIVITY='1'">
<form method="post" action="TaskRef_rejectTask"><input type="hidden" name="TasksList" value="{$id}"/><input type="submit" value="Reject"/></form></xsl:if>
<xsl:if test="(SubTaskList/SubTask/State='5' or SubTaskList/SubTask/State='6') and /Reflection/Permission/ABORT_ACTIVITY='1'">
<form method="post" action="TaskRef_abortTasks"><input type="hidden" name="TasksList" value="{$id}"/><input type="submit" value="Abort"/></form></xsl:if>
<xsl:if test="@Type='8' or @Type='9'"><a href="TaskRef_viewCollectedData?TasksList={$id}">Collected data</a></xsl:if></td></tr>
</xsl:for-each>
</table>
<p>States: 4 waiting for approval, 5 scheduled, 6 executing, 7 finished.</p>
</body></html>
</xsl:template>
</xsl:stylesheet>
