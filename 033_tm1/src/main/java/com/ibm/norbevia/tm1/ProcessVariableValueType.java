/*
 * Kinds reported by ProcessVariableValue getType; Error sits beside the three value kinds.
 */
package com.ibm.norbevia.tm1;

public enum ProcessVariableValueType
{
	Double,
	String,
	Formula,
	Error
}
