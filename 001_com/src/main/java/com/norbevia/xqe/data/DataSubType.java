/*
 * Names the broad families a data type belongs to, each paired with a lowercase text value that
 * fromValue and toValue convert between; DataType stores one per instance and getSubTypeName
 * returns that text.
 */
package com.norbevia.xqe.data;

public enum DataSubType {
    UNKNOWN  ("unknown"),
    ANYTYPE  ("anytype"),
    NUMERICTYPE ("numeric"),
    DATETIMETYPE("datetime"),
    TEXTTYPE("text"),
    BOOLEANTYPE("boolean"),
    INTERVALDTTYPE ("interval day time"),
    INTERVALYMTYPE ("interval year month"),
    BLOBTYPE("blob"),
    METADATATYPE ("metadata"),
    COLLECTIONTYPE("collection"),
    VARIANTTYPE("variant"),
    BINARYTYPE("binary"),
    STRINGTYPE("string"),
    ROWTYPE("row"),
    CLOBTYPE("clob")
       ;

    private String typeName;

    DataSubType(String name)
    {
        typeName = name;
    }

    public String getDataSubTypeName() 
    {
        return typeName;
    }

    /**
     * Scans values() in order with a case-sensitive equals, so null, "Numeric" or any other
     * unmatched text yields UNKNOWN.
     */
    public static DataSubType fromValue(String value) 
    {
        for (DataSubType subType : DataSubType.values()) 
        {
            if (subType.typeName.equals(value)) return subType;
        }
        return UNKNOWN;
    }

    public String toValue()
    {
        return typeName;
    }
}
