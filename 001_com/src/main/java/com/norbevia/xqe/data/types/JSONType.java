package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * JSON text type; it is its own base type, so JSON values are not treated as a generic string
 * base.
 */
public class JSONType extends StringType
{
	static final long serialVersionUID = 1L;
	public static final String TYPE_NAME = "json";	
	public static final JSONType JSONTYPE = new JSONType();	
	
	/**
	 * Constructor
	 */
	JSONType()
	{
		super((byte) 114);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#createValue()
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createJSONValue(this);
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
	 * Returns the base data type associated with this data type
	 */
	@Override
	public IDataType getBaseDataType()
	{
		// Returning this makes the base type resolve to JSON instead of a parent string type.
		return this;
	}	
}
