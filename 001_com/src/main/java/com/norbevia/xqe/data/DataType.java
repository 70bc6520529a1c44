package com.norbevia.xqe.data;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.icu.text.Collator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * The base class for datatypes of simple type, such as int64, string, etc.
 */
public abstract class DataType implements IDataType, Serializable
{
    static final long serialVersionUID = 1419413984124906437L;

    private byte type;
    /**
     * Deliberately left out of equals and hashCode, so two types that differ only in nullability
     * compare equal.
     */
    private boolean nullable; //for Function Parameter check only.
                              // not to compare if two data types are equivalent
    private DataSubType subType;

    private static final String SPACE_CHAR = " ";
    private static final String UNDERSCORE_CHAR = "_";

    protected DataType(byte dType, DataSubType dSubType)
    {
        type = dType;
        subType = dSubType;
    }

    @Override
    public final byte getCCLTypeCode ()
    {
        return type;
    }

    @Override
    public int getJDBCType() { return java.sql.Types.OTHER; };

    @Override
    public IDataType getBaseDataType() { return this; };

    @Override
    public final DataSubType getSubType() { return subType; }

    @Override
    public String getSubTypeName() { return subType.getDataSubTypeName(); }

    /**
     * Relies on getTypeName, which a subclass must supply; the base class does not.
     */
    @Override
    public String getSQLTypeName() { return getTypeName().toUpperCase(); };

    // By default, return the SQL type name.
    @Override
    public String getSQLText() { return getSQLTypeName(); };

    // The type name with spaces replaced by underscores.
    @Override
    public String getCapabilitiesKey() { return StringUtils.replace(getTypeName(), SPACE_CHAR, UNDERSCORE_CHAR); };

    /**
     * Two data types are equal when their type codes are equal.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof DataType)
        {
            // Only the type code is compared. The subtype, the nullable flag and any precision or
            // scale a subclass carries are ignored, so subclasses that differ only in those must
            // use distinct codes.
            return type == (((DataType) other).type);
        }
        return false;
    }

    @Override
    public boolean exactlyEquivalent(Object other)
    {
        return equals(other);
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with equals, which also looks only at the type code.
        return type;
    }

    /**
     * Returns the precision of the type.
     * @note Derivations from this class have to override if they have a precision themselves
     *       and if so, need to define a different type code.
     * @return The type's precision.
     */
    @Override
    public int getPrecision()
    {
        return 0;
    }

    /**
    * Returns the scale of the type.
    * @note Derivations from this class have to override if they have a scale themselves
    *       and if so, need to define a different type code.
    * @return The type's scale.
    */
    @Override
    public int getScale()
    {
        return 0;
    }

    /**
     * Returns the length (number of bytes/octets) in bytes of the type.
     * @note Derivations from this class have to override if they have a length themselves
     *       and if so, need to define a different type code.
     * @return The type's length, -1 if no length.
     */
    @Override
    public int getLength()
    {
        return -1;
    }

    /**
     * Returns the maximum length (number of bytes/octets) in bytes of the type.
     * @return The type's max bytes, -1 if no length.
     */
    @Override
    public int getMaxLength()
    {
        // Equals getLength unless a subclass overrides it, so it is -1 when there is no length.
        return getLength();
    }

    /**
     * Returns the length, in terms of number of 8-bit bytes, needed by the CCL type of this type.
     * @return the length, in terms of number of 8-bit bytes, needed by the CCL type of this type.
     */
    @Override
    public int getCCLLength()
    {
        return getLength();
    }

    /**
     * Checks, whether the type has a precision.
     * @note Derivations from this class have to redefine if they have a precision themselves
     *       and if so, need to define a different type code.
     * @return True, if type has precision, false otherwise.
     */
    @Override
    public boolean hasPrecision()
    {
        return false;
    }

    /**
    * Checks, whether the type has a scale.
    * @note Derivations from this class have to redefine if they have a scale themselves
    *       and if so, need to define a different type code.
    * @return True, if type has scale, false otherwise.
    */
    @Override
    public boolean hasScale()
    {
        return false;
    }

    /**
     * Checks, whether the datatype is nullable
     * @return True, if datatype is nullable, false otherwise.
     */
    public boolean isNullable ()
    {
        return nullable;
    }

    public void setNullable(boolean isNullable)
    {
        nullable = isNullable;
    }

    @Override
    public String toString()
    {
        return getTypeName();
    }

    //
    // Operations that allow the handling and comparison of datatypes without modification.
    //  The functions provide consistent and limited querying.
    //

    @Override
    public int sizeOf()
    {
        return -1;
    }

    @Override
    public boolean isBoolean()
    {
        return DataTypeCode.isBoolean(type);
    }

    @Override
    public boolean isBinary()
    {
        return DataTypeCode.isBinary(type);
    }

    @Override
    public boolean isInteger()
    {
        return DataTypeCode.isInteger(type);
    }

    @Override
    public boolean isDouble()
    {
        return (type == DataTypeCode.CCLDTYPEDOUBLE);
    }

    @Override
    public boolean isExactNumeric()
    {
        return DataTypeCode.isExactNumeric(type);
    }

    @Override
    public boolean isDecimal()
    {
        return (type == DataTypeCode.CCLDTYPEDECIMAL);
    }

    @Override
    public boolean isFloatingPointDecimal()
    {
        // A decimal with precision 0 counts as floating-point. Since the base getPrecision always
        // returns 0, only a subclass that overrides it can ever be fixed-point.
        return (type == DataTypeCode.CCLDTYPEDECIMAL) && (getPrecision() == 0);
    }

    @Override
    public boolean isFixedPointDecimal()
    {
        return (type == DataTypeCode.CCLDTYPEDECIMAL) && (getPrecision() > 0);
    }

    @Override
    public boolean isApproximateNumeric()
    {
        return ((type == DataTypeCode.CCLDTYPEFLOAT) ||
                (type == DataTypeCode.CCLDTYPEDOUBLE));
    }

    @Override
    public boolean isNumeric()
    {
        return isExactNumeric() ||
               isApproximateNumeric();
    }

    @Override
    public boolean isDate()
    {
        // Only the date-without-time code counts. CCLDTYPEDATE (13) is not treated as a date here.
        return (type == DataTypeCode.CCLDTYPEDATE2);
    }

    @Override
    public boolean isTime()
    {
        return DataTypeCode.isTime(type);
    }

    @Override
    public boolean isTimestamp()
    {
        return DataTypeCode.isTimestamp(type);
    }

    @Override
    public boolean isDatetime()
    {
        return isDate () || isTime() || isTimestamp();
    }

    @Override
    public boolean isTimeZoneBearing()
    {
        return DataTypeCode.isTimeZoneBearing(type);
    }

    @Override
    public boolean isInterval()
    {
        return DataTypeCode.isInterval(type);
    }

    @Override
    public boolean isBlob()
    {
        return DataTypeCode.isBlob(type);
    }

    @Override
    public boolean isClob()
    {
        return DataTypeCode.isClob(type);
    }

    @Override
    public boolean isNullType()
    {
        return DataTypeCode.isNullType(type);
    }

    @Override
    public boolean isXML()
    {
        return DataTypeCode.isXMLType(type);
    }

    @Override
    public boolean isJSON()
    {
        return DataTypeCode.isJSONType(type);
    }
    
    public boolean isRowType()
    {
        return DataTypeCode.isRowType(type);
    }
    
    @Override
    public boolean isMultiset()
    {
        return DataTypeCode.isMultisetType(type);
    }
    
    @Override
    public boolean isArray()
    {
        return DataTypeCode.isArrayType(type);
    }

    @Override
    public boolean isVariant()
    {
        return DataTypeCode.isVariantType(type);
    }

    /**
     * PeriodDate, PeriodTime, PeriodTimeTZ, PeriodTimestamp, PeriodTimestampTZ
     * @return True, if the type is one of the period types, false otherwise.
     */
    @Override
    public boolean isPeriod()
    {
        return DataTypeCode.isPeriodType(type);
    }
    
    
    @Override
    public String toModelType()
    {
        // A subclass that supports a model type must override this; the base class always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isTextType()
    {
        return false;
    }

    // The collator is ignored by default.
    @Override
    public IValue createValue(Collator collator)
    {
    	// The collator is dropped, so a subclass that needs collation-aware values must override
    	// this.
    	return createValue();
    }
 
    @Override
    public void encode(XDataContext context, DataOutput oStream) throws IOException
    {
        // Encoding and decoding always throw here. Only subclasses that override both can be
        // serialized through a data context.
        throw new UnsupportedOperationException();
    } 
    
    @Override
    public void decode(XDataContext context, DataInput iStream) throws IOException
    {
        throw new UnsupportedOperationException();
    }
}
