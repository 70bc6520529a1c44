package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.TimeWithTZValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds a single value from the result of an XMLA query. Each property and measure value is
 * assigned a data-type (selected from a limited list), and the actual value is serialized as a
 * string. This class offers a variety of conversion calls to get the value in other types.
 */
public final class XMLAValue
{
    /**
     * OK means value holds a typed Java object. NULL means value is ignored and reads as null.
     * ERROR means value holds an XMLAErrorValue and dataType is UNKNOWN.
     */
    private static enum StateEnum
    {
        OK,
        NULL,
        ERROR
    }

    /**
     * The shared null instances are handed out by nullOf. They are only safe to share as long as
     * the package-private setters are never called on them, because those setters would change the
     * shared state for every holder.
     */
    public static final XMLAValue NULL_UNKNOWN = new XMLAValue( ValueTypeEnum.UNKNOWN );
    public static final XMLAValue NULL_VARIANT = new XMLAValue( ValueTypeEnum.VARIANT );
    public static final XMLAValue NULL_STRING = new XMLAValue( ValueTypeEnum.STRING );
    public static final XMLAValue NULL_BOOLEAN = new XMLAValue( ValueTypeEnum.BOOLEAN );
    public static final XMLAValue NULL_INT16 = new XMLAValue( ValueTypeEnum.INT16 );
    public static final XMLAValue NULL_INT32 = new XMLAValue( ValueTypeEnum.INT32 );
    public static final XMLAValue NULL_INT64 = new XMLAValue( ValueTypeEnum.INT64 );
    public static final XMLAValue NULL_BIG_INTEGER = new XMLAValue( ValueTypeEnum.BIG_INTEGER );
    public static final XMLAValue NULL_FLOAT32 = new XMLAValue( ValueTypeEnum.FLOAT32 );
    public static final XMLAValue NULL_FLOAT64 = new XMLAValue( ValueTypeEnum.FLOAT64 );
    public static final XMLAValue NULL_BIG_DECIMAL = new XMLAValue( ValueTypeEnum.BIG_DECIMAL );
    public static final XMLAValue NULL_TIME_WITH_TZ = new XMLAValue(
            ValueTypeEnum.TIME_WITH_TZ );
    public static final XMLAValue NULL_DATE_WITH_TZ = new XMLAValue(
            ValueTypeEnum.DATE_WITH_TZ );
    public static final XMLAValue NULL_DATETIME_WITH_TZ = new XMLAValue(
            ValueTypeEnum.DATETIME_WITH_TZ );

    // Literal strings for conversion.
    private final static String TRUE_UCASE = "TRUE";
    private final static String TRUE_LCASE = "true";
    private final static String ONE = "1";
    private final static String INDETERMINATE_FORM = "-1.#IND";
    private final static String NAN = "NaN";
    private final static String NAN2 = "NAN";
    private final static String SNAN = "1.#SNAN";
    private final static String QNAN = "1.#QNAN";
    private final static String POS_INFINITY = "Infinity";
    private final static String NEG_INFINITY = "-Infinity";
    private final static String POS_INF = "INF";
    private final static String NEG_INF = "-INF";
    private final static String POS_1_INF = "1.#INF";
    private final static String NEG_1_INF = "-1.#INF";
    private final static String GMT_SUFFIX = "+00:00";
    private final static String SPACE = " ";

    // Used to parse XML schema date/time value strings.
    private static DatatypeFactory xmlSchemaTypeFactory = null;
    /**
     * The factory is created once when the class loads and is shared by every parse. If it cannot
     * be created, the wrapped exception aborts class initialization, and the class cannot be used.
     */
    static
    {
        try
        {
            xmlSchemaTypeFactory = DatatypeFactory.newInstance();
        }
        catch ( Exception ex )
        {
            throw XQERuntimeException.wrap( ex );
        }
    }

    private ValueTypeEnum dataType;
    private StateEnum state;
    private Object value;

    /**
     * Create an initial "unknown" null value.
     */
    private XMLAValue()
    {
        dataType = ValueTypeEnum.UNKNOWN;
        state = StateEnum.NULL;
        value = null;
    }

    /**
     * Create an initial null value of the given data type.
     * 
     * @param theDataType The data type of the null value.
     */
    private XMLAValue( ValueTypeEnum theDataType )
    {
        dataType = theDataType;
        state = StateEnum.NULL;
        value = null;
    }

    /**
     * Get the type of the value held by this instance.
     * 
     * @return The type. If the value is null, then this is the type that it would be.
     */
    public ValueTypeEnum getDataType()
    {
        return dataType;
    }

    /**
     * Get whether the value of this instance is null.
     * 
     * @return True if null, else false.
     */
    public boolean isNull()
    {
        return ( StateEnum.NULL == state );
    }

    /**
     * Get whether this instance holds an error.
     * 
     * @return True if it holds an error, else false.
     */
    public boolean isError()
    {
        return ( StateEnum.ERROR == state );
    }

    /**
     * Get whether this value instance is a floating point NaN value.
     * 
     * @return True if non-null, non-error, and is NaN, else false.
     */
    public boolean isNan()
    {
        if ( isNull() || isError() )
        {
            return false;
        }
        // Only FLOAT32 and FLOAT64 are tested. This relies on set() and the parsers turning NaN
        // tokens into real NaN values.
        switch ( dataType )
        {
            case FLOAT32:
                return getFloat().isNaN();
            case FLOAT64:
                return getDouble().isNaN();
            default:
                // Not float or double. Can't be NaN.
                return false;
        }
    }

    /**
     * Get whether this value instance is a floating point Infinity value.
     * 
     * @return True if non-null, non-error, and is Infinity.
     */
    public boolean isInfinity()
    {
        if ( isNull() || isError() )
        {
            return false;
        }
        switch ( dataType )
        {
            case FLOAT32:
                return getFloat().isInfinite();
            case FLOAT64:
                return getDouble().isInfinite();
            default:
                // Not float or double. Can't be Infinity.
                return false;
        }
    }

    /**
     * Get whether this value instance is a positive floating point Infinity value.
     * 
     * @return True if non-null, non-error, and is positive Infinity.
     */
    public boolean isPositiveInfinity()
    {
        if ( isNull() || isError() )
        {
            return false;
        }
        switch ( dataType )
        {
            case FLOAT32:
                return getFloat().floatValue() == Float.POSITIVE_INFINITY;
            case FLOAT64:
                return getDouble().doubleValue() == Double.POSITIVE_INFINITY;
            default:
                // Not float or double. Can't be Infinity.
                return false;
        }
    }

    /**
     * Get whether this value instance is a negative floating point Infinity value.
     * 
     * @return True if non-null, non-error, and is negative Infinity.
     */
    public boolean isNegativeInfinity()
    {
        if ( isNull() || isError() )
        {
            return false;
        }
        switch ( dataType )
        {
            case FLOAT32:
                return getFloat().floatValue() == Float.NEGATIVE_INFINITY;
            case FLOAT64:
                return getDouble().doubleValue() == Double.NEGATIVE_INFINITY;
            default:
                // Not float or double. Can't be Infinity.
                return false;
        }
    }

    /**
     * Get whether this instance holds a value of an integral type (implemented using an
     * integral-capable Java class).
     * 
     * @return True if the value is non-error and of any integer type, else false.
     */
    public boolean isIntegralType()
    {
        // A NULL value still reports its type here, because only ERROR is excluded.
        if ( isError() )
        {
            return false;
        }
        switch ( dataType )
        {
            case INT16:
            case INT32:
            case INT64:
            case BIG_INTEGER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Get whether this instance holds a value of a floating-point type (implemented using a
     * floating-point-capable Java class).
     * 
     * @return True if the value is non-error and of any float or double type, else false.
     */
    public boolean isFloatingPointType()
    {
        if ( isError() )
        {
            return false;
        }
        switch ( dataType )
        {
            case FLOAT32:
            case FLOAT64:
                return true;
            default:
                return false;
        }
    }

    /**
     * Get whether this instance holds a value of a numeric type (implemented using a numeric Java
     * class).
     * 
     * @return True if the value is non-error and of any numeric type, else false.
     */
    public boolean isNumericType()
    {
        if ( isError() )
        {
            return false;
        }
        switch ( dataType )
        {
            case FLOAT32:
            case FLOAT64:
            case INT16:
            case INT32:
            case INT64:
            case BIG_INTEGER:
            case BIG_DECIMAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Get the {@link XMLAErrorValue} instance embedded in this object.
     * 
     * @return The error value, or null if the contained value is non-error.
     */
    public XMLAErrorValue getError()
    {
        if ( ! isError() )
        {
            return null;
        }
        return (XMLAErrorValue)value;
    }

    /**
     * Get the value as a Java object. If the value is an error value, that object will be returned.
     * Note that a NULL value always translates to a Java null.
     * 
     * @return The value as an Object.
     */
    public Object getValue()
    {
        if ( isNull() )
        {
            return null;
        }
        return value;
    }

    /**
     * Get the value as a String. Note that a NULL value always translates to a Java null.
     * 
     * @return The value as a string.
     */
    public String getString()
    {
        // The NULL check comes first, so an error never reaches the typed switch.
        if ( isNull() )
        {
            return null;
        }
        if ( isError() )
        {
            return value.toString();
        }
        switch ( dataType )
        {
            case UNKNOWN:
            case STRING:
                return (String)value;
            default:
                return value.toString();
        }
    }

    /**
     * Get the value as a Boolean. This may be a conversion. Numeric fixed and floating point zero
     * means false, anything else means true. The string "TRUE", "true" or "1" yields true, otherwise
     * false. Note that a NULL value always translates to a Java null.
     * 
     * @return The value as a Boolean.
     */
    public Boolean getBoolean()
    {
        if ( isNull() || isError() )
        {
            return null;
        }
        switch ( dataType )
        {
            // Floating values are truncated toward zero before the test. For example, 0.5 gives
            // false and 1.5 gives true.
            case FLOAT32:
            {
                Float tmpFloat = (Float)value;
                return ( tmpFloat.intValue() != 0 );
            }
            case FLOAT64:
            {
                Double tmpDbl = (Double)value;
                return ( tmpDbl.longValue() != 0L );
            }
            case INT16:
            {
                Short tmpShort = (Short)value;
                return ( tmpShort.shortValue() != 0 );
            }
            case INT32:
            {
                Integer tmpInt = (Integer)value;
                return ( tmpInt.intValue() != 0 );
            }
            case INT64:
            {
                Long tmpLong = (Long)value;
                return ( tmpLong.longValue() != 0L );
            }
            // Only the low 64 bits are tested. A BigInteger equal to 2^64 has zero low bits and
            // converts to false.
            case BIG_INTEGER:
            {
                BigInteger tmpBigInt = (BigInteger)value;
                return ( tmpBigInt.longValue() != 0L );
            }
            case BIG_DECIMAL:
            {
                BigDecimal tmpBigDec = (BigDecimal)value;
                return ( tmpBigDec.longValue() != 0L );
            }
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                return parseBoolean( tmpStr );
            }
            case BOOLEAN:
            {
                return (Boolean)value;
            }
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.BOOLEAN );
                return null;
            }
        }
    }

    /**
     * Get the value as a Short. This may require a conversion. Note that a NULL value always
     * translates to a Java null.
     * 
     * @return The value as a Short.
     */
    public Short getShort()
    {
        if ( isNull() || isError() )
        {
            return null;
        }
        // Narrowing conversions keep Java primitive semantics. An INT32 of 70000 becomes the short
        // 4464, and a float is truncated toward zero.
        switch ( dataType )
        {
            case FLOAT32:
            {
                Float tmpFloat = (Float)value;
                return tmpFloat.shortValue();
            }
            case FLOAT64:
            {
                Double tmpDbl = (Double)value;
                return tmpDbl.shortValue();
            }
            case INT16:
            {
                return (Short)value;
            }
            case INT32:
            {
                Integer tmpInt = (Integer)value;
                return tmpInt.shortValue();
            }
            case INT64:
            {
                Long tmpLong = (Long)value;
                return tmpLong.shortValue();
            }
            case BIG_INTEGER:
            {
                BigInteger tmpBigInt = (BigInteger)value;
                return tmpBigInt.shortValue();
            }
            case BIG_DECIMAL:
            {
                BigDecimal tmpBigDec = (BigDecimal)value;
                return tmpBigDec.shortValue();
            }
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                return parseShort( tmpStr );
            }
            case BOOLEAN:
            {
                Boolean tmpBool = (Boolean)value;
                if ( tmpBool.booleanValue() )
                {
                    return (short)1;
                }
                else
                {
                    return (short)0;
                }
            }
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.INT32 );
                return null;
            }
        }
    }

    /**
     * Get the value as an Integer. This may require a conversion. Note that a NULL value always
     * translates to a Java null.
     * 
     * @return The value as an Integer.
     */
    public Integer getInteger()
    {
        if ( isNull() || isError() )
        {
            return null;
        }
        // Narrowing follows Java primitive rules. An INT64 of 2^32 + 5 becomes 5, and NaN becomes
        // 0.
        switch ( dataType )
        {
            case FLOAT32:
            {
                Float tmpFloat = (Float)value;
                return tmpFloat.intValue();
            }
            case FLOAT64:
            {
                Double tmpDbl = (Double)value;
                return tmpDbl.intValue();
            }
            case INT16:
            {
                Short tmpShort = (Short)value;
                return tmpShort.intValue();
            }
            case INT32:
            {
                return (Integer)value;
            }
            case INT64:
            {
                Long tmpLong = (Long)value;
                return tmpLong.intValue();
            }
            case BIG_INTEGER:
            {
                BigInteger tmpBigInt = (BigInteger)value;
                return tmpBigInt.intValue();
            }
            case BIG_DECIMAL:
            {
                BigDecimal tmpBigDec = (BigDecimal)value;
                return tmpBigDec.intValue();
            }
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                return parseInt( tmpStr );
            }
            case BOOLEAN:
            {
                Boolean tmpBool = (Boolean)value;
                if ( tmpBool.booleanValue() )
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.INT32 );
                return null;
            }
        }
    }

    /**
     * Get the value as a Long. This may require a conversion. Note that a NULL value always
     * translates to a Java null.
     * 
     * @return The value as a Long.
     */
    public Long getLong()
    {
        if ( isNull() || isError() )
        {
            return null;
        }
        switch ( dataType )
        {
            // A float or double is truncated toward zero and saturates at the long limits. NaN
            // becomes 0.
            case FLOAT32:
            {
                Float tmpFloat = (Float)value;
                return tmpFloat.longValue();
            }
            case FLOAT64:
            {
                Double tmpDbl = (Double)value;
                return tmpDbl.longValue();
            }
            case INT16:
            {
                Short tmpShort = (Short)value;
                return tmpShort.longValue();
            }
            case INT32:
            {
                Integer tmpInt = (Integer)value;
                return tmpInt.longValue();
            }
            case INT64:
            {
                return (Long)value;
            }
            case BIG_INTEGER:
            {
                BigInteger tmpBigInt = (BigInteger)value;
                return tmpBigInt.longValue();
            }
            case BIG_DECIMAL:
            {
                BigDecimal tmpBigDec = (BigDecimal)value;
                return tmpBigDec.longValue();
            }
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                return parseLong( tmpStr );
            }
            case BOOLEAN:
            {
                Boolean tmpBool = (Boolean)value;
                if ( tmpBool.booleanValue() )
                {
                    return 1L;
                }
                else
                {
                    return 0L;
                }
            }
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.INT64 );
                return null;
            }
        }
    }

    /**
     * Get the value as a Float. This may require a conversion. Note that a NULL value always
     * translates to a Java null. Note also that integral values larger than Float.MAXVALUE can be
     * converted, but the resulting float might only be a subset of the intended value.
     * 
     * @return The value as a Float.
     */
    public Float getFloat()
    {
        if ( isNull() || isError() )
        {
            return null;
        }
        switch ( dataType )
        {
            case FLOAT32:
            {
                return (Float)value;
            }
            case FLOAT64:
            {
                Double tmpDbl = (Double)value;
                return tmpDbl.floatValue();
            }
            case INT16:
            {
                Short tmpShort = (Short)value;
                return tmpShort.floatValue();
            }
            case INT32:
            {
                Integer tmpInt = (Integer)value;
                return tmpInt.floatValue();
            }
            case INT64:
            {
                Long tmpLong = (Long)value;
                return tmpLong.floatValue();
            }
            case BIG_INTEGER:
            {
                BigInteger tmpBigInt = (BigInteger)value;
                return tmpBigInt.floatValue();
            }
            case BIG_DECIMAL:
            {
                BigDecimal tmpBigDec = (BigDecimal)value;
                return tmpBigDec.floatValue();
            }
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                return parseFloat( tmpStr );
            }
            case BOOLEAN:
            {
                Boolean tmpBool = (Boolean)value;
                if ( tmpBool.booleanValue() )
                {
                    return 1.0f;
                }
                else
                {
                    return 0.0f;
                }
            }
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.FLOAT32 );
                return null;
            }
        }
    }

    /**
     * Get the value as a Double. This may require a conversion. Note that a NULL value always
     * translates to a Java null. It should be noted that integral values larger than Double.MAX_VALUE can be
     * converted, but the resulting double might only be a subset.
     * 
     * @return The value as a Double.
     */
    public Double getDouble()
    {
        if ( isNull() || isError() )
        {
            return null;
        }
        switch ( dataType )
        {
            case FLOAT32:
            {
                Float tmpFloat = (Float)value;
                return tmpFloat.doubleValue();
            }
            case FLOAT64:
            {
                return (Double)value;
            }
            case INT16:
            {
                Short tmpShort = (Short)value;
                return tmpShort.doubleValue();
            }
            case INT32:
            {
                Integer tmpInt = (Integer)value;
                return tmpInt.doubleValue();
            }
            case INT64:
            {
                Long tmpLong = (Long)value;
                return tmpLong.doubleValue();
            }
            case BIG_INTEGER:
            {
                BigInteger tmpBigInt = (BigInteger)value;
                return tmpBigInt.doubleValue();
            }
            case BIG_DECIMAL:
            {
                BigDecimal tmpBigDec = (BigDecimal)value;
                return tmpBigDec.doubleValue();
            }
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                return parseDouble( tmpStr );
            }
            case BOOLEAN:
            {
                Boolean tmpBool = (Boolean)value;
                if ( tmpBool.booleanValue() )
                {
                    return 1.0;
                }
                else
                {
                    return 0.0;
                }
            }
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.FLOAT64 );
                return null;
            }
        }
    }

    /**
     * Get the value as a BigInteger. This may require a conversion. Note that a NULL value always
     * translates to a Java null. The following conversions to a BigInteger will result in a loss of
     * information:<br>
     * <br>
     * <li>From a <tt>Float</tt>.
     * <li>From a <tt>Double</tt>.
     * 
     * @return The value as a BigInteger.
     */
    public BigInteger getBigInteger()
    {
        if ( isNull() || isError() )
        {
            return null;
        }
        switch ( dataType )
        {
            // The value passes through a long, so the fraction is lost and magnitudes beyond the
            // long range saturate. For example, 1e30 becomes Long.MAX_VALUE.
            case FLOAT32:
            {
                Float tmpFloat = (Float)value;
                return BigInteger.valueOf( tmpFloat.longValue() );
            }
            case FLOAT64:
            {
                Double tmpDbl = (Double)value;
                return BigInteger.valueOf( tmpDbl.longValue() );
            }
            case INT16:
            {
                Short tmpShort = (Short)value;
                return BigInteger.valueOf( tmpShort.longValue() );
            }
            case INT32:
            {
                Integer tmpInt = (Integer)value;
                return BigInteger.valueOf( tmpInt.longValue() );
            }
            case INT64:
            {
                Long tmpLong = (Long)value;
                return BigInteger.valueOf( tmpLong);
            }
            case BIG_INTEGER:
            {
                return (BigInteger)value;
            }
            case BIG_DECIMAL:
            {
                BigDecimal tmpBigDec = (BigDecimal)value;
                return tmpBigDec.toBigInteger();
            }
            // A string is passed to the BigInteger constructor without the empty-string rule used
            // by the other parsers. An empty or non-integer text therefore throws
            // NumberFormatException.
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                return new BigInteger( tmpStr );
            }
            case BOOLEAN:
            {
                Boolean tmpBool = (Boolean)value;
                if ( tmpBool.booleanValue() )
                {
                    return BigInteger.valueOf( 1L );
                }
                else
                {
                    return BigInteger.valueOf( 0L );
                }
            }
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.BIG_INTEGER );
                return null;
            }
        }
    }

    /**
     * Get the value as a BigDecimal. This may require a conversion. Note that a NULL value always
     * translates to a Java null.
     * 
     * @return The value as a BigDecimal.
     */
    public BigDecimal getBigDecimal()
    {
        if ( isNull() || isError() )
        {
            return null;
        }
        switch ( dataType )
        {
            // The float is widened to a double first, then BigDecimal.valueOf uses that double's
            // string form. For example, 0.1f becomes about 0.10000000149011612. NaN or infinity
            // makes valueOf throw.
            case FLOAT32:
            {
                Float tmpFloat = (Float)value;
                return BigDecimal.valueOf( tmpFloat.doubleValue() );
            }
            case FLOAT64:
            {
                Double tmpDbl = (Double)value;
                return BigDecimal.valueOf( tmpDbl.doubleValue() );
            }
            case INT16:
            {
                Short tmpShort = (Short)value;
                return BigDecimal.valueOf( tmpShort.longValue() );
            }
            case INT32:
            {
                Integer tmpInt = (Integer)value;
                return BigDecimal.valueOf( tmpInt.longValue() );
            }
            case INT64:
            {
                Long tmpLong = (Long)value;
                return BigDecimal.valueOf( tmpLong.longValue() );
            }
            case BIG_INTEGER:
            {
                BigInteger tmpBigInt = (BigInteger)value;
                return new BigDecimal( tmpBigInt );
            }
            case BIG_DECIMAL:
            {
                return (BigDecimal)value;
            }
            // A string goes directly to the BigDecimal constructor. An empty or malformed text
            // throws NumberFormatException.
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                return new BigDecimal( tmpStr );
            }
            case BOOLEAN:
            {
                Boolean tmpBool = (Boolean)value;
                if ( tmpBool.booleanValue() )
                {
                    return BigDecimal.valueOf( 1L );
                }
                else
                {
                    return BigDecimal.valueOf( 0L );
                }
            }
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.BIG_DECIMAL );
                return null;
            }
        }
    }

    /**
     * Get the value as a TimeWithTZValue. This may require a conversion. If the value instance is
     * null, then the returned object will be in a null state. If the value instance is an error,
     * then the returned object will be in an error state.
     * 
     * @return A TimeWithTZValue, never null.
     */
    public TimeWithTZValue getTime()
    {
        // The result object always exists. NULL and ERROR are reported through its state, not
        // through a Java null.
        TimeWithTZValue result = DataValueFactory.createTimeWithTZValue();
        if ( isNull() )
        {
            result.setNull();
            return result;
        }
        else if ( isError() )
        {
            result.setState( ValueState.ERROR );
            return result;
        }

        // A DATE_WITH_TZ value is not convertible to a time, so it falls to the conversion error.
        switch ( dataType )
        {
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                result.set( parseXSDDateTime( tmpStr ) );
            }
                break;
            case TIME_WITH_TZ:
            {
                TimeWithTZValue tmpTime = (TimeWithTZValue)value;
                result.set( tmpTime );
            }
                break;
            case DATETIME_WITH_TZ:
            {
                TimestampWithTZValue tmpTS = (TimestampWithTZValue)value;
                result.set( tmpTS.getCalendar() );
            }
                break;
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.TIME_WITH_TZ );
            }
                break;
        }
        return result;
    }

    /**
     * Get the value as a DateValue. This may require a conversion. If the value instance is null,
     * then the returned object will be in a null state. If the value instance is an error, then the
     * returned object will be in an error state.
     * 
     * @return A DateValue, never null.
     */
    public DateValue getDate()
    {
        DateValue result = DataValueFactory.createDateValue();
        if ( isNull() )
        {
            result.setNull();
            return result;
        }
        else if ( isError() )
        {
            result.setState( ValueState.ERROR );
            return result;
        }

        // A TIME_WITH_TZ value is not convertible to a date, so it falls to the conversion error.
        switch ( dataType )
        {
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                result.set( parseXSDDateTime( tmpStr ) );
            }
                break;
            case DATETIME_WITH_TZ:
            {
                TimestampWithTZValue tmpTS = (TimestampWithTZValue)value;
                result.set( tmpTS.getDate() );
            }
                break;
            case DATE_WITH_TZ:
            {
                DateValue tmpTime = (DateValue)value;
                result.set( tmpTime );
            }
                break;
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.DATE_WITH_TZ );
            }
                break;
        }
        return result;
    }

    /**
     * Get the value as a TimestampWithTZValue. This may require a conversion. If the value instance
     * is null, then the returned object will be in a null state. If the value instance is an error,
     * then the returned object will be in an error state.
     * 
     * @return A TimestampWithTZValue, never null.
     */
    public TimestampWithTZValue getDateTime()
    {
        TimestampWithTZValue result = DataValueFactory.createTimestampWithTZValue();
        if ( isNull() )
        {
            result.setNull();
            return result;
        }
        else if ( isError() )
        {
            result.setState( ValueState.ERROR );
            return result;
        }

        // Every stored date or time type can be widened to a timestamp through its calendar.
        switch ( dataType )
        {
            case UNKNOWN:
            case STRING:
            {
                String tmpStr = (String)value;
                // A string with neither 'Z' nor '+' has no UTC or east-of-UTC zone. It may still
                // end in a west-of-UTC offset such as "-05:00". The dashes inside a date part are
                // not offsets, so only a "-hh:mm" at the very end counts as a zone.
                if ( (tmpStr.indexOf('Z') == -1) && (tmpStr.indexOf('+') == -1)) {
                	// No time zone given, unless it ends in a negative offset: assume GMT.
                	Pattern expression=Pattern.compile( "-[0-9][0-9]:[0-9][0-9]$" );
                	Matcher matcher = expression.matcher(tmpStr);
                    // When no trailing offset is found, "+00:00" is appended, so the text is
                    // parsed as GMT instead of with no zone. For example, "10:15:00" becomes
                    // "10:15:00+00:00". A text already ending in "-05:00" is left unchanged.
                    if (!matcher.find()) 
                		tmpStr += GMT_SUFFIX;                		
                }
                result.set( parseXSDDateTime( tmpStr ) );
            }
                break;
            case TIME_WITH_TZ:
            {
                TimeWithTZValue tmpTime = (TimeWithTZValue)value;
                result.set( tmpTime.getCalendar() );
            }
                break;
            case DATETIME_WITH_TZ:
            {
                TimestampWithTZValue tmpTS = (TimestampWithTZValue)value;
                result.set( tmpTS );
            }
                break;
            case DATE_WITH_TZ:
            {
                DateValue tmpTime = (DateValue)value;
                result.set( tmpTime.getCalendar() );
            }
                break;
            default:
            {
                throwConversionError( value, dataType, ValueTypeEnum.DATETIME_WITH_TZ );
            }
                break;
        }
        return result;
    }

    /**
     * Initialize this instance by parsing a serialized value as the given type.
     * 
     * @param valueString The serialized value.
     * @param valueType The type of the value to create.
     */
    void set( String valueString, ValueTypeEnum valueType )
    {
        // The state, type and value are reset first, so nothing from an earlier value survives a
        // reused instance. A null string then leaves the instance NULL of the requested type.
        state = StateEnum.OK;
        dataType = valueType;
        value = null;
        
        if ( null == valueString )
        {
            state = StateEnum.NULL;
            return;
        }

        // The string is converted eagerly, so a malformed text fails here with an
        // XQERuntimeException rather than on a later getter. An empty string yields 0, 0.0 or
        // false for the numeric and boolean types. For BIG_INTEGER, BIG_DECIMAL and the date/time
        // types, an empty string goes straight to the parser.
        switch ( valueType )
        {
            case FLOAT32:
                value = parseFloat( valueString );
                break;
            case FLOAT64:
                value = parseDouble( valueString );
                break;
            case INT16:
                value = parseShort( valueString );
                break;
            case INT32:
                value = parseInt( valueString );
                break;
            case INT64:
                value = parseLong( valueString );
                break;
            case BIG_INTEGER:
                value = new BigInteger( valueString );
                break;
            case BIG_DECIMAL:
                value = new BigDecimal( valueString );
                break;
            case UNKNOWN:
            case STRING:
                value = valueString;
                break;
            case BOOLEAN:
                value = parseBoolean( valueString );
                break;
            // Date and time types are stored as value objects built from the parsed calendar, so
            // the getters can copy them without parsing again.
            case TIME_WITH_TZ:
                value = DataValueFactory.createTimeWithTZValue();
                ( (TimeWithTZValue)value ).set( parseXSDDateTime( valueString ) );
                break;
            case DATETIME_WITH_TZ:
                value = DataValueFactory.createTimestampWithTZValue();
                ( (TimestampWithTZValue)value ).set( parseXSDDateTime( valueString ) );
                break;
            case DATE_WITH_TZ:
                value = DataValueFactory.createDateValue();
                ( (DateValue)value ).set( parseXSDDateTime( valueString ) );
                break;
            default:
                throwConversionError( value, ValueTypeEnum.STRING, valueType );
        }
    }

    /**
     * Set the instance value and datatype. The type will be set to BOOLEAN. If the value is null,
     * the state will be set to NULL, otherwise to OK.
     * 
     * @param booleanValue True, False, or null.
     */
    void setBoolean( Boolean booleanValue )
    {
        value = booleanValue;
        dataType = ValueTypeEnum.BOOLEAN;
        if ( null == booleanValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }

    /**
     * Set the instance value and datatype. The type will be set to INT16. If the value is null,
     * the state will be set to NULL, otherwise to OK.
     * 
     * @param shortValue A number or null.
     */
    void setShort( Short shortValue )
    {
        value = shortValue;
        dataType = ValueTypeEnum.INT16;
        if ( null == shortValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }

    /**
     * Set the instance value and datatype. The type will be set to INT32. If the value is null,
     * the state will be set to NULL, otherwise to OK.
     * 
     * @param intValue A number or null.
     */
    void setInteger( Integer intValue )
    {
        value = intValue;
        dataType = ValueTypeEnum.INT32;
        if ( null == intValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }

    /**
     * Set the instance value and datatype. The type will be set to INT64. If the value is null,
     * the state will be set to NULL, otherwise to OK.
     * 
     * @param longValue A number or null.
     */
    void setLong( Long longValue )
    {
        value = longValue;
        dataType = ValueTypeEnum.INT64;
        if ( null == longValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }

    /**
     * Set the instance value and datatype. The type will be set to FLOAT32. If the value is null,
     * the state will be set to NULL, otherwise to OK.
     * 
     * @param floatValue A number or null.
     */
    void setFloat( Float floatValue )
    {
        value = floatValue;
        dataType = ValueTypeEnum.FLOAT32;
        if ( null == floatValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }

    /**
     * Set the instance value and datatype. The type will be set to FLOAT64. If the value is null,
     * the state will be set to NULL, otherwise to OK.
     * 
     * @param doubleValue A number or null.
     */
    void setDouble( Double doubleValue )
    {
        value = doubleValue;
        dataType = ValueTypeEnum.FLOAT64;
        if ( null == doubleValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }

    /**
     * Set the instance value and datatype. The type will be set to BIG_INTEGER. If the value is
     * null, the state will be set to NULL, otherwise to OK.
     * 
     * @param bigIntValue A number or null.
     */
    void setBigInteger( BigInteger bigIntValue )
    {
        value = bigIntValue;
        dataType = ValueTypeEnum.BIG_INTEGER;
        if ( null == bigIntValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }

    /**
     * Set the instance value and datatype. The type will be set to BIG_DECIMAL. If the value is
     * null, the state will be set to NULL, otherwise to OK.
     * 
     * @param bigDecValue A number or null.
     */
    void setBigDecimal( BigDecimal bigDecValue )
    {
        value = bigDecValue;
        dataType = ValueTypeEnum.BIG_DECIMAL;
        if ( null == bigDecValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }

    /**
     * Set the instance value and datatype. The type will be set to DATE_WITH_TZ. If the value is
     * null, the state will be set to NULL, otherwise to OK.
     * 
     * @param dateValue A Date or null.
     */
    void setDate( DateValue dateValue )
    {
        value = dateValue;
        dataType = ValueTypeEnum.DATE_WITH_TZ;
        if ( null == dateValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }

    /**
     * Set the instance value and datatype. The type will be set to TIME_WITH_TZ. If the value is
     * null, the state will be set to NULL, otherwise to OK.
     * 
     * @param timeValue A time or null.
     */
    void setTime( TimeWithTZValue timeValue )
    {
        value = timeValue;
        dataType = ValueTypeEnum.TIME_WITH_TZ;
        if ( null == timeValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }

    /**
     * Initialize with a datetime value.
     *  
     * @param tsWithTZValue The TS value to set.
     */
    void setDateTime( TimestampWithTZValue tsWithTZValue )
    {
        value = tsWithTZValue;
        dataType = ValueTypeEnum.DATETIME_WITH_TZ;
        if ( null == tsWithTZValue )
        {
            state = StateEnum.NULL;
        }
        else
        {
            state = StateEnum.OK;
        }
    }
    
    /**
     * Set this instance to hold an error.
     * 
     * @param error Holds the complete error information.
     */
    void setError( XMLAErrorValue error )
    {
        // An error forgets the previous type, so type queries see UNKNOWN from then on.
        state = StateEnum.ERROR;
        dataType = ValueTypeEnum.UNKNOWN;
        value = error;
    }

    /**
     * Dump this value instance in annotated XML.
     * 
     * @param writer The XML output stream. The element is written as a child of the current
     *            element of that stream.
     */
    public void dumpXML( XMLStreamWriter writer )
            throws XMLStreamException
    {
        writer.writeStartElement( "XMLAValue" );
        writer.writeAttribute( "state", state.toString() );
        writer.writeAttribute( "dataType", dataType.toString() );
        // For a NULL value, only the state and type attributes are written. The element has no
        // text.
        if ( !isNull() )
        {
            writer.writeCharacters( getString() );
        }
        writer.writeEndElement();
    }

    /**
     * Compare two value instances for equality. The type, state, and underlying value must all be
     * the same.
     * 
     * @param other The instance to compare.
     * @return True if they are equal.
     */
    @Override
    public boolean equals( Object other )
    {
        if ( this == other )
        {
            return true;
        }
        if ( other == null )
        {
            return false;
        }
        if ( !( other instanceof XMLAValue ) )
        {
            // Any non-XMLAValue is never equal to a value instance.
            return false;
        }
        XMLAValue otherValue = (XMLAValue)other;
        if ( dataType != otherValue.dataType )
        {
            return false;
        }
        if ( state != otherValue.state )
        {
            return false;
        }
        // A NULL instance keeps value as null, so two NULL instances of the same type compare
        // equal.
        if ( value == null )
        {
            return otherValue.value == null;
        }
        return value.equals( otherValue.value );
    }

    /**
     * Get the hash code for this instance.
     * 
     * @return Hash code.
     */
    @Override
    public int hashCode()
    {
        // The hash is built from the same three fields that equals compares.
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append( dataType );
        hcb.append( state );
        hcb.append( value );
        return hcb.toHashCode();
    }

    /**
     * Make a string from this value. If it is null-valued, the string "null" is returned.
     */
    @Override
    public String toString()
    {
        // For an ERROR instance, this returns the error object's string.
        if ( isNull() )
        {
            return "null";
        }
        else
        {
            return value.toString();
        }
    }
    
    /**
     * Create a new XMLAValue instance holding an error.
     * 
     * @param value The error.
     * @return A new XMLAValue holding the error.
     */
    public static XMLAValue errorOf( XMLAErrorValue value )
    {
        // The no-argument constructor starts as an UNKNOWN null, and setError then replaces its
        // state.
        XMLAValue result = new XMLAValue();
        result.setError( value );
        return result;
    }

    /**
     * Get the shared static null instance of the specified type.
     * 
     * @param type The type of the null instance to return.
     * @return The shared null XMLAValue of that type, or null for an unrecognized type.
     */
    public static XMLAValue nullOf( ValueTypeEnum type )
    {
        // VARIANT has a shared null instance here, but the conversion getters have no case for it.
        switch ( type )
        {
            case FLOAT32:
                return NULL_FLOAT32;
            case FLOAT64:
                return NULL_FLOAT64;
            case INT16:
                return NULL_INT16;
            case INT32:
                return NULL_INT32;
            case INT64:
                return NULL_INT64;
            case BIG_INTEGER:
                return NULL_BIG_INTEGER;
            case BIG_DECIMAL:
                return NULL_BIG_DECIMAL;
            case UNKNOWN:
                return NULL_UNKNOWN;
            case STRING:
                return NULL_STRING;
            case BOOLEAN:
                return NULL_BOOLEAN;
            case TIME_WITH_TZ:
                return NULL_TIME_WITH_TZ;
            case DATETIME_WITH_TZ:
                return NULL_DATETIME_WITH_TZ;
            case DATE_WITH_TZ:
                return NULL_DATE_WITH_TZ;
            case VARIANT:
                return NULL_VARIANT;
            default:
            {
                return null;
            }
        }
    }

    /**
     * Create a new instance, set to the specified value.
     * 
     * @param value The value to set.
     * @return A new XMLAValue of STRING type initialized to the specified value.
     */
    public static XMLAValue valueOf( String value )
    {
        // The STRING type stores the text as given, with no parsing. A null argument gives a NULL
        // STRING instance.
        XMLAValue result = new XMLAValue();
        result.set( value, ValueTypeEnum.STRING );
        return result;
    }

    /**
     * Create a new instance, set to parse the value to the specified type.
     * 
     * @param value The value to set.
     * @param type The type to parse the value as.
     * @return A new XMLAValue of the specified type initialized to the specified value.
     */
    public static XMLAValue valueOf( String value, ValueTypeEnum type )
    {
        XMLAValue result = new XMLAValue();
        result.set( value, type );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of BOOLEAN type initialized to the specified value.
     */
    public static XMLAValue valueOf( Boolean value )
    {
        XMLAValue result = new XMLAValue();
        result.setBoolean( value );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of INT16 type initialized to the specified value.
     */
    public static XMLAValue valueOf( Short value )
    {
        XMLAValue result = new XMLAValue();
        result.setShort( value );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of INT32 type initialized to the specified value.
     */
    public static XMLAValue valueOf( Integer value )
    {
        XMLAValue result = new XMLAValue();
        result.setInteger( value );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of INT64 type initialized to the specified value.
     */
    public static XMLAValue valueOf( Long value )
    {
        XMLAValue result = new XMLAValue();
        result.setLong( value );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of FLOAT32 type initialized to the specified value.
     */
    public static XMLAValue valueOf( Float value )
    {
        XMLAValue result = new XMLAValue();
        result.setFloat( value );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of FLOAT64 type initialized to the specified value.
     */
    public static XMLAValue valueOf( Double value )
    {
        XMLAValue result = new XMLAValue();
        result.setDouble( value );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of BIG_INTEGER type initialized to the specified value.
     */
    public static XMLAValue valueOf( BigInteger value )
    {
        XMLAValue result = new XMLAValue();
        result.setBigInteger( value );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of BIG_DECIMAL type initialized to the specified value.
     */
    public static XMLAValue valueOf( BigDecimal value )
    {
        XMLAValue result = new XMLAValue();
        result.setBigDecimal( value );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of DATE_WITH_TZ type initialized to the specified value.
     */
    public static XMLAValue valueOf( DateValue value )
    {
        XMLAValue result = new XMLAValue();
        result.setDate( value );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of TIME_WITH_TZ type initialized to the specified value.
     */
    public static XMLAValue valueOf( TimeWithTZValue value )
    {
        XMLAValue result = new XMLAValue();
        result.setTime( value );
        return result;
    }

    /**
     * Create a new XMLAValue instance, set to the specified value.
     * 
     * @param value The value to set. If null, the state is set to NULL.
     * @return A new XMLAValue of DATETIME_WITH_TZ type initialized to the specified value.
     */
    public static XMLAValue valueOf( TimestampWithTZValue value )
    {
        XMLAValue result = new XMLAValue();
        result.setDateTime( value );
        return result;
    }

    /**
     * Create a Calendar object from an XSD dateTime string. The timezone of the calendar will be
     * set according to whatever is in the string.
     * 
     * @param xsdDateTime The string to parse.
     * @return A Calendar instance.
     */
    private static GregorianCalendar parseXSDDateTime( String xsdDateTime )
    {
        // The shared factory parses the lexical XSD form. A text the factory rejects fails here,
        // before the try block, so it is not wrapped in EXE_UnableToParseValue.
        XMLGregorianCalendar xmlCalendar = xmlSchemaTypeFactory.newXMLGregorianCalendar( xsdDateTime );
        GregorianCalendar parsedValue;
        try
        {
            // Any failure while converting to a GregorianCalendar is rethrown as
            // EXE_UnableToParseValue. The message holds the exception's simple class name, a
            // space, and its localized message.
            parsedValue = xmlCalendar.toGregorianCalendar();
        }
        catch ( Throwable t )
        {
            StringBuilder sb = new StringBuilder( t.getClass().getSimpleName() );
            sb.append( SPACE );
            sb.append( t.getLocalizedMessage() );
            throw new XQERuntimeException( XQEMessageKeys.EXE_UnableToParseValue, sb.toString() );
        }
        return parsedValue;
    }

    /**
     * Helper to parse a serialized-boolean.
     * 
     * @param booleanString The string to parse.
     * @return The resulting value. The empty string yields false.
     */
    private static boolean parseBoolean( String booleanString )
    {
        // Only "true", "TRUE" and "1" give true. Any other text, including "True" or "yes", gives
        // false and never throws.
        if ( booleanString.length() == 0 )
        {
            return false;
        }
        return ( "true".equals( booleanString ) || "TRUE".equals( booleanString ) || "1"
                .equals( booleanString ) );
    }

    /**
     * Helper to parse a serialized-short.
     * 
     * @param shortString The string to parse.
     * @return The resulting value. The empty string yields 0.
     */
    private static short parseShort( String shortString )
    {
        // An empty string yields 0 instead of throwing. Other failures, such as "40000"
        // overflowing a short, become EXE_UnableToParseValue.
        if ( shortString.length() == 0 )
        {
            return 0;
        }
        short parsedValue;
        try
        {
            parsedValue = Short.parseShort( shortString );
        }
        catch ( Throwable t )
        {
            StringBuilder sb = new StringBuilder( t.getClass().getSimpleName() );
            sb.append( SPACE );
            sb.append( t.getLocalizedMessage() );
            throw new XQERuntimeException( XQEMessageKeys.EXE_UnableToParseValue, sb.toString() );
        }
        return parsedValue;
    }

    /**
     * Helper to parse a serialized-integer.
     * 
     * @param intString The string to parse.
     * @return The resulting value. The empty string yields 0.
     */
    private static int parseInt( String intString )
    {
        // An empty string yields 0. Out-of-range text such as "3000000000" fails and is rethrown
        // as EXE_UnableToParseValue.
        if ( intString.length() == 0 )
        {
            return 0;
        }
        int parsedValue;
        try
        {
            parsedValue = Integer.parseInt( intString );
        }
        catch ( Throwable t )
        {
            StringBuilder sb = new StringBuilder( t.getClass().getSimpleName() );
            sb.append( SPACE );
            sb.append( t.getLocalizedMessage() );
            throw new XQERuntimeException( XQEMessageKeys.EXE_UnableToParseValue, sb.toString() );
        }
        return parsedValue;
    }

    /**
     * Helper to parse a serialized-long.
     * 
     * @param longString The string to parse.
     * @return The resulting value. The empty string yields 0.
     */
    private static long parseLong( String longString )
    {
        // An empty string yields 0. Any parse failure is rethrown as EXE_UnableToParseValue.
        if ( longString.length() == 0 )
        {
            return 0L;
        }
        long parsedValue;
        try
        {
            parsedValue = Long.parseLong( longString );
        }
        catch ( Throwable t )
        {
            StringBuilder sb = new StringBuilder( t.getClass().getSimpleName() );
            sb.append( SPACE );
            sb.append( t.getLocalizedMessage() );
            throw new XQERuntimeException( XQEMessageKeys.EXE_UnableToParseValue, sb.toString() );
        }
        return parsedValue;
    }

    /**
     * Helper to parse a serialized-Float.
     * 
     * @param floatString The string to parse.
     * @return The resulting value. The empty string yields 0.
     */
    private static float parseFloat( String floatString )
    {
        // The special tokens are checked before Float.parseFloat. Forms such as "1.#INF",
        // "-1.#IND" and "INF" are not accepted by the Java parser, while "NaN" and "Infinity" are.
        if ( floatString.length() == 0 )
        {
            return 0.0f;
        }
        else if ( stringIsNAN( floatString ) )
        {
            return Float.NaN;
        }
        else if ( stringIsNegativeInfinity( floatString ) )
        {
            return Float.NEGATIVE_INFINITY;
        }
        else if ( stringIsPositiveInfinity( floatString ) )
        {
            return Float.POSITIVE_INFINITY;
        }
        float parsedValue;
        try
        {
            parsedValue = Float.parseFloat( floatString );
        }
        catch ( Throwable t )
        {
            StringBuilder sb = new StringBuilder( t.getClass().getSimpleName() );
            sb.append( SPACE );
            sb.append( t.getLocalizedMessage() );
            throw new XQERuntimeException( XQEMessageKeys.EXE_UnableToParseValue, sb.toString() );
        }
        return parsedValue;
    }

    /**
     * Helper to parse a serialized-double.
     * 
     * @param doubleString The string to parse.
     * @return The resulting value. The empty string yields 0.
     */
    private static double parseDouble( String doubleString )
    {
        // The checks follow the same order as parseFloat. Empty, NaN, negative infinity and
        // positive infinity are tested before Double.parseDouble is tried.
        if ( doubleString.length() == 0 )
        {
            return 0.0d;
        }
        else if ( stringIsNAN( doubleString ) )
        {
            return Double.NaN;
        }
        else if ( stringIsNegativeInfinity( doubleString ) )
        {
            return Double.NEGATIVE_INFINITY;
        }
        else if ( stringIsPositiveInfinity( doubleString ) )
        {
            return Double.POSITIVE_INFINITY;
        }
        double parsedValue;
        try
        {
            parsedValue = Double.parseDouble( doubleString );
        }
        catch ( Throwable t )
        {
            StringBuilder sb = new StringBuilder( t.getClass().getSimpleName() );
            sb.append( SPACE );
            sb.append( t.getLocalizedMessage() );
            throw new XQERuntimeException( XQEMessageKeys.EXE_UnableToParseValue, sb.toString() );
        }
        return parsedValue;
    }

    /**
     * Helper to recognize the tokens that cause a Float to be NaN.
     * 
     * @param valueString A string to test.
     * @return True if the value is recognized as an NaN token.
     */
    private static boolean stringIsNAN( String valueString )
    {
        // Matching is exact and case-sensitive. "NaN" and "NAN" are accepted, but "nan" is not and
        // falls through to the numeric parser.
        return INDETERMINATE_FORM.equals( valueString ) ||
            NAN.equals( valueString ) ||
            NAN2.equals( valueString ) ||
            QNAN.equals( valueString ) ||
            SNAN.equals( valueString );
    }

    /**
     * Helper to recognize the tokens that cause a Float to be positive Infinity.
     * 
     * @param valueString A string to test.
     * @return True if the value is recognized as INF.
     */
    private static boolean stringIsPositiveInfinity( String valueString )
    {
        return POS_INFINITY.equals( valueString ) ||
            POS_INF.equals( valueString ) ||
            POS_1_INF.equals( valueString );
    }

    /**
     * Helper to recognize the tokens that cause a Float to be negative Infinity.
     * 
     * @param valueString A string to test.
     * @return True if the value is recognized as -INF.
     */
    private static boolean stringIsNegativeInfinity( String valueString )
    {
        // Negative infinity is tested before positive infinity in the parsers. Each token is
        // matched in full, so the order does not change the result.
        return NEG_INFINITY.equals( valueString ) ||
            NEG_INF.equals( valueString ) ||
            NEG_1_INF.equals( valueString );
    }

    /**
     * Throw a standard conversion error message.
     * 
     * @param theValue The value to convert.
     * @param fromType The original type.
     * @param toType The type to which it is being converted.
     * @throws XQERuntimeException Always.
     */
    private static void throwConversionError( Object theValue, ValueTypeEnum fromType, ValueTypeEnum toType )
            throws XQERuntimeException
    {
        // This always throws. The callers' following return null statements are never reached.
        throw new XQERuntimeException(
                XQEMessageKeys.DAT_GeneralConversionError,
                fromType.toString(),
                theValue.toString(),
                toType.toString() );
    }
}
