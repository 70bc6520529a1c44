package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * Business key data type, a string type for business keys.
 */
public final class BusinessKeyType extends StringType
{
	static final long serialVersionUID = -5117305801160011111L; // Serial Version ID

	public static final String TYPE_NAME = "businessKey";
	
	// This is the default object for the BusinessKeyType.
	public static final BusinessKeyType DEFAULTBUSINESSKEYTYPE = new BusinessKeyType();

	/**
	 * Constructor for the datatype of type BusinessKeyType.
	 */
	private BusinessKeyType()
	{
		// CurrencyCodeType passes the same code 1. Only the type name and the value factory
		// differ.
		super((byte) 1);
	}

	@Override
	public String getTypeName() { return TYPE_NAME; }	

	/*
	 * 	@see com.norbevia.xqe.data.DataType#toString()
	 */
	@Override
	public String toString() { return getTypeName(); }

	/*
	 * 	@see com.norbevia.xqe.data.types.StringType#createValue()
	 */
	@Override
	public IValue createValue()
	{
		// This creates a member property value instead of the plain string value that StringType
		// would create.
		return DataValueFactory.createMemberPropertyValue(this);
	}
}
