package com.norbevia.xqe.ast.v5Exp;

/**
 * 
 * Enum class to represent the possible rollup aggregates
 * of a metadata element (i.e. level, measure, etc)
 * 
 *
 */
public enum V5RollupAggregateEnum implements IV5RollupAggregateEnumConstants
{
	/**
	 * Each constant carries the exact string used by valueOfV5String, so renaming a string changes
	 * which input maps to it.
	 */
	UNDEFINED("undefined"),
	NONE("none"),
	CALCULATED("calculated"),
	TOTAL("total"),
	COUNT("count"),
	COUNT_DISTINCT("countDistinct"),
	AVERAGE("average"),
	MINIMUM("minimum"),
	MAXIMUM("maximum"),
	MEDIAN("median"),
	VARIANCE("variance"),
	STANDARD_DEVIATION("standardDeviation"),
	UNKNOWN("unknown");
	
	private final String name;
	
	private V5RollupAggregateEnum(String aName)
	{
		name = aName;
	}

	/**
	 * Returns the name associated with this enum constant.
	 * 
	 * @return name associated with enum constant
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the V5RollupAggregateEnum associated with the passed
	 * string, or UNKNOWN if no match is found. This includes
	 * an empty string. Or if the string
	 * is null.
	 * 
	 * @param name the name of the rollup aggregate
	 * @return associated <code>V5RollupAggregateEnum</code>
	 */
	public static V5RollupAggregateEnum valueOfV5String(String name)
	{
		
		// Matching is exact and case-sensitive. For example, "countdistinct" yields UNKNOWN, while
		// "countDistinct" yields COUNT_DISTINCT.
		if (name == null || name.equals(""))
			return UNKNOWN;
		else
		{
			for (V5RollupAggregateEnum e : values())
			{
				if (e.getName().equals(name))
				{
					return e;
				}
			}
		}
		
		return UNKNOWN;
	}
}
