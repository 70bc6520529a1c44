/*
 * Structured type whose properties keep the order in which they were added. Property names are
 * unique, and a duplicate throws without replacing the existing entry.
 */
package com.ibm.norbevia.internal.ombridge.schema;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The <code>StructType</code> class represents a TM DS structured type.
 */
public class StructType extends AbstractType
{
	protected LinkedHashMap<String, Property>	properties;
	/**
	 * Only stored here; nothing in this class reads it.
	 */
	protected boolean							ordered	= false;

	public StructType(String name)
	{
		super(name);
		properties = new LinkedHashMap<String, Property>();
	}

	public void setOrdered(boolean ordered)
	{
		this.ordered = ordered;
	}

	public Kind kind()
	{
		return Kind.struct;
	}

	public void addProperty(String name, Type type, int minOccurs, int maxOccurs)
	{
		if (properties.containsKey(name))
			throw new IllegalStateException("Duplicate property name: " + name);
		properties.put(name, new Property(name, type, minOccurs, maxOccurs));
	}

	public Property property(String name)
	{
		return properties.get(name);
	}

	public Collection<Property> properties()
	{
		// Values come back in insertion order from the LinkedHashMap.
		return properties.values();
	}
}
