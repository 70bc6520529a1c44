/*
 * A single shared integer type with its own type code 33 and name, keeping IntegerType's precision
 * of 10 and scale of 0 through the protected byte constructor. Its length is whatever sizeOf
 * returns. Its values are member numeric property values rather than plain integer values.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

public final class LevelNumberType extends IntegerType
{
	static final long serialVersionUID = -8678804802079666666L;
	public static final String TYPE_NAME = "levelNumber";	
	public static final LevelNumberType LEVELNUMBERTYPE = new LevelNumberType();	
	
	private LevelNumberType()
	{
		super((byte) 33);		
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
	 * @see com.norbevia.xqe.data.types.IDataType#getLength()
	 */
	@Override
	public int getLength()
	{
		return sizeOf();
	}	
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#createValue()
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createMemberNumericPropertyValue(this);
	}
}
