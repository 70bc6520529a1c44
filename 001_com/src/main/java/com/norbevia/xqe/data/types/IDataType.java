package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IValue;
import com.ibm.icu.text.Collator;

/**
 * A common interface for describing basic types
 */
public interface IDataType extends IEncodable
{
	/**
	 * Returns the unique code associated with this Data Type
	 */
	public byte getCCLTypeCode();
	
	/**
	 * Returns the JDBC type code associated with this Data Type
	 */
	public int getJDBCType();
	
	/**
	 * Returns the sub type associated with this data type
	 */
	public DataSubType getSubType();
	
	/**
	 * Returns the base data type associated with this data type
	 * Returns the DataType of the value if this is a collection type
	 */
	public IDataType getBaseDataType();
	
	/**
	 * Method used to get the type of the datatype
	 * @return datatype name
	 */
	public String getTypeName();
	
	/**
	 * Method used to get the subtype of the datatype
	 * @return datatype name
	 */
	public String getSubTypeName();	
	
	/**
	 * Returns the type name including sub-type.
	 */
	public String getSQLTypeName();
	
	/**
	 * Returns the SQL text for the data type. This is used to create the SQL type string which is passed to SQL vendors
	 */
	public String getSQLText();

	/**
	 * Returns a unique capabilities key for this data type
	 */
	public String getCapabilitiesKey();
	
	/**
	 * Method to create an IValue with the underlying definition of this datatype
	 * @return IValue
	 */
	public IValue createValue();
	
	/**
	 * Method to create an IValue for character like values
	 * @param collator Collator
	 * @return the value
	 */
	public IValue createValue(Collator collator);
	
	/**
	 * @return the precision of the type
	 */
	public int getPrecision();
	
	/**
	 * @return the scale of the type
	 */
	public int getScale();
	
	/**
	 * @return the length of the type
	 */
	public int getLength();

	/**
	 * @return the max length of the type
	 */
	public int getMaxLength();
	
	/**
	 * @return the length value of the type as needed by CCL message complier
	 */
	public int getCCLLength();
	
	/**
	 * @return true if the type has a precision
	 */
	public boolean hasPrecision();
	
	/**
	 * @return true if the type has a scale
	 */
	public boolean hasScale();
	
	/**
	 * Returns the storage size in bytes of the most restrictive data type based on this data type
	 * @return Size in bytes
	 */
	public int sizeOf();
	
	/**
	 * @return true if the data type is an integer type
	 */
	public boolean isInteger();
	
	/**
	 * @return true if the data type is a double type
	 */
	public boolean isDouble();
	
	/**
	 * @return true if the data type is a boolean type
	 */
	public boolean isBoolean();
	
	/**
	 * @return true if the data type is character binary type.
	 */
	public boolean isBinary();
	
	/**
	 * @return true if the data type is an approximate numeric type.
	 */
	public boolean isApproximateNumeric();
	
	/**
	 * @return true if the data type is an exact numeric type.
	 */
	public boolean isExactNumeric();
	
	/**
	 * @return true if the data type is a decimal type. NumericType is a parent of this type
	 */
	public boolean isDecimal();
	
	/**
	 * @return true if the data type is a floating point decimal. DecimalType is a parent of this type
	 */
	public boolean isFloatingPointDecimal();
	
	/**
	 * @return true if the data type is a fixed point decimal. DecimalType is a parent of this type
	 */
	public boolean isFixedPointDecimal();
	
	/**
	 * @return true if the data type is a numeric type. DecimalType is a parent of this type
	 */
	public boolean isNumeric();
	
	/**
	 * @return true if the data type is a date type
	 */
	public boolean isDate();
	
	/**
	 * @return true if the data type is a time type
	 */
	public boolean isTime();
	
	/**
	 * @return true if the data type is a timestamp type
	 */
	public boolean isTimestamp();
	
	/**
	 * @return true if the data type is a Date, Time, or TimeStamp. 
	 */
	public boolean isDatetime();
	
	/**
	 * @return true if the data type is a Time or Timestamp. 
	 */
	public boolean isTimeZoneBearing();
	
	/**
	 * @return true if the data type is an Interval. 
	 */
	public boolean isInterval();
	
	/**
	 * @return true if the data type is a Blob. 
	 */
	public boolean isBlob();
	
	/**
	 * @return true if the data type is a Clob. 
	 */
	public boolean isClob();
	
	/**
	 * @return true if the data type is a multiset. 
	 */
	public boolean isMultiset();
	
	/**
	 * @return true if the data type is an array. 
	 */
	public boolean isArray();
	
	/**
	 * @return true if the data type is a variant. 
	 */
	public boolean isVariant();
	
	/**
	 * Returns the model name for the data type
	 */
	public String toModelType();
	
	/**
	 * @return true if the data type is a Null type.
	 */
	public boolean isNullType();
	
	/**
	 * @return true if the data type is a Text type.  StringType is a parent of this type.
	 */
	public boolean isTextType();
	
	/**
	 * @return true if the data type is an XML type. 
	 */
	public boolean isXML();
	
	/**
	 * @return true if the data type is a JSON type. 
	 */
	public boolean isJSON();

	/**
	 * @return true if the data type is a Period type
	 */
	public boolean isPeriod();

	/**
	 * @return the encoded size of a value of this type
	 */
	public int getEncodedValueSize();

	/**
	 * Returns if this data type is exactly equivalent to another data type.
	 * This method differentiates from the equals method in areas like strings 
	 * where the equals only cares about type and precision, this method also
	 * cares about things like subtype and collation sequence. 
	 */
	public boolean exactlyEquivalent(Object obj);
}
