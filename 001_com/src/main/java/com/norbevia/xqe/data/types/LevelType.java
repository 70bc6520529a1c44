package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.VarcharValue;

/** This class is used to define DataPlus type and methods needed for Level 
 *  manipulation that interacts with DataTypes. 
 */
public final class LevelType extends DataType
{
	/**
	 * Metadata type for levels, with type code 34.
	 */
	static final long serialVersionUID = 539885555650706666L;
	public static final String TYPE_NAME = "levelType";	
	public static final LevelType LEVELTYPE = new LevelType();	
	
	private LevelType()
	{
		super((byte) 34, DataSubType.METADATATYPE);		
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#createValue()
	 */
	@Override
	public IValue createValue()
	{
		// A level is held as a varchar value without any collator, so its encoded size is the
		// varchar encoded size.
		return DataValueFactory.createVarcharValue();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getEncodedValueSize()
	 */
	@Override
	public int getEncodedValueSize()
	{
		return  VarcharValue.getEncodedSize();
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
