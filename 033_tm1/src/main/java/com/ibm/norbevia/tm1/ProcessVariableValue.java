/*
 * Wraps one native variable value, which is either a sample String, a sample double or a formula
 * given as lines. Every accessor, getType included, reads from native code, so the Java object
 * holds only the handle.
 */
package com.ibm.norbevia.tm1;

public class ProcessVariableValue extends Peer
{
	// constructors
	static public native ProcessVariableValue createSampleValue(String strName, String strSampleValue);
	static public native ProcessVariableValue createSampleValue(String strName, double dSampleValue);
	static public native ProcessVariableValue createFormula(String strName, String[] arrFormula);
	protected ProcessVariableValue(long nHandle)
	{
		super(nHandle);
	}

	// methods
	public native String getVariableName();
	public native String getStringValue();
	public native double getDoubleValue();
	public native String[] getFormulaAsArray();
	public native ProcessVariableValueType getType();
}
