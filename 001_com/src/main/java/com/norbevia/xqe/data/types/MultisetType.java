package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

public final class MultisetType extends CollectionType implements IRowType
{
	static final long serialVersionUID = 1L;
	public static final String TYPE_NAME = "multiset";		
	public static final MultisetType MULTISETTYPE = new MultisetType();	
	
	/**
	 * This field hides any dataType field of the same name in CollectionType, so the element type
	 * is read only through this class.
	 */
	private IDataType dataType;	

	/**
	 * Constructor
	 */
	MultisetType()
	{
		super((byte) 103);		
	}

	/**
	 * Constructor with element type
	 */
	MultisetType(IDataType dType)
	{
		super((byte) 103);
		dataType = dType;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#createValue()
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createMultisetValue(this);
	}
	
	/**
	 * @see IDataType#getEncodedValueSize()
	 */
	@Override
	public int getEncodedValueSize()
	{		
		return  -1;
	}
	
	/**
	 * @see com.norbevia.xqe.data.types.CollectionType#getElementType()
	 */
	@Override
	public IDataType getElementType()
	{		
		return  dataType;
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
	 * Get the name of the Row using the supplied index.
	 * 
	 * @param index
	 * @return String representing field name. 
	 */
	@Override
	public String getFieldName(int index)
	{
		return ((RowType)dataType).getFieldName(index);
	}

	/**
	 * Get the DataType using the supplied index.
	 * 
	 * @param index
	 * @return dataType. 
	 */
	@Override
	public IDataType getFieldDataType(int index)
	{
		return ((RowType)dataType).getFieldDataType(index);
	}
	/**
	 * @return the precision of the type
	 */
	@Override
	public int getPrecision()
	{
		// -1 marks a multiset as having no precision.
		return -1;
	}
	/**
	 * Returns a string representation of this <code>DataType</code> object. 
	 * @return a string representation of the <code>DataType</code> object.
	 */ 
	@Override
	public String toString()
	{
		return dataType.toString()  + " " + TYPE_NAME;
	}
}
