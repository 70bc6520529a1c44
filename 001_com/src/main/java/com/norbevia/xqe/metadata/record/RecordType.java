/*
 * Maps each metadata record kind to the MetadataRecord subclass that holds it, and turns an int
 * back into its constant. Ordinals follow declaration order, so an ordinal maps to the same
 * constant only while that order stays the same.
 */
package com.norbevia.xqe.metadata.record;

/*
 * Maintain type info for metadata records
 */

public enum RecordType {

    /**
     * The declaration order sets the ordinals: ACTION is 0 and VARIABLE is 13, so inserting or
     * reordering constants shifts every later number.
     */
    ACTION(ActionRecord.class),
    ALIAS(AliasRecord.class),
    CATALOG(CatalogRecord.class),
    CUBE(CubeRecord.class),
    DIMENSION(DimensionRecord.class),
    HIERARCHY(HierarchyRecord.class),
    LEVEL(LevelRecord.class),
    HIERARCHYNAMEDSET(HierarchyNamedSetRecord.class),
    MEMBER(MemberRecord.class),
    NAMEDSET(NamedSetRecord.class),
    PROPERTY(PropertyRecord.class),
    MEASURE(MeasureRecord.class),
    MACRO(MacroRecord.class),
    VARIABLE(VariableRecord.class);

    private final Class<? extends MetadataRecord> recordClass;

    private RecordType(Class<? extends MetadataRecord> theRecordClass)
    {
        recordClass = theRecordClass;
    }

    public Class<? extends MetadataRecord> getRecordClass()
    {
        return recordClass;
    }

    /**
     * Scans all constants linearly and returns the one whose ordinal matches, so for example 3
     * gives CUBE.
     */
    public static RecordType fromOrdinal(int ordinal)
    {
        RecordType[] types = RecordType.values();
        for(RecordType type : types)
        {
            if (type.ordinal() == ordinal)
            {
                return type;
            }
        }
        // Reached for any value outside 0..13, such as -1 or 14.
        throw new IllegalArgumentException("Invalid ordinal.");
    }
}
