/*
 * Maps FDS type keywords to enum constants and answers matching and category questions about them.
 * The keywords include the placeholders @1, @2 and @3, which stand for a parameter's type that is
 * not yet resolved. Each constant carries its keyword and a parameter position; the position is -1
 * except for the three placeholders, which hold 1, 2 and 3. A lookup table, built once from
 * values() when the class loads, lets fromFDS turn a keyword back into its constant. isEquivalent
 * does the loose type matching and relies on isValueType; isNumeric and isOLAP sort a type into
 * groups.
 */
package com.norbevia.xqe.util.fds;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for matching datatype of a parameter. Datatypes are not always fully
 * specified. We need to resolve types e.g. entityGSL, @1 = array...where @1 can be `ANY`, `SET`,
 * `MEMBERSET`...
 */

public enum FDSDataTypeEnum {
    ANY("any"), BOOLEAN("boolean"),
    PARAMETER_DATA_TYPE_1("@1", 1), PARAMETER_DATA_TYPE_2("@2", 2), PARAMETER_DATA_TYPE_3("@3", 3),
    STRING("string"), ANY_VALUE("anyValueDatatype"), ARRAY("array"), PARAMETER_MAP_REFERENCE(
        "parameterMapReference"),
    KEYWORD("keyword"),
    INTEGER("integer"), INT16("int16"), INT32("int32"), INT64("int64"), DECIMAL("decimal"), NUMERIC(
        "numeric"), FLOAT("float"), FLOAT32("float32"), FLOAT64("float64"),
    BINARY("binary"), LENGTH16("length16"),
    DATE("date"), TIME("time"), DATETIME("dateTime"), TIMEINTERVAL("timeInterval"),
    CHARACTER("character"), CHARACTER_LENGTH16("characterLength16"), CHARACTER_LENGTH32(
        "characterLength32"), BLOB("blob"), TEXTBLOB("textBlob"), BLOBARRAY("blobArray"),
    DATABASEKEY("databaseKey"),
    SET("set"), DIMENSION("dimension"), HIERARCHY("hierarchy"), LEVEL("level"), MEMBER("member"), TUPLE(
        "tuple"), MEMBERSET("memberSet"), MEASURE("measure"),
    CRX_DTYPE_UNKNOWN("crxDTypeUnknown"), CRX_DTYPE_STRING("crxDTypeString"), CRX_DTYPE_INT8(
        "crxDTypeInt8"), CRX_DTYPE_UINT8(
        "crxDTypeUInt8"), CRX_DTYPE_INT16(
        "crxDTypeInt16"), CRX_DTYPE_UINT16("crxDTypeUInt16"), CRX_DTYPE_INT32(
        "crxDTypeInt32"), CRX_DTYPE_UINT32(
        "crxDTypeUInt32"), CRX_DTYPE_INT64(
        "crxDTypeInt64"), CRX_DTYPE_UINT64("crxDTypeUInt64"), CRX_DTYPE_FLOAT(
        "crxDTypeFloat"), CRX_DTYPE_DOUBLE("crxDTypeDouble"), CRX_DTYPE_DECIMAL(
        "crxDTypeDecimal"), CRX_DTYPE_DATE(
        "crxDTypeDate"), CRX_DTYPE_TIME("crxDTypeTime"), CRX_DTYPE_DATETIME(
        "crxDTypeDatetime"), CRX_DTYPE_DTINTERVAL(
        "crxDTypeDTInterval"), CRX_DTYPE_YMINTERVAL("crxDTypeYMInterval"),
    CRX_DTYPE_BLOB("crxDTypeBlob"), CRX_DTYPE_ROW_ITERATOR("crxDTypeRowIterator"), CRX_DTYPE_DIM_ITERATOR(
        "crxDTypeDimIterator"), CRX_DTYPE_MASTER_DATASET(
        "crxDTypeMasterDataset"), CRX_DTYPE_VARIANT(
        "crxDTypeVariant"),
    CRX_DTYPE_BINARY("crxDTypeBinary"), CRX_DTYPE_VARBINARY("crxDTypeVarBinary"),
    CRX_DTYPE_MEMBERUNIQUENAME("crxDTypeMemberUniqueName"), CRX_DTYPE_MEMBERCAPTION(
        "crxDTypeMemberCaption"), CRX_DTYPE_DIMENSIONUNIQUENAME(
        "crxDTypeDimensionUniqueName"), CRX_DTYPE_PARENTUNIQUENAME(
        "crxDTypeParentUniqueName"), CRX_DTYPE_DESCRIPTION(
        "crxDTypeDescription"), CRX_DTYPE_HIERARCHYUNIQUENAME(
        "crxDTypeHierarchyUniqueName"), CRX_DTYPE_PARENTLEVEL(
        "crxDTypeParentLevel"), CRX_DTYPE_LEVELUNIQUENAME(
        "crxDTypeLevelUniqueName"), CRX_DTYPE_LEVELNUMBER(
        "crxDTypeLevelNumber"), CRX_DTYPE_LEVELLABEL(
        "crxDTypeLevelLabel"), CRX_DTYPE_FORMATTEDVALUE(
        "crxDTypeFormattedValue"),
    CRX_DTYPE_FONT("crxDTypeFont"), CRX_DTYPE_FORECOLOR("crxDTypeForeColor"), CRX_DTYPE_BACKCOLOR(
        "crxDTypeBackColor"), CRX_DTYPE_FONTFLAGS("crxDTypeFontFlags"),
    CRX_DTYPE_ORDINAL("crxDTypeOrdinal"), CRX_DTYPE_NESTEDDIM("crxDTypeNestedDim"), CRX_DTYPE_NUMBEROFPARENTS(
        "crxDTypeNumberOfParents"), CRX_DTYPE_MEMBERTYPE(
        "crxDTypeMemberType"), CRX_DTYPE_HASCHILDREN(
        "crxDTypeHasChildren"), CRX_DTYPE_EXTERNALBUFFER("crxDTypeExternalBuffer"),
    CRX_DTYPE_TEXTBLOB("crxDTypeTextBlob"), CRX_DTYPE_MIME("crxDTypeMIME"), CRX_DTYPE_URL(
        "crxDTypeURL"), CRX_DTYPE_CURRENCY(
        "crxDTypeCurrency"), CRX_DTYPE_TIMETZ("crxDTypeTimeTZ"), CRX_DTYPE_DATETIMETZ(
        "crxDTypeDatetimeTZ"),
    CRX_DTYPE_LISTTYPE1("crxDTypeArgumentListType1"), CRX_DTYPE_LISTTYPE2(
        "crxDTypeArgumentListType2"), CRX_DTYPE_RESULTTYPE_CONTEXTDEPENDENT(
        "crxDTypeResultTypeContextDependent");

    private final String fdsKeyword;
    /**
     * -1 for every constant built through the one-argument constructor.
     */
    private final int parameterDataTypePosition;

    // Lookup table
    private static final Map<String, FDSDataTypeEnum> FDS_ENUM_MAP =
        new HashMap<String, FDSDataTypeEnum>(FDSDataTypeEnum.values().length);

    // initialize the FDS enum map
    static {
        // The loop fills the table in declaration order, so if two constants shared a keyword, the
        // later one would win. Lookups are exact and case-sensitive: "dateTime" finds DATETIME,
        // but "datetime" finds nothing.
        for (final FDSDataTypeEnum e : FDSDataTypeEnum.values()) {
            FDSDataTypeEnum.FDS_ENUM_MAP.put(e.toFDSKeyword(), e);
        }
    }

    /**
     * Ordinary types have no parameter slot, so this constructor delegates with -1.
     */
    FDSDataTypeEnum(String theFdsKeyword) {
        this(theFdsKeyword, -1);
    }

    FDSDataTypeEnum(String theFdsKeyword, int theParameterDataTypePosition) {
        this.fdsKeyword = theFdsKeyword;
        this.parameterDataTypePosition = theParameterDataTypePosition;
    }

    public String toFDSKeyword() {
        return this.fdsKeyword;
    }

    public int getParameterDataTypePosition() {
        return this.parameterDataTypePosition;
    }

    /**
     * Returns the FDSDataTypeEnum for a given FDS keyword.
     * 
     * @param fdsKeyword, the string keyword used to lookup
     * @return enum constant if present in the map,null otherwise.
     */
    public static FDSDataTypeEnum fromFDS(String fdsKeyword) {
        // Returns null for a keyword that is not in the table, including a null key, which HashMap
        // accepts. Callers must check the result before using it.
        return FDSDataTypeEnum.FDS_ENUM_MAP.get(fdsKeyword);
    }

    /**
     * Checks if from a semantic/functional standpoint, the target keyword is equivalent.
     * 
     * @param targetDataType, target to check for equivalence
     * @return true if equivalent or identical, false otherwise
     */
    public boolean isEquivalent(FDSDataTypeEnum targetDataType) {
        boolean isEquivalent = false;

        // The first branch accepts identity, ANY on either side, and ANY_VALUE paired with any
        // value type in either order; for example, DATE against ANY_VALUE is true because
        // isValueType lists DATE. Every branch tests both orders, so the result does not depend on
        // which side is the receiver. It is not transitive, though: FLOAT and STRING each match
        // ANY_VALUE, but not each other.
        if (this == targetDataType
            || (this == ANY_VALUE && targetDataType.isValueType())
            || (this.isValueType() && targetDataType == ANY_VALUE)
            || this == ANY
            || targetDataType == ANY) {
            isEquivalent = true;
        } else if ((this == NUMERIC && (targetDataType == FLOAT || targetDataType == INTEGER))
            || (this == FLOAT && (targetDataType == NUMERIC || targetDataType == INTEGER))
            || (this == INTEGER && (targetDataType == FLOAT || targetDataType == NUMERIC))) {
            // NUMERIC, FLOAT and INTEGER all match one another. Sized variants such as INT32 or
            // FLOAT64 are not in this group, so they match only themselves, ANY, and nothing else
            // here.
            isEquivalent = true;
        } else if ((this == SET && targetDataType == MEMBERSET)
            || (this == MEMBERSET && targetDataType == SET)) {
            // SET and MEMBERSET are treated as interchangeable.
            isEquivalent = true;
        } else if ((this == STRING && targetDataType == CHARACTER)
            || (this == CHARACTER && targetDataType == STRING)) {
            // STRING and CHARACTER are treated as interchangeable; CHARACTER_LENGTH16 and
            // CHARACTER_LENGTH32 are not included.
            isEquivalent = true;
        }

        return isEquivalent;
    }

    /**
     * The value types are the scalar kinds that ANY_VALUE stands for in isEquivalent. ANY_VALUE
     * counts as one of them itself.
     */
    public boolean isValueType() {
        switch (this) {
            case ANY_VALUE:
            case CHARACTER:
            case DATE:
            case DATETIME:
            case FLOAT:
            case INTEGER:
            case NUMERIC:
            case STRING:
            case TIME:
            case TIMEINTERVAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * ANY_VALUE counts as numeric, while the sized kinds such as INT64, DECIMAL and FLOAT32 do
     * not.
     */
    public boolean isNumeric() {
        switch (this) {
            case ANY_VALUE:
            case FLOAT:
            case INTEGER:
            case NUMERIC:
                return true;
            default:
                return false;
        }
    }

    /**
     * The dimensional kinds: dimensions, hierarchies, levels, members, sets, tuples and measures.
     */
    public boolean isOLAP() {
        switch (this) {
            case DIMENSION:
            case HIERARCHY:
            case LEVEL:
            case MEASURE:
            case MEMBER:
            case MEMBERSET:
            case SET:
            case TUPLE:
                return true;
            default:
                return false;
        }
    }
}
