package com.ibm.norbevia.internal.ombridge.schema;

/**
 * The <code>PrimitiveType</code> class represents a primitive type.
 */
public class PrimitiveType extends AbstractType
{
	public PrimitiveType(String name)
	{
		super(name);
	}

	public Kind kind()
	{
		return Kind.primitive;
	}

	/**
	 * Unlike AbstractType, this accepts any primitive as the base, including enumerations. It does
	 * not set hasDerived on the base.
	 */
	public void setBaseType(Type t)
	{
		if (!(t instanceof PrimitiveType))
			throw new IllegalStateException("Invalid base type " + t.name());
		if (base != null)
			throw new IllegalStateException("Base type redefinition.");
		base = (AbstractType) t;
	}

    // primitive types are never treated as subclasses of another type
    public boolean isSubclassOf(Type base)
    {
        // Always false, even when compared with itself.
        return false;
    }
}
