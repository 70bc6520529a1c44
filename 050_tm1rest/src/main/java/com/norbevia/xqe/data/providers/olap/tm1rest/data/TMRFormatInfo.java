/*
 * Wraps a TM1 format string as format info for the format service, with equality and hashing based
 * only on that string, so infos holding equal strings compare equal and hash alike.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data;

import com.norbevia.xqe.format.string.IFormatInfo;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class TMRFormatInfo implements IFormatInfo {

    public TMRFormatInfo(String fmtString){
        formatString = fmtString;
    }
    
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if( !(o instanceof TMRFormatInfo)) {
			return false;
		}
		TMRFormatInfo other = (TMRFormatInfo)o;
		EqualsBuilder eb = new EqualsBuilder();
		eb.append(formatString, other.formatString);
		if( !eb.isEquals()) {
			return false;
		}
		return eb.isEquals();
	}

	/**
	 * Hashcode for this instance of TMRFormatInfo
	 */
	public int hashCode() {
		// -1 marks a hash not yet computed, so a computed -1 is stored as 0; the string is set
		// only in the constructor, so the cached value stays valid.
		if( -1 != this.cachedHashCode) {
			return cachedHashCode;
		}
		HashCodeBuilder hcb = new HashCodeBuilder();
		this.cachedHashCode = hcb.append(formatString)
                                 .toHashCode();

		if(this.cachedHashCode == -1) {
			this.cachedHashCode = 0;
		}
		return this.cachedHashCode;
	}

	public String toString() {
		return formatString;
	}

	public String getFormatString(){
	    return formatString;
	}
	
	
	private String formatString;
	private int cachedHashCode = -1;

}
