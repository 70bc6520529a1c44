/*
 * Wraps a TM1 format string as format info, used as the key when TM1CellIterator registers a cell
 * format with FormatService. Two instances are equal when their strings are equal, null strings
 * included, and the hash follows the same string and is computed once. Nothing shown ever changes
 * formatString after construction.
 */
package com.norbevia.xqe.data.providers.olap.tm1.data;

import com.norbevia.xqe.format.string.IFormatInfo;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class TM1FormatInfo implements IFormatInfo
{
    private String formatString;
    
    /**
     * -1 means the hash is not yet computed; a real hash of -1 is stored as 0 so it is not
     * recomputed on every call.
     */
    private int cachedHashCode = -1;

    public TM1FormatInfo( String fmtString )
    {
        formatString = fmtString;
    }
    
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (! (o instanceof TM1FormatInfo) )
            return false;

        TM1FormatInfo other = (TM1FormatInfo)o;

        EqualsBuilder eb = new EqualsBuilder();
        eb.append( formatString, other.formatString );
        if ( ! eb.isEquals())
            return false;

        return eb.isEquals();
    }

    @Override
    public int hashCode()
    {
        if ( -1 != cachedHashCode )
            return cachedHashCode;
        HashCodeBuilder hcb = new HashCodeBuilder();
        cachedHashCode = hcb.append( formatString ).toHashCode();
        if ( -1 == cachedHashCode )
            cachedHashCode = 0;
        return cachedHashCode;
    }

    public String toString()
    {
        return formatString;
    }
    
    public String getFormatString()
    {
        return formatString;
    }
}
