/*
 * Enumeration type built on PrimitiveType that keeps a set of distinct item names; addItem throws
 * on a repeated name.
 */
package com.ibm.norbevia.internal.ombridge.schema;

import java.util.Collection;
import java.util.HashSet;

/**
 * The <code>EnumType</code> class represents an enumeration type.
 */
public class EnumType extends PrimitiveType
{
	protected HashSet<String> items = new HashSet<String>();

	public EnumType(String name)
	{
		super(name);
	}

	public Kind kind()
	{
		return Kind.enumeration;
	}

	public void addItem(String name)
	{
		if (items.contains(name))
			throw new IllegalStateException("Duplicate enumeration value: " + name);
		items.add(name);
	}

	public boolean contains(String name)
	{
		return items.contains(name);
	}

	public Collection<String> items()
	{
		// Returns the live set, so changes made through it show up in contains.
		return items;
	}
}
