<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Remote servers</title></head><body>
<p><a href="ManagementRef_getServiceCenters">Service centers</a></p>
<xsl:if test="Reflection/IsFileTransferLicensed='true'"><p><a href="ManagementRef_getRemoteVSEs">Remote sites</a></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
