package com.norbevia.xqe.format.string;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The format info class used to store overall formatting
 * information for QFW Result
 */
public class QFWResultFormatInfo implements IFormatInfo {

    /**
     * -1 marks "not yet computed", so a real hash of -1 is stored as 0 to keep it from being
     * recomputed on every call.
     */
    private int cachedHashCode = -1;
    private String currencyCode;
    private String formatString;
    private String unitOfMeasure;   
    private static final String STRING_DIVIDER = "|";
    
    /**
     * Constructor
     * @param  theCurrencyCode            The currency code of the data cell
     * @param  theFormatString            The primary format string
     * @param  theUnitOfMeasure           The unit of measure for the data cell
     */
    public QFWResultFormatInfo(String theCurrencyCode, String theFormatString, String theUnitOfMeasure) {
        currencyCode  = theCurrencyCode;
        formatString  = theFormatString;
        unitOfMeasure = theUnitOfMeasure;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof QFWResultFormatInfo)) return false;
        
        QFWResultFormatInfo other = (QFWResultFormatInfo)o;
        // The fields are compared one at a time, stopping at the first mismatch; null fields
        // compare equal to null.
        EqualsBuilder eb = new EqualsBuilder();
        
        eb.append(this.currencyCode, other.currencyCode);
        if (!eb.isEquals()) return false;
        
        eb.append(this.formatString, other.formatString);
        if (!eb.isEquals()) return false;
        
        eb.append(this.unitOfMeasure, other.unitOfMeasure);
        return eb.isEquals();
    }

    @Override
    public int hashCode() {
        // QFW format infos are immutable, so  cache the hash code on first use
        if (-1 != cachedHashCode) return cachedHashCode;
        
        HashCodeBuilder hcb = new HashCodeBuilder();        
        cachedHashCode = hcb.append(currencyCode)
                            .append(formatString)
                            .append(unitOfMeasure)
                            .toHashCode();
        if (-1 == cachedHashCode) cachedHashCode = 0;

        return cachedHashCode;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Null fields print as "null", for example "null|fmt|null".
        sb.append(currencyCode);
        sb.append(STRING_DIVIDER);
        sb.append(formatString);
        sb.append(STRING_DIVIDER);
        sb.append(unitOfMeasure);
        return sb.toString();
    }
    
    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getFormatString() {
        return formatString;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }
}
