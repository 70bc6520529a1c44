/*
 * Shared base for schema types: it holds the name and allows one schema and one base type to be
 * set, each only once. isSubclassOf walks the base-type chain.
 */
package com.ibm.norbevia.internal.ombridge.schema;

public abstract class AbstractType implements Type
{
	protected final String		name;
	protected AbstractType		base;
	protected Schema			schema;
	protected boolean			hasDerived;

	public AbstractType(String name)
	{
		this.name = name;
	}

	public Type baseType()
	{
		return base;
	}

	public String name()
	{
		return name;
	}

	public Schema schema()
	{
		return schema;
	}

	public void setSchema(Schema schema)
	{
		if (this.schema != null)
			throw new IllegalStateException("Schema redefinition.");
		this.schema = schema;
	}

	public void setBaseType(Type t)
	{
		// The base must be an instance of this object's own class, so a StructType accepts only
		// StructType bases.
		if (!getClass().isInstance(t))
			throw new IllegalStateException("Invalid base type " + t.name());
		if (base != null)
			throw new IllegalStateException("Base type redefinition.");
		base = (AbstractType) t;
		base.hasDerived = true;
	}

	public boolean hasDerived()
	{
		return hasDerived;
	}

	/**
	 * Walks from this type up through its bases comparing by identity, so a type counts as a
	 * subclass of itself.
	 */
	public boolean isSubclassOf(Type base)
	{
		for (Type t = this; t != null; t = t.baseType())
		{
			if (t == base)
				return true;
		}
		return false;
	}

}
