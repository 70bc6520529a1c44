package com.norbevia.xqe.metadata;

import com.norbevia.xqe.metadata.record.RecordType;

/**
 * Maps record types to the one-character prefix used in PPDS codes, for example LEVEL gives "5".
 */
public enum PPDSCodeTypeEnum {
    
    CUBE(RecordType.CUBE,"1"),
    DIMENSION(RecordType.DIMENSION,"2"),
    MEASURE(RecordType.MEASURE,"3"),
    HIERARCHY(RecordType.HIERARCHY,"4"),
    LEVEL(RecordType.LEVEL,"5"),
    MEMBER(RecordType.MEMBER,"6"),
    PROPERTY(RecordType.PROPERTY,"7"),
    CATALOG(RecordType.CATALOG,"8");
    
    private final static String UNKNOWN_TYPE_PREFIX = "9"; //prefix of PPDSCode for unknown type
    private final String ppdsPrefix;
    private final RecordType recordType;
    
    PPDSCodeTypeEnum(RecordType recType, String thePPDSPrefix) {
        recordType = recType;
        ppdsPrefix = thePPDSPrefix;
    }
    
    public String getPPDSCodePrefix() {
        return ppdsPrefix;
    }
    
    public RecordType getRecordType() {
        return recordType;
    }
    
    /**
     * Returns the prefix of the PPDSCode string for the specified record type.
     * @param type the specified record type
     * @return the prefix of the PPDSCode string
     */
    public static String getPPDSCodePrefixFromType(RecordType type) {
        // Linear search over the eight constants; a record type with no entry gets the unknown
        // prefix "9".
        for (PPDSCodeTypeEnum e : values()) 
            if (e.getRecordType() == type) return e.getPPDSCodePrefix();
        return UNKNOWN_TYPE_PREFIX;
    }

    /**
     * Returns the PPDSCodeTypeEnum for the specified ordinal value
     * of this enum.
     * @param ordinal the ordinal of the PPDSCodeTypeEnum
     * @return the PPDSCodeTypeEnum for the ordinal
     */
    public static PPDSCodeTypeEnum valueOf(int ordinal) {
        for (PPDSCodeTypeEnum e : PPDSCodeTypeEnum.values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        StringBuilder buffer = new StringBuilder("Invalid ordinal (");
        buffer.append(ordinal).append(")");
        throw new IllegalArgumentException(buffer.toString());
    }
}
