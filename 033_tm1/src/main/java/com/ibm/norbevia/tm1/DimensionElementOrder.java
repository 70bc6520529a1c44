package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Describes the ways elements within an Hierarchy might be ordered.</summary>
///
//////////////////////////////////////////////////////////////////

public enum DimensionElementOrder
{
	/** Manual ordering of elements within a hierarchy */
	Manual,
	/** Ordering of elements within a hierarchy by name */
	Name,
	/** Ordering of elements within a hierarchy by level */
	Level,
	/** Ordering of elements within a hierarchy by hierarchy */
	Hierarchy
}
