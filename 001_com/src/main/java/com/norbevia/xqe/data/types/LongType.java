package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.LongValue;

/**
 * 64-bit integer data type.
 */
public class LongType extends ExactNumericType
{
	/**
	 * The serialVersionUID equals IntegerType's, which is harmless only because the classes
	 * differ.
	 */
	static final long serialVersionUID = -8678804802079977295L;
	public static final String TYPE_NAME = "long";	
	/**
	 * 19 digits is the most a signed 64-bit value can hold.
	 */
	public static final int MAX_PRECISION = 19;
	public static final int LONG_SIZE = 8;
	public static final LongType LONGTYPE = new LongType();	
	
	/**
	 * Default Constructor
	 */
	protected LongType()
	{
		this(0);
	}

	/**
	 * Constructor
	 * @param theScale scale
	 */
	LongType(int theScale)
	{
		super((byte) 8, MAX_PRECISION, theScale);		
	}

	/**
	 * Constructor; the precision is always MAX_PRECISION
	 * @param thePrecision
	 * @param theScale
	 */
	LongType(int thePrecision, int theScale)
	{
		super((byte) 8, MAX_PRECISION, theScale);		
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#createValue()
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createLongValue(this);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getEncodedValueSize()
	 */
	@Override
	public int getEncodedValueSize()
	{
		return  LongValue.getEncodedSize();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getTypeName()
	 */
	@Override
	public String getTypeName()
	{
		return TYPE_NAME;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getSQLTypeName()
 	 */
	@Override
	public String getSQLTypeName()
	{
		// The SQL name is BIGINT and not the type name "long", which matches the JDBC BIGINT code.
		return "BIGINT";
	}

	/**
	 * @see com.norbevia.xqe.data.types.IDataType#sizeOf()
	 */
	@Override
	public int sizeOf()
	{
		return LONG_SIZE;
	}
	/**
	 * @see com.norbevia.xqe.data.types.IDataType#getLength()
	 */
	public int getLength()
	{
		return LONG_SIZE;
	}
	/**
	 * @see com.norbevia.xqe.data.types.IDataType.toModelType
	 */
	@Override
	public String toModelType()
	{
		return "int64";
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getJDBCType()
 	 */
	@Override
	public int getJDBCType()
	{
		return java.sql.Types.BIGINT;
	}
}
