package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>A list of values that represent the types of a dimension element.</summary>
///
//////////////////////////////////////////////////////////////////

public enum DimensionElementType
{
	/** Leaf element of type numeric */
	Double,
	/** Leaf element of type alphanumeric */
	String,
	/** Consolidated element */
	Consolidated
}
