package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.values.Value;

/**
 * <p>interface for a dynamic field, oft-times a property within a
 * {@link MetadataRecord}.
 */
public interface IDynamicField extends IExternalizable, Cloneable, Comparable<Object> {
	/** Type code for indeterminate dynamic field type.*/
	static public final int NULL_TYPE		= -1;

	/** Type code for {@link Boolean Boolean}. */
	static public final int BOOLEAN_TYPE	=  0;
	/** Type code for {@link Byte Byte}. */
	static public final int BYTE_TYPE		=  1;
	/** Type code for {@link Short Short}. */
	static public final int SHORT_TYPE		=  2;
	/** Type code for {@link Integer Integer}. */
	static public final int INT_TYPE		=  3;
	/** Type code for {@link Long Long}. */
	static public final int LONG_TYPE		=  4;
	/** Type code for {@link Float Float}. */
	static public final int FLOAT_TYPE		=  5;
	/** Type code for {@link Double Double}. */
	static public final int DOUBLE_TYPE		=  6;

	/** Type code for {@link String String}. */
	static public final int STRING_TYPE		=  7;

	/** Type code for {@link Value com.norbevia.xqe.data.values.Value}. */
	static public final int VALUE_TYPE		=  8;

	/**
	 * @return the name for this dynamic field. 
	 */
	String getName();

	/**
	 * @return one of the type code constants, indicating how the meta-data should be used.
	 */
	int getTypeCode();

	/**
	 * @return true if the value is null, otherwise false
	 */
	boolean isNull();
	
	/**
	 * @return Boxed (encapsulates primitive in object) value.
	 */
	Object objectValue();

	/**
	 * Typed getters: call only the one that matches getTypeCode(); the others may throw
	 * ClassCastException.
	 */
	boolean booleanValue() throws ClassCastException;
	byte byteValue() throws ClassCastException;
	short shortValue() throws ClassCastException;
	int intValue() throws ClassCastException;
	long longValue() throws ClassCastException;
	float floatValue() throws ClassCastException;
	double doubleValue() throws ClassCastException;

	String stringValue() throws ClassCastException;
	
	Value value() throws ClassCastException;

	/**
	 * Typed setters follow the same rule as the getters: only the one for this field's type is
	 * expected to work.
	 */
	void setBooleanValue(boolean theValue) throws ClassCastException;
	void setByteValue(byte theValue) throws ClassCastException;
	void setShortValue(short theValue) throws ClassCastException;
	void setIntValue(int theValue) throws ClassCastException;
	void setLongValue(long theValue) throws ClassCastException;
	void setFloatValue(float theValue) throws ClassCastException;
	void setDoubleValue(double theValue) throws ClassCastException;

	void setStringValue(String theValue) throws ClassCastException;
	
	void setValue(Value theValue) throws ClassCastException;
}
