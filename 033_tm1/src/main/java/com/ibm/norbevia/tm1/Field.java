/*
 * Holds one rowset column's name and type as public mutable fields, set by the protected
 * constructor.
 */
package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Represents a field within a rowset.</summary>
///
//////////////////////////////////////////////////////////////////

public class Field
{

	public String
		Name;

	public FieldType
		Type;

	protected Field( String strName, FieldType eType )
	{
		Name = strName;
		Type = eType;
	}

}
