package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * Map collection type; the inherited dataType holds the value type and keyType holds the key type.
 */
public final class MapType extends CollectionType
{
	static final long serialVersionUID = 1L;
	public static final String TYPE_NAME = "map";	
	private IDataType keyType;
	/**
	 * Constructor
	 */
	MapType()
	{
		super((byte) 113);		
	}

	/**
	 * Constructor with key and value types
	 */
	MapType(IDataType keyDataType, IDataType valueDataType)
	{
		super((byte) 113);
		keyType  = keyDataType;
		dataType = valueDataType;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#createValue()
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createMapValue(this);
	}
	
	/**
	 * @see IDataType#getEncodedValueSize()
	 */
	@Override
	public int getEncodedValueSize()
	{		
		// -1 marks an encoded size that is not fixed.
		return  -1;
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
	 * @return keyType
	 */
	public IDataType getKeyType()
	{
		return keyType;
	}

	/**
	 * Returns a string representation of this <code>DataType</code> object. 
	 * @return a string representation of the <code>DataType</code> object.
	 */ 
	@Override
	public String toString()
	{
		return "map<" + keyType.toString() + ", " + dataType.toString() + ">";
	}
}
