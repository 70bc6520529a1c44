package com.norbevia.xqe.metadata;

import java.util.EnumSet;
import java.util.HashMap;

public enum VariableTypeEnum
{
    HIERARCHY("HIERARCHY", "hierarchy"),
    MEMBER("MEMBER", "member", "hierarchicalNode"),
    LEAF_MEMBER("LEAF_MEMBER", "leafMember", "characteristic"),
    NUMERIC("NUMERIC", "numeric");

    private final String mddsStringType;
    private String[] fmTypes;
    
    /**
     * Built once at class load; maps every FM type string of every constant to its constant, so
     * get() is a single lookup.
     */
    private static final HashMap<String, VariableTypeEnum> FM_TO_ENUM_MAP = new HashMap<String, VariableTypeEnum>();
    static 
    {
        for (VariableTypeEnum s : EnumSet.allOf(VariableTypeEnum.class))
        {
            // A string listed under two constants would keep only the later one, since put()
            // overwrites; FM type strings must stay unique across constants.
            for (String type: s.getFMTypes())
                FM_TO_ENUM_MAP.put(type, s);
        }
    }

    private VariableTypeEnum(String theMDDSString, String... theFMTypes)
    {
        mddsStringType = theMDDSString;
        fmTypes = theFMTypes;
    }

    public String toMDDSType()
    {
        return mddsStringType;
    }
    
    /**
     * Returns the internal array itself, so a caller that writes into it changes this constant and
     * not the map built at load.
     */
    public String[] getFMTypes()
    {
        return fmTypes;
    }

    /**
     * Converts string input to VariableTypeEnum.
     * 
     * @param fmType one of the FM type strings registered for an enumerated item.
     * @return The equivalent VariableTypeEnum 
     * @throws IllegalArgumentException if the type string is not known
     */
    public static VariableTypeEnum get(String fmType)
    {
        // Lookup is exact and case-sensitive: "hierarchicalNode" maps to MEMBER, "HIERARCHY" is
        // not found. A null key finds nothing and ends in the exception below.
        VariableTypeEnum type = FM_TO_ENUM_MAP.get(fmType);
        if (type == null)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Unexpected variable type: ");
            buffer.append(fmType);
            throw new IllegalArgumentException(buffer.toString());
        }
        return type;
    }

    /**
     * Returns VariableTypeEnum given an integer code equivalent of the enumerated item.
     * Note that values are pulled from enumeration order directly since they have no explicit value set.
     * 
     * IMPORTANT!!! Do not rearrange the enumerated type order, as the integer codes
     * depend on it.
     * 
     * @param ordinal int representing the type code
     * @return VariableTypeEnum equivalent of integer input
     * @throws IllegalArgumentException if no item has the given code
     */
    public static VariableTypeEnum valueOf(int ordinal)
    {
        // Linear scan over four constants; any code outside 0 to 3, including negatives, falls
        // through to the exception.
        for (VariableTypeEnum e : values())
        {
            if (e.ordinal() == ordinal)
                return e;
        }
        
        StringBuilder buffer = new StringBuilder();
        buffer.append("Invalid variable type code (");
        buffer.append(ordinal);
        buffer.append(")");
        throw new IllegalArgumentException(buffer.toString());
    }

    
}
