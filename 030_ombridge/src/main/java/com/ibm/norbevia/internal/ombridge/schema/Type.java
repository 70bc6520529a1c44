package com.ibm.norbevia.internal.ombridge.schema;

/**
 * A type defined in a schema.
 * <p>
 * There are four kinds of types:
 * <ul>
 * <li>Structured types, represented by instances of the <code>StructType</code> class.</li>
 * <li>Primitive types, represented by instances of the <code>PrimitiveType</code> class.</li>
 * <li>Enumeration types, represented by instances of the <code>EnumType</code> class.</li>
 * <li>Array types, represented by instances of the <code>ArrayType</code> class.</li>
 * </ul>
 */
public interface Type
{
	/**
	 * kind() tells which of the four classes an instance belongs to.
	 */
	public enum Kind
	{
		struct, primitive, enumeration, array
	}

	public Kind kind();

	public String name();

	public Type baseType();

	public Schema schema();

	public boolean hasDerived();

	public void setSchema(Schema schema);

	public void setBaseType(Type base);

	/**
	 * Follows baseType() links, so the answer depends on setBaseType having been called.
	 */
	public boolean isSubclassOf(Type base);
}
