/*
 * Translates the type names defined below into CCL type names. A static ordered map is filled
 * once, when the class loads: each name constant is paired with the name that
 * DataTypeCode.getCCLTypeName returns for a code. convertToCCL then answers each request with a
 * single lookup in that map. The map is private and nothing here writes to it after the static
 * block, so every caller sees the same pairs.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import com.norbevia.xqe.data.DataTypeCode;

import java.util.LinkedHashMap;

/**
 * FmCclDataType definitions and mappings to ccl types
 * 
 * 
 * 
 */
public final class FmCclDataTypes
{
    // Define the type strings
    public static final String BMTMDTYPEUNKNOWN = "unknown";
    /**
     * These constants are the only keys the map ever holds, and a lookup must match one of them
     * exactly, including case: "int32" is found, "INT32" is not.
     */
    public static final String BMTMDTYPEUNSUPPORTED = "unsupported";
    public static final String BMTMDTYPEINT16 = "int16";
    public static final String BMTMDTYPEINT32 = "int32";
    public static final String BMTMDTYPEINT64 = "int64";
    public static final String BMTMDTYPEDECIMAL = "decimal";
    public static final String BMTMDTYPENUMERIC = "numeric";
    public static final String BMTMDTYPEFLOAT = "float";
    public static final String BMTMDTYPEFLOAT32 = "float32";
    public static final String BMTMDTYPEFLOAT64 = "float64";
    public static final String BMTMDTYPEBINARY = "binary";
    public static final String BMTMDTYPEBINARYLENGTH16 = "binaryLength16";
    public static final String BMTMDTYPEDATE = "date";
    public static final String BMTMDTYPETIME = "time";
    public static final String BMTMDTYPEDATETIME = "dateTime";
    public static final String BMTMDTYPETIMEINTERVAL = "timeInterval";
    public static final String BMTMDTYPECHARACTER = "character";
    public static final String BMTMDTYPECHARACTERLENGTH16 = "characterLength16";
    public static final String BMTMDTYPECHARACTERLENGTH32 = "characterLength32";
    public static final String BMTMDTYPEBLOB = "blob";
    public static final String BMTMDTYPETEXTBLOB = "textBlob";
    public static final String BMTMDTYPEDATABASEKEY = "databaseKey";
    public static final String BMTMDTYPEBOOLEAN = "boolean";
    public static final String BMTMDTYPETIMETZ = "timeTZ";
    public static final String BMTMDTYPETIMESTAMPTZ = "timeStampTZ";
    public static final String BMTMDTYPEINTERVALYM = "intervalYM";
    public static final String BMTMDTYPENCHAR = "nChar";
    public static final String BMTMDTYPENVARCHAR = "nVarChar";
    public static final String BMTMDTYPETIMESTAMP = "timeStamp";
    /**
     * date2, time2, timestamp2 and interval2 are defined but never put into the map, so
     * convertToCCL returns null for them just as it does for any name that is not defined here.
     */
    public static final String BMTMDTYPEDATE2 = "date2";
    public static final String BMTMDTYPETIME2 = "time2";
    public static final String BMTMDTYPETIMESTAMP2 = "timestamp2";
    public static final String BMTMDTYPEINTERVAL2 = "interval2";
    public static final String BMTMDTYPEXML = "xml";
    public static final String BMTMDTYPEARRAY = "array";
    public static final String BMTMDTYPEMULTISET = "multiset";
    public static final String BMTMDTYPESTRUCT = "struct";
    public static final String BMTMDTYPEURL = "url";
    public static final String BMTMDTYPENULL = "null";

    // set up the map of type strings
    private static final LinkedHashMap<String, String> mapFMtoCCLType = new LinkedHashMap<String, String>();

    /**
     * The block runs once at class initialisation, before any call to convertToCCL can reach the
     * map; if getCCLTypeName throws here, class initialisation fails and the class cannot be used.
     */
    static
    { // Define the ordered map; the numbers are DataTypeCode type codes
        // Several names share one code and therefore one CCL name; for example unknown and
        // unsupported both resolve through code 0.
        mapFMtoCCLType.put(BMTMDTYPEUNKNOWN, DataTypeCode.getCCLTypeName(0));
        mapFMtoCCLType.put(BMTMDTYPEUNSUPPORTED, DataTypeCode.getCCLTypeName(0));
        // All three character variants collapse to the one CCL name for code 1, so any length
        // difference between them is lost in the translation.
        mapFMtoCCLType.put(BMTMDTYPECHARACTER, DataTypeCode.getCCLTypeName(1));
        mapFMtoCCLType.put(BMTMDTYPECHARACTERLENGTH16, DataTypeCode.getCCLTypeName(1));
        mapFMtoCCLType.put(BMTMDTYPECHARACTERLENGTH32, DataTypeCode.getCCLTypeName(1));
        mapFMtoCCLType.put(BMTMDTYPEINT16, DataTypeCode.getCCLTypeName(4));
        mapFMtoCCLType.put(BMTMDTYPEINT32, DataTypeCode.getCCLTypeName(6));
        mapFMtoCCLType.put(BMTMDTYPEINT64, DataTypeCode.getCCLTypeName(8));
        mapFMtoCCLType.put(BMTMDTYPEDECIMAL, DataTypeCode.getCCLTypeName(12));
        // float and float32 share code 10, while float64 alone uses 11.
        mapFMtoCCLType.put(BMTMDTYPEFLOAT, DataTypeCode.getCCLTypeName(10));
        mapFMtoCCLType.put(BMTMDTYPEFLOAT32, DataTypeCode.getCCLTypeName(10));
        mapFMtoCCLType.put(BMTMDTYPEFLOAT64, DataTypeCode.getCCLTypeName(11));
        mapFMtoCCLType.put(BMTMDTYPEBINARY, DataTypeCode.getCCLTypeName(23));
        mapFMtoCCLType.put(BMTMDTYPEBINARYLENGTH16, DataTypeCode.getCCLTypeName(24));
        // databaseKey reuses code 23, the same code as binary, so both names translate to the same
        // CCL name.
        mapFMtoCCLType.put(BMTMDTYPEDATABASEKEY, DataTypeCode.getCCLTypeName(23));
        mapFMtoCCLType.put(BMTMDTYPEBLOB, DataTypeCode.getCCLTypeName(18));
        mapFMtoCCLType.put(BMTMDTYPETEXTBLOB, DataTypeCode.getCCLTypeName(46));
        mapFMtoCCLType.put(BMTMDTYPEBOOLEAN, DataTypeCode.getCCLTypeName(51));
        mapFMtoCCLType.put(BMTMDTYPETIMETZ, DataTypeCode.getCCLTypeName(52));
        mapFMtoCCLType.put(BMTMDTYPETIMESTAMPTZ, DataTypeCode.getCCLTypeName(53));
        mapFMtoCCLType.put(BMTMDTYPEINTERVALYM, DataTypeCode.getCCLTypeName(17));
        mapFMtoCCLType.put(BMTMDTYPENCHAR, DataTypeCode.getCCLTypeName(55));
        mapFMtoCCLType.put(BMTMDTYPENVARCHAR, DataTypeCode.getCCLTypeName(56));
        mapFMtoCCLType.put(BMTMDTYPENUMERIC, DataTypeCode.getCCLTypeName(54));
        mapFMtoCCLType.put(BMTMDTYPEDATE, DataTypeCode.getCCLTypeName(57));
        mapFMtoCCLType.put(BMTMDTYPETIME, DataTypeCode.getCCLTypeName(58));
        mapFMtoCCLType.put(BMTMDTYPEDATETIME, DataTypeCode.getCCLTypeName(59));
        mapFMtoCCLType.put(BMTMDTYPETIMEINTERVAL, DataTypeCode.getCCLTypeName(60));
        mapFMtoCCLType.put(BMTMDTYPEXML, DataTypeCode.getCCLTypeName(100));
        mapFMtoCCLType.put(BMTMDTYPETIMESTAMP, DataTypeCode.getCCLTypeName(15));
        mapFMtoCCLType.put(BMTMDTYPEMULTISET, DataTypeCode.getCCLTypeName(103));
        mapFMtoCCLType.put(BMTMDTYPEARRAY, DataTypeCode.getCCLTypeName(102));
        mapFMtoCCLType.put(BMTMDTYPESTRUCT, DataTypeCode.getCCLTypeName(104));
        mapFMtoCCLType.put(BMTMDTYPEURL, DataTypeCode.getCCLTypeName(48));
        mapFMtoCCLType.put(BMTMDTYPENULL, DataTypeCode.getCCLTypeName(107));

    };

    /**
     * Convert FM type to CCL type name
     * 
     * @param fmDataTypeName
     * @return the CCL type name, or null if the FM type is not mapped
     */
    public final static String convertToCCL(String fmDataTypeName)
    {
        // A plain map lookup. A null name, or an empty or unknown one, finds no key and returns
        // null, so callers must handle a null result. The insertion order kept by LinkedHashMap
        // has no effect on this lookup.
        return mapFMtoCCLType.get(fmDataTypeName);
    }

}
