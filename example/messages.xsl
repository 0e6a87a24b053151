<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <xsl:message>Counting books&#10;&#10;found <xsl:value-of select="count(//book)"/></xsl:message>
    <count><xsl:value-of select="count(//book)"/></count>
  </xsl:template>
</xsl:stylesheet>
