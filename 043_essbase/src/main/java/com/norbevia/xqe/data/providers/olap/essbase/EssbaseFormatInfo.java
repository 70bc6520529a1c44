package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.format.string.IFormatInfo;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The EssbaseFormatInfo class is a shim around the "format string"
 * concept that is pulled back from the Essbase cube.  It acts as a cookie that
 * will be associated with an FSCell
 *  
 */

public class EssbaseFormatInfo implements IFormatInfo {
    
        private String formatString;

        /**
         * -1 marks "not yet computed", so a real hash of -1 is stored as 0. Otherwise it would be
         * recomputed on every call.
         */
        private int cachedHashCode = -1;
        
        /**
         * Constructor
         * 
         * Takes in an Essbase level format string
         * 
         */
        public EssbaseFormatInfo(String fmtString)  {
            this.formatString = fmtString;
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends on the format string alone, which matches hashCode, so equal
            // instances can share a registered format.
            if (this == o) return true;
            if (!(o instanceof EssbaseFormatInfo)) return false;
                
            EssbaseFormatInfo other = (EssbaseFormatInfo)o;
            EqualsBuilder eb = new EqualsBuilder();
            eb.append(this.formatString, other.formatString);
            if (!eb.isEquals()) return false;
            
            return eb.isEquals();
        }

        @Override
        public int hashCode() {
            if (-1 != cachedHashCode) {
                return cachedHashCode;
            }
            HashCodeBuilder hcb = new HashCodeBuilder();
            // The cached value is never reset, which relies on formatString not changing after
            // construction.
            cachedHashCode = hcb.append(formatString).toHashCode();
            if (-1==cachedHashCode) {
                cachedHashCode = 0;
            }
            return cachedHashCode;
        }        
        
        /**
         * Outputs as string
         * 
         */
        @Override
        public String toString() {
            return formatString;
        }
        
        /**
         * Gets the Essbase level format string
         * 
         * @return String
         */
        public String getFormatString() {
            return formatString;
        }
    }
