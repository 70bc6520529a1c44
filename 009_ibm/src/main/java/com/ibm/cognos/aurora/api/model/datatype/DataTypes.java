/*
 * Owns the data type instances. Types without parameters are shared singletons, and strings and
 * decimals are built from their length or their precision and scale, with the unbounded string
 * reusing one instance. widestCompatibleType merges two types and fromXSDType maps schema names.
 * The encode/decode pairs write the base type and then its parameters, and both decoders build the
 * result through make, so they return the same shared instances as the getters.
 */
package com.ibm.cognos.aurora.api.model.datatype;

import com.ibm.cognos.aurora.api.util.EncoderContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.dom4j.Element;

/**
 * The data types: shared instances of the types without parameters, factories for the others,
 * the widest type two types fit in, the type of an XML schema type name, and writing and reading
 * a type (binary: base type ordinal then its parameters; XML: attributes "baseType", "length",
 * "precision", "scale").
 */
public final class DataTypes
{
    private static final IDataType UNKNOWN = new SimpleDataType(BaseDataType.UNKNOWN);
    private static final IDataType OBJECT = new SimpleDataType(BaseDataType.OBJECT);
    private static final IDataType BOOLEAN = new SimpleDataType(BaseDataType.BOOLEAN);
    private static final IDataType TIME = new SimpleDataType(BaseDataType.TIME);
    private static final IDataType TIMESTAMP = new SimpleDataType(BaseDataType.TIMESTAMP);
    private static final DateType DATE = new DateType();
    private static final NumericType INTEGER = new NumericType(BaseDataType.INTEGER);
    private static final NumericType LONG = new NumericType(BaseDataType.LONG);
    private static final NumericType FLOAT = new NumericType(BaseDataType.FLOAT);
    private static final NumericType DOUBLE = new NumericType(BaseDataType.DOUBLE);
    /**
     * Integer.MAX_VALUE as the length means an unbounded string; getStringType returns this
     * instance for that length.
     */
    private static final StringType STRING = new StringType(Integer.MAX_VALUE);

    private static final String ATTR_BASE_TYPE = "baseType";
    private static final String ATTR_LENGTH = "length";
    private static final String ATTR_PRECISION = "precision";
    private static final String ATTR_SCALE = "scale";

    private DataTypes()
    {
    }

    public static IDataType getUnknownType()
    {
        return UNKNOWN;
    }

    public static IDataType getObjectType()
    {
        return OBJECT;
    }

    public static IDataType getBooleanType()
    {
        return BOOLEAN;
    }

    public static NumericType getIntegerType()
    {
        return INTEGER;
    }

    public static NumericType getLongType()
    {
        return LONG;
    }

    public static NumericType getFloatType()
    {
        return FLOAT;
    }

    public static NumericType getDoubleType()
    {
        return DOUBLE;
    }

    public static DecimalType getDecimalType(int precision)
    {
        // A precision-only decimal has scale 0, so getDecimalType(10) gives DECIMAL(10,0).
        return new DecimalType(precision, 0);
    }

    public static DecimalType getDecimalType(int precision, int scale)
    {
        return new DecimalType(precision, scale);
    }

    public static StringType getStringType(int maxLength)
    {
        // Only the unbounded length reuses the shared instance; any other length, including 0 or a
        // negative one, builds a new StringType.
        return maxLength == Integer.MAX_VALUE ? STRING : new StringType(maxLength);
    }

    public static DateType getDateType()
    {
        return DATE;
    }

    public static IDataType getTimeType()
    {
        return TIME;
    }

    public static IDataType getTimestampType()
    {
        return TIMESTAMP;
    }

    /**
     * @return the narrowest type both types' values fit in: the same type; the longer string; the
     *         wider number (a decimal wide enough for both decimals, a double when a decimal meets a
     *         floating type); a timestamp for date/time mixes; else a string.
     */
    public static IDataType widestCompatibleType(IDataType t1, IDataType t2)
    {
        // A null or UNKNOWN side never widens anything and the other side is returned as is, so
        // two nulls give null and UNKNOWN with UNKNOWN gives t2.
        if (t1 == null || t1.getBaseType() == BaseDataType.UNKNOWN)
        {
            return t2;
        }
        // Types with the same name are returned unchanged, so DECIMAL(10,2) with DECIMAL(10,2)
        // gives t1 without building a new type.
        if (t2 == null || t2.getBaseType() == BaseDataType.UNKNOWN || t1.equals(t2))
        {
            return t1;
        }
        BaseDataType b1 = t1.getBaseType();
        BaseDataType b2 = t2.getBaseType();
        if (b1 == BaseDataType.STRING && b2 == BaseDataType.STRING)
        {
            // The casts rely on every STRING-based type being a StringType, as getStringType and
            // make build them; lengths 20 and 50 give 50.
            return getStringType(Math.max(((StringType) t1).getMaxLength(), ((StringType) t2).getMaxLength()));
        }
        if (b1.isNumeric() && b2.isNumeric())
        {
            if (b1 == BaseDataType.DECIMAL && b2 == BaseDataType.DECIMAL)
            {
                DecimalType d1 = (DecimalType) t1;
                DecimalType d2 = (DecimalType) t2;
                int scale = Math.max(d1.getScale(), d2.getScale());
                // Keeps the most digits before the point and the most after: DECIMAL(10,2) with
                // DECIMAL(8,4) has 8 integer digits and scale 4, giving DECIMAL(12,4). The
                // precision is capped at 38, so very wide inputs lose integer digits rather than
                // scale.
                int intDigits = Math.max(d1.getPrecision() - d1.getScale(), d2.getPrecision() - d2.getScale());
                return getDecimalType(Math.min(DecimalType.MAX_PRECISION, intDigits + scale), scale);
            }
            if (b1 == BaseDataType.DECIMAL || b2 == BaseDataType.DECIMAL)
            {
                BaseDataType other = b1 == BaseDataType.DECIMAL ? b2 : b1;
                if (other == BaseDataType.INTEGER || other == BaseDataType.LONG)
                {
                    DecimalType d = (DecimalType) (b1 == BaseDataType.DECIMAL ? t1 : t2);
                    // An int needs 10 digits and a long 19, so DECIMAL(5,2) with LONG keeps scale
                    // 2 and 19 integer digits, giving DECIMAL(21,2).
                    int intDigits = Math.max(d.getPrecision() - d.getScale(), other == BaseDataType.INTEGER ? 10 : 19);
                    return getDecimalType(Math.min(DecimalType.MAX_PRECISION, intDigits + d.getScale()), d.getScale());
                }
                // A decimal with FLOAT or DOUBLE gives the shared DOUBLE, trading exactness for
                // range.
                return DOUBLE;
            }
            // What remains are pairs among INTEGER, LONG, FLOAT and DOUBLE, and the later ordinal
            // wins, so LONG with FLOAT gives FLOAT.
            return b1.ordinal() >= b2.ordinal() ? t1 : t2;
        }
        if (b1.isTemporal() && b2.isTemporal())
        {
            // Two different temporal types, such as DATE and TIME, widen to TIMESTAMP.
            return TIMESTAMP;
        }
        // Every other mix, such as BOOLEAN with INTEGER or a string with a number, becomes the
        // unbounded string.
        return STRING;
    }

    /**
     * @return the type of an XML schema type name ("xs:string", "xsd:decimal", "int", ...); a
     *         string of the given length for names it doesn't know.
     */
    public static IDataType fromXSDType(String xsdType, Integer precision, int scale)
    {
        // Drops any prefix up to the first colon. A name without a colon is kept whole because
        // indexOf gives -1. Null becomes the empty name, which matches nothing and ends as a
        // string.
        String t = xsdType == null ? "" : xsdType.substring(xsdType.indexOf(':') + 1);
        // A missing precision reads as 0, which the decimal and string cases treat as not given.
        int p = precision == null ? 0 : precision.intValue();
        if (t.equals("boolean"))
        {
            return BOOLEAN;
        }
        if (t.equals("int") || t.equals("short") || t.equals("byte") || t.equals("unsignedShort") || t.equals("unsignedByte"))
        {
            return INTEGER;
        }
        if (t.equals("long") || t.equals("integer") || t.equals("unsignedInt") || t.equals("nonNegativeInteger")
                || t.equals("positiveInteger") || t.equals("negativeInteger") || t.equals("nonPositiveInteger"))
        {
            return LONG;
        }
        if (t.equals("float"))
        {
            return FLOAT;
        }
        if (t.equals("double"))
        {
            return DOUBLE;
        }
        if (t.equals("decimal"))
        {
            // Without a positive precision a decimal gets 38 digits and the given scale, e.g.
            // xs:decimal with scale 2 gives DECIMAL(38,2).
            return getDecimalType(p > 0 ? p : DecimalType.MAX_PRECISION, scale);
        }
        if (t.equals("date"))
        {
            return DATE;
        }
        if (t.equals("time"))
        {
            return TIME;
        }
        if (t.equals("dateTime"))
        {
            return TIMESTAMP;
        }
        // Unknown names, xs:string among them, give a string whose length is the precision (50
        // gives length 50), or the shared unbounded string when no precision is given.
        return getStringType(p > 0 ? p : Integer.MAX_VALUE);
    }

    /**
     * Here a is the string length or the decimal precision, and b is the decimal scale. Other
     * bases ignore both and get their shared instance, and UNKNOWN, the one constant not listed,
     * falls to the default.
     */
    private static IDataType make(BaseDataType base, int a, int b)
    {
        switch (base)
        {
            case STRING:
                return getStringType(a);
            case DECIMAL:
                return getDecimalType(a, b);
            case INTEGER:
                return INTEGER;
            case LONG:
                return LONG;
            case FLOAT:
                return FLOAT;
            case DOUBLE:
                return DOUBLE;
            case BOOLEAN:
                return BOOLEAN;
            case DATE:
                return DATE;
            case TIME:
                return TIME;
            case TIMESTAMP:
                return TIMESTAMP;
            case OBJECT:
                return OBJECT;
            default:
                return UNKNOWN;
        }
    }

    public static void encodeBinary(DataOutput out, EncoderContext ctx, IDataType type) throws IOException
    {
        // One byte holds the ordinal; after it only a StringType adds its length, and only a
        // DecimalType adds precision then scale.
        out.writeByte(type.getBaseType().ordinal());
        if (type instanceof StringType)
        {
            out.writeInt(((StringType) type).getMaxLength());
        }
        else if (type instanceof DecimalType)
        {
            out.writeInt(((DecimalType) type).getPrecision());
            out.writeInt(((DecimalType) type).getScale());
        }
    }

    public static IDataType decodeBinary(DataInput in, EncoderContext ctx) throws IOException
    {
        // Reads fields in the order encodeBinary writes them; the byte indexes values(), so the
        // enum order must match the writer's.
        BaseDataType base = BaseDataType.values()[in.readByte()];
        int a = 0;
        int b = 0;
        if (base == BaseDataType.STRING)
        {
            a = in.readInt();
        }
        else if (base == BaseDataType.DECIMAL)
        {
            a = in.readInt();
            b = in.readInt();
        }
        return make(base, a, b);
    }

    public static void encodeElement(Element elem, EncoderContext ctx, IDataType type)
    {
        elem.addAttribute(ATTR_BASE_TYPE, type.getBaseType().name());
        if (type instanceof StringType)
        {
            elem.addAttribute(ATTR_LENGTH, String.valueOf(((StringType) type).getMaxLength()));
        }
        else if (type instanceof DecimalType)
        {
            elem.addAttribute(ATTR_PRECISION, String.valueOf(((DecimalType) type).getPrecision()));
            elem.addAttribute(ATTR_SCALE, String.valueOf(((DecimalType) type).getScale()));
        }
    }

    public static IDataType decodeElement(Element elem, EncoderContext ctx)
    {
        // valueOf needs the exact constant name that encodeElement writes and throws
        // IllegalArgumentException for anything else.
        BaseDataType base = BaseDataType.valueOf(elem.attributeValue(ATTR_BASE_TYPE));
        int a = 0;
        int b = 0;
        if (base == BaseDataType.STRING)
        {
            a = Integer.parseInt(elem.attributeValue(ATTR_LENGTH));
        }
        else if (base == BaseDataType.DECIMAL)
        {
            a = Integer.parseInt(elem.attributeValue(ATTR_PRECISION));
            b = Integer.parseInt(elem.attributeValue(ATTR_SCALE));
        }
        return make(base, a, b);
    }
}
