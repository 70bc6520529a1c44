package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Describes the type of a field.</summary>
///
//////////////////////////////////////////////////////////////////

public enum FieldType
{
	/** Unknown */
	Unknown,
	/** String */
	String,
	/** Double */
	Double,
	/** Integer */
	Integer,
	/** Boolean */
	Boolean,
	/** Error */
	Error
}
