package com.ibm.norbevia.internal.ombridge.schema;

/**
 * The XML Schema built-in types ("xsd"). There is one shared instance: every type library that
 * declares the "xsd" schema adds its built-in types to it, and the bridge passes types of this
 * schema through unmapped. The libraries of two versions declare the same built-in types, so a
 * type whose name is already held is not added again and the first one stays shared.
 */
public class XSD extends Schema
{
	/**
	 * The only instance; the constructor is private.
	 */
	public static final XSD instance = new XSD();

	private XSD()
	{
		super("xsd", "http://www.w3.org/2001/XMLSchema");
	}

	@Override
	public void addType(Type t)
	{
		// The first type of a name stays. A later one with the same name is dropped silently, even
		// if it differs.
		if (getType(t.name()) == null)
			super.addType(t);
	}
}
