/*
 * A single shared string type with code 29; the private constructor keeps
 * DEFAULTMEMBERDESCRIPTIONTYPE as the only instance. createValue builds a member property value
 * bound to this type, and all other string behaviour comes from StringType.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * String data type of member description properties.
 */
public final class MemberDescriptionType extends StringType
{
	static final long serialVersionUID = -5117305444460082777L;
	public static final String TYPE_NAME = "memberDescription";	
	public static final MemberDescriptionType DEFAULTMEMBERDESCRIPTIONTYPE = new MemberDescriptionType();	
	
	private MemberDescriptionType()
	{
		super((byte) 29);		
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
	 * @see com.norbevia.xqe.data.types.IDataType#createValue()
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createMemberPropertyValue(this);
	}
}
