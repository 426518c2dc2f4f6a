<?xml version="1.0" encoding="UTF-8"?>
<!-- OPCFileUploadReply: where an uploaded OPC property configuration file was stored; the device form sends it back as OPCPropertyConfigurationFile -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/Reflection">
<html><head><title>OPC property configuration file</title></head><body>
<p>Uploaded as <span id="FileName"><xsl:value-of select="FileName"/></span></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
