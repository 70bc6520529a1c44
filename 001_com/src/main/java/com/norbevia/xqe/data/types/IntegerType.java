/*
 * Describes 32-bit integer columns as an exact numeric type with a fixed precision of 10, a 4-byte
 * storage size and JDBC INTEGER, and creates integer values bound to itself. The shared instance
 * uses type code 6 and scale 0. Subclasses reuse the same precision through the byte constructor,
 * passing their own code.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;

public class IntegerType extends ExactNumericType
{
	static final long serialVersionUID = -8678804802079977295L;
	public static final String TYPE_NAME = "integer";	
	public static final int MAX_PRECISION = 10;
	public static final int INT_SIZE = 4;
	/**
	 * Shared default instance, built by the no-argument constructor, so it has code 6, precision
	 * 10 and scale 0.
	 */
	public static final IntegerType INTEGERTYPE = new IntegerType();	
	
	IntegerType()
	{
		this(0);
	}

	/**
	 * For subclasses that carry their own type code; precision stays MAX_PRECISION and scale is 0.
	 */
	protected IntegerType(byte dType)
	{
		super(dType, MAX_PRECISION, 0);		
	}

	IntegerType(int theScale)
	{
		super((byte) 6, MAX_PRECISION, theScale);		
	}

	/**
	 * Constructor; the precision is always MAX_PRECISION
	 * @param thePrecision
	 * @param theScale
	 */
	IntegerType(int thePrecision, int theScale)
	{
		super((byte) 6, MAX_PRECISION, theScale);		
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#createValue()
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createIntegerValue(this);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getEncodedValueSize()
	 */
	@Override
	public int getEncodedValueSize()
	{
		return  IntegerValue.getEncodedSize();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getTypeName()
	 */
	@Override
	public String getTypeName()
	{
		return TYPE_NAME;
	}
	/**
	 * @see com.norbevia.xqe.data.types.IDataType#sizeOf()
	 */
	@Override
	public int sizeOf()
	{
		// sizeOf and getLength both return INT_SIZE, so both report 4 bytes for every integer type
		// that does not override them.
		return INT_SIZE;
	}
	/**
	 * @see com.norbevia.xqe.data.types.IDataType#getLength()
	 */
	public int getLength()
	{
		return INT_SIZE;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType.toModelType
	 */
	@Override
	public String toModelType()
	{
		return "int32";
	}
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getJDBCType()
 	 */
	@Override
	public int getJDBCType()
	{
		return java.sql.Types.INTEGER;
	}

}
