/*
 * Keeps one instance of each type without parameters and maps a kind to it in getType, which
 * builds a new DecimalType per call for DECIMAL. Because TemporalType forbids a zone on DATE,
 * there is a single DATE instance and two each for TIME and TIMESTAMP.
 */
package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * The shared instances of the parameterless types.
 */
public final class TypeFactory
{
    public static final Type BOOLEAN_TYPE = new Type(EIntrinsicType.BOOLEAN);
    public static final Type BYTE_TYPE = new Type(EIntrinsicType.BYTE);
    public static final Type SHORT_TYPE = new Type(EIntrinsicType.SHORT);
    public static final Type INT_TYPE = new Type(EIntrinsicType.INT);
    public static final Type LONG_TYPE = new Type(EIntrinsicType.LONG);
    public static final Type FLOAT_TYPE = new Type(EIntrinsicType.FLOAT);
    public static final Type DOUBLE_TYPE = new Type(EIntrinsicType.DOUBLE);
    public static final Type STRING_TYPE = new Type(EIntrinsicType.STRING);
    public static final Type BINARY_TYPE = new Type(EIntrinsicType.BINARY);
    public static final TemporalType DATE_TYPE = new TemporalType(EIntrinsicType.DATE, false);
    public static final TemporalType TIME_TYPE = new TemporalType(EIntrinsicType.TIME, false);
    public static final TemporalType TIME_TZ_TYPE = new TemporalType(EIntrinsicType.TIME, true);
    public static final TemporalType TIMESTAMP_TYPE = new TemporalType(EIntrinsicType.TIMESTAMP, false);
    public static final TemporalType TIMESTAMP_TZ_TYPE = new TemporalType(EIntrinsicType.TIMESTAMP, true);

    private TypeFactory()
    {
    }

    /**
     * The type of the given kind; DECIMAL needs its precision and scale, TIME and TIMESTAMP the
     * time zone flag.
     */
    public static Type getType(EIntrinsicType intrinsicType, int precision, int scale, boolean timeZone)
    {
        // Arguments a kind doesn't use are ignored: precision and scale for all but DECIMAL, the
        // flag for all but TIME and TIMESTAMP, so getType(DATE, 0, 0, true) gives DATE_TYPE
        // without error.
        switch (intrinsicType)
        {
            case BOOLEAN: return BOOLEAN_TYPE;
            case BYTE: return BYTE_TYPE;
            case SHORT: return SHORT_TYPE;
            case INT: return INT_TYPE;
            case LONG: return LONG_TYPE;
            case FLOAT: return FLOAT_TYPE;
            case DOUBLE: return DOUBLE_TYPE;
            case STRING: return STRING_TYPE;
            case BINARY: return BINARY_TYPE;
            // Each call returns a new object, so decimal types must be compared with equals, not
            // ==.
            case DECIMAL: return new DecimalType(precision, scale);
            case DATE: return DATE_TYPE;
            case TIME: return timeZone ? TIME_TZ_TYPE : TIME_TYPE;
            case TIMESTAMP: return timeZone ? TIMESTAMP_TZ_TYPE : TIMESTAMP_TYPE;
            // The switch names every EIntrinsicType constant, so this branch is reached only when
            // a kind is added to the enum without a case here.
            default: throw new IllegalArgumentException(String.valueOf(intrinsicType));
        }
    }
}
