<?xml version="1.0" encoding="UTF-8"?>
<!-- the view of EasyDeviceRemoteAccessWizard.xsl; views are read without a system id, so the href is taken from the site folder -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:import href="UI/Xsl/EasyDeviceRemoteAccessWizard.xsl"/>
</xsl:stylesheet>
