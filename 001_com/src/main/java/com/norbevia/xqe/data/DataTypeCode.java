/*
 * Defines the byte codes that identify data types, a name lookup for them, predicates that sort a
 * code into families, and a one-step implicit promotion table. DataType keeps one of these codes
 * per instance and forwards most of its is... queries to the static predicates here, so changing a
 * predicate changes how every type is classified. Codes are compared only by value;
 * CCLDTYPEDATETIME and CCLDTYPETIMESTAMP share 15, so nothing here can tell them apart. The class
 * holds only constants and static methods, and its byte arrays group codes into sets such as
 * numeric, character, text and interval.
 */
package com.norbevia.xqe.data;

/**
 * DataTypeCode holds the byte type codes (e.g., cclDTypeUInt16) used by the data type
 * classes (e.g., IntegerType), together with queries on them.
 */

public final class DataTypeCode
{
    /**
     * Private and empty, so the class is used only through its static members.
     */
    private DataTypeCode()
    {
        //- prevent instantiation
    }
    
    /* unknown data type */
    public static final byte CCLDTYPEUNKNOWN = 0;

    /* an array of charactes */
    public static final byte CCLDTYPESTRING = 1;

    /* 8 bit signed integer */
    public static final byte CCLDTYPEINT8 = 2;

    /* 8 bit unsigned integer */
    public static final byte CCLDTYPEUINT8 = 3;

    /* 16 bit signed integer */
    public static final byte CCLDTYPEINT16 = 4;

    /* 16 bit unsigned integer */
    public static final byte CCLDTYPEUINT16 = 5;

    /* 32 bit signed integer */
    public static final byte CCLDTYPEINT32 = 6;

    /* 32 bit unsigned integer */
    public static final byte CCLDTYPEUINT32 = 7;

    /* 64 bit signed integer */
    public static final byte CCLDTYPEINT64 = 8;

    /* 64 bit unsigned integer */
    public static final byte CCLDTYPEUINT64 = 9;

    /* float */
    public static final byte CCLDTYPEFLOAT = 10;

    /* double */
    public static final byte CCLDTYPEDOUBLE = 11;

    /* decimal */
    public static final byte CCLDTYPEDECIMAL = 12;

    /* date */
    public static final byte CCLDTYPEDATE = 13;

    /* time */
    public static final byte CCLDTYPETIME = 14;

    /* date/time */
    public static final byte CCLDTYPEDATETIME = 15;

    /* same code as CCLDTYPEDATETIME */
    public static final byte CCLDTYPETIMESTAMP = 15;

    /* date and time interval */
    public static final byte CCLDTYPEDTINTERVAL = 16;

    /* year/month interval */
    public static final byte CCLDTYPEYMINTERVAL = 17;

    /* binary large object */
    public static final byte CCLDTYPEBLOB = (byte) 18;

    /* iterator of Rows */
    public static final byte CCLDTYPEROWITERATOR = (byte) 19;

    /* iterator of Dimensions */
    public static final byte CCLDTYPEDIMITERATOR = (byte) 20;

    /* master dataset, a compound datatype */
    public static final byte CCLDTYPEMASTERDATASET = (byte) 21;

    /**
     * variant type.
     */
    public static final byte CCLDTYPEVARIANT = (byte) 22;
    /**
     * CCLDTYPEBINARY and CCLDTYPEVARBINARY are the two codes isBinary accepts, and both are listed
     * in ALL_TYPES.
     */
    public static final byte CCLDTYPEBINARY = (byte) 23;
    public static final byte CCLDTYPEVARBINARY = (byte) 24;

    /* member unique name */
    public static final byte CCLDTYPEMEMBERUNIQUENAME = (byte) 25;

    /* member caption */
    public static final byte CCLDTYPEMEMBERCAPTION = (byte) 26;

    /* dimension unique name */
    public static final byte CCLDTYPEDIMENSIONUNIQUENAME = (byte) 27;

    /* parent unique name */
    public static final byte CCLDTYPEPARENTUNIQUENAME = (byte) 28;

    /* description */
    public static final byte CCLDTYPEDESCRIPTION = (byte) 29;

    /* hierarchy unique name */
    public static final byte CCLDTYPEHIERARCHYUNIQUENAME = (byte) 30;

    /* parent level */
    public static final byte CCLDTYPEPARENTLEVEL = (byte) 31;

    /* level unique name */
    public static final byte CCLDTYPELEVELUNIQUENAME = (byte) 32;

    /* level number */
    public static final byte CCLDTYPELEVELNUMBER = (byte) 33;

    /* level label */
    public static final byte CCLDTYPELEVELLABEL = (byte) 34;

    /* formatted value */
    public static final byte CCLDTYPEFORMATTEDVALUE = (byte) 35;

    /* font */
    public static final byte CCLDTYPEFONT = (byte) 36;

    /* fore color */
    public static final byte CCLDTYPEFORECOLOR = (byte) 37;

    /* background color */
    public static final byte CCLDTYPEBACKCOLOR = (byte) 38;

    /* font flags */
    public static final byte CCLDTYPEFONTFLAGS = (byte) 39;

    /* ordinal */
    public static final byte CCLDTYPEORDINAL = (byte) 40;

    /* nested dimensions */
    public static final byte CCLDTYPENESTEDDIM = (byte) 41;

    /* number of parents */
    public static final byte CCLDTYPENUMBEROFPARENTS = (byte) 42;

    /* member type */
    public static final byte CCLDTYPEMEMBERTYPE = (byte) 43;

    /* children information */
    public static final byte CCLDTYPEHASCHILDREN = (byte) 44;

    /**
     * CCLDTYPEEXTERNALBUFFER is the hub of isPromotableTo: boolean and all three interval codes
     * promote to it, and it promotes to CCLDTYPESTRING, CCLDTYPENCHAR and CCLDTYPENVARCHAR. It is
     * a member of both ALL_CHARACTER_TYPES and ALL_TEXT_TYPES.
     */
    public static final byte CCLDTYPEEXTERNALBUFFER = (byte) 45;  // cclDTypeExternalBuffer

    /**
     * CCLDTYPETEXTBLOB satisfies both isBlob and isClob, so a caller that must tell a text blob
     * from a binary one has to test isClob first. It is in ALL_TEXT_TYPES but not in
     * ALL_CHARACTER_TYPES.
     */
    public static final byte CCLDTYPETEXTBLOB = (byte) 46;  // aka CLOB

    /* multi-part internet mail extension type */
    public static final byte CCLDTYPEMIME = (byte) 47;

    /* uniform resource locater */
    public static final byte CCLDTYPEURL = (byte) 48;

    /* currency */
    public static final byte CCLDTYPECURRENCY = (byte) 49;

    /* measure item */
    public static final byte CCLDTYPEMEASUREITEM = (byte) 50;

    /* boolean */
    public static final byte CCLDTYPEBOOLEAN = (byte) 51;

    /* time with time zone */
    public static final byte CCLDTYPETIMETZ = (byte) 52;

    /* timestamp with time zone */
    public static final byte CCLDTYPETIMESTAMPTZ = (byte) 53;

    /* numeric */
    public static final byte CCLDTYPENUMERIC = (byte) 54;

    /* ncharacter */
    public static final byte CCLDTYPENCHAR = (byte) 55;

    /* nvarchar */
    public static final byte CCLDTYPENVARCHAR = (byte) 56;

    /* date without time */
    public static final byte CCLDTYPEDATE2 = (byte) 57;

    /* time without time zone */
    public static final byte CCLDTYPETIME2 = (byte) 58;

    /* timestamp without time zone */
    public static final byte CCLDTYPETIMESTAMP2 = (byte) 59;

    /* interval */
    public static final byte CCLDTYPEINTERVAL2 = (byte) 60;

    /* xml */
    public static final byte CCLDTYPEXML = (byte) 100;

    /* row type */
    public static final byte CCLDTYPEROW = (byte) 101;

    /* array type */
    public static final byte CCLDTYPEARRAY = (byte) 102;

    /* multiset type */
    public static final byte CCLDTYPEMULTISET = (byte) 103;

    /* struct type */
    public static final byte CCLDTYPESTRUCT = (byte) 104;

    /**
     * CCLDTYPEJAVAOBJECT is named by getCCLTypeName, but it is not listed in ALL_TYPES and no
     * predicate here matches it.
     */
    public static final byte CCLDTYPEJAVAOBJECT = (byte) 105;

    /* ref type */
    public static final byte CCLDTYPEREF = (byte) 106;

    /* null type */
    public static final byte CCLDTYPENULL = (byte) 107;

    /* period type */
    public static final byte CCLDTYPEPERIOD_DATE = (byte) 108;

    /* period type */
    public static final byte CCLDTYPEPERIOD_TIME = (byte) 109;
    
    /* period type */
    public static final byte CCLDTYPEPERIOD_TIMETZ = (byte) 110;

    /* period type */
    public static final byte CCLDTYPEPERIOD_TIMESTAMP = (byte) 111;

    /* period type */
    public static final byte CCLDTYPEPERIOD_TIMESTAMPTZ = (byte) 112;
    
    /* map type */
    public static final byte CCLDTYPEMAP = (byte) 113;

    /* json type */
    public static final byte CCLDTYPEJSON = (byte) 114;

    
    /**
     * Maps a code to its display name through one switch, with the byte constants widening to int
     * for the case labels. Any value without a case yields the default name, including
     * CCLDTYPEUNKNOWN (0), negative values and the gap from 61 to 99. For example,
     * getCCLTypeName(57) returns "cclDTypeDate2" and getCCLTypeName(61) returns "cclDTypeUnknown".
     */
    public static String getCCLTypeName(int cclType)
    {
        // Default for codes that match no case; each case overwrites it and breaks, so exactly one
        // name is returned.
        String name = "cclDTypeUnknown";
        switch (cclType)
        {
            case CCLDTYPESTRING: name = "cclDTypeString"; break;
            case CCLDTYPEINT8: name = "cclDTypeInt8"; break;
            case CCLDTYPEUINT8: name = "cclDTypeUInt8"; break;
            case CCLDTYPEINT16: name = "cclDTypeInt16"; break;
            case CCLDTYPEUINT16: name = "cclDTypeUInt16"; break;
            case CCLDTYPEINT32: name = "cclDTypeInt32"; break;
            case CCLDTYPEUINT32: name = "cclDTypeUInt32"; break;
            case CCLDTYPEINT64: name = "cclDTypeInt64"; break;
            case CCLDTYPEUINT64: name = "cclDTypeUInt64"; break;
            case CCLDTYPEFLOAT: name = "cclDTypeFloat"; break;
            case CCLDTYPEDOUBLE: name = "cclDTypeDouble"; break;
            case CCLDTYPEDECIMAL: name = "cclDTypeDecimal"; break;
            case CCLDTYPEDATE: name = "cclDTypeDate"; break;
            case CCLDTYPETIME: name = "cclDTypeTime"; break;
            // This case also serves CCLDTYPETIMESTAMP, which shares code 15; a second case label
            // for it would not compile, so a timestamp code of 15 is reported as
            // "cclDTypeDateTime".
            case CCLDTYPEDATETIME: name = "cclDTypeDateTime"; break;
            case CCLDTYPEDTINTERVAL: name = "cclDTypeDTInterval"; break;
            case CCLDTYPEYMINTERVAL: name = "cclDTypeYMInterval"; break;
            case CCLDTYPEBLOB: name = "cclDTypeBlob"; break;
            case CCLDTYPEROWITERATOR: name = "cclDTypeRowIterator"; break;
            case CCLDTYPEDIMITERATOR: name = "cclDTypeDimIterator"; break;
            case CCLDTYPEMASTERDATASET: name = "cclDTypeMasterDataset"; break;
            case CCLDTYPEVARIANT: name = "cclDTypeVariant"; break;
            case CCLDTYPEBINARY: name = "cclDTypeBinary"; break;
            case CCLDTYPEVARBINARY: name = "cclDTypeVarBinary"; break;
            case CCLDTYPEMEMBERUNIQUENAME: name = "cclDTypeMemberUniqueName"; break;
            case CCLDTYPEMEMBERCAPTION: name = "cclDTypeMemberCaption"; break;
            case CCLDTYPEDIMENSIONUNIQUENAME: name = "cclDTypeDimensionUniqueName"; break;
            case CCLDTYPEPARENTUNIQUENAME: name = "cclDTypeParentUniqueName"; break;
            case CCLDTYPEDESCRIPTION: name = "cclDTypeDescription"; break;
            case CCLDTYPEHIERARCHYUNIQUENAME: name = "cclDTypeHierarchyUniqueName"; break;
            case CCLDTYPEPARENTLEVEL: name = "cclDTypeParentLevel"; break;
            case CCLDTYPELEVELUNIQUENAME: name = "cclDTypeLevelUniqueName"; break;
            case CCLDTYPELEVELNUMBER: name = "cclDTypeLevelNumber"; break;
            case CCLDTYPELEVELLABEL: name = "cclDTypeLevelLabel"; break;
            case CCLDTYPEFORMATTEDVALUE: name = "cclDTypeFormattedValue"; break;
            case CCLDTYPEFONT: name = "cclDTypeFont"; break;
            case CCLDTYPEFORECOLOR: name = "cclDTypeForeColor"; break;
            case CCLDTYPEBACKCOLOR: name = "cclDTypeBackColor"; break;
            case CCLDTYPEFONTFLAGS: name = "cclDTypeFontFlags"; break;
            case CCLDTYPEORDINAL: name = "cclDTypeOrdinal"; break;
            case CCLDTYPENESTEDDIM: name = "cclDTypeNestedDim"; break;
            case CCLDTYPENUMBEROFPARENTS: name = "cclDTypeNumberOfParents"; break;
            case CCLDTYPEMEMBERTYPE: name = "cclDTypeMemberType"; break;
            case CCLDTYPEHASCHILDREN: name = "cclDTypeHasChildren"; break;
            case CCLDTYPEEXTERNALBUFFER: name = "cclDTypeExternalBuffer"; break;
            case CCLDTYPETEXTBLOB: name = "cclDTypeTextBlob"; break;
            case CCLDTYPEMIME: name = "cclDTypeMIME"; break;
            case CCLDTYPEURL: name = "cclDTypeURL"; break;
            case CCLDTYPECURRENCY: name = "cclDTypeCurrency"; break;
            case CCLDTYPEMEASUREITEM: name = "cclDTypeMeasureItem"; break;
            case CCLDTYPEBOOLEAN: name = "cclDTypeBoolean"; break;
            case CCLDTYPETIMETZ: name = "cclDTypeTimeTZ"; break;
            case CCLDTYPETIMESTAMPTZ: name = "cclDTypeTimestampTZ"; break;
            case CCLDTYPENUMERIC: name = "cclDTypeNumeric"; break;
            case CCLDTYPENCHAR: name = "cclDTypeNChar"; break;
            case CCLDTYPENVARCHAR: name = "cclDTypeNVarChar"; break;
            case CCLDTYPEDATE2: name = "cclDTypeDate2"; break;
            case CCLDTYPETIME2: name = "cclDTypeTime2"; break;
            case CCLDTYPETIMESTAMP2: name = "cclDTypeTimestamp2"; break;
            case CCLDTYPEINTERVAL2: name = "cclDTypeInterval2"; break;
            case CCLDTYPEXML: name = "cclDTypeXml"; break;
            case CCLDTYPEROW: name = "cclDTypeRow"; break;
            case CCLDTYPEARRAY: name = "cclDTypeArray"; break;
            case CCLDTYPEMULTISET: name = "cclDTypeMultiset"; break;
            case CCLDTYPESTRUCT: name = "cclDTypeStruct"; break;
            case CCLDTYPEJAVAOBJECT: name = "cclDTypeJavaObject"; break;
            case CCLDTYPEREF: name = "cclDTypeRef"; break;
            case CCLDTYPENULL: name = "cclDTypeNull"; break;
            case CCLDTYPEPERIOD_DATE: name = "cclDTypePeriodDate"; break;
            case CCLDTYPEPERIOD_TIME: name = "cclDTypePeriodTime"; break;
            case CCLDTYPEPERIOD_TIMETZ: name = "cclDTypePeriodTimeTZ"; break;
            case CCLDTYPEPERIOD_TIMESTAMP: name = "cclDTypePeriodTimestamp"; break;
            case CCLDTYPEPERIOD_TIMESTAMPTZ: name = "cclDTypePeriodTimestampTZ"; break;
            case CCLDTYPEMAP: name = "cclDTypeMap"; break;
            case CCLDTYPEJSON: name = "cclDTypeJson"; break;
        }
        return name;
    }

    /**
     * Only code 57 (CCLDTYPEDATE2) counts, and CCLDTYPEDATE (13) returns false. DataType.isDate
     * repeats this test inline instead of calling this method, so the two must be kept in step.
     */
    public static boolean isDate(byte type)
    {
        return (type == CCLDTYPEDATE2);
    }

    /**
     * Matches CCLDTYPETIME2 (58) and CCLDTYPETIMETZ (52); CCLDTYPETIME (14) returns false.
     */
    public static boolean isTime(byte type)
    {
        return (type == CCLDTYPETIME2) || (type == CCLDTYPETIMETZ);
    }

    /**
     * Matches CCLDTYPETIMESTAMP2 (59) and CCLDTYPETIMESTAMPTZ (53); code 15, shared by
     * CCLDTYPEDATETIME and CCLDTYPETIMESTAMP, returns false.
     */
    public static boolean isTimestamp(byte type)
    {
        return (type == CCLDTYPETIMESTAMP2) || (type == CCLDTYPETIMESTAMPTZ);
    }

    /**
     * True for exactly the two TZ codes, each of which also passes isTime or isTimestamp, so
     * time-zone-bearing codes are a subset of those two families.
     */
    public static boolean isTimeZoneBearing(byte type)
    {
        return (type == CCLDTYPETIMETZ) || (type == CCLDTYPETIMESTAMPTZ);
    }

    /**
     * Matches CCLDTYPEINTERVAL2 (60) and CCLDTYPEYMINTERVAL (17), while CCLDTYPEDTINTERVAL (16)
     * returns false here. isPromotableTo, by contrast, handles all three interval codes in one
     * case.
     */
    public static boolean isInterval(byte type)
    {
        return (type == CCLDTYPEINTERVAL2) || (type ==  CCLDTYPEYMINTERVAL);
    }

    /**
     * Only the four signed widths count; the unsigned codes 3, 5, 7 and 9 return false, and
     * through isExactNumeric they are not exact numerics either.
     */
    public static boolean isInteger(byte type)
    {
        return (type == CCLDTYPEINT8) || (type == CCLDTYPEINT16) ||
               (type == CCLDTYPEINT32) || (type == CCLDTYPEINT64);
    }

    public static boolean isBinary(byte type)
    {
        return (type == CCLDTYPEBINARY) || (type == CCLDTYPEVARBINARY);
    }

    public static boolean isBoolean(byte type)
    {
        return (type == CCLDTYPEBOOLEAN);
    }

    /**
     * Returns true for CCLDTYPETEXTBLOB as well as CCLDTYPEBLOB, so every code that passes isClob
     * also passes isBlob.
     */
    public static boolean isBlob(byte type)
    {
        return (type == CCLDTYPEBLOB) || (type == CCLDTYPETEXTBLOB);
    }

    public static boolean isClob(byte type)
    {
        return (type == CCLDTYPETEXTBLOB);
    }

    /**
     * CCLDTYPENULL (107) is also the one source code that isPromotableTo accepts for every target.
     */
    public static boolean isNullType(byte type)
    {
        return type == CCLDTYPENULL;
    }

    /**
     * Covers the signed integers plus CCLDTYPEDECIMAL (12), while CCLDTYPENUMERIC (54) and
     * CCLDTYPECURRENCY (49) return false. DataType.isNumeric widens this set with CCLDTYPEFLOAT
     * and CCLDTYPEDOUBLE.
     */
    public static boolean isExactNumeric(byte type)
    {
        return isInteger(type) || (type == CCLDTYPEDECIMAL);
    }

    /**
     * Each check from here through isRowType compares against a single code, so a new related code
     * needs its own comparison added.
     */
    public static boolean isStruct(byte type)
    {
        return type == CCLDTYPESTRUCT;
    }

    public static boolean isXMLType(byte type)
    {
        return type == CCLDTYPEXML;
    }

    public static boolean isJSONType(byte type)
    {
        return type == CCLDTYPEJSON;
    }

    public static boolean isMultisetType(byte type)
    {
        return type == CCLDTYPEMULTISET;
    }

    public static boolean isArrayType(byte type)
    {
        return type == CCLDTYPEARRAY;
    }

    public static boolean isVariantType(byte type)
    {
        return type == CCLDTYPEVARIANT;
    }

    public static boolean isRowType(byte type)
    {
        return type == CCLDTYPEROW;
    }

    /**
     * Tests the five period codes 108 to 112 one by one rather than as a range, so CCLDTYPEMAP
     * (113) and CCLDTYPEJSON (114), which follow them, stay excluded.
     */
    public static boolean isPeriodType(byte type)
    {
        return type == CCLDTYPEPERIOD_DATE ||
               type == CCLDTYPEPERIOD_TIME ||
               type == CCLDTYPEPERIOD_TIMETZ ||
               type == CCLDTYPEPERIOD_TIMESTAMP ||
               type == CCLDTYPEPERIOD_TIMESTAMPTZ;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Misc queries:
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Checks, if a implicit type promotion from a value of type cclFromType to type
     * cclToType exists.
     * @param  cclFromType Source DataTypeCode.
     * @param  cclToType Target DataTypeCode.
     * @return True, if promotion is possible, false otherwise.
     */
    public static boolean isPromotableTo(byte cclFromType, byte cclToType)
    {
        // CCLDTYPENULL promotes to every target, including CCLDTYPEUNKNOWN and itself. This check
        // runs before the switch, so no case is needed for it.
        if (cclFromType == CCLDTYPENULL) return true;

        // Only one step of promotion is checked, and the result is not transitive: CCLDTYPEBOOLEAN
        // to CCLDTYPEEXTERNALBUFFER and CCLDTYPEEXTERNALBUFFER to CCLDTYPESTRING are both true,
        // yet CCLDTYPEBOOLEAN to CCLDTYPESTRING is false. Promotion to the same code is not
        // implied either: CCLDTYPEINT32 to CCLDTYPEINT32 is false, while CCLDTYPEDOUBLE to
        // CCLDTYPEDOUBLE is true.
        switch (cclFromType)
        {
            // Integers widen upward only, so CCLDTYPEINT16 to CCLDTYPEINT64 is true and
            // CCLDTYPEINT64 to CCLDTYPEINT32 is false. CCLDTYPEINT8 and the unsigned codes have no
            // case and fall through to false. Each of the three listed widths also promotes to
            // CCLDTYPEBOOLEAN.
            case CCLDTYPEINT16:
                return cclToType == CCLDTYPEINT32 ||
                       cclToType == CCLDTYPEINT64 ||
                       cclToType == CCLDTYPEDECIMAL ||
                       cclToType == CCLDTYPEFLOAT ||
                       cclToType == CCLDTYPEDOUBLE ||
                       cclToType == CCLDTYPEBOOLEAN;

            case CCLDTYPEINT32:
                return cclToType == CCLDTYPEINT64 ||
                       cclToType == CCLDTYPEDECIMAL ||
                       cclToType == CCLDTYPEFLOAT ||
                       cclToType == CCLDTYPEDOUBLE ||
                       cclToType == CCLDTYPEBOOLEAN;

            case CCLDTYPEINT64:
                return cclToType == CCLDTYPEDECIMAL ||
                       cclToType == CCLDTYPEFLOAT ||
                       cclToType == CCLDTYPEDOUBLE ||
                       cclToType == CCLDTYPEBOOLEAN;

            // CCLDTYPEFLOAT and CCLDTYPEDOUBLE share a case, so both reach CCLDTYPEDOUBLE and
            // CCLDTYPEBOOLEAN. Neither reaches CCLDTYPEFLOAT, so a float promoting to itself
            // returns false.
            case CCLDTYPEFLOAT:
            case CCLDTYPEDOUBLE:
                return cclToType == CCLDTYPEDOUBLE ||
                       cclToType == CCLDTYPEBOOLEAN;

            // CCLDTYPEDECIMAL reaches only CCLDTYPEDOUBLE, and not CCLDTYPEFLOAT or
            // CCLDTYPEBOOLEAN.
            case CCLDTYPEDECIMAL:
                return cclToType == CCLDTYPEDOUBLE;

            // Boolean and the integer codes promote both ways: CCLDTYPEBOOLEAN to CCLDTYPEINT16
            // and CCLDTYPEINT16 to CCLDTYPEBOOLEAN are both true, so the relation cannot rank
            // types by width. Boolean does not reach CCLDTYPEINT8 or CCLDTYPEDECIMAL.
            case CCLDTYPEBOOLEAN:
                return cclToType == CCLDTYPEEXTERNALBUFFER ||
                       cclToType == CCLDTYPEINT16       ||
                       cclToType == CCLDTYPEINT32       ||
                       cclToType == CCLDTYPEINT64       ||
                       cclToType == CCLDTYPEFLOAT       ||
                       cclToType == CCLDTYPEDOUBLE;

            // All three interval codes, including CCLDTYPEDTINTERVAL, promote only to
            // CCLDTYPEEXTERNALBUFFER and never to one another.
            case CCLDTYPEDTINTERVAL:
            case CCLDTYPEYMINTERVAL:
            case CCLDTYPEINTERVAL2:
                return (cclToType == CCLDTYPEEXTERNALBUFFER);

            // CCLDTYPEEXTERNALBUFFER reaches the three character codes but not CCLDTYPETEXTBLOB.
            case CCLDTYPEEXTERNALBUFFER:
                return (cclToType == CCLDTYPENCHAR       ||
                        cclToType == CCLDTYPENVARCHAR    ||
                        cclToType == CCLDTYPESTRING);

            // CCLDTYPEDATE2 and CCLDTYPETIME2 reach only CCLDTYPETIMESTAMP2. The time-zone codes
            // have no case, so CCLDTYPETIMETZ to CCLDTYPETIMESTAMPTZ is false.
            case CCLDTYPEDATE2:
            case CCLDTYPETIME2:
                return (cclToType == CCLDTYPETIMESTAMP2);
        }

        // Reached for any source code without a case, such as CCLDTYPESTRING, CCLDTYPENCHAR or
        // CCLDTYPETEXTBLOB, so none of these promote anywhere.
        return false;
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Misc tags for convenience
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // All data type codes
    public static final byte[] ALL_TYPES =
        {                                    CCLDTYPEBINARY ,
                                             CCLDTYPEVARBINARY,
                                             CCLDTYPESTRING,
                                             CCLDTYPEINT8,
                                             CCLDTYPEINT16,
                                             CCLDTYPEINT32,
                                             CCLDTYPEINT64,
                                             CCLDTYPEFLOAT,
                                             CCLDTYPEDOUBLE,
                                             CCLDTYPEDECIMAL,
                                             CCLDTYPEYMINTERVAL,
                                             CCLDTYPEINTERVAL2,
                                             CCLDTYPETIMESTAMP2,
                                             CCLDTYPETIME2,
                                             CCLDTYPEDATE2,
                                             CCLDTYPETIMESTAMPTZ,
                                             CCLDTYPETIMETZ,
                                             CCLDTYPEBOOLEAN,
                                             CCLDTYPEXML,
                                             CCLDTYPEEXTERNALBUFFER,
                                             CCLDTYPENCHAR,
                                             CCLDTYPENVARCHAR,
                                             CCLDTYPEVARIANT,
                                             CCLDTYPETEXTBLOB,
                                             CCLDTYPEBLOB,
                                             CCLDTYPENULL,
                                             CCLDTYPEURL,
                                             CCLDTYPELEVELNUMBER,
                                             CCLDTYPEROW,
                                             CCLDTYPEARRAY,
                                             CCLDTYPEMULTISET,
                                             CCLDTYPESTRUCT,
                                             CCLDTYPEMAP,
                                             CCLDTYPEJSON
                                            };

    // All numeric data type codes
    public static final byte[] ALL_NUMERIC_TYPES = {
        CCLDTYPEINT8,
        CCLDTYPEINT16,
        CCLDTYPEINT32,
        CCLDTYPEINT64,
        CCLDTYPEFLOAT,
        CCLDTYPEDOUBLE,
        CCLDTYPEDECIMAL,
        CCLDTYPENULL
    };
    
    // All exclusively character data type codes
    public static final byte[] ALL_CHARACTER_TYPES =
    {
            CCLDTYPESTRING,
            CCLDTYPEEXTERNALBUFFER,
            CCLDTYPENCHAR,
            CCLDTYPENVARCHAR,
            CCLDTYPENULL
    };

    // All text data type codes, including the text blob
    public static final byte[] ALL_TEXT_TYPES = 
    {
        CCLDTYPESTRING,
        CCLDTYPEEXTERNALBUFFER,
        CCLDTYPENCHAR,
        CCLDTYPENVARCHAR,
        CCLDTYPETEXTBLOB,
        CCLDTYPENULL    
    };

    /**
     * All interval data type codes
     */
    public static final byte[] ALL_INTERVAL_TYPES =
    {
            CCLDTYPEDTINTERVAL,
            CCLDTYPEYMINTERVAL,
            CCLDTYPEINTERVAL2
    };

    /**
     * All types for which it is legal to convert to character string
     */
    public static final byte[] ALL_TYPES_CONVERTIBLE_TO_CHARACTER =
    {
            CCLDTYPESTRING,
            CCLDTYPEEXTERNALBUFFER,
            CCLDTYPENCHAR,
            CCLDTYPENVARCHAR,
            CCLDTYPETEXTBLOB,
            CCLDTYPENULL,
            CCLDTYPEDTINTERVAL,
            CCLDTYPEYMINTERVAL,
            CCLDTYPEINTERVAL2,
            CCLDTYPEBOOLEAN
    };


}
