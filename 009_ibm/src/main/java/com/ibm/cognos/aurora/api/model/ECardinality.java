package com.ibm.cognos.aurora.api.model;

/**
 *	This enum is used to indicate the cardinality within a relationship. The available values 
 *	correspond to the format "lower:upper".
 */
public enum ECardinality 
{
	Unknown,
	OneOne,
	OneMany,
	ManyOne;
	
	/**
	 * @return the String representation of this enum value.
	 */
	@Override
	public String toString()
	{
		// Unknown has no textual form of its own and prints "unknown", which convertFrom does not
		// accept back.
		switch (this)
		{
			case OneOne:	return "1:1";
			case OneMany:	return "1:n";
			case ManyOne:	return "n:1";
			default:
				return "unknown";
		}
	}
	
	/**
	 * Converts a String to an enum type.
	 * @param name, the String to be converted.
	 */
	public static ECardinality convertFrom(String name)
	{
		// Only the three forms produced by toString parse; "unknown", null and any other text
		// throw IllegalArgumentException.
		if ("1:1".equals(name))
			return OneOne;
		if ("1:n".equals(name))
			return OneMany;
		if ("n:1".equals(name))
			return ManyOne;
		
		throw new IllegalArgumentException("Invalid enum value:"+name);
	}
}
