package com.ibm.cognos.aurora.api.model;

/**
 *	This enum is used to specify the ties type to be set in a filter.
 */
public enum ETiesType 
{
	Include,
	Exclude,
	First;
	
	/**
	 * Property key for the ties type; values are the lower-case forms from toString.
	 */
	public static final String TIES_TYPE = "tiesType";
	
	/**
	 * @return the String representation of this enum value.
	 */
	@Override
	public String toString()
	{
		switch (this)
		{
			case Include:		return "include";
			case Exclude:	return "exclude";
			case First:	return "first";
			default:
			return "";
		}
	}
}
