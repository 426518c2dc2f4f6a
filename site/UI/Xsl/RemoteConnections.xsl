<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Remote connections</title></head><body>
<table border="1">
<tr><th>Activity</th><th>Device</th><th>Port</th><th>Started</th><th>Ends</th><th></th></tr>
<xsl:for-each select="Reflection/TL/SSPTaskList/SSPTask">
<xsl:variable name="id" select="concat(@VSID,'_',@ID,'_',SubTaskList/SubTask/@ID)"/>
<tr><td><a href="TaskRef_viewTask?TasksList={$id}"><xsl:value-of select="@N"/></a></td>
<td><xsl:value-of select="SubTaskList/SubTask/Device/DN"/> (<xsl:value-of select="SubTaskList/SubTask/Device/IP"/>)</td>
<td><xsl:value-of select="RAPort"/></td><td><xsl:value-of select="StartConnection/D/@V"/></td><td><xsl:value-of select="ConnectionDueTime/D/@V"/></td>
<td><xsl:if test="string(RemoteAccessSessionLogFileName)"><a href="TaskRef_ViewSession?SESSION_ID={$id}&amp;FILE_NAME={RemoteAccessSessionLogFileName}&amp;TASK_UNIQUE_ID={$id}">View session</a></xsl:if>
<a href="TaskRef_superviseConnection?DaemonPort={RAPort}&amp;DeviceIP={SubTaskList/SubTask/Device/IP}">Supervise</a>
<form method="post" action="TaskRef_abortTasks"><input type="hidden" name="TasksList" value="{$id}"/><input type="hidden" name="RemoteConnectionTerminate" value="true"/><input type="submit" value="Terminate"/></form></td></tr>
</xsl:for-each>
</table>
<p><a href="TaskRef_getRemoteAccess">Reverse remote access</a></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
