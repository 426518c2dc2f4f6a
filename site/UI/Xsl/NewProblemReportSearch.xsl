<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Data collections for a report</title></head><body>
<form method="post" action="ReportRef_NewProblemReportCollections">
<p>Devices (Dev1_serial_Dev2_serial_...) <input type="text" name="DeviceListForSearch" size="40"/></p>
<p>Last <input type="text" name="Last" size="4" value="24"/> hours <input type="hidden" name="SelectCollection" value="0"/>
Severity from <input type="text" name="SE" size="2" value="0"/>
Result size <input type="text" name="ResultSize" size="5" value="{Reflection/NewReportSearch/DefaultSize}"/></p>
<p><input type="checkbox" name="AcRa" checked="checked"/> automatic <input type="checkbox" name="AcRc" checked="checked"/> collect now
<input type="checkbox" name="AcRm" checked="checked"/> manual <input type="checkbox" name="AcRv" checked="checked"/> violation
<input type="checkbox" name="AcRt" checked="checked"/> task</p>
<input type="submit" value="Search"/>
</form>
</body></html>
</xsl:template>
</xsl:stylesheet>
