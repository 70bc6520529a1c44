/*
 * Wraps a native task parameter; the create overloads build one from a string or a double, and
 * getStringValue, getDoubleValue and getType read it back through native code.
 */
package com.ibm.norbevia.tm1;

public class ChoreTaskParameter extends Peer
{
	protected ChoreTaskParameter(long lPinnedPtr)
	{
		super(lPinnedPtr);
	}

	public static native ChoreTaskParameter create(String value);
	public static native ChoreTaskParameter create(double value);
	public native String getStringValue();
	public native double getDoubleValue();
	public native ProcessParameterType getType();
	
}
