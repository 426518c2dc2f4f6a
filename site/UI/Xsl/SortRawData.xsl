<?xml version="1.0" encoding="UTF-8"?>
<!-- Sorting template of ReflectionTransformer.sortRawXml: it sets the match of the TemplateList template, the select
     of its for-each (the list items) and the sort keys; everything else is copied. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="TemplateList"><xsl:copy><xsl:copy-of select="@*"/><xsl:for-each select="*"><xsl:sort select="."/><xsl:copy-of select="."/></xsl:for-each></xsl:copy></xsl:template>
<xsl:template match="@*|node()"><xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy></xsl:template>
</xsl:stylesheet>
