package com.norbevia.xqe.ast.olap.util;

import org.apache.commons.lang.StringUtils;

/**
 * OLAPMDXUtils provides genericized methods to help with the OLAP protocol
 */
public final class OLAPMDXUtils
{
    private OLAPMDXUtils()
    {
    }
    /**
     * Escapes single quotes for MDX. In MDX, a single quote is escaped by adjacent single quotes.
     *
     * @param buffer the text to escape
     * @return the input string with escaped single quotes
     */
    public static String escapeQuotes(StringBuilder buffer)
    {
        String tmpStr = buffer.toString();
        // Example: O'Brien becomes O''Brien. The builder passed in is left unchanged.
        tmpStr = StringUtils.replace(tmpStr, "'", "''");
        return tmpStr;
    }
}
