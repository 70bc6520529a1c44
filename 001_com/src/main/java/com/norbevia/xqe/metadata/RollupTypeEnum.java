package com.norbevia.xqe.metadata;

/**
 * An enumeration for the supported types of rollup.
 *
 */
public enum RollupTypeEnum {

    ROLLUP("Rollup", "rollup"),
    COMPUTED("Computed", "computed");

    /**
     * The String that denotes the rollup type in a MDDS
     */
    private final String mddsStringType;

    /**
     * The String that denotes the rollup type in a model
     */
    private final String modelStringType;

    private RollupTypeEnum( String theMDDSString, String theModelString )
    {
        mddsStringType = theMDDSString;
        modelStringType = theModelString;
    }


    public String toMDDSType()
    {
        return mddsStringType;
    }

    public String toFMType()
    {
        return modelStringType;
    }


    /**
     * Return RollupTypeEnum corresponding to a Model
     * string representation.
     *
     * @param name non-null Model representation
     * @return RollupTypeEnum corresponding enumeration
     */
    public static RollupTypeEnum valueOfModelString( String name )
    {
        // Matching is case-sensitive; a null name would end in a NullPointerException only if
        // equals were called on it, which it is not, so null also falls back.
        for ( RollupTypeEnum e : values() )
        {
            if ( e.modelStringType.equals(name) )
                return e;
        }
        // Any unrecognised model string defaults to ROLLUP instead of failing.
        return ROLLUP;
    }

    /**
     * Get the RollupTypeEnum for a given MDDS string description.
     *
     * @param mddsType non-null String describing type
     * @return RollupTypeEnum corresponding enumeration instance.
     */
    public static RollupTypeEnum fromMDDSTypeString( String mddsType )
    {

        for ( RollupTypeEnum e : values() )
        {
            if ( e.toMDDSType().equals(mddsType) )
                return e;
        }
        // Unrecognised MDDS strings, including the model spelling "rollup", also default to
        // ROLLUP.
        return ROLLUP;
    }
}
