package com.norbevia.xqe.format.string;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The format info class used to store overall formatting
 * information for V5.
 */
public class V5FormatInfo implements IFormatInfo {

    /**
     * -1 means "not computed"; see hashCode for how a real -1 is handled.
     */
    private int cachedHashCode = -1;
    private String xmlFormatString;
    
    /**
     * Constructor
     * @param  fmtString  The XML string containing the format info.
     */
    public V5FormatInfo(String fmtString) {
        xmlFormatString = fmtString;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof V5FormatInfo)) return false;
        
        V5FormatInfo other = (V5FormatInfo)o;
        EqualsBuilder eb = new EqualsBuilder();
        eb.append(this.xmlFormatString, other.xmlFormatString);
        if (!eb.isEquals()) return false;
        
        // At this point this is always true because of the check just above.
        return eb.isEquals();
    }

    @Override
    public int hashCode() {
        // V5 format infos are immutable, so  cache the hash code on first use
        if (-1 != cachedHashCode) return cachedHashCode;
        
        HashCodeBuilder hcb = new HashCodeBuilder();        
        cachedHashCode = hcb.append(xmlFormatString)
                            .toHashCode();
        // A genuine hash of -1 is mapped to 0 so the cache sentinel stays unambiguous.
        if (-1 == cachedHashCode) cachedHashCode = 0;

        return cachedHashCode;
    }
    
    @Override
    public String toString() {
        return xmlFormatString;
    }
    
    /**
     * Returns the V5 XML format string.
     */
    public String getXMLFormatString() {
        return xmlFormatString;
    }
}
