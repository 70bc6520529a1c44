/*
 * Pairs each variable entry type with a Metadata Service spelling and an FM spelling. A constant
 * can be found from an FM string with get or from an ordinal with valueOf, and both lookups throw
 * IllegalArgumentException when nothing matches.
 */
package com.norbevia.xqe.metadata;

public enum VariableEntryTypeEnum {
    OPTIONAL("OPTIONAL", "optional"), 
    MANDATORY("MANDATORY", "mandatory");
    
    private final String mddsEntryType;
    private String fmEntryType;
    
    VariableEntryTypeEnum(String theMDDSEntryType, String theFMEntryType) {
        mddsEntryType = theMDDSEntryType;
        fmEntryType = theFMEntryType;
    }
    
    public String toFMEntryType() {
        return fmEntryType;
    }
    
    /**
     * @return The Metadata Service equivalent of the entry type.
     */
    public String toMDDSEntryType() {
        return mddsEntryType;
    }

    /**
     * Returns the VariableEntryTypeEnum for the specified type
     * @param theFMEntryType the type
     * @return the VariableEntryTypeEnum for the type
     */
    public static VariableEntryTypeEnum get(String theFMEntryType) {
        VariableEntryTypeEnum type = null;
        for (VariableEntryTypeEnum e : VariableEntryTypeEnum.values()) {
            // The match is exact and case-sensitive, so "Optional" or "OPTIONAL" finds nothing. A
            // null argument also finds nothing, because equals is called on the stored string.
            if (e.toFMEntryType().equals(theFMEntryType)) {
                type = e;
            }
        }
        if (type == null) {
            StringBuilder buffer = new StringBuilder("Unexpected variable entry type: ");
            buffer.append(theFMEntryType);
            throw new IllegalArgumentException(buffer.toString());
        }
        return type;
    }
    
    /**
     * Ordinals follow declaration order, so OPTIONAL is 0 and MANDATORY is 1. Reordering the
     * constants changes what stored codes mean.
     */
    public static VariableEntryTypeEnum valueOf(int ordinal) {
        for (VariableEntryTypeEnum e : VariableEntryTypeEnum.values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        StringBuilder buffer = new StringBuilder("Invalid entry type code (");
        buffer.append(ordinal).append(")");
        throw new IllegalArgumentException(buffer.toString());
    }
}
