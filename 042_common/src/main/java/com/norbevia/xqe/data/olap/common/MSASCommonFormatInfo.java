/*
 * Holds the inputs for formatting one MSAS value: a type group, whether to include currency, a
 * fallback currency symbol, a user format string and a language code. MSASCommonFormatParser reads
 * these through the getters and passes them on to MSASCommonFormatter. Equality, hashing and
 * toString all cover the same five fields. No setter is declared, so the cached hash stays
 * consistent with the fields.
 */
package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.format.string.IFormatInfo;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class MSASCommonFormatInfo implements IFormatInfo
{
	//
	// state
	//
	private MSASTypeGroupEnum   typeGroupEnum;
	private boolean             includeCurrency;
	private String              unknownCurrency;
	private String              formatString;
	private int                 language;
	/**
	 * The value -1 marks a hash that has not been computed yet; hashCode never stores -1 as a real
	 * result.
	 */
	private int                 cachedHashCode = -1;

	//
	// constants
	//
	private static final String STRING_DIVIDER = "|";
	
	public MSASCommonFormatInfo(
			MSASTypeGroupEnum        type,
			boolean                  inclCurrency,
			String                   unknownCurrencySymbol,    // '$' character
			String                   fmtString,                // user format string e.g. '$ #.##'
			int                      lang)                     // locale ID
	{
		typeGroupEnum   = type;
		includeCurrency = inclCurrency;
		unknownCurrency = unknownCurrencySymbol;
		formatString    = fmtString;
		language        = lang;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		
		if (!(o instanceof MSASCommonFormatInfo))
		{
			return false;
		}
		MSASCommonFormatInfo other = (MSASCommonFormatInfo)o;

		EqualsBuilder eb = new EqualsBuilder();
		// Fields are compared one at a time, and the method returns false at the first difference,
		// so later fields are skipped.
		eb.append(this.typeGroupEnum,   other.typeGroupEnum);
		if (!eb.isEquals())
		{
			return false;
		}

		eb.append(this.includeCurrency, other.includeCurrency);
		if (!eb.isEquals())
		{
			return false;
		}
		
		eb.append(this.unknownCurrency, other.unknownCurrency);
		if (!eb.isEquals())
		{
			return false;
		}
		
		eb.append(this.formatString,    other.formatString);
		if (!eb.isEquals())
		{
			return false;
		}
		
		eb.append(this.language, other.language);
		return eb.isEquals();
	}

    @Override
    public int hashCode()
    {
        // A stored value other than -1 is returned without being recomputed.
        if (-1 != cachedHashCode)
        {
            return cachedHashCode;
        }
    	HashCodeBuilder hcb = new HashCodeBuilder();
    	cachedHashCode = hcb.append(this.typeGroupEnum)
                            .append(this.includeCurrency)
                            .append(this.unknownCurrency)
                            .append(this.formatString)
                            .append(this.language)
                            .toHashCode();
        // A computed hash that happens to equal the sentinel becomes 0, so it is not recomputed on
        // every call.
        if (-1 == cachedHashCode)
        {
            cachedHashCode = 0;
        }
    	return cachedHashCode;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Joins the fields with "|", giving output such as TYPE_GROUP_CURRENCY|true|$|$ #.##|9; a
        // null field appears as "null".
        sb.append(this.typeGroupEnum);
        sb.append(STRING_DIVIDER);
        sb.append(this.includeCurrency);
        sb.append(STRING_DIVIDER);
        sb.append(this.unknownCurrency);
        sb.append(STRING_DIVIDER);
        sb.append(this.formatString);
        sb.append(STRING_DIVIDER);
        sb.append(this.language);
        return sb.toString();
    }	


    public String getUnknownCurrency()
	{
		return unknownCurrency;
	}


	public boolean getIncludeCurrency()
	{
		return includeCurrency;
	}


	public String getFormatString()
	{
		return formatString;
	}


	public MSASTypeGroupEnum getTypeGroupEnum()
	{
		return typeGroupEnum;
	}


	public int getLanguage()
	{
		return language;
	}


	
}
