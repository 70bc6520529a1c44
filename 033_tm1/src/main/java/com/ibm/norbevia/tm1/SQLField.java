/*
 * A plain column description with public fields: the name, the general SQLFieldType and the
 * SQLFieldNativeType, all of which can be reassigned after construction.
 */
package com.ibm.norbevia.tm1;

public class SQLField
{
	// fields
	public String Name;
	public SQLFieldType Type;
	public SQLFieldNativeType NativeType;

	// constructors
	protected SQLField(String name, SQLFieldType type, SQLFieldNativeType tt)
	{
		Name = name;
		Type = type;
		NativeType = tt;
	}
}
