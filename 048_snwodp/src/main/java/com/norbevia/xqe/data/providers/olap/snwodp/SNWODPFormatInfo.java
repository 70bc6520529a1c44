/*
 * Value object holding number formatting details (currency code, unit of measure, scale, format
 * type and a format string), compared and hashed over all five fields. equals stops at the first
 * field that differs, hashCode is computed once and cached, and toString joins the fields with
 * '|'.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.format.string.IFormatInfo;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SNWODPFormatInfo implements IFormatInfo {

	private String currencyCode;
	private String unitOfMeasure;
	private int scale;
	private int formatType;
	String sapFormatString;	
	/**
	 * -1 marks the hash as not yet computed; hashCode never stores -1 as a real result.
	 */
	private int cachedHashCode = -1;	
	private static final String STRING_DIVIDER = "|";
		
	public SNWODPFormatInfo ( 
			String theCurrencyCode,
			String theUnitOfMeasure, 
			int theScale, 
			int theFormatType,
			String theSAPFormatString ) {
		
		this.currencyCode = theCurrencyCode;
		this.unitOfMeasure = theUnitOfMeasure;
		this.scale = theScale;
		this.formatType = theFormatType;
		this.sapFormatString = theSAPFormatString;
			
	}
		
	public boolean equals(Object o) { 
		if (this == o) { return true; }  		
		// The instanceof test also rejects null.
		if (!(o instanceof SNWODPFormatInfo)) { return false; } 
		SNWODPFormatInfo other = (SNWODPFormatInfo) o; 
		EqualsBuilder eb = new EqualsBuilder();
		eb.append(this.currencyCode, other.currencyCode);
		if (!eb.isEquals()) { return false; }
		eb.append(this.unitOfMeasure, other.unitOfMeasure);
		if (!eb.isEquals()) { return false; } 
		eb.append(this.scale, other.scale); 
		if (!eb.isEquals()) { return false; } 
		eb.append(this.formatType, other.formatType);
		if (!eb.isEquals()) { return false; } 
		eb.append(this.sapFormatString, other.sapFormatString);
		return eb.isEquals(); 
	}

	public int hashCode() { 
		if (-1 != cachedHashCode) { 
			return cachedHashCode;
		}
		HashCodeBuilder hcb = new HashCodeBuilder(); 
		this.cachedHashCode = hcb
			.append(this.currencyCode)
			.append(this.unitOfMeasure)
			.append(this.scale)
			.append(this.formatType)
			.append(this.sapFormatString).toHashCode(); 
		// A computed hash of -1 would look uncached and be rebuilt on every call, so it is
		// remapped to 0; the remap is deterministic, so equal objects still get equal hashes.
		if (-1 == cachedHashCode) {
			cachedHashCode = 0;
		}
		return cachedHashCode; 
	}

	   public String toString() {
	        StringBuilder sb = new StringBuilder();
	        // Null fields print as "null", so a value with no unit or format string gives
	        // "ABC|null|2|1|null".
	        sb.append( this.currencyCode);
	        sb.append( STRING_DIVIDER ); 
	        sb.append( this.unitOfMeasure );
	        sb.append( STRING_DIVIDER ); 
	        sb.append( this.scale );
	        sb.append( STRING_DIVIDER ); 
	        sb.append( this.formatType );	        
	        sb.append( STRING_DIVIDER ); 
	        sb.append( this.sapFormatString );
	        return sb.toString();
	    }

		public String getCurrencyCode()
		{
			return currencyCode;
		}

		public String getUnitOfMeasure()
		{
			return unitOfMeasure;
		}

		public int getScale()
		{
			return scale;
		}

		public int getFormatType()
		{
			return formatType;
		}

		public String getSAPFormatString()
		{
			return sapFormatString;
		}
}
