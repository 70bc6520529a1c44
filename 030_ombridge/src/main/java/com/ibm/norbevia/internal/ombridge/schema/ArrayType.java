/*
 * Array type that records its item type and rejects any base type by throwing on setBaseType.
 */
package com.ibm.norbevia.internal.ombridge.schema;

/**
 * The <code>ArrayType</code> class represents an array.
 */
public class ArrayType extends AbstractType
{
	protected Type				itemType;

	public ArrayType(String name)
	{
		super(name);
	}

	public Kind kind()
	{
		return Kind.array;
	}

	public void setItemType(Type type)
	{
		// No check is made, and a later call replaces the item type.
		itemType = type;
	}

	public Type itemType()
	{
		return itemType;
	}

	public void setBaseType(Type t)
	{
		throw new IllegalStateException("Arrays don't support base type");
	}
}
