package com.ibm.cognos.aurora.api.model;

/**
 *	This enum is used to specifiy the direction to be set in a filter.
 */
public enum EDirectionType 
{
	Top,
	Bottom;
	
	/**
	 * Shared with toString so stored values and printed values always match.
	 */
	public static final String TOP = "top";	
	public static final String BOTTOM = "bottom";
	public static final String DIRECTION_TYPE = "directionType";
	/**
	 * @return the String representation of this enum value.
	 */
	@Override
	public String toString()
	{
		switch (this)
		{
			case Top:		return TOP;
			case Bottom:	return BOTTOM;
			default:
			return "";
		}
	}
}
