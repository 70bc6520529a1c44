package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.format.string.IFormatInfo;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Stores the format information for a SBW cell. This information is obtained from the SBW cell
 */
public class SBWODPFormatInfo implements IFormatInfo
{
    /**
     * Fields are assigned only in the constructor, so the cached hash code stays valid for the
     * life of the object.
     */
    private String currencyCode;
    private String unitOfMeasure;
    private int scale;
    private int formatType;

    String sapFormatString;

    /**
     * -1 means the hash code has not been computed yet; a computed -1 is stored as 0 so the cache
     * is never mistaken for empty.
     */
    private int cachedHashCode = -1;

    /**
     * Separates the five fields in toString, e.g. USD|null|3|1|#,##0 when the unit of measure is
     * null.
     */
    private static final String STRING_DIVIDER = "|";

    /**
     * constructs a SAP format info object
     * 
     * @param theCurrencyCode currency code
     * @param theUnitOfMeasure unit of measure
     * @param theScale scale
     * @param theFormatType format type
     * @param theSAPFormatString SAP format string
     */
    public SBWODPFormatInfo(String theCurrencyCode,
                              String theUnitOfMeasure,
                              int theScale,
                              int theFormatType,
                              String theSAPFormatString)
    {
        this.currencyCode = theCurrencyCode;
        this.unitOfMeasure = theUnitOfMeasure;
        this.scale = theScale;
        this.formatType = theFormatType;
        this.sapFormatString = theSAPFormatString;   
    }

    /**
     * Two instances are equal only when all five fields match, compared in the same order they are
     * hashed; null fields compare equal to null.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean returnVal = true;
        if (this == o) return true;

        if (!(o instanceof SBWODPFormatInfo)) return false;

        SBWODPFormatInfo p = (SBWODPFormatInfo) o;
        EqualsBuilder eb = new EqualsBuilder();

        eb.append(currencyCode, p.currencyCode);
        // Each field returns early on the first mismatch, so later fields are not compared.
        if (!eb.isEquals()) return false;
        eb.append(unitOfMeasure, p.unitOfMeasure);
        if (!eb.isEquals()) return false;
        eb.append(scale, p.scale);
        if (!eb.isEquals()) return false;
        eb.append(formatType, p.formatType);
        if (!eb.isEquals()) return false;
        eb.append(sapFormatString, p.sapFormatString);
        if (!eb.isEquals()) return false;

        return (returnVal);
    } // end of equals

    @Override
    public int hashCode()
    {

        // Any value other than -1 is a previously computed hash, returned without rebuilding.
        if (-1 != cachedHashCode) return cachedHashCode;

        HashCodeBuilder hcb = new HashCodeBuilder();

        // Uses the same five fields as equals so equal objects always hash alike.
        cachedHashCode =
                hcb.append(currencyCode)
                    .append(unitOfMeasure)
                    .append(scale)
                    .append(formatType)
                    .append(sapFormatString)
                    .toHashCode();
        
        // -1 marks "not yet computed", so map a computed -1 to 0 to keep the cache effective
        // in subsequent .hashCode() calls
        if (-1 == cachedHashCode) cachedHashCode = 0;
        
        return cachedHashCode;
    }

    @Override
    public String toString()
    {
        // Null string fields appear as the text "null" in the result.
        StringBuilder b = new StringBuilder();
        b.append(currencyCode);
        b.append(STRING_DIVIDER);
        b.append(unitOfMeasure);
        b.append(STRING_DIVIDER);
        b.append(scale);
        b.append(STRING_DIVIDER);
        b.append(formatType);
        b.append(STRING_DIVIDER);
        b.append(sapFormatString);
        return b.toString();
    }

    /**
     * Gets the Currency Code of this format
     * 
     * @return Currency code
     */
    public String getCurrencyCode()
    {
        return currencyCode;
    }

    /**
     * Gets the unit of measure for this format
     * 
     * @return Unit of measure
     */
    public String getUnitOfMeasure()
    {
        return unitOfMeasure;
    }

    /**
     * Gets the scale of numeric values for this format
     * 
     * @return scale
     */
    public int getScale()
    {
        return scale;
    }

    /**
     * Gets the Display format of this format
     * 
     * @return Display Format
     */
    public int getFormatType()
    {
        return formatType;
    }

    /**
     * Gets the SAP format string for this format
     * 
     * @return SAP Format String
     */
    public String getSAPFormatString()
    {
        return sapFormatString;
    }     
}
