/*
 * Lists column usages, each with a lowercase text label. toString returns the label, and
 * getUsageByName finds the constant whose label matches exactly.
 */
package com.norbevia.xqe.rsapi;

public enum RSAPIUsage
{
	NOT_SPECIFIED(""),
	IDENTIFIER("identifier"),
	FACT("fact"),
	ATTRIBUTE("attribute"),
	UNKNOWN("unknown");

	private RSAPIUsage(String name)
	{
		mName = name;
	}
	
	public String toString()
	{
		return this.mName;
	}

	// for mapping the usage to the enum
	public static RSAPIUsage getUsageByName(String name)
	{
		// Stays null when no label matches. A null name throws NullPointerException.
		RSAPIUsage returnValue = null;
		for (RSAPIUsage usage : RSAPIUsage.values()) {
			if(name.compareTo(usage.toString()) == 0) {
				returnValue = usage;
				break;
			}
		}
		return returnValue;
	}

	private String mName;
}
