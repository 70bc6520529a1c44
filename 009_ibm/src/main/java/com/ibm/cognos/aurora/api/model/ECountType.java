package com.ibm.cognos.aurora.api.model;

/**
 *	This enum is used to specify the format in which the counts are displayed in the output.
 */
public enum ECountType 
{
	Number,
	Percentage,
	Cumulative;
	
	/**
	 * Property key under which a count type is stored; values are the lower-case forms returned by
	 * toString.
	 */
	public static final String COUNT_TYPE = "countType";
	
	/**
	 * @return the String representation of this enum value.
	 */
	@Override
	public String toString()
	{
		switch (this)
		{
			case Number:		return "number";
			case Percentage:	return "percentage";
			case Cumulative:	return "cumulative";
			default:
			return "";
		}
	}
}
