/*
 * Value kinds shared by ProcessParameter and ProcessVariable.
 */
package com.ibm.norbevia.tm1;

public enum ProcessParameterType
{
	Double,
	String
}
