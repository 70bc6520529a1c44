package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultsets.ContextMember;

/**
 * Specialty datatype used for MetabaseItem type only. This 
 * class used to indicate value object type.
 */
public final class MemberType extends DataType
{
	/**
	 * The type name "string" is shared with plain string types, so the type name alone cannot tell
	 * them apart.
	 */
	static final long serialVersionUID = 539883639050706666L;
	public static final String TYPE_NAME = "string";	
	public static final MemberType MEMBERTYPE = new MemberType();
	
	/**
	 * Constructor
	 */
	private MemberType()
	{
		super((byte) 1, DataSubType.METADATATYPE);				
	}
	
	/**
	 * Create an IValue 
	 * @return a ContextMember
	 */
	@Override
	public IValue createValue()
	{
		// Returns a ContextMember directly instead of going through the value factory.
		return new ContextMember();
	}
	
	/**
	 * @return -1, the encoded size is not fixed
	 */
	@Override
	public int getEncodedValueSize()
	{
		// -1 marks an encoded size that is not fixed.
		return  -1;
	}
	
	/**
	 *  Return the type name.
	 *  @return a string describing this type
	 */
	@Override
	public String getTypeName()
	{
		return TYPE_NAME;
	}	
}
