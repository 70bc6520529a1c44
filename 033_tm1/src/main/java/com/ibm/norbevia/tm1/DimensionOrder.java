package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>List of values indicating the order of dimensions.</summary>
///
//////////////////////////////////////////////////////////////////

public enum DimensionOrder
{
	/** Original order */
	Original,
	/** Current order */
	Current,
	/** Optimal order */
	Optimal
}
