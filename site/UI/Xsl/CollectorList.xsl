<?xml version="1.0" encoding="UTF-8"?>
<!-- CollectorList: the requests the collector holds and its thread pool -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Collector</title></head><body>
<h1>Collector</h1>
<p><a href="CollectorRef_collectorListAsExcel">Excel</a></p>
<table border="1"><tr><th>Device</th><th>Address</th><th>Profile</th><th>Reason</th><th>Execution</th><th>Next time</th><th>Running</th><th>Status</th></tr>
<xsl:for-each select="//Src"><tr><td><xsl:value-of select="Serial"/></td><td><xsl:value-of select="IP"/></td><td><xsl:value-of select="CPname"/></td>
<td><xsl:value-of select="Reason"/></td><td><xsl:value-of select="ExecType"/></td><td><xsl:value-of select="ExecTime"/></td><td><xsl:value-of select="IsRun"/></td><td><xsl:value-of select="Status"/></td></tr></xsl:for-each>
</table>
<p>Threads: <xsl:value-of select="//ThreadPool"/></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
