/*
 * Maps each variable selection kind between an FM spelling in lower camel case and a Metadata
 * Service spelling in upper case. get finds the FM spelling by scanning all four constants, and
 * valueOf finds a declaration-order ordinal. Unlike the prompt-type lookup, both throw
 * IllegalArgumentException instead of falling back to a default.
 */
package com.norbevia.xqe.metadata;

public enum VariableSelectionTypeEnum {
    VALUE("VALUE","value"), 
    MULTIVALUED("MULTIVALUED","multiValued"), 
    COMPLEX("COMPLEX","complex"),
    INTERVAL("INTERVAL","interval");
    
    private String fmSelectionType;
    private final String mddsSelectionType;
    
    VariableSelectionTypeEnum(String theMDDSSelectionType, String theFMSelectionType) {
        mddsSelectionType = theMDDSSelectionType;
        fmSelectionType = theFMSelectionType;
    }
    
    public String toFMType() {
        return fmSelectionType;
    }
    /**
     * @return The Metadata Service equivalent of the selection type.
     */
    public String toMDDSType() {
        return mddsSelectionType;
    }
    
    /**
     * Returns the VariableSelectionTypeEnum for the specified type
     * @param theFMSelectionType the type
     * @return the VariableSelectionTypeEnum for the type
     */
    public static VariableSelectionTypeEnum get(String theFMSelectionType) {
        VariableSelectionTypeEnum selectionType = null;
        for (VariableSelectionTypeEnum e : VariableSelectionTypeEnum.values()) {
            // The match is exact and case-sensitive on the FM spelling, so "multiValued" gives
            // MULTIVALUED, while the MDDS spelling "MULTIVALUED" is rejected. A null argument
            // never matches.
            if (e.toFMType().equals(theFMSelectionType)) {
                selectionType = e;
            }
        }
        if (selectionType == null) {
            StringBuilder buffer = new StringBuilder("Unexpected variable selection type: ");
            buffer.append(theFMSelectionType);
            throw new IllegalArgumentException(buffer.toString());
        }
        return selectionType;
    }
    
    /**
     * Codes run from 0 to 3 in declaration order, so INTERVAL is 3 and a code of 4 throws.
     */
    public static VariableSelectionTypeEnum valueOf(int ordinal) {
        for (VariableSelectionTypeEnum e : VariableSelectionTypeEnum.values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        StringBuilder buffer = new StringBuilder("Invalid selection type code (");
        buffer.append(ordinal).append(")");
        throw new IllegalArgumentException(buffer.toString());
    }
}
