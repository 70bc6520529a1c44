/*
 * A single shared type for measure values, with code 50 and the numeric subtype; the private
 * constructor leaves MEASURETYPE as the only instance. createValue returns a double value created
 * without reference to this type. The encoded size is taken from DoubleValue, so a measure value
 * is encoded at the same size as a double.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;

/**
 * Data type of measure values; values are held as doubles.
 */
public final class MeasureType extends DataType
{
	static final long serialVersionUID = 539883639050706666L;
	public static final String TYPE_NAME = "Measure";	
	public static final MeasureType MEASURETYPE = new MeasureType();
	
	private MeasureType()
	{
		super((byte) 50, DataSubType.NUMERICTYPE);				
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#createValue()
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createDoubleValue();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getEncodedValueSize()
 	 */
	@Override
	public int getEncodedValueSize()
	{
		return  DoubleValue.getEncodedSize();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getTypeName()
 	 */
	@Override
	public String getTypeName()
	{
		return TYPE_NAME;
	}
}
